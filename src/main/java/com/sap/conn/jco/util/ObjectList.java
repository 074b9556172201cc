/*
 * Stores elements in an Object array that starts with capacity 8 and doubles when full. push and
 * pop work on the end of the array, so the same list serves as a stack. remove shifts the later
 * elements one place left.
 */
package com.sap.conn.jco.util;

import java.util.Arrays;

/** A small unsynchronized array list that also works as a stack (push/pop at the end). */
public class ObjectList<E> {

    private Object[] elements;
    private int size;

    public ObjectList() {
        elements = new Object[8];
    }

    public void add(E e) {
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size * 2);
        }
        elements[size++] = e;
    }

    /** Removes the first element equal to o; false when there is none. */
    public boolean remove(Object o) {
        for (int i = 0; i < size; i++) {
            if (o == null ? elements[i] == null : o.equals(elements[i])) {
                System.arraycopy(elements, i + 1, elements, i, size - i - 1);
                // After the shift the last used slot holds a duplicate; clearing it drops that
                // extra reference.
                elements[--size] = null;
                return true;
            }
        }
        return false;
    }

    public int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    public E get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return (E) elements[index];
    }

    public void push(E element) {
        add(element);
    }

    /** Removes and returns the last element. */
    public E pop() {
        // On an empty list this calls get(-1), which throws IndexOutOfBoundsException; pop never
        // signals emptiness with null.
        E last = get(size - 1);
        elements[--size] = null;
        return last;
    }

    /** A list of the same elements. */
    @Override
    public ObjectList<E> clone() {
        ObjectList<E> copy = new ObjectList<E>();
        // The capacity stays at least 8 because add doubles it: a copy of an empty list with
        // capacity 0 would grow to 0*2 and then fail to store.
        copy.elements = Arrays.copyOf(elements, Math.max(size, 8));
        copy.size = size;
        return copy;
    }
}
