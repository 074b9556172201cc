/*
 * Extends the default destination manager with a single in-process DestinationSpace, whose
 * repository is registered with the runtime's repository manager during construction. The names
 * "SPACE" and LOCAL both resolve straight to that instance. searchDestination returns a cached
 * destination of type 'V' without any further lookup. Property checking is reduced to returning a
 * copy.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Properties;

public class VMCDestinationManager extends DefaultDestinationManager {
    final static String LOCAL = "LOCAL";
    /**
     * Name that VMCDestinationProvider maps to a default connection built from server and user
     * information.
     */
    final static String NONE  = "NONE";
    DestinationSpace localDestination = null;
    VMCDestinationManager(DestinationDataProvider provider) {
      super(provider);
      localDestination = new DestinationSpace();
      // A registration failure is only traced, so the manager is still created but the local
      // repository is not registered.
      try {
        JCoRuntimeFactory.getRuntime().getRepositoryManager().registerRepository(localDestination.repository);
      }
      catch (Exception exc) {
        Trace.fireTraceCritical("[JCoAPI] unable to register the local repository", exc);
      }
    }

    public JCoDestination getDestinationInstance(String destinationName, String repositoryDestination) throws JCoException {
      // These names are matched before any cache or provider lookup, so both return the same
      // localDestination object.
      if ("SPACE".equals(destinationName) || LOCAL.equals(destinationName)) {
        if (Trace.isOn(32, true))
          Trace.fireTrace(32, new StringBuilder("[JCoAPI] VMC local destination (").append(destinationName).append(") returned").toString());
        return localDestination;
      }
      else
        return super.getDestinationInstance(destinationName, repositoryDestination);
    }
    
    protected JCoDestination searchDestination(String destinationName, String repositoryDestination) throws JCoException {
      JCoDestination destination = destinations.get(destinationName);
      if(destination != null && destination.getType() == 'V') 
          return destination;
      else                
          return super.searchDestination(destinationName, repositoryDestination);
    }

    /**
     * Returns a shallow copy without any validation, so later changes to the caller's Properties
     * object do not reach the copy.
     */
    protected Properties checkAndCopyProperties(String destinationName, Properties properties) {
        return (Properties)properties.clone();
    }
    
}
