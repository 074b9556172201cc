/*
 * Checks the one connection that the local destination SPACE offers through the ConnectionManager.
 * While it is leased, a second request fails with a pool exhaustion error after waiting the
 * factory's maxGetClientTime. Release closes it, so the next lease reopens the same object with a
 * fresh logon. Setup starts the system through LocalHost and casts SPACE to DestinationSpace,
 * which the manager calls take as their key.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.abap.AbapSystem;

/** The single connection of the local destination, leased per call. */
public class LocalConnectionTest {

    static AbapSystem system;
    static DestinationSpace space;

    @BeforeClass
    public static void start() throws Exception {
        system = LocalHost.start();
        space = (DestinationSpace) JCoDestinationManager.getDestination("SPACE");
    }

    @AfterClass
    public static void stop() {
        system.stop();
    }

    /**
     * Requests a second client and requires a resource error. It must arrive between waitMillis
     * and waitMillis plus one second, and its message must name the peak limit of 1 and the handle
     * of the connection still leased.
     */
    static void assertExhausted(ClientConnection leased, long waitMillis) {
        long t0 = System.currentTimeMillis();
        try {
            ConnectionManager.getConnectionManager().getClient(space, false, false);
            fail();
        } catch (JCoException ex) {
            long waited = System.currentTimeMillis() - t0;
            assertEquals(JCoException.JCO_ERROR_RESOURCE, ex.getGroup());
            assertTrue(ex.getMessage(), ex.getMessage().startsWith(
                    "Connection pool SPACE is exhausted. The current pool size peak limit is 1 connections."));
            assertTrue(ex.getMessage(), ex.getMessage().contains("handle [" + leased.getConnectionHandle() + "/"));
            assertTrue("waited " + waited, waited >= waitMillis && waited < waitMillis + 1000);
        }
    }

    @Test
    public void aSecondCallerWaitsForMaxGetClientTimeThenGetsTheExhaustionError() throws JCoException {
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        ClientConnection leased = manager.getClient(space, false, false);
        try {
            assertExhausted(leased, 0); // the destination's own setting: no waiting
            // The manager keeps a single factory for SPACE, so setting its wait to 300 ms makes
            // the same request fail only after at least 300 ms; nothing resets it for later tests
            // in this class.
            manager.getFactory(space, false, false).maxGetClientTime = 300;
            assertExhausted(leased, 300);
        } finally {
            // Released in finally, so the other test can lease the connection even if an assertion
            // fails.
            manager.releaseClient(leased);
        }
    }

    @Test
    public void theConnectionIsClosedOnReleaseAndOpenedOnTheNextLease() throws JCoException {
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        ClientConnection leased = manager.getClient(space, false, false);
        assertTrue(leased.isAlive());
        manager.releaseClient(leased);
        assertFalse(leased.isAlive());
        // The released object itself is handed out again and reconnected.
        assertSame(leased, manager.getClient(space, false, false));
        assertTrue(leased.isAlive());
        manager.releaseClient(leased);

        // each call logs on anew, so the user context of the last call is gone
        for (int i = 0; i < 2; i++) {
            // Both runs must return 1; a 2 on the second run would mean the first call's user
            // context had survived.
            JCoFunction counter = space.getRepository().getFunctionTemplate("Z_STANDIN_COUNTER").getFunction();
            counter.execute(space);
            assertEquals(1, counter.getExportParameterList().getInt(0));
        }
    }
}
