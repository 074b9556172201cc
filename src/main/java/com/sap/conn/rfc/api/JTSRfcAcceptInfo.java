package com.sap.conn.rfc.api;

import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 * Describes a JTS out-of-process server implementation
 */

public class JTSRfcAcceptInfo extends RfcAcceptInfo {
    
    /**
     * String representation for trace purpose
     * @param handle handle of newly created out-of-process server, 0 - creation failed
     * @return String representation of this object
     */
    public String toStringTrace(long handle) {
        FastStringBuffer buf = new FastStringBuffer();
        
        buf.append("JTS Out-Of-Process Server ");
        
        // A handle of 0 means the server failed to start; any other value, negative ones included,
        // is reported as started.
        if (handle == 0) {
            buf.append("failed to start");
        } else {
            buf.append("started successfully [" + handle + "]");
        }

        return buf.toString(); 
    }//toStringTrace()

    public String toString() {
        FastStringBuffer buf = new FastStringBuffer();
        
        buf.append("JTS Out-Of-Process Server");
        
        if (rfc_trace) {
            buf.append(" trace=1");
        }

        return buf.toString();
    }//toString()

    @Override
    public void checkParameters() throws RfcException {
        // This accept info has no parameters to check and never throws.
        return;
    }
    
    @Override
    public void setProperties(Properties props) {
    	super.setProperties(props);
    }

    @Override
    public int getConnectionType() {
    	// Connection type and own type identify this accept info; RfcVMCInfo reports different
    	// values (18 and 'V'), so keep the two classes distinct.
    	return 3;
    }

    @Override
    public char getOwnType() {
        return '3';
    }
}
