/*
 * Declares table access by row index in raw bytes: getBytes reads rows in the send layout,
 * setBytes and appendRow take rows in, and DeltaState marks full or delta transfer.
 */
package com.sap.conn.rfc.api;

/**
 * A table parameter as the RFC layer transfers it: rows as byte arrays in the partner's layout.
 */
public interface IRfcTable
{
    /** Whether the table's rows travel in full or as changes to the rows the partner holds. */
    enum DeltaState
    {
        FULL, DELTA
    }

    String getName();

    /** Row nr in the send layout. */
    byte[] getBytes(int nr);

    /** Fills row nr from bytes in the receive layout. */
    void setBytes(int nr, byte[] buf);

    void appendRow(byte[] buf);

    void appendRows(int n);

    void clear();

    int getNumRows();

    /** The length of a row in the send layout. */
    int getRowLength();
}
