/*
 * Record for one part of an SSAS query: its kind, the data spec that produced it, and its result
 * table once loaded. The constructor sets the kind and the spec, and the result starts as null.
 * Each setter returns the value it stores.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.IDataTable;

public class SsasPartialQuery{

	//dataSpec that generated the query
	private	XmlaDataSpec	_dataSpec;
						public XmlaDataSpec setDataSpec(XmlaDataSpec value)  { return _dataSpec = value; }  
						public XmlaDataSpec getDataSpec() { return _dataSpec; }
	

	//result
	private	IDataTable	_result;
						public IDataTable setResult(IDataTable value)  { return _result = value; }  
						public IDataTable getResult() { return _result; }

	

	
	public SsasPartialQuery(
	SsasPartialQueryKind partialQueryKind,
	XmlaDataSpec	dataSpec)
	{
		this.setPartialQueryKind(partialQueryKind);
		this.setDataSpec(dataSpec);
	}
	
	/**
	 * Starts as MAIN but is always overwritten by the constructor.
	 */
	private SsasPartialQueryKind	_partialQueryKind = SsasPartialQueryKind.__DEFAULT;
	public SsasPartialQueryKind setPartialQueryKind(SsasPartialQueryKind value)  { return _partialQueryKind = value; }  
	public SsasPartialQueryKind getPartialQueryKind() { return _partialQueryKind; }  
}
