// Stand-in for the ABAP system's RFC layer: items and units of the project's RFC protocol and parameter values in the dictionary's byte layouts.
package standin.abap;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The wire format is the one the runtime's engine describes (RfcPut): a unit is a sequence of
 * items (2-byte id, 4-byte length, data, all big-endian) ended by FF FF; texts are UTF-8, values
 * are in the connection's code page and layout. Here values are Java objects: a structure or row
 * is a Map from field name to value, a table a List of such Maps, CHAR/NUMC/DATE/TIME/STRING a
 * String, INT/INT2/INT1 an Integer, FLOAT a Double, BCD a BigDecimal, BYTE/XSTRING a byte[].
 * The deep fields of a record (STRING, XSTRING, tables, also inside nested structures) follow its
 * fixed part as items of their own: 0x0203 for a string, 0x0204 and its 0x0205 rows for a table
 * (0x0204 holds the number of rows, so that the rows of a table in a row end before the next row).
 */
final class Codec {

  static final int LOGON = 0x0001, LOGON_OK = 0x0002, CALL = 0x0003, REPLY = 0x0004, EXCEPTION = 0x0005,
      PASSWORD = 0x0006, RESET = 0x0007, CONFIRM = 0x0008, ERROR = 0x0500, ERROR_TEXT = 0x0402, END = 0xFFFF;
  static final int CLIENT = 0x0101, USER = 0x0102, PASSWD = 0x0103, LANGUAGE = 0x0104, TICKET = 0x0105,
      CODEPAGE = 0x0106, NEW_PASSWD = 0x0110;
  static final int P_RELEASE = 0x0111, P_CODEPAGE = 0x0112, P_SYSID = 0x0113, P_SYSNR = 0x0114, P_HOST = 0x0115,
      P_CLIENT = 0x0116, P_USER = 0x0117, P_LANGUAGE = 0x0118, P_TICKET = 0x0119, P_PASSWORD_STATE = 0x011A;
  static final int NAME = 0x0201, VALUE = 0x0202, STRING = 0x0203, TABLE = 0x0204, ROW = 0x0205;

  /** A unit that was received: its items in order, read with a cursor. */
  static final class Unit {
    final List<Integer> ids = new ArrayList<Integer>();
    final List<byte[]> data = new ArrayList<byte[]>();
    int pos;

    int kind() {
      return ids.isEmpty() ? END : ids.get(0);
    }

    /** The text of the first item with this id, or null. */
    String text(int id) {
      int i = ids.indexOf(id);
      return i < 0 ? null : new String(data.get(i), StandardCharsets.UTF_8);
    }

    /** The id of the item at the cursor, END after the last. */
    int peek() {
      return pos < ids.size() ? ids.get(pos) : END;
    }

    byte[] next() {
      return data.get(pos++);
    }
  }

  /** A unit being written. */
  static final class Out {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /** Starts a unit of the kind; the kind's item holds data (none for null). */
    Out(int kind, byte[] data) {
      item(kind, data == null ? new byte[0] : data);
    }

    Out item(int id, byte[] value) {
      bytes.write(id >> 8);
      bytes.write(id);
      bytes.write(ByteBuffer.allocate(4).putInt(value.length).array(), 0, 4);
      bytes.write(value, 0, value.length);
      return this;
    }

    /** Writes the text as UTF-8; nothing for null. */
    Out text(int id, String value) {
      return value == null ? this : item(id, value.getBytes(StandardCharsets.UTF_8));
    }

    byte[] end() {
      bytes.write(0xFF);
      bytes.write(0xFF);
      return bytes.toByteArray();
    }
  }

  /** Splits the unit that starts at offset into its items. */
  static Unit parse(byte[] b, int offset) {
    Unit u = new Unit();
    ByteBuffer in = ByteBuffer.wrap(b, offset, b.length - offset);
    while (in.remaining() >= 2) {
      int id = in.getShort() & 0xFFFF;
      if (id == END) {
        return u;
      }
      byte[] value = new byte[in.getInt()];
      in.get(value);
      u.ids.add(id);
      u.data.add(value);
    }
    throw new IllegalArgumentException("unit without end");
  }

