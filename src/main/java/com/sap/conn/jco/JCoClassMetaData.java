/*
 * Extends the field-list description with class attributes, each tagged with a JCoAttributeKind
 * and added one at a time through add.
 */
package com.sap.conn.jco;

/** The description of an ABAP class: its attributes by name and kind. */
public interface JCoClassMetaData extends JCoMetaData {

    /** The kind of a class attribute. */
    enum JCoAttributeKind {
        INSTANCE, CLASS, CONSTANT
    }

    /**
     * Looks an attribute up by name, unlike the index-based getters inherited from JCoMetaData.
     */
    boolean hasField(String name);

    /** Adds an attribute; childMetaData describes a structured or object-typed one, else null. */
    void add(String declaringClass, String attributeName, int jcoType, int length, int decimals, String description,
            JCoMetaData childMetaData, Object extended, JCoAttributeKind kind, boolean readOnly, String defaultValue);
}
