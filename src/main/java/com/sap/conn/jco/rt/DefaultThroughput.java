package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.util.FastStringBuffer;

/**
 * This is the default implementation of the interface
 * <code>JCoThroughput</code>.
 */
public class DefaultThroughput implements JCoThroughput, Cloneable
{

  /**
   * All counters are primitives, so the field-by-field copy is a complete snapshot, taken while
   * holding this object's lock.
   */
  @Override
  public synchronized Object clone()
  {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      return null;
    }
  }
  
  /**
   * Platform line separator, not a fixed CR LF, so toString line endings vary by system.
   */
  private static final String CRLF = System.getProperty("line.separator");

  /**
   *  Number of RFC calls
   */
  protected long num_calls;
  /**
   *  Time for marshalling in ms
   */
  protected long time_marshall;
  /**
   *  Time for unmarshalling in ms
   */
  protected long time_unmarshall;
  /**
   *  Time for middleware calls in ms
   */
  protected long time_middleware;
  /**
   *  Time for handling requests in ms
   */
  protected long time_handle_request;
  /**
   *  Total time in ms
   */
  protected long time_total;
  /**
   *  Number of sent bytes
   */
  protected long num_sent_bytes;
  /**
   *  Number of received bytes
   */
  protected long num_received_bytes;
  /**
   *  Size of IMPORT parameters
   */
  protected int num_import_bytes;
  /**
   *  Size of EXPORT parameters
   */
  protected int num_export_bytes;
  /**
   *  Size of IMPORT parameter metadata
   */
  protected int num_import_meta_bytes;
  /**
   *  Size of EXPORT parameter metadata
   */
  protected int num_export_meta_bytes;


  /**
   * Resets counters
   */
  @Override
  public final void reset()
  {
    // Clears the call count, times and byte totals. The four parameter size fields keep their
    // values.
    num_calls = 0;
    time_marshall = 0;
    time_unmarshall = 0;
    time_middleware = 0;
    time_handle_request = 0;
    time_total = 0;
    num_sent_bytes = 0;
    num_received_bytes = 0;
  }

  /**
   *  Gets number of calls
   *
   * @return    number of calls
   */
  @Override
  public final long getNumCalls()
  {
    return num_calls;
  }

  /**
   *  Gets time spent for marshalling
   *
   * @return   time spent for marshalling
   */
  @Override
  public final long getMarshallTime()
  {
    return time_marshall;
  }

  /**
   *  Gets time spent for unmarshalling
   *
   * @return   time spent for unmarshalling
   */
  @Override
  public final long getUnmarshallTime()
  {
    return time_unmarshall;
  }

  /**
   *  Gets time spent for middleware calls.
   *
   * @return   time spent for middleware calls.
   */
  @Override
  public final long getMiddlewareTime()
  {
    return time_middleware;
  }
  
  /**
   *  Gets time spent for handling requests.
   * @return   time spent for handling requests.
   */
  @Override
  public final long getHandleRequestTime()
  {
    return time_handle_request;
  }
  
  /**
   *  Gets total elapsed time
   *
   * @return   the total elapsed time
   */
  @Override
  public final long getTotalTime()
  {
    return time_total;
  }

  /**
   *  Returns the bytes sent
   *
   * @return   the bytes sent
   */
  @Override
  public final long getNumSentBytes()
  {
    return num_sent_bytes;
  }

  /**
   *  Returns the bytes received
   *
   * @return   the bytes received
   */
  @Override
  public final long getNumReceivedBytes()
  {
    return num_received_bytes;
  }

  @Override
  public String toString()
  {
    // Labels are padded to one width so the values line up in a column. The parameter size fields
    // are not printed.
    FastStringBuffer sb = new FastStringBuffer(200);
    sb.append("No. of calls:                   ").append(num_calls).append(CRLF);
    sb.append("No. of bytes sent:              ").append(num_sent_bytes).append(CRLF);
    sb.append("No. of bytes received:          ").append(num_received_bytes).append(CRLF);
    sb.append("Time for marshalling (ms):      ").append(time_marshall).append(CRLF);
    sb.append("Time for unmarshalling (ms):    ").append(time_unmarshall).append(CRLF);
    sb.append("Time for middleware calls (ms): ").append(time_middleware).append(CRLF);
    sb.append("Time for handling request (ms): ").append(time_handle_request).append(CRLF);
    sb.append("Total elapsed time (ms):        ").append(time_total).append(CRLF);
    return sb.toString();
  }
}
