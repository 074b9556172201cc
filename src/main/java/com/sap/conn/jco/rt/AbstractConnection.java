/*
 * Holds the shared state of a client or server RFC connection. The public getters derive the
 * handle, the conversation ID and validity from the engine connection in rfcHandle, and treat a
 * null handle as not connected.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

import java.util.Properties;

/**
 * What client and server connections share: the properties, the open RFC connection, the state
 * bits (0x02 connected or started, 0x04 busy, ...), the partner's attributes and the monitoring
 * data.
 */
public abstract class AbstractConnection {

    Properties properties;
    byte state;
    /** the engine's connection, null while not connected */
    RfcIoOpenCntl rfcHandle;
    ConnectionAttributes attributes = new ConnectionAttributes();
    long last_active_timestamp;
    /** the function being executed, recorded while "jco.middleware.monitoring" is "1" */
    String functionName;

    /** The handle of the open connection, 0 when there is none. */
    public long getConnectionHandle() {
        // Read once into a local, so the null check and the field access see the same object even
        // if rfcHandle is replaced in between.
        RfcIoOpenCntl handle = rfcHandle;
        return handle == null ? 0 : handle.hrfc;
    }

    /** The conversation ID of the open connection, null when there is none. */
    public String getConversationID() {
        RfcIoOpenCntl handle = rfcHandle;
        return handle == null ? null : Trc.convIDToString(handle.conv_id);
    }

    /** true while the connection is open and usable. */
    public boolean isValid() {
        RfcIoOpenCntl handle = rfcHandle;
        return handle != null && handle.open;
    }

    /**
     * Builds a new monitoring object from this connection on every call.
     */
    MonitoredConnectionData getMonitoredData() {
        return new MonitoredConnectionData(this);
    }
}
