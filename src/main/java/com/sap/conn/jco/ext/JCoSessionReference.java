/*
 * Names an application session and is told when each call context in it starts and ends.
 */
package com.sap.conn.jco.ext;

/** The session of the application in which calls run. */
public interface JCoSessionReference {

    String getID();

    void contextStarted();

    void contextFinished();
}
