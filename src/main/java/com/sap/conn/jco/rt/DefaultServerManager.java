/*
 * Keeps one static table of running servers, keyed by gateway host, gateway service and program
 * ID, and builds new servers through a pluggable factory and thread starter. Adding a server
 * starts two daemon threads owned by the singleton created at class load. The dispatcher thread
 * waits on the middleware for incoming calls and hands each pending connection to the server
 * stored under that connection's key. It then lets every server process queued requests and wakes
 * the controller through a shared monitor, and the controller asks every server to adjust its
 * connection count. Custom managers share the table and these two threads.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerRunnable;
import com.sap.conn.jco.server.JCoServerThreadStarter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default server manager. A singleton default manager with the default server
 * factory and the default server thread starter is created when the class is loaded.
 * Further managers can be created with {@link #createCustomServerManager}.
 * The running servers are kept in a shared table and are served by a
 * dispatcher thread and a controller thread.
 */
public class DefaultServerManager extends AbstractServerManager
{
  /**
   * Default thread starter. Starts each JCoServerRunnable
   * in a new non-daemon thread.
   */

  private static final JCoServerThreadStarter defaultThreadStarter = new DefaultRunnableStarter();

  /**
   * Passed to waitForRequest on every dispatcher pass, so an idle pass ends after at most this
   * many milliseconds and the loop can re-check its stop flag and queued requests.
   */
  private static final int LISTENING_TIMEOUT = 2000;

  static final int FREE_LISTENER = -1;
  static final int STOP_WORKER_THREAD = -3;

  /**
   * Built while the class loads. Its constructor fetches the middleware dispatcher, and custom
   * managers fall back to its factory.
   */
  private static DefaultServerManager manager = new DefaultServerManager();

  /**
   * Only the package constructor sets this, so custom managers leave it null and route connection
   * counts through the singleton.
   */
  JCoMiddleware.Dispatcher middlewareDispatcher = null;
  private DispatcherWorker dispatcherWorker = null;
  private ServerController serverController = null;
  private ServerFactory serverFactory = null;
  private JCoServerThreadStarter runnableStarter = defaultThreadStarter;
  /**
   * The dispatcher calls notifyAll on this after every pass, and the controller waits on it, so
   * the controller runs about once per dispatcher pass.
   */
  private Object monitor = new Object();

  /**
   * Compound operations and snapshots lock the table itself, which is also how
   * DefaultServerManager's two threads and getServerIDs read it consistently.
   */
  static final Hashtable<String, DefaultServer> runningServers = new Hashtable<String, DefaultServer>();

  /**
   * Creates the worker and controller but does not start them; addServer starts their threads on
   * first use.
   */
  DefaultServerManager()
  {
    middlewareDispatcher = JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getDispatcherInterface();
    dispatcherWorker = new DispatcherWorker();
    serverController = new ServerController();
    serverFactory = new DefaultServerFactory();
  }

  /**
   * A null factory falls back to the singleton's factory and a null starter to the default one. No
   * dispatcher, worker or controller is created for this instance.
   */
  private DefaultServerManager(ServerFactory serverFactory, JCoServerThreadStarter runnableStarter)
  {
    if (serverFactory == null)
      this.serverFactory = manager.serverFactory;
    else
      this.serverFactory = serverFactory;

    if (runnableStarter == null)
      this.runnableStarter = defaultThreadStarter;
    else
      this.runnableStarter = runnableStarter;
  }

  /**
   * Creates a custom server manager.
   * @param serverFactory implementation of a custom server factory or null for the
   * default factory.
   * @param runnableStarter implementation of a custom JCoServerThreadStarter or null for the
   * default starter.
   * @return a non default manager
   */
   
  public static DefaultServerManager createCustomServerManager(ServerFactory serverFactory, JCoServerThreadStarter runnableStarter)
  {
    return new DefaultServerManager(serverFactory, runnableStarter);
  }

