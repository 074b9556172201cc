/*
 * One record, read field by field through typed getters by index or walked through its field
 * iterator.
 */
package com.sap.conn.jco;

/** A record of fields. */
public interface JCoStructure {

    JCoRecordMetaData getRecordMetaData();

    JCoRecordFieldIterator getRecordFieldIterator();

    String getString(int index);

    int getInt(int index);

    char getChar(int index);

    /**
     * The field's raw bytes, beside the text, number and character views.
     */
    byte[] getByteArray(int index);

    /** Sets a field from text, converted to the field's type. */
    void setValue(int index, String value);
}
