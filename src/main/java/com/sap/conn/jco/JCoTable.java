/*
 * A row cursor over records: move it with setRow, firstRow, nextRow or previousRow, then read or
 * write the fields of that row by index or name.
 */
package com.sap.conn.jco;

/** Rows of a record type with a cursor: the field getters and setters work on the current row. */
public interface JCoTable {

    JCoRecordMetaData getRecordMetaData();

    /**
     * The row count, whatever row the cursor stands on.
     */
    int getNumRows();

    /** Moves the cursor; on an empty table it stays there without failing. */
    void setRow(int row);

    /** The current row, which may be past the last one. */
    int getRow();

    /** Moves to the next row; false when there is none. */
    boolean nextRow();

    /** Moves to the previous row; false when there is none. */
    boolean previousRow();

    void firstRow();

    /** Appends a row and moves the cursor to it. */
    void appendRow();

    char getChar(int index);

    char getChar(String name);

    String getString(int index);

    String getString(String name);

    int getInt(int index);

    int getInt(String name);

    /**
     * The nested table held in a field of the current row.
     */
    JCoTable getTable(int index);

    void setValue(int index, String value);

    /** Copies the structure's fields into the current row; an empty table gets one row first. */
    void copyFrom(JCoStructure source);
}
