/*
 * Sets trace, jarm and jdsr system properties in @BeforeClass so that the runtime, started by the
 * first JCoRuntimeFactory.getRuntime(), reads them. The tests then check several rules of that
 * runtime: it is a single instance, it refuses invalid values with group 131 and keeps the old
 * value, trace level and path are coupled, and jco.ignore_jdsr_error sets a bit of the internal
 * mode. They also cover time parsing with units and the static helpers findProperty,
 * removeProperty and toBoolean. All tests share the one runtime, so a test that changes a property
 * restores the start value.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRuntimeException;
import java.io.File;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start of the runtime from system properties, and the property rules of JCoRuntime. */
public class RuntimePropertiesTest {

    /**
     * Made absolute so that the value passed as jco.trace_path compares equal to what
     * JCo.getTracePath reports.
     */
    static final File TRACE_DIR = new File("start-trace").getAbsoluteFile();

    @BeforeClass
    public static void setProperties() {
        // The directory exists before the runtime starts, and startReadsSystemProperties expects
        // trace files in it.
        TRACE_DIR.mkdirs();
        System.setProperty("jco.trace_path", TRACE_DIR.getPath());
        System.setProperty("jco.trace_level", "2");
        System.setProperty("jco.jarm", "5");
        System.setProperty("jco.jdsr", "1");
    }

    @Test
    public void startReadsSystemProperties() {
        JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
        assertTrue(runtime instanceof JCoVMCRuntime);
        // A second call returns the very same runtime instance.
        assertSame(runtime, JCoRuntimeFactory.getRuntime());
        assertNotNull(runtime.getRfcRuntimeInstance());
        assertEquals(2, JCo.getTraceLevel());
        assertEquals(TRACE_DIR.getPath(), JCo.getTracePath());
        // At trace level 2 the start has already written at least one file into the trace
        // directory.
        assertTrue(TRACE_DIR.list().length > 0);
        // the invalid jco.jarm is not stored, and the keys after it still take effect
        assertNull(JCo.getPropertyValue("jco.jarm"));
        // jco.jdsr=1 shows up as the middleware property jco.middleware.monitoring with value 1.
        assertEquals("1", JCo.getMiddlewarePropertyValue("jco.middleware.monitoring"));
    }

    @Test
    public void traceLevelAppliesStoredPathAndPathWaitsForLevel() {
        JCoRuntimeFactory.getRuntime();
        String other = new File(TRACE_DIR, "other").getPath();
        JCo.setPropertyValue("jco.trace_level", "0");
        // Level 0 hides the path, and a path set while the level is 0 waits: after 0 and then
        // other, the level stays 0, and raising it to 1 reports other.
        assertNull(JCo.getTracePath());
        JCo.setPropertyValue("jco.trace_path", other);
        assertEquals(0, JCo.getTraceLevel());
        JCo.setPropertyValue("jco.trace_level", "1");
        assertEquals(1, JCo.getTraceLevel());
        assertEquals(other, JCo.getTracePath());
        JCo.setPropertyValue("jco.trace_path", TRACE_DIR.getPath());
        assertEquals(TRACE_DIR.getPath(), JCo.getTracePath());
        // back to the start values, which startReadsSystemProperties checks
        JCo.setPropertyValue("jco.trace_level", "2");
        assertEquals(TRACE_DIR.getPath(), JCo.getTracePath());
    }

    @Test
    public void invalidValuesAreRefusedAndNotStored() {
        JCoRuntimeFactory.getRuntime();
        // Each pair is a key with a value it must refuse, such as an unknown unit, a negative or
        // zero count, a word that is not a boolean, or 2 for the optimization switch.
        String[][] cases = { { "jco.trace_level", "x" }, { "jco.jarm", "2" }, { "jco.jdsr", "yes" },
                { "jco.session_timeout", "-1" }, { "jco.session_timeout", "10d" },
                { "jco.session_timeout.check_interval", "0" }, { "jco.cpic_maxconv", "0" },
                { "jco.cpic_keep_alive_period", "-1" }, { "jco.cpic_keep_alive_timeout", "0" },
                { "jrfc.trace", "x" }, { "cpic.trace", "x" }, { "jco.use_repository_roundtrip_optimization", "2" } };
        for (String[] c : cases) {
            // Reading the old value first lets the check after the refusal prove that nothing of
            // the new value was stored.
            String before = JCo.getPropertyValue(c[0]);
            try {
                JCo.setPropertyValue(c[0], c[1]);
                fail(c[0] + "=" + c[1]);
            } catch (JCoRuntimeException ex) {
                assertEquals(c[0], 131, ex.getGroup());
            }
            assertEquals(c[0], before, JCo.getPropertyValue(c[0]));
        }
    }

