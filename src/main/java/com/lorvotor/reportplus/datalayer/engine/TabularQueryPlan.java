/*
 * Plain holder for a tabular query's two transformation lists and an empty-result flag; each
 * setter returns the value it assigned, and the flag is false until set.
 */
package com.lorvotor.reportplus.datalayer.engine;

import java.util.ArrayList;

public class TabularQueryPlan {
	
	private ArrayList _requestTransformations;
	public ArrayList setRequestTransformations(ArrayList value) { return _requestTransformations = value; }
	public ArrayList getRequestTransformations() { return _requestTransformations; }
	
	private ArrayList _transformations;
	public ArrayList setTransformations(ArrayList value) { return _transformations = value; }
	public ArrayList getTransformations() { return _transformations; }
	
	private boolean _emptyResult;
	public boolean setEmptyResult(boolean value) { return _emptyResult = value; }
	public boolean getEmptyResult() { return _emptyResult; }
}
