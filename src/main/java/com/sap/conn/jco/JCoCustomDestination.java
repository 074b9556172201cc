package com.sap.conn.jco;

/** A destination derived from another one with changed logon data. */
public interface JCoCustomDestination {
}
