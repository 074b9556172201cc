package com.sap.conn.jco;

/** A logical ABAP system to call, as configured under its name. */
public interface JCoDestination {

    /** The kind of the destination, for example V for the in-process connection. */
    char getType();

    JCoRepository getRepository() throws JCoException;

    JCoAttributes getAttributes() throws JCoException;

    String getDestinationName();

    String getDestinationID();

    String getUser();

    String getClient();

    void ping() throws JCoException;
}
