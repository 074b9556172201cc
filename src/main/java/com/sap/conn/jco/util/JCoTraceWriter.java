/*
 * Receives trace messages with their level; getTraceLevel gives the wanted levels as bits.
 */
package com.sap.conn.jco.util;

/** A destination of the runtime's trace output. */
public interface JCoTraceWriter {

    /** The bit mask of the trace levels this writer wants. */
    int getTraceLevel();

    void trace(int level, String message);
}
