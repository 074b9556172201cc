/*
 * Runs stateful Z_STANDIN_COUNTER sequences against a local ABAP system and checks how the runtime
 * ties them to the host's session. start() registers a session reference provider that reports the
 * volatile field session, a destination provider whose COUNTING names log on to the system while
 * other names reach a program over its gateway, and a session listener that keeps each store the
 * host passes. Tests set session before calling, because the runtime asks the provider for the
 * current reference; count() returns 1 on a fresh user context and one more per call within a
 * sequence.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.vmc.runtime.SessionEvents;
import com.sap.vmc.runtime.SessionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.abap.AbapSystem;

/**
 * Stateful sequences inside the work process (Z_STANDIN_COUNTER counts in the partner's user context of a
 * connection) and the passivation of their connections when the host rolls a session out and in.
 */
public class StatefulTest {

    static AbapSystem system;
    static JCoDestination space, remote, remote2;
    /** the session the host reports as current; null: no session */
    static volatile String session;
    /** the host's store of each session, as the last session event showed it */
    static final Map<String, Map<String, Object>> stores = new HashMap<String, Map<String, Object>>();

    @BeforeClass
    public static void start() throws Exception {
        system = LocalHost.start();
        Environment.registerSessionReferenceProvider(new SessionReferenceProvider() {
            public JCoSessionReference getCurrentSessionReference(String scopeType) {
                // Copied once, so the returned reference keeps its ID even after a test sets
                // session to another value.
                final String id = session;
                // A null session yields no reference at all, which keeps the current context as it
                // is (see theSessionReferenceDecidesTheContext).
                return id == null ? null : new JCoSessionReference() {
                    public String getID() {
                        return id;
                    }

                    public void contextStarted() {
                    }

                    public void contextFinished() {
                    }
                };
            }
        });
        Environment.registerDestinationDataProvider(new DestinationDataProvider() {
            public Properties getDestinationProperties(String name) {
                Properties p = RemoteHost.logon(system);
                if (!name.startsWith("COUNTING")) // a registered program, 'E' when started on a host
                    p = RemoteHost.properties("jco.client.tpname", "STANDIN_JAVA_SERVER", "jco.client.gwhost", "localhost",
                        "jco.client.gwserv", String.valueOf(system.getPort()));
                if (name.equals("EXTERNAL"))
                    p.setProperty("jco.client.tphost", "localhost");
                return p;
            }

            public boolean supportsEvents() {
                return false;
            }

            public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
            }
        });
        space = JCoDestinationManager.getDestination("SPACE");
        remote = JCoDestinationManager.getDestination("COUNTING");
        remote2 = JCoDestinationManager.getDestination("COUNTING2");
        SessionEvents.addSessionListener(new SessionListener() { // after the runtime's own listener
            public void sessionRolledOut(String sessionId, Map<String, Object> store) {
                // Keeps the map itself, so a test sees what the runtime does to it afterwards,
                // such as emptying it on roll-in.
                stores.put(sessionId, store);
            }

            public void sessionRolledIn(String sessionId, Map<String, Object> store) {
                stores.put(sessionId, store);
            }

            public void sessionEnded(String sessionId, Map<String, Object> store) {
                stores.put(sessionId, store);
            }
        });
    }

    @AfterClass
    public static void stop() {
        system.stop();
    }

    static int count(JCoDestination destination) throws JCoException {
        JCoFunction counter = destination.getRepository().getFunctionTemplate("Z_STANDIN_COUNTER").getFunction();
        counter.execute(destination);
        return counter.getExportParameterList().getInt(0);
    }

    /** connections of the destination's pool that are leased (held by a call or a stateful context) */
    static int leased(JCoDestination destination) {
        // Counts leased connections through the factory that the shared connection manager keeps
        // for this destination ID.
        return ConnectionManager.getConnectionManager().getFactoryByDestinationID(destination.getDestinationID()).getNumUsed();
    }

    /** makes the session current and begins a sequence on each destination, with one call on it */
    static void statefulSession(String id, JCoDestination... destinations) throws JCoException {
        session = id;
        for (JCoDestination destination : destinations) {
            JCoContext.begin(destination);
            assertEquals(1, count(destination));
        }
    }

    static Context context() {
        return JCoRuntimeFactory.getRuntime().getRuntimeContext(null);
    }

    @Test
    public void aSequenceKeepsOneConnectionWithItsUserContextUntilItsEnd() throws JCoException {
        session = "sequence";
        for (JCoDestination destination : new JCoDestination[] { space, remote }) {
            String name = destination.getDestinationName();
            // stateless calls lose the user context, also on a connection that stays open in the pool
            assertEquals(name, 1, count(destination));
            assertEquals(name, 1, count(destination));
            assertFalse(name, JCoContext.isStateful(destination));
            JCoContext.begin(destination);
            assertTrue(name, JCoContext.isStateful(destination));
            for (int i = 1; i <= 3; i++) {
                // Inside the sequence the counter goes on 1, 2, 3, all on the one connection the
                // context holds.
                assertEquals(name, i, count(destination));
                assertEquals(name, 1, leased(destination)); // the context holds its connection between the calls
            }
            JCoContext.end(destination);
            assertFalse(name, JCoContext.isStateful(destination));
            // end returns the held connection to the pool, and the next call starts at 1 again.
            assertEquals(name, 0, leased(destination));
            assertEquals(name, 1, count(destination));
        }
    }

    @Test
    public void outsideTheWorkProcessExternalDestinationsAreRefused() throws JCoException {
        session = "external";
        JCoDestination program = JCoDestinationManager.getDestination("PROGRAM");
        JCoDestination external = JCoDestinationManager.getDestination("EXTERNAL");
        // PROGRAM reaches a registered program and is type R; EXTERNAL has a tphost and is type E.
        assertEquals("RE", "" + program.getType() + external.getType());
        // Without this property the runtime counts as outside the work process, where begin
        // refuses both kinds.
        System.clearProperty("standin.server.host");
        try {
            for (JCoDestination destination : new JCoDestination[] { program, external }) {
                try {
                    JCoContext.begin(destination);
                    fail(destination.getDestinationName());
                } catch (JCoRuntimeException ex) {
                    // The refusal is a runtime exception of group 136 and leaves the destination
                    // stateless.
                    assertEquals(136, ex.getGroup());
                    assertEquals("Stateful communication to external destinations is not supported.", ex.getMessage());
                }
                assertFalse(JCoContext.isStateful(destination));
            }
        } finally {
            // Restored in finally so later tests run inside the work process again, where begin on
            // PROGRAM succeeds.
            System.setProperty("standin.server.host", "apphost");
        }
        JCoContext.begin(program);
        assertTrue(JCoContext.isStateful(program));
        JCoContext.end(program);
    }

    @Test
    public void theSessionReferenceDecidesTheContext() throws JCoException {
        session = "A";
        Context context = context();
        JCoContext.begin(remote);
        assertEquals(1, count(remote));
        // no session reference: the context stays as it is
        session = null;
        // With no reference the runtime keeps the context and its session A, so the sequence
        // continues at 2.
        assertSame(context, context());
        assertEquals("A", context.getSessionID());
        assertTrue(JCoContext.isStateful(remote));
        assertEquals(2, count(remote));
        // another session: the same context, reset and bound to it
        session = "B";
        // A new session ID resets the existing context instead of creating another: the sequence
        // is gone, its connection is no longer leased and counting restarts at 1.
        assertFalse(JCoContext.isStateful(remote));
        assertSame(context, context());
        assertEquals("B", context.getSessionID());
        assertEquals(0, leased(remote));
        assertEquals(1, count(remote));
    }

    @Test
    public void rollOutStoresTheStatefulConnectionsAndRollInContinuesThem() throws JCoException {
        // Opens sequences on both COUNTING destinations, each already at 1.
        statefulSession("rolled", remote, remote2);
        assertEquals(2, count(remote));
        // SPACE has no sequence, so roll-out stores nothing for it.
        assertEquals(1, count(space)); // stateless

        SessionEvents.rollOut("rolled");
        Map<String, Object> store = stores.get("rolled");
        // One ClientDestinationState per stateful destination, keyed by destination name; roll-out
        // also ends the live sequence and frees its connection.
        assertEquals(2, store.size());
        assertTrue(store.get("COUNTING") instanceof ClientDestinationState);
        assertTrue(store.get("COUNTING2") instanceof ClientDestinationState);
        assertFalse(JCoContext.isStateful(remote));
        assertEquals(0, leased(remote));

        SessionEvents.rollIn("rolled");
        // Roll-in takes the states out of that same store and continues both sequences: counts go
        // on at 3 and 2, with one leased connection for COUNTING.
        assertTrue(store.isEmpty());
        assertTrue(JCoContext.isStateful(remote));
        assertEquals(1, leased(remote));
        assertEquals(3, count(remote));
        assertEquals(2, count(remote2));
        JCoContext.end(remote);
        JCoContext.end(remote2);
        assertEquals(0, leased(remote));
        // After end the next call is stateless again and returns 1.
        assertEquals(1, count(remote));
    }

    @Test
    public void aSessionThatEndsWhileRolledOutHandsItsConnectionsBack() throws JCoException {
        statefulSession("ended", remote);
        SessionEvents.rollOut("ended");
        // Restores the stored state into a fresh entry only to inspect it: one open sequence and a
        // live connection.
        Context.DestinationEntry entry = new Context.DestinationEntry();
        ((ClientDestinationState) stores.get("ended").get("COUNTING")).restore(entry);
        assertEquals(1, entry.sequenceCount);
        assertTrue(entry.conn.isAlive()); // the partner keeps the user context while the session is out

        // Ending a rolled-out session closes that connection and empties its store, leaving
        // nothing leased.
        SessionEvents.end("ended");
        assertFalse(entry.conn.isAlive());
        assertTrue(stores.get("ended").isEmpty());
        assertFalse(JCoContext.isStateful(remote));
        assertEquals(0, leased(remote));
    }

    @Test
    public void aStoredStateOfAnotherTypeIsReplaced() throws JCoException {
        session = "foreign";
        // A roll-in with nothing stored still hands the listener a map for this session, which the
        // next line seeds.
        SessionEvents.rollIn("foreign"); // nothing to restore yet
        // A value under COUNTING that is not a ClientDestinationState, as another component might
        // leave there.
        stores.get("foreign").put("COUNTING", "a state of another component");
        statefulSession("foreign", remote);
        SessionEvents.rollOut("foreign");
        // Roll-out overwrites the foreign value with the sequence's own state.
        assertTrue(stores.get("foreign").get("COUNTING") instanceof ClientDestinationState);
        // Ending the session hands the stored connection back, so later tests start with nothing
        // leased.
        SessionEvents.end("foreign");
    }
}
