/*
 * Carries a named ABAP function-module exception as a JCoException whose group is always 123, with
 * the key holding that name.
 */
package com.sap.conn.jco;

/** An exception that an ABAP function module raised; the key is the exception's name. */
public class AbapException extends JCoException {

    private static final long serialVersionUID = 1L;

    public AbapException(String key, String message) {
        // group 123: raised by the ABAP side
        super(123, key, message);
    }
}
