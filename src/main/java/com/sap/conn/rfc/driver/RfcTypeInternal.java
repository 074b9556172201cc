/*
 * Driver for the internal partner type, which sets up connections through accept only; open
 * returns 1 for every call. accept takes the conversation and copies the return values that
 * internalAccept wrote into driver_ztt into the driver's status fields. It then decides whether
 * the communication header is handled, in which case a trace byte in the buffer can switch tracing
 * on or off.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

/**
 *    Class Type definition for internal partner
 *
 */
public final class RfcTypeInternal extends ThCpicDriver 
{

    /**
     * Returns the rc of setSpausinf after a successful accept, and 8 when the line length in
     * driver_ztt is below 12. Otherwise it returns internalAccept's nonzero code; code 10 is
     * reported without writeError.
     */
    public int accept(RfcAcceptInfo acceptInfo) 
    {
        int   rc;
        int   zttaasaprc=0;
        int   zttaadatrcv=0;
        int   zttaastatrcv=0;
        int   zttaacil=0;
        // A one-element array lets internalAccept change the flag; it starts as true.
        boolean[] scip_comm_header = new boolean[1];
        scip_comm_header[0] = true;
        /*
         * Fill driver buffer
         */
        rc = internalAccept(driver_ztt,scip_comm_header);
        switch(rc) {
            case 0:
                cpic_waiting = true;
                //
                // Get context information
                //
                rc = ThGetContextInfo(null);
                //
                // Save function return values
                //
                zttaasaprc     = driver_ztt[czttaasaprc];
                zttaadatrcv    = driver_ztt[czttaadatrcv];
                zttaastatrcv   = driver_ztt[czttaastatrcv];
                zttaacil       = driver_ztt[czttaacil];

                cm_retcode        = rc;
                saprc             = zttaasaprc;
                // The received-data and received-status values are stored one higher than in
                // driver_ztt, e.g. 0 becomes 1.
                cm_data_received  = zttaadatrcv    + 1;
                cm_status_received= zttaastatrcv   + 1;

                // A nonzero rc from ThGetContextInfo with the flag still set leads to the header
                // branch: skip_com_head is set and the trace byte is checked. Otherwise the
                // context info is cleared.
                if(rc != 0 && scip_comm_header[0]==true) {
                    zttaacil       = driver_ztt[czttaacil];
                    if(zttaacil < 12) {
                        //external caller has sent an "invalid" line length
                        String errortext = new StringBuilder(64)
                        .append("CPIC-CALL: 'ThCMACCP'; no data received")
                        .append(JCoRuntime.CRLF)
                        .toString();
                        setMessage(errortext);        
                        writeError("RfcTypeInternal accept");
                        return 8;           
                    }                                    
                    skip_com_head = true;
                    checkLogonPtrForTrace();
                } else {
                    skip_com_head = false;
                    rc = ThClearContextInfo();
                }
                accepted = true;
                rc = setSpausinf();
                return  rc;

            case 10: 
                get_cpic_error("ThCMACCP",rc);
                return rc;
            default:
                get_cpic_error("ThCMACCP",rc);
                writeError("ThCMACCP");
                return rc;
        }  
    }//accept()

    public int open(RfcOptions options) {
        return 1;
    }//open()

    public RfcTypeInternal(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }

    /**
     * Byte 11 of driver_buffer turns tracing on when it is 'T' in ASCII or EBCDIC and tracing was
     * off, marking it as set by the partner. Any other value turns tracing off only if the partner
     * had turned it on, so a locally enabled trace is kept.
     */
    protected void checkLogonPtrForTrace() {
        System_Out_Print("RfcTypeInternal::checkLogonPtrForTrace");

        if(   driver_buffer[11] == 0x54 //ASCII: 'T'
            || driver_buffer[11] == (byte)0xE3 )//EBCDIC: 'T'
        {
            if(!act_cntl.trace) {
                Trc.ab_rfctrc(new StringBuilder("Trace is turned on by the connection from ")
                .append(act_cntl.destination)
                .append(" for [")
                .append(act_cntl.hrfc)
                .append(']').toString());              
                act_cntl.traceSetByPartner = true;
                act_cntl.trace = true;
            }
        } else {
            if(act_cntl.trace && act_cntl.traceSetByPartner) {
                Trc.ab_rfctrc(new StringBuilder("Trace is turned off by the connection from ")
                .append(act_cntl.destination)
                .append(" for [")
                .append(act_cntl.hrfc)
                .append(']')
                .toString());
                act_cntl.trace = false;
            }
        }
    }//checkLogonPtrForTrace()
}
