package com.sap.conn.jco.server;

/** A server that takes RFC calls from ABAP systems. */
public interface JCoServer {
}
