/*
 * Walks a record's fields by position and hands out each one as a small field view that reads its
 * name and value from the record on demand.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoRecordFieldIterator;

import java.util.NoSuchElementException;

/**
 * Iterates over the fields of a record.
 */
public class DefaultRecordFieldIterator implements JCoRecordFieldIterator
{
    final AbstractRecord record;
    int next = 0;

    public DefaultRecordFieldIterator(AbstractRecord record)
    {
        this.record = record;
    }

    public boolean hasNextField()
    {
        return next < record.getRecordMetaData().getFieldCount();
    }

    public JCoField nextField()
    {
        if (!hasNextField())
            throw new NoSuchElementException();
        // The position is captured before the increment, so the returned field stays bound to this
        // field however far the iterator moves on.
        final int index = next++;
        return new JCoField()
        {
            public String getName()
            {
                return record.getRecordMetaData().getName(index);
            }

            public Object getValue()
            {
                // The record is read at each call, so the value reflects later changes: type 17
                // goes through getStructure, 99 through getTable, and every other type comes back
                // as a string.
                switch (record.getRecordMetaData().getType(index))
                {
                case 17:
                    return record.getStructure(index);
                case 99:
                    return record.getTable(index);
                default:
                    return record.getString(index);
                }
            }
        };
    }
}
