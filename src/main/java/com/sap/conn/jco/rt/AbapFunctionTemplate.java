/*
 * Holds the metadata of a function module's parameter lists and exceptions, shared by every
 * AbapFunction that getFunction creates from it. When the template is cached in a repository,
 * setRepository links each list to that repository, so that record types named only by a string
 * can be resolved later.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;

import java.io.Serializable;

/**
 * The interface of a function module. Any of the lists and the exceptions may be null.
 */
public class AbapFunctionTemplate implements JCoFunctionTemplate, Serializable
{
    static final long serialVersionUID = 3000120080918L;

    final String name;
    final JCoListMetaData imports;
    final JCoListMetaData exports;
    final JCoListMetaData changing;
    final JCoListMetaData tables;
    final AbapExceptionModel[] exceptions;
    final boolean supportsASXML;
    /** Where the template comes from; the repository appends the partner's system ID. */
    String comment = "";

    public AbapFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports, JCoListMetaData changing,
                                JCoListMetaData tables, AbapExceptionModel[] exceptions, boolean supportsASXML)
    {
        this.name = name;
        this.imports = imports;
        this.exports = exports;
        this.changing = changing;
        this.tables = tables;
        this.exceptions = exceptions;
        this.supportsASXML = supportsASXML;
    }

    /**
     * Each call returns a new function with its own fresh parameter lists, so functions from one
     * template never share values.
     */
    public JCoFunction getFunction()
    {
        return new AbapFunction(this);
    }

    public boolean supportsASXML()
    {
        return supportsASXML;
    }

    /** Lets the lists resolve the records of their structures and tables through repository. */
    void setRepository(BasicRepository repository)
    {
        // Only lists that exist are linked; each must be an AbstractMetaData or the cast throws.
        for (JCoListMetaData list : new JCoListMetaData[] {imports, exports, changing, tables})
            if (list != null)
                ((AbstractMetaData)list).repository = repository;
    }
}
