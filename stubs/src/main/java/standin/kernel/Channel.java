// Stand-in for one VMC local channel between the VM and the in-process ABAP system.
package standin.kernel;

import java.io.ByteArrayOutputStream;

/**
 * A channel is half duplex. The VM writes a message in packets; its last packet hands it over.
 * On a client channel the ABAP system's session serves it at once, and the answer starts in the
 * very buffer that the last write was given; the rest comes with the following reads. On a call
 * into a Java server the ABAP system hands a message over with exchange, which waits for the
 * server's answer, and ends its call with close.
 */
public final class Channel {

  private final LocalSystem.Session session;
  private final boolean trace;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /** The message for the VM and how much of it is read. */
  private byte[] in;
  private int inPos;
  /** The VM's answer for the ABAP system's exchange. */
  private byte[] answer;
  private boolean closed;

  Channel(LocalSystem.Session session, boolean trace) {
    this.session = session;
    this.trace = trace;
  }

  /** Hands a complete message to the Java server and returns its complete answer, or null once the VM closed the channel. */
  public synchronized byte[] exchange(byte[] message) throws InterruptedException {
    in = message;
    inPos = 0;
    notifyAll();
    while (answer == null && !closed) {
      wait();
    }
    byte[] result = answer;
    answer = null;
    return result;
  }

  /** Ends the ABAP system's call: the Java server's next read finds the channel closed. */
  public synchronized void close() {
    closed = true;
    notifyAll();
  }

  synchronized int write(byte[] buffer, int size, boolean last, int[] recv) {
    if (closed) {
      return 29;
    }
    out.write(buffer, 0, size);
    if (last) {
      byte[] message = out.toByteArray();
      out.reset();
      if (session == null) {
        answer = message;
        notifyAll();
      } else {
        in = session.serve(message);
        inPos = 0;
        recv[0] = take(buffer, buffer.length);
      }
    }
    return 0;
  }

  /** Returns 29 when no message for the VM is left (a client channel) or will come (closed). */
  synchronized int read(byte[] buffer, int size, int[] got, int[] traceFlag) {
    try {
      while (in == null && session == null && !closed) {
        wait();
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    if (in == null) {
      return 29;
    }
    got[0] = take(buffer, size);
    if (trace) {
      traceFlag[0] = 1;
    }
    return 0;
  }

  /** The VM closed or aborted the channel. */
  void end(boolean abort) {
    synchronized (this) {
      closed = true;
      notifyAll();
    }
    if (session != null) {
      session.close(abort);
    }
  }

  private int take(byte[] buffer, int size) {
    int n = Math.min(in.length - inPos, Math.min(size, buffer.length));
    System.arraycopy(in, inPos, buffer, 0, n);
    inPos += n;
    if (inPos == in.length) {
      in = null;
    }
    return n;
  }
}
