/*
 * Always reports group 102, handle 0 and a closed connection; only the code and the message vary.
 */
package com.sap.conn.rfc.exceptions;

/**
 * Invalid data received from the partner; reported as a communication error (group 102).
 */
public class RfcGetException extends RfcException {

    private static final long serialVersionUID = 1L;

    public RfcGetException(int code, String message) {
        super(code, message, 102, 0L, true);
    }
}
