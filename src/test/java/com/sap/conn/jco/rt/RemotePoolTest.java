/*
 * Leases connections of destination POOLED straight from ConnectionManager, with the provider
 * allowing 2 connections in use, 1 kept idle, a 500 ms wait for a lease and idle expiry after 200
 * ms, checked every 50 ms. The test measures time and reads the destination monitor to show three
 * things: a lease at the peak blocks until another thread releases a connection, it fails with a
 * resource error once the wait time is up, and released connections beyond capacity close at once
 * while the kept one expires later. The system is started inside the test, and stop() uses it
 * afterwards.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import org.junit.AfterClass;
import org.junit.Test;

import standin.abap.AbapSystem;

/** The pool of a remote destination: peak limit, capacity, waiting, exhaustion and expiration. */
public class RemotePoolTest {

    static AbapSystem system;

    @AfterClass
    public static void stop() {
        system.stop();
    }

    @Test
    public void leasingWaitingCapacityAndExpiration() throws Exception {
        system = RemoteHost.start();
        RemoteHost.provide(system, "jco.destination.peak_limit", "2", "jco.destination.pool_capacity", "1",
            "jco.destination.max_get_client_time", "500", "jco.destination.expiration_time", "200",
            "jco.destination.expiration_check_period", "50");
        InternalDestination destination = (InternalDestination) JCoDestinationManager.getDestination("POOLED");
        final ConnectionManager manager = ConnectionManager.getConnectionManager();
        final ClientConnection first = manager.getClient(destination, false, false);
        ClientConnection second = manager.getClient(destination, false, false);
        JCoDestinationMonitor monitor = JCo.getDestinationMonitor("POOLED");
        // Both leases count as used, so the pool stands at its peak limit of 2.
        assertEquals(2, monitor.getUsedConnectionCount());

        // at the peak limit a caller waits for a release ...
        new Thread() {
            public void run() {
                try {
                    // The release comes about 100 ms after the thread starts; the lease below must
                    // take at least 90 ms, which shows it blocked until then.
                    Thread.sleep(100);
                    manager.releaseClient(first);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.start();
        long start = System.currentTimeMillis();
        // The waiting caller gets the released connection itself, not a newly opened one.
        assertSame(first, manager.getClient(destination, false, false));
        assertTrue(System.currentTimeMillis() - start >= 90);
        // ... and gives up after max_get_client_time
        start = System.currentTimeMillis();
        try {
            // first and second are both leased again, so this third lease waits the full
            // max_get_client_time of 500 ms, checked below as at least 490 ms.
            manager.getClient(destination, false, false);
            fail();
        } catch (JCoException ex) {
            assertEquals(JCoException.JCO_ERROR_RESOURCE, ex.getGroup());
            assertTrue(ex.getMessage(), ex.getMessage().startsWith(
                "Connection pool POOLED is exhausted. The current pool size peak limit is 2 connections."));
        }
        assertTrue(System.currentTimeMillis() - start >= 490);

        // released connections beyond the capacity are closed, the others expire when idle
        manager.releaseClient(first);
        manager.releaseClient(second);
        // With pool_capacity 1 only the first connection released stays idle in the pool; second,
        // released after it, is closed at once.
        assertEquals(1, monitor.getPoolSize());
        assertTrue(first.isAlive());
        assertFalse(second.isAlive());
        // 400 ms is more than the 200 ms expiration plus one 50 ms check period, so first expires
        // and the pool is empty, while the peak of 2 used connections stays recorded.
        Thread.sleep(400);
        assertEquals(0, monitor.getPoolSize());
        assertFalse(first.isAlive());
        assertEquals(2, monitor.getMaxUsedCount());
    }
}
