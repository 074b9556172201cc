/*
 * Abstract lookup of destinations by name, with a static shortcut that asks the runtime's own
 * manager instance.
 */
package com.sap.conn.jco;

/** Hands out destinations by name; the runtime supplies the implementation. */
public abstract class JCoDestinationManager {

    public static JCoDestination getDestination(String destinationName) throws JCoException {
        // Passes null as repositoryDestination, so the returned destination reads its metadata
        // from itself.
        return JCoInterface.getRuntime().getDestinationManager().getDestinationInstance(destinationName, null);
    }

    /**
     * The destination of that name, whose metadata come from repositoryDestination (null: from
     * the destination itself).
     */
    public abstract JCoDestination getDestinationInstance(String destinationName, String repositoryDestination)
            throws JCoException;
}
