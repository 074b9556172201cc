package com.sap.conn.jco;

/** The description of a parameter list. It is filled, then locked, then used. */
public interface JCoListMetaData extends JCoMetaData {

    /**
     * Adds a parameter. flags: 2 import, 4 export, 8 changing, 0 table, plus 1 when optional.
     */
    void add(String name, int type, int byteLength, int unicodeByteLength, int decimals, String defaultValue,
            String description, int flags, String recordTypeName, String recordFieldName, Object extended);
}
