/*
 * A checked exception carrying an int group and an optional string key beside the message; every
 * constructor chains to the four-argument one.
 */
package com.sap.conn.jco;

/**
 * A checked failure of the runtime, with a group (101 configuration, 104 system failure,
 * 106 resource, 108 internal, 122 conversion, 131 illegal argument, 136 illegal state, ...) and a
 * key naming it, such as "JCO_ERROR_RESOURCE".
 */
public class JCoException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int JCO_ERROR_RESOURCE = 106;

    private final int group;
    private final String key;

    public JCoException(int group, String message) {
        // Key and cause both stay null with this constructor, so getKey returns null.
        this(group, null, message, null);
    }

    public JCoException(int group, String key, String message) {
        this(group, key, message, null);
    }

    public JCoException(int group, String key, String message, Throwable cause) {
        super(message, cause);
        // Both fields are final, so group and key never change after construction.
        this.group = group;
        this.key = key;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }
}
