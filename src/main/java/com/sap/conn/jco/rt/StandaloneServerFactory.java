/*
 * Keeps a cache of server instances that are built from configurations a pluggable data provider
 * supplies, and decides what to do when a configuration changes. One map links each server name to
 * the configuration last used for it, and a second links the group key computed from that
 * configuration to the live server. Both maps and the provider are static, so every factory
 * instance shares them. Lookups and provider events (updated, deleted) lead to update(), which
 * fetches the current properties and compares them with the cached ones. Depending on the result
 * it creates the server, rebuilds and restarts it, updates it in place, removes it, or returns it
 * unchanged.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.util.FastStringBuffer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public final class StandaloneServerFactory extends JCoServerFactory implements ServerDataEventListener {
    
    /**
     * Creates servers from configurations and reports whether a group key already belongs to a
     * known server; update() uses it, so it must be set before any provider is installed.
     */
    private DefaultServerManager serverManager = null;
    

    
    /**
     * Result of compareServerCfg. REMOVED and CREATED come only from null checks, and the other
     * three come from comparing property values.
     */
    enum CompareResult {
        REMOVED,
        CHANGED_RESTART,
        CHANGED_UPDATE,
        EQUALS,
        CREATED
    }
    
    
    
    /**
     * Works only when the runtime is a DefaultJCoRuntime; any other runtime type makes the cast
     * fail, and that is rethrown as a RuntimeException.
     */
    public static StandaloneServerFactory get() {
        JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
        try {
            return ((DefaultJCoRuntime)runtime).getServerFactory();
        } catch (ClassCastException ex) {
            throw new RuntimeException("StandaloneServerFactory is only available in standalone environment");
        }
    }
    
    
    
    
    
    
    // --------------
    //   Members
    // --------------
    
    
    
    private static ServerDataProvider serverDataProvider = null;
    
    
    
    
    

    /**
     * Group key to server. A server is found by name only through this key, which is derived from
     * its cached configuration, so entries here and in the name map are added and removed together
     * under the instance lock.
     */
    private static Hashtable<String, DefaultServer> availableServers = new Hashtable<String, DefaultServer>(); // never null
    /**
     * Server name to the configuration its cached server was built from; this is the "current"
     * side that update() compares against.
     */
    private static Hashtable<String, Properties> availableServerCfgs = new Hashtable<String, Properties>(); // never null
    
    
    
    
    
    
    // --------------
    //   Constructor
    // --------------

    
    
    StandaloneServerFactory(ServerDataProvider provider, DefaultServerManager serverManager) {
        
        // Assigned before updateServerDataProvider, because reloading cached servers goes through
        // update(), which calls the manager.
        this.serverManager = serverManager;
        if(provider != null) {
            updateServerDataProvider(provider);
        }
        
    }
    
    
    /**
     * Replaces the shared provider for all factories, then checks every cached server against it.
     * The listener is registered only for providers that report supporting events; for others,
     * changes are picked up on the next lookup.
     */
    final void updateServerDataProvider(ServerDataProvider provider) {
        
        serverDataProvider = provider;
        if(provider != null) {
            if(provider.supportsEvents())
                provider.setServerDataEventListener(this);
            // reload cached servers
            List<String> cachedServersCfgs = new ArrayList<String>();
            // The names are copied first because update() and deleted() change availableServerCfgs
            // while the loop runs.
            cachedServersCfgs.addAll(availableServerCfgs.keySet());
            
            for (String cachedCfg : cachedServersCfgs) {
                try {
                    // The cached configuration is passed as current, so the server is kept,
                    // updated, restarted or dropped according to what the new provider returns.
                    update(cachedCfg, availableServerCfgs.get(cachedCfg));
                    
                }
                catch (JCoException e) { 
                    // A resource-group error means the new provider has no such server, so it is
                    // removed from the cache and stopped. Other failures are only traced, and that
                    // server stays cached as it was.
                    if(e.getGroup() == JCoException.JCO_ERROR_RESOURCE) // the provider no longer knows the server
                        deleted(cachedCfg);
                    else {
                        Trace.fireTraceCritical("[JCoAPI] exception during update of cached destination", e);
                    }
                }
               
            } 
        }
    }

   


    /**
     * Only a caller that passes the access check with the listed friend class gets a factory. The
     * new factory starts with whatever provider is already stored in the static field and is then
     * registered with the runtime.
     */
    public static synchronized StandaloneServerFactory createServerFactory(DefaultServerManager serverManager) {
    	HashSet<String> friends = new HashSet<String>();
    	friends.add("com.sap.conn.idoc.jco.JCoIDoc");
    	
    	if (!JCoRuntime.checkAccess(friends, StandaloneServerFactory.class.getName()))
    		throw new UnsupportedOperationException("It is not allowed to use the StandaloneServerFactory");
    	
    	StandaloneServerFactory serverFactory = new StandaloneServerFactory(serverDataProvider, serverManager); 
        ((DefaultJCoRuntime)JCoRuntimeFactory.getRuntime()).adjustServerFactory(serverFactory);
        return serverFactory;
    }









    /**
     * 
     * @param currentCfg
     * @param updatedCfg
     * @return REMOVED if the server no longer exists, CREATED if it was not cached, CHANGED_RESTART if
     *         connection relevant properties changed, CHANGED_UPDATE if only runtime properties changed,
     *         EQUALS otherwise
     */
    private CompareResult compareServerCfg(Properties currentCfg, Properties updatedCfg) {
    	
        // REMOVED is tested before CREATED, so a null new configuration yields REMOVED even when
        // nothing was cached.
        if(updatedCfg == null)
            return CompareResult.REMOVED;
        
        if(currentCfg == null)
            return CompareResult.CREATED;

        // Any difference in this first group of keys (gateway, program id, router, SNC, trace and
        // repository settings) means the server must be rebuilt and restarted.
        if (isPropertyValueEqual("jco.server.gwhost", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.gwserv", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.progid", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.saprouter", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.snc_lib", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.snc_mode", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.snc_myname", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.snc_qop", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.trace", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.repository_destination", currentCfg, updatedCfg) &&
            isPropertyValueEqual("jco.server.repository_map", currentCfg, updatedCfg)) 
        {
            
            // With the first group equal, a difference in these four sizing and delay keys only
            // needs the running server updated; if none differ, the result is EQUALS.
            if (isPropertyValueEqual("jco.server.max_startup_delay", currentCfg, updatedCfg) &&
            	isPropertyValueEqual("jco.server.worker_thread_count", currentCfg, updatedCfg) &&
            	isPropertyValueEqual("jco.server.worker_thread_min_count", currentCfg, updatedCfg) &&
            	isPropertyValueEqual("jco.server.connection_count", currentCfg, updatedCfg))
                return CompareResult.EQUALS;
            else
                return CompareResult.CHANGED_UPDATE;
            
        }
        return CompareResult.CHANGED_RESTART;
    }

    
    /**
     * Null-aware equality of one property. Two missing values count as equal, and one missing
     * value against a present one does not: cached null with actual "3" gives false, as does
     * cached "3" with actual null.
     */
    private boolean isPropertyValueEqual(String key, Properties cached, Properties actual) {
     
        String actualValue = actual.getProperty(key);
        String cachedValue = cached.getProperty(key);
        // The reference check lets the both-null case, and identical strings, fall through to true
        // without calling equals.
        if(cachedValue != actualValue) {
            if(cachedValue == null || !cachedValue.equals(actualValue)) {
                return false;
            }
        }
        return true;
    }

    



	/**
	 * When the name is cached and the provider sends events, the cache is trusted and the server
	 * is found through the group key of the cached configuration. Otherwise update() asks the
	 * provider again, so a provider without events is re-read on every lookup.
	 */
	public JCoServer getServerInstance(String serverName) throws JCoException {

		if (Trace.isOn(64)) {
			Trace.fireTrace(64,
							new FastStringBuffer().append("[JCoAPI] JCoServerFactory.getServer(").append((serverName == null) ? "null" : serverName).append(") called on provider ").append((serverDataProvider == null) ? "null" : serverDataProvider.getClass().getName())
										.toString());
		}
		if (serverName == null) {
			throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "server name is null when looking up the server data. Please specify a valid server name.");
		}

		Properties serverCfg = null;
		synchronized (this) {
			serverCfg = availableServerCfgs.get(serverName);
		}

		DefaultServer availableServer = null;
		// A cached configuration with no server under its key means the two maps disagree, which
		// is reported as an internal error (108).
		if (serverCfg != null && serverDataProvider.supportsEvents()) { // server is cached; only serverName is provided, have to search for group key
			String serverKey = DefaultServerManager.computeGroupKey(serverCfg);
			synchronized (this) {
				availableServer = availableServers.get(serverKey);
			}

			if (availableServer != null)
				return availableServer;
			else {
				throw new JCoException(108, "JCO_ERROR_INTERNAL", "Unable to find the server instance, although the server configuration is in cache.");
			}
		} else { // server is not cached or the provider does not send events
			// serverCfg is null here unless the provider lacks events, so update() either creates
			// the server or compares against the cached configuration.
			availableServer = update(serverName, serverCfg);
		}
		return availableServer;

	}
	
	
	/**
	 * Always reads the configuration from the provider rather than the cache, then lets the
	 * manager count connections for those properties; an unknown name gives error 131.
	 */
	public int getNumServerConnections(String serverName) throws JCoException {

		if (Trace.isOn(64)) {
			Trace.fireTrace(64,
							new FastStringBuffer().append("[JCoAPI] JCoServerFactory.getNumServerConnections(").append((serverName == null) ? "null" : serverName).append(") called on provider ").append((serverDataProvider == null) ? "null" : serverDataProvider.getClass().getName())
										.toString());
		}
		if (serverName == null) {
			throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "server name is null when looking up the server data. Please specify a valid server name.");
		}

		
		Properties serverProperties = serverDataProvider.getServerProperties(serverName);
		if (serverProperties == null) {
			throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "server configuration for " + serverName + " was not found");
		}
		return serverManager.getNumServerConnections(serverProperties);
	}


    /**
     * Provider event: the server is marked deleted, removed from both maps and stopped if it is
     * running. Names that are not cached are ignored.
     */
    public void deleted(String serverName) {
        if(Trace.isOn(64, true))
            Trace.fireTrace(64, new StringBuilder("[JCoAPI] StandaloneServerFactory got event deleted for server ")
                .append((serverName == null) ? "null" : serverName).append(") ").toString());
        
        
        
        removeFromCache(serverName, true, null);
    }



    /**
     * Removes the server from the cache and stops it if it is running.
     *
     * @return true if the server was running and has been stopped
     */
    private boolean removeFromCache(String serverName, boolean wasDeleted, DefaultServer[] removedServer) {


        // removedServer receives the old instance only when wasDeleted is false, so a deletion may
        // pass null. Returns true only if a server was found in the cache and was not STOPPED,
        // meaning the caller should start its replacement.
        boolean restartNecessary = false;

        synchronized(this) {
            Properties cfg = availableServerCfgs.remove(serverName);
            if(cfg != null) {
                String key = DefaultServerManager.computeGroupKey(cfg);
                DefaultServer availableServer = availableServers.remove(key);
                if(availableServer != null) {
                    if(wasDeleted)
                        availableServer.markDeleted();
                    else {
                        removedServer[0] = availableServer;
                        availableServer.markChanged();
                    }
                    // The server is stopped while the lock is held, after it has already been
                    // removed from both maps.
                    if(availableServer.getState() != JCoServerState.STOPPED) {
                        availableServer.stop();
                        restartNecessary = true;
                    }
                }
            }
        }
        return restartNecessary;
    }
    
    
    
    
    /**
     * Provider event: only servers already cached are rechecked, and uncached names are ignored.
     * Failures are traced as critical rather than thrown, because no caller waits on the event.
     */
    public void updated(String serverName) {
        
        if(Trace.isOn(64))
            Trace.fireTrace(64, new StringBuilder("[JCoAPI] StandaloneServerFactory got event updated for server ")
                .append((serverName == null) ? "null" : serverName).append(") ").toString());

    
        
        Properties currentCfg = null;
        synchronized(this)  {
            currentCfg = availableServerCfgs.get(serverName);
        }
        
        if(currentCfg != null) {
            try {
                update(serverName, currentCfg);
            }
            catch (JCoException je) {
                Trace.fireTraceCritical(new StringBuilder("[JCoAPI] ServerDataEventListener.updated(").append(serverName)
                    .append(") called by provider ").append(((serverDataProvider == null) ? "null" : serverDataProvider.getClass().getName()))
                    .append(" throws exception: ")
                    .append(je.toString()).toString());
            }
        }
    }
    
    /**
     * Fetches the provider's current properties for serverName and brings the cache in line with
     * them. currentCfg is the cached configuration, or null when the name is not cached. Returns
     * the server to use; it throws on a missing, conflicting or failing configuration.
     */
    private DefaultServer update(String serverName, Properties currentCfg) throws JCoException {

        Properties updatedCfg = null;
        // A failure other than DataProviderException is kept and treated like a null
        // configuration for a server not cached yet. It then surfaces only as the cause of a
        // "does not exist" error. A cached server stays as it is, and the failure is thrown as 156.
        Throwable serverProvidersException = null;
        try {
            updatedCfg = serverDataProvider.getServerProperties(serverName);
            if(Trace.isOn(64)) {
                StringBuilder buf = Trace.bufferForConnectionProperties(updatedCfg);
                Trace.fireTrace(64, new StringBuilder("[JCoAPI] StandaloneServerFactory.getServerInstance(").append(serverName)
                    .append(") got from provider ").append(((serverDataProvider == null) ? "null" : serverDataProvider.getClass().getName()))
                    .append(" the following properties: ").append(buf.toString()).toString());
            }
        }
        catch(DataProviderException dpe) {
            // The provider failure is traced, then turned into a JCoException:
            // INVALID_CONFIGURATION gives 101, and every other reason gives 156.
            if (Trace.isOn(8)) {
                Trace.fireTrace(8, new StringBuilder("[JCoAPI] <standaloneServerFactory>.getServerInstance(")
                    .append(serverName).append(") called on provider ")
                    .append(((serverDataProvider == null) ? "null" : serverDataProvider.getClass().getName()))
                    .append(" thrown ")
                    .append(dpe.toString()).toString(), dpe);
            }
            
            // reason
            if(dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION)
                throw new JCoException(101, dpe.getMessage(), dpe);
            else
                throw new JCoException(156, dpe.getMessage(), dpe);
        }
        catch(Throwable th) {
            // The failure is kept so it can be attached as the cause of the "does not exist" error
            // below.
            serverProvidersException = th;
            if(Trace.isOn(16, true)) {
                Trace.fireTrace(16, new StringBuilder("Server ").append(serverName).append(") called on provider ")
                    .append(serverDataProvider == null ? "null" : serverDataProvider.getClass().getName())
                    .append(" could not be created: ").append(th.getMessage()).toString(), th);
            }
            if(currentCfg != null)
                throw new JCoException(156, th.getMessage(), th);
        }
        

        
        
        DefaultServer availableServer = null;
        CompareResult cmpResult;
        // search for server
        if(currentCfg == null) { // not cached yet
            // Nothing is cached and the provider returned nothing (or failed), so the lookup fails
            // with a resource error carrying any kept provider failure.
            if(updatedCfg == null) { // there is no such server in the provider
                if(Trace.isOn(16)) {
                    Trace.fireTrace(16, new StringBuilder("[JCoAPI] StandaloneServerFactory.getServerInstance(")
                        .append(serverName).append(") called on provider ").append(((serverDataProvider == null) ? "null" : serverDataProvider.getClass().getName()))
                        .append(" returned ").append((serverProvidersException == null) ? "null" : serverProvidersException.toString())
                        .append(" on update").toString());
                }
                throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", new StringBuilder("Server ").append(serverName).append(" does not exist").toString(), serverProvidersException);
            }
            else {
                cmpResult = CompareResult.CREATED;
                
                if(Trace.isOn(32)) {
                    StringBuilder buffer = new StringBuilder(100);
                    buffer.append("[JCoAPI] StandaloneServerFactory.searchServer(")
                        .append(serverName);
                    
                    buffer.append(") ").append(cmpResult.toString());
                    Trace.fireTrace(32, buffer.toString());
                }              
                // server does not exist yet
                String serverKey = DefaultServerManager.computeGroupKey(updatedCfg);
                synchronized(this) {
                    // Another thread may have cached this server meanwhile; that one is returned.
                    if(availableServerCfgs.containsKey(serverName) && availableServers.containsKey(serverKey))
                        return availableServers.get(serverKey);
                    // The manager already knows a server for this group key that is not cached
                    // under this name; two names would then share one server, so the configuration
                    // is rejected.
                    if(serverManager.isAvailable(serverKey))
                        throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
                            new StringBuilder("Server configuration for ").append(serverName)
                            .append(" is already used for a running server").toString());
                    // The key is written into the configuration handed to the manager, and that
                    // same object is then cached as this name's configuration.
                    updatedCfg.setProperty("jco.server.group_key", serverKey);
                    availableServer = serverManager.getServer(updatedCfg, true);
                    availableServer.setServerName(serverName);
                    // Both maps are filled inside the same lock, so other threads see either both
                    // entries or neither.
                    availableServers.put(serverKey, availableServer);
                    availableServerCfgs.put(serverName, updatedCfg);
                }
            }
        }
        else {
           
        
        
            // server is cached
            cmpResult = compareServerCfg(currentCfg, updatedCfg);
            // EQUALS is traced as "no action", and every other result is traced by its name.
            if(Trace.isOn(32)) {
                StringBuilder buffer = new StringBuilder(100);
                buffer.append("[JCoAPI] StandaloneServerFactory.searchServer(")
                    .append(serverName).append(") got from provider ").append((serverDataProvider == null) ? "null" : serverDataProvider.getClass().getName());
                
                buffer.append((cmpResult == CompareResult.EQUALS) ? " NO ACTION - properties are not changed" : (" " + cmpResult));
                Trace.fireTrace(32, buffer.toString());
            }
            // changedAndToRestart is a one-slot holder that removeFromCache fills with the
            // replaced server in the CHANGED_RESTART case.
            String serverKey = null;
            boolean restart = false;
            DefaultServer[] changedAndToRestart = new DefaultServer[1];
            switch(cmpResult) {
            case REMOVED:
                // Removes and stops the cached server, then still throws so the caller learns the
                // name is gone.
                deleted(serverName);
                throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", new StringBuilder("Server ").append(serverName)
                    .append(" does no longer exist").toString(), serverProvidersException);
            case CHANGED_RESTART:
                // restart records whether the old server was running. The old server is marked
                // changed and stopped by removeFromCache, and is then released.
                restart = removeFromCache(serverName, false, changedAndToRestart);
                changedAndToRestart[0].releaseAndSetToStopped();
                // Waits up to 10 × 500 ms = 5 s for the manager to stop reporting the old key,
                // releasing the old server again each round. An interrupt is kept for the caller,
                // and the waits left then end at once. If the new key equals the old one and is
                // still reported after that, the check below throws.
                for(int i = 0; serverManager.isAvailable(changedAndToRestart[0].getServerKey()) && i<10; i++) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    changedAndToRestart[0].releaseAndSetToStopped();
                }
                // The key is computed from the new configuration; if the group-key inputs did not
                // change it equals the old key, which is why the wait above matters.
                serverKey = DefaultServerManager.computeGroupKey(updatedCfg);
                updatedCfg.setProperty("jco.server.group_key", serverKey);
                synchronized(this) {
                    // The same check as for a new server. If the manager still reports the key
                    // after the wait, the rebuild fails here with both maps already cleared of the
                    // old entry.
                    if(serverManager.isAvailable(serverKey))
                        throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
                            new StringBuilder("Server configuration for ").append(serverName)
                            .append(" is already used for a running server").toString());
                    // The replacement is created and cached under the new key and name before the
                    // old server's state is carried over.
                    availableServer = serverManager.getServer(updatedCfg, true);
                    availableServer.setServerName(serverName);
                    availableServers.put(serverKey, availableServer);
                    availableServerCfgs.put(serverName, updatedCfg);
                }
                // The old server's repository is reused unless it is an AbapRepository that is not
                // a custom repository; such a repository is left out, and the new server keeps its
                // own.
                JCoRepository serverRepo = changedAndToRestart[0].getRepository();
                // an AbapRepository is only taken over if it is a custom repository
                if(serverRepo instanceof JCoCustomRepository || !(serverRepo instanceof AbapRepository)) {
                    availableServer.setRepository(serverRepo);
                }
                // Any failure while taking over state from the old server is reported as a
                // configuration error (101), with the new server already cached.
                try {
                	availableServer.updateOnChange(changedAndToRestart[0]);
                }
                catch (Exception ex) {
                	throw new JCoException(101, "JCO_ERROR_CONFIGURATION", ex.getMessage(), ex);
                }
                
                // The new server is started only if the old one was running, so a stopped server
                // stays stopped after a rebuild.
                if(restart)
                    availableServer.start();
                break;
            case CHANGED_UPDATE:
                // The running server is found through the key of the new configuration, and the
                // new configuration is cached only after updateRunning returns, so a failure there
                // leaves the old configuration in the cache.
                serverKey = DefaultServerManager.computeGroupKey(updatedCfg);
                synchronized(this) {
                    availableServer =  availableServers.get(serverKey);
                }
                if(availableServer != null) {
                    availableServer.updateRunning(updatedCfg);
                    synchronized(this) {
                        availableServerCfgs.put(serverName, updatedCfg);
                    }
                } else {
                    // As in getServerInstance, a cached configuration with no matching server is
                    // reported as an internal error, and the cache is left unchanged.
                    throw new JCoException(108, "JCO_ERROR_INTERNAL", "Unable to find the server instance, although the server configuration is in cache.");
                }
                break;
            case EQUALS:
                // Nothing changed, so the cached server is returned as it is.
                serverKey = DefaultServerManager.computeGroupKey(updatedCfg);
                synchronized(this) {
                    availableServer =  availableServers.get(serverKey);
                }
                break;
            default:
                break;
            }
        }
        return availableServer;
    }
    
}