  /**
   * The key is a concatenation of jco.server.gwhost, jco.server.gwserv and jco.server.progid,
   * separated by '|'.
   */
  static String computeGroupKey(Properties serverProperties)
  {
    // Example: gwhost "host1", gwserv "3300" and progid "PROG" give "host1|3300|PROG"; a missing
    // property is appended as the text "null".
    StringBuilder buffer = new StringBuilder(100);
    buffer.append(serverProperties.getProperty("jco.server.gwhost")).append("|");
    buffer.append(serverProperties.getProperty("jco.server.gwserv")).append("|");
    buffer.append(serverProperties.getProperty("jco.server.progid"));
    return buffer.toString();
  }

  public final JCoServer getServer(Properties serverProperties) throws JCoException 
  {
    return getServer(serverProperties, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final DefaultServer getServer(Properties serverProperties, boolean create) throws JCoException
  {
    // A server already in the table is returned whatever the create flag says. A new server gets
    // its key and this manager's starter here, but it enters the table only through addServer.
    String key = computeGroupKey(serverProperties);
    DefaultServer group;

    synchronized (runningServers)
    {
      group = runningServers.get(key);
      if (group == null)
      {
        if (create)
        {
          group = serverFactory.createServer(serverProperties);
          // A factory that returns null is reported as error 120, with the factory's class name in
          // the message.
          if (group == null)
            throw new JCoRuntimeException(120, "JCO_ERROR_EXTENSION",
                                          serverFactory.getClass().getName() + ".createServer() returns null"); 
          group.setServerKey(key);
          group.setServerThreadStarter(runnableStarter);
        }
        else throw new JCoRuntimeException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
                                           "server group does not exist [key=" + key + "]");
      }
    }

    return group;
  }

  final boolean isAvailable(String serverKey)
  {
    return runningServers.containsKey(serverKey);
  }

  final void addServer(DefaultServer server)
  {

    // Works as put-if-absent, so a second server with an existing key does not replace the first
    // one.
    synchronized (runningServers)
    {
      if (runningServers.get(server.getServerKey()) == null)
      {
        runningServers.put(server.getServerKey(), server);
      }
    }

    // Double-checked start: the outer check avoids the lock once the thread runs. The inner check
    // ensures only one caller creates the thread, and setRunning precedes start so later callers
    // see it running. The singleton's worker is used even on custom managers.
    if (!manager.dispatcherWorker.isRunning())
    {
      synchronized (manager.dispatcherWorker)
      {
        if (!manager.dispatcherWorker.isRunning())
        {
          Thread dispatcherThread = new
              Thread(JCoRuntime.jcoThreadGroup, manager.dispatcherWorker, "JCoDispatcherWorkerThread");
          dispatcherThread.setDaemon(true);
          dispatcherThread.setPriority(Thread.MAX_PRIORITY);
          manager.dispatcherWorker.setRunning();
          dispatcherThread.start();
        }
      }
    }

    // Same double-checked start for the controller thread, which runs as a daemon at default
    // priority.
    if (!manager.serverController.isRunning())
    {
      synchronized (manager.serverController)
      {
        if (!manager.serverController.isRunning())
        {
          Thread controllerThread = new
              Thread(JCoRuntime.jcoThreadGroup, manager.serverController, "JCoServerControllerThread");
          controllerThread.setDaemon(true);
          manager.serverController.setRunning();
          controllerThread.start();
        }
      }
    }
  }

  /**
   * Destroys the server and removes it from the running servers.
   *
   * @param server default server instance
   */
  @Override
  final void releaseServer(JCoServer server)
  {
    try
    {
      // Any JCoServer that is not a DefaultServer fails this cast and is reported as error 131.
      DefaultServer s = (DefaultServer)server;

      // Destroy and removal happen under the table lock, so snapshots taken under that lock never
      // list a destroyed server.
      synchronized (runningServers)
      {
        s.destroy();
        runningServers.remove(s.getServerKey());
      }
    }
    catch (ClassCastException e)
    {
      throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", "Illegal argument in JCoServerFactory.releaseServer() got "
                                    + server.getClass().getName()
                                    +
                                    ". Allowed are only instances created by JCoServerFactory");
    }
  }
 

  public final int getNumServerConnections(Properties serverProperties) throws JCoException
  {
    // Always uses the singleton's middleware dispatcher, because custom managers have none.
    return manager.middlewareDispatcher.getNumServerConnections(serverProperties);
  }

