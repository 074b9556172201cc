/*
 * Looks up RFC server properties by name and, when it supports events, reports later changes
 * through the listener it is given.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Supplies the configuration of RFC servers by name. */
public interface ServerDataProvider {

    /** The properties of the server, or null when it is unknown. */
    Properties getServerProperties(String serverName);

    /** True when the provider reports changes to its listener, so the runtime need not poll. */
    boolean supportsEvents();

    void setServerDataEventListener(ServerDataEventListener eventListener);
}
