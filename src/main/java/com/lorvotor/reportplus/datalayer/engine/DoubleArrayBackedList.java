/*
 * Growable list of primitive doubles that avoids boxing each value. The count of stored values is
 * tracked apart from the capacity, which doubles when an add finds the array full. Callers can
 * read or write the live array directly, or get a copy trimmed to the size. enlarge can extend the
 * size in one step, and clear zeroes the slots and resets the size while keeping the capacity.
 */
package com.lorvotor.reportplus.datalayer.engine;

import java.util.Arrays;

public class DoubleArrayBackedList {
    private static final int DEFAULT_CAPACITY = 20;

    private double[] array;
    /**
     * Number of logical values; always at most arraySize.
     */
    private int count;
    /**
     * Always equal to array.length.
     */
    private int arraySize;

    public DoubleArrayBackedList() {
        this(DEFAULT_CAPACITY);
    }

    public DoubleArrayBackedList(int initialCapacity) {
        // Zero or negative capacities fall back to 20, so the doubling in add never starts from an
        // empty array.
        if (initialCapacity <= 0)
            initialCapacity = DEFAULT_CAPACITY;
        this.array = new double[initialCapacity];
        arraySize = initialCapacity;
        count = 0;
    }

    public void add(double value) {
        if (count == arraySize) {
            // Capacity doubles when full: 20, then 40, then 80, so adding n values copies O(n)
            // elements in total.
            int newArraySize = arraySize * 2;
            double[] newArray = new double[newArraySize];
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
     * Returns the live array, whose length can exceed getSize(). Slots past the size hold zeros.
     */
    public double[] getInternalBackingArray() {
        return array;
    }

    public double[] getBackingArray() {
        // When the list is exactly full, the live array is returned, not a copy, so later set
        // calls show through it; otherwise the result is a new array trimmed to the size.
        if (count == arraySize) {
            return array;
        }

        double[] newArray = new double[count];
        System.arraycopy(array, 0, newArray, 0, count);
        return newArray;
    }

    public double get(int index) {
        // Only the array bounds are checked, so indexes between the size and the capacity return
        // whatever is stored there.
        return array[index];
    }

    public void set(int index, double newValue) {
        array[index] = newValue;
    }

    /**
     * Extends the size straight to the given value; the array is reallocated to exactly that
     * length, with no doubling. For example, size 5 with capacity 20 and enlarge(30) gives a
     * 30-slot array with size 30.
     */
    public void enlarge( int size) {
        if (size <= count)
        return;

        if (arraySize < size) {
            double[] newArray = new double[size];
            System.arraycopy(array, 0, newArray, 0, arraySize);
            array = newArray;
            arraySize = size;
        }

        count = size;
    }

    public void clear() {
        // Zeroing the slots means a later enlarge reveals zeros rather than old values; the
        // capacity is kept.
        Arrays.fill(array, 0.0);
        count = 0;
    }
}
