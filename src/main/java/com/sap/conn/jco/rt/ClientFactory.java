/*
 * Subclasses supply init, getClient, releaseClient and clear. This base class tracks leased
 * connections in allocated under mutex, keeps their peak for monitoring, and lets a connection be
 * moved out of the pool and back in. getAttributes leases one connection lazily to learn the
 * destination's attributes and then caches them.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The connection pool of one destination (or of one repository key). The subclasses decide how
 * connections are kept; this base holds what all pools share: the leased connections, the lock
 * and the cached attributes of the destination.</p>
 */
public abstract class ClientFactory {

  // the connection the pool's connections are made from
  ClientConnection master;

  // guards allocated and the subclass' pool data; waiting threads wait on it
  final Object mutex = new Object();

  // the key under which the factory is registered in the ConnectionManager
  String destinationId;

  // maximum time in ms to wait for a free connection; 0 means no waiting
  long maxGetClientTime;

  // the attributes of the destination, taken from the first connection
  ConnectionAttributes attributes;

  // the leased connections
  final List<ClientConnection> allocated = new ArrayList<ClientConnection>();

  // set by the destination manager when it hands out a monitor for this pool
  JCoDestinationMonitor destinationMonitor;

  // the peak of leased connections, for monitoring
  int maxUsed = 0;

  InternalDestination destination;
  private final boolean forRepository;

  ClientFactory(InternalDestination destination, boolean forRepository) {
    this.forRepository = forRepository;
    setDestination(destination);
  }

  private void setDestination(InternalDestination dest) {
    destination = dest;
    destinationId = forRepository ? dest.getRepositoryKey() : dest.getDestinationID();
    maxGetClientTime = dest.getMaxGetClientTime();
  }

  protected abstract void init(InternalDestination destination) throws JCoException;

  protected abstract ClientConnection getClient() throws JCoException;

  protected abstract void releaseClient(ClientConnection client) throws JCoException;

  /**
   * Closes the connections the pool holds; the factory stays usable.
   */
  protected abstract void clear();

  /**
   * for monitoring purposes: returns the number of open connections of the pool.
   */
  public abstract int getCurrentPoolSize();

  /**
   * The destination has changed.
   * @param dest The new destination.
   */
  void updateDestination(InternalDestination dest) {
    // The lock ensures that code synchronised on mutex sees the ID, the wait time and the
    // attributes provider change together.
    synchronized (mutex) {
      setDestination(dest);
      if (attributes != null)
        attributes.attributesProvider = dest;
    }
  }

  /**
   * Takes a connection out of the pool, e.g. before it is cancelled or freed. A leased connection
   * no longer counts as used, so a waiting thread may get its turn.
   */
  protected void detachFromPool(ClientConnection client) {
    if (client == null)
      return;
    synchronized (mutex) {
      // A connection owned by another pool, or one already detached, is ignored, so a repeated
      // call does nothing.
      if (client.pool != this)
        return;
      allocated.remove(client);
      client.pool = null;
      // The leased count just went down, so threads waiting on mutex for a free connection are
      // woken.
      mutex.notifyAll();
    }
  }

  /**
   * Puts a restored connection back into the pool. With allocate, the connection stays leased to
   * its holder; otherwise it is returned to the pool at once.
   */
  protected void attachToPool(ClientConnection client, boolean allocate) throws JCoException {
    if (client == null)
      return;
    synchronized (mutex) {
      client.pool = this;
      // The connection is always leased first and may raise the peak. With allocate false, it is
      // then handed back through releaseClient below, so the return follows the subclass' usual
      // path.
      allocate(client);
      setMaxUsed(getNumUsed());
      client.state |= ClientConnection.STATE_LEASED;
    }
    // releaseClient is called only after the lock has been left.
    if (!allocate)
      releaseClient(client);
  }

  void allocate(ClientConnection client) {
    allocated.add(client);
  }

  void deallocate(ClientConnection client) {
    allocated.remove(client);
  }

  /**
   * @return the number of leased connections
   */
  public int getNumUsed() {
    return allocated.size();
  }

  /**
   * Records the peak of leased connections for monitoring.
   */
  void setMaxUsed(int numUsed) {
    // Example: with maxUsed at 3, setMaxUsed(2) keeps 3 and setMaxUsed(5) raises it to 5.
    if (numUsed > maxUsed)
      maxUsed = numUsed;
  }

  public String getDestinationID() {
    return destinationId;
  }

  /**
   * The pool is dropped: forget its monitor and its monitoring figures.
   */
  void removeDestinationMonitor() {
    synchronized (mutex) {
      destinationMonitor = null;
      // Resetting the peak means a monitor handed out later starts counting from zero.
      maxUsed = 0;
    }
  }

  String describeAllocatedClients(List<ClientConnection> clients) {
    StringBuilder sb = new StringBuilder(250).append("Connections currently in use:");
    synchronized (mutex) {
      // The list is walked under mutex, so a walk over allocated does not meet a concurrent add or
      // remove.
      for (ClientConnection client : clients)
        sb.append(JCoRuntime.CRLF).append("  handle [").append(client.getConnectionHandle()).append('/')
            .append(client.getConversationID()).append("] session ").append(client.sessionId);
    }
    return sb.toString();
  }

  /**
   * Adds the data of the leased connections to the list.
   */
  void getMonitoredData(List<MonitoredConnectionData> list) {
    List<ClientConnection> used;
    synchronized (mutex) {
      // The list is copied under the lock and the data is built outside it, so no connection's
      // getMonitoredData runs while the pool is locked.
      used = new ArrayList<ClientConnection>(allocated);
    }
    for (ClientConnection client : used)
      list.add(client.getMonitoredData());
  }

  /**
   * Returns the attributes of the destination. If no connection has been opened yet, one is taken
   * from the pool to read them.
   */
  public JCoAttributes getAttributes() throws JCoException {
    // Once attributes is set, later calls return the cached object without leasing a connection.
    if (attributes == null) {
      ClientConnection client = getClient();
      try {
        setAttributes(client.getAttributes());
        // The provider is the current destination; updateDestination keeps it up to date
        // afterwards.
        attributes.attributesProvider = destination;
      }
      finally {
        // The connection goes back to the pool even when reading the attributes throws.
        releaseClient(client);
      }
    }
    return attributes;
  }

  void setAttributes(ConnectionAttributes newAttributes) {
    attributes = newAttributes;
  }
}
