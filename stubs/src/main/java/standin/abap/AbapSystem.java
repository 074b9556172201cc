// Stand-in for the ABAP system the runtime talks to: users and logon, the gateway, dispatcher and message server ports, and the ABAP side of calls into Java servers.
package standin.abap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.Settings;
import standin.kernel.Channel;
import standin.kernel.LocalSystem;
import standin.kernel.Vmc;

/**
 * The stand-in ABAP system, a program of its own ({@link #main}: port and data folder) or started
 * in-process ({@link #start}, {@link #stop}). Its data folder holds dictionary.txt (see
 * Dictionary), system.properties (system ID, release, host, default client and language, code
 * page, logon groups, the key of logon tickets, the user that calls Java servers) and users.txt
 * (one user a line: client, user, password, state P fine / I initial / E expired, language).
 * <p>
 * It listens on loopback. The given port is the gateway; when it is 33NN the system number is
 * NN and the system also listens as dispatcher on 32NN (sapdpNN) and as message server on 36NN,
 * else the message server gets a free port. Connections come as the stand-in kernel's CPIC
 * conversations (frames, see standin.kernel.Cpic); the message server answers "GROUP g" with
 * "OK host gateway-port" (RfcPut's protocol notes, section 6). Started, it also serves the
 * in-process channels of the VM (Vmc.register). Logons check user and password, or a logon
 * ticket that this system issued (HMAC over system, client, user and expiry); in-process
 * connections of the work process are taken as logged on.
 */
public final class AbapSystem implements LocalSystem {

  /** An ABAP exception: raised by a function module, or by a Java server that ABAP called. */
  public static final class AbapException extends Exception {
    private static final long serialVersionUID = 1L;
    public final String key;

    public AbapException(String key, String message) {
      super(message);
      this.key = key;
    }
  }

  private static final long TICKET_VALIDITY = 8 * 3600 * 1000L;
  private static final long JAVA_SERVER_WAIT = 10000;

  final Dictionary dictionary;
  final Functions functions;
  private final Properties settings = new Properties();
  /** "client/USER" to {password, state, language} */
  private final Map<String, String[]> users = new HashMap<String, String[]>();
  private final Set<String> tids = Collections.synchronizedSet(new HashSet<String>());
  private final List<Closeable> open = new ArrayList<Closeable>();
  private int port = -1;
  private int messageServerPort = -1;
  private String systemNumber;

  public AbapSystem(File folder) throws IOException {
    dictionary = new Dictionary(folder);
    InputStream in = new FileInputStream(new File(folder, "system.properties"));
    try {
      settings.load(in);
    } finally {
      in.close();
    }
    for (String line : Files.readAllLines(new File(folder, "users.txt").toPath(), StandardCharsets.UTF_8)) {
      String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
      if (t.length >= 4) {
        users.put(t[0] + '/' + t[1].toUpperCase(Locale.ROOT), Arrays.copyOfRange(t, 2, t.length));
      }
    }
    systemNumber = get("sysnr");
    functions = new Functions(this);
  }

  String get(String key) {
    return settings.getProperty(key);
  }

  /** Opens the ports and serves the VM's in-process channels; port 0 takes a free port. */
  public synchronized AbapSystem start(int gatewayPort) throws IOException {
    port = listen(gatewayPort, false);
    boolean instance = port / 100 == 33;
    if (instance) {
      systemNumber = String.format("%02d", port % 100);
      listen(port - 100, false);
    }
    messageServerPort = listen(instance ? port + 300 : 0, true);
    Vmc.register(this);
    return this;
  }

  /** Closes the ports and the open connections. */
  public synchronized void stop() {
    Vmc.register(null);
    for (Closeable c : open) {
      try {
        c.close();
      } catch (IOException ex) {
        // closed anyway
      }
    }
    open.clear();
  }

  public int getPort() {
    return port;
  }

  public int getMessageServerPort() {
    return messageServerPort;
  }

  public String getSystemNumber() {
    return systemNumber;
  }

  /** A channel of the VM in the work process. */
  public LocalSystem.Session open() {
    return new Connection(this, true);
  }

