/*
 * Leases client connections under the shared mutex. getClient counts a slot as used, waiting on
 * mutex while the peak is reached, then reuses the most recently released idle connection or
 * clones the master, and connects outside the lock. releaseClient resets a leased connection and
 * either parks it in the idle list or closes it, then wakes the waiters. A daemon timer shared by
 * all pools runs checkForTimeout while idle connections exist. Disconnects always happen after
 * mutex is released.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>The default client pool for remote destinations. Up to jco.destination.peak_limit connections
 * are leased at the same time; up to jco.destination.pool_capacity released connections stay open
 * for reuse and are closed once they have been idle for jco.destination.expiration_time ms, which is
 * checked every jco.destination.expiration_check_period ms. A caller that finds all connections
 * leased waits up to jco.destination.max_get_client_time ms for one.</p>
 */
public class PoolingFactory extends ClientFactory {

  // an open connection that waits in the pool, and since when
  private static final class Idle {
    final ClientConnection conn;
    final long since;
    Idle(ClientConnection conn, long since) { this.conn = conn; this.since = since; }
  }

  // one daemon thread runs the expiration checks of all pools
  private static Timer expirationTimer = null;

  private int peakLimit;
  private int capacity;
  private long expirationTime;
  private long expirationCheckPeriod;

  // idle connections, the oldest first; guarded by mutex
  private final List<Idle> idle = new ArrayList<Idle>();
  /**
   * Non-null only while a periodic check is scheduled for this pool; cancelExpiration nulls it so
   * a later scheduleExpiration can schedule a fresh task.
   */
  private TimerTask expirationTask = null;
  /**
   * Counts the threads blocked in getClient; it is only reported in trace output.
   */
  private int numWaiting = 0;

  public PoolingFactory(InternalDestination destination, boolean forRepository) {
    super(destination, forRepository);
    // new connections are clones of the master, which itself is never connected
    master = new ClientConnection(destination);
    readSettings(destination);
  }

  private void readSettings(InternalDestination dest) {
    synchronized (mutex) {
      peakLimit = dest.getPeakLimit();
      capacity = dest.getPoolCapacity();
      expirationTime = dest.getExpirationTime();
      expirationCheckPeriod = dest.getExpirationCheckPeriod();
      // Cancelling and rescheduling makes a changed check period or expiration time apply to
      // connections that are already idle.
      cancelExpiration();
      if (!idle.isEmpty())
        scheduleExpiration();
    }
  }

  void updateDestination(InternalDestination dest) {
    super.updateDestination(dest);
    readSettings(dest);
  }

  /**
   * Opens the first connection to surface errors early and to take the attributes; the
   * connection then stays in the pool.
   */
  protected void init(InternalDestination dest) throws JCoException {
    getAttributes();
  }

