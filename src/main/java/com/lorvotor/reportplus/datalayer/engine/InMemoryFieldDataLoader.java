/*
 * Gathers a single field's values in arrival order and records whether the producer marked the
 * result truncated. getValues returns the live list itself.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IFieldDataLoader;

import java.util.ArrayList;

public class InMemoryFieldDataLoader implements IFieldDataLoader {

	private ArrayList list = new ArrayList();
	private boolean truncated;
	
	@Override
	public void addValue(Object value) {
		list.add(value);
	}

	@Override
	public void finished(boolean truncated) { 
		this.truncated = truncated;
	}

	public ArrayList getValues() {
		return list;
	}
	
	public boolean getIsTruncated() {
		return truncated;
	}
}
