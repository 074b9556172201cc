/*
 * Takes a one-time copy of a connection's kind, handle, conversation ID, state byte, last
 * activity, current function and system ID, and renders them as one line of text; only group stays
 * writable so the monitor can fill it in after construction.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.monitor.JCoConnectionData;

/**
 * A snapshot of one connection for the connection monitor.
 */
public class MonitoredConnectionData implements JCoConnectionData {

    /** the monitoring group the connection belongs to, set by the monitor */
    String group;
    final String kind;
    final long connectionHandle;
    final String conversationID;
    final byte state;
    final long lastActivity;
    final String functionName;
    final String systemID;

    MonitoredConnectionData(AbstractConnection conn) {
        kind = conn instanceof ServerConnection ? "server" : "client";
        connectionHandle = conn.getConnectionHandle();
        conversationID = conn.getConversationID();
        state = conn.state;
        lastActivity = conn.last_active_timestamp;
        functionName = conn.functionName;
        // A connection without attributes yields a null system ID, which toString then prints as
        // null.
        systemID = conn.attributes == null ? null : conn.attributes.getSystemID();
    }

    @Override
    public String toString() {
        // Masking with 0xff stops a negative state byte from printing sign-extended, so -128 shows
        // as 0x80, not 0xffffff80.
        return new StringBuilder(128).append(kind).append(" connection [").append(connectionHandle).append('/')
            .append(conversationID).append("] group ").append(group).append(", system ").append(systemID)
            .append(", state 0x").append(Integer.toHexString(state & 0xff)).append(", last activity ")
            .append(lastActivity).append(functionName != null ? ", in " + functionName : "").toString();
    }
}
