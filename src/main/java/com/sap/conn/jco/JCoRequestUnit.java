/*
 * Like JCoFunctionUnit, but groups requests instead of calls under one ID and a set of attributes.
 */
package com.sap.conn.jco;

/** A background unit of requests. */
public interface JCoRequestUnit {

    /** The 16-byte ID in hex digits. */
    String getID();

    JCoBackgroundUnitAttributes getAttributes();
}
