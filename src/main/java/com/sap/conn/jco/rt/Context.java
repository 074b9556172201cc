/*
 * Tracks, per session, which destinations are stateful and which connection each one keeps.
 * beginSequence and endSequence raise and lower the depth counters. getConnection and
 * releaseConnection send each call either to the kept connection or to the pool, and reset drops
 * everything. The session reference is told when the first sequence starts and when the last one
 * ends. Counters and the map are guarded by the context's lock, but getConnection calls the pool
 * outside it.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stateful connections of one session. A destination is stateful between beginSequence and
 * the matching endSequence (calls nest); beginSequence(null) makes every destination used in the
 * session stateful until the matching endSequence(null). A stateful destination keeps one
 * connection in connToDest, under its destination ID; all other calls borrow a connection from
 * the pool for the call only.
 */
class Context {

    enum ContextState { STATEFUL }

    /**
     * One destination of the context: its connection, if one was taken, and the depth of its
     * stateful sequence.
     */
    static class DestinationEntry {
        String destinationId;
        ClientConnection conn;
        int sequenceCount;

        DestinationEntry() {
        }
    }

    /**
     * Keyed by destination ID. An entry can exist without a connection, e.g. after beginSequence
     * but before the first call.
     */
    Map<String, DestinationEntry> connToDest = new HashMap<String, DestinationEntry>();
    JCoSessionReference sessionRef;
    private String sessionId;
    // depth of the sequence that covers all destinations
    private int contextSequenceCount = 0;
    /**
     * Volatile, because setLastAccess writes it without holding the context lock.
     */
    volatile long lastAccess = System.currentTimeMillis();

    Context() {
        // Every context registers itself with SessionTimeoutChecker as soon as it is built.
        SessionTimeoutChecker.watch(this);
    }

    /**
     * Binds the context to a session. The ID is taken from the reference now, unless it is given.
     */
    synchronized void setSessionReference(JCoSessionReference sessionRef, String sessionId) {
        this.sessionRef = sessionRef;
        // An explicit ID takes precedence over the reference's ID. With both null, the ID becomes
        // null.
        this.sessionId = sessionId != null ? sessionId : (sessionRef != null ? sessionRef.getID() : null);
    }

    JCoSessionReference getSessionReference() {
        return sessionRef;
    }

    String getSessionID() {
        return sessionId;
    }

    void setLastAccess(long timeMillis) {
        lastAccess = timeMillis;
    }

    synchronized boolean holdsState() {
        // An entry counts as state even at depth 0, e.g. while a context-wide sequence keeps its
        // connection.
        return contextSequenceCount > 0 || !connToDest.isEmpty();
    }

    synchronized boolean isInTx() {
        if (contextSequenceCount > 0)
            return true;
        for (DestinationEntry entry : connToDest.values()) {
            if (entry.sequenceCount > 0)
                return true;
        }
        return false;
    }

    synchronized boolean isInTx(InternalDestination destination) {
        // The context-wide sequence covers every destination. A null destination asks about that
        // sequence alone.
        if (contextSequenceCount > 0 || destination == null)
            return contextSequenceCount > 0;
        DestinationEntry entry = connToDest.get(destination.getDestinationID());
        return entry != null && entry.sequenceCount > 0;
    }

    synchronized void beginSequence(InternalDestination destination) {
        // Read before the counters change, so contextStarted fires only on the step from no open
        // sequence to the first one, not on nested begins.
        boolean wasInTx = isInTx();
        if (destination == null)
            contextSequenceCount++;
        else
            getEntry(destination.getDestinationID()).sequenceCount++;
        if (!wasInTx && sessionRef != null)
            sessionRef.contextStarted();
    }

