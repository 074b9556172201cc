/*
 * Supplies destination properties from two sources. The name NONE yields a default connection to
 * the running application server. It takes client and language from the current user's info and,
 * when the in-process SPACE destination supplies an SSO2 ticket, uses that ticket for logon,
 * otherwise the user name. Any other name is read through VMCContext.readRfcDestination into an
 * indexed option array, and each non-empty option is translated into a client property. Type 'T'
 * destinations can also take an explicit code page from the extended option string. Events are not
 * supported, so changes are never pushed to the manager.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.vmc.krn.usrinfo.Usr;
import com.sap.vmc.krn.usrinfo.UsrInfo;
import com.sap.vmc.runtime.RuntimeInformation;
import com.sap.vmc.runtime.info.ApplicationServerInstance;

import java.util.Properties;

public class VMCDestinationProvider implements DestinationDataProvider {
    /**
     * Indexes of the RFC destination options returned by the native layer
     */
    private static final int RFCOPT_RFCHOST = 0;
    private static final int RFCOPT_RFCSERVICE = 1;
    private static final int RFCOPT_RFCALIAS = 2;
    private static final int RFCOPT_RFCCLIENT = 3;
    private static final int RFCOPT_RFCUSER = 4;
    private static final int RFCOPT_RFCLANG = 5;
    private static final int RFCOPT_RFCAUTH = 11;
    private static final int RFCOPT_RFCTRACE = 12;
    private static final int RFCOPT_RFCEXEC = 14;
    private static final int RFCOPT_RFCGWHOST = 15;
    private static final int RFCOPT_RFCGWSERV = 16;
    private static final int RFCOPT_RFCSYSID = 17;
    private static final int RFCOPT_RFCSLOGIN = 25;
    private static final int RFCOPT_RFCSNC = 27;
    private static final int RFCOPT_RFCINFO = 28;
    private static final int RFCOPT_RFCUNICODE = 30;
    private static final int RFCOPT_RFCEXT = 41;
    private static final int RFCOPT_RFCTYPE = 42;
    
    /**
     * SNC name and quality of protection come right after the last RFC option index and fill slots
     * 43 and 44 of the 45-slot array returned by readRfcDestination.
     */
    private static final int SNC_NAME_INDEX = 43;
    private static final int SNC_QOP_INDEX = 44;
    
    /**
     * Decoded form of the extended option string, filled once by the constructor from fixed
     * positions: index 1 holds the BAS XML state, 3 to 13 the trace components, and 27 the code
     * page mode.
     */
    private class RfcOptExt {
        char basXMLState;
        String traceComponents;
        /**
         * Stays false when the string has 27 characters or fewer, because the code page switch is
         * then skipped entirely.
         */
        boolean explicitCodepageAvailable;
        String explicitCodepage;
        
        RfcOptExt(String rfcextString) {
            parseExtString(rfcextString);
        }
        
        /**
         * Parse the String containing all the extended Rfc Options
         * @param rfcExtString
         */
        void parseExtString(String rfcExtString) {
            // Each field is set only when the string is long enough, so a short string leaves the
            // remaining fields at their Java defaults.
            int len = rfcExtString.length();
            // BAS XML state
            if (len>1) {
                basXMLState = rfcExtString.charAt(1);
            }
            // RfcTrace components
            if (len>3) {
                // The end index is len-1 capped at 14, so the final character is never included.
                // Length 20 takes indices 3 to 13, length 10 takes 3 to 8, and length 4 gives an
                // empty string.
                traceComponents = rfcExtString.substring(3, Math.min(len-1,14)); 
            }
            // Codepage 
            if (len>27) {
                // A space or any character other than 'X' or 'L' means no explicit code page.
                switch (rfcExtString.charAt(27) ) {
                    case 'X':
                        // 'X' needs at least 32 characters and reads 28 to 31. 'L' needs at least
                        // 36 and reads 32 to 35.
                        if (len>31) {
                            explicitCodepageAvailable = true;
                            explicitCodepage = rfcExtString.substring(28, 32);
                        } else {
                            explicitCodepageAvailable = false;
                        }
                        break;
                    case 'L':
                        if (len>35) {
                            explicitCodepageAvailable = true;
                            explicitCodepage = rfcExtString.substring(32, 36);
                        } else {
                            explicitCodepageAvailable = false;
                        }
                        break;
                    case ' ':
                    default:
                        explicitCodepageAvailable = false;
                }
            }
        }
       
    }
   
  
    /**
     * Returns destination properties so that the necessary connection to ABAP
     * can be established. This method is called to to query the properties
     * of a specific destination, and it is typically invoked once per
     * destination, and afterwards the properties are cached internally..
     *
     * @param destinationName the name of the destination to look for
     * @return the Properties belonging to the queried destination,
     *         or <code>null</code> if no such destination exists
     */
   
    public Properties getDestinationProperties(String destinationName){
        Properties destProperties = null;
        
        if(destinationName.equals(VMCDestinationManager.NONE))
        {
            /* Default vmc connection - user authentication ticket is used! */
            
            destProperties = new Properties();
            ApplicationServerInstance instance = RuntimeInformation.getInstance().getServerInfo();
            // Type "A", with host and system number taken from the running server instance.
            destProperties.setProperty("jco.client.type", "A");
            destProperties.setProperty(DestinationDataProvider.JCO_ASHOST, instance.getHostname());
            destProperties.setProperty(DestinationDataProvider.JCO_SYSNR, instance.getInstanceNumber());
            
            UsrInfo usrInfo = Usr.getMyUsrInfo(new UsrInfo());
            
            destProperties.setProperty(DestinationDataProvider.JCO_CLIENT, usrInfo.client);
            destProperties.setProperty(DestinationDataProvider.JCO_LANG,   usrInfo.language);
            
            // If the SPACE destination cannot be obtained or has no ticket, the exception is
            // traced and the user name is set in place of a ticket.
            try {
                JCoAttributes locAttrib = JCoDestinationManager.getDestination("SPACE").getAttributes();
                String sso2Ticket = locAttrib.getSSOTicket();
                if(sso2Ticket == null) {
                    throw new JCoException(108, "JCO_ERROR_INTERNAL", "SSO2 ticket of the in-process connection is null");
                }
                destProperties.setProperty(DestinationDataProvider.JCO_MYSAPSSO2, locAttrib.getSSOTicket());
                // The trace flag follows the runtime's current trace state here, not a stored
                // option.
                if(Trace.isOn(32, true)) {
                    destProperties.setProperty(DestinationDataProvider.JCO_TRACE, "1");
                }
            } catch (JCoException exc) {
                Trace.fireTrace(2, "[JCoAPI] exception occured during creation of the properties for destination 'NONE'", exc);
                destProperties.setProperty(DestinationDataProvider.JCO_USER, usrInfo.name);
            }
        } else {
            // A null result, meaning the native return code was not 0, leaves destProperties null,
            // and the trace at the end reports it.
            String[] result = VMCContext.readRfcDestination(destinationName);
            if(result != null) {
                destProperties = new Properties(); 
                /*
                 * Application Server type
                 */
                if(result[RFCOPT_RFCHOST] != null && result[RFCOPT_RFCHOST].length()>0) {
                    if(result[RFCOPT_RFCHOST].equals("%%RFCSERVER%%")) {
                        /* registered server program */
                        destProperties.setProperty(DestinationDataProvider.JCO_TPNAME, result[RFCOPT_RFCEXEC]);
                    } else {
                        if(result[RFCOPT_RFCSYSID] != null && result[RFCOPT_RFCSYSID].length()>0) {
                            destProperties.setProperty(DestinationDataProvider.JCO_MSHOST, result[RFCOPT_RFCHOST]);
                            destProperties.setProperty(DestinationDataProvider.JCO_R3NAME, result[RFCOPT_RFCSYSID]);
                            destProperties.setProperty(DestinationDataProvider.JCO_GROUP, result[RFCOPT_RFCEXEC]);
                        } else {
                            /* aplication server */                    
                            destProperties.setProperty(DestinationDataProvider.JCO_ASHOST, result[RFCOPT_RFCHOST]);
                        if(result[RFCOPT_RFCSERVICE] != null && result[RFCOPT_RFCSERVICE].length()>0) {
                                destProperties.setProperty(DestinationDataProvider.JCO_SYSNR, result[RFCOPT_RFCSERVICE]);
                            }         
                        }
                    } 
                }
                // Gateway host and service are set independently of which host branch was taken
                // above.
                if(result[RFCOPT_RFCGWHOST] != null && result[RFCOPT_RFCGWHOST].length()>0) {
                    destProperties.setProperty(DestinationDataProvider.JCO_GWHOST, result[RFCOPT_RFCGWHOST]);
                }
                if(result[RFCOPT_RFCGWSERV] != null && result[RFCOPT_RFCGWSERV].length()>0) {
                    destProperties.setProperty(DestinationDataProvider.JCO_GWSERV, result[RFCOPT_RFCGWSERV]);
                }
                /*
                 * client and user logon options
                 */
                if(result[RFCOPT_RFCCLIENT] != null && result[RFCOPT_RFCCLIENT].length()>0) {
                    destProperties.setProperty(DestinationDataProvider.JCO_CLIENT, result[RFCOPT_RFCCLIENT]);
                }
                if(result[RFCOPT_RFCUSER] != null && result[RFCOPT_RFCUSER].length()>0) {
                    destProperties.setProperty(DestinationDataProvider.JCO_USER, result[RFCOPT_RFCUSER]);
                }
                if(result[RFCOPT_RFCAUTH] != null && result[RFCOPT_RFCAUTH].length()>0) {
                    destProperties.setProperty(DestinationDataProvider.JCO_PASSWD,
                            JCoRuntime.createSecureString(result[RFCOPT_RFCAUTH]));
                }
                if(result[RFCOPT_RFCLANG] != null && result[RFCOPT_RFCLANG].length()>0) {
                    destProperties.setProperty(DestinationDataProvider.JCO_LANG, result[RFCOPT_RFCLANG]);
                }
                /*
                 * SNC and trace options
                 */
                if(result[RFCOPT_RFCSNC] != null && result[RFCOPT_RFCSNC].length()>0) {
                    // Only a leading 'X' turns SNC on. Any other non-empty value sets mode "0",
                    // and partner name and QOP are then not read.
                    boolean snc = result[RFCOPT_RFCSNC].charAt(0) == 'X';
                    destProperties.setProperty(DestinationDataProvider.JCO_SNC_MODE, snc ? "1" : "0");
                    if(snc) {
                        if(result[SNC_NAME_INDEX] != null && result[SNC_NAME_INDEX].length()>0) {
                            destProperties.setProperty(DestinationDataProvider.JCO_SNC_PARTNERNAME, result[SNC_NAME_INDEX]);
                        }
                        if(result[SNC_QOP_INDEX] != null && result[SNC_QOP_INDEX].length()>0) {
                            destProperties.setProperty(DestinationDataProvider.JCO_SNC_QOP, result[SNC_QOP_INDEX]);
                        }
                    }
                }
                // Same convention as SNC: a leading 'X' gives trace "1", and anything else gives
                // "0".
                if(result[RFCOPT_RFCTRACE] != null && result[RFCOPT_RFCTRACE].length()>0) {
                    destProperties.setProperty(DestinationDataProvider.JCO_TRACE, result[RFCOPT_RFCTRACE].charAt(0) == 'X' ? "1" : "0");
                }
                /*
                 * Code Page
                 */
                if(result[RFCOPT_RFCUNICODE] != null && result[RFCOPT_RFCUNICODE].length()>0) {
                    destProperties.setProperty(DestinationDataProvider.JCO_PCS, result[RFCOPT_RFCUNICODE]);
                }
                boolean readExplicitCodepageFromRfcExt = false;
                // A missing or empty type sets no client type. 'T' selects type "E" and enables
                // the code page lookup below, and any other first character selects type "3".
                if(result[RFCOPT_RFCTYPE] != null && result[RFCOPT_RFCTYPE].length()>0) {
                    switch (result[RFCOPT_RFCTYPE].charAt(0)) {
                      case 'T':
                          destProperties.setProperty("jco.client.type", "E");
                          readExplicitCodepageFromRfcExt = true;
                          break;
                     default:
                         destProperties.setProperty("jco.client.type", "3");
                    }
                }
               
                // Example: type 'T' with an extended string of length 32 that has 'X' at index 27
                // sets the code page from indices 28 to 31. If the same string has 'L' at index
                // 27, it is too short and no code page is set.
                if(readExplicitCodepageFromRfcExt) {
                    if(result[RFCOPT_RFCEXT] != null && result[RFCOPT_RFCEXT].length()>0) {
                        RfcOptExt optExt = new RfcOptExt(result[RFCOPT_RFCEXT]);
                        if(optExt.explicitCodepageAvailable) {
                            destProperties.setProperty(DestinationDataProvider.JCO_CODEPAGE, optExt.explicitCodepage);
                        }
                    }
                }
                  
                // Every destination read from the native layer gets SPACE as its repository
                // destination; the NONE properties do not.
                destProperties.setProperty("jco.destination.repository_destination", "SPACE");
            }
        }
        
        // Null can only reach this point for names other than NONE whose native lookup failed.
        if(destProperties == null && Trace.isOn(32)) {
            Trace.fireTrace(32, new StringBuilder(128).append("[JCoAPI] VMCDestinationProvider.getDestinationProperties(")
                .append(destinationName).append(") did not find a configured destination").toString());
        }
        return destProperties;
    }

    /**
     * Returns true if this DestinationDataProvider implementation triggers
     * event notifications whenever a property of a destination is being added
     * or removed, or when anything else in the configuration changes that could
     * result in connections behaving differently (like shutdown).
     * If this method returns true, the destination manager will not poll
     * this DestinationDataProvider for possible changes - that means
     * getDestinationProperties() is called only once!
     *
     * @return the flag indicating whether event notification is
     * enabled or turned off
     */
    public boolean supportsEvents() {
        return false;
    }

    /**
     * Sets the listener for catching the data events.
     *
     * @param eventListener the receiver of the data events
     */
    public void setDestinationDataEventListener(DestinationDataEventListener
                                                eventListener) {
        /* events are not supported */
    }

}
