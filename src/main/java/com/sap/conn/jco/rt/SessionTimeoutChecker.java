/*
 * Holds the settings and the watched contexts in static fields under the class lock, and runs as
 * one background job that starts only once a timeout is set and a context is watched.
 */
package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Resets contexts whose session has not used them for longer than the session timeout
 * (jco.session_timeout; 0, the default, means never), checking every check interval
 * (jco.session_timeout.check_interval, default one minute).
 */
final class SessionTimeoutChecker implements AutoJobRunner.AutoJob {

    private static long timeout = 0;
    private static long checkInterval = 60000;
    /**
     * Weak keys, so a context that is no longer referenced drops out without being unwatched.
     */
    private static final Map<Context, Boolean> contexts = new WeakHashMap<Context, Boolean>();
    private static boolean running = false;

    private SessionTimeoutChecker() {
    }

    static synchronized void setTimeout(long millis) {
        timeout = millis;
        startIfNeeded();
    }

    static synchronized void setTimeoutCheckInterval(long millis) {
        // Only stored; it does not start the checker.
        checkInterval = millis;
    }

    /**
     * Watches the context from now on, as long as it is in use.
     */
    static synchronized void watch(Context context) {
        contexts.put(context, Boolean.TRUE);
        startIfNeeded();
    }

    private static void startIfNeeded() {
        if (!running && timeout > 0 && !contexts.isEmpty()) {
            // The running flag keeps a second job from starting while one is active.
            running = true;
            AutoJobRunner.start(new SessionTimeoutChecker(), "JCoSessionTimeoutChecker");
        }
    }

    public long getInterval() {
        synchronized (SessionTimeoutChecker.class) {
            return checkInterval;
        }
    }

    /**
     * Ends when the timeout is switched off; a later timeout starts a new checker.
     */
    public boolean runJob() {
        List<Context> expired = new ArrayList<Context>();
        synchronized (SessionTimeoutChecker.class) {
            if (timeout <= 0) {
                running = false;
                return false;
            }
            long now = System.currentTimeMillis();
            for (Context context : contexts.keySet()) {
                // Example: with a timeout of 600000, a context last used 601000 ms ago that still
                // holds state is reset; one holding no state is left alone.
                if (now - context.lastAccess > timeout && context.holdsState())
                    expired.add(context);
            }
        }
        // Resets run after the lock is released, so watch and setTimeout are not held up by them.
        for (Context context : expired) {
            if (Trace.isOn(8))
                Trace.fireTrace(8, "[JCoAPI] session " + context.getSessionID() + " timed out; its context is reset");
            context.reset();
        }
        return true;
    }
}
