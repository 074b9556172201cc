/*
 * Wraps a StringBuilder, and every append returns this, so calls chain as in new
 * FastStringBuffer().append("a").append(1); toString yields the text so far. Like StringBuilder it
 * has no locking.
 */
package com.sap.conn.jco.util;

/** An unsynchronized string builder whose append methods can be chained. */
public class FastStringBuffer {

    private final StringBuilder buf;

    public FastStringBuffer() {
        buf = new StringBuilder();
    }

    public FastStringBuffer(int capacity) {
        buf = new StringBuilder(capacity);
    }

    public FastStringBuffer append(String s) {
        buf.append(s);
        return this;
    }

    public FastStringBuffer append(char c) {
        buf.append(c);
        return this;
    }

    public FastStringBuffer append(int i) {
        buf.append(i);
        return this;
    }

    public FastStringBuffer append(long v) {
        buf.append(v);
        return this;
    }

    @Override
    public String toString() {
        return buf.toString();
    }
}
