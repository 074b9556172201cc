/*
 * Keeps this context's map of stateful client connections (connToDest, inherited from Context)
 * transferable through a JCoSessionContainer. passivateConns writes one ClientDestinationState per
 * destination key into the container. restoreConns rebuilds the map from those states and hands
 * each connection back to the ConnectionManager, while releaseConns releases the connections a
 * container describes without touching the map. clearContext marks each mapped connection
 * stateless, clears it in the manager and empties the map; restoreConns calls it first when the
 * map still holds entries. A positive timeout sets an absolute expiration time measured from the
 * moment it is set.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.session.JCoSessionContainer;

import java.util.Iterator;

/**
 * Representation of context containing a list of stateful connections.
 *
 */
class ShareableContext extends Context {
    
    /**
     * Last positive timeout passed to setTimeout, in milliseconds; stays 0 until one is set.
     */
    int timeoutTimeMillis = 0;
    
    /**
     * Absolute wall-clock time in milliseconds at which the context expires; stays at
     * Long.MAX_VALUE until a positive timeout is set.
     */
    long expirationTimeMillis = Long.MAX_VALUE;
    
    ShareableContext() {
    }
    
    long getExpirationTimeMillis(){
        return expirationTimeMillis;
    }
    
    int getTimeout(){
        return this.timeoutTimeMillis;
    }
    
    /**
     * Zero and negative values are ignored and leave both fields unchanged. A positive value is
     * added to the current time: a call at 1,000,000 ms with 30,000 gives an expiration of
     * 1,030,000 ms, and each later call restarts the countdown from the time of that call.
     */
    void setTimeout(int newTimeout){
        if(newTimeout > 0){
            this.expirationTimeMillis = System.currentTimeMillis() + newTimeout;
            this.timeoutTimeMillis = newTimeout;
        }
    }
    
    /**
     * Writes the current map into the container in two passes. The first removes stored states
     * whose keys are no longer in connToDest. The second stores every map entry under its key,
     * reusing the container's existing state object when it is a ClientDestinationState. A failure
     * while storing ends the loop with a JCoRuntimeException, so keys after the failing one are
     * not written.
     */
    void passivateConns(JCoSessionContainer container) throws JCoRuntimeException {
        Context.DestinationEntry destEntry = null;
        ClientDestinationState destState = null;
        
        String[] keys = container.stateKeys();
        
        // stateKeys may yield null or an empty array, in which case there is nothing to prune.
        if(keys != null && keys.length > 0) {
            // first check, if all keys in the container still exist in the 
            // list of stateful connections; remove the others
            for (int i=0; i<keys.length; i++) {
            if (!connToDest.containsKey(keys[i])) 
                container.removeState(keys[i]);
            }
        }
            
        
        Iterator<String> connToDestIt = connToDest.keySet().iterator();
        String destKey;
        while(connToDestIt.hasNext()){
            destKey = connToDestIt.next();
            // never reuse the state object of the previous destination
            destState = null;
            try{
                // A stored state of the wrong type is removed; that case and any other runtime
                // failure of getState both fall through to a fresh state below.
                try {
                    destState =
                         (ClientDestinationState)container.getState(destKey);
                }
                catch(ClassCastException cce) {
                    container.removeState(destKey);
                }
                catch(RuntimeException re) {
                }
                if(destState == null){
                    destState = new ClientDestinationState();
                }
                destEntry = connToDest.get(destKey);
                // putState runs even for a reused state object, so the container ends up holding
                // the state as updated from the current entry.
                destState.update(destEntry);
                container.putState(destKey, destState);
            }catch(RuntimeException re){
                Trace.fireTraceCritical("Exception during the storing of connection " + destKey, re);
                throw new JCoRuntimeException(160, "JCO_ERROR_SHAREABLE_CONTAINER", re.getMessage(), re);
            }catch(JCoException je){
                Trace.fireTraceCritical("Exception during the storing of connection " + destKey, je);
                throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
            }
        }
    }
    
