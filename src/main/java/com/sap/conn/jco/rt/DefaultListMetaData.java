/*
 * Builds the parameter fields of one list on top of AbstractMetaData. All add overloads funnel
 * into addParameter, which fills in a missing Unicode length and stores the caller's flags for the
 * new field. Record metadata is attached directly when it is given; otherwise a record type name
 * is stored for later resolution.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

/**
 * The parameters of one list of a function interface. flags per parameter: 1 optional, 2 import,
 * 4 export, 8 changing (a table parameter has none of 2, 4 and 8).
 */
public class DefaultListMetaData extends AbstractMetaData implements JCoListMetaData
{
    static final long serialVersionUID = 3000120080918L;

    /**
     * capacity is the starting number of parameter slots.
     */
    public DefaultListMetaData(String name, int capacity)
    {
        super(name, capacity);
    }

    public DefaultListMetaData(String name)
    {
        this(name, 10);
    }

    public DefaultListMetaData(JCoListMetaData source)
    {
        // The source must be an AbstractMetaData, or the cast throws ClassCastException.
        super(null, 0);
        copyFields((AbstractMetaData)source);
    }

    public void add(String name, int type, int length, int ucLength, int flags)
    {
        addParameter(name, type, length, ucLength, 0, null, flags, null);
    }

    /** A structure (17) or table (99) parameter with the lengths of its record. */
    public void add(String name, int type, JCoRecordMetaData recordMetaData, int flags)
    {
        // Both lengths come from the record, so no Unicode length has to be derived.
        addParameter(name, type, recordMetaData.getRecordLength(), recordMetaData.getUnicodeRecordLength(), 0, null, flags, recordMetaData);
    }

    /** The default value and the last argument are not kept. */
    public void add(String name, int type, int length, int ucLength, int decimals, String defaultValue, String description, int flags,
                    JCoRecordMetaData recordMetaData, Object extended)
    {
        addParameter(name, type, length, ucLength, decimals, description, flags, recordMetaData);
    }

    /**
     * metaData, if it is record metadata, is taken for the structure or table; otherwise the
     * record is found later by recordTypeName. The default value and recordFieldName are not
     * kept.
     */
    public void add(String name, int type, int nucByteLength, int ucByteLength, int decimals, String defaultValue, String description,
                    int flags, String recordTypeName, String recordFieldName, Object metaData)
    {
        // The stored meta is either the metadata object or the type name String.
        addParameter(name, type, nucByteLength, ucByteLength, decimals, description, flags,
                metaData instanceof AbstractMetaData ? metaData : recordTypeName);
    }

    /**
     * A Unicode length of 0 is derived from the other one: doubled for the char-like types 0, 1, 3
     * and 6, the same for the other types (the records' lengths are set by the caller).
     */
    private void addParameter(String name, int type, int length, int ucLength, int decimals, String description, int flags, Object meta)
    {
        if (ucLength == 0)
            ucLength = type == 0 || type == 1 || type == 3 || type == 6 ? 2 * length : length;
        addField(name, type, length, 0, ucLength, 0, decimals, description, meta);
        // Relies on addField appending, so the new parameter sits at numFields - 1.
        this.flags[numFields - 1] = flags;
    }
}
