package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.ObjectList;

/**
 * <p>Implements a specialized client pool for local VMs (Virtual Machine Container). The factory 
 * contains only one connection and that connection is used by all request calls, i.e. all request
 * calls are processed sequentially (over the single connection).</p>
 */
public class VMCLocalClientFactory extends ClientFactory {

  // limits, always 1 for this factory
  private int peakLimit = 1;
  private int capacity = 1;
  
  // thread synchronization
  private ObjectList<Thread> waitingThreads = null;
  
  private boolean isInitialized = false;
  private boolean isTraceOn   = false;
  
  /**
   * Creates a new client factory with the given attributes
   * @param inDest
   */

  public VMCLocalClientFactory(InternalDestination inDest) {
         
    // Call the base class constructor.
    super(inDest, false);
    
    // We create the master connection object here already
    master = new VMCLocalClientConnection(inDest);
    // Back link checked by detachFromPool (conn.pool == this); master is the single connection
    // leased to every caller.
    master.pool = this; // Back link
  }

  /**
   * The destination has changed.
   * @param dest The new destination.
   */
  void updateDestination(InternalDestination dest) {

    super.updateDestination(dest);
  }

  protected void init(InternalDestination dest) throws JCoException {
    
    // Re-asserts the fixed limits of 1 on every init, even after the first successful one.
    setCapacity(1);
    setPeakLimit(1);

    if (!isInitialized) {
      synchronized(mutex) {
        // Connects once only to surface communication errors early. The master is left
        // disconnected, and getClient connects it on demand.
        if (!isInitialized) {
          // connect to see if there are any errors on the communication level
          master.connect();
          // Take attributes from master (just making sure)
          setAttributes(master.getAttributes());
          attributes.attributesProvider = dest; // Keep the current attributes provider as well.
          // disconnect at last
          master.disconnect(true);
          // successful, finally
          isInitialized = true;
        }
      }
    }
  } 
  
  public final boolean getTrace() { return isTraceOn; }
  
