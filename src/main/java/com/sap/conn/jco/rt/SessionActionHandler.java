/*
 * Registers one listener for the host's session events and maps each event onto the runtime
 * context of that session. Roll-out and roll-in run under the context's lock and catch runtime
 * failures, so these are traced as critical instead of reaching the host. The store map is wrapped
 * in Container, whose every access locks the map, so the runtime's state code can use it as a
 * session container.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.session.JCoSessionContainer;
import com.sap.vmc.runtime.SessionEvents;
import com.sap.vmc.runtime.SessionListener;

import java.util.Map;

/**
 * Follows the host's user sessions. When the host rolls a session out of the VM, the stateful
 * connections of its context move into the session's store; when it rolls the session in again,
 * they move back; when the session ends, they are released, wherever they are.
 */
final class SessionActionHandler implements SessionListener {

    private static boolean initialized = false;

    private SessionActionHandler() {
    }

    /**
     * Synchronized on the class together with the flag, so concurrent calls register exactly one
     * listener.
     */
    static synchronized void init() {
        if (!initialized) {
            SessionEvents.addSessionListener(new SessionActionHandler());
            initialized = true;
        }
    }

    public void sessionRolledOut(String sessionId, Map<String, Object> store) {
        Context context = JCoRuntimeFactory.getRuntime().getRuntimeContext(sessionId, false);
        if (context instanceof ShareableContext) {
            try {
                // Locking the context keeps a roll-out and a roll-in of the same session from
                // moving its connections at the same time.
                synchronized (context) {
                    ((ShareableContext)context).passivateConns(new Container(store));
                }
            }
            catch (RuntimeException ex) {
                Trace.fireTraceCritical("[JCoAPI] Passivation of session " + sessionId + " failed", ex);
            }
        }
    }

    /**
     * The host has made the session current again, so the runtime's context is bound to it first.
     * The states leave the store once they are back in the context.
     */
    public void sessionRolledIn(String sessionId, Map<String, Object> store) {
        Context context = JCoRuntimeFactory.getRuntime().getRuntimeContext(sessionId, true);
        if (context instanceof ShareableContext) {
            Container container = new Container(store);
            try {
                synchronized (context) {
                    ((ShareableContext)context).restoreConns(container);
                }
                // Cleared only after a restore that returned normally; after a failure the states
                // stay in the store, where sessionEnded can still release them.
                container.clear();
            }
            catch (RuntimeException ex) {
                Trace.fireTraceCritical("[JCoAPI] Restore of session " + sessionId + " failed", ex);
            }
        }
        else if (Trace.isOn(2)) {
            Trace.fireTrace(2, "[JCoAPI] No context for the rolled-in session " + sessionId);
        }
    }

    public void sessionEnded(String sessionId, Map<String, Object> store) {
        JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
        Context context = runtime.getRuntimeContext(sessionId, false);
        // The live context is released first; connections still in the store belong to a session
        // that ended while rolled out and are handled below.
        if (context != null)
            runtime.releaseRuntimeContext(context);
        Container container = new Container(store);
        if (container.stateKeys().length > 0) {
            // connections of a session that ended while it was rolled out
            new ShareableContext().releaseConns(container);
            container.clear();
        }
    }

    /**
     * The session's store seen as the container of the runtime's states.
     */
    private static final class Container implements JCoSessionContainer {
        private final Map<String, Object> store;

        Container(Map<String, Object> store) {
            this.store = store;
        }

        public String[] stateKeys() {
            synchronized (store) {
                // A snapshot array, so callers may remove states while walking the keys.
                return store.keySet().toArray(new String[store.size()]);
            }
        }

        public void removeState(String key) {
            synchronized (store) {
                store.remove(key);
            }
        }

        public Object getState(String key) {
            synchronized (store) {
                return store.get(key);
            }
        }

        public void putState(String key, Object state) {
            synchronized (store) {
                store.put(key, state);
            }
        }

        void clear() {
            synchronized (store) {
                store.clear();
            }
        }
    }
}
