/*
 * Keeps named entries in a HashMap guarded by this object's monitor, and every read and write is
 * synchronized. getAllKeys returns a snapshot list, so callers can iterate without holding the
 * lock. getMutableValue hands out a deep copy made by a serialization round trip, so changing the
 * copy leaves the stored value alone. executeLocked runs an action under the same monitor, which
 * is why supportsSharedLocking reports false: the lock does not reach other VMs.
 */
package com.sap.conn.jco.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** A storage local to this VM: a synchronized map; mutable values are copies made by serialization. */
public class DefaultSharedStorage<V extends Serializable> implements SharedStorage<String, V> {

    private final String name;
    private final Map<String, V> entries = new HashMap<String, V>();

    public DefaultSharedStorage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized Collection<String> getAllKeys() {
        return new ArrayList<String>(entries.keySet());
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    public synchronized V get(String key) {
        return entries.get(key);
    }

    @SuppressWarnings("unchecked")
    public V getMutableValue(String key) {
        // Only the lookup holds the lock; serialization runs after the lock is released, on the
        // value found at that moment.
        V value = get(key);
        if (value == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return (V) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException ex) {
            // Any failure of the round trip surfaces as an unchecked IllegalStateException that
            // names the key.
            throw new IllegalStateException("cannot copy the value of " + key, ex);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("cannot copy the value of " + key, ex);
        }
    }

    public synchronized V remove(String key) {
        return entries.remove(key);
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized V store(String key, V value) {
        return entries.put(key, value);
    }

    /** Runs the action under this storage's lock, which holds in this VM only. */
    public synchronized void executeLocked(Runnable toRun) {
        toRun.run();
    }

    public boolean supportsSharedLocking() {
        return false;
    }
}
