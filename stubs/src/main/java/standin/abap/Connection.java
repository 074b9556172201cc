// Stand-in for the ABAP system's side of one RFC connection: logon, password change, the user context and the calls in both directions.
package standin.abap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.kernel.LocalSystem;

/**
 * Serves the units of one connection (see Codec): LOGON, PASSWORD, RESET (ends the user context,
 * answered with an empty REPLY), CONFIRM (forgets a TID, answered the same way) and CALL. The user
 * context holds what function modules keep between calls of the connection (the counter of
 * Z_STANDIN_COUNTER). A connection also makes the calls of the ABAP side into a Java server and
 * serves the server's calls back.
 */
final class Connection implements LocalSystem.Session {

  /** Hands a unit to the partner and returns its answer unit. */
  interface Exchange {
    byte[] exchange(byte[] unit) throws IOException;
  }

  final AbapSystem system;
  /** in-process connections of the work process: the user is taken as logged on */
  final boolean trusted;
  Codec codec;
  String client;
  String user;
  String language;
  final Map<String, Object> context = new HashMap<String, Object>();

  Connection(AbapSystem system, boolean trusted) {
    this.system = system;
    this.trusted = trusted;
  }

  public byte[] serve(byte[] message) {
    return serve(message, 0);
  }

  public void close(boolean abort) {
    context.clear();
  }

  byte[] serve(byte[] message, int offset) {
    try {
      Codec.Unit u = Codec.parse(message, offset);
      switch (u.kind()) {
        case Codec.LOGON:
          String codepage = u.text(Codec.CODEPAGE);
          String state = system.logon(this, u.text(Codec.CLIENT), u.text(Codec.USER), u.text(Codec.PASSWD),
              u.text(Codec.TICKET), u.text(Codec.LANGUAGE));
          codec = new Codec(system.dictionary, "4103".equals(codepage) || "4102".equals(codepage)
              ? codepage : system.get("codepage"));
          return logonOk(state);
        case Codec.PASSWORD:
          if (user == null) {
            return error("Not logged on");
          }
          system.changePassword(this, u.text(Codec.USER), u.text(Codec.PASSWD), u.text(Codec.NEW_PASSWD));
          return logonOk("");
        case Codec.RESET:
          context.clear();
          return new Codec.Out(Codec.REPLY, null).end();
        case Codec.CALL:
          return user == null ? error("Not logged on") : call(u);
        case Codec.CONFIRM:
          system.confirm(u.text(0x0206));
          return new Codec.Out(Codec.REPLY, null).end();
        default:
          return error("Unexpected unit " + u.kind());
      }
    } catch (RuntimeException ex) {
      return error(ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
  }

  private byte[] logonOk(String passwordState) {
    return new Codec.Out(Codec.LOGON_OK, null).text(Codec.P_RELEASE, system.get("release"))
        .text(Codec.P_CODEPAGE, codec.codepage).text(Codec.P_SYSID, system.get("sysid"))
        .text(Codec.P_SYSNR, system.getSystemNumber()).text(Codec.P_HOST, system.get("host"))
        .text(Codec.P_CLIENT, client).text(Codec.P_USER, user).text(Codec.P_LANGUAGE, language)
        .text(Codec.P_TICKET, system.ticket(client, user))
        .text(Codec.P_PASSWORD_STATE, passwordState.length() > 0 ? passwordState : null).end();
  }

  static byte[] error(String text) {
    return new Codec.Out(Codec.ERROR, null).text(Codec.ERROR_TEXT, text).end();
  }

  private byte[] call(Codec.Unit u) {
    String name = new String(u.next(), StandardCharsets.UTF_8);
    Dictionary.Function f = system.dictionary.function(name);
    if (f == null) {
      return error("Function module \"" + name + "\" not found");
    }
    String tid = u.text(0x0206);
    if (tid != null && !system.firstCall(tid)) {
      return new Codec.Out(Codec.REPLY, null).end();
    }
    Map<String, Object> values = read(u, f);
    for (Dictionary.Element e : f.parameters) {
      if (Codec.isTable(e) && values.get(e.name) == null) {
        values.put(e.name, new ArrayList<Object>());
      }
    }
    try {
      system.functions.run(this, name, values);
    } catch (AbapSystem.AbapException ex) {
      return new Codec.Out(Codec.EXCEPTION, ex.key.getBytes(StandardCharsets.UTF_8))
          .text(Codec.ERROR_TEXT, ex.getMessage()).end();
    }
    return write(new Codec.Out(Codec.REPLY, null), f, values, "ECT");
  }

  /** Reads the parameters of the unit from its cursor on; unknown ones are skipped. */
  private Map<String, Object> read(Codec.Unit u, Dictionary.Function f) {
    Map<String, Object> values = new LinkedHashMap<String, Object>();
    while (u.peek() != Codec.END) {
      int id = u.peek();
      byte[] data = u.next();
      if (id == Codec.NAME) {
        String name = new String(data, StandardCharsets.UTF_8);
        for (Dictionary.Element e : f.parameters) {
          if (e.name.equals(name) && e.paramClass != 'X') {
            values.put(name, codec.get(u, e));
          }
        }
      }
    }
    return values;
  }

  /** Writes the parameters of the given classes (imports only when set) and ends the unit. */
  private byte[] write(Codec.Out out, Dictionary.Function f, Map<String, Object> values, String classes) {
    for (Dictionary.Element e : f.parameters) {
      if (classes.indexOf(e.paramClass) >= 0 && (e.paramClass != 'I' || values.containsKey(e.name))) {
        codec.put(out, e, values.containsKey(e.name) ? values.get(e.name) : codec.initial(e));
      }
    }
    return out.end();
  }

  /**
   * Calls the function of a Java server: sends its imports, changing parameters and tables,
   * serves the server's calls back, and returns all parameter values after the reply.
   */
  Map<String, Object> call(Exchange partner, String function, Map<String, Object> values)
      throws IOException, AbapSystem.AbapException {
    Dictionary.Function f = system.dictionary.function(function);
    if (f == null) {
      throw new IllegalArgumentException("Function module \"" + function + "\" not found");
    }
    Map<String, Object> result = new LinkedHashMap<String, Object>(values);
    byte[] answer = partner.exchange(write(new Codec.Out(Codec.CALL, function.getBytes(StandardCharsets.UTF_8)),
        f, values, "ICT"));
    while (true) {
      if (answer == null) {
        throw new IOException("the Java server closed the connection");
      }
      Codec.Unit u = Codec.parse(answer, 0);
      switch (u.kind()) {
        case Codec.CALL:
          answer = partner.exchange(serve(answer, 0));
          break;
        case Codec.REPLY:
          u.next();
          result.putAll(read(u, f));
          return result;
        case Codec.EXCEPTION:
          throw new AbapSystem.AbapException(new String(u.next(), StandardCharsets.UTF_8),
              Codec.text(u, "ABAP exception"));
        default:
          throw new IOException(Codec.text(u, "unexpected answer " + u.kind() + " of the Java server"));
      }
    }
  }
}
