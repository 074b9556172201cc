// Stand-in for the VM host's user-session life cycle: raises roll-out, roll-in and end of a session to the registered listeners.
package com.sap.vmc.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps one store per session id, from its first event until it ends. */
public final class SessionEvents {

  private static final List<SessionListener> listeners = new ArrayList<SessionListener>();
  private static final Map<String, Map<String, Object>> stores = new HashMap<String, Map<String, Object>>();

  private SessionEvents() {
  }

  public static synchronized void addSessionListener(SessionListener listener) {
    listeners.add(listener);
  }

  public static void rollOut(String sessionId) {
    Map<String, Object> store = store(sessionId, false);
    for (SessionListener l : listeners()) {
      l.sessionRolledOut(sessionId, store);
    }
  }

  public static void rollIn(String sessionId) {
    Map<String, Object> store = store(sessionId, false);
    for (SessionListener l : listeners()) {
      l.sessionRolledIn(sessionId, store);
    }
  }

  public static void end(String sessionId) {
    Map<String, Object> store = store(sessionId, true);
    for (SessionListener l : listeners()) {
      l.sessionEnded(sessionId, store);
    }
  }

  private static synchronized List<SessionListener> listeners() {
    return new ArrayList<SessionListener>(listeners);
  }

  private static synchronized Map<String, Object> store(String sessionId, boolean remove) {
    Map<String, Object> store = remove ? stores.remove(sessionId) : stores.get(sessionId);
    if (store == null) {
      store = new HashMap<String, Object>();
      if (!remove) {
        stores.put(sessionId, store);
      }
    }
    return store;
  }
}