  protected ClientConnection getClient() throws JCoException {
    if (Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] PoolingFactory.getClient() on pool ").append(destinationId).toString());
    ClientConnection client = null;
    synchronized (mutex) {
      // all connections leased: wait for a release, at most maxGetClientTime ms in total
      if (getNumUsed() >= peakLimit && maxGetClientTime > 0) {
        if (Trace.isOn(4))
          Trace.fireTrace(4, new StringBuilder(140).append("[JCoAPI] PoolingFactory.getClient(): No connection available [pool size: ").append(getCurrentPoolSize())
              .append(", peak limit: ").append(peakLimit).append(", waiting threads: ").append(numWaiting).append(", currently used: ")
              .append(getNumUsed()).append(']').toString());
        long duration = maxGetClientTime;
        numWaiting++;
        try {
          while (getNumUsed() >= peakLimit && duration > 0) {
            long t0 = System.currentTimeMillis();
            mutex.wait(duration);
            // The remaining time is recomputed because wait can return early, through another
            // thread's notifyAll or spuriously: with 5000 ms allowed and a wake after 1200 ms
            // while still full, the next wait is 3800 ms.
            duration -= System.currentTimeMillis() - t0;
          }
        }
        catch (InterruptedException ex) {
          if (Trace.isOn(2))
            Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory.getClient(): wait(").append(duration).append(") caused ").append(ex.toString()).toString());
          // The interrupt becomes a JCO_ERROR_RESOURCE with the InterruptedException as cause; the
          // finally block still decrements numWaiting.
          throw new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", ex.toString(), ex);
        }
        finally {
          numWaiting--;
        }
      }
      if (getNumUsed() < peakLimit) {
        // the connection released last is reused first, so the others can expire
        if (!idle.isEmpty()) {
          // Taking from the end reuses the newest entry, leaving the older ones at the front to
          // reach expirationTime.
          client = idle.remove(idle.size() - 1).conn;
          if (idle.isEmpty())
            cancelExpiration();
        }
        else {
          client = master.clone();
          client.pool = this;
        }
        // The slot is counted as used before the lock is released, so concurrent callers already
        // see it taken while this thread connects.
        allocate(client);
        setMaxUsed(getNumUsed());
      }
    }
    // A null client means the pool was still at peakLimit after waiting, or immediately when
    // waiting is disabled.
    if (client == null) {
      String msg = new StringBuilder(250).append("Connection pool ").append(destinationId).append(" is exhausted. ")
          .append("The current pool size peak limit is ").append(peakLimit).append(" connections.").append(JCoRuntime.CRLF)
          .append(describeAllocatedClients(allocated)).toString();
      JCoException ex = new JCoException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", msg);
      if (Trace.isOn(2))
        Trace.fireTrace(2, new StringBuilder(msg.length() + 132).append("[JCoAPI] PoolingFactory.getClient(): No clients available. Throwing ")
            .append(ex.toString()).toString());
      throw ex;
    }
    try {
      // a pooled connection the middleware reports as dead is opened anew
      if (client.isValid() && !client.middleware.isAlive(client))
        client.disconnect(true);
      // Connecting outside mutex lets other threads lease and release while a slow logon is in
      // progress.
      if ((client.state & ClientConnection.STATE_CONNECTED) == 0) // not connected
        client.connect();
    }
    catch (JCoException ex) {
      // A failed connect frees the slot and wakes the waiters, which would otherwise sit out their
      // timeout.
      synchronized (mutex) {
        deallocate(client);
        mutex.notifyAll();
      }
      if (Trace.isOn(2))
        Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory.getClient(): ").append(ex.toString()).toString());
      throw ex;
    }
    // The flag is set only after a successful connect; releaseClient returns early for clients
    // without it.
    client.state |= ClientConnection.STATE_LEASED; // mark as used, now the client can be returned
    if (Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(75).append("[JCoAPI] PoolingFactory.getClient() returns handle [").append(client.getConnectionHandle())
          .append('/').append(client.getConversationID()).append(']').toString());
    return client;
  }

  /**
   * Puts a connection back into the pool. It stays open, with the partner's user context reset,
   * while the pool holds fewer than capacity idle connections, else it is closed.
   */
  protected void releaseClient(ClientConnection client) throws JCoException {
    if (Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(220).append("[JCoAPI] PoolingFactory.releaseClient() handle [")
          .append((client != null ? Long.valueOf(client.getConnectionHandle()) : "null")).append('/')
          .append((client != null ? client.getConversationID() : "null")).append("] into pool ")
          .append(destinationId).append(" [pool size: ").append(getCurrentPoolSize())
          .append(", peak limit: ").append(peakLimit)
          .append(", waiting threads: ").append(numWaiting)
          .append(", currently used: ").append(getNumUsed()).append(']').toString());
    if (client == null)
      return;
    // The reset runs before mutex is taken, so it never blocks the other threads using the pool.
    if ((client.state & ClientConnection.STATE_LEASED) != 0 && client.isValid())
      client.middleware.reset(client);
    boolean close;
    synchronized (mutex) {
      // Ignore clients that are not marked as used
      if ((client.state & ClientConnection.STATE_LEASED) == 0)
        return;
      client.state &= ~ClientConnection.STATE_LEASED;
      deallocate(client);
      // With capacity 2 and two idle entries, a third released connection is closed; an invalid
      // one is always closed.
      close = idle.size() >= capacity || !client.isValid();
      if (!close) {
        idle.add(new Idle(client, System.currentTimeMillis()));
        scheduleExpiration();
      }
      // Waiters are woken whether the connection is kept or closed, because deallocate freed a
      // slot either way.
      mutex.notifyAll();
    }
    if (close)
      client.disconnect(true);
  }