  protected void setTrace(boolean onOff) {
    // Traces and updates only on an actual change of the flag.
    if (isTraceOn != onOff) {
      if (Trace.isOn(8))
        Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] VMCLocalClientFactory.setTrace(").append((onOff ? "true" : "false"))
          .append(") on pool ").append(destinationId).toString());
      isTraceOn = onOff;
    }
  }

  /**
   * Sets the maximum capacity, i.e. the maximum number of connections in the pool.
   * Only a capacity of 1 is supported.
   * @param newCapacity the maximum number of connections that can be opened at the same time
   */
  protected void setCapacity(int newCapacity) { 
	  // Any value but 1 is rejected. init() calls this with 1, so that call always passes and only
	  // resets the field.
	  if (newCapacity != 1)
		  throw new IllegalArgumentException("VMCLocalClientFactory only supports a pool capacity of 1");
	  
	  // Set and overwrite the current capacity.
	  capacity = 1;
  }

  /**
   * Overwritten here to prevent execution
   */
  public void setExpirationCheckPeriod(long newExpirationCheckPeriod) {
	  // We don't support an expiration check period
	  if (newExpirationCheckPeriod != 0)
		  throw new IllegalArgumentException("VMCLocalClientFactory does not support setExpirationCheckPeriod()");
  }
 
  /**
   * Does nothing for this factory.
   */
  protected void clear() {
  }

  /**
   * get a connection handle from the pool. if the connection is in use, the calling thread waits for a given time
   * until the connection is released, or that period expires.
   * 
   * @throws a
   *             JCoException if an error occurs while connecting to the backend, or if the timeout expires And all open
   *             connections are already in use.
   */
  protected ClientConnection getClient() throws JCoException {

    ClientConnection client = null;
    if (Trace.isOn(8))
    	Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] VMCLocalClientFactory.getClient() on pool ").append(destinationId).toString());    
    if (getNumUsed() < peakLimit) {
      synchronized (mutex) {
        // Rechecked under the mutex, since another thread may have taken the master meanwhile.
        if (getNumUsed() < peakLimit) {
          client = master;
          allocate(client);
        }
      }
    }
    // if the client handle is still null, and a non-zero wait time for free handles was declared,
    // the current thread waits until it is notified about released connections.
    if (client == null && maxGetClientTime > 0) {
      if (Trace.isOn(4))
    	  Trace.fireTrace(4,  new StringBuilder(140).append("[JCoAPI] VMCLocalClientFactory.getClient(): No connection available [pool size: ").append(getCurrentPoolSize())
          .append(", peak limit: ").append(getPeakLimit()).append(", waiting threads: ").append(getNumWaitingThreads()).append(", currently used: ")
          .append(getNumUsed()).append(']').toString());
      
      // Wait for some free resources
      synchronized (mutex) {
        long duration = maxGetClientTime;

        // With this list, we guarantee FIFO for threads waiting.
        Thread currentThread = Thread.currentThread();

        try {
          if (waitingThreads == null) {
            waitingThreads = new ObjectList<Thread>();
          }
          waitingThreads.add(currentThread);
          // Waits until this thread gets the client or the time budget is used up. Time spent in
          // each wait, including wakeups that don't give us the client, is subtracted. For
          // example, 5000 ms with a wakeup after 1200 ms leaves 3800 ms for the next wait.
          while (client == null && duration > 0) {
            long t0 = System.currentTimeMillis();
            mutex.wait(duration);
            // Get the number of currently available resources
            int num_available = Math.min(capacity - getNumUsed(), waitingThreads.size());
            for (int i = 0; i < num_available; ++i) {
              // Are we among the available threads?
              if (waitingThreads.get(i) == currentThread) {
                // Rechecks under the mutex, since a thread on the first path may have taken the
                // master meanwhile.
                if (getNumUsed() < peakLimit) {
                  client = master; // re-using the cached master client
                  allocate(client);
                }
               // Stops scanning once this thread's slot is found, whether or not it got the
               // client.
               break;
              }
            }
            duration -= System.currentTimeMillis() - t0;
          }
        }
        catch (InterruptedException ex) {
          if (Trace.isOn(2))
        	  Trace.fireTrace(2,  new StringBuilder(100).append("[JCoAPI] VMCLocalClientFactory.getClient(): wait(").append(duration).append(") caused ").append(ex.toString()).toString());
          // Wait time that is interrupted ends as JCO_ERROR_RESOURCE. The interrupt flag is
          // already cleared here, as wait() clears it when it throws.
          throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", ex.toString(), ex);
        }
        finally {
          // Runs on success, timeout and interrupt alike, so the FIFO head always advances. The
          // list is reset to null when empty, which getNumWaitingThreads reports as 0.
          waitingThreads.remove(currentThread);
          if (waitingThreads.size() == 0) {
            waitingThreads = null;
          }
        }
      }
    }
    if (client != null) {
      /*
       * The connection is disconnected on release, so we need to
       * connect it here.
       */
      setMaxUsed(getNumUsed());
      try {
        // A valid connection that the middleware reports as dead is dropped before the
        // connected-bit check.
        if (client.isValid() && (!client.middleware.isAlive(client))) {
        	client.disconnect(true);
        }
        // Bit 2 of state marks the connection as connected; releaseClient clears it.
        if ((client.state & ClientConnection.STATE_CONNECTED) == 0) { // not connected
          client.connect();  
        }
      } 
      catch (JCoException ex) {
    	  
        // Put the client back into the pool, so that someone else can use it later.
        synchronized (mutex) {
          // Without this, the single connection would stay allocated after a failed connect, and
          // every later getClient would wait and fail.
          deallocate(client);
          // There is a chance that someone else might now get the client.
          mutex.notifyAll();
        }
        
        // Log trace and pass the exception
        if (Trace.isOn(2))
        	Trace.fireTrace(2,  new StringBuilder(100).append("[JCoAPI] VMCLocalClientFactory.getClient(): ").append(ex.toString()).toString());
        
        throw ex;
      }
      // Bit 0x10 is set only after a successful connect. releaseClient acts only on clients
      // carrying it, so a second release of the same lease is ignored.
      client.state |= ClientConnection.STATE_LEASED; // mark as used, now the client can be returned
      if (Trace.isOn(8))
    	  Trace.fireTrace(8,  new StringBuilder(75).append("[JCoAPI] VMCLocalClientFactory.getClient() returns handle [").append(client.getConnectionHandle())
          .append('/').append(client.getConversationID()).append(']').toString(), Trace.isOn(128));
    }
    else {
      // peakLimit is always 1 here, so this is reached whenever the master stays leased past the
      // wait time.
      String msg = new StringBuilder(250).append("Connection pool ").append(destinationId).append(" is exhausted. ")
          .append("The current pool size peak limit is ").append(peakLimit).append(" connections.").append(JCoRuntime.CRLF)
           .append(describeAllocatedClients(allocated)).toString();
      JCoException ex = new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", msg);
      if (Trace.isOn(2))
          Trace.fireTrace(2,  new StringBuilder(msg.length() + 132).append("[JCoAPI] VMCLocalClientFactory.getClient(): No clients available. Throwing ")
          .append(ex.toString()).toString());
      throw ex;
    }
    return client;
  }

  /**
   * Put a connection handle back into the pool. The connection is disconnected.
   */
  protected void releaseClient(ClientConnection client) throws JCoException {
    if (Trace.isOn(8))
    	Trace.fireTrace(8, new StringBuilder(220).append("[JCoAPI] VMCLocalClientFactory.releaseClient() handle [")
        .append((client != null ? Long.valueOf(client.getConnectionHandle()) : "null")).append('/')
        .append((client != null ? client.getConversationID() : "null")).append("] into pool ")
        .append(destinationId).append(" [pool size: ").append(getCurrentPoolSize())
        .append(", peak limit: ").append(getPeakLimit())
        .append(", waiting threads: ").append(getNumWaitingThreads())
        .append(", currently used: ").append(getNumUsed()).append(']').toString());

    if (client == null) {
      return;
    }

    synchronized (mutex) {
      // Ignore clients that are not marked as used
      if ((client.state & ClientConnection.STATE_LEASED) == 0) {
                return;
      }
      // The client is released, so we need to unset the 'used' flag
      client.state &= ~ClientConnection.STATE_LEASED;
    }

    try {
      // Disconnect connection.
      client.state = (byte) ((client.state & 0xf0)|(client.state & ~ClientConnection.STATE_CONNECTED));
      client.middleware.disconnect(client);
    }
    finally {
      // Deallocates and notifies even if disconnect throws, so the connection returns to the pool.
      // notifyAll is needed because only the FIFO head may take the client; a single notify could
      // wake another waiter, which would just wait again.
      synchronized (mutex) {
        deallocate(client);
        // Notify someone their turn
        mutex.notifyAll();
      }
    }
  }
  
  protected void detachFromPool(ClientConnection conn) {
	// Only a valid connection of this pool is rejected; null, invalid or foreign connections are
	// silently ignored.
	if (conn != null && conn.pool == this && conn.isValid())
      throw new UnsupportedOperationException("VMCLocalClientFactory does not support detachFromPool()");
  }
  
  protected void attachToPool(ClientConnection conn, boolean allocate) {
	// Unlike detach, any valid connection is rejected regardless of its pool.
	if (conn != null && conn.isValid()) 
	  throw new UnsupportedOperationException("VMCLocalClientFactory does not support attachToPool()");	  
  }
  
  /**
   * closes issued connection handles that are expired.
   */
  protected void checkForTimeout() {
    // Do nothing...
  }

   ////////////////////////////////////////////////////////////////////// 

  protected int getCapacity() { return capacity; }
  
  /**
   * for monitoring purposes: returns the current number of issued (leased) connections.
   * <p/>
   * <b>Note:</b> For the VMCLocalClientFactory type, there can be only one such connection.
   * 
   * @return the current number of issued connections in the currently active pool.
   */
  public int getCurrentPoolSize() { return getNumUsed(); }

  /**
   * for monitoring purposes: returns the number of application threads that are actively waiting for free connections.
   * 
   * @return the number of threads that are currently waiting for free connections.
   */
  public int getNumWaitingThreads() { return waitingThreads == null ? 0 :  waitingThreads.size(); }
  
  /**
   * @return Returns the configured peak limit.
   */
  public final int getPeakLimit() { return peakLimit; }
  
  /**
   * Sets the peak limit, i.e. the maximum number of open connections in the pool.
   * Only a peak limit of 1 is supported.
   * @param newPeakLimit The desired peak limit.
   */
  void setPeakLimit(int newPeakLimit) { 
	  if (newPeakLimit != 1)
		  throw new IllegalArgumentException("VMCLocalClientFactory only supports a pool peak limit of 1");
		  
	  // Set and overwrite the current peak limit.
	  peakLimit = 1;
  }

  
}
