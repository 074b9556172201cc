/*
 * Exercises TID handling, password change and custom destinations against one AbapSystem, reached
 * through a destination data provider registered once for the class. Destination names double as
 * passwords: "SECRET" logs on with "secret" and "CHANGED" with "changed". All tests share the
 * system's state, so the password test restores the old password before it ends.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.RemoteHost;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.abap.AbapSystem;

/** TIDs, password change and custom destinations of a remote destination, from the public API. */
public class DestinationOperationsTest {

    static AbapSystem system;

    /** Each destination logs on as DEVELOPER with its name in lower case as the password, anew for each call. */
    @BeforeClass
    public static void start() throws Exception {
        // Started once before all tests and stopped after them, so TIDs and passwords persist from
        // one test to the next.
        system = RemoteHost.start();
        Environment.registerDestinationDataProvider(new DestinationDataProvider() {
            public Properties getDestinationProperties(String name) {
                // Pool capacity 0 keeps no pooled connections, so a changed password is checked on
                // the next call of every destination.
                return RemoteHost.logon(system, "jco.client.passwd", name.toLowerCase(), "jco.destination.pool_capacity", "0");
            }

            public boolean supportsEvents() {
                return false;
            }

            public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
            }
        });
    }

    @AfterClass
    public static void stop() {
        system.stop();
    }

    /** The value of Z_STANDIN_COUNTER after a call with the TID: 1 when it ran, 0 when it did not. */
    static int count(JCoDestination destination, String tid, String queueName) throws JCoException {
        JCoFunction counter = destination.getRepository().getFunctionTemplate("Z_STANDIN_COUNTER").getFunction();
        // A null queue name selects execute(destination, tid); otherwise the queued variant is
        // used with the same TID.
        if (queueName == null)
            counter.execute(destination, tid);
        else
            counter.execute(destination, tid, queueName);
        return counter.getExportParameterList().getInt(0);
    }

    @Test
    public void createTidGivesANewIdEachTime() throws JCoException {
        JCoDestination destination = JCoDestinationManager.getDestination("SECRET");
        String tid = destination.createTID();
        // Expects 32 upper-case hex digits, that is 16 bytes, and a different ID on the next call.
        assertTrue(tid, tid.matches("[0-9A-F]{32}"));
        assertNotEquals(tid, destination.createTID());
    }

    @Test
    public void aCallWithATidRunsOnce() throws JCoException {
        JCoDestination destination = JCoDestinationManager.getDestination("SECRET");
        String tid = destination.createTID();
        assertEquals(1, count(destination, tid, null));
        // The same TID is not run again even when sent with a queue name, so the counter reports
        // 0.
        assertEquals(0, count(destination, tid, "QUEUE1"));
    }

    @Test
    public void aConfirmedTidRunsAgain() throws JCoException {
        JCoDestination destination = JCoDestinationManager.getDestination("SECRET");
        String tid = destination.createTID();
        assertEquals(1, count(destination, tid, null));
        // Confirming releases the TID, after which the same TID runs the function again and yields
        // 1.
        destination.confirmTID(tid);
        assertEquals(1, count(destination, tid, null));
    }

    @Test
    public void changePasswordNeedsTheOldOneAndReplacesIt() throws JCoException {
        JCoDestination destination = JCoDestinationManager.getDestination("SECRET");
        try {
            // A wrong old password fails as a logon error, group 103, and must leave the password
            // unchanged, which the next call relies on.
            destination.changePassword("wrong", "changed");
            fail();
        } catch (JCoException ex) {
            assertEquals(103, ex.getGroup());
        }
        destination.changePassword("secret", "changed");
        // After the change, CHANGED (sending "changed") logs on, while SECRET (still sending
        // "secret") fails with group 103.
        JCoDestinationManager.getDestination("CHANGED").ping();
        try {
            destination.ping();
            fail();
        } catch (JCoException ex) {
            assertEquals(103, ex.getGroup());
        }
        // Restores "secret" so other tests using SECRET keep working.
        JCoDestinationManager.getDestination("CHANGED").changePassword("changed", "secret");
    }

    @Test
    public void aCustomDestinationLogsOnWithItsOwnData() throws JCoException {
        JCoDestination base = JCoDestinationManager.getDestination("SECRET");
        JCoCustomDestination custom = base.createCustomDestination();
        custom.setUser("NEWUSER");
        custom.setPassword("initial1");
        custom.setLanguage("DE");
        JCoAttributes attributes = custom.getAttributes();
        assertEquals("NEWUSER", attributes.getUser());
        assertEquals("DE", attributes.getLanguage());
        // The custom destination's ID is listed under the ID of the destination it was created
        // from.
        assertTrue(JCo.getCustomDestinationIDs(base.getDestinationID()).contains(custom.getDestinationID()));
    }
}
