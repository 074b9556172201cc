/*
 * Adds to the public destination what the runtime needs internally: execute variants for single
 * functions, for calls with a tid and queue name, and for units; the pool and expiration settings;
 * and a flag that marks when the password change handler is running.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * The runtime's side of a destination: the calls it executes and the settings its connection pool
 * reads.
 */
public abstract class InternalDestination implements JCoDestination {

    /**
     * volatile, so a value set by the thread that runs the handler is seen by other threads at
     * once.
     */
    private volatile boolean inPasswordChangeHandler = false;

    /**
     * @return TRUE when the destination's system offers the batched metadata call, FALSE when it
     *         does not, null when this is not known and the repository has to find out
     */
    Boolean supportsTurboRepository() {
        // The default always answers unknown; a subclass that knows the answer overrides this.
        return null;
    }

    abstract void execute(AbapFunction function) throws JCoException;

    abstract void execute(AbapFunction function, String tid, String queueName) throws JCoException;

    abstract void execute(AbapFunctionUnit unit) throws JCoException;

    /**
     * @return the key of the pool for repository calls
     */
    abstract String getRepositoryKey();

    /**
     * @return the scope under which the session reference provider looks up the session, or null
     */
    abstract String getScopeType();

    abstract String getSystemID() throws JCoException;

    public abstract int getPeakLimit();

    public abstract int getPoolCapacity();

    public abstract long getExpirationTime();

    public abstract long getExpirationCheckPeriod();

    public abstract long getMaxGetClientTime();

    public abstract Properties getProperties();

    public abstract boolean usesTrace();

    /**
     * Set while the password change handler runs for this destination.
     */
    void setInPasswordChangeHandler(boolean inHandler) {
        inPasswordChangeHandler = inHandler;
    }

    boolean isInPasswordChangeHandler() {
        return inPasswordChangeHandler;
    }
}