  /**
   * Calls a function of a Java server as the user of system.properties: in-process through the
   * VMC channel, else over an incoming conversation to the stand-in kernel's accept port
   * (setting standin.kernel.accept_port); a Java server must accept within 10 s.
   * values holds the imports, changing parameters and tables; the result holds all parameters
   * after the call. Calls the server makes back are served by this system.
   */
  public Map<String, Object> callJava(boolean inProcess, String function, Map<String, Object> values)
      throws AbapException, IOException {
    Connection session = new Connection(this, true);
    session.client = get("client");
    session.user = get("user");
    session.language = get("language");
    if (inProcess) {
      final Channel channel;
      try {
        channel = Vmc.call(false, JAVA_SERVER_WAIT);
      } catch (InterruptedException ex) {
        throw new InterruptedIOException("interrupted while waiting for a Java server");
      }
      if (channel == null) {
        throw new IOException("no in-process Java server accepted a call within " + JAVA_SERVER_WAIT + " ms");
      }
      String codepage = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "4103" : "4102";
      session.codec = new Codec(dictionary, Settings.get("standin.param.install/codepage/appl_server", codepage));
      try {
        return session.call(new Connection.Exchange() {
          public byte[] exchange(byte[] unit) throws IOException {
            try {
              return channel.exchange(unit);
            } catch (InterruptedException ex) {
              throw new InterruptedIOException("interrupted while waiting for the Java server");
            }
          }
        }, function, values);
      } finally {
        channel.close();
      }
    }
    String acceptPort = Settings.get("standin.kernel.accept_port", null);
    if (acceptPort == null) {
      throw new IOException("the setting standin.kernel.accept_port is not set");
    }
    session.codec = new Codec(dictionary, get("codepage"));
    final Socket socket = connect(Integer.parseInt(acceptPort));
    socket.setTcpNoDelay(true);
    final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    try {
      final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      frame(out, 'O', ("conn_head_scipped=Y\nsend_conn_header_info=N\nversion_format=03000005\ncharset="
          + session.codec.codepage + "\nsysid=" + get("sysid") + "\nsystnr=" + systemNumber + "\nmandt=" + session.client
          + "\nuserid=" + session.user + "\nlang=" + session.language).getBytes(StandardCharsets.UTF_8));
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      ByteBuffer answer = ByteBuffer.wrap(receive(in, data) == 'R' ? data.toByteArray() : new byte[4]);
      if (answer.getInt() != 0) {
        throw new IOException("the Java server refused the call: " + new String(answer.array(), 4,
            answer.remaining(), StandardCharsets.UTF_8));
      }
      return session.call(new Connection.Exchange() {
        public byte[] exchange(byte[] unit) throws IOException {
          frame(out, 'S', unit);
          ByteArrayOutputStream reply = new ByteArrayOutputStream();
          int kind = message(in, reply);
          return kind == 'S' || (kind == 'E' || kind == 'A') && reply.size() > 0 ? reply.toByteArray() : null;
        }
      }, function, values);
    } finally {
      try {
        frame(out, 'E', new byte[0]);
      } catch (IOException ex) {
        // the server is gone already
      }
      socket.close();
    }
  }

  /** Connects to the kernel's accept port, trying again while no server listens there yet. */
  private static Socket connect(int acceptPort) throws IOException {
    long end = System.currentTimeMillis() + JAVA_SERVER_WAIT;
    while (true) {
      try {
        return new Socket(InetAddress.getLoopbackAddress(), acceptPort);
      } catch (ConnectException ex) {
        if (System.currentTimeMillis() > end) {
          throw new IOException("no Java server accepted a call on port " + acceptPort + " within " + JAVA_SERVER_WAIT + " ms");
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException ie) {
          throw new InterruptedIOException("interrupted while waiting for a Java server");
        }
      }
    }
  }

  // ---- logon

