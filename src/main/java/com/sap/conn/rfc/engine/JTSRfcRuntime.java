/*
 * Supplies the RFC engine with runtime services: it picks the accept-info type from server
 * properties, builds a driver for a control's type code, and fills a control's codepage, system
 * and user fields from kernel and user info. The kernel version is read once in the constructor
 * and later cut to the partner release. Many CPIC, DNS and trace settings return 0 with no effect,
 * and a few calls throw UnsupportedOperationException. Codepage and byte order come from
 * RfcSys.getKernelEnvironment, read at index 0 for client, 1 for codepage and 2 for byte order.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.JTSRfcAcceptInfo;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.api.RfcVMCInfo;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.driver.RfcTypeExternalR3;
import com.sap.conn.rfc.driver.RfcTypeInternal;
import com.sap.conn.rfc.driver.RfcTypePlayback;
import com.sap.conn.rfc.driver.ThCpicDriver;
import com.sap.conn.rfc.driver.ThRfcTypeExternalTcp;
import com.sap.conn.rfc.driver.VmcRfcDriver;
import com.sap.vmc.krn.usrinfo.Usr;
import com.sap.vmc.krn.usrinfo.UsrInfo;

import java.util.Properties;

public class JTSRfcRuntime implements RfcRuntime {

     /**
      * initializeHandle takes its first three characters for type 18, so the version string must
      * have at least three.
      */
     private String kernelVersion = null;

	 public JTSRfcRuntime(){
	    kernelVersion = ThCpicDriver.getJTSVersion();
     }
	
	public RfcAcceptInfo createAcceptInfo(Properties props) {
        // Null props, or any jco.server.type other than "V", gives a JTSRfcAcceptInfo.
        if (!(props == null) && "V".equals(props.getProperty("jco.server.type"))) {
            return new RfcVMCInfo();
        } else {
            return new JTSRfcAcceptInfo();
        }      
	}

	public String getVersion() {
	    return kernelVersion;
	}

	public RfcDriver createChannel(RfcIoOpenCntl currentControl) {
       RfcDriver driver = null;
        // Codes 0, 4, 3, 10 and 18 each get their own driver; any other code returns null, which
        // callers must handle.
        switch (currentControl.type) {
            case 0:
                driver = new ThRfcTypeExternalTcp(currentControl);
                break;
            case 4:
                driver = new RfcTypeExternalR3(currentControl);
                break;
            case 3:
                driver = new RfcTypeInternal(currentControl);
                break;
            case 10:
                driver = new RfcTypePlayback(currentControl);
                break;
            case 18:
                driver = new VmcRfcDriver(currentControl);
                break;
            default:
                break;
        }
        return driver;	
    }

	public RfcTraceWriter getRfcTraceWriter() {
	    return new JTSRfcTraceWriter();
	}

	public void updateClientConnectionProperties(char connectionType, Properties properties) {
        switch (connectionType) {
            case 'V':
                // Only type 'V' copies client and codepage from the kernel environment, and only
                // when it has at least two entries; other types leave properties unchanged.
                String[] environmentInfo = RfcSys.getKernelEnvironment();
                if (environmentInfo != null && environmentInfo.length > 1) {
                    properties.put("jco.client.codepage", environmentInfo[1]);
                    properties.put("jco.client.client", environmentInfo[0]);
                }
                break;
        }
    };

    public void initializeHandle(RfcIoOpenCntl currentControl) {
            switch (currentControl.type) {
            case 18:
                // A non-Unicode platform takes the kernel codepage with pcs 1, otherwise the
                // platform charset with pcs 2. If the kernel environment is missing, pcs still
                // becomes 1 but charset stays as it was.
                if (AbSysInfo.nonUnicodePlatform) {
                    String[] environmentInfo = RfcSys.getKernelEnvironment();
                    if (environmentInfo != null && environmentInfo.length > 1) {
                        currentControl.charset = environmentInfo[1];
                        currentControl.setCommunicationCodepage(environmentInfo[1]);
                    }
                    currentControl.pcs = 1;
                } else {
                    currentControl.charset = AbSysInfo.charset;
                    currentControl.setCommunicationCodepage(AbSysInfo.charset);
                    currentControl.pcs = 2;
                }
                currentControl.intformat = AbSysInfo.intformat;
                currentControl.floatformat = 1; 
                currentControl.target = AbSysInfo.host;
                currentControl.partner_type = '3';
                currentControl.partner_rel = kernelVersion.substring(0, 3);
                currentControl.systnr = AbSysInfo.systemNumber;
                currentControl.sysid = AbSysInfo.systemID;
                // For type 18 the current user's language, client and name always overwrite
                // whatever the control held.
                UsrInfo me = new UsrInfo();
                Usr.getMyUsrInfo(me);
                currentControl.lang = me.language;
                currentControl.mandt = me.client;
                //avoid padding
                currentControl.userid = rightTrim(me.name);
                break;
            default:
                // Other types take user data only when no identity of any kind is set; userid is
                // then replaced, while lang and mandt are filled only when still null.
                if (currentControl.userid == null&& currentControl.alias_user == null&& 
                currentControl.mysapsso2 == null&&currentControl.x509cert == null && currentControl.extid_data == null) {
                	UsrInfo user = new UsrInfo();
        			Usr.getMyUsrInfo(user);
        			//avoid padding
        			currentControl.userid = rightTrim(user.name);
        			if(currentControl.lang == null){
        			    currentControl.lang = user.language;
        			}
        			if(currentControl.mandt == null){
        			    currentControl.mandt = user.client;
        			}
			}
        }
    }
    
	
	/**
	 * Strips only trailing spaces, not tabs: "ABC  " becomes "ABC", "   " becomes "", and a string
	 * with no trailing space comes back as the same instance.
	 */
	static String rightTrim(String text){
    	if(text == null)
    		return text;
    	
    	int endIndex = text.length() -1;
    	if(endIndex < 0 || text.charAt(endIndex) != ' ')
    		return text;
    		
    	while(--endIndex >= 0 && text.charAt(endIndex) == ' ');
    	// endIndex now points at the last non-space, so the increment turns it into the
    	// exclusive end for substring.
    	if(endIndex >= 0) 
    		text = text.substring(0, ++endIndex);
    	else
    		text = "";
    	return text;
    }
    
	
    /**
     * Trace and connection settings below return 0 and change nothing.
     */
    public int changeCpicTraceFile(String newFilename) {
        return 0;
    }
    
    public int changeCpicTraceLevel(int level) {
       return 0;
    }
    
    public int setCpicAcceptRemoteTrace(int rc) {
       return 0;
    }
    
    public int setCpicTrace(int level, String traceDir) {
       return 0;
    }
    
    public String getTraceFileName() {
       // Fixed name, not tied to any file this runtime opens.
       return "jrfc00001_00001.trc";
    }
    
    public void setRfcTrace(boolean rfcTrace) {
       // Both setters work on static state of RfcIoOpenCntl, so they affect every control and not
       // one connection.
       RfcIoOpenCntl.setGeneralTrace(rfcTrace);
    }
    
    public void setRfcConnectTimeout(int rfcConnectTimeout) {
       RfcIoOpenCntl.setClientConnectTimeout(rfcConnectTimeout);
    }

	public RfcIoOpenCntl getNextListener() {
		throw new UnsupportedOperationException("Method getNextListener() is not supported in the JTS environment");
	}

	public int waitForCpicRequest(int maxWaittime) {
		throw new UnsupportedOperationException("Method waitForCpicRequest() is not supported in the JTS environment");
	}

	public int getNumServerConnections(RfcAcceptInfo acceptInfo) {
		// Always 1, whatever acceptInfo holds.
		return 1;
	}

	public GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl control) {
		throw new UnsupportedOperationException("Method getGatewayRegInfo() is not supported in the JTS environment");
	}

	public int setCpicMaxConv(int maxConnections) {
	   return 0;
    }

	
    public int setCpicConnectTimeout(int timeout) {
       return 0;
    }
    
    public int setCpicLocalAddress(String address) {
        return 0;
    }
    
    public int setDNSCacheTTL(int timeout) {
       return 0;
    }
    
    public int getDNSCacheTTL() {
       throw new UnsupportedOperationException("Method getDNSCacheTTL() is not supported in the JTS environment");
    }
    
    public int setDNSNegativeCacheTTL(int timeout) {
       return 0;
    }
    
    public int getDNSNegativeCacheTTL() {
       throw new UnsupportedOperationException("Method getDNSNegativeCacheTTL() is not supported in the JTS environment");
    }

	public void setupRegKeepAlive(boolean pingTimerActivated, boolean checkPing, int gw_read_timeout_sec, int ping_period_sec, int ping_write_timeout_ms) {
        
    }
    
    
    public String[] launchSapGui(RfcIoOpenCntl cntl, String value, String sapSystemName, String descr, int netRouterEntry) {
        // Returns a two-element array whose entries are both null.
        return new String[2];
    }

	public String getOwnCodepage() {
	    // Returns the trimmed codepage from index 1, or null when the array is missing, has fewer
	    // than two entries or holds null there.
	    String[] environmentInfo = RfcSys.getKernelEnvironment();
	    if(environmentInfo != null && environmentInfo.length > 1) {
		    if(environmentInfo[1] != null) {
	    		return environmentInfo[1].trim();
		    }
	    }
	    return null;
	}

	public boolean isLittleEndian() {
	    String[] environmentInfo = RfcSys.getKernelEnvironment();
        // Anything other than exactly "little" at index 2, or no such entry, counts as big endian.
        return (environmentInfo != null && environmentInfo.length > 2 && "little".equals(environmentInfo[2])) ? true : false;
	}

	public byte[] createUUID() {
	    return ThCpicDriver.createUUID(); 
    }
}
