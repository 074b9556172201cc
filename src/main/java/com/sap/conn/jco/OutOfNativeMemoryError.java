/*
 * An Error, not an Exception, so catch blocks for Exception do not catch it.
 */
package com.sap.conn.jco;

/** The kernel could not allocate the memory a native call needed. */
public class OutOfNativeMemoryError extends Error {

    private static final long serialVersionUID = 1L;

    public OutOfNativeMemoryError(String message) {
        super(message);
    }
}
