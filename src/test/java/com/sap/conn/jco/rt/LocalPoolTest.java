/*
 * Checks VMCLocalClientFactory, the pool behind the local destination, and the ConnectionManager
 * that keeps it. Capacity and peak limit are fixed at one, and releasing a connection the pool did
 * not lease changes nothing. Two callers at once get one connection and one resource error. The
 * manager creates a factory only when asked to, returns the same one for both values of the second
 * flag, and removes it only once nothing is leased.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

    /**
     * Passes only when the action throws IllegalArgumentException; any other exception propagates
     * and fails the test.
     */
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
        // Capacity 2, peak limit 0 and an expiration check are all refused before init, which then
        // reports 1 for both.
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
        // other is connected outside the pool. Releasing it must neither disconnect it nor free
        // the leased slot, and releasing leased a second time leaves the count at 0.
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

    /** Whether the thread waits for a lock inside VMCLocalClientFactory.getClient. */
    static boolean blockedInGetClient(Thread t) {
        // True only if the thread is BLOCKED and its top frame is in VMCLocalClientFactory. An
        // empty stack, as for a thread that has ended, gives false.
        StackTraceElement[] stack = t.getStackTrace();
        return t.getState() == Thread.State.BLOCKED && stack.length > 0
            && stack[0].getClassName().equals(VMCLocalClientFactory.class.getName());
    }

    @Test
    public void twoCallersAtOnceLeaseTheConnectionOnce() throws Exception {
        final VMCLocalClientFactory pool = new VMCLocalClientFactory(space);
        pool.init(space);
        final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        Thread[] callers = new Thread[2];
        // both callers find the connection free, then wait for the pool's lock
        synchronized (pool.mutex) {
            for (int i = 0; i < 2; i++) {
                callers[i] = new Thread() {
                    public void run() {
                        try {
                            results.add(pool.getClient());
                        } catch (JCoException ex) {
                            results.add(ex);
                        }
                    }
                };
                callers[i].start();
            }
            for (Thread t : callers) {
                for (int i = 0; i < 500 && !blockedInGetClient(t); i++)
                    Thread.sleep(10);
                assertTrue(blockedInGetClient(t));
            }
        }
        // Each join waits at most 5 seconds. results then holds one connection and one exception
        // in either order, and the two casts below pick them apart.
        for (Thread t : callers)
            t.join(5000);
        assertEquals(1, pool.getNumUsed());
        assertEquals(2, results.size());
        ClientConnection leased = (ClientConnection) (results.get(0) instanceof ClientConnection ? results.get(0) : results.get(1));
        JCoException refused = (JCoException) (results.get(0) instanceof JCoException ? results.get(0) : results.get(1));
        assertEquals(JCoException.JCO_ERROR_RESOURCE, refused.getGroup());
        pool.releaseClient(leased);
        assertEquals(0, pool.getNumUsed());
    }

    @Test
    public void connectionManagerKeepsOneFactoryPerKeyUntilRemoved() throws JCoException {
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        // With no factory yet, a lookup with the last flag false returns null. With it true and no
        // in-process connection registered, creation fails with JCoException.
        assertNull(manager.getFactory(space, false, false));
        Vmc.register(null);
        try {
            manager.getFactory(space, false, true);
            fail();
        } catch (JCoException expected) {
        }
        Vmc.register(system);
        assertNull(manager.getFactory(space, false, false));
        // After Vmc.register(system), creation yields a VMCLocalClientFactory, and the same object
        // comes back when the second flag is true.
        ClientFactory factory = manager.getFactory(space, false, true);
        assertTrue(factory instanceof VMCLocalClientFactory);
        assertSame(factory, manager.getFactory(space, true, true));
        ClientConnection leased = factory.getClient();
        // removeFactory refuses while a connection is leased and the factory stays registered.
        // After release it succeeds, and lookups return null again.
        assertFalse(manager.removeFactory(factory));
        assertSame(factory, manager.getFactory(space, false, false));
        factory.releaseClient(leased);
        assertTrue(manager.removeFactory(factory));
        assertNull(manager.getFactory(space, false, false));
    }
}
