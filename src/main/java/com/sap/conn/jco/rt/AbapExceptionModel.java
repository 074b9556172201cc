/*
 * Holds the key and text of one declared function-module exception, serializable so that templates
 * holding these can be serialized too.
 */
package com.sap.conn.jco.rt;

import java.io.Serializable;

/**
 * An exception declared by a function module: its key and its text (which may be null).
 */
public class AbapExceptionModel implements Serializable
{
    static final long serialVersionUID = 3000120080918L;

    final String key;
    final String message;

    public AbapExceptionModel(String key, String message)
    {
        this.key = key;
        this.message = message;
    }
}
