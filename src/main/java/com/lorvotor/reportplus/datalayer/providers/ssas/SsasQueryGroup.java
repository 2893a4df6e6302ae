/*
 * Groups the partial queries that make up one SSAS pivot request: the main query, the grand totals
 * query and the per-measure totals queries. The group also holds which totals layout applies. The
 * constructor creates an empty allQueries list, and only its getter is public.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import java.util.ArrayList;

public class SsasQueryGroup{

	public	SsasQueryGroup()
	{
		setAllQueries(new ArrayList());
	}

	/**
	 * NO_TOTALS until it is set.
	 */
	private	SsasPivotTotalsType	_pivotTotalsType =SsasPivotTotalsType.__DEFAULT;
	public	SsasPivotTotalsType	setPivotTotalsType(SsasPivotTotalsType value){return _pivotTotalsType = value;}
	public	SsasPivotTotalsType	getPivotTotalsType(){return _pivotTotalsType;}

	/**
	 * Each query slot starts null, and its setter only stores the value, without adding it to
	 * allQueries.
	 */
	private	SsasPartialQuery	_grandTotalsQuery;
	public	SsasPartialQuery	setGrandTotalsQuery(SsasPartialQuery value){return _grandTotalsQuery = value;}
	public	SsasPartialQuery	getGrandTotalsQuery(){return _grandTotalsQuery;}

	private	SsasPartialQuery	_totalsPerColumnPerMeasureQuery;
	public	SsasPartialQuery	setTotalsPerColumnPerMeasureQuery(SsasPartialQuery value){return _totalsPerColumnPerMeasureQuery = value;}
	public	SsasPartialQuery	getTotalsPerColumnPerMeasureQuery(){return _totalsPerColumnPerMeasureQuery ;}

	private	SsasPartialQuery	_totalsPerRowPerMeasureQuery;
	public	SsasPartialQuery	setTotalsPerRowPerMeasureQuery(SsasPartialQuery value){return _totalsPerRowPerMeasureQuery = value;}
	public	SsasPartialQuery	getTotalsPerRowPerMeasureQuery(){return _totalsPerRowPerMeasureQuery ;}
	
	private	SsasPartialQuery	_mainQuery;
	public	SsasPartialQuery	setMainQuery(SsasPartialQuery value){return _mainQuery = value;}
	public	SsasPartialQuery	getMainQuery(){return _mainQuery;}

	/**
	 * Only the constructor sets this list, so getAllQueries never returns null, and callers change
	 * its contents through the returned list.
	 */
	private	ArrayList	_allQueries;
	private	ArrayList	setAllQueries(ArrayList value){return _allQueries = value;}
	public	ArrayList	getAllQueries(){return _allQueries;}
}