    /**
     * Rebuilds connToDest from the container. Each stored ClientDestinationState is restored into
     * a new DestinationEntry and put under its key. If the entry carries a connection, that
     * connection is re-registered with the ConnectionManager under the state's destination id. An
     * empty container leaves the context untouched. A state of the wrong type, or any other
     * failure, stops the loop and is rethrown as JCoRuntimeException, and entries restored before
     * it stay in the map.
     */
    void restoreConns(JCoSessionContainer container){
        String destKey = null;
        Context.DestinationEntry destEntry = null;
        ClientDestinationState destState = null;
        
        ConnectionManager connManager = ConnectionManager.getConnectionManager();
        
        // get the list of connections to be restored
        String[] keys = container.stateKeys();
        if(keys.length>0){
            if(Trace.isOn(8)){
                StringBuilder sb = new StringBuilder();
                sb.append("[JCoAPI] restoreConnections will restore ").append(keys.length).append(" JCo connections for ");
                if(this.sessionRef == null)
                    sb.append("invalid session");
                else
                    sb.append("session ").append(this.sessionRef.getID());
                Trace.fireTrace(8,  sb.toString());
            }
            
            // Existing entries are cleared first, so their connections are set stateless and
            // cleared in the manager rather than being overwritten in the map while still bound.
            if(!connToDest.isEmpty()){
                if(Trace.isOn(2))
                    Trace.fireTrace(2,  "[JCoAPI] restoreConnections on non-empty context - clear the context");
                clearContext();
            }
            
            
            for(int i = 0; i<keys.length; i++){
                destKey = keys[i];
                try{
                    destState = (ClientDestinationState)container.getState(destKey);
                    
                    destEntry = new Context.DestinationEntry();
                    destState.restore(destEntry);
                    
                    connToDest.put(destKey, destEntry);
                    
                    // The entry is already in the map at this point, so it remains there even if
                    // restoreClient throws.
                    if(destEntry.conn != null)
                        connManager.restoreClient(destEntry.conn, destState.getClientConnectionState().getDestinationId(), true);
                }catch(ClassCastException cce) {
                    Trace.fireTraceCritical("Exception while restoring of connection to destination " + destKey, cce);
                    throw new JCoRuntimeException(160, "JCO_ERROR_SHAREABLE_CONTAINER", cce.getMessage(), cce);
                }catch(RuntimeException re){
                    Trace.fireTraceCritical("Exception while restoring of connection to destination " + destKey, re);
                    throw new JCoRuntimeException(160, "JCO_ERROR_SHAREABLE_CONTAINER", re.getMessage(), re);
                }catch(JCoException  je){
                    Trace.fireTraceCritical("Exception while restoring of connection to destination " + destKey, je);
                    throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
                }
            }
            
        }else{
            if(Trace.isOn(4))
                Trace.fireTrace(4, "[JCoAPI] restoreConnections with an empty connection container - ignoring the event");
        }
    }
    
    /**
     * Releases each connection described by the container's states through the ConnectionManager,
     * without putting anything into connToDest. A failure for one key is only traced and the loop
     * moves on, so one bad state does not stop the others from being released.
     */
    void releaseConns(JCoSessionContainer container){
        String destKey = null;
        Context.DestinationEntry destEntry = null;
        ClientDestinationState destState = null;
        
        ConnectionManager connManager = ConnectionManager.getConnectionManager();
        
        // get the list of connections to be released
        String[] keys = container.stateKeys();
        
        for(int i = 0; i<keys.length; i++){
            destKey = keys[i];
            try{
                destState = (ClientDestinationState)container.getState(destKey);
                
                destEntry = new Context.DestinationEntry();
                destState.restore(destEntry);
                
                if(destEntry.conn != null)
                    connManager.releaseClient(destEntry.conn);
            }catch(Exception ex){
                Trace.fireTraceCritical("Exception while releasing a restored connection to destination " + destKey, ex);
            }
        }
    }
    
    /**
     * Each connection is set stateless before the manager clears it. A JCoException for one key is
     * traced and the remaining keys are still processed, and the map is emptied after the loop.
     */
    void clearContext(){
        Iterator<String> it = connToDest.keySet().iterator();
        String destKey = null;
        
        ConnectionManager connManager = ConnectionManager.getConnectionManager();
        
        while(it.hasNext()){
            destKey = it.next();
            try {
                ClientConnection client = connToDest.get(destKey).conn;
                if(client != null){
                    client.setStateful(false);
                    connManager.clearClient(client);
                }
            } catch (JCoException je) {
                Trace.fireTraceCritical("Exception while clearing stateful connections for destination " + destKey, je);
            }
        }
        connToDest.clear();
    }
    
    void releaseContext(){
        reset();
    }
    
}
