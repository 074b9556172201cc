/*
 * Client connection for a DestinationSpace. Before each connect it brings the trace property in
 * line with the destination's trace setting, and it reinitializes the middleware only when that
 * property actually changed.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

public class VMCLocalClientConnection extends ClientConnection {
    
    DestinationSpace destination;
    
    public VMCLocalClientConnection(InternalDestination dest) {
      super(dest);
      // Throws ClassCastException if the destination is not a DestinationSpace.
      this.destination = (DestinationSpace)dest;
    }
    
     public VMCLocalClientConnection clone() {
      return (VMCLocalClientConnection)super.clone();
    }
    
    public void connect() throws JCoException {
      // Setting "1" over an existing "1", or removing a key that is absent, leaves re_init false,
      // so initialize is skipped.
      boolean re_init = false;
      if (destination.usesTrace()) {
        Object oldValue = properties.setProperty("jco.client.trace", "1");
        re_init = !"1".equals(oldValue);
      }
      else {
        Object removed = properties.remove("jco.client.trace");
        re_init = removed != null;
      }
      if (re_init)
        middleware.initialize(properties);
      super.connect();
    }
}
