/*
 * Keeps a process-wide map of client factories and hands out pooled client connections from them.
 * Ordinary connections are keyed by destination ID and repository connections by repository key.
 * getClient looks up or lazily creates the factory through getFactory and takes a connection. If
 * the backend reports an initial, expired or rules-enforced password, it either runs the
 * registered password change handler or rejects the connection. Connections go back through
 * releaseClient, releaseWithCancel or clearClient. The first subclass instance becomes the
 * singleton and registers a shutdown hook that clears every factory then in the map.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.PasswordChangeHandler;
import com.sap.conn.rfc.engine.PasswordState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <code>ConnectionManager</code> handles the client connections of the
 * Java Connector runtime. It keeps one {@link ClientFactory} per destination
 * (and per repository key), hands out {@link ClientConnection} instances
 * from these factories and takes them back again.
 * <p>
 * ConnectionManager is a singleton. The first instance created becomes
 * the singleton. Only the classes of the JCo runtime listed as friendly
 * classes are allowed to extend it.
 */  
abstract class ConnectionManager 
{
  /**
   * Writes and copies of this map happen under a lock on the map itself, while single lookups such
   * as in getFactory or restoreClient do not take that lock.
   */
  private static HashMap<String, ClientFactory> mFactories =
    new HashMap<String, ClientFactory>();
  /**
   * Per-key lock objects that exist only while a factory is being created. The counter tracks how
   * many threads hold or await a key, so the entry can be dropped when the last one leaves.
   */
  private static HashMap<String, AtomicInteger> mCreationSemaphores =
    new HashMap<String, AtomicInteger>();

  /**
   * Fully qualified names of the only classes the constructor accepts as subclasses.
   */
  private static final HashSet<String> friendlyClasses = getFriendlyClasses();
  private static HashSet<String> getFriendlyClasses()
  {
    HashSet<String> friends = new HashSet<String>();
    friends.add("com.sap.conn.jco.rt.JCoJ2EERuntime");
    friends.add("com.sap.conn.jco.rt.DefaultJCoRuntime");
    friends.add("com.sap.conn.jco.rt.JCoVMCRuntime");
    friends.add("com.sap.conn.jco.rt.VMCConnectionManager");
    friends.add("com.sap.conn.jco.rt.DefaultConnectionManager");
    return friends;
  }

  // Clears all pools when the VM shuts down.
  private class PoolFinalizer implements Runnable
  {
    @Override
    public void run() 
    {
      clearAllFactories();
    }
  }

  ConnectionManager()
  {
    // Rejects any subclass outside friendlyClasses before the singleton can be set.
    if ( ! JCoRuntime.checkAccess(friendlyClasses, "com.sap.conn.jco.rt.ConnectionManager") )
      throw new UnsupportedOperationException("It is not allowed to extend the ConnectionManager class");

    // The class lock ensures only the first constructed instance becomes the singleton, even under
    // concurrent construction. Later instances are built but are neither stored nor given a
    // shutdown hook.
    synchronized (ConnectionManager.class)
    {
      if (singleton == null)
      {
        singleton = this;
        // A failure to register the hook, such as when the VM is already shutting down, is only
        // traced, so construction still succeeds.
        try
        {
          Runtime.getRuntime().addShutdownHook(
              new Thread(JCoRuntime.jcoThreadGroup, new PoolFinalizer(), "JCoPoolFinalizerThread"));
        }
        catch(Throwable t)
        {
          Trace.fireTraceCritical("[JCoAPI] Exception while adding ConnectionManager shutdown hook:", t);
        }
      }
    }
  }
  
  private static ConnectionManager singleton; 

  /**
   * When no instance exists yet, asks JCoRuntimeFactory for the runtime before reading the field.
   * The field stays null if no instance is constructed along the way.
   */
  static ConnectionManager getConnectionManager()
  {
    if (singleton == null)
      JCoRuntimeFactory.getRuntime();
    return singleton;
  }


  //---------- internal methods -----------------------------------------------------------

  protected final void clearAllFactories()
  {
    if (Trace.isOn(8))
      Trace.fireTrace(8, "[JCoAPI] Clearing all connection pools");
    // Iterates a snapshot, so factories added or removed concurrently do not disturb the loop.
    for (ClientFactory factory : getCopyOfAllFactories())
    {
      factory.clear();
    }
  }

  protected final ClientConnection getClient(JCoDestination destination) throws JCoException
  {
    return getClient((InternalDestination)destination, false, false);
  }
  
