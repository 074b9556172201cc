// Stand-in for the ABAP system's table of RFC destinations, read from destinations.properties in its data folder.
package standin.abap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Each line is DESTINATION.option=value (properties syntax). An option's position in OPTIONS is its
 * slot in the kernel's option array: host, service (system number), alias, client, user, lang,
 * auth (password), trace (X), exec (program ID of a registered program, or logon group), gwhost,
 * gwserv, sysid (set: host is a message server), slogin, snc (X), info, unicode (pcs), ext
 * (extended options), type (3 ABAP, T TCP/IP), sncname, sncqop.
 */
public class DestinationTable {

  public static final List<String> OPTIONS = Arrays.asList("host", "service", "alias", "client", "user", "lang",
      null, null, null, null, null, "auth", "trace", null, "exec", "gwhost", "gwserv", "sysid", null, null, null,
      null, null, null, null, "slogin", null, "snc", "info", null, "unicode", null, null, null, null, null, null,
      null, null, null, null, "ext", "type", "sncname", "sncqop");

  private static DestinationTable local;

  protected final Properties entries = new Properties();

  /** The destination table of the in-process system, read once from the data folder. */
  public static synchronized DestinationTable local() {
    if (local == null) {
      local = new DestinationTable(Dictionary.folder());
    }
    return local;
  }

  public DestinationTable(File folder) {
    try (InputStream in = Files.newInputStream(new File(folder, "destinations.properties").toPath())) {
      entries.load(in);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    for (String key : entries.stringPropertyNames()) {
      if (!OPTIONS.contains(key.substring(key.lastIndexOf('.') + 1))) {
        throw new IllegalArgumentException("destinations.properties: unknown option in " + key);
      }
    }
  }

  /** The options of the destination by slot (45 slots, unset ones null), or null when there is no such destination. */
  public String[] read(String destination) {
    String[] options = new String[OPTIONS.size()];
    boolean found = false;
    for (int i = 0; i < options.length; i++) {
      if (OPTIONS.get(i) != null) {
        options[i] = entries.getProperty(destination + '.' + OPTIONS.get(i));
        found |= options[i] != null;
      }
    }
    return found ? options : null;
  }
}
