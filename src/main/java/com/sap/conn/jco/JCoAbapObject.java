package com.sap.conn.jco;

/** An instance of an ABAP class. */
public interface JCoAbapObject {

    /** The value of the attribute as text. */
    String getString(String name);
}
