package com.sap.conn.jco.ext;

/** Tells the runtime which session the current thread works for. */
public interface SessionReferenceProvider {

    /** The current session for the scope type (which may be null), or null when there is none. */
    JCoSessionReference getCurrentSessionReference(String scopeType);
}
