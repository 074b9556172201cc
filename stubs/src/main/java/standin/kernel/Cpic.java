// Stand-in for the kernel's CPIC layer behind ThCpicDriver's natives: conversations over TCP, version, UUID and error texts.
package standin.kernel;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Settings;

/**
 * Conversations are TCP connections carrying frames: a kind byte, a 4-byte big-endian length and
 * the data. 'O' opens (UTF-8 lines name=value, sent by the side that starts), 'R' answers the open
 * (4-byte CPIC code, then an UTF-8 text; 0 accepts), 'D' is data after which the sender keeps the
 * turn, 'S' data that passes the turn to the partner, 'E' data that ends the conversation normally,
 * 'A' an abort (UTF-8 reason). A side holds back the data it sent last, so the partner gets it
 * together with the turn or the end, as a CPIC receive does; before an abort it sends it as 'D'.
 * <p>
 * An outgoing conversation connects to gwhost/gwserv, else to lu with the service of tp: a number
 * is a port, sapdpNN is 32NN, sapgwNN 33NN and sapgwNNs 48NN; of a route string /H/.../H/host only
 * the last host counts. Its open lines are type, lu, tp, destination, trace=X when traced and with
 * SNC snc_partnername and snc_qop; for type R, tp is the registered program the gateway routes to.
 * Incoming conversations arrive on the loopback port of the setting standin.kernel.accept_port;
 * their open lines are the name/value pairs that the accept hands to the driver, and their first
 * data starts with the communication header unless they send conn_head_scipped=Y.
 */
final class Cpic {

  static final int ALLOCATE_FAILURE_NO_RETRY = 1;
  static final int ALLOCATE_FAILURE_RETRY = 2;
  static final int TP_NOT_RECOGNIZED = 9;
  static final int DEALLOCATED_ABEND = 17;
  static final int DEALLOCATED_NORMAL = 18;
  static final int PARAMETER_ERROR = 19;
  static final int PRODUCT_SPECIFIC_ERROR = 20;
  static final int PROGRAM_STATE_CHECK = 25;
  static final int RESOURCE_FAILURE_NO_RETRY = 26;
  static final int TIMEOUT = 10001;

  private static final Map<String, Conversation> conversations = new ConcurrentHashMap<String, Conversation>();
  private static final AtomicInteger counter = new AtomicInteger();
  private static final ThreadLocal<String> lastError = new ThreadLocal<String>();
  /** The conversation this thread accepted last, until its context info is cleared. */
  private static final ThreadLocal<Conversation> context = new ThreadLocal<Conversation>();
  private static ServerSocket acceptor;

  private Cpic() {
  }

  static int error(int rc, String text) {
    lastError.set(text);
    return rc;
  }

  static void remove(String id) {
    conversations.remove(id);
  }

  private static Conversation find(byte[] convId) {
    return conversations.get(new String(convId, 0, 8, StandardCharsets.ISO_8859_1));
  }

