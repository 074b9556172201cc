/*
 * Keeps the registered destination data provider, the default one it replaced and the password
 * change handler in static fields guarded by the class lock, and forwards each provider to the
 * runtime as it is registered. Server data and session reference providers are only forwarded,
 * without the lock and without being recorded.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.PasswordChangeHandler;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;

/**
 * Keeps what the host registers through Environment and hands each registration on to the
 * runtime. A registered destination data provider replaces the default one; unregistering it
 * brings the default back.
 */
public final class RuntimeEnvironment {

    private static DestinationDataProvider defaultDestinationDataProvider = null;
    private static DestinationDataProvider destinationDataProvider = null;
    private static PasswordChangeHandler passwordChangeHandler = null;

    private RuntimeEnvironment() {
    }

    static synchronized void setDefaultDestinationDataProvider(DestinationDataProvider provider) {
        defaultDestinationDataProvider = provider;
    }

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
        // the manager is created first, so that it exists when it takes the provider
        DefaultDestinationManager manager = runtime.getDestinationManager();
        // Captured only on the first registration, unless a default was set before, so a second
        // registration does not make the first registered provider the default.
        if (defaultDestinationDataProvider == null)
            defaultDestinationDataProvider = manager.provider;
        destinationDataProvider = provider;
        runtime.updateDestinationDataProvider(provider);
    }

    /**
     * Only the registered provider can be unregistered; any other is ignored.
     */
    public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider provider) {
        // The test is by identity: an equal but different instance is ignored, and after a second
        // registration the first can no longer be unregistered.
        if (provider == null || provider != destinationDataProvider)
            return;
        destinationDataProvider = null;
        JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(defaultDestinationDataProvider);
    }

    public static void registerServerDataProvider(ServerDataProvider provider) {
        JCoRuntimeFactory.getRuntime().updateServerDataProvider(provider);
    }

    public static void registerSessionReferenceProvider(SessionReferenceProvider provider) {
        JCoRuntimeFactory.getRuntime().updateSessionRefProvider(provider);
    }

    public static synchronized void registerPasswordChangeHandler(PasswordChangeHandler handler) {
        // A later registration replaces the earlier handler; null removes it.
        passwordChangeHandler = handler;
    }

    /**
     * @return the registered handler, or null when there is none
     */
    static synchronized PasswordChangeHandler getPasswordChangeHandler() {
        return passwordChangeHandler;
    }
}
