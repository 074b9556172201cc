package com.sap.conn.jco;

import static org.junit.Assert.*;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.monitor.JCoRepositoryMonitor;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

import standin.abap.AbapSystem;

/** The monitors of destinations and repositories, against the stand-in ABAP system. */
public class MonitorsTest {

    @Test
    public void destinationAndRepositoryMonitors() throws Exception {
        final AbapSystem abap = new AbapSystem(new File(System.getProperty("standin.abap.data"))).start(0);
        DestinationDataProvider provider = new DestinationDataProvider() {
            public Properties getDestinationProperties(String destinationName) {
                Properties p = new Properties();
                p.setProperty("jco.client.ashost", "localhost");
                p.setProperty("jco.client.sysnr", "00");
                p.setProperty("jco.client.gwhost", "localhost");
                p.setProperty("jco.client.gwserv", String.valueOf(abap.getPort()));
                p.setProperty("jco.client.client", "001");
                p.setProperty("jco.client.user", "DEVELOPER");
                p.setProperty("jco.client.passwd", "secret");
                p.setProperty("jco.destination.pool_capacity", "2");
                return p;
            }

            public boolean supportsEvents() {
                return false;
            }

            public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
            }
        };
        Environment.registerDestinationDataProvider(provider);
        Environment.registerSessionReferenceProvider(new SessionReferenceProvider() {
            public JCoSessionReference getCurrentSessionReference(String scopeType) {
                return null; // calls outside a session
            }
        });
        try {
            JCoDestination destination = JCoDestinationManager.getDestination("MONITORED");
            String id = destination.getDestinationID();
            assertNull(JCo.getDestinationMonitor(id));
            destination.ping();
            JCoDestinationMonitor pool = JCo.getDestinationMonitor(id);
            assertEquals(1, pool.getPoolSize());
            assertEquals(0, pool.getUsedConnectionCount());
            assertEquals(1, pool.getMaxUsedCount());

            long start = System.currentTimeMillis();
            JCoRepository repository = destination.getRepository();
            assertNotNull(repository.getFunctionTemplate("STFC_CONNECTION"));
            JCoRepositoryMonitor monitor = repository.getMonitor();
            long query = monitor.getLastRemoteQueryTimestamp();
            assertTrue(query >= start);
            Thread.sleep(5);
            assertNotNull(repository.getFunctionTemplate("STFC_CONNECTION"));
            assertEquals(query, monitor.getLastRemoteQueryTimestamp());
            assertTrue(monitor.getLastAccessTimestamp() > query);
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
