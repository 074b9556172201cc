/*
 * Holds a server group's key, which is set after construction through setServerKey; the
 * constructor reads nothing.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * A server group: the servers whose properties select it (JTSServerGroupManager), known by its key.
 */
public class DefaultServer {

  String key;

  /**
   * The callers handle a JCoException from here (JTSServerGroupManager); the group itself needs
   * nothing of the properties, so none is raised.
   */
  public DefaultServer(Properties serverProperties) throws JCoException {
  }

  void setServerKey(String key) {
    this.key = key;
  }
}
