package com.sap.conn.jco;

/** The input of a function call that is answered by a {@link JCoResponse}. */
public interface JCoRequest {
}
