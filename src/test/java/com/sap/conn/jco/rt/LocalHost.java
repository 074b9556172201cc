/*
 * Prepares the in-process environment for the local tests. start sets the server and user system
 * properties that destination NONE is built from, registers a session provider, and starts an
 * AbapSystem from the data folder. assertProperties checks expected values, adding the jco. prefix
 * to each key.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import standin.abap.AbapSystem;

/** The host's part for the local tests: a work process with a logged-on user and the stand-in system in it. */
final class LocalHost {

    private LocalHost() {
    }

    static AbapSystem start() throws IOException {
        System.setProperty("standin.server.host", "apphost");
        System.setProperty("standin.server.sysnr", "42");
        System.setProperty("standin.user.client", "001");
        System.setProperty("standin.user.language", "DE");
        System.setProperty("standin.user.name", "DEVELOPER");
        // The provider is registered before the system starts, so every call made afterwards runs
        // in session 1.
        session("session 1");
        return new AbapSystem(new File(System.getProperty("standin.abap.data"))).start(0);
    }

    /** Every call runs in the session with this ID. */
    static void session(final String id) {
        // Each call registers a provider that ignores the scope type and returns a new reference.
        // The reference carries the fixed ID, and its context callbacks do nothing.
        Environment.registerSessionReferenceProvider(new SessionReferenceProvider() {
            public JCoSessionReference getCurrentSessionReference(String scopeType) {
                return new JCoSessionReference() {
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
    }

    /** Checks the values of the keys given as "key=value" (an empty value: the key is not set). */
    static void assertProperties(Properties properties, String... expected) {
        for (String each : expected) {
            // For "client.user=" the key becomes jco.client.user, and the empty value means the
            // property must be absent, compared as null.
            String key = "jco." + each.substring(0, each.indexOf('='));
            String value = each.substring(each.indexOf('=') + 1);
            assertEquals(key, value.length() == 0 ? null : value, properties.getProperty(key));
        }
    }
}
