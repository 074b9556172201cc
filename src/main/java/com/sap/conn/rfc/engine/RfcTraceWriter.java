/*
 * Declares the sink the engine's trace texts go to, with separate debug, critical and
 * informational channels, plus a shared date format for the trace file header.
 */
package com.sap.conn.rfc.engine;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Destination of the RFC engine's trace (see Trc).
 */
public interface RfcTraceWriter {

    /** Date format of the "Trace file opened at" header, one instance per thread. */
    ThreadLocal<DateFormat> openFileDateFormat = new ThreadLocal<DateFormat>() {
        // SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance on its
        // first get().
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss.SSS zzz yyyy");
        }
    };

    void closeTrace();

    void debugTrace(String out);

    void criticalTrace(String out);

    void infoTrace(String text);

    void infoLog(String text);
}
