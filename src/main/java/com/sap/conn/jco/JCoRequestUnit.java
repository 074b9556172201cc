package com.sap.conn.jco;

/** A background unit of requests. */
public interface JCoRequestUnit {
}
