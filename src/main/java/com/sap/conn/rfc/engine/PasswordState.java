package com.sap.conn.rfc.engine;

/**
 * State of the password reported by the partner's logon reply (item 0x011A, see {@link RfcPut}).
 */
public enum PasswordState {
    /** "I": the password is initial and must be changed. */
    INITIAL,
    /** "E": the password has expired. */
    EXPIRED,
    /** "R": the password no longer meets the password rules. */
    RULES_ENFORCED
}
