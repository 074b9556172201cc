/*
 * Interface for a named key-value store. get returns the stored value for reading, and
 * getMutableValue returns a copy to change. executeLocked runs an action under a storage-wide
 * lock, and supportsSharedLocking reports how far that lock reaches.
 */
package com.sap.conn.jco.util;

import java.util.Collection;

/** A named map whose values can be shared between the VMs of a host. */
public interface SharedStorage<K, V> {

    String getName();

    int size();

    Collection<K> getAllKeys();

    boolean contains(K key);

    /** The stored value, to be read only. */
    V get(K key);

    /** A copy of the stored value that the caller may change. */
    V getMutableValue(K key);

    /** Removes the entry and returns its value. */
    V remove(K key);

    void clear();

    /** Stores the value and returns the one it replaces. */
    V store(K key, V value);

    /** Runs the action under the storage-wide lock. */
    void executeLocked(Runnable toRun);

    /** True when the storage-wide lock holds across VMs. */
    boolean supportsSharedLocking();
}
