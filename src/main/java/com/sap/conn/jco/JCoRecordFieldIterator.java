/*
 * Call hasNextField before each nextField; together they walk the fields of one record.
 */
package com.sap.conn.jco;

/** Iterates over the fields of a record. */
public interface JCoRecordFieldIterator {

    boolean hasNextField();

    JCoField nextField();
}
