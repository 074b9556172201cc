/*
 * The unchecked counterpart of JCoException, with the same group and key fields; all four
 * constructors end in the four-argument one.
 */
package com.sap.conn.jco;

/** An unchecked failure of the runtime, with a group and key as in {@link JCoException}. */
public class JCoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int group;
    private final String key;

    public JCoRuntimeException(int group, String message) {
        this(group, null, message, null);
    }

    public JCoRuntimeException(int group, String key, String message) {
        this(group, key, message, null);
    }

    public JCoRuntimeException(int group, String message, Throwable cause) {
        // The key stays null; this overload keeps a cause without naming a key.
        this(group, null, message, cause);
    }

    public JCoRuntimeException(int group, String key, String message, Throwable cause) {
        super(message, cause);
        // The fields are final, so group and key are fixed once the exception is built.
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
