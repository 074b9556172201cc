/*
 * Describes a record layout that is built by adding fields one at a time. Each field has a byte
 * length and an offset for each of the two code page layouts, and the record lengths are set
 * separately. Readers take per-field values by index from the arrays held in AbstractMetaData. The
 * copy constructor and copy() duplicate another layout, and equals compares the full layout. A
 * nested Type1MetaData, when present, derives a flat list of runs from the fields, recursing into
 * embedded structures.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordMetaData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * The layout of a structure or table row: per field the non-Unicode and Unicode byte offsets and
 * lengths ([0] and [1]) and the record lengths in tabLength.
 */
public class DefaultRecordMetaData extends AbstractMetaData implements JCoRecordMetaData
{
    static final long serialVersionUID = 3000120080918L;

    /** The line type or roll name this record was made from; null if none. */
    String typeName;
    /**
     * Record lengths, indexed like the field arrays: [0] for the non-Unicode layout and [1] for
     * the Unicode one; both stay 0 until setRecordLength is called.
     */
    int[] tabLength = new int[2];
    /** Number of fields added; the type 1 handling needs a record with fields. */
    int numOdata;
    /** Set for a nested type 1 structure. */
    Type1MetaData type1MetaData;

    public DefaultRecordMetaData(String name, int fieldCapacity)
    {
        super(name, fieldCapacity);
    }

    public DefaultRecordMetaData(String name)
    {
        this(name, 10);
    }

    public DefaultRecordMetaData(JCoRecordMetaData source)
    {
        // Starts with no name and no field capacity; copy then takes over the name, fields and
        // lengths of source.
        super(null, 0);
        copy(source);
    }

    public void add(String name, int type, int length, int offset, int ucLength, int ucOffset)
    {
        add(name, type, length, offset, ucLength, ucOffset, 0, null, null, null);
    }

    /**
     * recordMetaData is the record of a structure or table field, or the name of a type (for
     * other fields the roll name); extended is not used.
     */
    public void add(String name, int type, int length, int offset, int ucLength, int ucOffset, int decimals, String description,
                    Object recordMetaData, Object extended)
    {
        addField(name, type, length, offset, ucLength, ucOffset, decimals, description, recordMetaData);
        // Counts the calls of this method; copy() takes the count over from the source.
        numOdata++;
    }

    public void setRecordLength(int length, int ucLength)
    {
        tabLength[0] = length;
        tabLength[1] = ucLength;
    }

    public int getRecordLength()
    {
        return tabLength[0];
    }

    public int getUnicodeRecordLength()
    {
        return tabLength[1];
    }

    public void setLineType(String lineTypeName)
    {
        typeName = lineTypeName;
    }

    public int getByteLength(int index)
    {
        return length[0][index];
    }

    public int getByteOffset(int index)
    {
        return offset[0][index];
    }

    public int getUnicodeByteLength(int index)
    {
        return length[1][index];
    }

    public int getUnicodeByteOffset(int index)
    {
        return offset[1][index];
    }

    public int getDecimals(int index)
    {
        return decimals[index];
    }

    public String getDescription(int index)
    {
        return description[index];
    }

    public String getRecordTypeName(String fieldName)
    {
        int i = indexOf(fieldName);
        // An unknown field name yields null rather than an exception.
        return i < 0 ? null : getRecordTypeName(i);
    }

    public boolean isNestedType1Structure()
    {
        return type1MetaData != null;
    }

    /**
     * Takes over all fields and lengths of source, its record name and type name included. The
     * type 1 data is left as it is.
     */
    public void copy(JCoRecordMetaData source)
    {
        // Only a DefaultRecordMetaData is accepted; any other JCoRecordMetaData makes the cast
        // throw ClassCastException.
        DefaultRecordMetaData src = (DefaultRecordMetaData)source;
        copyFields(src);
        typeName = src.typeName;
        // Cloned, so that a later setRecordLength on either record does not change the other.
        tabLength = src.tabLength.clone();
        numOdata = src.numOdata;
    }

    /**
     * The number of fields that lie completely inside a buffer of that length in the layout of
     * codepageType.
     */
    int computeFieldNumber(int bufferLength, int codepageType)
    {
        int n = 0;
        // Counts from the first field and stops at the first field that ends past the buffer, even
        // if later fields would fit. Example: with offsets 0, 4 and 10, lengths 4, 6 and 8, and a
        // buffer of 12, the ends 4 and 10 fit but 18 does not, so the result is 2.
        while (n < numFields && offset[codepageType][n] + length[codepageType][n] <= bufferLength)
            n++;
        return n;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof DefaultRecordMetaData))
            return false;
        DefaultRecordMetaData m = (DefaultRecordMetaData)obj;
        // Descriptions and numOdata are not compared, so two layouts that differ only there are
        // equal.
        if (!Objects.equals(recName, m.recName) || !Objects.equals(typeName, m.typeName) || numFields != m.numFields
                || !Arrays.equals(tabLength, m.tabLength))
            return false;
        for (int i = 0; i < numFields; i++)
        {
            if (!Objects.equals(name[i], m.name[i]) || type[i] != m.type[i] || decimals[i] != m.decimals[i]
                    || !Objects.equals(getRecordTypeName(i), m.getRecordTypeName(i)))
                return false;
            // Both layouts, [0] and [1], must match field by field.
            for (int cp = 0; cp < 2; cp++)
                if (length[cp][i] != m.length[cp][i] || offset[cp][i] != m.offset[cp][i])
                    return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses only the name and the field count, both of which equals compares, so equal layouts
        // always have equal hash codes.
        return Objects.hashCode(recName) * 31 + numFields;
    }

    /**
     * The flat layout of a nested type 1 structure: the fields of all embedded structures, in
     * order, as the char runs that DefaultStructure.Type1Record copies one after the other.
     */
    class Type1MetaData implements Serializable
    {
        static final long serialVersionUID = 3000120080918L;

        int type1NumFields;
        int[] type1BOffset = {};
        int[] type1BLength = {};

        Type1MetaData()
        {
        }

        /** Builds the flat layout from the owning record's fields, which must be known by now. */
        void constructMetaData()
        {
            // Reset so that calling constructMetaData again rebuilds the runs from the start
            // instead of appending to them.
            type1NumFields = 0;
            flatten(DefaultRecordMetaData.this);
        }

        private void flatten(AbstractMetaData md)
        {
            for (int i = 0; i < md.numFields; i++)
            {
                // A type 17 field gives no run of its own; the fields of its child record are
                // flattened in its place, in order.
                if (md.type[i] == 17)
                {
                    flatten(md.getChild(i));
                    continue;
                }
                int n = type1NumFields++;
                // Grows both arrays together to 2n+4 entries: from 0 to 4, then to 12, then to 28.
                if (n == type1BOffset.length)
                {
                    type1BOffset = Arrays.copyOf(type1BOffset, 2 * n + 4);
                    type1BLength = Arrays.copyOf(type1BLength, 2 * n + 4);
                }
                // Each run starts where the previous one ends, whatever the field's own offset.
                // Example: lengths 4, 6 and 2 give offsets 0, 4 and 10.
                type1BOffset[n] = n == 0 ? 0 : type1BOffset[n - 1] + type1BLength[n - 1];
                type1BLength[n] = md.blength[i];
            }
        }
    }
}
