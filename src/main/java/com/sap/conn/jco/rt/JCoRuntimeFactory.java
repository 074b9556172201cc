/*
 * Lazily creates and starts the single runtime with double-checked locking: the volatile started
 * field gives a lock-free fast path once startup is done, and the class lock guards creation.
 */
package com.sap.conn.jco.rt;

/**
 * Creates the one runtime on first use. The instance is stored before it is started, so that the
 * property handlers, which reach the runtime through getRuntime(), find it while it starts.
 */
public final class JCoRuntimeFactory {

    private static JCoVMCRuntime runtime = null;
    // set once the runtime is fully started; read without the lock
    private static volatile JCoVMCRuntime started = null;

    private JCoRuntimeFactory() {
    }

    public static JCoRuntime getRuntime() {
        // Read once into a local, so the check and the return use the same value.
        JCoVMCRuntime result = started;
        if (result != null)
            return result;
        synchronized (JCoRuntimeFactory.class) {
            if (runtime == null) {
                // runtime is assigned before initialize, so a nested getRuntime from the same
                // thread, which the reentrant lock lets through, returns it instead of creating a
                // second runtime.
                runtime = new JCoVMCRuntime();
                runtime.initialize();
                runtime.readSystemProperties();
                JCoRuntime.setRuntimeInterface(runtime);
                started = runtime;
            }
            // the thread that starts the runtime gets it here while it is still starting
            return runtime;
        }
    }
}
