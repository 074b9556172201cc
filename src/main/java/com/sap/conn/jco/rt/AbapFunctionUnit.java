/*
 * Holds a background unit's attributes and its ID bytes, which are set after construction and
 * rendered by getID as hex text. UnitIdentifier pairs the same kind of ID with a processing type.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.util.Codecs;

/**
 * A background unit of function calls, identified by a 16-byte ID.
 */
public class AbapFunctionUnit implements JCoFunctionUnit
{
    final JCoBackgroundUnitAttributes attributes;
    /**
     * Null until setID is called; the array is stored without copying, so later changes to the
     * caller's array show up in getID.
     */
    byte[] id;

    public AbapFunctionUnit(JCoBackgroundUnitAttributes attributes)
    {
        this.attributes = attributes;
    }

    void setID(byte[] id)
    {
        this.id = id;
    }

    public String getID()
    {
        return Codecs.Hex.encode(id);
    }

    public JCoBackgroundUnitAttributes getAttributes()
    {
        return attributes;
    }

    /** The ID and processing type of a unit. */
    public static class UnitIdentifier implements JCoUnitIdentifier
    {
        byte[] id;
        JCoUnitIdentifier.Type type;

        /**
         * Sets the ID and the type together, so they are replaced as a pair.
         */
        void update(byte[] id, JCoUnitIdentifier.Type type)
        {
            this.id = id;
            this.type = type;
        }

        public String getID()
        {
            return Codecs.Hex.encode(id);
        }

        public JCoUnitIdentifier.Type getType()
        {
            return type;
        }
    }
}
