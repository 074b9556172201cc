/*
 * Checks the runtime's three trace paths. A static block points the VM's log location at a file
 * before anything starts. facadeTraceReachesListenersAndFile turns the runtime trace on and off
 * around JCoContext calls, vmLogLocationFollowsItsSeverity drives Trace through the severity
 * property, and rfcTraceWritesHeaderOnceAndFlushesEntries writes through the RFC engine's writer;
 * the last two read the one shared log file.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.rfc.engine.RfcTraceWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The runtime's trace, the VM's log location behind it and the RFC engine's trace. */
public class TracingTest {

    static final File LOG = new File("tracing-test.log");

    static {
        // before the runtime starts: the VM's log lines go to a file, the RFC location writes all
        LOG.delete();
        System.setProperty("standin.log.file", LOG.getPath());
        System.setProperty("standin.log.severity.com.sap.conn.rfc", "0");
    }

    static String log() throws IOException {
        // A missing file reads as empty text.
        return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
    }

    static int count(String text, String part) {
        // split with limit -1 keeps trailing empty pieces, so a match at the very end counts too:
        // "a.b." split on "." gives 3 pieces, 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void facadeTraceReachesListenersAndFile() throws Exception {
        LocalHost.session("S1");
        final List<String> lines = new ArrayList<String>();
        JCoTraceListener listener = new JCoTraceListener() {
            public void trace(int level, String message) {
                lines.add(level + " " + message);
            }
        };
        File dir = new File("trace-dir");
        for (File old : dir.exists() ? dir.listFiles() : new File[0])
            old.delete();
        JCo.addTraceListener(listener);
        // Level 7 with a directory sends the runtime trace both to listeners and to one file
        // there; old files were cleared first so exactly one remains.
        JCo.setRuntimeTrace(7, dir.getPath());
        assertEquals(7, JCo.getTraceLevel());
        assertEquals(dir.getPath(), JCo.getTracePath());
        JCoContext.begin(null);
        assertTrue(JCoContext.isStateful(null));
        JCoContext.end(null);
        JCo.removeTraceListener(listener);
        // Called after the listener left, so this line reaches the file but not the list.
        JCoContext.isStateful(null);
        // Level 0 turns tracing off and drops the trace path, as the next asserts show.
        JCo.setRuntimeTrace(0, dir.getPath());

        assertEquals(0, JCo.getTraceLevel());
        assertNull(JCo.getTracePath());
        // The listener saw begin, isStateful and end, each at level 64, while the file also holds
        // the fourth call.
        assertEquals(3, count(lines.toString(), "64 [JCoAPI] JCoContext."));
        assertTrue(lines.toString(), lines.contains("64 [JCoAPI] JCoContext.isStateful() in session ID S1 returns true"));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String file = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(file.contains("JCoContext.begin() in session ID S1"));
        assertEquals(4, count(file, "[JCoAPI] JCoContext.")); // the last one after the listener left
    }

    @Test
    public void vmLogLocationFollowsItsSeverity() throws Exception {
        JCo.getVersion(); // the runtime registers the VM's trace writer when it starts
        String key = "standin.log.severity.com.sap.conn.jco";
        System.setProperty(key, "300");
        // Severity 300 passes level 4 but not 8; 701 passes nothing, not even level 1; 0 passes
        // everything.
        assertTrue(Trace.isOn(4));
        assertFalse(Trace.isOn(8));
        System.setProperty(key, "701");
        assertFalse(Trace.isOn(1));
        System.setProperty(key, "0");
        assertTrue(Trace.isOn(128));
        // Levels 1, 2, 4, 8 and 16 are logged at severities 500 down to 100, and the mixed level 6
        // at 400.
        for (int level = 1; level <= 16; level *= 2)
            Trace.fireTrace(level, "vm line " + level);
        Trace.fireTrace(6, "vm line 6");
        System.setProperty(key, "400");
        // At severity 400 a level 4 line, logged at 300, is dropped.
        Trace.fireTrace(4, "vm line dropped");
        System.clearProperty(key);

        String log = log();
        String[] severities = { "500", "400", "300", "200", "100" };
        for (int i = 0, level = 1; i < severities.length; i++, level *= 2)
            assertTrue(log, log.contains("[" + severities[i] + "] com.sap.conn.jco: vm line " + level));
        assertTrue(log, log.contains("[400] com.sap.conn.jco: vm line 6"));
        // Level 1 lines also appear under the /System/Server/RemoteFunctionCall location.
        assertTrue(log, log.contains("[500] /System/Server/RemoteFunctionCall: com.sap.conn.jco: vm line 1"));
        assertFalse(log, log.contains("dropped"));
    }

    @Test
    public void rfcTraceWritesHeaderOnceAndFlushesEntries() throws Exception {
        RfcTraceWriter first = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getRfcTraceWriter();
        first.debugTrace("rfc entry one");
        // The entry is already in the file when the call returns, with no close.
        assertTrue(log().contains("[100] com.sap.conn.rfc: rfc entry one"));
        // A second lookup of the writer must not write a second header, and the header comes
        // before the first entry.
        RfcTraceWriter second = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getRfcTraceWriter();
        second.infoTrace("rfc entry two");
        second.criticalTrace("rfc entry three");
        // debug, info and critical map to 100, 200 and 500; infoLog leaves nothing in the file.
        second.infoLog("rfc entry dropped");

        String log = log();
        assertEquals(1, count(log, "**** Trace file opened at "));
        assertTrue(log, log.contains(" Rel. " + JCo.getVersion() + " [1.0]"));
        assertTrue(log.indexOf("**** Trace file opened at ") < log.indexOf("rfc entry one"));
        assertTrue(log.contains("[200] com.sap.conn.rfc: rfc entry two"));
        assertTrue(log.contains("[500] com.sap.conn.rfc: rfc entry three"));
        assertFalse(log.contains("dropped"));
    }
}
