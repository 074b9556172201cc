package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoConnectionMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of <code>JCoConnectionMonitor</code>
 */
public class ConnectionMonitor extends JCoConnectionMonitor 
{
  /**
   * Guards collecting and the handoff of monitoredData. externalGroups is guarded by
   * ConnectionMonitor.class instead, which is shared by all instances.
   */
  private Object mutex = new Object();
  private boolean collecting = false;
  private Map<String, List<AbstractConnection>> externalGroups = 
    new HashMap<String, List<AbstractConnection>>(3);
  private List<MonitoredConnectionData> monitoredData = 
    new ArrayList<MonitoredConnectionData>();

  /**
   * Empty default constructor.
   * This prevents creating an instance by an other class then JCo.
   */
  ConnectionMonitor()
  {

  }

  /**
   * Collects the monitored data from the ConnectionManager, the server
   * factory and the registered external groups. If another thread is
   * already collecting, waits for it and returns its result.
   * @return a list of <code>MonitoredConnectionData</code>. Returns empty 
   *         list if no connection exist.
   */
  @Override
  protected List<? extends JCoConnectionData> getConnsData() 
  {
    // intercept the first caller and block all others, until the
    // data is collected
    synchronized(mutex)
    {
      // If the status is collecting, the caller has to wait until the
      // collect is finished.
      if(collecting)
      {
        // Monitored data is currently being collected by another thread, so wait.
        try
        {
          // This is a single wait. On wake-up the caller returns whatever monitoredData holds at
          // that moment, which is the collector's list once notifyAll has run.
          mutex.wait();
        }
        catch(InterruptedException ex)
        {
          // An interrupted waiter fails with an unchecked exception and returns no data.
          throw new RuntimeException("operation was interrupted",ex);
        }

        if (Trace.isOn(128, true))
        {
          StringBuilder msg = new StringBuilder("[JCoAPI] ConnectionMonitor ");
          msg.append("reports ").append(monitoredData.size()).
            append(" connections. Data was collected by an other thread.");
          Trace.fireTrace(128, msg.toString());
        }
        return monitoredData;
      }
      // Getting here we are the first caller. In order to prevent
      // all other callers from interrupting, the status is set to collecting.
      // At work we can exit from synchronized block and prevent blocking 
      // other threads.
      collecting = true;
    }

    // Collection happens outside the mutex into a fresh list, so waiters only ever see a complete
    // list swapped in whole.
    List<MonitoredConnectionData> monitoredDataTmp = 
      new ArrayList<MonitoredConnectionData>();
    // O.K. seems that we were the first caller. 
    // Lets travel along all connection containers
    RuntimeException exception = null;
    try 
    {
      // get data from client connections
      ConnectionManager.getConnectionManager().
        getMonitoredData(monitoredDataTmp);
      // get server data
      JCoRuntimeFactory.getRuntime().
        getJCoServerFactoryInstance().getMonitoredData(monitoredDataTmp);
      // get external data
      if (externalGroups.isEmpty() == false)
      {
        Iterator<String> groupsIt = null;
        // Group names are copied under the lock. Each group's members are copied under the lock as
        // the group is visited, so a group unregistered in between is skipped. getMonitoredData on
        // the connections then runs without the lock.
        Collection<String> groupNames = new  ArrayList<String>();
        synchronized (ConnectionMonitor.class)
        {
          groupNames.addAll(externalGroups.keySet());
        }
        groupsIt = groupNames.iterator();
        List<AbstractConnection> groupCopy = new  ArrayList<AbstractConnection>();
        while(groupsIt.hasNext())
        {
          groupCopy.clear();
          String groupName;
          synchronized (ConnectionMonitor.class)
          {
            groupName = groupsIt.next();
            List<AbstractConnection> group = externalGroups.get(groupName);
            if (group == null) // group was unregistered by other thread.
              continue;
            groupCopy.addAll(group);
          }
          Iterator<AbstractConnection> connIt = groupCopy.iterator();
          while (connIt.hasNext())
          {
            AbstractConnection conn = connIt.next();
            MonitoredConnectionData mcd = conn.getMonitoredData();
            mcd.group = groupName;
            monitoredDataTmp.add(mcd);
          }        
        }
      }
    }
    catch(RuntimeException exc)
    {
      // The exception is held rather than thrown, so the collecting flag is always reset and
      // waiters are woken.
      exception = exc;
    }
    finally
    {
      try
      {
        // Failures are traced at level 4 and successful results at level 128.
        int traceLevel = exception == null ? 128 : 4;
        if (Trace.isOn(traceLevel, true))
        {
          StringBuilder msg = new StringBuilder("[JCoAPI] ConnectionMonitor ");
          if (exception != null)
            msg.append("thrown exception ").append(exception.toString());
          else
            msg.append("reports ").append(monitoredDataTmp.size()).
              append(" connections.");
          Trace.fireTrace(traceLevel, msg.toString(), exception);
        }
      }
      catch (RuntimeException excInFinally)
      {
        // ignore
      }
      finally
      {
        // unset the collecting. All other threads
        // will wake up and return the newly collected data.
        synchronized(mutex)
        {
          // The list is published even after a failure. Waiters then get the partial list without
          // the error, and only the collecting thread throws.
          monitoredData = monitoredDataTmp;
          collecting = false;          
          mutex.notifyAll();
        }
      }
    }
    // problem in collection happens: throw exception
    if (exception != null)
    {
      throw new JCoRuntimeException(108,
          "JCO_ERROR_INTERNAL",
          "Unable to collect monitoring data, caused by " + 
          exception.toString(), exception);    
    }
    return monitoredData;
  }

