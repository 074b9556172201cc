/*
 * Pairs a unit ID with a Type, as created by JCo.createUnitIdentifier.
 */
package com.sap.conn.jco;

/** Identifies a background unit by its 16-byte ID and its type. */
public interface JCoUnitIdentifier {

    /** How the unit is processed: transactional (once) or queued (once, in order). */
    enum Type {
        TRANSACTIONAL, QUEUED
    }

    /** The 16-byte ID in hex digits. */
    String getID();

    /**
     * The processing type, one of the two values of the Type enum.
     */
    Type getType();
}
