/*
 * getFunction yields a call built from the template; supportsASXML reports a boolean property of
 * the template.
 */
package com.sap.conn.jco;

/** The interface of a function module, from which calls are created. */
public interface JCoFunctionTemplate {

    JCoFunction getFunction();

    boolean supportsASXML();
}
