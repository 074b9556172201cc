/*
 * A static volatile switch decides whether getRequestMonitor returns a new Monitor or null, so
 * callers must check for null before using the result. A Monitor starts its request clock when it
 * is constructed. startComponent and endComponent bracket the component's part, compAction names
 * the action, and endRequest stops the request clock. toString reports both durations in whole
 * milliseconds.
 */
package com.sap.conn.jco.util;

/**
 * Request performance monitoring. While it is switched on, a request monitor times one request of
 * a component and the action it performed.
 */
public final class Jarm {

    private static volatile boolean active;

    private Jarm() {
    }

    /** "1" switches monitoring on, "0" off. */
    public static void setState(String state) {
        // Only "1" switches monitoring on; any other value, including null, switches it off.
        active = "1".equals(state);
    }

    /** A monitor for a request of the component, or null while monitoring is off. */
    public static Monitor getRequestMonitor(Object requestContext, String componentName) {
        return active ? new Monitor(componentName) : null;
    }

    /** Times one request: its start, the component's part and the action. */
    public static final class Monitor {

        private final String component;
        private final long requestStart = System.nanoTime();
        private long componentStart;
        private long componentNanos;
        private long requestNanos;
        private String action;

        Monitor(String component) {
            this.component = component;
        }

        public void startComponent() {
            componentStart = System.nanoTime();
        }

        public void compAction(String action) {
            this.action = action;
        }

        public void endComponent() {
            componentNanos = System.nanoTime() - componentStart;
        }

        public void endRequest() {
            requestNanos = System.nanoTime() - requestStart;
        }

        @Override
        public String toString() {
            // Integer division truncates, so 2,700,000 ns shows as 2 ms.
            return component + " " + action + ": component " + componentNanos / 1000000 + " ms, request "
                    + requestNanos / 1000000 + " ms";
        }
    }
}