  protected void clear() {
    List<Idle> closing;
    synchronized (mutex) {
      // The list is copied and emptied under the lock so the slow disconnects below run outside
      // it.
      closing = new ArrayList<Idle>(idle);
      idle.clear();
      cancelExpiration();
    }
    close(closing);
  }

  /**
   * Closes the idle connections that have been unused for expirationTime ms.
   */
  protected void checkForTimeout() {
    List<Idle> expired = new ArrayList<Idle>();
    synchronized (mutex) {
      long now = System.currentTimeMillis();
      for (Iterator<Idle> it = idle.iterator(); it.hasNext();) {
        Idle entry = it.next();
        // Entries are appended in release order; with expirationTime 60000, a connection released
        // at time 0 is closed by the first check at or after 60000.
        if (now - entry.since >= expirationTime) {
          expired.add(entry);
          it.remove();
        }
      }
      // The task is stopped once nothing is idle; the next release schedules it again.
      if (idle.isEmpty())
        cancelExpiration();
    }
    if (!expired.isEmpty() && Trace.isOn(8))
      Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] PoolingFactory.checkForTimeout() closes ").append(expired.size())
          .append(" expired connections of pool ").append(destinationId).toString());
    close(expired);
  }

  private void close(List<Idle> connections) {
    for (Idle entry : connections) {
      try {
        entry.conn.disconnect(true);
      }
      catch (Exception ex) {
        if (Trace.isOn(2))
          Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory: closing a connection of pool ").append(destinationId)
              .append(" caused ").append(ex.toString()).toString());
      }
    }
  }

  // called while holding mutex; checks run only while idle connections exist
  private void scheduleExpiration() {
    // If either setting is 0 or less, no task is ever scheduled and idle connections stay open
    // until clear or reuse.
    if (expirationTask != null || expirationTime <= 0 || expirationCheckPeriod <= 0)
      return;
    // The timer is static and created lazily under the class lock; as a daemon thread it does not
    // keep the JVM alive.
    synchronized (PoolingFactory.class) {
      if (expirationTimer == null)
        expirationTimer = new Timer("JCoPoolExpirationTimer", true);
    }
    expirationTask = new TimerTask() {
      public void run() { checkForTimeout(); }
    };
    // The first check runs one period after scheduling and then repeats every period.
    expirationTimer.schedule(expirationTask, expirationCheckPeriod, expirationCheckPeriod);
  }

  // called while holding mutex
  private void cancelExpiration() {
    if (expirationTask != null) {
      expirationTask.cancel();
      expirationTask = null;
    }
  }

  void getMonitoredData(List<MonitoredConnectionData> list) {
    super.getMonitoredData(list);
    List<Idle> pooled;
    synchronized (mutex) {
      // The idle list is copied under the lock, and each entry's data is then taken outside it.
      pooled = new ArrayList<Idle>(idle);
    }
    for (Idle entry : pooled)
      list.add(entry.conn.getMonitoredData());
  }

  /**
   * @return the number of open connections, leased and idle
   */
  public int getCurrentPoolSize() {
    synchronized (mutex) {
      // Both counts are read under mutex so a concurrent lease or release cannot be counted twice
      // or missed.
      return getNumUsed() + idle.size();
    }
  }
}