  /**
   * Logs the session on and returns the password state ("" when fine, "I" initial, "E"
   * expired). A refused logon throws with the message the client reports.
   */
  synchronized String logon(Connection s, String client, String user, String password, String ticket, String language) {
    client = client == null || client.length() == 0 ? get("client") : client;
    String[] data = null;
    String state = "";
    if (ticket != null) {
      String[] t = verify(ticket);
      if (t == null || !t[0].equals(client)) {
        throw new IllegalArgumentException("The logon ticket is not valid" + (t == null ? "" : " for client " + client));
      }
      user = t[1];
    } else {
      if ((user == null || user.length() == 0) && !s.trusted) {
        throw new IllegalArgumentException("Enter a user name");
      }
      user = user == null ? "" : user.toUpperCase(Locale.ROOT);
      data = users.get(client + '/' + user);
      if (!s.trusted) {
        if (!clients().contains(client)) {
          throw new IllegalArgumentException("Client " + client + " is not available in this system");
        }
        if (data == null || !data[0].equals(password)) {
          throw new IllegalArgumentException("Name or password is incorrect (repeat logon)");
        }
        state = data[1].equals("P") ? "" : data[1];
      }
    }
    s.client = client;
    s.user = user;
    s.language = language != null && language.length() > 0 ? language : data != null && data.length > 2 ? data[2]
        : get("language");
    return state;
  }

  private Set<String> clients() {
    Set<String> clients = new HashSet<String>();
    for (String key : users.keySet()) {
      clients.add(key.substring(0, key.indexOf('/')));
    }
    return clients;
  }

  /** Changes the password of the session's user; the old one must match and the new one differ. */
  synchronized void changePassword(Connection s, String user, String oldPassword, String newPassword) {
    if (user != null && !user.equalsIgnoreCase(s.user)) {
      throw new IllegalArgumentException("Only the logged-on user " + s.user + " can change the password");
    }
    String[] data = users.get(s.client + '/' + s.user);
    if (data == null || !data[0].equals(oldPassword)) {
      throw new IllegalArgumentException("Name or password is incorrect (repeat logon)");
    }
    if (newPassword == null || newPassword.length() == 0 || newPassword.equals(oldPassword)) {
      throw new IllegalArgumentException("Choose a new password that differs from the old one");
    }
    data[0] = newPassword;
    data[1] = "P";
  }

  /** A logon ticket for the user, valid 8 hours in this system. */
  String ticket(String client, String user) {
    String payload = get("sysid") + '|' + client + '|' + user + '|' + (System.currentTimeMillis() + TICKET_VALIDITY);
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    return b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + '.' + b64.encodeToString(mac(payload));
  }

  /** {client, user} of a valid ticket of this system, else null. */
  private String[] verify(String ticket) {
    try {
      String[] parts = ticket.split("\\.");
      String payload = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
      String[] p = payload.split("\\|");
      if (parts.length == 2 && MessageDigest.isEqual(mac(payload), Base64.getUrlDecoder().decode(parts[1]))
          && p.length == 4 && p[0].equals(get("sysid")) && Long.parseLong(p[3]) > System.currentTimeMillis()) {
        return new String[] {p[1], p[2]};
      }
    } catch (IllegalArgumentException ex) {
      // not a ticket
    }
    return null;
  }

