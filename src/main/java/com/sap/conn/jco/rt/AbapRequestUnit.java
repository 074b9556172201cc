/*
 * A background unit of requests that reuses the attribute and ID handling of AbapFunctionUnit
 * unchanged.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoRequestUnit;

/**
 * A background unit of requests, identified by a 16-byte ID.
 */
public class AbapRequestUnit extends AbapFunctionUnit implements JCoRequestUnit
{
    public AbapRequestUnit(JCoBackgroundUnitAttributes attributes)
    {
        super(attributes);
    }
}
