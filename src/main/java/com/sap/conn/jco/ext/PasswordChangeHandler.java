package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoDestination;

/** Asked for a new password when the logon to a destination reports an initial or expired one. */
public interface PasswordChangeHandler {

    /**
     * Returns {old password, new password}, or null to give up; lastFailure is the failure of the
     * previous attempt, null on the first.
     */
    String[] promptPassword(JCoDestination destination, Throwable lastFailure);
}
