package com.sap.conn.jco.monitor;

/** When a repository was used and when it last asked its system for metadata. */
public interface JCoRepositoryMonitor {

    /** The last request for metadata, in milliseconds since 1970. */
    long getLastAccessTimestamp();

    /** The last query to the system, in milliseconds since 1970; 0 when there was none. */
    long getLastRemoteQueryTimestamp();
}
