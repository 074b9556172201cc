package com.sap.conn.jco.monitor;

/** Usage figures of the connections of one server. */
public interface JCoServerMonitor {
}
