/*
 * Typed getters and setters for one parameter list, addressed either by position or by name.
 */
package com.sap.conn.jco;

/** The values of a function's import, export, changing or table parameters. */
public interface JCoParameterList {

    void setValue(int index, String value);

    void setValue(int index, char value);

    void setValue(int index, byte[] value);

    void setValue(String name, String value);

    /** An inactive parameter is not transferred. */
    void setActive(int index, boolean active);

    String getString(int index);

    String getString(String name);

    char getChar(int index);

    int getInt(int index);

    /**
     * Structured and table parameters come back as objects, whose fields are then read or written
     * on their own.
     */
    JCoStructure getStructure(int index);

    JCoTable getTable(int index);

    JCoTable getTable(String name);
}
