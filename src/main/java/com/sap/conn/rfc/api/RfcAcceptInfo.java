/*
 * Describes a server-side accept for RfcApi.RfcAccept. RfcAccept calls checkParameters first, then
 * getConnectionType to choose the driver, then toStringTrace for the trace line. setProperties
 * must run before the accept for the trace flag to count.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 * What a server accepts connections on; RfcApi.RfcAccept opens a driver of getConnectionType().
 */
public abstract class RfcAcceptInfo {

    /** "jco.server.trace" = "1": the accepted connections trace */
    protected boolean rfc_trace;

    /** Throws when the parameters cannot be used for an accept. */
    public abstract void checkParameters() throws RfcException;

    /** Takes over the server properties; the base reads "jco.server.trace". */
    public void setProperties(Properties props) {
        // A null Properties object, or any value but "1", leaves this flag off.
        rfc_trace = props != null && "1".equals(props.getProperty("jco.server.trace"));
    }

    /** The driver type, one of the RfcIoOpenCntl.type codes. */
    public abstract int getConnectionType();

    public abstract char getOwnType();

    /**
     * Text for the trace after an accept; handle is the new connection's, 0 when it failed.
     */
    public abstract String toStringTrace(long handle);
}
