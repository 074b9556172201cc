/*
 * Stores ABAP attribute values in the AbstractRecord storage laid out by the class metadata, and
 * sets them by attribute name. The initialized flag is only raised here and never read.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoClassMetaData;

/**
 * An instance of an ABAP class: the values of the class's public attributes.
 */
public class DefaultAbapObject extends AbstractRecord implements JCoAbapObject
{
    static final long serialVersionUID = 3000120080918L;

    /** Set once the initial values are in place. */
    boolean initialized;

    public DefaultAbapObject(JCoClassMetaData classMetaData)
    {
        // 4: ABAP object
        super(4, classMetaData);
    }

    public void setValue(String name, Object value)
    {
        // index(name) turns the attribute name into a field position; unknown names are handled by
        // the record's index lookup.
        setObject(index(name), value);
    }

    public void setInitialized()
    {
        initialized = true;
    }
}
