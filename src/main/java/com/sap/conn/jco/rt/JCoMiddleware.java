/*
 * Defines the contract between the runtime and a communication layer. It offers a single Server
 * shared by all server connections, a new Client for each client connection, and a table of string
 * settings. The connections hold the open handle themselves, so Client and Server methods take the
 * connection or the worker as an argument. connect opens the handle that execute, reset,
 * confirmTID and the other client calls then use, and accept does the same for listen and close on
 * the server side.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * The layer that maps connections and calls onto a communication library (MiddlewareJavaRfc for
 * the runtime's own RFC engine).
 */
public interface JCoMiddleware {

    /** The server side, shared by all server connections. */
    Server getServerInterface();

    /** A new client side for one ClientConnection (its field middleware). */
    Client createClient();

    /** The default maximum delay in seconds between two start attempts of a server. */
    int getMaxStartupDelay();

    /**
     * Returns the current value of a middleware setting, or null when it is not set.
     */
    String getProperty(String key);

    /** Middleware settings, e.g. "jco.middleware.monitoring" and "jco.delta_management"; null removes. */
    void setProperty(String key, String value);

    /**
     * The client side of one connection. It keeps the connection parameters; the open connection
     * itself is ClientConnection.rfcHandle.
     */
    interface Client {

        /** Takes over (or changes) the connection parameters ("jco.client.*"). */
        void initialize(Properties properties) throws JCoException;

        /** Opens and logs on; sets rfcHandle, attributes and the connected bit (0x02). */
        void connect(ClientConnection conn) throws JCoException;

        /**
         * Calls the function; ABAP exceptions come back as AbapException, failures as JCoException.
         * tid and queueName may be null.
         */
        void execute(ClientConnection conn, AbapFunction function, String tid, String queueName) throws JCoException;

        /**
         * Changes the user's password over the open connection; failures come back as
         * JCoException.
         */
        void changePassword(ClientConnection conn, String user, String oldPassword, String newPassword)
            throws JCoException;

        /** Tells the partner that it may forget the TID. */
        void confirmTID(ClientConnection conn, String tid) throws JCoException;

        /**
         * Checks, without throwing, whether the client connection can still be used.
         */
        boolean isAlive(ClientConnection conn);

        /** Ends the partner's user context, the connection stays open; one that cannot be reset is closed. */
        void reset(ClientConnection conn);

        /** Closes the connection; clears rfcHandle and the connected bit. */
        void disconnect(ClientConnection conn);

        /** Aborts the connection, also while a call is running in another thread. */
        void cancel(ClientConnection conn);
    }

    /** The server side: accepts connections and serves the calls that arrive on them. */
    interface Server {

        /** {name, description} of each server property the middleware and the server read. */
        String[][] getPropertyInfo();

        /** Fills conn.attributes from the open connection. */
        void getAttributes(ServerConnection conn) throws JCoException;

        /**
         * Checks, without throwing, whether the server connection can still be used.
         */
        boolean isAlive(ServerConnection conn);

        /**
         * Waits for and accepts a connection as conn.properties describe; a failure is group 129
         * (server startup failed).
         */
        void accept(ServerConnection conn) throws JCoException;

        /**
         * Waits for the next call on the worker's connection and serves it through the worker. Returns
         * without an exception when the partner closed the connection.
         */
        void listen(ServerWorker worker) throws JCoException;

        /** Calls the function back in the partner of the worker's connection, during a call. */
        void execute(ServerWorker worker, String functionName, DefaultParameterList input,
            DefaultParameterList inputTables, DefaultParameterList changing, DefaultParameterList output,
            boolean supportsASXML, AbapClassException.Mode mode) throws JCoException;

        /** Closes the connection; with a message, sends it to the partner as an error first. */
        void close(ServerConnection conn, String abortMessage);
    }
}
