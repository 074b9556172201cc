/*
 * Opens a connection through a gateway to a registered RFC server program, identified by the
 * registration name from the options. open adds any SAProuter route to the gateway host and brings
 * the gateway service into the form that matches the SNC setting. It then creates a connection
 * UUID, puts the one-byte trace indicator into the driver buffer if tracing is on, and calls
 * ThSAPOCMINIT with the fixed LU "%%RFCSERVER%%". The minimum protocol version and conversation ID
 * are updated whatever the result.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

/**
 * 
 *         DRV type definition for external partner via TCP/IP, connecting
 *         through the gateway to a registered RFC server program.
 */
public class ThRfcTypeExternalTcp extends ThCpicDriver {

    /**
     * Creates DRV type definition 
     */
    public ThRfcTypeExternalTcp(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }//Create()

    /**
     * A static one-byte buffer holding 'T', passed to ab_drvfill when the options request tracing.
     */
    private static byte traceHead[]={'T'};


    /**
     * Returns 1 when the trace fill fails, otherwise the rc of ThSAPOCMINIT, with an error message
     * stored if that rc is nonzero.
     */
    public int open(RfcOptions options) {
        int rc;
        String gwserv = null;
        String gwhost = options.getGwhost();
        boolean snc = options.getSnc_mode() > 0;

        // Without a gateway host, gwhost and gwserv both stay null; the router and service logic
        // run only when a host is given.
        if(gwhost != null) {
            String sapRouter = options.getSaprouter();            
            if(sapRouter != null && sapRouter.length()>0) {
                StringBuilder route = new StringBuilder(sapRouter.length()+gwhost.length()+3);
                route.append(sapRouter);
                if(!sapRouter.endsWith("/H/"))
                    route.append("/H/");
                route.append(gwhost);          
                gwhost =route.toString();
            }                                 
            gwserv = options.getGwserv();
            if(gwserv != null) {

                // An explicit service is rewritten to match SNC: with SNC "sapgw12" becomes
                // "sapgw12s" and "3312" becomes "4812". Without SNC "sapgw12s" becomes "sapgw12"
                // and "4812" becomes "3312". Any other form passes unchanged.
                if(snc) {
                    if(gwserv.length()==7 && gwserv.startsWith("sapgw")) {
                        gwserv = new StringBuilder(8).append(gwserv).append('s').toString();              
                    } else if(gwserv.length()==4 && gwserv.startsWith("33")) {
                        gwserv = new StringBuilder(4).append("48").append(gwserv.charAt(2)).append(gwserv.charAt(3)).toString();
					}
				} else {
                    if(gwserv.length()==8 && gwserv.startsWith("sapgw") 
                            && gwserv.charAt(7)=='s') {
                        gwserv = gwserv.substring(0,7);                    
                    } else if(gwserv.length()==4 && gwserv.startsWith("48")) {
                        gwserv = new StringBuilder(4).append("33").append(gwserv.charAt(2)).append(gwserv.charAt(3)).toString();
                    }
                }
            } else {
                // With no service given, it is built from sysnr, either symbolic as "sapgw"+sysnr
                // (plus 's' with SNC) or numeric as "33" or "48" plus sysnr. A null sysnr leaves
                // gwserv null.
                String sysnr = options.getSysnr();
                if(sysnr != null) {
                    if(options.useSymbolicService()) {
                        if(snc) {                                 
                            gwserv = new StringBuilder(8)
                              .append("sapgw")
                              .append(sysnr)
                              .append('s')
                              .toString();              
                        } else {                                  
                            gwserv = new StringBuilder(7)
                              .append("sapgw")
                              .append(sysnr)
                              .toString();        
                        }                             
                    } else {
                        if(snc) {                           
                            gwserv = new StringBuilder(4)
                              .append("48")
                              .append(sysnr)
                              .toString();        
                        } else {                                  
                            gwserv = new StringBuilder(4)
                              .append("33")
                              .append(sysnr)
                              .toString();        
                        }                                  
                    }                                      
                }                                          
            }                                              
        }
        act_cntl.rfc_uuid     = GUID.Factory.createGUID();
        act_cntl.rfc_uuid_set = true;
        if(act_cntl.trace) {
            Trc.ab_rfctrc("UUID: ab_coxopen create uuid: " + GUID.toString(act_cntl.rfc_uuid) + JCoRuntime.CRLF);
        }
        act_cntl.snc = snc;
        // The trace indicator is written before ThSAPOCMINIT, and the trace flag for that call
        // comes from the options, not from act_cntl.trace.
        if(options.isTrace() > 0) {
            rc = ab_drvfill(traceHead); //pseudo send of protocol indicator 'T'
            if(rc != 0) {                       
                return 1;             
            }                    
        }                        
        rc = ThSAPOCMINIT(0 /*rtype*/,
                "%%RFCSERVER%%",
                options.getReg_name(),
                gwhost,
                gwserv,
                "R",
                options.isTrace() > 0 ? true : false,
                snc,
                options.getSnc_partnername(),
                options.getSnc_qop()
        );                     
        
        // The two lowest bits of minproto are set and the result is passed through
        // update_rfcproto. This and the conversation ID update also run when rc is nonzero.
        this.minproto |= 3;
        this.minproto =  update_rfcproto(this.minproto);
		act_cntl.updateConvID();
        if(rc != 0) {                    
            setMessageTRC(getErrorInfo("Connect to RFC server program failed (rc==" + rc + ')',options));
        }
        return rc;
    }//open()

}//class ThRfcTypeExternalTcp
