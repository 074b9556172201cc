// Stand-in for the kernel's statistics records: counts the intervals opened and closed per name, with their time.
package com.sap.vmc.krn.statistic;

import java.util.HashMap;
import java.util.Map;

/** An interval is open per thread and name; closing it adds one to the count and its time to the total. */
public class Statistic {

  private static final ThreadLocal<Map<String, Long>> open = new ThreadLocal<Map<String, Long>>() {
    @Override
    protected Map<String, Long> initialValue() {
      return new HashMap<String, Long>();
    }
  };
  private static final Map<String, long[]> closed = new HashMap<String, long[]>();

  private Statistic() {
  }

  public static void openInterval(String name) {
    open.get().put(name, Long.valueOf(System.nanoTime()));
  }

  public static void closeInterval(String name) {
    Long start = open.get().remove(name);
    if (start == null) {
      return;
    }
    synchronized (closed) {
      long[] countAndNanos = closed.get(name);
      if (countAndNanos == null) {
        countAndNanos = new long[2];
        closed.put(name, countAndNanos);
      }
      countAndNanos[0]++;
      countAndNanos[1] += System.nanoTime() - start.longValue();
    }
  }
}