  private static String newId(byte[] convId) {
    String id = String.format("%08d", counter.incrementAndGet() % 100000000);
    System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, convId, 0, 8);
    return id;
  }

  static int port(String service) {
    if (service == null) {
      return -1;
    }
    if (service.matches("\\d{1,5}")) {
      return Integer.parseInt(service);
    }
    if (!service.matches("sapdp\\d\\d|sapgw\\d\\ds?")) {
      return -1;
    }
    int base = service.endsWith("s") ? 4800 : service.startsWith("sapgw") ? 3300 : 3200;
    return base + Integer.parseInt(service.substring(5, 7));
  }

  static int nativeThSAPOCMINIT(byte[] convId, int saprc, String destination, String lu, String tp,
      String gwhost, String gwserv, String type, boolean trace, boolean snc, String sncPartnerName, int sncQOP) {
    String id = newId(convId);
    String host = gwhost != null ? gwhost : lu;
    String service = gwserv != null ? gwserv : tp;
    int port = port(service);
    if (host == null || port < 0) {
      return error(PARAMETER_ERROR, "no partner address in host " + host + " and service " + service);
    }
    int hop = host.lastIndexOf("/H/");
    if (hop >= 0) {
      host = host.substring(hop + 3);
    }
    StringBuilder open = new StringBuilder();
    open.append("type=").append(type).append("\nlu=").append(lu).append("\ntp=").append(tp);
    open.append("\ndestination=").append(destination);
    if (trace) {
      open.append("\ntrace=X");
    }
    if (snc) {
      open.append("\nsnc_partnername=").append(sncPartnerName).append("\nsnc_qop=").append(sncQOP);
    }
    Socket socket = null;
    try {
      socket = new Socket(host, port);
      Conversation c = new Conversation(id, socket, true);
      int rc = c.open(open.toString());
      if (rc == 0) {
        conversations.put(id, c);
        return 0;
      }
      socket.close();
      return rc;
    } catch (UnknownHostException ex) {
      return error(ALLOCATE_FAILURE_NO_RETRY, "unknown host " + host);
    } catch (ConnectException ex) {
      return error(ALLOCATE_FAILURE_RETRY, "connect to " + host + ':' + port + " failed: " + ex.getMessage());
    } catch (IOException ex) {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException ignored) {
          // closed anyway
        }
      }
      return error(RESOURCE_FAILURE_NO_RETRY, "connection to " + host + ':' + port + " failed: " + ex);
    }
  }

  static int nativeThCMSEND(byte[] convId, int flush, byte[] buffer, int length) {
    Conversation c = find(convId);
    return c == null ? error(PROGRAM_STATE_CHECK, "no such conversation") : c.send(buffer, length);
  }

  static String nativeThGetT100Gw(int rc) {
    switch (rc) {
      case 0: return "no error";
      case ALLOCATE_FAILURE_NO_RETRY: return "partner not reached (unknown host)";
      case ALLOCATE_FAILURE_RETRY: return "partner not reached (connection refused)";
      case TP_NOT_RECOGNIZED: return "program not registered at the gateway";
      case DEALLOCATED_ABEND: return "conversation aborted by the partner";
      case DEALLOCATED_NORMAL: return "conversation ended by the partner";
      case PARAMETER_ERROR: return "invalid conversation parameters";
      case PRODUCT_SPECIFIC_ERROR: return "protocol error";
      case PROGRAM_STATE_CHECK: return "no such conversation";
      case RESOURCE_FAILURE_NO_RETRY: return "connection to partner broken";
      case TIMEOUT: return "timeout";
      default: return "CPIC return code " + rc;
    }
  }

  static void nativeComclose(byte[] convId) {
    Conversation c = find(convId);
    if (c != null) {
      c.close(false);
    }
  }

  static void nativeComabort(byte[] convId) {
    Conversation c = find(convId);
    if (c != null) {
      c.close(true);
    }
  }

  /** Returns 0 when the receive was done (its outcome is in ztt), else the code of the failure. */
  static int nativeThSAPCMRCV(byte[] convId, int bufsize, int timeout, int ftype, boolean async, boolean server,
      boolean jumptoabap, int[] ztt, byte[] buffer) {
    Conversation c = find(convId);
    if (c == null) {
      ztt[0] = ztt[1] = ztt[4] = PROGRAM_STATE_CHECK;
      return error(PROGRAM_STATE_CHECK, "no such conversation");
    }
    c.receive(buffer, bufsize, timeout, ztt);
    return ztt[4];
  }

  static int nativeThSCMRCV(byte[] convId, int[] ztt) {
    Conversation c = find(convId);
    if (c == null) {
      ztt[0] = ztt[1] = ztt[4] = PROGRAM_STATE_CHECK;
      return error(PROGRAM_STATE_CHECK, "no such conversation");
    }
    c.drain(ztt);
    return ztt[4];
  }

  /** Waits for the next incoming conversation and receives its first data into buffer. */
  static int nativeInternalAccept(byte[] convId, int[] ztt, String[] names, String[] values, byte[] buffer) {
    Socket socket;
    try {
      socket = acceptor().accept();
    } catch (IOException ex) {
      return error(RESOURCE_FAILURE_NO_RETRY, "accept failed: " + ex.getMessage());
    }
    String id = newId(convId);
    try {
      Conversation c = new Conversation(id, socket, false);
      int n = 0;
      for (String line : c.accept()) {
        int eq = line.indexOf('=');
        if (eq > 0 && n < names.length) {
          names[n] = line.substring(0, eq);
          values[n++] = line.substring(eq + 1);
          c.headerSkipped |= line.equals("conn_head_scipped=Y");
        }
      }
      conversations.put(id, c);
      context.set(c);
      c.receive(buffer, buffer.length, -1, ztt);
      return ztt[4];
    } catch (IOException ex) {
      try {
        socket.close();
      } catch (IOException ignored) {
        // closed anyway
      }
      return error(RESOURCE_FAILURE_NO_RETRY, "accept failed: " + ex.getMessage());
    }
  }

  private static synchronized ServerSocket acceptor() throws IOException {
    if (acceptor == null) {
      String port = Settings.get("standin.kernel.accept_port", null);
      if (port == null) {
        throw new IOException("the setting standin.kernel.accept_port is not set");
      }
      acceptor = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
    }
    return acceptor;
  }

  /** 0: the caller handed its context over with the open lines (no header); 1: an external caller; 2: none. */
  static int nativeThGetContextInfo(byte[] dispInfo) {
    Conversation c = context.get();
    return c == null ? 2 : c.headerSkipped ? 0 : 1;
  }

  static int nativeThClearContextInfo() {
    context.remove();
    return 0;
  }

  static int nativeSetSpausinf(byte[] convId) {
    return find(convId) != null ? 0 : error(PROGRAM_STATE_CHECK, "no such conversation");
  }

  /** The kernel release of the setting standin.kernel.release, "major.minor" (default 7.50). */
  static int nativeThCpicGetVersion(int[] part) {
    String release = Settings.get("standin.kernel.release", "7.50");
    int dot = release.indexOf('.');
    part[0] = Integer.parseInt(release.substring(0, dot));
    part[1] = Integer.parseInt(release.substring(dot + 1));
    return 0;
  }

  static int nativeCreateUUID(byte[] uuid) {
    UUID u = UUID.randomUUID();
    ByteBuffer.wrap(uuid).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
    return 0;
  }

  static String nativeErrPr() {
    String text = lastError.get();
    return text == null ? "" : text;
  }
}