  private byte[] mac(String payload) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(get("ticket.key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** True the first time a transactional call's TID comes. */
  boolean firstCall(String tid) {
    return tids.add(tid);
  }

  /** Forgets the TID, so that a call with it runs again. */
  void confirm(String tid) {
    tids.remove(tid);
  }

  // ---- ports

  private int listen(int port, final boolean messageServer) throws IOException {
    final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    open.add(server);
    Thread t = new Thread(new Runnable() {
      public void run() {
        while (true) {
          final Socket socket;
          try {
            socket = server.accept();
          } catch (IOException ex) {
            return;
          }
          synchronized (AbapSystem.this) {
            open.add(socket);
          }
          Thread worker = new Thread(new Runnable() {
            public void run() {
              try {
                if (messageServer) {
                  lookup(socket);
                } else {
                  converse(socket);
                }
              } catch (IOException ex) {
                // the partner is gone
              } finally {
                try {
                  socket.close();
                } catch (IOException ex) {
                  // closed anyway
                }
                synchronized (AbapSystem.this) {
                  open.remove(socket);
                }
              }
            }
          }, "standin-abap-" + socket.getPort());
          worker.setDaemon(true);
          worker.start();
        }
      }
    }, "standin-abap-listener-" + server.getLocalPort());
    t.setDaemon(true);
    t.start();
    return server.getLocalPort();
  }

  /** Message server: "GROUP g [SNC]" gives "OK host gateway-port [SNC name]" or "ERROR text". */
  private void lookup(Socket socket) throws IOException {
    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    String[] p = line == null ? new String[0] : line.trim().split(" +");
    String answer;
    if (p.length < 2 || !p[0].equals("GROUP")) {
      answer = "ERROR invalid request";
    } else if (!Arrays.asList(get("groups").split("[ ,]+")).contains(p[1])) {
      answer = "ERROR logon group " + p[1] + " is not defined in system " + get("sysid");
    } else if (p.length > 2 && get("snc.name") == null) {
      answer = "ERROR SNC is not active in system " + get("sysid");
    } else {
      answer = "OK " + get("host") + ' ' + port + (p.length > 2 ? ' ' + get("snc.name") : "");
    }
    socket.getOutputStream().write((answer + '\n').getBytes(StandardCharsets.UTF_8));
  }

  /** One CPIC conversation of a client: the open frame, then unit after unit until the end. */
  private void converse(Socket socket) throws IOException {
    socket.setTcpNoDelay(true); // as the kernel's conversations
    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    if (receive(in, data) != 'O') {
      return;
    }
    Properties open = new Properties();
    open.load(new StringReader(new String(data.toByteArray(), StandardCharsets.UTF_8)));
    String programs = get("programs") == null ? "" : get("programs");
    if ("R".equals(open.getProperty("type"))
        && !Arrays.asList(programs.split("[ ,]+")).contains(open.getProperty("tp"))) {
      answer(out, 9, "program " + open.getProperty("tp") + " is not registered at the gateway");
      return;
    }
    answer(out, 0, "");
    // a registered server program takes the caller's logon data without checking them
    Connection session = new Connection(this, "R".equals(open.getProperty("type")));
    try {
      for (boolean first = true; ; first = false) {
        data.reset();
        if (message(in, data) != 'S') {
          return;
        }
        byte[] unit = data.toByteArray();
        int offset = !first ? 0 : unit.length >= 12 && unit[0] == 'R' && unit[1] == 'F' && unit[2] == 'C' ? 12
            : unit.length > 0 && unit[0] == 'T' ? 1 : 0;
        frame(out, 'S', session.serve(unit, offset));
      }
    } finally {
      session.close(false);
    }
  }

  private static void answer(DataOutputStream out, int code, String text) throws IOException {
    byte[] t = text.getBytes(StandardCharsets.UTF_8);
    frame(out, 'R', ByteBuffer.allocate(4 + t.length).putInt(code).put(t).array());
  }

  private static void frame(DataOutputStream out, int kind, byte[] data) throws IOException {
    out.writeByte(kind);
    out.writeInt(data.length);
    out.write(data);
    out.flush();
  }

  /** Reads one frame into data; returns its kind, -1 at the end of the stream. */
  private static int receive(DataInputStream in, ByteArrayOutputStream data) throws IOException {
    int kind = in.read();
    if (kind >= 0) {
      byte[] b = new byte[in.readInt()];
      in.readFully(b);
      data.write(b, 0, b.length);
    }
    return kind;
  }

  /** Reads frames until the partner passes the turn ('S') or ends ('E', 'A', -1); returns that kind. */
  private static int message(DataInputStream in, ByteArrayOutputStream data) throws IOException {
    int kind;
    do {
      kind = receive(in, data);
    } while (kind == 'D');
    return kind;
  }

  /** Runs the system until the process ends: arguments port and data folder. */
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java standin.abap.AbapSystem <gateway port, 33NN for system number NN> <data folder>");
      System.exit(2);
    }
    AbapSystem system = new AbapSystem(new File(args[1])).start(Integer.parseInt(args[0]));
    System.out.println("Stand-in ABAP system " + system.get("sysid") + " (release " + system.get("release")
        + "), system number " + system.getSystemNumber() + ": gateway 127.0.0.1:" + system.getPort()
        + (system.getPort() / 100 == 33 ? ", dispatcher 127.0.0.1:" + (system.getPort() - 100) : "")
        + ", message server 127.0.0.1:" + system.getMessageServerPort());
    Thread.currentThread().join();
  }
}
