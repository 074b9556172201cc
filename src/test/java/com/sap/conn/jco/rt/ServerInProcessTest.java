/*
 * Runs RFC servers inside the VM that an AbapSystem calls back, after setting system properties
 * that describe the host work process and taking the repository of destination SPACE. Each test
 * builds an Echo, a VMCServer whose handleRequest echoes REQUTEXT or throws on a keyword. It
 * starts the server and waits in awaitIdle until the server thread sits at accept, drives it with
 * system.callJava, and ends it with stopAndDrain, which supplies the one call the waiting thread
 * still takes. Idleness is judged from the server thread's stack. The flag inProcess selects
 * jco.server.type V in props(), the path callJava takes and the expected server group key.
 * record() adds static listeners that keep only the events of one server.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRepository;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.abap.AbapSystem;
import standin.kernel.Vmc;

/** An RFC server in the VM (jco.server.type=V) that the ABAP system calls over the VMC channel. */
public class ServerInProcessTest {

    static AbapSystem system;
    static JCoRepository space;
    /**
     * Read by props(), call() and the group-key check, so all three follow the same mode.
     */
    static boolean inProcess = true;

    @BeforeClass
    public static void start() throws Exception {
        // the host: the work process of system STD, in which DEVELOPER runs the calling session
        System.setProperty("standin.server.host", "apphost");
        System.setProperty("standin.param.SAPSYSTEMNAME", "STD");
        System.setProperty("standin.user.client", "001");
        System.setProperty("standin.user.name", "DEVELOPER");
        system = new AbapSystem(new File(System.getProperty("standin.abap.data"))).start(0);
        space = JCoDestinationManager.getDestination("SPACE").getRepository();
    }

    @AfterClass
    public static void stop() {
        system.stop();
    }

    /**
     * Serves STFC_CONNECTION: echoes REQUTEXT; "raise" throws an ABAP exception, "error" an Error,
     * "checked" an IOException.
     */
    static class Echo extends VMCServer {
        Echo(JCoRepository repository) {
            // props() runs at construction, so inProcess must hold its value before an Echo is
            // built.
            super(props(), repository);
        }

        @Override
        protected void handleRequest(JCoFunction function) throws Exception {
            // Reads and writes by position: import 0 is REQUTEXT, exports 0 and 1 are ECHOTEXT and
            // RESPTEXT, the order the custom repository below also defines.
            String text = function.getImportParameterList().getString(0);
            if (text.equals("raise")) {
                throw new AbapException("JAVA_FAILED", "raised in Java");
            }
            if (text.equals("error")) {
                throw new Error("broken in Java");
            }
            if (text.equals("checked")) {
                throw new IOException("disk full in Java");
            }
            function.getExportParameterList().setValue(0, "Java got " + text);
            // reply() is the hook that the call-back test overrides to fill RESPTEXT.
            function.getExportParameterList().setValue(1, reply());
        }

        String reply() throws Exception {
            return "";
        }
    }

    static Properties props() {
        Properties p = new Properties();
        if (inProcess) {
            p.setProperty("jco.server.type", "V");
        }
        return p;
    }

    static Map<String, Object> call(String function, String text) throws Exception {
        // Passes REQUTEXT as the only import and returns the caller's results by parameter name,
        // e.g. ECHOTEXT.
        return system.callJava(inProcess, function, Collections.<String, Object>singletonMap("REQUTEXT", text));
    }

    static Echo started(Echo server) throws Exception {
        server.start();
        awaitIdle(server);
        return server;
    }

    /** Waits until the server thread waits for the next call, or (suspended) for resume. */
    static void awaitIdle(VMCServer server) throws InterruptedException {
        // Polls at most 500 times every 10 ms, about 5 seconds, before the assertion fails.
        for (int i = 0; i < 500 && !idle(server.getThread()); i++) {
            Thread.sleep(10);
        }
        assertTrue(idle(server.getThread()));
    }

