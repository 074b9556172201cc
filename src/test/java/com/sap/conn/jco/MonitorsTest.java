/*
 * Checks the monitors against an AbapSystem started by RemoteHost. The destination monitor appears
 * only after the first ping and then reports its pool. The repository monitor tells remote
 * metadata queries apart from cached accesses. Asking for a connection monitor must be refused.
 * The provider is unregistered and the system stopped in finally, so later tests find neither
 * still registered.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.monitor.JCoRepositoryMonitor;
import com.sap.conn.jco.rt.RemoteHost;

import org.junit.Test;

import standin.abap.AbapSystem;

/** The monitors of destinations and repositories, against the stand-in ABAP system. */
public class MonitorsTest {

    @Test
    public void destinationAndRepositoryMonitors() throws Exception {
        // calls outside a session
        AbapSystem abap = RemoteHost.start();
        DestinationDataProvider provider = RemoteHost.provide(abap, "jco.destination.pool_capacity", "2");
        try {
            JCoDestination destination = JCoDestinationManager.getDestination("MONITORED");
            String id = destination.getDestinationID();
            // No monitor exists for the destination before any connection has been opened; the
            // ping below is what makes one appear.
            assertNull(JCo.getDestinationMonitor(id));
            destination.ping();
            JCoDestinationMonitor pool = JCo.getDestinationMonitor(id);
            // After one ping the pool holds one open connection, none in use, and a peak of one,
            // although the capacity was set to 2.
            assertEquals(1, pool.getPoolSize());
            assertEquals(0, pool.getUsedConnectionCount());
            assertEquals(1, pool.getMaxUsedCount());

            long start = System.currentTimeMillis();
            JCoRepository repository = destination.getRepository();
            assertNotNull(repository.getFunctionTemplate("STFC_CONNECTION"));
            JCoRepositoryMonitor monitor = repository.getMonitor();
            long query = monitor.getLastRemoteQueryTimestamp();
            assertTrue(query >= start);
            // The pause lets the next access time be strictly later than the query time even on a
            // coarse clock. The second lookup must come from the cache, so the remote query time
            // stays where it was.
            Thread.sleep(5);
            assertNotNull(repository.getFunctionTemplate("STFC_CONNECTION"));
            assertEquals(query, monitor.getLastRemoteQueryTimestamp());
            assertTrue(monitor.getLastAccessTimestamp() > query);
            // The repository's destination has given back its connection once the metadata lookup
            // is over.
            assertEquals(0, JCo.getRepositoryDestinationMonitor(id).getUsedConnectionCount());

            try {
                JCo.getConnectionMonitor();
                fail("this runtime has no connection monitor");
            } catch (UnsupportedOperationException expected) {
            }
        } finally {
            Environment.unregisterDestinationDataProvider(provider);
            abap.stop();
        }
    }
}