  static String text(Unit u, String message) {
    String text = u.text(ERROR_TEXT);
    return text != null ? text : message;
  }

  private final Dictionary dictionary;
  /** 1 Unicode layout, 0 non-Unicode */
  final int layout;
  final String codepage;
  private final Charset charset;
  private final Map<String, Dictionary.Type> rowTypes = new HashMap<String, Dictionary.Type>();

  /** A code page starting with "4" (4103 UTF-16LE, 4102 UTF-16BE) selects the Unicode layout. */
  Codec(Dictionary dictionary, String codepage) {
    this.dictionary = dictionary;
    this.codepage = codepage;
    layout = codepage.startsWith("4") ? 1 : 0;
    // Any code page other than 4103, 4102 and 0100 is decoded as ISO-8859-1 here, whereas an ABAP
    // system maps each code page to its own character set (1401, for instance, is ISO-8859-2), so
    // text in such a code page may come out wrong from this stub.
    charset = Charset.forName("4103".equals(codepage) ? "UTF-16LE" : "4102".equals(codepage) ? "UTF-16BE"
        : "0100".equals(codepage) ? "IBM1047" : "ISO-8859-1");
  }

  int length(Dictionary.Element e) {
    return layout == 1 ? e.ucLength : e.nucLength;
  }

  int offset(Dictionary.Element e) {
    return layout == 1 ? e.ucOffset : e.nucOffset;
  }

  int length(Dictionary.Type t) {
    return layout == 1 ? t.ucLength : t.nucLength;
  }

  static boolean isTable(Dictionary.Element e) {
    return e.paramClass == 'T' || e.type == 'h';
  }

  /** The row of a table parameter or field: the line structure, or one field spanning the row. */
  Dictionary.Type rowType(Dictionary.Element e) {
    Dictionary.Type t = dictionary.type(e.typeName);
    if (t.line == null) {
      return t;
    }
    if (t.line.typeName != null) {
      return dictionary.type(t.line.typeName);
    }
    synchronized (rowTypes) {
      Dictionary.Type row = rowTypes.get(t.name);
      if (row == null) {
        row = new Dictionary.Type(t.name);
        row.fields.add(t.line);
        row.nucLength = t.line.nucLength;
        row.ucLength = t.line.ucLength;
        rowTypes.put(t.name, row);
      }
      return row;
    }
  }

  /** Writes a parameter: its name, then its value. */
  void put(Out out, Dictionary.Element e, Object value) {
    out.text(NAME, e.name);
    if (isTable(e)) {
      table(out, rowType(e), value);
    } else if (e.type == 'u' || e.type == 'v') {
      record(out, VALUE, dictionary.type(e.typeName), value);
    } else if (e.type == 'g' || e.type == 'y') {
      out.item(STRING, string(e, value));
    } else {
      byte[] b = new byte[length(e)];
      scalar(b, 0, e, value);
      out.item(VALUE, b);
    }
  }

  /** Reads the value of a parameter whose name item was just read. */
  Object get(Unit in, Dictionary.Element e) {
    if (isTable(e)) {
      return table(in, rowType(e));
    } else if (e.type == 'u' || e.type == 'v') {
      return record(in, dictionary.type(e.typeName));
    } else if (e.type == 'g' || e.type == 'y') {
      return unstring(e, in.next());
    }
    return scalar(in.next(), 0, e);
  }

  /** The initial value of a parameter (for parameters the partner did not send). */
  Object initial(Dictionary.Element e) {
    if (isTable(e)) {
      return new ArrayList<Object>();
    } else if (e.type == 'u' || e.type == 'v') {
      return new LinkedHashMap<String, Object>();
    } else if (e.type == 'g' || e.type == 'y') {
      return unstring(e, new byte[0]);
    }
    return scalar(new byte[Math.max(length(e), 1)], 0, e);
  }

