/*
 * Contract for a manager of server groups. Callers look up or create a DefaultServer from
 * connection properties, hand a JCoServer back through releaseServer when it is no longer used,
 * and collect monitoring data into a list they supply. What releasing does is left to the
 * subclass.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServer;

import java.util.List;
import java.util.Properties;

/**
 * Hands out the server groups that server connections belong to, and reports their connections
 * to the connection monitor.
 */
public abstract class AbstractServerManager {

  /**
   * Returns the server group for the given server properties; with create, a missing group is
   * created.
   */
  abstract DefaultServer getServer(Properties connectProperties, boolean create) throws JCoException;

  abstract void releaseServer(JCoServer server);

  /**
   * Adds the data of the server connections to the list.
   */
  abstract void getMonitoredData(List<MonitoredConnectionData> monitoredData);
}