    static boolean idle(Thread t) {
        for (StackTraceElement e : t.getStackTrace()) {
            // JDK frames are skipped, and only the topmost frame of other code decides: the thread
            // is idle in one of the two native accept methods, or in run while WAITING, as when
            // suspended; a thread inside handleRequest is not idle.
            if (!e.getClassName().matches("(java|jdk|sun)\\..*")) {
                return e.getMethodName().matches("nativeVmcRfcInitComm|nativeInternalAccept")
                    || e.getMethodName().equals("run") && t.getState() == Thread.State.WAITING;
            }
        }
        return false;
    }

    /** Stops the server; its thread, waiting for a call already, serves one more call and ends. */
    static void stopAndDrain(VMCServer server) throws Exception {
        Thread t = server.getThread();
        awaitIdle(server);
        server.stop();
        try {
            // The stopped thread still serves this one call; an IOException from it is ignored,
            // since only the end of the thread is checked.
            call("STFC_CONNECTION", "drain");
        } catch (IOException ignored) {
        }
        // Waits up to 5 seconds for the thread to end before its absence and the STOPPED state are
        // asserted.
        t.join(5000);
        assertFalse(t.isAlive());
        assertEquals(VMCServer.STATE_STOPPED, server.getState());
    }

    @Test
    public void importsReachServerAndExportsReachCaller() throws Exception {
        Echo server = started(new Echo(space));
        assertEquals("Java got hello", call("STFC_CONNECTION", "hello").get("ECHOTEXT"));
        assertEquals(inProcess ? "In-Process-Group" : "Out-Of-Process-Group", server.conn.serverGroup.key);
        stopAndDrain(server);
    }

    @Test
    public void customRepositoryServesItsFunctionsAndRefusesOthers() throws Exception {
        JCoListMetaData imports = JCo.createListMetaData("IMPORTS");
        imports.add("REQUTEXT", 0, 255, 510, 0, null, null, 2, null, null, null);
        imports.lock();
        JCoListMetaData exports = JCo.createListMetaData("EXPORTS");
        exports.add("ECHOTEXT", 0, 255, 510, 0, null, null, 4, null, null, null);
        exports.add("RESPTEXT", 0, 255, 510, 0, null, null, 4, null, null, null);
        exports.lock();
        JCoCustomRepository custom = JCo.createCustomRepository("SERVER_TEST");
        // Only STFC_CONNECTION is in the custom repository, so the call of Z_STANDIN_COUNTER below
        // must be refused.
        custom.addFunctionTemplate(JCo.createFunctionTemplate("STFC_CONNECTION", imports, exports, null, null, null, false));
        Echo server = started(new Echo(custom));
        assertEquals("Java got custom", call("STFC_CONNECTION", "custom").get("ECHOTEXT"));
        try {
            call("Z_STANDIN_COUNTER", "");
            fail("an unknown function was served");
        } catch (IOException expected) {
            // The refusal reaches the caller as an IOException that names the missing function.
            assertTrue(expected.getMessage(), expected.getMessage().contains("Z_STANDIN_COUNTER not found"));
        }
        stopAndDrain(server);
    }

