/*
 * Wraps the middleware's server side for one worker's connection: the state is read and set as a
 * plain byte, and both ways of ending go through the same close call, differing only in the
 * message.
 */
package com.sap.conn.jco.rt;

/**
 * The connection of one server worker. State bits: 2 started, 4 busy, 8 listening, 16 in a
 * transaction, 32 suspended; 0 stopped.
 */
public class ServerConnection extends AbstractConnection {

    JCoMiddleware.Server middlewareServer;
    DefaultServer serverGroup;

    /**
     * @param middlewareServer the server side of the middleware; null takes the runtime's
     */
    public ServerConnection(JCoMiddleware.Server middlewareServer) {
        // The runtime's middleware is looked up only when none was given.
        this.middlewareServer = middlewareServer != null ? middlewareServer
            : JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getServerInterface();
    }

    void setState(byte state) {
        this.state = state;
    }

    byte getState() {
        return state;
    }

    /** Sends the message to the partner as an error and closes the connection. */
    void abort(String message) {
        middlewareServer.close(this, message);
    }

    void disconnect() {
        middlewareServer.close(this, null);
    }
}
