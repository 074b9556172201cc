/*
 * Forwards JCo trace output to a VMC logging location. initialize registers one shared instance as
 * a trace writer, getTraceLevel turns the location's effective severity into a JCo level bit mask,
 * and trace logs each message at a severity chosen from its lowest set level bit; messages with
 * bit 1 also go to the category.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;
import com.sap.vmc.logging.Category;
import com.sap.vmc.logging.Location;

public class VMCTrace extends Trace implements JCoTraceWriter {

  private static Location location = null;
  private static Category category = null;

  private static JCoTraceWriter singleton = null;

  static {
    location = Location.getLocation("com.sap.conn.jco");
    // A failing lookup is swallowed, so category may stay null, which trace checks before use.
    try {
      category = Category.getCategory("/System/Server");
      category = Category.getCategory(category, "RemoteFunctionCall");
    }
    catch (Exception ignore) {}
  }


  /**
   * Initializes the plugin.
   */
  public static void initialize() {
    synchronized(VMCTrace.class) {
      // Checked under the class lock so that concurrent calls register only one writer.
      if (singleton == null) {
        singleton = new VMCTrace();
        addTraceWriter(singleton);
      }
    }
  }

  // maps the effective severity of the location to a JCo trace level
  public int getTraceLevel() {
    int logLevel = 0;
    int severity = location.getEffectiveSeverity();
    // Each listed severity gives a cumulative mask, e.g. 300 gives 7 (bits 1, 2 and 4); any other
    // severity gives 0.
    if (severity == 701) {
      logLevel = 0;
    } else if (severity == 500) {
      logLevel |= 1;
    } else if (severity == 400) {
      logLevel |= 3;
    } else if (severity == 300) {
      logLevel |= 7;
    } else if (severity == 200) {
      logLevel |= 0xf;
    } else if (severity == 100 || severity == 0) {
      logLevel |= 0xff;
    }
    return logLevel;
  }

  public void trace(int level, String msgStr) {
    // Any failure, including a null message, is swallowed, so tracing never throws to its caller.
    try {

      msgStr = new StringBuilder(msgStr.length() + 2).append(msgStr).append(JCoRuntime.CRLF).toString();

      // errors are written to the category as well
      if((level & 1) != 0 && category != null)
       category.error(location, msgStr);

      // The lowest set bit decides: level 6 has bit 2, so it logs at 400; level 0 falls through to
      // 100.
      if((level & 1) != 0)
        location.logT(500, msgStr);
      else if((level & 2) != 0)
        location.logT(400, msgStr);
      else if((level & 4) != 0)
        location.logT(300, msgStr);
      else if((level & 8) != 0)
        location.logT(200, msgStr);
      else
        location.logT(100, msgStr);
    }
    catch (Throwable ignore) {}
  }
}
