/*
 * Wraps one RFC client connection. Every network step (connect, disconnect, execute, cancel,
 * password change, TID confirmation) is delegated to a middleware client, and this class keeps the
 * state bits, session ID and activity time. Methods that need a link connect lazily when rfcHandle
 * is null. execute sets the busy bit only for the duration of the middleware call. clone resets
 * all per-link and per-session state, so a copy starts unconnected.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Properties;

/**
 * A client connection to an ABAP system, usually held by the pool of its destination. State
 * bits: 0x02 connected, 0x04 busy (a call is running), 0x10 leased from the pool, 0x20 stateful.
 */
public class ClientConnection extends AbstractConnection implements Cloneable {

    static final byte STATE_CONNECTED = 0x02;
    static final byte STATE_BUSY = 0x04;
    static final byte STATE_LEASED = 0x10;
    static final byte STATE_STATEFUL = 0x20;

    /**
     * Final, so a connection stays bound to the destination it was made for. Its properties are
     * read from that destination once, in the constructor.
     */
    final InternalDestination destination;
    /** the client side of the middleware for this connection */
    JCoMiddleware.Client middleware;
    /** the pool the connection belongs to, null when detached */
    ClientFactory pool;
    /** the session of a stateful sequence holding the connection */
    String sessionId;

    public ClientConnection(InternalDestination destination) {
        this.destination = destination;
        properties = destination.getProperties();
        // Every connection gets its own middleware client from the runtime's middleware instance.
        middleware = JCoRuntimeFactory.getRuntime().getMiddlewareInstance().createClient();
    }

    /**
     * An independent, unconnected copy with its own properties and middleware client.
     */
    @Override
    public ClientConnection clone() {
        try {
            // super.clone is shallow, so every field that carries link or session state is
            // replaced below. The destination stays shared with the original.
            ClientConnection copy = (ClientConnection) super.clone();
            // The properties are copied so that a later change on one object does not reach the
            // other.
            copy.properties = (Properties) properties.clone();
            copy.middleware = JCoRuntimeFactory.getRuntime().getMiddlewareInstance().createClient();
            copy.rfcHandle = null;
            copy.attributes = new ConnectionAttributes();
            // Setting state to 0 clears the connected, busy, leased and stateful bits at once.
            copy.state = 0;
            copy.sessionId = null;
            copy.functionName = null;
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
        }
    }

    public void connect() throws JCoException {
        if (Trace.isOn(8)) {
            Trace.fireTrace(8, "[JCoAPI] ClientConnection.connect() to " + destination.getDestinationName());
        }
        middleware.connect(this);
        // The activity time is set only after a successful connect; if middleware.connect throws,
        // the old value stays.
        last_active_timestamp = System.currentTimeMillis();
    }

    /**
     * Closes the connection. With reset, the stateful flag and the session ID are cleared too, so
     * that the object can be connected again for another user of the pool.
     */
    public void disconnect(boolean reset) {
        if (Trace.isOn(8)) {
            Trace.fireTrace(8, new StringBuilder(80).append("[JCoAPI] ClientConnection.disconnect() handle [")
                .append(getConnectionHandle()).append(']').toString());
        }
        middleware.disconnect(this);
        if (reset) {
            // Only the stateful bit is cleared; other bits such as leased are left as they are.
            state &= ~STATE_STATEFUL;
            sessionId = null;
        }
    }

    public boolean isAlive() {
        // A null handle returns false without asking the middleware.
        return rfcHandle != null && middleware.isAlive(this);
    }

    /** Aborts the connection, also while a call is running in another thread. */
    public void cancel() {
        middleware.cancel(this);
    }

    /**
     * Frees the connection from its holder and session, e.g. when the context passivates it. It
     * stays open with the partner's user context, so that it can be attached to its pool again.
     */
    public void free() {
        // Unlike disconnect, this leaves the link and its handle alone. Only the leased and
        // stateful bits are cleared; connected and busy keep their values.
        state &= ~(STATE_LEASED | STATE_STATEFUL);
        sessionId = null;
    }

    /**
     * Marks the connection stateful or not. The partner's user context ends when the connection
     * goes back to its pool.
     */
    public void setStateful(boolean stateful) {
        if (stateful) {
            state |= STATE_STATEFUL;
        } else {
            state &= ~STATE_STATEFUL;
        }
    }

    public ConnectionAttributes getAttributes() {
        return attributes;
    }

    public void changeBackendPassword(String user, String oldPassword, String newPassword) throws JCoException {
        // Connects on demand, as confirmTID and execute do, so these calls also work on a
        // connection that was never opened.
        if (rfcHandle == null) {
            connect();
        }
        middleware.changePassword(this, user, oldPassword, newPassword);
    }

    /** Lets the partner forget the TID of transactional calls. */
    public void confirmTID(String tid) throws JCoException {
        if (rfcHandle == null) {
            connect();
        }
        middleware.confirmTID(this, tid);
    }

    public void execute(JCoFunction function, JCoRepository repository) throws JCoException {
        execute((AbapFunction) function, null, null, repository);
    }

    /**
     * Executes the function; with a TID as a transactional call, with a queue name queued. The
     * repository is the one the function's metadata came from.
     */
    public void execute(AbapFunction function, String tid, String queueName, JCoRepository repository)
        throws JCoException {
        if (rfcHandle == null) {
            connect();
        }
        if (Trace.isOn(8)) {
            Trace.fireTrace(8, new StringBuilder(80).append("[JCoAPI] ClientConnection.execute(").append(function.getName())
                .append(") on handle [").append(getConnectionHandle()).append(']').toString());
        }
        // Any other repository type leaves the template's repository as it was.
        if (repository instanceof BasicRepository) {
            // structure and table types that the template only names are resolved there
            function.template.setRepository((BasicRepository) repository);
        }
        // The busy bit covers only the middleware call. It is cleared in finally, so a failed call
        // does not leave the connection marked busy.
        state |= STATE_BUSY;
        try {
            middleware.execute(this, function, tid, queueName);
        } finally {
            state &= ~STATE_BUSY;
            // The activity time is refreshed after every call, whether it succeeded or failed.
            last_active_timestamp = System.currentTimeMillis();
        }
    }
}
