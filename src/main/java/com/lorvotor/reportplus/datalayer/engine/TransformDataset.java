/*
 * Bundles a dataset with the fields that were transposed and optional provider total results. The
 * transposed-fields and totals setters are private, so after construction only the dataset can be
 * replaced from outside.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.IDataset;

import java.util.ArrayList;

public class TransformDataset {
	
	private IDataset _dataset;
	public IDataset setDataset(IDataset value) { return _dataset = value; }
	public IDataset getDataset() { return _dataset; }
	
	private ArrayList<Field> _transposedFields;
	private ArrayList<Field> setTransposedFields(ArrayList<Field> value) { return _transposedFields = value; }
	public ArrayList<Field> getTransposedFields() { return _transposedFields; }
	
	private ProviderTotalResults _totalResults;
	private ProviderTotalResults setTotalResults(ProviderTotalResults value) { return _totalResults = value; }
	public ProviderTotalResults getTotalResults() { return _totalResults; }
	
	public TransformDataset(IDataset dataset, ArrayList<Field> transposedFields) {
		// The two-argument form leaves the total results null.
		this(dataset, transposedFields, null);
	}
	
	public TransformDataset(IDataset dataset, ArrayList<Field> transposedFields, ProviderTotalResults totalResults) {
		setDataset(dataset);
		setTransposedFields(transposedFields);
		setTotalResults(totalResults);
	}
}
