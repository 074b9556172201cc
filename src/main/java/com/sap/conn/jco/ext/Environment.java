/*
 * A static facade for host registrations: each register or unregister method forwards to
 * RuntimeEnvironment, and inDW asks RuntimeInformation about the server. This class keeps no
 * state; the registrations are held by RuntimeEnvironment.
 */
package com.sap.conn.jco.ext;

import com.sap.conn.jco.rt.RuntimeEnvironment;
import com.sap.vmc.runtime.RuntimeInformation;

/** Where the runtime runs, and the registrations of the host. */
public final class Environment {

    /**
     * No instances, since all members are static.
     */
    private Environment() {
    }

    /**
     * True inside the work process of an application server: the host then reports the server
     * instance the VM runs in.
     */
    public static boolean inDW() {
        // Null server info means the VM is not running inside a server work process, so this
        // returns false.
        return RuntimeInformation.getInstance().getServerInfo() != null;
    }

    /** Replaces the default destination data provider. */
    public static void registerDestinationDataProvider(DestinationDataProvider provider) {
        RuntimeEnvironment.registerDestinationDataProvider(provider);
    }

    /** Brings the default provider back, if this provider is the registered one. */
    public static void unregisterDestinationDataProvider(DestinationDataProvider provider) {
        // Pass the same provider instance that was registered for this to take effect.
        RuntimeEnvironment.unregisterDestinationDataProvider(provider);
    }

    public static void registerServerDataProvider(ServerDataProvider provider) {
        // Registers the source of server data, forwarded in the same way as the destination
        // provider.
        RuntimeEnvironment.registerServerDataProvider(provider);
    }

    /** Needed before the first call: the runtime asks it for the session of each call. */
    public static void registerSessionReferenceProvider(SessionReferenceProvider provider) {
        RuntimeEnvironment.registerSessionReferenceProvider(provider);
    }

    /** Asked for a new password when a logon reports an initial or expired one. */
    public static void registerPasswordChangeHandler(PasswordChangeHandler handler) {
        RuntimeEnvironment.registerPasswordChangeHandler(handler);
    }
}
