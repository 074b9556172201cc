package com.sap.conn.jco;

/** The attributes of a background unit. */
public interface JCoBackgroundUnitAttributes {
}
