// Stand-in for the kernel's VMC local channel behind VmcRfcDriver's natives: channels between the VM and the in-process ABAP system.
package standin.kernel;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The driver's administration area holds the channel number in its first four bytes. Opening
 * asks the registered LocalSystem for a session; accepting waits for a call of the ABAP system.
 */
public final class Vmc {

  private static volatile LocalSystem system;
  private static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
  private static final AtomicInteger counter = new AtomicInteger();
  private static final SynchronousQueue<Channel> calls = new SynchronousQueue<Channel>();

  private Vmc() {
  }

  /** Registers the in-process ABAP system that serves the VM's client channels (null removes it). */
  public static void register(LocalSystem localSystem) {
    system = localSystem;
  }

  /**
   * For the ABAP system: a call into a Java server of the VM. Returns the channel once a server
   * accepts it, or null when none accepts within timeoutMillis. trace asks the server to trace.
   */
  public static Channel call(boolean trace, long timeoutMillis) throws InterruptedException {
    Channel channel = new Channel(null, trace);
    return calls.offer(channel, timeoutMillis, TimeUnit.MILLISECONDS) ? channel : null;
  }

  private static int number(byte[] adm) {
    return ByteBuffer.wrap(adm).getInt();
  }

  static int nativeVmcRfcInit(byte[] adm) {
    Arrays.fill(adm, (byte) 0);
    return 0;
  }

  static int nativeVmcRfcInitComm(byte[] adm, boolean accepted) {
    Channel channel;
    if (accepted) {
      try {
        channel = calls.take();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return 1;
      }
    } else {
      LocalSystem local = system;
      LocalSystem.Session session = local == null ? null : local.open();
      if (session == null) {
        return 1;
      }
      channel = new Channel(session, false);
    }
    int n = counter.incrementAndGet();
    channels.put(n, channel);
    ByteBuffer.wrap(adm).putInt(n);
    return 0;
  }

  static int nativeVmcRfcClose(byte[] adm) {
    return end(adm, false);
  }

  static int nativeVmcRfcAbort(byte[] adm) {
    return end(adm, true);
  }

  private static int end(byte[] adm, boolean abort) {
    Channel channel = channels.remove(number(adm));
    if (channel == null) {
      return 1;
    }
    channel.end(abort);
    return 0;
  }

  static int nativeVmcRfcread(byte[] buffer, int bufferSize, int[] bytesRead, int[] trace, byte[] adm) {
    Channel channel = channels.get(number(adm));
    return channel == null ? 29 : channel.read(buffer, bufferSize, bytesRead, trace);
  }

  static int nativeVmcRfcwrite(byte[] buffer, int bufferSize, byte[] adm, boolean last, int[] recv) {
    Channel channel = channels.get(number(adm));
    return channel == null ? 29 : channel.write(buffer, bufferSize, last, recv);
  }
}
