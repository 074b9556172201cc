/*
 * Holds a snapshot of one Context.DestinationEntry. update copies the sequence depth, the
 * destination ID and the connection out of a live entry, and restore writes them back into an
 * entry. Only the depth and the ID take part in serialisation.
 */
package com.sap.conn.jco.rt;

import java.io.Serializable;

/**
 * The state of one destination of a context, kept in the session container while the session is
 * passivated: the depth of its stateful sequence and its connection. A connection belongs to this
 * VM, so it is kept by reference only and does not survive a copy of the container into another
 * VM; the entry then comes back without one.
 */
class ClientDestinationState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The connection of the destination, with the ID of the destination whose pool it belongs to.
     */
    static class ClientConnectionState implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String destinationId;
        /**
         * Transient, so serialisation writes only the destination ID. After deserialisation this
         * field is null.
         */
        private final transient ClientConnection connection;

        ClientConnectionState(String destinationId, ClientConnection connection) {
            this.destinationId = destinationId;
            this.connection = connection;
        }

        String getDestinationId() {
            return destinationId;
        }
    }

    private int sequenceCount;
    private ClientConnectionState connectionState;

    ClientDestinationState() {
    }

    void update(Context.DestinationEntry entry) {
        sequenceCount = entry.sequenceCount;
        connectionState = new ClientConnectionState(entry.destinationId, entry.conn);
    }

    /**
     * Requires an earlier update: without one, connectionState is null and the first line throws a
     * NullPointerException.
     */
    void restore(Context.DestinationEntry entry) {
        entry.destinationId = connectionState.destinationId;
        entry.sequenceCount = sequenceCount;
        entry.conn = connectionState.connection;
    }

    ClientConnectionState getClientConnectionState() {
        return connectionState;
    }
}
