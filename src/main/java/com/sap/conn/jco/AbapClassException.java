/*
 * Declares a checked exception type for class-based ABAP errors, plus a Mode enum that so far has
 * one value.
 */
package com.sap.conn.jco;

/** A class-based exception raised on the ABAP side. */
public class AbapClassException extends Exception {

    private static final long serialVersionUID = 1L;

    /** How a server call hands class-based exceptions back to the ABAP caller. */
    public enum Mode {
        OFF
    }
}
