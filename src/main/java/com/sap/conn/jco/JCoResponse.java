package com.sap.conn.jco;

/** The output of a function call made through a {@link JCoRequest}. */
public interface JCoResponse {
}
