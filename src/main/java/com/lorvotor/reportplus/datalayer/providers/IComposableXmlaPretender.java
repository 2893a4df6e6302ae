/*
 * Declares a data component that extends IXmlaDimensionsAndMeasures. It adds capability checks per
 * data source and item for filters, column selection and distinct queries, and ownership of field
 * names. It also covers an entity name with id and foreign-key fields, aggregation info per field,
 * and its own asynchronous loadData.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IXmlaDimensionsAndMeasures;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public interface IComposableXmlaPretender extends IXmlaDimensionsAndMeasures
{
	boolean isFilterSupported(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, Field field, Filter filter);

	boolean isColumnSelectionSupported(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem);

	boolean isDistinctSupported(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, Field field);

	boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem);

	boolean ownsField(String fieldName);

	String getEntityName();

	/**
	 * Takes the same arguments in the same order as the performLoadData function used by
	 * DateAggregationNonAggregableMetricResolver, and returns a TaskHandle.
	 */
	TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler);

	Field idField();

	Field foreignKeyFieldForEntity(String entityName);

	FieldAggregationInfo getFieldAggregationInfo(String fieldName);

	/**
	 * Returns a Field rather than a flag, computed from the given selection.
	 */
	Field requiresTupleId(ArrayList<Field> selectedFields);
}
