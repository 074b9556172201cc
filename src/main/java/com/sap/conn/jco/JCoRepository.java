package com.sap.conn.jco;

/** The function and type descriptions of an ABAP system. */
public interface JCoRepository {

    /** The template of the function module, or null when the system does not know it. */
    JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;
}
