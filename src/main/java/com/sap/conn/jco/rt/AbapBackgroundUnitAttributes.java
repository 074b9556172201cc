package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;

/**
 * The attributes of a background unit; a new unit has none set.
 */
public class AbapBackgroundUnitAttributes implements JCoBackgroundUnitAttributes
{
}
