/*
 * Hands out at most two shared DefaultServer groups instead of one server per configuration.
 * Properties with server type "V" get the in-process group; all others, including null properties,
 * get the out-of-process group. Each group is created lazily on the first matching call, and later
 * calls return it unchanged whatever properties they pass. The create flag is not consulted.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.server.JCoServer;

import java.util.List;
import java.util.Properties;

class JTSServerGroupManager extends AbstractServerManager {
    private DefaultServer inProcessGroup = null;
    
    private DefaultServer outOfProcessGroup = null;
    
    private final static String IN_PROCESS_GROUP = "In-Process-Group";
    private final static String OUT_OF_PROCESS_GROUP = "Out-Of-Process-Group";
    
    @Override
    DefaultServer getServer(Properties connectProperties, boolean create) {
        // servers of type "V" share the in-process group, all others the out-of-process group
        if (connectProperties != null && "V".equals(connectProperties.getProperty("jco.server.type")) ) {
            if (inProcessGroup == null) {
            	// A construction failure is rethrown as a JCoRuntimeException carrying the
            	// original group, key, message and cause, because this method declares no checked
            	// exception.
            	try {
            		inProcessGroup = new DefaultServer(connectProperties);
                    inProcessGroup.setServerKey(IN_PROCESS_GROUP);
            	}
                catch (JCoException je){
                	throw new JCoRuntimeException(je.getGroup(),je.getKey(),je.getMessage(), je);
                }
            }
            return inProcessGroup;
        }
        else {
            if (outOfProcessGroup == null) {
            	try {
            		outOfProcessGroup = new DefaultServer(connectProperties);
                    outOfProcessGroup.setServerKey(OUT_OF_PROCESS_GROUP);
            	}
                catch (JCoException je){
                	throw new JCoRuntimeException(je.getGroup(),je.getKey(),je.getMessage(), je);
                }
                
            }
            return outOfProcessGroup;
        }
    }
    
    /**
     * Nothing is released or reported, so both groups remain for the life of this manager.
     */
    @Override
    void releaseServer(JCoServer group) { }

    @Override
    void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
    }
}
