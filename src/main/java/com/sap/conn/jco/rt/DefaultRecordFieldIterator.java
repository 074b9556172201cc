package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordFieldIterator;

/**
 * Iterates over the fields of a record.
 */
public class DefaultRecordFieldIterator implements JCoRecordFieldIterator
{
    final AbstractRecord record;

    public DefaultRecordFieldIterator(AbstractRecord record)
    {
        this.record = record;
    }
}
