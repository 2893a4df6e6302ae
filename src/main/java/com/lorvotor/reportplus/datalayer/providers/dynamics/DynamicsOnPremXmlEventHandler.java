/*
 * Parses on-premises fetch result XML into data rows. The first element, and any resultset
 * element, supply the more-records flag and the paging cookie. Each result element starts a fresh
 * record map, and every element closing inside it adds a key/value entry whose value is converted
 * by the schema column type. Closing result hands the record to parseRecordToRow.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.StringHelper;

/** 
 * Parses DynamicsOnPrem fetch results into data rows
*/
public class DynamicsOnPremXmlEventHandler extends DynamicsXmlEventHandler
	{
		/**
		 * True until the first element arrives; whatever that first element is gets treated as the
		 * root for paging attributes.
		 */
		boolean _readingRoot = true;

		boolean _readingResult = false;

		public DynamicsOnPremXmlEventHandler(com.lorvotor.reportplus.datalayer.IDataLoader loader, java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> schema, com.lorvotor.reportplus.datalayer.IDataRow row, int maxRows, int totalRows, boolean distinctValues)
		{
			super(loader, schema, row, maxRows, totalRows, distinctValues);
		}

		public void startElement(String name, java.util.HashMap attributes)
		{
			if (this._readingRoot)
			{
				// Only the exact value "1" means more records; any other value sets the flag to
				// false.
				if (attributes.containsKey("morerecords"))
					this.setMoreRecords(attributes.get("morerecords").equals("1"));
				if (attributes.containsKey("paging-cookie"))
					this.setFetchPagingCookie((String)attributes.get("paging-cookie"));
				this._readingRoot = false;
			}

			if (name.equals("resultset"))
			{
				if (attributes.containsKey("morerecords"))
					this.setMoreRecords(attributes.get("morerecords").equals("1"));
				if (attributes.containsKey("paging-cookie"))
					this.setFetchPagingCookie((String)attributes.get("paging-cookie"));
			}
			else if (name.equals("result"))
			{
				this._readingResult = true;
				this._record = new java.util.HashMap();
			}
			else
			{
				// A child's value comes from its "name" XML attribute when present, otherwise from
				// its text. The value is cleared here so an element with neither ends up null.
				this._lastValue = null;
				if (this._readingResult && attributes.containsKey("name"))
					this._lastValue = (String)attributes.get("name");
			}

			this._parentElementName = name;
		}

		public void endElement(String name)
		{
			if (name.equals("result"))
			{
				this._readingResult = false;
				// The flag is cleared first, so elements after this result and before the next are
				// not added to any record.
				this.parseRecordToRow();
			}
			else if (this._readingResult)
				this.setKeyValueRecord(this._record, name, this._lastValue);
		}

		public void readTextValue(String text)
		{
			// Text is ignored once a value exists, so a "name" attribute wins over element text.
			if (this._readingResult && this._lastValue == null)
				this._lastValue = text;
		}

		private void setKeyValueRecord(java.util.HashMap record, String key, String value)
		{
			com.lorvotor.reportplus.dashboardmodel.DashboardDataType valueElementType = this.getDataTypeFromSchema(this._schema, key);

			if (valueElementType == com.lorvotor.reportplus.dashboardmodel.DashboardDataType.NUMBER)
			{
				// Boolean values are stored as 1/0 in numeric columns
				if (value != null && (StringHelper.toLowerCaseInvariant(value).equals("false") || StringHelper.toLowerCaseInvariant(value).equals("true")))
					record.put(key, StringHelper.toLowerCaseInvariant(value).equals("true") ? 1 : 0);
				else
					record.put(key, com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.toDouble(value));
			}
			else
				record.put(key, value);
		}

		private com.lorvotor.reportplus.dashboardmodel.DashboardDataType getDataTypeFromSchema(java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> schema, String key)
		{
			for (int i = 0;i < schema.size();i++)
			{
				com.lorvotor.reportplus.datalayer.TableSchemaColumn schemaColumn = schema.get(i);
				if (schemaColumn.getName().equals(key))
					return schemaColumn.getType();
			}

			// Keys missing from the schema default to STRING1, so their values are stored
			// unconverted.
			return com.lorvotor.reportplus.dashboardmodel.DashboardDataType.STRING1;
		}
	}