  @Override
  void getMonitoredData(List<MonitoredConnectionData> monitoredData)
  {
    // Copies the servers under the lock and collects data outside it, so slow collection does not
    // block the table.
    List<DefaultServer> servers = new ArrayList<DefaultServer>();

    synchronized (runningServers)
    {
      servers.addAll(runningServers.values());
    }

    Iterator<DefaultServer> it = servers.iterator();

    while (it.hasNext())
    {
      DefaultServer server = it.next();
      server.getMonitoredData(monitoredData);
    }
  }

  /**
   * Uses state as bit flags. stop sets STOPPING but keeps RUNNING, so isRunning stays true until
   * run leaves its loop and writes STOPPED. setRunning overwrites the whole byte and so clears
   * STOPPING.
   */
  private class DispatcherWorker implements Runnable
  {

    final static byte STOPPED = 0x00;
    final static byte RUNNING = 0x01;
    final static byte STOPPING = 0x02;

    private byte state = STOPPED;

    void stop()
    {
      state |= STOPPING;
    }

    void setRunning()
    {
      state = RUNNING;
    }

    boolean isRunning()
    {
      return (state & RUNNING) != 0;
    }

    @Override
    public void run()
    {
      int rc = 0;
      boolean traceGetNextHandle = false;

      ServerConnection serverConnection = null;
      // Throttles the retry trace, which fires only when loopCount is 0. A dispatch resets the
      // counter, and it wraps at 150, so an idle dispatcher traces a retry once per 150 passes.
      short loopCount = 0;

      while (((state & STOPPING) == 0))
      {
        try
        {
          rc = middlewareDispatcher.waitForRequest(LISTENING_TIMEOUT);
          if (Trace.isOn(32))
          {
            // rc 1: a request is waiting to be dispatched
            if (rc == 1)
            {
              Trace.fireTrace(32, new StringBuilder(60).append("[JCoAPI] Dispatcher.waitForRequest(").append(LISTENING_TIMEOUT).append(") = RC_DISPATCH_CALL").toString());
              loopCount = 0;
            }
            else if (loopCount == 0)
            {
              Trace.fireTrace(32, new StringBuilder(60).append("[JCoAPI] Dispatcher.waitForRequest(").append(LISTENING_TIMEOUT).append(") = RC_RETRY_LISTEN").toString());
            }
            loopCount++;
            if (loopCount >= 150)
              loopCount = 0;
          }

          // Read once per pass, not once per connection.
          traceGetNextHandle = Trace.isOn(128);
          
          // Drains every pending connection. A null from getNextListener sets rc to 0 and ends the
          // loop, and the inner catch keeps one failing dispatch from stopping the rest.
          while (rc == 1)
          {
            serverConnection = middlewareDispatcher.getNextListener();
          
            try
            {
            
              if (traceGetNextHandle)
              {
                if (serverConnection != null)
                  Trace.fireTrace(128,
                                 new StringBuilder(150).append("[JCoAPI] Dispatcher.getNextListener() = handle [").append(serverConnection.getConnectionHandle()).append("] for server ").append(
                                     serverConnection.serverGroup.getServerName()).append(" [").append(serverConnection.serverGroup.getServerKey()).append(']').toString());
                else
                  Trace.fireTrace(128, "[JCoAPI] Dispatcher.getNextListener() = null");
              }
              
              if (serverConnection != null)
              {
                // The server is looked up again by key, so a connection whose server has been
                // released is only traced critically and not dispatched.
                DefaultServer server = runningServers.get(serverConnection.serverGroup.getServerKey());
                if (server != null)
                {
                  server.dispatch(serverConnection);
                }
                else
                {
                  Trace.fireTraceCritical(new StringBuilder(180).
                  append("[JCoAPI] Incoming call on handle [").
                  append(serverConnection.getConnectionHandle()).
                  append("] cannot be dispatched because the targeted server ").
                  append(serverConnection.serverGroup.getServerName()).
                  append(" [").append(serverConnection.serverGroup.getServerKey()).
                  append("] was not found").toString());
                }
              }
              else
              {
                rc = 0;
              }
            }
            catch (Throwable t)
            {
              Trace.fireTraceCritical("[JCoAPI] caught Throwable in DispatcherWorker.run() while trying to dispatch a request", t);
            }
          }

          // Snapshot under the lock so processQueuedRequests runs without holding the table.
          DefaultServer[] servers;

          synchronized(runningServers)
          {
            servers = runningServers.values().toArray(new DefaultServer[runningServers.size()]);
          }

          for (int i = 0; i < servers.length; i++)
          {
            servers[i].processQueuedRequests();
          }

          // Wakes the controller after each pass, even when nothing was dispatched.
          synchronized(monitor)
          {
            monitor.notifyAll();
          }
        }
        catch (Throwable t)
        {
          // Catching Throwable keeps the thread alive, and a failure while tracing is ignored for
          // the same reason.
          try
          {
            Trace.fireTraceCritical("[JCoAPI] caught Throwable in DispatcherWorker.run()", t);
          }
          catch (Throwable tsec) { }
        }
      }
      // STOPPED is written only after the loop exits, which is when isRunning first turns false.
      state = STOPPED;
    }
  }

