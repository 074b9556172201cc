/*
 * Describes one configured destination and the calls made against it: identity getters, ping, and
 * the creation of a custom copy. It also carries the TID protocol for once-only calls. A
 * transactional caller gets a TID from createTID, passes it to a JCoFunction.execute overload, and
 * then calls confirmTID with the same TID.
 */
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

    /** A new, unique transaction ID for calls that the system shall execute once. */
    String createTID() throws JCoException;

    /** Tells the system that the calls with this TID are done, so that it may forget the TID. */
    void confirmTID(String tid) throws JCoException;

    /** Changes the password of the destination's user in the system. */
    void changePassword(String oldPassword, String newPassword) throws JCoException;

    /** A destination to the same system whose logon data can be changed. */
    JCoCustomDestination createCustomDestination() throws JCoException;
}
