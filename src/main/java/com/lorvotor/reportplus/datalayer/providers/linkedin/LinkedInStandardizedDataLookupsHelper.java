/*
 * Resolves LinkedIn standardized member fields (industry, geo, seniority, job title, company, job
 * function) in a dataset into looked-up values. createLookupMap finds the selected columns that
 * hold such values and stores their category in shared state. copyAndFillLookups then walks the
 * dataset through FillDatasetLookupsHelper with two callbacks: one turns each row into lookup
 * keys, the other sends the collected keys to fetchLookups. fetchLookups reads the stored
 * category, so createLookupMap must run first on the same instance.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.FourObjectsBlock;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.TokenState;
import com.lorvotor.controls.TwoObjectsBlock;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.FillDatasetLookupsHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkedInStandardizedDataLookupsHelper 
{
	private IDataLayerContext _context;
	private DataLayerErrorBlock _errorHandler;
	private DataLayerSuccessBlock _handler;
	private String _dsId;
	private IDataLoader _loader;
	/**
	 * Category of the last matching field seen by createLookupMap. It stays unknown until then,
	 * and fetchLookups then reports success without fetching.
	 */
	private LinkedInStandardizedDataCategory _standardizedDataCategory = LinkedInStandardizedDataCategory.unknown;


	public LinkedInStandardizedDataLookupsHelper(IDataLayerContext context, IDataLoader loader, String dsId, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		this._context = context;
		this._loader = loader;
		this._dsId = dsId;
		this._handler = handler;
		this._errorHandler = errorHandler;
	}

	/**
	 * Returns the positions, as boxed Integers, of the selected fields that carry standardized
	 * data. For example, fields DATE, MEMBER_COUNTRY_V2, IMPRESSIONS give [1] and set the category
	 * to geo. Only one category is kept, so if MEMBER_INDUSTRY and then MEMBER_SENIORITY are
	 * selected, the later one wins and both indices are fetched as seniorities.
	 */
	public ArrayList createLookupMap(ArrayList<Field> selectedFields)
	{
		ArrayList lookupMap = new ArrayList();

		int i = 0;
		for (Field field: selectedFields)
		{
			// a missing field name matches no category
			switch (field.getFieldName() == null ? "" : field.getFieldName())
			{
				case "MEMBER_INDUSTRY":
					lookupMap.add(i);
					this._standardizedDataCategory = LinkedInStandardizedDataCategory.industries;
					break;

				case "MEMBER_COUNTRY_V2":
				case "MEMBER_REGION_V2":
					lookupMap.add(i);
					this._standardizedDataCategory = LinkedInStandardizedDataCategory.geo;
					break;

				case "MEMBER_SENIORITY":
					lookupMap.add(i);
					this._standardizedDataCategory = LinkedInStandardizedDataCategory.seniorities;
					break;

				case "MEMBER_JOB_TITLE":
					lookupMap.add(i);
					this._standardizedDataCategory = LinkedInStandardizedDataCategory.titles;
					break;

				case "MEMBER_COMPANY":
					lookupMap.add(i);
					this._standardizedDataCategory = LinkedInStandardizedDataCategory.organizations;
					break;

				case "MEMBER_JOB_FUNCTION":
					lookupMap.add(i);
					this._standardizedDataCategory = LinkedInStandardizedDataCategory.functions;
					break;

				default:
					break;

			}

			// The index advances for every field, matched or not, so map entries line up with
			// column positions.
			i++;
		}

		return lookupMap;

	}


	class CopyAndFillLookupsContext
	{
		public ArrayList lookups;
		public TokenState tokenState;
	}


		
	/**
	 * Starts filling lookups for the rows of newLoader's dataset and returns the handle given to
	 * FillDatasetLookupsHelper. If this helper's loader cannot prepare a row for the new schema,
	 * or the dataset yields no iterator, the fresh handle is returned and neither handler is
	 * invoked here.
	 */
	public TaskHandle copyAndFillLookups(IDataLoader newLoader, ArrayList lookups, TokenState tokenState)
	{
		LinkedInStandardizedDataLookupsHelper.CopyAndFillLookupsContext closure = new LinkedInStandardizedDataLookupsHelper.CopyAndFillLookupsContext();
		closure.lookups = lookups;
		closure.tokenState = tokenState;
		TaskHandle th = new TaskHandle();
		ArrayList<TableSchemaColumn> schema = DatasetMetadata.getSchemaFromDatasetFields(newLoader.getDataset().getMetadata().getFields());
		IDataRow row = this._loader.prepare(schema, this._context, this._errorHandler);

		if (row == null)
			return th;

		IDatasetIterator iterator = newLoader.getDataset().iterator(this._errorHandler);

		if (iterator == null)
			return th;

		FillDatasetLookupsHelper flp = new FillDatasetLookupsHelper(iterator, schema, closure.lookups, newLoader.getRowCount(), this._loader, row, th, new TwoObjectsBlock(){
			public Object invoke(Object datasetIterator, Object lookupKeys){
				// Reads the first lookup column of the current row, so lookups must be non-empty
				// and that column must hold Strings. The int cast unboxes the stored Integer.
				String urnValue = (String)((IDatasetIterator)datasetIterator).getObjectValue((int)closure.lookups.get(0));
				
				// Only the value of the first lookup column is checked against the category prefix;
				// that value is then used as the key for every lookup.
				if (urnValue != null && NativeStringUtility.startsWith(urnValue, _standardizedDataCategory.toPrefix()))
				{
					for (int i = 0; i < closure.lookups.size(); i++)
					{
						((String[])lookupKeys)[i] = urnValue;
					}
					
					// True tells the helper that this row produced keys. Values without the
					// category prefix give false.
					return NativeNullableUtility.wrapBool(true);
				}
				
				return NativeNullableUtility.wrapBool(false);
			} }, new FourObjectsBlock(){
			public Object invoke(Object lookupValues, Object cache, Object handler, Object errorHandler){
				return fetchLookups(_dsId, (ArrayList[])lookupValues, (HashMap[])cache, closure.tokenState, 
	((DataLayerSuccessBlock)handler), ((DataLayerErrorBlock)errorHandler));
			} }, _handler, _errorHandler);
		flp.processNextBatch();
		return th;
	}

	/**
	 * Receives the key lists collected by FillDatasetLookupsHelper and hands the caches and token
	 * on to the fetcher.
	 */
	private TaskHandle fetchLookups(String dsId, ArrayList[] lookupValues, HashMap[] cache, TokenState token, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		if (this._standardizedDataCategory.equals(LinkedInStandardizedDataCategory.unknown))
		{
			// With no recognised category there is nothing to fetch, so success is reported at
			// once.
			handler.invoke();
			return new TaskHandle();
		}

		LinkedInStandardizedDataFetcher linkedInStandardizedDataFetcher = new LinkedInStandardizedDataFetcher(dsId
			, this._standardizedDataCategory
			, cache
			, token
			, handler
			, errorHandler);

		boolean allowsBatchQuery = this._standardizedDataCategory.allowsBatchQuery();
		if (allowsBatchQuery)
		{
			String idsQuery = "";
			ArrayList firstLookupValues = lookupValues[0];
			for (int i = 0; i < firstLookupValues.size(); i++)
			{
				String value =(String) firstLookupValues.get(i);
				if (idsQuery.length() > 0)
				{
					idsQuery += "&";
				}
				
				// Strips the category prefix and joins the ids with '&'. For two values whose text
				// after the prefix is 7 and 9, the query is ids=7&ids=9. Only the first lookup's
				// list is read, which matches the identical keys written for every lookup.
				idsQuery += "ids=" + CPStringUtility.substring(value, this._standardizedDataCategory.toPrefix().length());
			}
			
			if (idsQuery.length() > 0)
			{
				return linkedInStandardizedDataFetcher.fetchData(idsQuery);
			}
			else
			{
				// An empty key list needs no request, so success is signalled directly.
				handler.invoke();
				return new TaskHandle();
			}
		}
		else
		{
			// Categories without batch support fetch with a null query instead of an id list.
			return linkedInStandardizedDataFetcher.fetchData(null);
		}
	}

}
