/*
 * A name and a value, handed out one at a time by JCoRecordFieldIterator.nextField().
 */
package com.sap.conn.jco;

/** A field of a record, as a record field iterator gives it. */
public interface JCoField {

    String getName();

    /** A structure or table for such fields, else the text of the field. */
    Object getValue();
}
