// Stand-in support: the settings of the host stand-ins (system properties, else the properties file named by "standin.settings").
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A setting is read from the system properties first, then from the properties file that the
 * system property {@code standin.settings} names. The file is read again when its name changes.
 */
public final class Settings {

  public static final String FILE = "standin.settings";

  private static String loadedName;
  private static Properties loaded = new Properties();

  private Settings() {
  }

  public static String get(String key, String defaultValue) {
    String value = System.getProperty(key);
    if (value == null) {
      value = file().getProperty(key);
    }
    return value != null ? value : defaultValue;
  }

  private static synchronized Properties file() {
    String name = System.getProperty(FILE);
    if (name == null) {
      return new Properties();
    }
    if (!name.equals(loadedName)) {
      Properties p = new Properties();
      try {
        InputStream in = new FileInputStream(name);
        try {
          p.load(in);
        } finally {
          in.close();
        }
      } catch (IOException ex) {
        System.err.println("standin: cannot read settings file " + name + ": " + ex);
      }
      loaded = p;
      loadedName = name;
    }
    return loaded;
  }
}