  /**
   * Uses the same state bits as the dispatcher. Each loop adjusts every server once and then waits
   * for the dispatcher's next notifyAll. The first adjustment runs right at start, and a stop
   * request is seen only after the next wake-up.
   */
  private class ServerController implements Runnable
  {

    final static byte STOPPED = 0x00;
    final static byte RUNNING = 0x01;
    final static byte STOPPING = 0x02;

    private byte state = STOPPED;

    void stop()
    {
      state |= STOPPING;
    }

    void setRunning()
    {
      state = RUNNING;
    }

    boolean isRunning()
    {
      return (state & RUNNING) != 0;
    }

    @Override
    public void run()
    {
      while (((state & STOPPING) == 0))
      {
        try
        {
          DefaultServer[] servers;

          synchronized(runningServers)
          {
            servers = runningServers.values().toArray(new DefaultServer[runningServers.size()]);
          }

          for (int i = 0; i < servers.length; i++)
          {
            servers[i].adjustConnectionCount();
          }

          synchronized(monitor)
          {
            // Object.wait needs the monitor held. An interrupt lands in the catch below and the
            // loop goes on.
            monitor.wait();
          }
        }
        catch (Throwable t)
        {
          try
          {
            Trace.fireTraceCritical("[JCoAPI] caught Throwable in ServerController.run()", t);
          }
          catch (Throwable tsec) { }
        }
      }
      state = STOPPED;
    }
  }

  /**
   * Builds a plain DefaultServer from the properties; getServer then sets its key and starter.
   */
  private class DefaultServerFactory implements ServerFactory
  {

    @Override
    public DefaultServer createServer(Properties serverProperties) throws JCoException
    {
      return new DefaultServer(serverProperties);
    }
  }

  /**
   * The counter is shared by all instances, so threads are named JCoServerThread-1, -2 and so on.
   * Non-daemon threads keep the JVM running while servers work.
   */
  private static class DefaultRunnableStarter implements JCoServerThreadStarter
  {
    private static AtomicInteger threadNumber = new AtomicInteger(0);

    @Override
    public void start(JCoServerRunnable starter) throws Exception 
    {
      Thread thread = new Thread(JCoRuntime.jcoThreadGroup, starter, "JCoServerThread-"+threadNumber.incrementAndGet());
      thread.setDaemon(false);
      thread.start();
    }
  }

  final List<String> getServerIDs()
  {
    ArrayList list = null;
    synchronized (runningServers)
    {
      // Copy taken under the lock, so later additions or removals do not change the returned list.
      list = new ArrayList<String>(runningServers.keySet());
    }
    return list;
  }

  final JCoServerMonitor getServerMonitor(String serverID)
  {
    // An unknown ID throws error 131 instead of returning null.
    DefaultServer srv = runningServers.get(serverID);

    if (srv != null)
        return srv.getMonitor();

    else throw new JCoRuntimeException(131,
                                       "JCO_ERROR_ILLEGAL_ARGUMENT",
                                       new StringBuilder("Server with the ID ").append(serverID).append(" is not available.").toString());
  }

}
