package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerFieldsSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerNewWidgetSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerQuerySuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerQuickFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerService;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;

import java.util.ArrayList;

/**
 * @interface
 * @hideconstructor
 * @implements com.lorvotor.reportplus.datalayer.IDataLayerService
 * @implements com.lorvotor.reportplus.datalayer.api.IXmlaEditorSupport
 * @description
 * This interface provides editor support operations for data sources.
*/
public interface IEditorSupportService extends  IDataLayerService, IXmlaEditorSupport
{
	/** Determines whether the specified item can be used as a URL binding parameter in its content URL. */
boolean supportsUrlBinding(BaseDataSource ds,  BaseDataSourceItem item);
	/** Returns the default expression for the specified item. */
String getDefaultUrlBindingExpression(BaseDataSource ds,  BaseDataSourceItem item);
	/** Verifies that the connection parameters are valid. */
TaskHandle verifyConnection(IDataLayerContext context,  ProviderVerifyConnectionRequest request,  DataLayerSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Generates a schema based on the provided connection properties. */
TaskHandle getSchema(IDataLayerContext context,  ProviderSchemaRequest request,  DataLayerFieldsSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Returns a list of parameters for which values can be requested. */
TaskHandle getParameters(IDataLayerContext context,  MetadataProviderParametersRequest request,  DataLayerPropertyDescriptorListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Returns the values for a parameter specified by the supplied request. */
TaskHandle getParameterValues(IDataLayerContext context,  MetadataProviderParameterValuesRequest request,  DataLayerValueDescriptorListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Returns (through successBlock) the query for the supplied data source, item and data spec. */
TaskHandle getQuery(IDataLayerContext context,  IDataLayerUserContext userContext, BaseDataSource ds,  BaseDataSourceItem item,  DataSpec dataSpec,  DataLayerQuerySuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Returns the values of a field in a specified widget's current state. */
TaskHandle getWidgetFieldValues(IDataLayerContext context,  WidgetFieldDataRequest request,  DataLayerQuickFilterSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** @hidden
 Returns (through successBlock) a fully formatted <strong>Widget</strong> given data source fields and URL binding parameters. */
TaskHandle createWidget(IDataLayerContext context,  RequestContext requestContext, BaseDataSourceItem sdsi,  RequestContext requestContext2, BaseDataSourceItem odsi,  TabularDataSpec ds, int updateDataSet,  DataLayerNewWidgetSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/** Returns (via successBlock) a fully formatted <strong>Widget</strong> to be created after receiving data source elements and parameters. */
TaskHandle createWidget(IDataLayerContext context,  CreateWidgetRequest request,  CreateWidgetRequest request2,  DataLayerNewWidgetSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/**
	 * Results arrive only through successBlock or errorBlock. Unlike the TaskHandle methods, this
	 * returns nothing, so the caller gets no handle for the work. context_ and
	 * contextDataSourceItems are untyped lists.
	 */
	void getEditorExpressionInfo(String expression,  Field field,  @SuppressWarnings("rawtypes") ArrayList context_, @SuppressWarnings("rawtypes") ArrayList contextDataSourceItems, ArrayList<String> rowsCount,  DataLayerObjectSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/**
	 * Synchronous: the converted expression is returned directly. The measures list is untyped, so
	 * its element type is not fixed by this signature.
	 */
	String getEditorExpression(String expression,  @SuppressWarnings("rawtypes") ArrayList measures);
	/**
	 * Reports the result type of an expression checked against a field. The outcome comes only
	 * through the callbacks, and no handle is returned.
	 */
	void getExpressionResultType(String expression,  Field field,  @SuppressWarnings("rawtypes") ArrayList context_, @SuppressWarnings("rawtypes") ArrayList contextDataSourceItems, ArrayList<String> rowsCount,  DataLayerObjectSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	/**
	 * This overload takes an untyped parameters list in place of a field and context list. The
	 * result still comes only through the callbacks.
	 */
	void getExpressionResultType(String expression,  @SuppressWarnings("rawtypes") ArrayList parameters,  @SuppressWarnings("rawtypes") ArrayList contextDataSourceItems, ArrayList<String> rowsCount,  DataLayerObjectSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
	 /**
	  * Synchronous check that returns its outcome as a ReportPlusError instead of through
	  * callbacks.
	  */
	 ReportPlusError validateExpression(String expression);
	/**
	 * Returns an untyped list, so callers must know the element type.
	 */
	@SuppressWarnings("rawtypes")
ArrayList getExpressionFunctions();
	/**
	 * Same parameter types as IMetadataProvider.getChildren, so one implementation can serve both
	 * interfaces.
	 */
	TaskHandle getChildren(IDataLayerContext context,  MetadataProviderChildrenRequest request,  DataLayerMetadataItemListSuccessBlock successBlock,  DataLayerErrorBlock errorBlock);
}
