/*
 * Checks how names resolve inside the work process that LocalHost starts. SPACE and LOCAL yield
 * the same type V DestinationSpace, and NONE is an application server logon built from the host's
 * system properties. Other names are read from the kernel's destination table, and an unknown name
 * gives a resource error. properties reads a destination's settings through InternalDestination,
 * and LocalHost.assertProperties compares them key by key.
 */
package com.sap.conn.jco.rt;

import static com.sap.conn.jco.rt.LocalHost.assertProperties;
import static org.junit.Assert.*;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.abap.AbapSystem;
import standin.kernel.Vmc;

/** Destinations inside the work process: SPACE/LOCAL, NONE and the kernel's destination table. */
public class LocalDestinationsTest {

    static AbapSystem system;

    @BeforeClass
    public static void start() throws Exception {
        system = LocalHost.start();
    }

    @AfterClass
    public static void stop() {
        system.stop();
    }

    /**
     * Works only for names whose destination is an InternalDestination; for any other, the cast
     * throws.
     */
    static Properties properties(String name) throws JCoException {
        return ((InternalDestination) JCoDestinationManager.getDestination(name)).getProperties();
    }

    @Test
    public void spaceAndLocalAreTheOneLocalDestination() throws JCoException {
        JCoDestination space = JCoDestinationManager.getDestination("SPACE");
        assertTrue(space instanceof DestinationSpace);
        assertSame(space, JCoDestinationManager.getDestination("LOCAL"));
        assertEquals('V', space.getType());
        assertEquals("SPACE", space.getDestinationName());
    }

    @Test
    public void noneLogsOnWithTheTicketOfTheInProcessConnectionElseAsTheUser() throws JCoException {
        // NONE takes host apphost, system number 42, client 001 and language DE from the
        // properties that LocalHost.start set. With no registered in-process connection, it logs
        // on as DEVELOPER without a ticket.
        Vmc.register(null); // no in-process connection, hence no ticket
        String[] server = {"client.type=A", "client.ashost=apphost", "client.sysnr=42", "client.client=001",
            "client.lang=DE"};
        assertProperties(properties("NONE"), server);
        assertProperties(properties("NONE"), "client.user=DEVELOPER", "client.mysapsso2=");

        // Once system is registered, the SSO ticket of SPACE replaces the user name in NONE, while
        // the server values stay the same.
        Vmc.register(system);
        String ticket = JCoDestinationManager.getDestination("SPACE").getAttributes().getSSOTicket();
        assertNotNull(ticket);
        assertProperties(properties("NONE"), server);
        assertProperties(properties("NONE"), "client.user=", "client.mysapsso2=" + ticket);
    }

    @Test
    public void otherNamesComeFromTheKernelsDestinationTable() throws JCoException {
        // ABAP_AS names SPACE as its repository destination, so both return one repository object.
        // ABAP_MS is a message server entry without ashost, and JAVA_SERVER a registered program
        // entry.
        assertProperties(properties("ABAP_AS"), "client.type=3", "client.ashost=localhost", "client.sysnr=00",
            "client.client=001", "client.user=DEVELOPER", "client.passwd=secret", "client.lang=EN",
            "client.trace=1", "client.pcs=2", "destination.repository_destination=SPACE");
        assertSame(JCoDestinationManager.getDestination("SPACE").getRepository(),
                JCoDestinationManager.getDestination("ABAP_AS").getRepository());
        assertProperties(properties("ABAP_MS"), "client.mshost=localhost", "client.r3name=STD",
            "client.group=PUBLIC", "client.ashost=", "client.snc_mode=1",
            "client.snc_partnername=p:CN=STD, O=Stand-in", "client.snc_qop=8");
        assertProperties(properties("JAVA_SERVER"), "client.type=E", "client.tpname=STANDIN_JAVA_SERVER",
            "client.gwhost=localhost", "client.gwserv=sapgw00", "client.codepage=1100");
    }

    @Test
    public void anUnknownNameIsNoDestination() {
        try {
            JCoDestinationManager.getDestination("NO_SUCH_DESTINATION");
            fail();
        } catch (JCoException ex) {
            assertEquals(JCoException.JCO_ERROR_RESOURCE, ex.getGroup());
            assertEquals("Destination NO_SUCH_DESTINATION does not exist", ex.getMessage());
        }
    }
}