    /**
     * Ends one level of the sequence; at the end of the outermost one the connections that are no
     * longer stateful go back to their pools. An end without a begin changes nothing.
     */
    synchronized void endSequence(InternalDestination destination) throws JCoException {
        if (destination == null) {
            if (contextSequenceCount == 0)
                return;
            // Example: after two beginSequence(null) calls, the first end leaves the count at 1
            // and returns. The second brings it to 0 and releases entries.
            if (--contextSequenceCount > 0)
                return;
            // The keys are copied because releaseEntry removes from the map during the loop.
            // Entries still inside their own sequence keep their connections.
            List<String> keys = new ArrayList<String>(connToDest.keySet());
            for (String key : keys) {
                if (connToDest.get(key).sequenceCount == 0)
                    releaseEntry(key);
            }
        }
        else {
            String key = destination.getDestinationID();
            DestinationEntry entry = connToDest.get(key);
            if (entry == null || entry.sequenceCount == 0)
                return;
            // While the context-wide sequence is open, an entry at depth 0 keeps its connection.
            // It is released when that sequence ends.
            if (--entry.sequenceCount == 0 && contextSequenceCount == 0)
                releaseEntry(key);
        }
        // contextFinished fires only when no sequence of either kind is still open.
        if (!isInTx() && sessionRef != null)
            sessionRef.contextFinished();
    }

    private DestinationEntry getEntry(String destinationId) {
        DestinationEntry entry = connToDest.get(destinationId);
        if (entry == null) {
            entry = new DestinationEntry();
            entry.destinationId = destinationId;
            connToDest.put(destinationId, entry);
        }
        return entry;
    }

    private void releaseEntry(String key) throws JCoException {
        // The entry is removed first, so the map no longer holds it even if releaseClient throws.
        ClientConnection conn = connToDest.remove(key).conn;
        if (conn != null) {
            // The stateful bit is cleared before the pool takes the connection back.
            conn.setStateful(false);
            ConnectionManager.getConnectionManager().releaseClient(conn);
        }
    }

    /**
     * A stateful destination gets the connection the context keeps for it, taken from the pool on
     * first use; otherwise, and always for repository calls, a connection is taken from the pool.
     * The pool is never waited for while the context is locked.
     */
    ClientConnection getConnection(InternalDestination destination, boolean forRepository) throws JCoException {
        ConnectionManager manager = ConnectionManager.getConnectionManager();
        String key = destination.getDestinationID();
        synchronized (this) {
            // A null key marks a pool-only call: repository calls and calls outside a sequence
            // never keep a connection.
            if (forRepository || !isInTx(destination))
                key = null;
            else if (connToDest.containsKey(key) && connToDest.get(key).conn != null)
                return connToDest.get(key).conn;
        }
        // Taken outside the lock, because the pool may wait for a free connection.
        ClientConnection conn = manager.getClient(destination, forRepository, false);
        if (key == null)
            return conn;
        ClientConnection kept;
        synchronized (this) {
            DestinationEntry entry = getEntry(key);
            // Checked again under the lock, because another thread of the session may have stored
            // a connection while this one waited on the pool.
            if (entry.conn == null) {
                conn.setStateful(true);
                conn.sessionId = sessionId;
                entry.conn = conn;
                return conn;
            }
            kept = entry.conn;
        }
        // another thread of the session was faster
        manager.releaseClient(conn);
        return kept;
    }

    /**
     * The connection the context keeps for a stateful destination stays with it; any other goes
     * back to its pool.
     */
    void releaseConnection(InternalDestination destination, ClientConnection conn) throws JCoException {
        synchronized (this) {
            DestinationEntry entry = connToDest.get(destination.getDestinationID());
            // An identity check: only the exact kept connection stays. Any other connection, even
            // for the same destination, goes back to the pool.
            if (entry != null && entry.conn == conn)
                return;
        }
        ConnectionManager.getConnectionManager().releaseClient(conn);
    }

    /**
     * Drops the state of the session: every kept connection goes back to its pool and all
     * sequences end. The session binding stays until the next setSessionReference.
     */
    synchronized void reset() {
        boolean wasInTx = isInTx();
        for (DestinationEntry entry : connToDest.values()) {
            if (entry.conn == null)
                continue;
            // A failed release is traced and the loop goes on, so the remaining connections still
            // return to their pools.
            try {
                entry.conn.setStateful(false);
                ConnectionManager.getConnectionManager().releaseClient(entry.conn);
            }
            catch (JCoException je) {
                Trace.fireTraceCritical("[JCoAPI] Exception while releasing the stateful connection to destination "
                    + entry.destinationId, je);
            }
        }
        // Entries without a connection are dropped too, so every per-destination depth is back at
        // zero.
        connToDest.clear();
        contextSequenceCount = 0;
        // The notice is sent only if a sequence was open, matching the contextStarted that
        // beginSequence sent.
        if (wasInTx && sessionRef != null)
            sessionRef.contextFinished();
    }
}
