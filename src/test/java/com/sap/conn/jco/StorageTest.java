/*
 * Checks where repositories keep function metadata. Two in-process destinations get distinct
 * repositories but, by default, the same template object. With jco.metadata_storage set to
 * vmlocal_storage, each repository keeps its own templates. IN_PROCESS answers every name with a
 * type V destination, so any name resolves; the test registers it and, in finally, clears the
 * property and unregisters it again.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

import org.junit.Test;

/** Where repositories keep their metadata: jco.metadata_storage. */
public class StorageTest {

    /** Every name is a destination into the same (in-process) system. */
    static final DestinationDataProvider IN_PROCESS = new DestinationDataProvider() {
        // A fresh Properties holding only the type, whatever the name, so no name is rejected.
        public Properties getDestinationProperties(String destinationName) {
            Properties p = new Properties();
            p.setProperty("jco.client.type", "V");
            return p;
        }

        public boolean supportsEvents() {
            return false;
        }

        public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
        }
    };

    /**
     * Looks up STFC_CONNECTION through the named destination's repository and checks that the
     * template builds a function of that name.
     */
    static JCoFunctionTemplate template(String destination) throws JCoException {
        JCoFunctionTemplate template = JCoDestinationManager.getDestination(destination).getRepository()
                .getFunctionTemplate("STFC_CONNECTION");
        assertEquals("STFC_CONNECTION", template.getFunction().getName());
        return template;
    }

    @Test
    public void sharedClosuresByDefaultElseVmLocal() throws JCoException {
        Environment.registerDestinationDataProvider(IN_PROCESS);
        try {
            JCoRepository a = JCoDestinationManager.getDestination("A").getRepository();
            assertNotSame(a, JCoDestinationManager.getDestination("B").getRepository());
            // shared closures: what one repository of the system read, the other maps
            JCoFunctionTemplate shared = template("A");
            assertSame(shared, template("B"));

            // C and D are new names, so their repositories are created after the property is set.
            // Each keeps its own template, unlike A and B.
            System.setProperty("jco.metadata_storage", "vmlocal_storage");
            JCoFunctionTemplate local = template("C");
            assertSame(local, template("C"));
            assertNotSame(local, template("D"));
            assertNotSame(shared, local);
        } finally {
            System.clearProperty("jco.metadata_storage");
            Environment.unregisterDestinationDataProvider(IN_PROCESS);
        }
    }
}