  /** A table: 0x0204 with the number of rows (4 bytes), then the rows, each with its deep fields. */
  private void table(Out out, Dictionary.Type row, Object value) {
    List<?> rows = value == null ? new ArrayList<Object>() : (List<?>) value;
    out.item(TABLE, ByteBuffer.allocate(4).putInt(rows.size()).array());
    for (Object r : rows) {
      record(out, ROW, row, r);
    }
  }

  /** Reads the counted rows. */
  private List<Object> table(Unit in, Dictionary.Type row) {
    List<Object> rows = new ArrayList<Object>();
    for (int n = ByteBuffer.wrap(in.next()).getInt(); n > 0 && in.peek() == ROW; n--) {
      rows.add(record(in, row));
    }
    return rows;
  }

  private void record(Out out, int id, Dictionary.Type t, Object value) {
    byte[] b = new byte[length(t)];
    fill(b, 0, t, (Map<?, ?>) value);
    out.item(id, b);
    deep(out, t, (Map<?, ?>) value);
  }

  private Map<String, Object> record(Unit in, Dictionary.Type t) {
    Map<String, Object> v = read(in.next(), 0, t);
    undeep(in, t, v);
    return v;
  }

  private void fill(byte[] b, int base, Dictionary.Type t, Map<?, ?> v) {
    for (Dictionary.Element f : t.fields) {
      Object x = v == null ? null : v.get(f.name);
      if (f.type == 'u' || f.type == 'v') {
        fill(b, base + offset(f), dictionary.type(f.typeName), (Map<?, ?>) x);
      } else if ("gyh".indexOf(f.type) < 0) {
        scalar(b, base + offset(f), f, x);
      }
    }
  }

  private Map<String, Object> read(byte[] b, int base, Dictionary.Type t) {
    Map<String, Object> v = new LinkedHashMap<String, Object>();
    for (Dictionary.Element f : t.fields) {
      if (f.type == 'u' || f.type == 'v') {
        v.put(f.name, read(b, base + offset(f), dictionary.type(f.typeName)));
      } else if ("gyh".indexOf(f.type) < 0) {
        v.put(f.name, scalar(b, base + offset(f), f));
      }
    }
    return v;
  }

  private void deep(Out out, Dictionary.Type t, Map<?, ?> v) {
    for (Dictionary.Element f : t.fields) {
      Object x = v == null ? null : v.get(f.name);
      if (f.type == 'g' || f.type == 'y') {
        out.item(STRING, string(f, x));
      } else if (f.type == 'h') {
        table(out, rowType(f), x);
      } else if (f.type == 'v') {
        deep(out, dictionary.type(f.typeName), (Map<?, ?>) x);
      }
    }
  }

  /** Reads the deep fields that follow a record; a field the partner did not send stays initial. */
  @SuppressWarnings("unchecked")
  private void undeep(Unit in, Dictionary.Type t, Map<String, Object> v) {
    for (Dictionary.Element f : t.fields) {
      if (f.type == 'g' || f.type == 'y') {
        v.put(f.name, in.peek() == STRING ? unstring(f, in.next()) : unstring(f, new byte[0]));
      } else if (f.type == 'h') {
        v.put(f.name, in.peek() == TABLE ? table(in, rowType(f)) : new ArrayList<Object>());
      } else if (f.type == 'v') {
        undeep(in, dictionary.type(f.typeName), (Map<String, Object>) v.get(f.name));
      }
    }
  }

  private byte[] string(Dictionary.Element e, Object x) {
    if (e.type == 'y') {
      return x == null ? new byte[0] : (byte[]) x;
    }
    return x == null ? new byte[0] : x.toString().getBytes(charset);
  }

  private Object unstring(Dictionary.Element e, byte[] b) {
    return e.type == 'y' ? b : new String(b, charset);
  }

