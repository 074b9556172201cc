package com.sap.conn.jco;

/** A function module call: its parameter lists, filled and read by the caller. */
public interface JCoFunction {

    String getName();

    JCoParameterList getImportParameterList();

    JCoParameterList getExportParameterList();

    JCoParameterList getChangingParameterList();

    JCoParameterList getTableParameterList();

    JCoFunctionTemplate getFunctionTemplate();

    /** Calls the function module in the system of the destination. */
    void execute(JCoDestination destination) throws JCoException;
}
