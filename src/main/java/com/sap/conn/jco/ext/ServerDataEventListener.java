/*
 * Receives the name of a server whose data its provider deleted or updated.
 */
package com.sap.conn.jco.ext;

/** Told by a server data provider when the data of a server change. */
public interface ServerDataEventListener {

    void deleted(String serverName);

    void updated(String serverName);
}
