/*
 * Checks the map-like behaviour SharedClosureStorage is expected to have. store returns the value
 * it replaced, and absent keys give null. getMutableValue returns a detached copy, while size,
 * getAllKeys and clear work on distinct keys of any form.
 */
package com.sap.conn.jco.util.vmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SharedClosureStorageTest {

    /**
     * Gives the java.util.ArrayList that the storage's value type needs, since Arrays.asList alone
     * gives a fixed-size list of another class.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<String>(Arrays.asList(values));
    }

    @Test
    public void storeGetRemove() {
        SharedClosureStorage<ArrayList<String>> s = new SharedClosureStorage<ArrayList<String>>("test.storeGetRemove");
        assertNull(s.store("k", list("a")));
        assertEquals(list("a"), s.store("k", list("b")));
        assertEquals(list("b"), s.get("k"));
        assertTrue(s.contains("k"));
        assertFalse(s.contains("other"));

        // Changing this copy must leave the stored list("b") as it was, which the next assertion
        // checks.
        ArrayList<String> copy = s.getMutableValue("k");
        copy.add("changed");
        assertEquals(list("b"), s.get("k"));

        assertEquals(list("b"), s.remove("k"));
        assertFalse(s.contains("k"));
        assertNull(s.get("k"));
        assertNull(s.remove("k"));
    }

    @Test
    public void keysSizeAndClear() {
        SharedClosureStorage<ArrayList<String>> s = new SharedClosureStorage<ArrayList<String>>("test.keys");
        // Slashes, a leading digit, a space, punctuation and a non-ASCII letter check that any
        // string can serve as a key.
        String[] keys = { "plain", "a/b/c", "1leading", "with space", "x.y:z-\u00e4", "_under_-" };
        for (String k : keys) {
            s.store(k, list(k));
        }
        // Overwriting an existing key replaces its value, so size must stay at the six distinct
        // keys.
        s.store("plain", list("again"));
        assertEquals(keys.length, s.size());
        assertEquals(new HashSet<String>(Arrays.asList(keys)), new HashSet<String>(s.getAllKeys()));
        assertEquals(list("a/b/c"), s.get("a/b/c"));

        s.clear();
        assertEquals(0, s.size());
        assertTrue(s.getAllKeys().isEmpty());
        assertNull(s.get("plain"));
    }
}
