/*
 * Holds, unchanged, the authorization values reported for one server call.
 */
package com.sap.conn.jco.rt;

/**
 * Who calls a server function: the authorization mode (0 SNC, 1 basic), the SNC name of the
 * partner and its access-control key (null without SNC).
 */
public class ServerAuthorizationData {

    private final int mode;
    private final String partner;
    private final byte[] key;

    ServerAuthorizationData(int mode, String partner, byte[] key) {
        this.mode = mode;
        this.partner = partner;
        this.key = key;
    }

    /**
     * Returns the array it was given, not a copy, so changes by one caller are seen by every
     * reader.
     */
    public byte[] getAuthorizationKey() {
        return key;
    }

    public int getAuthorizationMode() {
        return mode;
    }

    public String getAuthorizationPartner() {
        return partner;
    }
}
