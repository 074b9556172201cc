/*
 * Exercises remote destinations written as property files into the destinations folder. Each
 * connection type (gateway, dispatcher, message server group, registered program, some over a
 * router) must either be reached or fail with the expected message. Function calls, ABAP
 * exceptions and logons with wrong, expired and changed passwords follow. Setup first requires a
 * resource error for a folder that does not exist. It then points the folder setting at FOLDER and
 * starts two AbapSystem instances, one through RemoteHost and one on the first port from 3300 that
 * opens. destination writes a file and gateway builds a logon; both return what
 * JCoDestinationManager resolves.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.PasswordChangeHandler;
import com.sap.conn.jco.rt.RemoteHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.abap.AbapSystem;

/** Remote systems through destination files: the connection types, calls and logons. */
public class RemoteDestinationsTest {

    /**
     * Read from the standin.abap.data system property; if it is unset, the File constructor gets
     * null and throws, failing the class before any test.
     */
    static final File DATA = new File(System.getProperty("standin.abap.data"));
    static final File FOLDER = new File("destinations");
    static AbapSystem system;
    /** also serves as dispatcher 32NN and message server 36NN, which only a gateway on 33NN has */
    static AbapSystem instance;

    @BeforeClass
    public static void start() throws IOException {
        // the destination folder is looked up once, when the first destination is asked for
        System.setProperty("jco.destinations.dir", "missing");
        // With the folder set to a name that does not exist, the lookup must fail with an
        // unchecked JCoRuntimeException of the resource group; a checked JCoException fails the
        // test instead.
        try {
            JCoDestinationManager.getDestination("ANY");
            fail();
        } catch (JCoRuntimeException ex) {
            assertEquals(JCoException.JCO_ERROR_RESOURCE, ex.getGroup());
        } catch (JCoException ex) {
            fail(ex.toString());
        }
        FOLDER.mkdirs();
        System.setProperty("jco.destinations.dir", FOLDER.getPath());
        system = RemoteHost.start();
        // Tries ports 3300, 3301 and so on until an instance starts. A system that failed is
        // stopped before the next try, and after the try at 3399 (nn 99) the last IOException is
        // rethrown.
        for (int nn = 0; instance == null; nn++) {
            AbapSystem s = new AbapSystem(DATA);
            try {
                instance = s.start(3300 + nn);
            } catch (IOException ex) {
                s.stop();
                if (nn == 99)
                    throw ex;
            }
        }
    }

    @AfterClass
    public static void stop() {
        system.stop();
        instance.stop();
    }

    /** Writes NAME.jcoDestination with the properties and more pairs and returns the destination. */
    static JCoDestination destination(String name, Properties properties, String... more) throws Exception {
        // The pairs in more form the base and the given properties override them, since putAll
        // runs second. The file is complete and closed before the lookup reads it.
        Properties p = RemoteHost.properties(more);
        p.putAll(properties);
        OutputStream out = new FileOutputStream(new File(FOLDER, name + ".jcoDestination"));
        p.store(out, null);
        out.close();
        return JCoDestinationManager.getDestination(name);
    }

    /** A logon through the gateway of the system; more pairs replace its values. */
    static JCoDestination gateway(String name, String... more) throws Exception {
        return destination(name, RemoteHost.logon(system, more));
    }

    /**
     * Checks the type letter, then that a ping succeeds and the logon lands in system STD, client
     * 001, as user DEVELOPER.
     */
    static void assertReaches(JCoDestination destination, char type) throws JCoException {
        assertEquals(type, destination.getType());
        destination.ping();
        JCoAttributes attributes = destination.getAttributes();
        assertEquals("STD", attributes.getSystemID());
        assertEquals("001", attributes.getClient());
        assertEquals("DEVELOPER", attributes.getUser());
    }

    /**
     * Returns the exception a ping throws; a ping that succeeds fails the test with an
     * AssertionError instead.
     */
    static JCoException failure(JCoDestination destination) {
        try {
            destination.ping();
        } catch (JCoException ex) {
            return ex;
        }
        throw new AssertionError("the ping passed");
    }

    @Test
    public void destinationTypesFromFiles() throws Exception {
        String router = "/H/router.example/S/3299";
        // Type A is reached over the gateway, with and without a router, then over the dispatcher
        // of instance using its system number. Type B goes through the message server of instance
        // with group SPACE; a group the server lacks must fail at ping.
        assertReaches(gateway("A_GATEWAY"), 'A');
        assertReaches(gateway("A_ROUTED", "jco.client.saprouter", router), 'A');
        Properties user = RemoteHost.properties("jco.client.client", "001", "jco.client.user", "DEVELOPER",
            "jco.client.passwd", "secret");
        String sysnr = instance.getSystemNumber();
        assertReaches(destination("A_DISPATCHER", user, "jco.client.ashost", "localhost", "jco.client.sysnr", sysnr), 'A');
        assertReaches(destination("A_DISPATCHER_ROUTED", user, "jco.client.ashost", "localhost", "jco.client.sysnr", sysnr,
            "jco.client.saprouter", router), 'A');
        String msserv = String.valueOf(instance.getMessageServerPort());
        assertReaches(destination("B_GROUP", user, "jco.client.mshost", "localhost", "jco.client.msserv", msserv,
            "jco.client.group", "SPACE"), 'B');
        JCoException ex = failure(destination("B_NO_GROUP", user, "jco.client.mshost", "localhost", "jco.client.msserv",
            msserv, "jco.client.group", "NOGROUP"));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("The message server knows no application server"));