  /**
   * forRepository selects the repository-key factory and skips the password change handler.
   * forChangePassword lets a connection with a flagged password through even when the deny
   * property is set.
   */
  protected final ClientConnection getClient(InternalDestination destination,
                                                      boolean forRepository,
                                                      boolean forChangePassword) throws JCoException
  {
    try
    {
      ClientFactory factory = getFactory(destination, forRepository, true);
      ClientConnection client = factory.getClient();
      // A null state means no password condition was reported, and the connection is returned
      // unchanged.
      PasswordState passwordState = client.rfcHandle.getPasswordState();
      if (passwordState != null)
      {
        if (passwordState == PasswordState.INITIAL || 
          passwordState == PasswordState.EXPIRED || 
          passwordState == PasswordState.RULES_ENFORCED)
        {

          PasswordChangeHandler changeHandler = RuntimeEnvironment.getPasswordChangeHandler();
          // The in-handler flag on the destination is set only while the handler runs. It is
          // cleared in finally whether the change succeeds, gives up or throws.
          if (changeHandler != null && forRepository == false)
          {
            destination.setInPasswordChangeHandler(true);
            try
            {
              boolean passwordChanged = doPasswortChangeWithHandler(changeHandler, destination, client);
              // Only a successful change returns here. If the handler gave up, the deny check
              // below still applies.
              if (passwordChanged)
              {
                return client;
              }
            }
            catch (RuntimeException ex)
            {
              // the handler failed or the connection closed meanwhile: the connection goes back
              releaseClient(client);
              throw ex;
            }
            finally
            {
              destination.setInPasswordChangeHandler(false);
            }
          }
          // With the property set to "1", the connection is released and a JCoException is thrown
          // whose text names the state. For example, EXPIRED yields "The current password has
          // expired." followed by the shared advice sentences.
          if ("1".equals(client.properties.getProperty(

              "jco.client.deny_initial_password")) && forChangePassword == false)
          {
            StringBuilder message = new StringBuilder(134);
            switch(passwordState)
            {
              case INITIAL :
                message.append("The current password is initial.");
                break;
              case EXPIRED :
                message.append("The current password has expired.");
                break;
              case RULES_ENFORCED:
                message.append("The password rules have changed.");
            }
              message.append(" Please change your password in the AS ABAP system ");
              message.append("as well as in the local destination configuration.");
            JCoException ex = 
              new JCoException(138, message.toString());
            releaseClient(client);
            throw ex;
          }
        }          
      }
      // Without the deny property, the connection is returned even though its password is still
      // flagged.
      return client;
    }
    catch(ClassCastException cce)
    {
      // Any ClassCastException raised in the try, such as one from an unsupported destination
      // class, becomes an illegal-argument runtime error naming that class.
      throw new JCoRuntimeException(131,
          "JCO_ERROR_ILLEGAL_ARGUMENT",
          new StringBuilder(130)
            .append("Unsupported class ")
            .append(destination.getClass().getName())
            .append(" encountered. Use the DestinationManager to obtain destination instances")
              .toString(), cce);
    }
  }
  
  /**
   * Prompts the handler for at most 7 rounds and passes each prompt the exception from the
   * previous failed change. Returns true at the first accepted change. A null answer or one with
   * fewer than two entries ends the loop with false. For example, if two changes throw and the
   * third succeeds, three prompts happen and true is returned.
   */
  private boolean doPasswortChangeWithHandler(
    PasswordChangeHandler changeHandler,
    InternalDestination destination,
    ClientConnection client
  )
  {
    boolean successfulChange = false;
    Exception previous = null;
    for (int i = 0; i < 7; i++)
    {
      // From the second round on, a connection that has become invalid aborts with a runtime error
      // chaining the last failure. getClient then releases the connection and rethrows.
      if (i > 0 && client.isValid() == false)
      {
        throw new JCoRuntimeException(136, 
          "Connection was closed when trying to change password", previous);
      }
      String[] passwords = 
        changeHandler.promptPassword(destination, previous);
      if (passwords != null && passwords.length >= 2)
      {
        try
        {              
          client.changeBackendPassword(destination.getUser(), passwords[0], passwords[1]);
          successfulChange = true;
          break;
        }
        catch(Exception ex)
        {
          // The failure is kept for the next prompt instead of being thrown. After seven failures
          // the method returns false.
          previous = ex;
        }
      }
      else
      {
        break;
      }
    }
    return successfulChange;
  }
  