  /** Writes an elementary value into b at offset in the field's layout. */
  private void scalar(byte[] b, int at, Dictionary.Element e, Object x) {
    int n = length(e);
    ByteBuffer buf = ByteBuffer.wrap(b, at, n);
    switch (e.type) {
      case 'C': case 'N': case 'D': case 'T':
        int chars = n / (layout + 1);
        String s = x == null ? "" : x.toString();
        if (e.type != 'C' || x instanceof Number) {
          StringBuilder z = new StringBuilder();
          while (z.length() + s.length() < chars) {
            z.append('0');
          }
          s = z.append(s).toString();
        }
        StringBuilder t = new StringBuilder(s.length() > chars ? s.substring(0, chars) : s);
        while (t.length() < chars) {
          t.append(' ');
        }
        buf.put(t.toString().getBytes(charset), 0, n);
        break;
      case 'X':
        if (x instanceof Number) {
          byte[] v = BigInteger.valueOf(((Number) x).longValue()).toByteArray();
          for (int i = 0; i < n; i++) {
            int j = v.length - n + i;
            b[at + i] = j >= 0 ? v[j] : 0;
          }
        } else if (x != null) {
          byte[] v = (byte[]) x;
          System.arraycopy(v, 0, b, at, Math.min(n, v.length));
        }
        break;
      case 'I':
        buf.putInt(x == null ? 0 : ((Number) x).intValue());
        break;
      case 's':
        buf.putShort(x == null ? 0 : ((Number) x).shortValue());
        break;
      case 'b':
        buf.put(x == null ? 0 : ((Number) x).byteValue());
        break;
      case 'F':
        buf.putDouble(x == null ? 0 : ((Number) x).doubleValue());
        break;
      case 'P':
        BigInteger digits = x == null ? BigInteger.ZERO
            : new BigDecimal(x.toString()).setScale(e.decimals, BigDecimal.ROUND_HALF_UP).unscaledValue();
        String d = digits.abs().toString();
        if (d.length() > 2 * n - 1) {
          throw new IllegalArgumentException("value " + x + " too large for " + e.name);
        }
        Arrays.fill(b, at, at + n, (byte) 0);
        b[at + n - 1] = (byte) (digits.signum() < 0 ? 0x0D : 0x0C);
        for (int i = 0; i < d.length(); i++) {
          int nibble = 2 * n - 1 - d.length() + i;
          int v = d.charAt(i) - '0';
          b[at + nibble / 2] |= (byte) (nibble % 2 == 0 ? v << 4 : v);
        }
        break;
      default:
        // Any other elementary type throws here, whereas the ABAP dictionary also has types the
        // RFC layer converts, such as DECFLOAT16 and DECFLOAT34.
        throw new IllegalArgumentException("type " + e.type + " of " + e.name + " is not supported by the stand-in");
    }
  }

  private Object scalar(byte[] b, int at, Dictionary.Element e) {
    int n = length(e);
    ByteBuffer buf = ByteBuffer.wrap(b, at, n);
    switch (e.type) {
      case 'C': case 'N': case 'D': case 'T':
        String s = new String(b, at, n, charset);
        if (e.type == 'C') {
          int end = s.length();
          while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0)) {
            end--;
          }
          s = s.substring(0, end);
        }
        return s;
      case 'X':
        return Arrays.copyOfRange(b, at, at + n);
      case 'I':
        return buf.getInt();
      case 's':
        return (int) buf.getShort();
      case 'b':
        return buf.get() & 0xFF;
      case 'F':
        return buf.getDouble();
      case 'P':
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < 2 * n - 1; i++) {
          d.append((char) ('0' + ((b[at + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F)));
        }
        int sign = b[at + n - 1] & 0x0F;
        BigInteger v = new BigInteger(d.toString());
        return new BigDecimal(sign == 0x0D || sign == 0x0B ? v.negate() : v, e.decimals);
      default:
        throw new IllegalArgumentException("type " + e.type + " of " + e.name + " is not supported by the stand-in");
    }
  }
}
