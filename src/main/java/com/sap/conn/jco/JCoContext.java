/*
 * A static wrapper that forwards begin, end and the stateful check to the runtime, keeping no
 * state itself. Only end declares JCoException, so ending a sequence is the step that can fail
 * with a checked error.
 */
package com.sap.conn.jco;

/**
 * Stateful sequences: between begin and the matching end, the calls of the session to the
 * destination run over one connection that keeps the partner's user context. begin(null) makes
 * all destinations stateful.
 */
public final class JCoContext {

    private JCoContext() {
    }

    public static void begin(JCoDestination destination) {
        JCoInterface.getRuntime().beginSequence(destination);
    }

    public static void end(JCoDestination destination) throws JCoException {
        JCoInterface.getRuntime().endSequence(destination);
    }

    public static boolean isStateful(JCoDestination destination) {
        return JCoInterface.getRuntime().isStateful(destination);
    }
}