  /**
   * Clears the session ID first. A connection no longer owned by a pool is disconnected if still
   * alive; otherwise its pool takes it back for reuse. A null argument is only traced.
   */
  protected final void releaseClient(ClientConnection client)
    throws JCoException
  {
    if (client != null)
    {
      client.sessionId = null;
      ClientFactory pool = client.pool;
      if (pool == null)
      {
        // client was removed from pool
        if (client.isAlive())
          client.disconnect(false);
      }
      else
      {
        // nondestructive release
        pool.releaseClient(client);
      }
    }
    else
    {
      Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in releaseClient()", true);
    }
  }

  /**
   * Detaches the connection from its pool before cancelling it. Unlike releaseClient, it is never
   * handed back to the pool.
   */
  protected final void releaseWithCancel(ClientConnection client)
    throws JCoException
  {
    if (client != null)
    {
      client.sessionId = null;
      ClientFactory pool = client.pool;
      if (pool != null)
        // remove from pool first
        pool.detachFromPool(client);
      client.cancel();
    }      
    else
    {
      Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in releaseWithCancel()", true);
    }
  }

  /**
   * Works like releaseWithCancel, but frees the connection instead of cancelling it and leaves the
   * session ID untouched.
   */
  protected final void clearClient(ClientConnection client)
    throws JCoException
  {
    if (client != null)
    {
      ClientFactory pool = client.pool;
      if (pool != null)
        // remove from pool first
        pool.detachFromPool(client);
      client.free();
    }
    else
    {
      Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in clearClient()", true);
    }
  }

  /**
   * If no factory is stored under destinationId, the connection stays unattached and no error is
   * raised. The allocate flag is passed on to the factory.
   */
  protected final void restoreClient(ClientConnection client, String destinationId, boolean allocate)
    throws JCoException
  {
    if (client != null)
    {
      ClientFactory factory = mFactories.get(destinationId);
      if (factory != null)
      {
        factory.attachToPool(client, allocate);
      }
    }
    else
    {
      Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in restoreClient()", true);
    }
  }

  /**
   * Returns null when create is false and no factory exists for the key.
   */
  ClientFactory getFactory(InternalDestination destination, boolean forRepository, boolean create) throws JCoException
  {
    String key = forRepository ? destination.getRepositoryKey() : destination.getDestinationID();
    ClientFactory factory = mFactories.get(key); 
    if (factory == null && create)
    {
      // no factory available yet, create one
      // synchronize on a KEY, so that creation for the same key is
      // synchronized, while creation for different keys is not
      AtomicInteger creationSemaphore = null;
      synchronized(mCreationSemaphores)
      {
        // Rechecked under the semaphore-map lock because another thread may have stored the
        // factory since the unlocked lookup.
        factory = mFactories.get(key); 
        if (factory == null)
        {
          creationSemaphore = mCreationSemaphores.get(key);
          if (creationSemaphore == null)
          {
            creationSemaphore = new AtomicInteger(1);
            mCreationSemaphores.put(key, creationSemaphore);
          }
          else
          {
            // Raising the counter keeps the entry alive until this thread is done. For example,
            // with two threads on key X, the first creates the counter at 1 and the second raises
            // it to 2. Both decrement in finally, and the entry is removed only when it reaches 0.
            creationSemaphore.incrementAndGet();
          }
        }
      }
      if (creationSemaphore != null)
      {
        synchronized(creationSemaphore) // synchronized on KEY
        {
          try
          {
            // Third check inside the per-key lock. A thread that waited here finds the factory the
            // first thread stored and skips creation.
            factory = mFactories.get(key); 
            if (factory == null)
            {
              // If creation throws, nothing is stored, the finally block still decrements the
              // counter, and the exception propagates.
              factory = createFactory(destination, forRepository);
              synchronized(mFactories)
              {
                mFactories.put(key, factory);  
              }
            }
          }
          finally
          {
            synchronized(mCreationSemaphores)
            {
              if (creationSemaphore.decrementAndGet() == 0)
              {
                mCreationSemaphores.remove(key);
              }
            }
          }
        }
      }
    }
    return factory;
  }
  
  /**
   * The default is a pooling factory initialised from the destination. Subclasses may override
   * this.
   */
  protected ClientFactory createFactory(InternalDestination destination, boolean forRepository) throws JCoException
  {
    ClientFactory factory = new PoolingFactory(destination, forRepository);
    factory.init(destination);
    return factory;
  }

