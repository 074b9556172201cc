/*
 * Lookup by name of function templates, record descriptions and class descriptions. Each lookup
 * declares JCoException, and an unknown name gives null rather than an exception.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoRepositoryMonitor;

/** The function and type descriptions of an ABAP system. */
public interface JCoRepository {

    /** The template of the function module, or null when the system does not know it. */
    JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;

    /** The description of the structure or table row, or null when the system does not know it. */
    JCoRecordMetaData getRecordMetaData(String recordName) throws JCoException;

    /** The description of the ABAP class, or null when the system does not know it. */
    JCoClassMetaData getClassMetaData(String className) throws JCoException;

    /**
     * The monitor of this repository, typed from the monitor package.
     */
    JCoRepositoryMonitor getMonitor();
}