    @Test
    public void ignoreJdsrErrorFollowsItsOwnStoredValue() {
        JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
        // the start sets it to 1
        JCo.setPropertyValue("jco.ignore_jdsr_error", "0");
        // Masking with JCO_IGNORE_JDSR_ERROR isolates the one bit; setting jco.jdsr_provider in
        // between must not stop the next value of jco.ignore_jdsr_error from setting it.
        assertEquals(0, runtime.getInternalMode() & JCoRuntime.JCO_IGNORE_JDSR_ERROR);
        JCo.setPropertyValue("jco.jdsr_provider", "1");
        JCo.setPropertyValue("jco.ignore_jdsr_error", "1");
        assertEquals(JCoRuntime.JCO_IGNORE_JDSR_ERROR, runtime.getInternalMode() & JCoRuntime.JCO_IGNORE_JDSR_ERROR);
    }

    @Test
    public void parseTimeValue() {
        JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
        String[] values = { "7", "250ms", "3msec", "2 millisecond", "30s", "2sec", "3m", "5 min", "1minute", "2h", "1hrs", "2hours" };
        // A bare number uses the given factor 1000, so "7" is 7000; ms, msec and millisecond count
        // 1, s and sec 1000, m, min and minute 60000 ("3m" is 180000), and h, hrs and hours
        // 3600000, with or without a space before the unit.
        long[] millis = { 7000, 250, 3, 2, 30000, 2000, 180000, 300000, 60000, 7200000, 3600000, 7200000 };
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], millis[i], runtime.parseTimeValue(values[i], 1000));
        // Unknown units, fractions, a leading space, the empty string, a unit without a number and
        // null all throw NumberFormatException.
        for (String bad : new String[] { "10d", "1.5h", " 5", "", "MS", null }) {
            try {
                runtime.parseTimeValue(bad, 1000);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void findRemoveAndToBoolean() {
        Properties p = new Properties();
        p.setProperty("user", " u1 ");
        p.setProperty("USER", "u2");
        p.setProperty("jco.client.trace", "Yes");
        p.setProperty("LANG", "  ");
        // Lookup also accepts the short names user and USER for jco.client.user and trims the
        // value; "user" is found before "USER", "Yes" becomes "1", and a blank value counts as
        // absent.
        assertEquals("u1", JCoRuntime.findProperty("jco.client.user", p));
        assertEquals("1", JCoRuntime.findProperty("jco.client.trace", p));
        assertNull(JCoRuntime.findProperty("jco.client.lang", p));
        assertNull(JCoRuntime.findProperty("jco.client.client", p));
        // Each removal takes away only the entry found first, so after the first call USER answers
        // with u2, and only a second call leaves nothing.
        JCoRuntime.removeProperty("jco.client.user", p);
        assertEquals("u2", JCoRuntime.findProperty("jco.client.user", p));
        JCoRuntime.removeProperty("jco.client.user", p);
        assertNull(JCoRuntime.findProperty("jco.client.user", p));
        // toBoolean trims and ignores case; null, "no" and "2" are false.
        assertTrue(JCoRuntime.toBoolean(" TRUE ") && JCoRuntime.toBoolean("yes") && JCoRuntime.toBoolean("1"));
        assertFalse(JCoRuntime.toBoolean(null) || JCoRuntime.toBoolean("no") || JCoRuntime.toBoolean("2"));
    }
}
