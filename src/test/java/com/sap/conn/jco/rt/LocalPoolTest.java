package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCoException;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.abap.AbapSystem;
import standin.kernel.Vmc;

/** The single-connection pool of the local destination and the pool registry of the connection manager. */
public class LocalPoolTest {

    static AbapSystem system;
    static DestinationSpace space;

    @BeforeClass
    public static void start() throws Exception {
        JCoRuntimeFactory.getRuntime();
        system = new AbapSystem(new File(System.getProperty("standin.abap.data"))).start(0);
        space = new DestinationSpace();
    }

    @AfterClass
    public static void stop() {
        system.stop();
    }

    static void assertRefused(Runnable action) {
        try {
            action.run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void capacityAndPeakLimitAreOnlyOne() throws JCoException {
        final VMCLocalClientFactory pool = new VMCLocalClientFactory(space);
        assertRefused(new Runnable() { public void run() { pool.setCapacity(2); } });
        assertRefused(new Runnable() { public void run() { pool.setPeakLimit(0); } });
        assertRefused(new Runnable() { public void run() { pool.setExpirationCheckPeriod(1000); } });
        pool.init(space);
        assertEquals(1, pool.getCapacity());
        assertEquals(1, pool.getPeakLimit());
    }

    @Test
    public void releaseOfUnleasedClientIsIgnored() throws JCoException {
        VMCLocalClientFactory pool = new VMCLocalClientFactory(space);
        pool.init(space);
        ClientConnection leased = pool.getClient();
        ClientConnection other = new VMCLocalClientConnection(space);
        other.connect();
        pool.releaseClient(other);
        assertTrue(other.isAlive());
        assertEquals(1, pool.getNumUsed());
        pool.releaseClient(leased);
        pool.releaseClient(leased);
        assertEquals(0, pool.getNumUsed());
        other.disconnect(true);
    }

    @Test
    public void connectionManagerKeepsOneFactoryPerKeyUntilRemoved() throws JCoException {
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        assertNull(manager.getFactory(space, false, false));
        Vmc.register(null);
        try {
            manager.getFactory(space, false, true);
            fail();
        } catch (JCoException expected) {
        }
        Vmc.register(system);
        assertNull(manager.getFactory(space, false, false));
        ClientFactory factory = manager.getFactory(space, false, true);
        assertTrue(factory instanceof VMCLocalClientFactory);
        assertSame(factory, manager.getFactory(space, true, true));
        ClientConnection leased = factory.getClient();
        assertFalse(manager.removeFactory(factory));
        assertSame(factory, manager.getFactory(space, false, false));
        factory.releaseClient(leased);
        assertTrue(manager.removeFactory(factory));
        assertNull(manager.getFactory(space, false, false));
    }
}
