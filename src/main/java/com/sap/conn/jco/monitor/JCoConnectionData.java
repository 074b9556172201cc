package com.sap.conn.jco.monitor;

/** What a connection monitor reports about one connection. */
public interface JCoConnectionData {
}
