package com.sap.conn.jco;

/** An instance of an ABAP class. */
public interface JCoAbapObject {
}
