/*
 * Static helpers for the remote tests, which set up the JCo Environment and an AbapSystem. start()
 * registers a session reference provider that answers every scope with null and starts the system
 * from the directory named by the system property standin.abap.data. logon() builds client
 * properties aimed at that system's gateway port, and provide() registers a
 * DestinationDataProvider that answers every destination name with such a logon, so start must run
 * before either reads the port.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import standin.abap.AbapSystem;

/** The host's part for the remote tests: calls outside a user session, the stand-in system on a free port. */
public final class RemoteHost {

    private RemoteHost() {
    }

    public static AbapSystem start() throws IOException {
        Environment.registerSessionReferenceProvider(new SessionReferenceProvider() {
            public JCoSessionReference getCurrentSessionReference(String scopeType) {
                return null;
            }
        });
        // start(0) leaves the port choice to the system; logon later reads the port actually used
        // through getPort.
        return new AbapSystem(new File(System.getProperty("standin.abap.data"))).start(0);
    }

    public static Properties properties(String... keysAndValues) {
        Properties p = new Properties();
        // The arguments are read as key and value pairs, e.g. ("a", "1", "b", "2") sets a=1 and
        // b=2; an odd count makes the last key fail with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2)
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        return p;
    }

    /** A logon of DEVELOPER in client 001 through the gateway of the system; more pairs are added or replace. */
    public static Properties logon(AbapSystem system, String... more) {
        Properties p = properties("jco.client.ashost", "localhost", "jco.client.sysnr", "00", "jco.client.gwhost",
            "localhost", "jco.client.gwserv", String.valueOf(system.getPort()), "jco.client.client", "001",
            "jco.client.user", "DEVELOPER", "jco.client.passwd", "secret");
        // Added after the defaults, so a pair in more replaces the default of the same key, e.g.
        // another jco.client.user.
        p.putAll(properties(more));
        return p;
    }

    /** Every destination name becomes such a logon; returns the registered provider. */
    public static DestinationDataProvider provide(final AbapSystem system, final String... more) {
        DestinationDataProvider provider = new DestinationDataProvider() {
            public Properties getDestinationProperties(String name) {
                // Every name gets the same logon built from the captured more; since
                // supportsEvents returns false, the listener passed in is not kept.
                return logon(system, more);
            }

            public boolean supportsEvents() {
                return false;
            }

            public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
            }
        };
        Environment.registerDestinationDataProvider(provider);
        return provider;
    }
}
