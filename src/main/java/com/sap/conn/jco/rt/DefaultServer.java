package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * A server group: the servers that share one set of server properties, found by its key.
 */
public class DefaultServer {

  String key;
  final Properties properties;

  /**
   * Creates a group from a copy of the server properties; null gives a group without properties.
   * The callers handle a JCoException from here (JTSServerGroupManager); taking the copy does not
   * raise one.
   */
  public DefaultServer(Properties serverProperties) throws JCoException {
    properties = serverProperties != null ? (Properties) serverProperties.clone() : new Properties();
  }

  void setServerKey(String key) {
    this.key = key;
  }
}
