/*
 * A read-only view of the logon data of a connection, as returned by
 * JCoDestination.getAttributes().
 */
package com.sap.conn.jco;

/** What the logon to an ABAP system reported about it and about the session. */
public interface JCoAttributes {

    String getHost();

    String getSystemNumber();

    String getSystemID();

    String getClient();

    String getLanguage();

    String getUser();

    /** The logon ticket of the connection, or null when it has none. */
    String getSSOTicket();
}
