package com.sap.conn.jco.ext;

import com.sap.vmc.runtime.RuntimeInformation;

/** Where the runtime runs, and the registrations of the host. */
public final class Environment {

    private Environment() {
    }

    /**
     * True inside the work process of an application server: the host then reports the server
     * instance the VM runs in.
     */
    public static boolean inDW() {
        return RuntimeInformation.getInstance().getServerInfo() != null;
    }
}
