package com.sap.conn.jco;

/** Receives the runtime's trace output. */
public interface JCoTraceListener {

    /** One trace line; level is its bit (1 critical, 2, 4, 8 ... 128). */
    void trace(int level, String message);
}
