/*
 * A single call of a function module, with its four parameter lists holding the data before and
 * after the call. The three execute overloads run the same call and differ only in what they add:
 * the second adds a TID, the third adds a TID and a queue name.
 */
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

    /** Calls the function module as a transactional call: the system executes it once per TID. */
    void execute(JCoDestination destination, String tid) throws JCoException;

    /** Calls the function module as a transactional call in the named queue. */
    void execute(JCoDestination destination, String tid, String queueName) throws JCoException;
}
