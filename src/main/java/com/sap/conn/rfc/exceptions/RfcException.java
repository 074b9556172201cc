/*
 * Carries an engine error code, the group the middleware reports and whether the connection is
 * unusable. The handle passed to the constructor is accepted but not stored, so it cannot be read
 * back. RfcGetException presets the group and the connection state for one kind of error.
 */
package com.sap.conn.rfc.exceptions;

/**
 * An error of the RFC engine. The middleware turns it into a JCoException of the group it
 * carries (101 configuration, 102 communication, 103 logon failure, 104 system failure, ...).
 */
public class RfcException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;
    private final int group;
    /**
     * Read through isConnectionClosed; final like the other fields, so the state never changes
     * after construction.
     */
    private final boolean connectionClosed;

    /**
     * @param code the engine's error code (1 communication, 3 logon, 4 system failure, 19 invalid value)
     * @param message the error text
     * @param group the JCoException group the middleware reports
     * @param handle the handle of the connection concerned, 0 when none (not kept)
     * @param connectionClosed true when the connection can no longer be used
     */
    public RfcException(int code, String message, int group, long handle, boolean connectionClosed) {
        super(message);
        this.code = code;
        this.group = group;
        this.connectionClosed = connectionClosed;
    }

    public int getCode() {
        return code;
    }

    public int getGroup() {
        return group;
    }

    public boolean isConnectionClosed() {
        return connectionClosed;
    }
}
