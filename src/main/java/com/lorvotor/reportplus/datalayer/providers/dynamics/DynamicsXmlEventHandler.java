/*
 * Base for push-parser handlers that turn FetchXML response records into rows for a data loader.
 * parseRecordToRow reads the current record from _record, which must be filled before each call.
 * It copies the record's values into the shared _row by schema column, appends the row to the
 * loader and raises the running total. Parsing stops through the inherited stopped flag once
 * maxRows is reached or when the loader reports an error through abort. Paging state and the total
 * are exposed so a caller can decide whether to issue the next request.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.XmlPushEventHandler;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.DataRowWrapper;
import com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DynamicsXmlEventHandler extends XmlPushEventHandler {
	protected IDataLoader _loader;
	protected ArrayList<TableSchemaColumn> _schema;
	protected IDataRow _row;
	protected int _maxRows;
	protected boolean _distinctValues;
	private int _recordCount;
	
	/***************************************************************************
	 * Tracks the total number of records currently loaded.
	 */
	public int setRecordCount(int value) {
		_recordCount = value;
		return value;
	}
	
	public int getRecordCount() {
		return _recordCount;
	}
	
	private boolean _moreRecords;
	
	/***************************************************************************
	 * Set to true if the DynamicsXmlEventHandler should continue fetching more
	 * records via the "paging cookie" obtained from the response.
	 */
	public boolean setMoreRecords(boolean value) {
		_moreRecords = value;
		return value;
	}
	
	public boolean getMoreRecords() {
		return _moreRecords;
	}
	
	private int _totalRowsCount;
	
	/***************************************************************************
	 * Tracks the total count of the result set. Different from _recordCount, this value persists across separate requests to facilitate partial fetches.
	 */
	public int setTotalRowsCount(int value) {
		_totalRowsCount = value;
		return value;
	}
	
	public int getTotalRowsCount() {
		return _totalRowsCount;
	}
	
	private String _fetchPagingCookie;
	
	/***************************************************************************
	 * The "paging cookie" attribute specific to the FetchXML protocol.
	 */
	public String setFetchPagingCookie(String value) {
		_fetchPagingCookie = value;
		return value;
	}
	
	public String getFetchPagingCookie() {
		return _fetchPagingCookie;
	}
	
	private boolean _aborted;
	
	protected boolean setAborted(boolean value) {
		_aborted = value;
		return value;
	}
	
	public boolean getAborted() {
		return _aborted;
	}
	
	private ReportPlusError _abortReason;
	
	protected ReportPlusError setAbortReason(ReportPlusError value) {
		_abortReason = value;
		return value;
	}
	
	public ReportPlusError getAbortReason() {
		return _abortReason;
	}
	
	protected String _parentElementName;
	protected String _lastKey;
	protected String _lastValue;
	protected HashMap _record;
	protected NativeDateTimeParser _defaultParser;
	protected NativeDateTimeParser _timezoneParser;
	/**
	 * Keys are the value strings already emitted when distinct filtering is on. The value "true"
	 * is only a marker. The set lives only as long as this handler instance.
	 */
	protected HashMap _distinctValuesDict;
	
	public DynamicsXmlEventHandler(IDataLoader loader, ArrayList<TableSchemaColumn> schema, IDataRow row, int maxRows, int totalRows, boolean distinctValues) {
		super();
		_loader = loader;
		_schema = schema;
		_row = row;
		_maxRows = maxRows;
		// The incoming total seeds the counter, so rows from earlier pages count against _maxRows.
		this.setTotalRowsCount(totalRows);
		_distinctValues = distinctValues;
		_distinctValuesDict = new HashMap();
		_defaultParser = new NativeDateTimeParser();
		_timezoneParser = new NativeDateTimeParser("yyyy-MM-dd'T'HH:mm:ssK", null, null);
	}
	
	protected void parseRecordToRow() {
		DataRowWrapper drw = new DataRowWrapper(_row, _schema);
		String recordStringItem = null;
		for (int i = 0; i < _schema.size(); i++) {
			TableSchemaColumn schemaColumn = _schema.get(i);



			if (NativeStringUtility.endsWith(schemaColumn.getName(), "@name")) {
				if (_record.containsKey(schemaColumn.getName().replace("@name", "")) == false) {

					drw.setValue(i, null);}
				else {

					drw.setValue(i, _record.get(schemaColumn.getName().replace("@name", "")));
					recordStringItem = (String)_record.get(schemaColumn.getName().replace("@name", ""));}}
			else if (NativeStringUtility.endsWith(schemaColumn.getName(), "@value")) {
				if (_record.containsKey(schemaColumn.getName().replace("@value", "")) == false) {

					drw.setValue(i, null);}
				else {

					drw.setValue(i, _record.get(schemaColumn.getName().replace("@value", "")));
					recordStringItem = _record.get(schemaColumn.getName().replace("@value", "")).toString();}}
			else {
				if (_record.containsKey(schemaColumn.getName()) == false) {

					drw.setValue(i, null);}
				else {

					drw.setValue(i, _record.get(schemaColumn.getName()));
					recordStringItem = _record.get(schemaColumn.getName()).toString();}}}


		// recordStringItem holds the value of the last schema column found in the record, so
		// distinct filtering compares only that value. For example, with schema [a, b] and record
		// {a: 1}, the key is "1".
		if (_distinctValues) {

			if (recordStringItem == null) {
				// Records with no matching column all share the key "null" and collapse into a
				// single row.
				recordStringItem = "null";}
			boolean hasRecord = _distinctValuesDict.containsKey(recordStringItem);
			if (hasRecord == false) {

				_distinctValuesDict.put(recordStringItem, "true");
				// The loader reports failure through this callback, which aborts parsing. The
				// total is still incremented for this row.
				_loader.appendRow(new DataLayerErrorBlock(){ public void invoke(ReportPlusError e) {
					DynamicsXmlEventHandler.this.abort(e);}});
				this.setTotalRowsCount(this.getTotalRowsCount() + 1);}}
		else {

			_loader.appendRow(new DataLayerErrorBlock(){ public void invoke(ReportPlusError e) {
				DynamicsXmlEventHandler.this.abort(e);}});
			this.setTotalRowsCount(this.getTotalRowsCount() + 1);}

		// Cleared so the next record starts from an empty state.
		_record = null;

		// A non-positive _maxRows means no limit. With _maxRows 100 and a starting total of 95,
		// parsing stops after 5 more rows, and paging is switched off.
		if (_maxRows > 0 && this.getTotalRowsCount() >= _maxRows) {
			stopped = true;
			this.setMoreRecords(false);}}
	
	/**
	 * Records the loader's error and halts the parser. Callers inspect getAborted and
	 * getAbortReason afterwards.
	 */
	private void abort(ReportPlusError error) {
		stopped = true;
		this.setAborted(true);
		this.setAbortReason(error);}}