    @Test
    public void abapExceptionReachesCaller() throws Exception {
        Echo server = started(new Echo(space));
        try {
            call("STFC_CONNECTION", "raise");
            fail();
        } catch (AbapSystem.AbapException expected) {
            // Key and text of the AbapException thrown in Java arrive unchanged in the caller's
            // AbapSystem.AbapException.
            assertEquals("JAVA_FAILED", expected.key);
            assertEquals("raised in Java", expected.getMessage());
        }
        // any other exception of the handler reaches the caller as a failure
        try {
            call("STFC_CONNECTION", "checked");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("disk full in Java"));
        }
        stopAndDrain(server);
    }

    @Test
    public void sncCallerIsRefusedUnlessTheServerGrantsIt() throws Exception {
        Echo server = new Echo(space);
        // Echo does not override checkAuthorization, so basic mode passes while an SNC partner is
        // refused.
        assertTrue(server.checkAuthorization("STFC_CONNECTION", new ServerAuthorizationData(VMCServer.AUTHORIZATION_MODE_BASIC, null, null)));
        assertFalse(server.checkAuthorization("STFC_CONNECTION",
            new ServerAuthorizationData(VMCServer.AUTHORIZATION_MODE_SNC, "p:CN=CALLER", new byte[] {1, 2})));
    }

    @Test
    public void attributesNamePartnerAndExecuteCallsBackOnTheServerConnection() throws Exception {
        Echo server = started(new Echo(space) {
            @Override
            String reply() throws Exception {
                // getAttributes and execute are called inside handleRequest and act on the current
                // server connection; the two executes make the counter export 2 in the expected
                // reply.
                JCoAttributes partner = getAttributes();
                JCoFunction counter = space.getFunctionTemplate("Z_STANDIN_COUNTER").getFunction();
                execute(counter);
                execute(counter);
                return partner.getSystemID() + "/" + partner.getClient() + "/" + partner.getUser() + " "
                    + counter.getExportParameterList().getInt(0);
            }
        });
        assertEquals("STD/001/DEVELOPER 2", call("STFC_CONNECTION", "back").get("RESPTEXT"));
        stopAndDrain(server);
    }

    static List<String> record(final VMCServer server) {
        // Synchronized because the listeners add from the server thread while the test reads; the
        // listeners are static and never removed, so each one keeps only events of its own server.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        VMCServer.addServerStateChangedListener(new VMCServer.StateChangedListener() {
            public void serverStateChangeOccurred(VMCServer s, int oldState, int newState) {
                if (s == server) {
                    events.add(oldState + ">" + newState);
                }
            }
        });
        VMCServer.addServerErrorListener(new VMCServer.ErrorListener() {
            public void serverErrorOccurred(VMCServer s, Error error) {
                if (s == server) {
                    events.add(error.getMessage());
                }
            }
        });
        return events;
    }

    @Test
    public void suspendedServerTakesNoCallUntilResumed() throws Exception {
        Echo server = new Echo(space);
        List<String> events = record(server);
        started(server).suspend();
        // the accept that waits already still takes one call; then the server waits for resume()
        call("STFC_CONNECTION", "accepted before");
        awaitIdle(server);
        assertEquals(VMCServer.STATE_STARTED | VMCServer.STATE_SUSPENDED, server.getState());
        if (inProcess) {
            // Returns null because no server takes the call while suspended.
            assertNull(Vmc.call(false, 300));
        }
        server.resume();
        awaitIdle(server);
        assertEquals("Java got after", call("STFC_CONNECTION", "after").get("ECHOTEXT"));
        stopAndDrain(server);
        // The recorded transitions, as numbers of the state constants, are start, suspend, resume
        // and stop.
        assertEquals("[0>2, 2>34, 34>2, 2>0]", events.toString());
    }

    @Test
    public void stoppedServerCannotStartAgain() throws Exception {
        Echo server = started(new Echo(space));
        stopAndDrain(server);
        try {
            server.start();
            fail();
        } catch (JCoException expected) {
            // A stopped server refuses a new start with group 129.
            assertEquals(129, expected.getGroup());
        }
    }

    @Test
    public void errorInHandlerReachesErrorListenerAndCallerAndEndsServer() throws Exception {
        Echo server = new Echo(space);
        List<String> events = record(server);
        started(server);
        try {
            call("STFC_CONNECTION", "error");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("broken in Java"));
        }
        // The Error ends the server thread by itself, without stopAndDrain, after reaching both
        // the caller, as an IOException, and the error listener.
        server.getThread().join(5000);
        assertEquals(VMCServer.STATE_STOPPED, server.getState());
        assertTrue(events.toString(), events.contains("broken in Java"));
    }
}
