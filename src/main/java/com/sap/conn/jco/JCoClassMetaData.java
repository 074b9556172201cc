package com.sap.conn.jco;

/** The description of an ABAP class: its attributes by name and kind. */
public interface JCoClassMetaData {

    /** The kind of a class attribute. */
    enum JCoAttributeKind {
        INSTANCE, CLASS, CONSTANT
    }

    boolean hasField(String name);
}
