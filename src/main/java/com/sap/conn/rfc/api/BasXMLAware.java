/*
 * Declares writebASXML, through which a parameter writes itself to a BasXMLWriter.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.BasXMLWriter;

import java.io.IOException;

/**
 * A parameter that can write itself as XML.
 */
public interface BasXMLAware
{
    void writebASXML(BasXMLWriter writer) throws IOException;
}
