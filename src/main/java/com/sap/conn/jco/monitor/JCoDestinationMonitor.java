package com.sap.conn.jco.monitor;

/** Usage figures of the connections to one destination. */
public interface JCoDestinationMonitor {

    /** The connections leased now. */
    int getUsedConnectionCount();

    /** The open connections, leased and idle. */
    int getPoolSize();

    /** The most connections leased at the same time. */
    int getMaxUsedCount();
}
