/*
 * Plain holder describing how to fetch one field's values: whether the provider resolves it and
 * with which request, which transformations follow, extra selected fields, a row limit and a
 * hierarchical flag. Each setter returns the value it assigned, so it can be used inline or in a
 * chain.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;

import java.util.ArrayList;

public class TabularFieldValuesQueryPlan {
	
	private Field _field;
	public Field setField(Field value) { return _field = value; }
	public Field getField() { return _field; }
	
	private boolean _resolvedByProvider;
	public boolean setResolvedByProvider(boolean value) { return _resolvedByProvider = value; }
	public boolean getResolvedByProvider() { return _resolvedByProvider; }
	
	private ProviderFieldDataRequest _providerRequest;
	public ProviderFieldDataRequest setProviderRequest(ProviderFieldDataRequest value) { return _providerRequest = value; }
	public ProviderFieldDataRequest getProviderRequest() { return _providerRequest; }
	
	/**
	 * A raw list, so this class fixes no element type and readers must cast what they take out.
	 */
	private ArrayList _transformations;
	public ArrayList setTransformations(ArrayList value) { return _transformations = value; }
	public ArrayList getTransformations() { return _transformations; }
	
	private ArrayList<String> _additionalSelectedFields;
	public ArrayList<String> setAdditionalSelectedFields(ArrayList<String> value) { return _additionalSelectedFields = value; }
	public ArrayList<String> getAdditionalSelectedFields() { return _additionalSelectedFields; }
	
	/**
	 * A boxed Number, so it stays null until set, unlike the boolean flags, which default to
	 * false.
	 */
	private Number _maxRows;
	public Number setMaxRows(Number value) { return _maxRows = value; }
	public Number getMaxRows() { return _maxRows; }

	private boolean _hierarchical;
	public boolean setHierarchical(boolean value) { return _hierarchical = value; }
	public boolean getHierarchical() { return _hierarchical; }
}