  /**
   * Groups are created on demand. The same connection added twice is listed twice, and each
   * unregister removes one occurrence.
   */
  void internalRegisterConnection(String groupName, AbstractConnection conn)
  {
    synchronized (ConnectionMonitor.class)
    {
      List<AbstractConnection> group = externalGroups.get(groupName);
      if (group == null)
      {
        group =  new  ArrayList<AbstractConnection>();
        externalGroups.put(groupName, group);
      }
      group.add(conn);
    }
  }

  /**
   * Registers a Connection to be monitored in the given group.
   * Nothing happens if the JCoConnectionMonitor is not available
   * @param groupName the name of the group. Must not be null
   * @param conn The connection to be monitored. Must not be null;
   */
  public static void registerConnection(String groupName, AbstractConnection conn)
  {
    // Registration is silently skipped when the runtime has no monitor.
    ConnectionMonitor monitor = 
      JCoRuntimeFactory.getRuntime().getConnectionMonitor();
    if (monitor != null)
      monitor.internalRegisterConnection(groupName, conn);
  }
  
  void internalUnregisterConnection(String groupName, AbstractConnection conn)
  {
    boolean notRemoved;
    boolean removed = false;
    List<AbstractConnection> group = null;
    synchronized (ConnectionMonitor.class)
    {
      group = externalGroups.get(groupName);
      if (group != null)
      {
        removed = group.remove(conn);
        if (group.isEmpty())
        {
          // Empty groups are dropped, so the map holds only groups with members.
          externalGroups.remove(groupName);
        }
      }
      notRemoved = !removed;
    }
    if (notRemoved & Trace.isOn(4))
    {
      StringBuilder sb = new StringBuilder(200);
      sb.append("[JCoAPI] ConnectionMonitor unable to unregister the client ");
      sb.append(System.identityHashCode(conn));
      sb.append(" by the group ");
      sb.append(groupName);
      sb.append(", because the ");
      sb.append(group == null ? "client" : "group");
      sb.append(" is not available");
      Trace.fireTrace(4, sb.toString());
    }
  }

  /**
   * Unregisters a connection from observation, so monitoring is finished for this connection
   * Nothing happens if the JCoConnectionMonitor is not available.
   * @param groupName the name of the group.
   * @param conn The connection to be made free of observation, so that
   *        the GC is able to remove the instance.
   */
  public static void unregisterConnection(String groupName, AbstractConnection conn)
  {
    ConnectionMonitor monitor = 
      JCoRuntimeFactory.getRuntime().getConnectionMonitor();
    if (monitor != null)
      monitor.internalUnregisterConnection(groupName, conn);
  }
}
