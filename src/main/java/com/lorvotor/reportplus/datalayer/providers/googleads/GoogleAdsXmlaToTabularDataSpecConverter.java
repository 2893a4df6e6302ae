/*
 * Adds to a tabular data spec the fields it lacks when converting a Google Ads widget's XMLA spec,
 * taking each field's type and properties from the item's metadata schema.
 * createAndAddFieldsToSpec resolves the data source, fetches its token state asynchronously, and
 * then asks GoogleAdsMetadataParser for the schema. Fields are added and the success handler is
 * called only inside that second callback. The returned TaskHandle collects both asynchronous
 * steps as internal tasks.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.XmlaToTabularDataSpecConverter;

import java.util.ArrayList;

public class GoogleAdsXmlaToTabularDataSpecConverter extends XmlaToTabularDataSpecConverter
{
	/**
	 * One parser is created per converter and reused for every call.
	 */
	private GoogleAdsMetadataParser _metadataParser;
	
	public GoogleAdsXmlaToTabularDataSpecConverter()
	{
		_metadataParser = new GoogleAdsMetadataParser();
	}
	
	protected TaskHandle createAndAddFieldsToSpec(final IDataLayerContext context, final WidgetDataRequest request, final ArrayList<String> missingFields, 
												  final TabularDataSpec spec, ArrayList missingFieldsDateType, final DataLayerSuccessBlock handler, 
												  final DataLayerErrorBlock errorHandler)
	{									
		// Local holder through which the nested anonymous callbacks share the inputs and the task
		// handle via one final reference.
		class FieldsSpecState
		{
			public XmlaDataSpec dataSpec;
			public BaseDataSource dataSource;
			public TaskHandle mainTask;
			public IDataLayerContext context;
			public WidgetDataRequest request;
			public ArrayList<String> missingFields; 
			public TabularDataSpec spec;
			public DataLayerSuccessBlock handler;
			public DataLayerErrorBlock errorHandler;
		}
		
		final FieldsSpecState state = new FieldsSpecState();
		state.context = context;
		state.request = request;
		state.missingFields = missingFields;
		state.spec = spec;
		state.handler = handler;
		state.errorHandler = errorHandler;
		
		state.dataSpec = (XmlaDataSpec)state.request.getWidget().getDataSpec();
		String dataSourceId = state.dataSpec.getDataSourceItem().getDataSourceId();
		state.dataSource = DashboardModelUtils.getDataSource(state.dataSpec.getDataSourceItem(), state.request.getContext());
		// A missing data source is reported at once and an empty TaskHandle is returned, so the
		// caller still receives a handle.
		if(state.dataSource == null)
		{
			state.errorHandler.invoke(new ReportPlusError("DataSource not found: " + state.dataSpec.getDataSourceItem().getDataSourceId()));
			return new TaskHandle();
		}
		
		// mainTask must exist before the token request is added, because the token callback later
		// adds the metadata task to it.
		state.mainTask = new TaskHandle();
		state.mainTask.addInternalTask(WebBasedProvidersUtility.getTokenState(state.context, state.request.getContext(), state.dataSource, GoogleAdsProvider.PROVIDER_NAME,
			new DataLayerObjectSuccessBlock()
			{
				public void invoke(Object tokenStateObject)
				{
					TokenState tokenState = (TokenState)tokenStateObject;
					// The metadata lookup is keyed by the item's itemId property together with the
					// data source id.
					String itemId = (String)state.dataSpec.getDataSourceItem().getProperties().getObjectValue("itemId");
					state.mainTask.addInternalTask(_metadataParser.getMetadata(state.context, state.request.getCacheSettings(), itemId, state.dataSource.getId(), tokenState,
						new ObjectBlock()
						{
							public void invoke(Object obj)
                   			{
                   				ArrayList<TableSchemaColumn> schema = (ArrayList<TableSchemaColumn>)obj;
                   				// Fields are added in missingFields order. The first name with no
                   				// schema column stops the loop with an error and skips the success
                   				// handler, leaving any fields added before it in the spec.
                   				for(int i = 0; i < state.missingFields.size(); i++)
								{
									String fieldName = state.missingFields.get(i);
									// getSchemaColumn compares names exactly, so case must match.
									TableSchemaColumn schemaColumn = getSchemaColumn(fieldName, schema);
									if(schemaColumn == null)
									{
										state.errorHandler.invoke(new ReportPlusError("Field not found: " + fieldName));
										return;
									}
									state.spec.getFields().add(createFieldWithName(fieldName, schemaColumn));
								}
                   				
								state.handler.invoke();
							}
						}, state.errorHandler));
				}
			}, state.errorHandler));
		
		return state.mainTask;
	}
	
	/**
	 * Columns that XmlaGoogleAdsDataService treats as dates become DATE fields, and every other
	 * column becomes STRING1. Properties are copied through CloneUtils, so the field does not
	 * share the schema column's dictionary.
	 */
	private Field createFieldWithName(String fieldName, TableSchemaColumn schemaColumn)
	{
		Field field = new Field();
		field.setFieldType(XmlaGoogleAdsDataService.isDateSchemaColumn(schemaColumn) ? DashboardDataType.DATE : DashboardDataType.STRING1);
		field.setFieldName(fieldName);
		field.setProperties(CloneUtils.cloneDictionary(schemaColumn.getProperties()));
		
		return field;
	}
	
	/**
	 * Linear search that returns the first column with exactly this name, or null.
	 */
	private TableSchemaColumn getSchemaColumn(String fieldName, ArrayList<TableSchemaColumn> schema)
	{
		for(TableSchemaColumn schemaColumn : schema)
		{
			if(schemaColumn.getName().equals(fieldName))
				return schemaColumn;
		}
		
		return null;
	}
}
