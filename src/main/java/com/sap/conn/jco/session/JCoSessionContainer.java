/*
 * Declares a store for the states of a session's connections by string key: put, get (null when
 * absent), remove, and stateKeys for the keys in use.
 */
package com.sap.conn.jco.session;

import com.sap.conn.jco.JCoException;

/** Keeps the states of a session's stateful connections by key while the session is passivated. */
public interface JCoSessionContainer {

    String[] stateKeys();

    /** The state stored under the key, or null. */
    Object getState(String key);

    void putState(String key, Object state) throws JCoException;

    void removeState(String key);
}
