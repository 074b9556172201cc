/*
 * Declares the callbacks and life-cycle operations a server worker must supply, and keeps only the
 * connection field, with no logic of its own. Subclasses supply the life cycle (start, suspend,
 * resume, stop, listen), the function lookup, the authorization check, request handling and the
 * TID callbacks that carry a transaction through check, commit or rollback, and confirmation.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

/**
 * A server that serves the calls arriving on its connection in its own thread. The middleware
 * calls back getFunction, checkAuthorization, the TID methods and dispatchRequest.
 */
public abstract class ServerWorker implements Runnable {

    /**
     * Not set by the constructor; it stays null until assigned from outside this class.
     */
    ServerConnection conn;

    ServerWorker() {
    }

    abstract void removeConnectionHandle();

    protected abstract void onSessionClose(String sessionID, boolean send_flush);

    public abstract boolean isAlive();

    /** false when the transaction with this TID was already executed. */
    protected abstract boolean onCheckTID(String tid);

    protected abstract void onConfirmTID(String tid);

    protected abstract void onCommit(String tid);

    protected abstract void onRollback(String tid);

    /**
     * Takes the same three authorization values that ServerAuthorizationData holds, passed one by
     * one.
     */
    protected abstract boolean checkAuthorization(String function_name, int authorization_mode,
        String authorization_partner, byte[] authorization_key);

    /** true grants the call of the function. */
    protected abstract boolean checkAuthorization(String functionName, ServerAuthorizationData authData);

    /** A new function for the name, null when it is unknown. */
    protected abstract JCoFunction getFunction(String functionName) throws JCoException;

    protected abstract JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;

    protected abstract void handleRequest(JCoFunction function) throws Exception;

    public abstract void start() throws JCoException;

    public abstract void resume();

    public abstract void stop();

    public abstract void suspend();

    protected abstract void listen() throws JCoException;

    protected abstract void dispatchRequest(JCoFunction function) throws AbapException;

    protected abstract JCoResponse execute(JCoRequest request) throws JCoException;

    protected abstract void execute(JCoFunction function) throws JCoException;
}
