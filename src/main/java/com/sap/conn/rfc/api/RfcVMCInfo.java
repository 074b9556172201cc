package com.sap.conn.rfc.api;

import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * Describes a JTS in-process server implementation
 */

public final class RfcVMCInfo extends com.sap.conn.rfc.api.RfcAcceptInfo {
   

    /**
     * String representation for trace purpose
     * @param handle handle of newly created in-process server, 0 - creation failed
     */
    public String toStringTrace(long handle) {
        FastStringBuffer buf = new FastStringBuffer();
        
        buf.append("JTS In-Process Server ");
        
        // As in the out-of-process variant, only a handle of 0 is reported as a failed start.
        if (handle == 0) {
            buf.append("failed to start");
        } else {
            buf.append("started successfully [" + handle + "]");
        }

        return buf.toString(); 
    }//toStringTrace()

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        FastStringBuffer buf = new FastStringBuffer();
        
        buf.append("JTS In-Process Server");
        
        // Only an enabled trace flag shows up in the text; a disabled one adds nothing.
        if (rfc_trace) {
            buf.append(" trace=1");
        }

        return buf.toString();
    }//toString()

    public void checkParameters() throws RfcException {
        // Nothing to validate; this method never throws.
        return;
    }

    /* (non-Javadoc)
     * @see com.sap.conn.rfc.api.RfcAcceptInfo#getConnectionType()
     */
    public int getConnectionType() {
        // Differs from JTSRfcAcceptInfo (3), so the in-process and out-of-process JTS servers
        // report distinct connection types.
        return 18;
    }

    /* (non-Javadoc)
     * @see com.sap.conn.rfc.api.RfcAcceptInfo#getOwnType()
     */
    public char getOwnType() {
        return 'V';
    }

}
