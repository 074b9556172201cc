/*
 * Setters that change the logon data of a destination obtained from
 * JCoDestination.createCustomDestination().
 */
package com.sap.conn.jco;

/** A destination derived from another one with changed logon data. */
public interface JCoCustomDestination extends JCoDestination {

    void setUser(String user);

    void setPassword(String password);

    void setLanguage(String language);
}
