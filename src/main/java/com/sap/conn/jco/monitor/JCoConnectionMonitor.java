/*
 * Base for monitors whose subclasses supply a snapshot list of the data of open connections.
 */
package com.sap.conn.jco.monitor;

import java.util.List;

/** Watches the open connections of the runtime. */
public abstract class JCoConnectionMonitor {

    protected JCoConnectionMonitor() {
    }

    /** A snapshot of all monitored connections. */
    protected abstract List<? extends JCoConnectionData> getConnsData();
}
