package com.sap.conn.jco;

/** A background unit of function calls. */
public interface JCoFunctionUnit {
}
