/*
 * Growable object list over a plain array that doubles capacity when full, lets callers extend the
 * logical size with unset slots, and can return its contents as an exact-length array.
 */
package com.lorvotor.reportplus.datalayer.engine;

import java.util.Arrays;

public class ObjectArrayBackedList {

    public ObjectArrayBackedList() {
        this (DEFAULT_CAPACITY);
    }

    /**
     * Zero or negative capacities fall back to 20, which also keeps the doubling in add from
     * staying at zero.
     */
    public ObjectArrayBackedList(int capacity) {
        if (capacity <= 0)
            capacity = DEFAULT_CAPACITY;

        array = new Object[capacity];
        arraySize = capacity;
        count = 0;
    }

    public void add(Object value) {

        // When full, capacity doubles, e.g. 20 to 40, and all existing elements are copied across.
        if (count == arraySize) {
            int newArraySize = arraySize * 2;
            Object[] newArray = new Object[newArraySize];
            System.arraycopy(array, 0, newArray, 0, arraySize);
            array = newArray;
            arraySize = newArraySize;
        }

        array[count++] = value;
    }

    public int getSize() {
        return count;
    }

    /**
     * Returns the internal array itself only when it is exactly full; otherwise a trimmed copy, so
     * writes to the result reach the list only in the first case.
     */
    public Object[] getBackingArray() {
        if (count == arraySize)
            return array;

        Object[] newArray = new Object[count];
        System.arraycopy(array, 0, newArray, 0, count);

        return newArray;
    }

    /**
     * Bounds are checked only against the array capacity, not against count.
     */
    public Object get(int index) {
        return array[index];
    }

    public void set(int index, Object o) {
        array[index] = o;
    }

    /**
     * Raises count to size, reallocating to exactly that capacity when needed; smaller sizes are
     * ignored, e.g. enlarge(5) with count 8 does nothing.
     */
    public void enlarge(int size) {
        if (size <= count)
            return;

        if (arraySize < size) {
            Object[] newArray = new Object[size];
            System.arraycopy(array, 0, newArray, 0, arraySize);
            array = newArray;
            arraySize = size;
        }

        count = size;
    }

    /**
     * Nulls every slot so the list drops its references, but keeps the current capacity.
     */
    public void clear()
    {
        Arrays.fill(array, null);
        count = 0;
    }

    private static final int DEFAULT_CAPACITY = 20;
    
    private Object[] array;
    private int count;
    private int arraySize;
}
