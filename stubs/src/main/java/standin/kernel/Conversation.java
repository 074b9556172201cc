// Stand-in for one CPIC conversation of the kernel: a TCP connection that carries frames (see Cpic).
package standin.kernel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Conversation {

  final String id;
  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  /** The data sent last: it goes out with the next send ('D'), receive ('S') or close ('E'). */
  private byte[] held;
  /** A received frame that did not fit into one receive, and how much of it is delivered. */
  private byte[] part;
  private int partPos;
  private int partKind;
  /** True while this side may send: it started the conversation, or the partner passed the turn. */
  private boolean turn;
  /** Accepted conversations: the partner sent no communication header (conn_head_scipped=Y). */
  boolean headerSkipped;

  Conversation(String id, Socket socket, boolean turn) throws IOException {
    this.id = id;
    this.socket = socket;
    this.turn = turn;
    socket.setTcpNoDelay(true); // a frame goes out in several writes: no wait for the partner's delayed ACK
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(socket.getOutputStream());
  }

  /** Starts the conversation with the open frame and returns the code of the partner's answer. */
  int open(String lines) throws IOException {
    frame('O', lines.getBytes(StandardCharsets.UTF_8));
    if (read() != 'R' || part.length < 4) {
      return Cpic.error(Cpic.PRODUCT_SPECIFIC_ERROR, "no answer to the open frame");
    }
    int rc = ByteBuffer.wrap(part).getInt();
    String text = new String(part, 4, part.length - 4, StandardCharsets.UTF_8);
    part = null;
    return rc == 0 ? 0 : Cpic.error(rc, text);
  }

  /** Takes the partner's open frame, answers it with code 0 and returns its lines. */
  String[] accept() throws IOException {
    if (read() != 'O') {
      throw new IOException("the conversation does not start with an open frame");
    }
    String[] lines = new String(part, StandardCharsets.UTF_8).split("\n");
    part = null;
    frame('R', new byte[4]);
    return lines;
  }

  /**
   * A CPIC receive. It first passes the turn with the data this side holds, then delivers at most
   * max bytes of the next frame and fills ztt as ThCpicDriver reads it: [0] and [1] the CPIC code
   * (10001 timeout, 18 normal end), [2] 1 when the partner passed the turn, [3] 1 when data came,
   * [4] the code of a failure, [5] the byte count.
   */
  synchronized void receive(byte[] buffer, int max, int timeout, int[] ztt) {
    Arrays.fill(ztt, 0);
    try {
      if (held != null) {
        frame('S', held);
        held = null;
        turn = false;
      }
      if (part == null) {
        socket.setSoTimeout(Math.max(timeout, 0));
        try {
          partKind = read();
        } catch (SocketTimeoutException ex) {
          ztt[0] = ztt[1] = Cpic.TIMEOUT;
          return;
        }
        if (partKind < 0 || partKind == 'A') {
          fail(ztt, Cpic.DEALLOCATED_ABEND, partKind < 0 ? "the partner closed the connection"
              : "the partner aborted the conversation: " + new String(part, StandardCharsets.UTF_8));
          return;
        }
      }
      int n = Math.min(part.length - partPos, Math.min(max, buffer.length));
      System.arraycopy(part, partPos, buffer, 0, n);
      partPos += n;
      ztt[3] = n > 0 ? 1 : 0;
      ztt[5] = n;
      if (partPos < part.length) {
        return;
      }
      part = null;
      if (partKind == 'S') {
        ztt[2] = 1;
        turn = true;
      } else if (partKind == 'E') {
        ztt[0] = ztt[1] = Cpic.DEALLOCATED_NORMAL;
        end();
      } else if (partKind != 'D') {
        fail(ztt, Cpic.PRODUCT_SPECIFIC_ERROR, "unknown frame " + partKind);
      }
    } catch (IOException ex) {
      fail(ztt, Cpic.RESOURCE_FAILURE_NO_RETRY, ex.toString());
    }
  }

  /** Receives and drops data until the partner passes the turn or ends (ThSCMRCV). */
  synchronized void drain(int[] ztt) {
    Arrays.fill(ztt, 0);
    if (turn) {
      ztt[2] = 1;
      return;
    }
    byte[] scratch = new byte[28000];
    do {
      receive(scratch, scratch.length, -1, ztt);
    } while (ztt[0] == 0 && ztt[2] != 1);
  }

  synchronized int send(byte[] buffer, int length) {
    if (socket.isClosed()) {
      return Cpic.error(Cpic.PROGRAM_STATE_CHECK, "conversation " + id + " has ended");
    }
    try {
      if (held != null) {
        frame('D', held);
      }
      held = Arrays.copyOf(buffer, length);
      turn = true;
      return 0;
    } catch (IOException ex) {
      end();
      return Cpic.error(Cpic.RESOURCE_FAILURE_NO_RETRY, ex.toString());
    }
  }

  /** Ends the conversation: normally with the held data ('E'), or by abort ('A'), also from another thread. */
  void close(boolean abort) {
    try {
      byte[] last = held;
      if (abort && last != null) {
        frame('D', last); // data sent before an abort (e.g. an error text) still reaches the partner
      }
      frame(abort ? 'A' : 'E', abort || last == null ? new byte[0] : last);
    } catch (IOException ex) {
      // the partner is gone already
    }
    end();
  }

  private void end() {
    Cpic.remove(id);
    try {
      socket.close();
    } catch (IOException ex) {
      // closed anyway
    }
  }

  private void fail(int[] ztt, int rc, String text) {
    Arrays.fill(ztt, 0);
    ztt[0] = ztt[1] = ztt[4] = rc;
    Cpic.error(rc, text);
    part = null;
    end();
  }

  private void frame(int kind, byte[] data) throws IOException {
    synchronized (out) {
      out.writeByte(kind);
      out.writeInt(data.length);
      out.write(data);
      out.flush();
    }
  }

  /** Reads one frame into part and returns its kind, or -1 at the end of the stream. */
  private int read() throws IOException {
    int kind = in.read();
    if (kind < 0) {
      return kind;
    }
    socket.setSoTimeout(0);
    part = new byte[in.readInt()];
    in.readFully(part);
    partPos = 0;
    return kind;
  }
}
