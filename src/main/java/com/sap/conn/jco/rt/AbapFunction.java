/*
 * Represents one call of a function module: building it from a template creates a fresh parameter
 * list for each list the template defines, and the getters hand those lists out for the caller to
 * fill and read. Executing it passes the whole function to an InternalDestination, which performs
 * the call; with a transaction ID the call can also name a queue. All per-call state lives in the
 * lists, while the template is shared.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;

/**
 * One call of a function module: a parameter list for each list of its template (null where the
 * template has none).
 */
public class AbapFunction implements JCoFunction
{
    /**
     * Shared with every function made from the same template; only the parameter lists belong to
     * this instance.
     */
    final AbapFunctionTemplate template;
    final DefaultParameterList importParameterList;
    final DefaultParameterList exportParameterList;
    final DefaultParameterList changingParameterList;
    final DefaultParameterList tableParameterList;

    /**
     * The template must be an AbapFunctionTemplate, or the cast throws ClassCastException; a list
     * is null exactly where the template's list is null.
     */
    public AbapFunction(JCoFunctionTemplate template)
    {
        this.template = (AbapFunctionTemplate)template;
        importParameterList = createList(this.template.imports);
        exportParameterList = createList(this.template.exports);
        changingParameterList = createList(this.template.changing);
        tableParameterList = createList(this.template.tables);
    }

    /** A function without a repository template, for example RFC_PING with no parameters. */
    public AbapFunction(String name, JCoListMetaData imports, JCoListMetaData exports, JCoListMetaData changing, JCoListMetaData tables)
    {
        // The ad hoc template declares no exceptions and reports no ASXML support.
        this(new AbapFunctionTemplate(name, imports, exports, changing, tables, null, false));
    }

    private static DefaultParameterList createList(JCoListMetaData metaData)
    {
        return metaData == null ? null : new DefaultParameterList(metaData);
    }

    public String getName()
    {
        return template.name;
    }

    public JCoParameterList getImportParameterList()
    {
        return importParameterList;
    }

    public JCoParameterList getExportParameterList()
    {
        return exportParameterList;
    }

    public JCoParameterList getChangingParameterList()
    {
        return changingParameterList;
    }

    public JCoParameterList getTableParameterList()
    {
        return tableParameterList;
    }

    public JCoFunctionTemplate getFunctionTemplate()
    {
        return template;
    }

    /**
     * The destination must be an InternalDestination; it performs the call and raises any
     * JCoException.
     */
    public void execute(JCoDestination destination) throws JCoException
    {
        ((InternalDestination)destination).execute(this);
    }

    public void execute(JCoDestination destination, String tid) throws JCoException
    {
        execute(destination, tid, null);
    }

    /**
     * tid and queueName are passed through untouched; the destination decides what they mean for
     * the call.
     */
    public void execute(JCoDestination destination, String tid, String queueName) throws JCoException
    {
        ((InternalDestination)destination).execute(this, tid, queueName);
    }
}