        // Type R destinations carry no user. The program is found through the gateway port of
        // system, and a program name that is not registered must fail at ping with a message
        // naming it.
        String gwserv = String.valueOf(system.getPort());
        JCoDestination program = destination("PROGRAM", new Properties(), "jco.client.tpname", "STANDIN_JAVA_SERVER",
            "jco.client.gwhost", "localhost", "jco.client.gwserv", gwserv);
        assertEquals('R', program.getType());
        program.ping();
        ex = failure(destination("NO_PROGRAM", new Properties(), "jco.client.tpname", "NOT_REGISTERED",
            "jco.client.gwhost", "localhost", "jco.client.gwserv", gwserv));
        assertTrue(ex.getMessage(), ex.getMessage().contains("program NOT_REGISTERED is not registered"));
    }

    @Test
    public void callsAndLogons() throws Exception {
        // STFC_CONNECTION echoes its first import in its first export, and its second export names
        // the logged-on user.
        JCoDestination d = gateway("CALLS");
        JCoRepository repository = d.getRepository();
        JCoFunction f = repository.getFunctionTemplate("STFC_CONNECTION").getFunction();
        f.getImportParameterList().setValue(0, "hello");
        f.execute(d);
        assertEquals("hello", f.getExportParameterList().getString(0));
        assertTrue(f.getExportParameterList().getString(1).contains("user DEVELOPER"));

        // Sets fields 0, 2 and 3 of the import structure and appends one table row. The function
        // echoes the structure and adds a row, so the table has 2 rows afterwards and row 1
        // carries the structure's TEXT; "7" comes back as the int 7.
        f = repository.getFunctionTemplate("Z_STANDIN_STRUCTURE").getFunction();
        JCoStructure values = f.getImportParameterList().getStructure(0);
        values.setValue(0, "text");
        values.setValue(2, "12.34");
        values.setValue(3, "7");
        JCoTable rows = f.getTableParameterList().getTable(0);
        rows.appendRow();
        rows.setValue(0, "first");
        f.execute(d);
        JCoStructure echo = f.getExportParameterList().getStructure(0);
        assertEquals("text", echo.getString(0));
        assertEquals("12.34", echo.getString(2));
        assertEquals(7, echo.getInt(3));
        assertEquals(2, rows.getNumRows());
        rows.setRow(1);
        assertEquals("text", rows.getString("TEXT"));

        // Order 4711 is reported padded to ten digits, 0000004711, in the message of the ABAP
        // exception with key NO_ITEMS.
        f = repository.getFunctionTemplate("Z_STANDIN_ORDER_CHECK").getFunction();
        f.getImportParameterList().getStructure(0).setValue(0, "4711");
        try {
            f.execute(d);
            fail();
        } catch (AbapException ex) {
            assertEquals("NO_ITEMS", ex.getKey());
            assertEquals("Order 0000004711 has no items", ex.getMessage());
        }

        // A wrong password must fail the ping with group 103.
        assertEquals(103, failure(gateway("WRONG", "jco.client.passwd", "wrong")).getGroup());

        // expired password, no handler: refused, also the second time (the refused connection went back)
        JCoDestination expired = gateway("EXPIRED", "jco.client.user", "OLDUSER", "jco.client.passwd", "expired1",
            "jco.client.deny_initial_password", "1",
            "jco.destination.peak_limit", "1", "jco.destination.max_get_client_time", "10");
        // The peak limit is 1 and the get-client wait is short. If a connection were still held
        // after the first refusal, the second attempt would end in a pool error instead of group
        // 138 with the same text.
        for (int i = 0; i < 2; i++) {
            JCoException ex = failure(expired);
            assertEquals(138, ex.getGroup());
            assertEquals("The current password has expired. Please change your password in the AS ABAP system "
                + "as well as in the local destination configuration.", ex.getMessage());
        }
        // The handler records each destination it is asked about and answers with the old and the
        // new password. Only INITIAL, which denies its initial password, must trigger it.
        final List<String> asked = new ArrayList<String>();
        Environment.registerPasswordChangeHandler(new PasswordChangeHandler() {
            public String[] promptPassword(JCoDestination destination, Throwable lastFailure) {
                asked.add(destination.getDestinationName());
                return new String[] {"initial1", "changed1"};
            }
        });
        gateway("INITIAL", "jco.client.user", "NEWUSER", "jco.client.passwd", "initial1",
            "jco.client.deny_initial_password", "1").ping();
        assertEquals("[INITIAL]", asked.toString());
        // NEWUSER then logs on with changed1 and without denying the initial password.
        gateway("CHANGED", "jco.client.user", "NEWUSER", "jco.client.passwd", "changed1").ping();
    }
}
