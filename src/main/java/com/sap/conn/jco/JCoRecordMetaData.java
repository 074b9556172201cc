/*
 * Adds to JCoMetaData the byte layout of each field, given twice: once with non-Unicode and once
 * with Unicode lengths and offsets.
 */
package com.sap.conn.jco;

/** The description of a structure or table row, with the byte layout of each field. */
public interface JCoRecordMetaData extends JCoMetaData {

    /** True for a nested structure of type 1, whose embedded structures get data of their own. */
    boolean isNestedType1Structure();

    int getRecordLength();

    int getUnicodeRecordLength();

    boolean hasField(String name);

    String getRecordTypeName(String fieldName);

    int getByteLength(int index);

    int getByteOffset(int index);

    int getUnicodeByteLength(int index);

    int getUnicodeByteOffset(int index);

    int getDecimals(int index);

    String getDescription(int index);

    /**
     * Sets both total lengths at once, apart from the per-field lengths and offsets given to add.
     */
    void setRecordLength(int byteLength, int unicodeByteLength);

    void setLineType(String lineTypeName);

    /**
     * recordTypeName is an Object here, unlike the String parameter of JCoListMetaData.add.
     */
    void add(String name, int type, int byteLength, int byteOffset, int unicodeByteLength, int unicodeByteOffset,
            int decimals, String description, Object recordTypeName, Object extended);
}
