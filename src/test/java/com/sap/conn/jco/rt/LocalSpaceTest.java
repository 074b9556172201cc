/*
 * Starts an AbapSystem once through LocalHost and looks up the destination SPACE, which every test
 * then shares through static fields until stop() ends the system after the last test. The tests
 * cover several areas of SPACE: the attributes it reports, a round trip of STFC_CONNECTION with a
 * template from its repository, and record metadata of nested and table types. They also check
 * that kernel mismatches raise JCoException, and that transactional calls, TID handling, custom
 * destinations and password change throw UnsupportedOperationException with exact messages.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.abap.AbapSystem;

/** Calls, attributes and metadata of the local system through the destination SPACE. */
public class LocalSpaceTest {

    static AbapSystem system;
    static JCoDestination space;

    @BeforeClass
    public static void start() throws Exception {
        // The system is started before SPACE is looked up, and both stay in static fields shared
        // by all tests, so no test may stop or replace them.
        system = LocalHost.start();
        space = JCoDestinationManager.getDestination("SPACE");
    }

    @AfterClass
    public static void stop() {
        system.stop();
    }

    @Test
    public void pingAndAttributesOfTheLocalSystem() throws JCoException {
        // ping() throws a JCoException if SPACE cannot be reached, which fails the test before any
        // attribute is read.
        space.ping();
        JCoAttributes attributes = space.getAttributes();
        assertEquals("localhost", attributes.getHost());
        assertEquals("00", attributes.getSystemNumber());
        assertEquals("STD", attributes.getSystemID());
        assertEquals("001", attributes.getClient());
        assertEquals("DE", attributes.getLanguage());
        assertEquals("DEVELOPER", attributes.getUser());
    }

    @Test
    public void executesStfcConnectionWithItsTemplateFromTheRepository() throws JCoException {
        JCoFunction function = space.getRepository().getFunctionTemplate("STFC_CONNECTION").getFunction();
        function.getImportParameterList().setValue("REQUTEXT", "hello from the VM");
        function.execute(space);
        // REQUTEXT must come back unchanged as ECHOTEXT, while RESPTEXT only has to be non-empty
        // because its content is not checked.
        assertEquals("hello from the VM", function.getExportParameterList().getString("ECHOTEXT"));
        assertTrue(function.getExportParameterList().getString("RESPTEXT").length() > 0);
        // An unknown function name yields null rather than an exception; compare the stale names
        // below, which must throw.
        assertNull(space.getRepository().getFunctionTemplate("Z_NO_SUCH_FUNCTION"));
    }

    @Test
    public void recordMetaDataOfStructuresAndTableTypes() throws JCoException {
        JCoRepository repository = space.getRepository();
        JCoRecordMetaData customer = repository.getRecordMetaData("ZSTANDIN_CUSTOMER");
        assertEquals(6, customer.getFieldCount());
        assertEquals("ADDRESS", customer.getName(2));
        assertEquals(17, customer.getType(2));
        assertEquals("ZSTANDIN_ADDRESS", customer.getRecordTypeName(2));
        // The offsets are the field lengths before ADDRESS: ID and NAME take 10 and 35 bytes (45),
        // or 20 and 70 in the Unicode layout (90), as the ZSTANDIN_CUSTOMERS text in
        // RemoteRepositoryTest shows.
        assertEquals(45, customer.getByteOffset(2));
        assertEquals(90, customer.getUnicodeByteOffset(2));
        JCoRecordMetaData order = repository.getRecordMetaData("ZSTANDIN_ORDER");
        assertEquals(99, order.getType(2));
        assertEquals("ZSTANDIN_ITEMS", order.getRecordTypeName(2));
        JCoRecordMetaData items = repository.getRecordMetaData("ZSTANDIN_ITEMS");
        JCoRecordMetaData item = repository.getRecordMetaData("ZSTANDIN_ITEM");
        assertEquals("ZSTANDIN_ITEMS", items.getName());
        // The table type ZSTANDIN_ITEMS keeps its own name but reports the field count, field
        // names and both record lengths of its line ZSTANDIN_ITEM, so it can be read like its
        // line.
        assertEquals(item.getFieldCount(), items.getFieldCount());
        assertEquals("MATERIAL", items.getName(1));
        assertEquals(item.getUnicodeRecordLength(), items.getUnicodeRecordLength());
        assertEquals(item.getRecordLength(), items.getRecordLength());
        assertNull(repository.getRecordMetaData("ZNO_SUCH_TYPE"));
    }

    @Test
    public void kernelMismatchesAreSystemFailures() {
        // One name per lookup path: a name starting with Z_ goes through getFunctionTemplate, any
        // other through getRecordMetaData, and both must throw instead of returning null.
        for (String name : new String[] {"Z_STANDIN_STALE", "ZSTANDIN_STALE"}) {
            try {
                if (name.startsWith("Z_"))
                    space.getRepository().getFunctionTemplate(name);
                else
                    space.getRepository().getRecordMetaData(name);
                // fail throws an AssertionError, which the catch of JCoException lets through, so
                // a lookup that returns normally fails the test with the name that passed.
                fail(name);
            } catch (JCoException ex) {
                assertEquals(104, ex.getGroup());
                assertTrue(ex.getMessage(), ex.getMessage().startsWith("Inconsistency detected"));
            }
        }
    }

    /** An action that the public API declares with a checked exception. */
    interface Action {
        /**
         * Declaring JCoException lets the anonymous actions call the public API directly, and
         * assertRefused passes the exception on.
         */
        void run() throws JCoException;
    }

    @Test
    public void transactionalCallsTidsCustomDestinationsAndPasswordChangeAreRefused() throws JCoException {
        final JCoFunction ping = space.getRepository().getFunctionTemplate("RFC_PING").getFunction();
        final String tid = "0A0B0C0D0E0F10111213141516171819";
        assertRefused("tRFC calls are not allowed on the destination SPACE", new Action() {
            public void run() throws JCoException { ping.execute(space, tid); } });
        assertRefused("BgRFC calls are not allowed on the destination SPACE", new Action() {
            // This case needs SPACE to be a DestinationSpace because of the cast, and it hands
            // over a unit built from null.
            public void run() { ((DestinationSpace) space).execute(new AbapFunctionUnit(null)); } });
        assertRefused("createTID() not allowed on the destination SPACE", new Action() {
            public void run() throws JCoException { space.createTID(); } });
        assertRefused("confirmTID() not allowed on the destination SPACE", new Action() {
            public void run() throws JCoException { space.confirmTID(tid); } });
        assertRefused("createCustomDestination() not allowed on the destination SPACE", new Action() {
            public void run() throws JCoException { space.createCustomDestination(); } });
        assertRefused("changePassword() not allowed on the destination SPACE", new Action() {
            public void run() throws JCoException { space.changePassword("secret", "newsecret"); } });
    }

    /**
     * Passes only when the action throws UnsupportedOperationException with exactly the given
     * message; a normal return reaches fail, and a JCoException propagates and errors the test.
     */
    static void assertRefused(String message, Action action) throws JCoException {
        try {
            action.run();
            fail(message);
        } catch (UnsupportedOperationException ex) {
            assertEquals(message, ex.getMessage());
        }
    }
}
