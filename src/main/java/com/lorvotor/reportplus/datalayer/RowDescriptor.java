/*
 * Identifies a row by a root row index plus the absolute indexes of its parents. The raw form is
 * one int array: the first element is the root index and the rest are the parent indexes. The
 * array constructor splits it and getRaw joins it back, so {5, 2, 9} gives root 5 and parents {2,
 * 9}, and getRaw returns {5, 2, 9} again.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.ArrayUtility;

public class RowDescriptor {
	private int rootRowIndex;
	private int[] aboluteIndexesOfParents;

	/**
	 * rawData needs at least one element, since an empty array throws at rawData[0]; a one-element
	 * array gives an empty parent array.
	 */
	public RowDescriptor(int[] rawData) {
		rootRowIndex = rawData[0];
		setAbsoluteIndexesToParents(new int[rawData.length - 1]);

		for (int i = 0; i < rawData.length - 1; i++) {
			getAbsoluteIndexesToParents()[i] = rawData[i + 1];
		}
	}

	/**
	 * Keeps the given array as passed, so later changes the caller makes to it show through this
	 * descriptor.
	 */
	public RowDescriptor(int rootRowIndex, int[] indexesToParents) {
		this.rootRowIndex = rootRowIndex;
		setAbsoluteIndexesToParents(indexesToParents);
	}

	public RowDescriptor clone() {
		return new RowDescriptor(rootRowIndex, ArrayUtility.copyIntArray(aboluteIndexesOfParents));
	}

	public int[] getRaw() {
		int[] result = new int[getAbsoluteIndexesToParents().length + 1];
		result[0] = getRootRowIndex();

		for (int i = 0; i < getAbsoluteIndexesToParents().length; i++) {
			result[i + 1] = getAbsoluteIndexesToParents()[i];
		}

		return result;
	}

	public int setRootRowIndex(int value) {
		rootRowIndex = value;
		return value;
	}

	public int getRootRowIndex() {
		return rootRowIndex;
	}

	public int[] setAbsoluteIndexesToParents(int[] value) {
		aboluteIndexesOfParents = value;
		return value;
	}

	public int[] getAbsoluteIndexesToParents() {
		return aboluteIndexesOfParents;
	}
}
