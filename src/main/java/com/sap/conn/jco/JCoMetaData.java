/*
 * Index-based read access to field names, type codes and record type names, plus a one-way lock.
 */
package com.sap.conn.jco;

/** The description of a list of fields: names, types and record types. */
public interface JCoMetaData {

    String getName();

    int getFieldCount();

    String getName(int index);

    /** The type code of the field, for example 0 CHAR, 17 STRUCTURE, 99 TABLE. */
    int getType(int index);

    String getRecordTypeName(int index);

    /** Makes the description unchangeable: adding a field then fails. */
    void lock();

    /**
     * The interface offers no unlock, so once this reports true there is no call here that makes
     * it false.
     */
    boolean isLocked();
}
