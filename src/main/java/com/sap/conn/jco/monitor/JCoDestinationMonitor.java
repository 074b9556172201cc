package com.sap.conn.jco.monitor;

/** Usage figures of the connections to one destination. */
public interface JCoDestinationMonitor {
}
