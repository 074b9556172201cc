// Stand-in for the VM host's logging location: severity-filtered trace lines to a file or stderr.
package com.sap.vmc.logging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.Settings;

/**
 * Severities: 0 all, 100 debug, 200 path, 300 info, 400 warning, 500 error, 600 fatal, 701 none.
 * A line is written when its severity is at least the effective severity of its location (or
 * category). The effective severity is the setting {@code standin.log.severity.<name>} of the
 * name or of its nearest parent ("a.b" for "a.b.c", "/System" for "/System/Server"), else
 * {@code standin.log.severity}, else 500. Lines go to the file of the setting
 * {@code standin.log.file} (appended), else to stderr.
 */
public class Location {

  static final int DEBUG = 100, PATH = 200, INFO = 300, ERROR = 500;

  private static PrintWriter writer;
  private static String writerFile;

  private final String name;

  private Location(String name) {
    this.name = name;
  }

  public static Location getLocation(String name) {
    return new Location(name);
  }

  public int getEffectiveSeverity() {
    return severity(name);
  }

  public void logT(int severity, String message) {
    write(severity, name, message);
  }

  public void infoT(String text) {
    logT(INFO, text);
  }

  public void debugT(String text) {
    logT(DEBUG, text);
  }

  public void errorT(String text) {
    logT(ERROR, text);
  }

  public void pathT(String text) {
    logT(PATH, text);
  }

  public void flushAll() {
    synchronized (Location.class) {
      if (writer != null) {
        writer.flush();
      }
    }
  }

  String getName() {
    return name;
  }

  static int severity(String name) {
    String key = name;
    while (key.length() > 0) {
      String value = Settings.get("standin.log.severity." + key, null);
      if (value != null) {
        return Integer.parseInt(value.trim());
      }
      int cut = Math.max(key.lastIndexOf('.'), key.lastIndexOf('/'));
      key = cut < 0 ? "" : key.substring(0, cut);
    }
    return Integer.parseInt(Settings.get("standin.log.severity", "500").trim());
  }

  static void write(int severity, String name, String message) {
    if (severity < severity(name)) {
      return;
    }
    int end = message.length();
    while (end > 0 && (message.charAt(end - 1) == '\n' || message.charAt(end - 1) == '\r')) {
      end--;
    }
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + severity + "] "
        + name + ": " + message.substring(0, end);
    synchronized (Location.class) {
      String file = Settings.get("standin.log.file", null);
      if (file == null) {
        System.err.println(line);
        return;
      }
      if (!file.equals(writerFile)) {
        if (writer != null) {
          writer.close();
        }
        try {
          writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
          writerFile = file;
        } catch (IOException ex) {
          writer = null;
          writerFile = null;
          System.err.println(line);
          return;
        }
      }
      writer.println(line);
      writer.flush();
    }
  }
}
