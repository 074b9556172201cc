/*
 * Groups function calls under one ID and a set of shared background attributes.
 */
package com.sap.conn.jco;

/** A background unit of function calls. */
public interface JCoFunctionUnit {

    /** The 16-byte ID in hex digits. */
    String getID();

    JCoBackgroundUnitAttributes getAttributes();
}
