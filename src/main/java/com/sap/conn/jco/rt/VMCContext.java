/*
 * Binds a ShareableContext to a session reference and makes STATEFUL its default state.
 * Passivation stores the connections in the container and then clears the context, so afterwards
 * the connections exist only in the container until they are restored. Native methods are
 * registered when the class is initialized. readRfcDestination uses the native reader to fill a
 * fixed-size option array, which VMCDestinationProvider then reads by index.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.session.JCoSessionContainer;

/**
 * Context representation on session level.
 * the <code>JCoContexts</code> are used to support the stateful/stateless behaviour of the client connections.
 */
public final class VMCContext extends ShareableContext {

  static {
    // Runs once at class initialization, before any static method such as readRfcDestination can
    // be called.
    JCoRuntime.registerNatives(VMCContext.class);
  }

  /**
   * Creates a context bound to the passed in session reference.
   */
  protected VMCContext(JCoSessionReference sessionRef) {
    super();
    if (Trace.isOn(8))
      Trace.fireTrace(8, "[JCoAPI] creating VMCContext");
    super.setSessionReference(sessionRef, null);
  }

  /**
   * Sets the reference on the <code>SessionReference</code> interface.
   */
  void setSessionReference(JCoSessionReference sessionRef) {
    if(Trace.isOn(8)) {
      StringBuilder b = new StringBuilder(200);
      b.append("[JCoAPI] reuse VMCContext: old id ").append(this.sessionRef.getID());
      b.append(", new id ").append(sessionRef.getID());
      if(isInTx()) b.append(" . Warning: the context is currently in transaction");
      Trace.fireTrace(8, b.toString());
    }
    super.setSessionReference(sessionRef, null);
  }

  /**
   * Clearing after storing leaves the context empty, so the connections are held only by the
   * container until restoreConns.
   */
  void passivateConns(JCoSessionContainer container) throws JCoRuntimeException {
    super.passivateConns(container);
    super.clearContext();
  }
  
  final Context.ContextState getDefaultState() { return Context.ContextState.STATEFUL; }

  /**
   * Failures of reset are ignored so that the superclass finalizer still runs.
   */
  protected void finalize() throws Throwable {
    try {
      reset();
    }
    catch (Exception ex) {}

    super.finalize();
  }
  
  private static native int nativeReadRfcDestination(String destinationName, String[] result);
  
  /**
   * Returns the 45-slot array filled by the native call when that call returns 0, and null for any
   * other return code. Slots run from 0 to 44, which covers every index VMCDestinationProvider
   * reads.
   */
  static String[] readRfcDestination(String destinationName){
      String[] result = new String[45];
      int rc = nativeReadRfcDestination(destinationName, result);
      if (rc == 0) {
          return result;
      } else {
          return null;
      }
  }
}
