/*
 * Opens a client connection to an AS ABAP system, either directly to an application server
 * (options type 'A') or through a message server and logon group (type 'B'). open turns the
 * options into a logical unit, transaction program, gateway host and gateway service, adding any
 * SAProuter route, and records target and system ID on act_cntl. It then creates a connection
 * UUID, fills the driver buffer with the communication header and calls ThSAPOCMINIT. extractSysNr
 * derives the two-digit system number from the gateway port that the message server reports.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.UnsupportedEncodingException;

/**
 *    Driver type definition for connections to an AS ABAP system
 *
 */
public class RfcTypeExternalR3 extends ThCpicDriver 
{
    public RfcTypeExternalR3(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }

    /**
     * Returns 0 on success and 1 when the message-server lookup, the buffer fill or ThSAPOCMINIT
     * fails; a gateway port below 1 from the message server throws instead. For an options type
     * other than 'A' or 'B' the switch sets nothing, so lu, tp, gwhost and gwserv reach
     * ThSAPOCMINIT as null.
     */
    public int open(RfcOptions options) throws RfcException {
        int     rc;
        boolean useSnc;
        String  lu = null;
        String  tp = null;
        String  gwhost=null;
        String  gwserv=null;
        String  mshost=null;
        String  msserv=null;
        String  target=null;
        String  sysnr=null;
        String  sncPartnerName;
        String  sapRouter;

        System_Out_Print("ThCpicDriver::com3open");
        rc=0;
        // Any nonzero SNC mode counts as SNC; in case 'B' this also selects the SNC message-server
        // lookup and the SNC form of the gateway service.
        useSnc = options.getSnc_mode() != 0;
        sncPartnerName = options.getSnc_partnername();
        sapRouter = options.getSaprouter();
        switch(options.getType()) {
            case 'A':
                //   Set target Logical Unit name (destination), Transaction Program,
                target = options.getAshost();
                // A missing host or system number becomes an empty string so that target.length()
                // below works; a null sysnr thus gives tp "sapdp".
                if(target == null) {
                    target = "";
                }
                //sysnr and application server host have to be here both - no extra test
                sysnr = options.getSysnr();
                if(sysnr == null) {
                    sysnr = "";
                }
                // there is no "padding" after "sapdp"!
                tp = "sapdp" + sysnr;
                lu = target;
                gwhost = options.getGwhost();
                gwserv = options.getGwserv();

                // With a SAProuter string, the route goes in front of the gateway host when one is
                // given, otherwise in front of the application server host used as LU. "/H/" is
                // added only if the router string does not already end with it, e.g. router
                // "/H/rt" and host "as1" give "/H/rt/H/as1".
                if (sapRouter != null && sapRouter.length()>0) {                	
                    if(gwhost == null) {                    
                        StringBuilder route = new StringBuilder(sapRouter.length()+lu.length()+3);
                        route.append(sapRouter);
                        if (!sapRouter.endsWith("/H/"))
                            route.append("/H/");
                        route.append(lu);
                        lu = route.toString();

                    } else {
                        StringBuilder route = new StringBuilder(sapRouter.length()+gwhost.length()+3);
                        route.append(sapRouter);
                        if (!sapRouter.endsWith("/H/"))
                            route.append("/H/");
                        route.append(gwhost);
                        gwhost = route.toString();
                    }                	    
                }   

                // target joins the unrouted host and the system number with '|', e.g. "as1|00".
                act_cntl.target = new StringBuilder(target.length()+3)
                .append(target).append('|').append(sysnr).toString();
                // This path reads no system name from the options, so a fixed placeholder is
                // stored as sysid.
                act_cntl.sysid = "<noSID>";
                break;
            case 'B':
                // message host     
                mshost = options.getMshost();          
                if(mshost == null) {               
                    mshost = "";                   
                }                                  

                // The route is put in front of the message-server host, so the lookup below goes
                // through the SAProuter.
                if (sapRouter != null && sapRouter.length()>0) {                	
                    StringBuilder route = new StringBuilder(sapRouter.length()+mshost.length()+3);
                    route.append(sapRouter);
                    if (!sapRouter.endsWith("/H/"))
                        route.append("/H/");
                    route.append(mshost);
                    mshost = route.toString();
                }                                    

                // Message Server or sapmsXXX (R3name)  
                msserv = options.getMsserv();          
                // Without an explicit message-server service the name comes from r3name: null
                // gives "sapms", four digits such as "3600" are used unchanged, and anything else
                // is prefixed, e.g. "PRD" becomes "sapmsPRD".
                if(msserv == null) {               
                    String r3name = options.getR3name();      
                    if(r3name == null) {           
                        msserv = "sapms";      
                    } else if((r3name.length() == 4)) {       
                        int i;
                        // The loop stops at the first non-digit, so i reaches 4 only when all four
                        // characters are '0' to '9'.
                        for(i=0; i < 4; ++i) {     
                            char c = r3name.charAt(i);             
                            if(c < '0' || c > '9') { 
                                break;             
                            }                      
                        }                          
                        if(i == 4) {               
                            msserv = r3name;               
                        } else {
                            msserv = new StringBuilder(9)  
                            .append("sapms")  
                            .append(r3name)       
                            .toString();      
                        }                      
                    } else {
                        msserv = new StringBuilder(8) 
                        .append("sapms")   
                        .append(r3name)        
                        .toString();       
                    }                      
                }                                  
                // Output buffers for the lookup: ipAdr receives the host address as NUL-terminated
                // bytes and port[0] the gateway port.
                byte [] ipAdr= new byte[100];
                int [] port=new int[1];
                if (useSnc) {

                    byte [] sncNameApp = new byte[256];

                    // The SNC lookup also fills sncNameApp, which replaces the SNC partner name
                    // from the options below.
                    rc = LG.get_MS_SNC(options.getGroup(),mshost,msserv,sncNameApp, ipAdr, port,act_cntl);

                    if (rc != 0) {          
                        setMessageTRC(getErrorInfo(LG.createErrorMessage(rc,options),options));        
                        return 1;             
                    }       

                    int portNr = port[0];
                    if(portNr < 1) {        
                        throw new RfcException(19,
                                "Illegal SAP gateway port number " + portNr
                                + " received from message server " + mshost + '/' + msserv
                                + " for logon group \"" + options.getGroup() + '"',
                                101,0L,true);
                    }

                    // With SNC the service becomes "sapgw"+sysnr+"s" or "48"+sysnr, e.g. port 3312
                    // gives sysnr "12" and service "sapgw12s" or "4812".
                    sysnr = extractSysNr(portNr);


                    if (options.useSymbolicService()) {
                        gwserv = new StringBuilder(8)
                        .append("sapgw")
                        .append(sysnr)
                        .append('s')
                        .toString();
                    } else {
                        gwserv = new StringBuilder(4)
                        .append("48")
                        .append(sysnr)
                        .toString();
                    }

                    try {
                        // The byte buffer is cut at its first NUL to drop the unused rest.
                        sncPartnerName=new String(sncNameApp,"UTF-8");
                        int endIdx = sncPartnerName.indexOf(0);
                        if(endIdx >= 0) {
                            sncPartnerName = sncPartnerName.substring(0,endIdx);
                        }    
                    } 
                    catch(UnsupportedEncodingException uee) {
                    }


                } else {

                    // Without SNC the lookup skips the SNC name and the service is "sapgw"+sysnr
                    // or "33"+sysnr, e.g. "sapgw12" or "3312".
                    rc = LG.get_MS(options.getGroup(),mshost,msserv, ipAdr, port,act_cntl);

                    if (rc != 0) {         
                        setMessageTRC(getErrorInfo(LG.createErrorMessage(rc,options),options));        
                        return 1;             
                    }                                  
                    int portNr = port[0];
                    if(portNr < 1) {       
                        throw new RfcException(19,
                                "Illegal SAP gateway port number " + portNr
                                + " received from message server " + mshost + '/' + msserv
                                + " for logon group \"" + options.getGroup() + '"',
                                101,0L,true);
                    }                                  

                    sysnr = extractSysNr(portNr);
                    if (options.useSymbolicService()) {
                        gwserv = new StringBuilder(7)
                        .append("sapgw")
                        .append(sysnr)
                        .toString();
                    } else {
                        gwserv = new StringBuilder(4)
                        .append("33")
                        .append(sysnr)
                        .toString();
                    }
                }//if useSNC

                // The address from the message server, cut at its first NUL, becomes LU, gateway
                // host and the host part of target.
                try {
                    target = new String(ipAdr,"UTF-8");
                    int endIdx = target.indexOf(0);
                    if(endIdx >= 0) {
                        target = target.substring(0,endIdx);
                    }   
                } 
                catch(UnsupportedEncodingException uee) {
                }

                // there is no "padding" after "sapdp"!
                tp = "sapdp" + sysnr;
                lu = target;
                gwhost = target;

                // Only the gateway host gets the SAProuter prefix here; LU and target keep the
                // plain address.
                if (sapRouter != null && sapRouter.length()>0) {                	
                    StringBuilder route = new StringBuilder(sapRouter.length()+gwhost.length()+3);
                    route.append(sapRouter);
                    if (!sapRouter.endsWith("/H/"))
                        route.append("/H/");
                    route.append(gwhost);
                    gwhost = route.toString();
                }

                act_cntl.target = new StringBuilder(target.length()+3)
                .append(target).append('|').append(sysnr).toString();
                // sysid is the r3name from the options and may be null.
                act_cntl.sysid =  options.getR3name();
                break;
        }//switch
        // Every open creates a fresh UUID and marks it as set.
        act_cntl.rfc_uuid     = GUID.Factory.createGUID();
        act_cntl.rfc_uuid_set = true;
        if(act_cntl.trace) {
            Trc.ab_rfctrc("UUID: ab_coxopen create uuid: " + GUID.toString(act_cntl.rfc_uuid) + JCoRuntime.CRLF);
        }
        act_cntl.snc    = useSnc;
        act_cntl.signon = true;
        /*
         * Fill driver buffer
         */
        rc = ab_drvfill(get_com_head(act_cntl.trace));
        // The header from get_com_head goes into the driver buffer before the conversation is
        // initialised; a failure returns 1 without storing a message.
        if (rc != 0) {
            return 1;             
        }
        rc = ThSAPOCMINIT(0,
                lu,
                tp,
                gwhost,
                gwserv,
                "I",
                act_cntl.trace,
                act_cntl.snc,
                sncPartnerName,    
                options.getSnc_qop());

        if (rc != 0) {          
            setMessageTRC(getErrorInfo("Connect to AS ABAP system failed",options));       
            return 1;             
        } 
        // The conversation ID on act_cntl is updated only after a successful ThSAPOCMINIT.
        act_cntl.updateConvID();
        return 0;                               
    }//open()
	

    /**
     * Keeps the last two decimal digits of the port as two characters, e.g. 3312 gives "12", 3305
     * gives "05" and 3300 gives "00".
     */
    private static String extractSysNr(int portNr) throws RfcException {
        portNr = portNr % 100;
        if(portNr < 10) {
            if(portNr == 0) {
                return "00";            
            }
            return new StringBuilder(2)
            .append('0')
            .append((char)('0'+portNr))
            .toString();             
        } else {
            return new StringBuilder(2)
            .append((char)('0'+portNr/10))
            .append((char)('0'+portNr%10))
            .toString();
        }
    }
}