  /**
   * Removes both the destination's factory and its repository factory in one locked step. It then
   * clears each and drops its destination monitor outside the lock.
   */
  void removeFactories(InternalDestination destination)
  {
    ClientFactory factory = null;
    ClientFactory repoFactory = null;
    // remove the factory from the map, so that no new connections
    // for the destination can be created.
    // synchronized on whole map, because there is no 1 synchronized
    // operation that 2 factories can be removed atomically.
    synchronized(mFactories)
    {
      factory = mFactories.remove(destination.getDestinationID());
      repoFactory = mFactories.remove(destination.getRepositoryKey());
    }
    if (factory != null)
    {
      factory.clear();
      factory.removeDestinationMonitor();
    }
    if (repoFactory != null)
    {
      repoFactory.clear();
      repoFactory.removeDestinationMonitor();
    }
  }

  /**
   * Returns false while the factory still holds pooled connections. Otherwise it removes the entry
   * under the factory's destination ID and returns true, whether or not an entry was found.
   */
  boolean removeFactory(ClientFactory factory)
  {
    ClientFactory removed = null;
    // unsynchronized pre-check to skip the following
    // synchronized operation
    if (factory.getCurrentPoolSize() > 0)
      return false;
    // check again while holding the lock, so that the removal is atomic
    synchronized(mFactories)
    {
      // The pool size is checked again under the lock because it may have grown since the unlocked
      // check.
      if (factory.getCurrentPoolSize() > 0)
        return false;
      removed = mFactories.remove(factory.getDestinationID());
    }
    // clean it up, if it is the one
    if (removed != null)
      removed.removeDestinationMonitor();
    return true;
  }

  /**
   * Throws an internal error if no factory exists for the old destination. Only when the two
   * destinations compare equal is the factory re-keyed under the new ID and handed the new
   * destination; otherwise nothing changes.
   */
  final void updateFactory(RfcDestination oldDest, RfcDestination newDest)
  {
    ClientFactory factory = mFactories.get(oldDest.getDestinationID());
    if (factory == null)
      throw new JCoRuntimeException(108,
      		"JCO_ERROR_INTERNAL",
          "error in ConnectionManager.updateFactory(): no factory found for the given destination");
    
    if (oldDest.equals(newDest))
    {
      // check if factory can be replaced
      synchronized(mFactories)
      {
        mFactories.remove(oldDest.getDestinationID());
        mFactories.put(newDest.getDestinationID(), factory);
      }
      factory.updateDestination(newDest);
    }
  }

  /**
   * Uses the repository factory when repositoryCall is true. The finally block returns the
   * borrowed connection even when execution throws.
   */
  protected final void internalExecute(JCoFunction function, JCoDestination destination, boolean repositoryCall) throws JCoException
  {
    ClientConnection client = null;
    if (destination == null) {
      throw new JCoException(131, 
          "JCO_ERROR_ILLEGAL_ARGUMENT", 
          "Destination is null and not allowed, hence the call cannot be executed.");
    }
    try
    {
      // Password checks run with forChangePassword false, so a denied flagged password surfaces
      // here as a JCoException.
      client = getConnectionManager().getClient((InternalDestination)destination, repositoryCall, false);
      client.execute(function, destination.getRepository());
    }
    finally
    {
      if (client != null)
        getConnectionManager().releaseClient(client);
    }
  }

  /**
   * Service method for the ConnectionMonitor.
   * @param monitoredData list which will be filled with all MonitoredConnectionData
   */
  void getMonitoredData(List<MonitoredConnectionData> monitoredData) 
  {
    // The snapshot is taken under the lock. Each factory then appends its entries to the caller's
    // list without the lock held.
    Collection<ClientFactory> factories = new ArrayList<ClientFactory>();
    synchronized(mFactories)
    {
      factories.addAll(mFactories.values());
    }
    Iterator<ClientFactory> all = factories.iterator();
    while (all.hasNext())
    {
      ClientFactory factory = all.next();
      factory.getMonitoredData(monitoredData);
    }
  }

  /**
   * Returns a new list on each call, so callers may iterate it while factories are added or
   * removed.
   */
  List<ClientFactory> getCopyOfAllFactories()
  {
    List<ClientFactory> cloneList = new ArrayList<ClientFactory>();
    synchronized(mFactories)
    {
      cloneList.addAll(mFactories.values());
    }
    return cloneList;
  }
  
  /**
   * A null ID yields null without touching the map.
   */
  ClientFactory getFactoryByDestinationID(String destinationID)
  {
    ClientFactory result = null;
    if (destinationID != null)
    {
      result = mFactories.get(destinationID);
    }
    return result;
  }
}
