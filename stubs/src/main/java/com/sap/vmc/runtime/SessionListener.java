// Stand-in for the VM host's user-session life cycle events: the session leaves the VM, comes back, or ends.
package com.sap.vmc.runtime;

import java.util.Map;

/** The store is the map the host keeps for the session until it ends. */
public interface SessionListener {

  void sessionRolledOut(String sessionId, Map<String, Object> store);

  void sessionRolledIn(String sessionId, Map<String, Object> store);

  void sessionEnded(String sessionId, Map<String, Object> store);
}
