/*
 * A synchronized ordered list whose head is the current destination. replaceCurrentDestination
 * moves a destination to the head only if the caller's view of the current one still holds.
 */
package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The destinations a repository can query, the current one first. Iteration works on a copy, so
 * the list may change meanwhile.
 */
class DestinationList<T> implements Iterable<T> {

    private final List<T> destinations = new ArrayList<T>();

    DestinationList(T initialDestination) {
        if (initialDestination != null)
            destinations.add(initialDestination);
    }

    /**
     * @return the current destination, or null when the list is empty
     */
    synchronized T getCurrentDestination() {
        return destinations.isEmpty() ? null : destinations.get(0);
    }

    synchronized int size() {
        return destinations.size();
    }

    public synchronized Iterator<T> iterator() {
        return new ArrayList<T>(destinations).iterator();
    }

    /**
     * Makes newCurrent the current destination, if oldCurrent still is; the others keep their
     * order.
     */
    synchronized void replaceCurrentDestination(T oldCurrent, T newCurrent) {
        // Compared by identity, so if another replacement happened after oldCurrent was read, this
        // call does nothing.
        if (getCurrentDestination() != oldCurrent || newCurrent == null)
            return;
        // Removing first keeps newCurrent from appearing twice. Example: [A, B, C] with oldCurrent
        // A and newCurrent C becomes [C, A, B].
        destinations.remove(newCurrent);
        destinations.add(0, newCurrent);
    }
}
