/*
 * Rewrites a widget's tabular data spec so that a main table plus its additional joined tables is
 * fetched through a single custom query. transformToServerSideProcessing gets a delegate from the
 * injected provider and feeds it, in a fixed order, the selected fields, the main table and the
 * calculated expressions. It then feeds each additional table with its join conditions and reads
 * the generated query back. The query is written into the data source item, server aggregation is
 * switched on, and table aliases and additional tables are removed. Any delegate step that returns
 * false ends the method with false.
 */
package com.lorvotor.reportplus.datalayer.engine.blending;

import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.JoinCondition;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataBlendingModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IServerSideProcessingTransformer;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.BindingSupport;
import com.lorvotor.reportplus.datalayer.engine.TabularQueryPlanner;
import com.lorvotor.reportplus.datalayer.engine.transformations.CalculatedFieldsTransformation;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerSideProcessingTransformer implements IServerSideProcessingTransformer
{
	private IProvideServerSideProcessingDelegate serverSideProcessingDelegateProvider;
	
	
	public ServerSideProcessingTransformer(IProvideServerSideProcessingDelegate serverSideProcessingDelegateProvider)
	{
		this.serverSideProcessingDelegateProvider = serverSideProcessingDelegateProvider;
	}
	
	@Override
	public boolean transformToServerSideProcessing(IDataLayerContext context, Widget newWidget, WidgetContext widgetContext, DataLayerErrorBlock errorHandler)
	{
		// The delegate is requested on every call rather than held in a field.
		IServerSideProcessingDelegate serverSideProcessingDelegate = serverSideProcessingDelegateProvider.createServerSideProcessingDelegate(context);
		
		// The widget's data spec must be a TabularDataSpec; any other type fails this cast with a
		// ClassCastException.
		TabularDataSpec tds = (TabularDataSpec)newWidget.getDataSpec();
		
		BaseDataSourceItem dsItem = newWidget.getDataSpec().getDataSourceItem();
		
		BaseDataSource dataSource = DashboardModelUtils.getDataSource(dsItem, widgetContext);
		
		//Get binding fields
		ArrayList<Field> bindingFields = BindingSupport.getBindingFields(newWidget, widgetContext);
		
		// Resolves the fields the query must return, including calculated ones and those the
		// bindings need; a null result abandons the transformation with false.
		ArrayList<Field> selectedFieldsPlusCalculated = TabularQueryPlanner.getSelectedFields(null, dataSource, dsItem, tds.getFields(), bindingFields, 
				tds.getSummarizationSpec(), context, widgetContext, errorHandler);
		
		if (selectedFieldsPlusCalculated == null)
		{
			return false;
		}
	
		// Only plain columns go to the delegate here; calculated fields reach it later through
		// processExpressions, after they have been ordered.
		ArrayList<Field> requiredFields = DashboardModelUtils.getNonCalculatedFields(selectedFieldsPlusCalculated);
		
		serverSideProcessingDelegate.processSelectedFields(requiredFields);

		if (!serverSideProcessingDelegate.processMainTable(dataSource, dsItem, errorHandler)){
			return false;
		}

		// The user time zone is added only when a widget context exists, so without one the
		// expressions see no _userTimeZone entry.
		HashMap variables = new HashMap();
		if(widgetContext != null){
			variables.put("_userTimeZone", widgetContext.getUserTimeZone());
		}

		// Expressions are processed after the main table and before any join table; the
		// join-specific calculated fields are passed separately from the full field list.
		if (!this.prepareExpressionsForJoin(serverSideProcessingDelegate, 
				tds.getFields(), DataBlendingModelUtils.collectJoinCalculatedFields(tds), variables, errorHandler))
		{
			return false;
		}
		
		ArrayList<AdditionalTable> additionalTables =  tds.getAdditionalTables();
		
		// Each additional table is bracketed by processJoinTable and processEndJoinTable, with its
		// join conditions reported in between in list order.
		for(AdditionalTable adT:additionalTables)
		{

			BaseDataSourceItem additionalTableDataSourceItem = adT.getDataSpec().getDataSourceItem();
			
			BaseDataSource additionalTableDataSource = DashboardModelUtils.getDataSource(additionalTableDataSourceItem, widgetContext);
			
			if (!serverSideProcessingDelegate.processJoinTable(additionalTableDataSource, additionalTableDataSourceItem, adT.getAlias(), errorHandler))
			{
				return false;
			}
			
			ArrayList<JoinCondition> joins = adT.getJoinConditions();
			
			for (JoinCondition jc : joins)
			{
				serverSideProcessingDelegate.processJoinCondition(jc.getLeftFieldName(), jc.getRightFieldName());
			}
			
			serverSideProcessingDelegate.processEndJoinTable();
			
		}
	
	
		// Replace the binding with the generated custom query
		String customQuery = serverSideProcessingDelegate.getQuery();
	
		// This method changes the spec only after every delegate step has succeeded, so an earlier
		// false return leaves the query keys, aliases and tables as this method found them. The
		// query is stored under the same key in both parameters and properties.
		tds.getDataSourceItem().getParameters().setObjectValue(EngineConstants.rPCustomQuery, customQuery);
		tds.getDataSourceItem().getProperties().setObjectValue(EngineConstants.rPCustomQuery, customQuery);
		tds.getDataSourceItem().getProperties().setBoolValue(ProviderKeys.serverAggregationMode, true);
		
		//Remove aliases from fields 
		for (Field field : tds.getFields())
		{
			// Table aliases and the additional tables are dropped so the spec now describes only
			// the custom query source.
			field.setTableAlias(null);
		}
		
		//Remove additional tables
		tds.setAdditionalTables(null);
		
		return true;
	}





	/**
	 * Collects the calculated fields from all fields and orders them with sortCalculatedFields; a
	 * null from sorting returns false. Otherwise it hands the ordered list, the join-specific
	 * list, all fields and the variables to the delegate and returns its result.
	 */
	private boolean prepareExpressionsForJoin(IServerSideProcessingDelegate serverSideProcessingDelegate, 
			 ArrayList<Field> allFields, ArrayList<Field> calculatedFieldsInJoin, HashMap variables, DataLayerErrorBlock onError)
	{
		ArrayList<Field> calcFields = DashboardModelUtils.getCalculatedFields(allFields);
	
		ArrayList<Field> sortedCalcFields = CalculatedFieldsTransformation.sortCalculatedFields(calcFields, onError);
	
		if(sortedCalcFields == null) return false;
	
		 return serverSideProcessingDelegate.processExpressions(calculatedFieldsInJoin, sortedCalcFields, allFields, variables, onError);
	
	}




}
