/*
 * Counters read through long-valued getters and cleared together by reset.
 */
package com.sap.conn.jco;

/** Counts calls, bytes and times of the calls it is attached to. */
public interface JCoThroughput {

    /**
     * Sets the counters back so that a new measurement can start.
     */
    void reset();

    long getNumCalls();

    long getMarshallTime();

    long getUnmarshallTime();

    long getMiddlewareTime();

    long getHandleRequestTime();

    long getTotalTime();

    long getNumSentBytes();

    long getNumReceivedBytes();
}
