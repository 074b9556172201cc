/*
 * Represents an in-process destination with the fixed name SPACE and type 'V', which runs
 * synchronous function calls through the current runtime context. All other call kinds throw
 * UnsupportedOperationException, as do TID handling, password change and custom destinations.
 * Host, system number, client, language, user and system ID come from a fresh attribute lookup
 * through the connection manager. A checked JCoException from that lookup is rethrown as
 * JCoRuntimeException. Most other connection settings return null or fixed values.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.rfc.engine.AbSysInfo;

import java.util.Properties;

public class DestinationSpace extends InternalDestination {

    /**
     * The destination name of the destination needed to connect to the same application server.
     */
    public static final String SPACE = "SPACE";

    /**
     * The same repository instance is passed to every synchronous execute and is also what
     * getRepository returns.
     */
    BasicRepository repository;
    /**
     * Holds only the destination name and type; callers only ever get a clone of it from
     * getProperties.
     */
    Properties properties;

    DestinationSpace() {
	repository = new JTSRepository();
	properties = new Properties();
	properties.setProperty("jco.client.destination", SPACE);
	properties.setProperty("jco.client.type", "V");
    }

    @Override
    void execute(AbapFunction function) throws JCoException {
	// A null scope type is used here, matching getScopeType, which also returns null.
	Context ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(null);
	// The connection is borrowed from the context and handed back in the finally block, so it is
	// released even when the call throws.
	ClientConnection conn = ctx.getConnection(this, false);
	try {
	    // No TID and no queue are passed; function metadata is resolved through this destination's
	    // own repository.
	    conn.execute(function, null, null, repository);	    
	} finally {
	    ctx.releaseConnection(this, conn);
	}
    }

    @Override
    void execute(AbapFunction function, String tid, String queueName) {
	throw new UnsupportedOperationException(
		"tRFC calls are not allowed on the destination " + SPACE);
    }

    @Override
    void execute(AbapFunctionUnit unit) {
	throw new UnsupportedOperationException(
		"BgRFC calls are not allowed on the destination " + SPACE);
    }

    public String getDestinationName() {
	return SPACE;
    }

    @Override
    public String getDestinationID() {
	return SPACE;
    }
    
    @Override
    String getRepositoryKey() {
	return SPACE;
    }
    
    @Override
    String getScopeType() {
	return null;
    }

    public char getType() {
	return 'V';
    }

    public String getApplicationServerHost() {
	try {
	    // The checked exception cannot leave this getter, so group, key, message and cause are
	    // copied into an unchecked JCoRuntimeException; the other attribute getters below do the
	    // same.
	    return getAttributes().getHost();
	} catch (JCoException je) {
	    throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
	}
    }

    public String getGatewayHost() {
	try {
	    // Reports the same host as getApplicationServerHost.
	    return getAttributes().getHost();
	} catch (JCoException je) {
	    throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
	}
    }

    public String getGatewayService() {
	return null;
    }

    public String getSystemNumber() {
	try {
	    return getAttributes().getSystemNumber();
	} catch (JCoException je) {
	    throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
	} 
    }

    public String getLogonGroup() {
	return null;
    }

    public String getSAPRouterString() {
	return null;
    }

    public String getMessageServerHost() {
	return null;
    }

    public String getMessageServerService() {
	return null;
    }

    public String getR3Name() {
	try {
	    return getAttributes().getSystemID();
	} catch (JCoException je) {
	    throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
	} 
    }

    public String getTPHost() {
	return null;
    }

    public String getTPName() {
	return null;
    }

    public String getSncLibrary() {
	return null;
    }

    public String getSncMode() {
	return null;
    }

    public String getSncMyName() {
	return null;
    }

    public String getSncPartnerName() {
	return null;
    }
    
    public String getSncQOP() {
	return null;
    }

    public String getSncSSO() {
	return null;
    }

    public String getAliasUser() {
	return null;
    }

    public String getClient() {
	try {
	    return getAttributes().getClient();
	} catch (JCoException je) {
	    throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
	} 
    }

    public String getLanguage() {
	try {
	    return getAttributes().getLanguage();
	} catch (JCoException je) {
	    throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
	} 
    }

    public String getUser() {
	try {
	    return getAttributes().getUser();
	} catch (JCoException je) {
	    throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
	} 
    }

    public String getRepositoryUser() {
	return null;
    }

    public String getExternalIDData() {
	return null;
    }

    public String getExternalIDType() {
	return null;
    }

    public String getLogonCheck() {
	// A fixed "0" is returned, with no lookup.
	return "0";
    }

    public int getPeakLimit() {
	// Peak limit and pool capacity are both fixed at 1, and the time settings below are fixed at
	// 0.
	return 1;
    }

    public int getPoolCapacity() {
	return 1;
    }

    public long getExpirationTime() {
	return 0;
    }

    public long getExpirationCheckPeriod() {
	return 0;
    }

    public long getMaxGetClientTime() {
	return 0;
    }

    public Properties getProperties() {	
	// The copy is what gets the trace flag, so the stored set keeps its two entries and callers
	// cannot change it.
	Properties clone = (Properties)properties.clone();
	if (Trace.isOn(32, true)) {
	    clone.setProperty("jco.client.trace", "1");
	}
	return clone;
    }

    public JCoAttributes getAttributes() throws JCoException {
	// There is no caching here: each call asks the connection manager's factory for this
	// destination, so every attribute getter repeats the lookup.
	return ConnectionManager.getConnectionManager().getFactory(this, false, true).getAttributes();
    }

    @Override
    String getSystemID() throws JCoException {
	return getAttributes().getSystemID();
    }


    public JCoRepository getRepository() {
	return repository;
    }

    public JCoCustomDestination createCustomDestination() {
	throw new UnsupportedOperationException(
		"createCustomDestination() not allowed on the destination "
			+ SPACE);
    }

    public void confirmTID(String tid) {
	throw new UnsupportedOperationException(
		"confirmTID() not allowed on the destination " + SPACE);
    }

    public String createTID() {
	throw new UnsupportedOperationException(
		"createTID() not allowed on the destination " + SPACE);
    }

    public boolean usesTrace() {
	return Trace.isOn(32);
    }

    public void changePassword(String oldPassword, String newPassword) {
	throw new UnsupportedOperationException(
		"changePassword() not allowed on the destination " + SPACE);
    }

    @Override
    public void ping() throws JCoException {
	// Ping sends RFC_PING down the same synchronous path as execute, so it borrows and releases a
	// context connection in the same way.
	execute(new AbapFunction("RFC_PING", null, null, null, null));
    }
    
    public boolean canUseCachedValues() {
	return true;
    }

	public String getConversationID() {
		return "<in-process>";
	}
	
	public String getInstanceNumber() {
		return "";
	}
	
	public String getPartnerHost() {
		// The partner host is read from the static AbSysInfo.host rather than from the attributes.
		return AbSysInfo.host;
	}
}
