/*
 * Wraps AbstractMetaData field storage with the names of a class's parents and interfaces.
 * Attributes are added through add, which keeps only the name, type, length, decimals, description
 * and child metadata. The inRecursiveQuery flag marks an instance that is still being filled while
 * a class that refers back to it is resolved.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoMetaData;

/**
 * The public attributes of an ABAP class. Structured attributes (17, 31, 99) carry their record
 * metadata and class references (16) the metadata of the referenced class.
 */
public class DefaultClassMetaData extends AbstractMetaData implements JCoClassMetaData
{
    static final long serialVersionUID = 3000120080918L;

    /**
     * Kept by reference, not copied; the copy constructor shares the same arrays.
     */
    String[] parentClasses;
    String[] implementedInterfaces;
    /** Set while the class is only partly built, because a class it refers to refers back to it. */
    boolean inRecursiveQuery;

    /**
     * attributeCapacity is the starting field capacity handed to AbstractMetaData.
     */
    public DefaultClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces, int attributeCapacity)
    {
        super(name, attributeCapacity);
        this.parentClasses = parentClasses;
        this.implementedInterfaces = implementedInterfaces;
    }

    public DefaultClassMetaData(JCoClassMetaData source)
    {
        // Starts empty, and copyFields then takes the name and fields from the source. A source
        // that is not a DefaultClassMetaData fails the cast with ClassCastException.
        super(null, 0);
        DefaultClassMetaData src = (DefaultClassMetaData)source;
        copyFields(src);
        parentClasses = src.parentClasses;
        implementedInterfaces = src.implementedInterfaces;
    }

    /**
     * Adds an attribute. Only what the runtime reads is kept: the declaring class, the kind, the
     * read-only flag and the default value are not.
     */
    public void add(String declaringClass, String attributeName, int jcoType, int length, int decimals, String description,
                    JCoMetaData childMetaData, Object extended, JCoClassMetaData.JCoAttributeKind kind, boolean readOnly,
                    String defaultValue)
    {
        // The same length goes in as both the non-Unicode and the Unicode length, with both
        // offsets 0.
        addField(attributeName, jcoType, length, 0, length, 0, decimals, description, childMetaData);
    }

    void setInRecursiveQuery(boolean inRecursiveQuery)
    {
        this.inRecursiveQuery = inRecursiveQuery;
    }

    boolean isInRecursiveQuery()
    {
        return inRecursiveQuery;
    }
}
