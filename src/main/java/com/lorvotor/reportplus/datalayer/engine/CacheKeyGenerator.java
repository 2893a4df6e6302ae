/*
 * Builds the string keys under which data-layer results are cached, for tabular data, XMLA data
 * and metadata, quick filters, global filters and downloads. Most public builders are
 * asynchronous. The data-request builders first call getDataSourceCacheKey, which chains the data
 * source, composite data set, resource item and item parts, then checks agent access and asks the
 * data source's provider for an authentication part; only in that final callback do they append
 * their request-specific parts. Each part is a flat string of short tags and values, so two keys
 * match only when tags, order and values all agree. When a referenced data source or data spec
 * cannot be resolved, a freshly generated id is appended so the key can never match a stored
 * entry.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.CPRegex;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.Bound;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSource;
import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingRuleDefinition;
import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardGlobalFilterBindingOperatorType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNegativeFormatType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberFormattingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardTimeRuleType;
import com.lorvotor.reportplus.dashboardmodel.DataBasedGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DataSetItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceBasedGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DateRule;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.FieldSettings;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilterSelectedItem;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariableBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.dashboardmodel.IDateRangeSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaMember;
import com.lorvotor.reportplus.dashboardmodel.XmlaNumberFilterRule;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaStringFilterRule;
import com.lorvotor.reportplus.datalayer.DashboardContext;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerCacheKeySuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IOnPremService;
import com.lorvotor.reportplus.datalayer.IProviderBase;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TabularDataServiceFieldDataRequest;
import com.lorvotor.reportplus.datalayer.TabularDataServiceGlobalFilterRequest;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceFieldDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceGlobalFilterDataRequest;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValue;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds only static members and static configuration, so every builder here is called statically
 * and shares the skip lists and regexes below.
 */
public class CacheKeyGenerator {
	/**
	 * Shared logger; the builders report unresolved data sources, unknown spec classes and
	 * unexpected enum values through it instead of failing.
	 */
	private static ILogger logger = LoggerFactory.getInstance()
			.getLogger("CacheKeyGenerator");

	/**
	 * Data source property keys left out of data source keys; the provider already enters those
	 * keys through getProvider().
	 */
	private static ArrayList dsPropertiesToSkip = null;
	/**
	 * Item property keys left out of item keys; only getDownloadCacheKey applies this list, and
	 * the other item keys include every property.
	 */
	private static ArrayList dsItemPropertiesToSkip = null;
	/**
	 * Matches a today() call with optional whitespace around the parentheses; it is run against
	 * the lowercased expression, so any letter case in the original matches.
	 */
	private static CPRegex todayExprRegex = new CPRegex("today\\s*\\(\\s*\\)");
	/**
	 * Same pattern for now(); cacheKeyForExpression tests it before today(), so an expression
	 * containing both is stamped with the current instant only.
	 */
	private static CPRegex nowExprRegex = new CPRegex("now\\s*\\(\\s*\\)");

	static {
		// Filled once when the class loads, before any builder can run, so getCacheKey always sees
		// the skip lists populated.
		dsPropertiesToSkip = new ArrayList();
		dsPropertiesToSkip.add("ProviderId");

		dsItemPropertiesToSkip = new ArrayList();
		// The public link id is an item property that is left out of download keys only.
		dsItemPropertiesToSkip.add(EngineConstants.publicLinkId);
	}

	/**
	 * Download key: provider, data source properties without ProviderId, item properties without
	 * the public link id, and item parameters, joined with underscores, then completed with the
	 * user's authentication part. It passes no data source list and includeResource false, so no
	 * resource download date is looked up and the handler receives only the key string; the
	 * Calendar argument is dropped.
	 */
	public static void getDownloadCacheKey(
			IDataLayerContext context, IDataLayerRequestContext requestContext,
			BaseDataSource ds, BaseDataSourceItem dsItem,
			DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler) {

		// Copy kept for the anonymous callback, which needs a final reference to report the
		// finished key.
		final DataLayerStringSuccessBlock capturedHandler = handler;

		// Unlike getDataSourceCacheKey, this part has no "DS:" prefix or data source id, so
		// download keys are built from provider and properties alone.
		String dsKey = ds.getProvider() + "_"
				+ getCacheKey(ds.getProperties().getValuesDictionary(), dsPropertiesToSkip);

		// Item part, e.g. properties {Path:a.xlsx} and parameters {Sheet:1} give
		// "Path:a.xlsx_Sheet:1"; with no properties the part begins with a bare underscore.
		String dsItemKey = getCacheKey(
				dsItem.getProperties().getValuesDictionary(), dsItemPropertiesToSkip)
				+ "_"
				+ getCacheKey(dsItem.getParameters().getValuesDictionary());

		String cacheKey = dsKey + "_" + dsItemKey;

		// Passing null for the data source list and false for includeResource means the
		// authentication data source is the item's resource item's data source or, without a
		// resource item, this data source.
		associateCacheKeyWithUser(cacheKey, context, requestContext, ds,
				dsItem, null, false, new DataLayerCacheKeySuccessBlock() {
					// Adapter from the two-argument key callback to the string handler; the
					// last-modified date is not forwarded.
					public void invoke(String key, Calendar resourceLastModified) {
						capturedHandler.invoke(key);
					}
				}, errorHandler);
	}

	/**
	 * Key for a query described by a selected field list and a separate filter list. The selected
	 * fields are keyed without their filters and the filter list with its filters, so a field that
	 * appears in both lists contributes each side only once. Paging limits are appended only when
	 * set, and the last-modified date from the data source step is passed through unchanged.
	 */
	public static void getCacheKeyWithFilters(
			final IDataLayerContext context,
			final RequestContext requestContext,
			BaseDataSource dataSource,
			BaseDataSourceItem dataSourceItem,
			final ArrayList<BaseDataSource> dataSources,
			final ArrayList<Field> selectedFieldList,
			final ArrayList<Field> filterList,
			final boolean includeCalculatedFields,
			final boolean includeFormatting, final Number maxRows,
			final Number pageSize, final Number pageStartIndex,
			final DataLayerCacheKeySuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		final DataLayerCacheKeySuccessBlock capturedHandler = handler;

		// All work happens in the callback because the data source part, including the
		// authentication part, may complete asynchronously.
		getDataSourceCacheKey(context, dataSource, dataSourceItem, dataSources,
				requestContext, new DataLayerCacheKeySuccessBlock() {
					public void invoke(String dsKey, Calendar lastModified) {
						// includeFilters is false here, so filters set on the selected fields
						// themselves do not affect the key; only the filterList entries carry
						// filters.
						String fieldsKey = getFieldListCacheKey(context, selectedFieldList, false,
								includeCalculatedFields, includeFormatting,
								requestContext);

						String filtersKey = getFieldListCacheKey(
								context, filterList, true,
								includeCalculatedFields, includeFormatting,
								requestContext);

						// Each limit adds a tagged segment only when present, e.g. maxRows 500,
						// pageSize null and pageStartIndex 20 give "_mr:500_psi:20".
						String maxRowsKey = NativeDataLayerUtility.isNullInt(maxRows) ? "" : "_mr:"
								+ NativeDataLayerUtility.unwrapInt(maxRows);

						String pageSizeKey = NativeDataLayerUtility.isNullInt(pageSize) ? "" : "_ps:"
								+ NativeDataLayerUtility.unwrapInt(pageSize);

						String pageStartIndexKey = NativeDataLayerUtility.isNullInt(pageStartIndex) ? ""
								: "_psi:" + NativeDataLayerUtility.unwrapInt(pageStartIndex);

						// No separator follows dsKey, but both field-list keys start with "F",
						// which marks where the data source part ends.
						String cacheKey = dsKey + fieldsKey + filtersKey
								+ maxRowsKey + pageSizeKey + pageStartIndexKey;
						capturedHandler.invoke(cacheKey, lastModified);
					}
				}, errorHandler);
	}

	/**
	 * Synchronous key for XMLA metadata: data source id, provider and properties (without
	 * ProviderId), then item id, properties and parameters. No composite, resource or
	 * authentication part is added, so the key does not vary with the requesting user; context and
	 * dataSources are not read.
	 */
	public static String getCacheKeyForXmlaMetadata(
			IDataLayerContext context,
			BaseDataSource dataSource, BaseDataSourceItem dataSourceItem,
			ArrayList<BaseDataSource> dataSources) {

		String dsKey = dataSource.getId()
				+ "_"
				+ dataSource.getProvider()
				+ "_"
				+ getCacheKey(dataSource.getProperties().getValuesDictionary(), dsPropertiesToSkip);
		// Item properties are keyed in full here, without applying dsItemPropertiesToSkip.
		String itemKey = dataSourceItem.getId()
				+ "_"
				+ getCacheKey(dataSourceItem.getProperties().getValuesDictionary())
				+ "_"
				+ getCacheKey(dataSourceItem.getParameters().getValuesDictionary());
		return dsKey + "_" + itemKey;
	}

	/**
	 * Core data source part: id, provider, properties without ProviderId, followed by the
	 * composite data set part, which is empty for non-composite data sources. It is asynchronous
	 * only because the composite part may resolve data sources through the full chain.
	 */
	private static void getCacheKey(IDataLayerContext context,
			final BaseDataSource dataSource,
			final ArrayList<BaseDataSource> dataSources,
			RequestContext requestContext,
			final DataLayerStringSuccessBlock success,
			DataLayerErrorBlock errorHandler) {

		final BaseDataSource capturedDataSource = dataSource;
		final DataLayerStringSuccessBlock capturedSuccess = success;
		// For a composite source this recurses into getDataSourceCacheKey for each of its data
		// sets, so nested composites are expanded depth-first.
		getCompositeDataSourceCacheKeyPart(context, capturedDataSource,
				dataSources, requestContext, new DataLayerStringSuccessBlock() {
					public void invoke(String cdsKey) {
						// E.g. id 7, provider SQL and properties {Server:db1} give
						// "7_SQL_Server:db1", followed by "_CDS:...(...)" when composite.
						String cacheKey =
								capturedDataSource.getId() + "_"
								+ capturedDataSource.getProvider() + "_"
								+ getCacheKey(capturedDataSource.getProperties().getValuesDictionary(), dsPropertiesToSkip)
								+ cdsKey;
						capturedSuccess.invoke(cacheKey);
					}
				}, errorHandler);
	}

	/**
	 * Entry point for tabular data requests: unpacks the request and keys it with calculated
	 * fields and formatting included, plus its row, cell and paging limits.
	 */
	public static void getCacheKey(IDataLayerContext context,
			TabularDataServiceRequest request,
			DataLayerCacheKeySuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		// Data source, item and data source list come from different parts of the request: the
		// request itself, its data spec and its request context.
		getCacheKey(context, request.getRequestContext(), request
				.getDataSource(), request.getDataSpec()
				.getDataSourceItem(), request.getDataSpec(), request
				.getRequestContext().getDataSources(), request
				.getBindingFields(), true, true, request.getMaxRows(), request
				.getMaxCells(),
				request.getWidgetRequest().getPagingPageSize(), request
				.getWidgetRequest().getPagingStartIndex(), handler,
				errorHandler);
	}

	/**
	 * Tabular data key assembled after the data source part: data spec, binding fields with their
	 * filters, row and cell limits, paging, user language and a fixed version suffix. Formatting
	 * is part of the key when includeFormatting is set, so the same query with different number or
	 * date formats is cached separately.
	 */
	private static void getCacheKey(
			final IDataLayerContext context,
			RequestContext requestContext,
			BaseDataSource dataSource,
			BaseDataSourceItem dataSourceItem,
			final TabularDataSpec tabularDataSpec,
			final ArrayList<BaseDataSource> dataSources,
			final ArrayList<Field> bindingFields,
			final boolean includeCalculatedFields,
			final boolean includeFormatting, final Number maxRows,
			final Number maxCells, final Number pageSize,
			final Number pageStartIndex,
			final DataLayerCacheKeySuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		final DataLayerCacheKeySuccessBlock capturedHandler = handler;

		getDataSourceCacheKey(context, dataSource, dataSourceItem, dataSources,
				requestContext, new DataLayerCacheKeySuccessBlock() {
					public void invoke(String dsKey, Calendar lastModified) {
						// The data spec key covers fields, transposed fields, quick filters and
						// summarization; see getTabularDataSpecCacheKey.
						String dataSpecKey = getTabularDataSpecCacheKey(context, tabularDataSpec,
								includeCalculatedFields, includeFormatting,
								requestContext);

						// Binding fields are keyed with their filters, so different global filter
						// selections pushed into the bindings produce different keys.
						String bindingsKey = getFieldListCacheKey(context, bindingFields, true,
								includeCalculatedFields, includeFormatting,
								requestContext);

						String maxRowsKey = NativeDataLayerUtility.isNullInt(maxRows) ? "" : "_mr:"
								+ NativeDataLayerUtility.unwrapInt(maxRows);

						String maxCellsKey = NativeDataLayerUtility.isNullInt(maxCells) ? "" : "_mc:"
								+ NativeDataLayerUtility.unwrapInt(maxCells);

						String pageSizeKey = NativeDataLayerUtility.isNullInt(pageSize) ? "" : "_ps:"
								+ NativeDataLayerUtility.unwrapInt(pageSize);

						String pageStartIndexKey = NativeDataLayerUtility.isNullInt(pageStartIndex) ? ""
								: "_psi:" + NativeDataLayerUtility.unwrapInt(pageStartIndex);

						// The user language enters the key so results that depend on it are cached
						// per language; with no language the segment is empty.
						String userLanguageKey = NativeDataLayerUtility.isNull(requestContext
								.getUserLanguage()) ? "" : "_lang:"
								+ requestContext.getUserLanguage();

						// Appended to every tabular data key; changing this text changes all such
						// keys, so entries stored under the old suffix are no longer found.
						String verSuffix = "_ver2";

						// Layout: dsKey_specKey_bindingsKey followed by the optional "_mr:",
						// "_mc:", "_ps:", "_psi:" and "_lang:" segments and "_ver2".
						String cacheKey =
								dsKey + "_" + dataSpecKey + "_" + bindingsKey
										+ maxRowsKey + maxCellsKey
										+ pageSizeKey + pageStartIndexKey
										+ userLanguageKey + verSuffix;

						capturedHandler.invoke(cacheKey, lastModified);
					}
				}, errorHandler);
	}

	/**
	 * Picks the data source whose credentials decide the authentication part: the data source of
	 * the item's resource item if there is one, otherwise the given data source. If that lookup
	 * fails, it appends a new unique id so the lookup can never hit, and reports a null
	 * last-modified date.
	 */
	private static void associateCacheKeyWithUser(
			String partialCacheKey,
			IDataLayerContext context,
			IDataLayerRequestContext requestContext,
			BaseDataSource dataSource,
			BaseDataSourceItem dataSourceItem,
			ArrayList<BaseDataSource> dataSources,
			boolean includeResource,
			DataLayerCacheKeySuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		// A resource item is an item whose content is read through another data source, such as a
		// file stored by a separate provider.
		BaseDataSourceItem resourceItem = dataSourceItem.getResourceItem();
		BaseDataSource authDataSource =
				resourceItem != null ? DashboardModelUtils.getDataSource(
						dataSources, resourceItem.getDataSourceId())
						: dataSource;
				// A missing authentication source ends the chain here and does not reach the error
				// handler; the request proceeds with a key that only misses.
				if (authDataSource == null) {
					logger
					.error("DataSource for authentication not found. Cache will NOT be hit.");
					handler.invoke(partialCacheKey + "_"
							+ NativeStringUtility.generateUID(), null);
					return;
				}

				// The partial key travels on unchanged; only the authentication step appends to
				// it.
				associateCacheKeyWithAuthDataSource(partialCacheKey, context, requestContext,
						dataSourceItem, includeResource, authDataSource,
						handler, errorHandler);
	}

	/**
	 * Gate before the authentication step: when the data source is served by a data agent and this
	 * process is not the remote agent itself, the user's access to the agent is verified first and
	 * appendAuthenticationKey runs only in the verification callback. A missing on-premises
	 * service is reported as an error, and no key is produced.
	 */
	private static void associateCacheKeyWithAuthDataSource(
			final String partialCacheKey,
			final IDataLayerContext context,
			final IDataLayerRequestContext requestContext,
			final BaseDataSourceItem dataSourceItem,
			final boolean includeResource,
			final BaseDataSource authDataSource,
			final DataLayerCacheKeySuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {

		// A non-null agent id marks a data source served through a data agent.
		boolean isAgent = authDataSource.getAgentId() != null;
		// If it is a data agent and the local mode is not ON
		if (isAgent && !context.getIsRemoteAgent()) {
			IOnPremService onPremService = context.getOnPremService();

			if (onPremService == null) {
				errorHandler
				.invoke(new ReportPlusError(
						"This is a request for a data agent, but the infrastructure is not set up."));
				return;
			} else {

				// A failed verification goes straight to errorHandler, so no key is ever produced
				// for a user without access.
				onPremService.verifyUserAccessToAgent(authDataSource,
						requestContext.getUserContext(),
						new ExecutionBlock() {
					public void invoke() {
						appendAuthenticationKey(partialCacheKey,
								context, requestContext,
								dataSourceItem, includeResource,
								authDataSource, handler,
								errorHandler);
					}
				}, errorHandler);
			}
		} else {
			// Non-agent sources, or calls made inside the remote agent, skip verification.
			appendAuthenticationKey(partialCacheKey, context, requestContext,
					dataSourceItem, includeResource, authDataSource, handler,
					errorHandler);
		}
	}

	/**
	 * Final step of every data-source chain. It resolves the provider for the authentication data
	 * source, optionally reads the cached download date of the resource item, then asks the
	 * provider for an authentication-specific part and calls the handler with partialCacheKey or
	 * partialCacheKey_authKey, together with that date.
	 */
	private static void appendAuthenticationKey(
			final String partialCacheKey,
			final IDataLayerContext context,
			final IDataLayerRequestContext requestContext,
			final BaseDataSourceItem dataSourceItem,
			final boolean includeResource,
			final BaseDataSource authDataSource,
			final DataLayerCacheKeySuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {

		// The provider is looked up by the authentication data source's provider key.
		final IProviderBase provider =
				context.getProvider(authDataSource.getProvider());

		if (provider == null) {
			// A data agent info source with no registered provider completes with the partial key
			// unchanged and no date; any other missing provider is an error.
			if (authDataSource.getProvider().equals(ProviderKeys.dataAgentInfoProviderKey)) {
				handler.invoke(partialCacheKey, null);
			} else {
				errorHandler.invoke(ReportPlusError
						.createProviderNotFoundError(authDataSource, context
								.getIsSDK()));
			}

			return;
		}

		// Captured once so the provider call and the resource download lookup below both use the
		// same resource item.
		final BaseDataSourceItem capturedResourceItem =
				dataSourceItem.getResourceItem();

		// Built first but run last: it is invoked either directly with null or from the download
		// cache lookup with the resource's cached date.
		final DataLayerObjectSuccessBlock capturedFinalBlock =
				new DataLayerObjectSuccessBlock() {
					public void invoke(Object lastModified) {
						final Object capturedLastModified = lastModified;

						// The provider sees the resource item when one exists, because that item's
						// data source is the one being authenticated.
						provider.getCacheKeyForDataSourceAuthentication(context,
								requestContext, authDataSource,
								capturedResourceItem != null ? capturedResourceItem
										: dataSourceItem,
										new DataLayerStringSuccessBlock() {
									public void invoke(String authKey) {
										// A null authKey leaves the key unchanged; the
										// lastModified object is cast to Calendar, so the download
										// cache must report a Calendar or null.
										handler
										.invoke(
												authKey == null ? partialCacheKey
														: partialCacheKey
														+ "_" + authKey,
														(Calendar) capturedLastModified);
									}
								}, errorHandler);
					}
				};

				// Only the data-source chain passes includeResource true; getDownloadCacheKey
				// passes false, which keeps this branch from recursing through the download key
				// again.
				if (includeResource && capturedResourceItem != null
						&& authDataSource != null) {
					// The resource's own download key is rebuilt here so the download cache can be
					// asked when that resource was last stored; this date lets callers judge
					// whether a cached result is older than its source file.
					getDownloadCacheKey(context, requestContext, authDataSource,
							capturedResourceItem, new DataLayerStringSuccessBlock() {
								public void invoke(String resourceCacheKey) {
									context.getCache().getDownloadCache()
									.getCachedResourceDate(resourceCacheKey,
											capturedFinalBlock, errorHandler);
								}
							}, errorHandler);
				} else {
					// No resource to date, so the handler receives a null last-modified value.
					capturedFinalBlock.invoke(null);
				}
	}

	/**
	 * XMLA data key: data source part, XMLA data spec, the global filter and global variable
	 * values bound to the spec, and the optional cell limit. Since global filter selections live
	 * in the dashboard context rather than in the spec, they must be keyed separately or different
	 * selections would share a cached result. The last-modified date is dropped.
	 */
	public static void getCacheKey(
			final IDataLayerContext context,
			final DashboardContext widgetContext,
			final BaseDataSource dataSource,
			final BaseDataSourceItem dataSourceItem,
			final XmlaDataSpec xmlaDataSpec,
			final Number maxCells,
			final boolean includePostCalculatedMeasures,
			final boolean includeFormatting,
			final DataLayerStringSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		final DataLayerStringSuccessBlock capturedHandler = handler;

		// The widget context serves as both the source of the data source list and the request
		// context.
		getDataSourceCacheKey(context, dataSource, dataSourceItem,
				widgetContext.getDataSources(), widgetContext,
				new DataLayerCacheKeySuccessBlock() {
					public void invoke(String dsKey, Calendar lastModified) {
						// includePostCalculatedMeasures decides which measures are keyed; see
						// getMeasureListCacheKey.
						String dataSpecKey = getXmlaDataSpecCacheKey(
								context, xmlaDataSpec,
								includePostCalculatedMeasures,
								includeFormatting, widgetContext);

						String globalFiltersKey = getGlobalFiltersCacheKey(
								context, widgetContext, xmlaDataSpec.getBindings());

						String maxCellsKey = NativeDataLayerUtility.isNullInt(maxCells) ? "" : "_mc:"
								+ NativeDataLayerUtility.unwrapInt(maxCells);
						// Layout: dsKey_specKey_globalFiltersKey then "_mc:" and the cell limit
						// when given.
						String cacheKey =
								dsKey + "_" + dataSpecKey + "_"
										+ globalFiltersKey + maxCellsKey;

						capturedHandler.invoke(cacheKey);
					}
				}, errorHandler);
	}

	/**
	 * Key for the value list of a tabular global filter. After the data source and data spec parts
	 * it records the selected field, search term, required fields, and either this filter's own
	 * selections (when the request returns selected values) or, for a dynamic filter, the
	 * selections of the earlier compatible global filters that constrain it, then the expansion
	 * path, sort-by-label flag and user language.
	 */
	public static void getTabularGlobalFilterCacheKey(
			final IDataLayerContext context,
			final TabularDataServiceGlobalFilterRequest request,
			final DataLayerCacheKeySuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		final IDataLayerContext capturedContext = context;
		final TabularDataServiceGlobalFilterRequest capturedRequest = request;
		final DataLayerCacheKeySuccessBlock capturedHandler = handler;

		final TabularGlobalFilter capturedGf =
				capturedRequest.getGlobalFilter();

		BaseDataSource dataSource = capturedRequest.getDataSource();
		BaseDataSourceItem dataSourceItem =
				capturedGf.getDataSpec().getDataSourceItem();
		ArrayList<BaseDataSource> dataSources =
				capturedRequest.getRequestContext().getDataSources();

		getDataSourceCacheKey(capturedContext, dataSource, dataSourceItem,
				dataSources, capturedRequest.getRequestContext(),
				new DataLayerCacheKeySuccessBlock() {
					public void invoke(String dsKey, Calendar lastModified) {
						// Calculated fields and formatting are both excluded from the filter's
						// data spec part.
						String dataSpecKey =
								getTabularDataSpecCacheKey(context,
										capturedGf.getDataSpec(), false, false,
										capturedRequest.getRequestContext());

						// gfKey begins without a separator, so the data spec key runs directly
						// into the selected field name.
						StringBuilder gfKey = new StringBuilder();
						gfKey
							.append(capturedGf.getSelectedFieldName() == null ? ""
									: capturedGf.getSelectedFieldName());
						gfKey.append("_st:");
						gfKey
						.append(capturedRequest.getSearchTerm() == null ? ""
								: capturedRequest.getSearchTerm());
						gfKey.append("_rf:");
						// Required fields are joined with underscores, e.g. ["a","b"] gives
						// "_rf:a_b"; an empty or null list leaves "_rf:" alone.
						appendStringListCacheKey(capturedRequest
								.getRequiredFields(), gfKey);
						gfKey.append("_");

						// Only one of the two selection sources is keyed: returning selected
						// values depends on this filter's selections, while a dynamic list depends
						// on its predecessors.
						if (capturedRequest.getReturnSelectedValues()) {
							appendSelectedItems(gfKey, capturedGf
									.getSelectedItems());
						} else if (capturedGf.getIsDynamic()) {
							// Each earlier filter adds "pf_<id>:", and only data-source-based
							// filters add their selected items, so other filter kinds change the
							// key by id alone.
							ArrayList<GlobalFilter> previousFilters = DashboardModelUtils
									.getPreviousCompatibleGlobalFilters(
											capturedRequest.getGlobalFilters(),
											capturedGf);

							for (int i = 0; i < previousFilters.size(); i++) {
								GlobalFilter pf = previousFilters.get(i);
								gfKey.append("pf_");
								gfKey.append(pf.getId());
								gfKey.append(":");
								if (pf instanceof DataSourceBasedGlobalFilter) {
									DataSourceBasedGlobalFilter dsb =
											(DataSourceBasedGlobalFilter) pf;
									appendSelectedItems(gfKey, dsb
											.getSelectedItems());
								}
							}
						}

						// Each expansion path step adds its sorted "key:value" pairs and an
						// underscore, so expanding different nodes yields different keys.
						if (capturedRequest.getExpansionPath() != null
								&& capturedRequest.getExpansionPath().size() > 0) {
							gfKey.append("_xp:");
							for (int j = 0; j < capturedRequest
									.getExpansionPath().size(); j++) {
								GlobalFilterValue gfv =
										capturedRequest.getExpansionPath()
										.get(j);
								gfKey
								.append(getCacheKey(gfv.getValues()
										.getValuesDictionary()));
								gfKey.append("_");
							}
						}

						// T or F records sorting by label, which changes the returned order.
						gfKey
								.append("SBL:"
										+ (capturedGf.getSortByLabel() ? "T"
												: "F"));

						String userLanguageKey = NativeDataLayerUtility.isNull(capturedRequest
								.getRequestContext().getUserLanguage()) ? ""
								: "_lang:"
										+ capturedRequest.getRequestContext()
										.getUserLanguage();

						// No separator between dataSpecKey and the builder text; the selected
						// field name follows directly.
						String cacheKey =
								dsKey + "_" + dataSpecKey
										+ NativeDataLayerUtility.getStringFromBuilder(gfKey)
										+ userLanguageKey;

						capturedHandler.invoke(cacheKey, lastModified);
					}
				}, errorHandler);
	}

	/**
	 * Key for the value list of a tabular quick filter, prefixed with "qfr:" so it never equals a
	 * tabular data key built on the same data source part. A static quick filter is keyed by its
	 * field, search term, transpose flag and calculated expression only; a dynamic one also
	 * includes the binding fields and the filters of the candidate quick filters before it, since
	 * those narrow its values.
	 */
	public static void getTabularQuickFilterCacheKey(
			final IDataLayerContext context,
			final TabularDataServiceFieldDataRequest request,
			final DataLayerCacheKeySuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		final IDataLayerContext capturedContext = context;
		final TabularDataServiceFieldDataRequest capturedRequest = request;
		final DataLayerCacheKeySuccessBlock capturedHandler = handler;

		BaseDataSource dataSource = capturedRequest.getDataSource();
		BaseDataSourceItem dataSourceItem =
				capturedRequest.getDataSpec().getDataSourceItem();
		ArrayList<BaseDataSource> dataSources =
				capturedRequest.getRequestContext().getDataSources();

		getDataSourceCacheKey(capturedContext, dataSource, dataSourceItem,
				dataSources, capturedRequest.getRequestContext(),
				new DataLayerCacheKeySuccessBlock() {
					public void invoke(String dsKey, Calendar lastModified) {
						// Looked up once and used for both the binding fields and the
						// previous-filters part below.
						boolean isDynamicQuickFilter =
								isDynamicQuickFilterRequest(capturedRequest);
						// For a dynamic filter the bindings are keyed with filters and calculated
						// fields but without formatting; otherwise the part is empty and the key
						// has an empty segment between underscores.
						String bindingsKey =
								isDynamicQuickFilter ? getFieldListCacheKey(context, capturedRequest
										.getBindingFields(), true, true, false,
										capturedRequest.getRequestContext()) : "";

						StringBuilder qfKey = new StringBuilder();
						qfKey.append("_f:");
						qfKey.append(capturedRequest.getFieldName());
						qfKey.append("_st:");
						qfKey
						.append(capturedRequest.getSearchTerm() == null ? ""
								: capturedRequest.getSearchTerm());
						qfKey.append("_tp:");
						qfKey
						.append(boolToString(capturedRequest
								.getDataSpec().getIsTransposed()));

						// The field is searched among the active fields of the data spec by name;
						// a calculated field adds its expression, including the today()/now() and
						// time zone stamps.
						Field field =
								DashboardModelUtils.getField(DashboardModelUtils
										.getActiveFields(capturedRequest
												.getDataSpec()),
												capturedRequest.getFieldName());
						if (field != null && field.getIsCalculated()) {
							qfKey
							.append("_xp:"
									+ cacheKeyForExpression(field
											.getExpression(),
											capturedContext, capturedRequest
											.getRequestContext()));
						}

						if (isDynamicQuickFilter) {
							// Candidate filters come from the query planner, so the key uses the
							// same set of earlier filters the query applies.
							ArrayList<Field> previousFilters = TabularQueryPlanner
									.getQuickFilterCandidateFilters(
											capturedRequest.getDataSpec(),
											capturedRequest.getFieldName());

							// With no candidate filters no "_pv:" segment is added, keeping the
							// key equal to the static form apart from the bindings part.
							if (previousFilters.size() > 0) {
								String prevFieldsKey =
										getFieldListCacheKey(
												capturedContext,
												FilterUtility.getFilteredFields(previousFilters),
												true, true, false,
												capturedRequest.getRequestContext());

								qfKey.append("_pv:");
								qfKey.append(prevFieldsKey);
							}
						}

						String userLanguageKey = NativeDataLayerUtility.isNull(capturedRequest
								.getRequestContext().getUserLanguage()) ? ""
								: "_lang:"
										+ capturedRequest.getRequestContext()
										.getUserLanguage();

						String cacheKey =
								"qfr:" + dsKey + "_" + bindingsKey
										+ NativeDataLayerUtility.getStringFromBuilder(qfKey)
										+ userLanguageKey;

						capturedHandler.invoke(cacheKey, lastModified);
					}
				}, errorHandler);
	}

	/**
	 * A field with no entry among the spec's quick filters (index below zero) is treated as not
	 * dynamic.
	 */
	private static boolean isDynamicQuickFilterRequest(
			TabularDataServiceFieldDataRequest request) {
		int index = TabularQueryPlanner.getQuickFilterIndex(request
				.getDataSpec().getQuickFilters(), request.getFieldName());
		if (index < 0) {
			return false;
		} else {
			return request.getDataSpec().getQuickFilters().get(index)
					.getIsDynamic();
		}
	}

	/**
	 * Key for the member list of an XMLA quick filter, prefixed with "xqfr:". It always includes
	 * the element's unique name, search term and the member to expand; the data spec and global
	 * filters are added only for dynamic filters, and the filter's own selection only when
	 * selected values are returned.
	 */
	public static void getXmlaQuickFilterCacheKey(
			final IDataLayerContext context,
			final XmlaDataServiceFieldDataRequest request,
			final DataLayerStringSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		final IDataLayerContext capturedContext = context;
		final XmlaDataServiceFieldDataRequest capturedRequest = request;
		final DataLayerStringSuccessBlock capturedHandler = handler;

		getDataSourceCacheKey(capturedContext, capturedRequest.getDataSource(),
				capturedRequest.getDataSourceItem(), capturedRequest
				.getRequestContext().getDataSources(),
				capturedRequest.getRequestContext(),
				new DataLayerCacheKeySuccessBlock() {
					public void invoke(String dsKey, Calendar lastModified) {
						// Global filters and data spec are taken to consideration only if the current selected
						// filter is dynamic
						boolean isDynamic =
								capturedRequest.getXmlaElement().getXmlaFilter() != null &&
								capturedRequest.getXmlaElement().getXmlaFilter()
								.getIsDynamic();
						// A non-dynamic filter leaves both specKey and globalFiltersKey empty,
						// producing "xqfr:<ds>__" before the filter part.
						String specKey =
								isDynamic ? getXmlaDataSpecCacheKey(context,
										capturedRequest.getDataSpec(), false,
										false, capturedRequest.getRequestContext())
										: "";
						String globalFiltersKey =
								isDynamic ? getGlobalFiltersCacheKey(context,
										capturedRequest.getRequestContext(),
										capturedRequest.getDataSpec().getBindings())
										: "";

						StringBuilder qfKey = new StringBuilder();

						qfKey.append("_xf:");
						qfKey.append(capturedRequest.getXmlaElement()
								.getUniqueName());
						qfKey.append("_st:");
						qfKey.append(capturedRequest.getSearchTerm() == null ? ""
								: capturedRequest.getSearchTerm());
						qfKey.append("_xp:");
						qfKey
						.append(capturedRequest.getUniqueNameToExpand() == null ? ""
								: capturedRequest.getUniqueNameToExpand());

						// When selected values are returned, the filter's own selection is keyed,
						// or "n" marks an element with no filter.
						if (capturedRequest.getReturnSelectedValues()) {
							qfKey.append("_sv:");
							XmlaFilter xmlaFilter = capturedRequest.getXmlaElement().getXmlaFilter();

							if (xmlaFilter != null && xmlaFilter.getFilter() != null) {
								appendFilterCacheKey(xmlaFilter.getFilter(), qfKey, capturedContext, capturedRequest.getRequestContext());
							} else {
								qfKey.append("n");
							}
						}

						String userLanguageKey = NativeDataLayerUtility.isNull(capturedRequest
								.getRequestContext().getUserLanguage()) ? ""
								: "_lang:"
										+ capturedRequest.getRequestContext()
										.getUserLanguage();

						String cacheKey =
								"xqfr:" + dsKey + "_" + specKey + "_"
										+ globalFiltersKey
										+ NativeDataLayerUtility.getStringFromBuilder(qfKey)
										+ userLanguageKey;

						capturedHandler.invoke(cacheKey);
					}
				}, errorHandler);
	}

	/**
	 * Key for the member list of an XMLA global filter: dimension, hierarchy, level and measure
	 * names, the member to expand, search term and return-selected flag, followed by either this
	 * filter's selections or the selections of earlier compatible global filters when it is
	 * dynamic, and the sort-by-label flag. Missing names become empty strings, except the measure,
	 * which becomes "nm".
	 */
	public static void getXmlaGlobalFilterCacheKey(
			IDataLayerContext context,
			final XmlaDataServiceGlobalFilterDataRequest request,
			final DataLayerStringSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		final XmlaDataServiceGlobalFilterDataRequest capturedRequest = request;
		final DataLayerStringSuccessBlock capturedHandler = handler;

		final XmlaGlobalFilter capturedGf =
				capturedRequest.getGlobalFilter();

		getDataSourceCacheKey(context, capturedRequest.getDataSource(),
				capturedGf.getDataSourceItem(), capturedRequest
				.getRequestContext().getDataSources(),
				capturedRequest.getRequestContext(),
				new DataLayerCacheKeySuccessBlock() {
					public void invoke(String dsKey, Calendar lastModified) {
						StringBuilder gfKey = new StringBuilder();

						gfKey.append("d:");
						gfKey
						.append(capturedGf.getDimensionUniqueName() == null ? ""
								: capturedGf.getDimensionUniqueName());
						gfKey.append("_h:");
						gfKey
						.append(capturedGf.getHierarchyUniqueName() == null ? ""
								: capturedGf.getHierarchyUniqueName());
						gfKey.append("_l:");
						gfKey.append(capturedGf.getLevelUniqueName() == null ? ""
								: capturedGf.getLevelUniqueName());
						gfKey.append("_m:");
						gfKey
						.append(capturedGf.getMeasureUniqueName() == null ? "nm"
								: capturedGf.getMeasureUniqueName());
						gfKey.append("_xp:");
						gfKey
						.append(capturedRequest.getUniqueNameToExpand() == null ? ""
								: capturedRequest.getUniqueNameToExpand());
						gfKey.append("_st:");
						gfKey
						.append(capturedRequest.getSearchTerm() == null ? ""
								: capturedRequest.getSearchTerm());
						gfKey.append("_sv:");
						gfKey
						.append(boolToString(capturedRequest
								.getReturnSelectedValues()));

						// Selected values are keyed only when they are returned; otherwise a
						// dynamic filter depends on the filters before it.
						if (capturedRequest.getReturnSelectedValues()) {
							gfKey.append("_");
							appendSelectedItems(gfKey, capturedGf
									.getSelectedItems());
						} else if (capturedGf.getIsDynamic()
								&& capturedRequest.getGlobalFilterContext() != null
								&&	capturedRequest
								.getGlobalFilterContext()
								.getGlobalFilters() != null) {

							ArrayList<GlobalFilter> previousFilters = DashboardModelUtils
									.getPreviousCompatibleGlobalFilters(
											capturedRequest
											.getGlobalFilterContext()
											.getGlobalFilters(),
											capturedGf);

							// Same pattern as the tabular global filter: "pf_<id>:" per earlier
							// filter, with selected items only for data-source-based filters.
							for (int i = 0; i < previousFilters.size(); i++) {
								GlobalFilter pf = previousFilters.get(i);
								gfKey.append("pf_");
								gfKey.append(pf.getId());
								gfKey.append(":");
								if (pf instanceof DataSourceBasedGlobalFilter) {
									DataSourceBasedGlobalFilter dsb =
											(DataSourceBasedGlobalFilter) pf;
									appendSelectedItems(gfKey, dsb
											.getSelectedItems());
								}
							}
						}

						gfKey.append("_sbl:");
						gfKey.append(capturedGf.getSortByLabel() ? "T" : "F");

						// No user language segment is added here, unlike the tabular global filter
						// key.
						String cacheKey =
								dsKey + "_" + NativeDataLayerUtility.getStringFromBuilder(gfKey);

						capturedHandler.invoke(cacheKey);
					}
				}, errorHandler);
	}

	/**
	 * Keys every binding of an XMLA data spec to its current value in the dashboard context:
	 * data-based global filter selections, date global filter rules and global variable values.
	 * Returns an empty string when there are no bindings; otherwise the result starts with "GF",
	 * followed by one tagged segment for each binding whose value source is present.
	 */
	private static String getGlobalFiltersCacheKey(IDataLayerContext context,
			DashboardContext widgetContext, DataSpecBindings bindings) {

		if (bindings != null && bindings.getBindings() != null) {
			StringBuilder builder = new StringBuilder();

			builder.append("GF");
			for (Binding bind : bindings.getBindings()) {
				// Every binding source is cast to FieldBindingSource, so the field name on the
				// widget side is always available for the "_fn:" tag.
				FieldBindingSource source =
						(FieldBindingSource) bind.getSource();
				if (bind.getTarget() instanceof DataBasedGlobalFilterBindingTarget) {

					DataBasedGlobalFilterBindingTarget dataBasedGFTarget =
							(DataBasedGlobalFilterBindingTarget) bind
							.getTarget();

					// A data-based filter missing from the global filters context adds nothing, so
					// a binding to an unset filter does not change the key.
					if (widgetContext.getGlobalFiltersContext().containsKey(
							dataBasedGFTarget.getGlobalFilterId())) {
						builder.append("_");
						builder.append(dataBasedGFTarget.getGlobalFilterId());
						builder.append("_gfn:");
						builder
						.append(dataBasedGFTarget
								.getGlobalFilterFieldName());
						builder.append("_fn:");
						builder.append(source.getFieldName());
						builder.append("_op:");
						builder.append(getOperatorName(bind.getOperator()));
						builder.append("_v:");

						ArrayList<GlobalFilterSelectedItem> selectedItems =
								(ArrayList<GlobalFilterSelectedItem>) widgetContext
								.getGlobalFiltersContext().get(
										dataBasedGFTarget
										.getGlobalFilterId());

						// Only selected items holding a value for the bound field contribute, each
						// as "_" plus its text form, in selection order.
						for (GlobalFilterSelectedItem selectedItem : selectedItems) {
							if (selectedItem
									.getFieldValues()
									.containsKey(
											dataBasedGFTarget
											.getGlobalFilterFieldName())) {

								builder.append("_");
								builder
								.append(NativeStringUtility
										.toString(selectedItem
												.getFieldValues()
												.getObjectValue(
														dataBasedGFTarget
														.getGlobalFilterFieldName())));
							}
						}
					}
				} else if (bind.getTarget() instanceof DateGlobalFilterBindingTarget) {

					DateGlobalFilterBindingTarget dateGFTarget =
							(DateGlobalFilterBindingTarget) bind.getTarget();

					// The date filter is found by id among the context's date global filters; if
					// either the list or the filter is missing, nothing is appended.
					if (widgetContext.getDateGlobalFilters() != null) {
						DateGlobalFilter flt =
								BindingSupport
								.getDateGlobalFilterById(widgetContext
										.getDateGlobalFilters(), bind
										.getTarget().getGlobalFilterId());

						if (flt != null) {
							builder.append("date");
							builder.append("_gfn:");
							builder.append(dateGFTarget
									.getGlobalFilterFieldName());
							builder.append("_fn:");
							builder.append(source.getFieldName());
							builder.append("_op:");
							builder.append(getOperatorName(bind.getOperator()));
							builder.append("_v:");
							// Relative date rules stamp today's date into this segment, so the key
							// changes each day.
							appendDateTimeFilterCacheKey(builder, flt, context,
									widgetContext);
						}
					}
				} else if (bind.getTarget() instanceof GlobalVariableBindingTarget) {

					GlobalVariableBindingTarget globalVariableTarget =
							(GlobalVariableBindingTarget) bind.getTarget();

					// The variable tags are appended whenever a variables context exists, but the
					// value only when that variable is set, so an unset variable yields "_v:" with
					// nothing after it.
					if (widgetContext.getGlobalVariablesContext() != null) {
						builder.append("_gvn:");
						builder.append(globalVariableTarget
								.getGlobalVariableName());
						builder.append("_fn:");
						builder.append(source.getFieldName());
						builder.append("_op:");
						builder.append(getOperatorName(bind.getOperator()));
						builder.append("_v:");

						if (widgetContext.getGlobalVariablesContext()
								.containsKey(
										globalVariableTarget
										.getGlobalVariableName())) {

							builder
							.append(valueToString(widgetContext
									.getGlobalVariablesContext()
									.get(globalVariableTarget
											.getGlobalVariableName())));
						}
					}
				}
			}

			return NativeDataLayerUtility.getStringFromBuilder(builder);
		}

		return "";
	}

	/**
	 * Appends "_si:" per selected item, then "_" plus each field value in the order of
	 * getAllKeys(); an item with null or empty values contributes "_si:" alone, so the item count
	 * still shows in the key.
	 */
	private static void appendSelectedItems(StringBuilder builder,
			ArrayList<GlobalFilterSelectedItem> selectedItems) {
		for (GlobalFilterSelectedItem selectedItem : selectedItems) {
			builder.append("_si:");

			if (selectedItem.getFieldValues() != null
					&& selectedItem.getFieldValues().getCount() != 0) {
				for (String key : selectedItem.getFieldValues().getAllKeys()) {
					builder.append("_");
					builder
					.append(NativeStringUtility.toString(selectedItem
							.getFieldValues().getObjectValue(key)));
				}
			}
		}
	}

	/**
	 * Central data source step used by every data-request builder. It builds "DS:" plus the data
	 * source part, adds the resource item's data source part when present, then
	 * "_DSI<itemId>_<properties>_<parameters>" plus the resource item's properties and parameters,
	 * and passes the result to associateCacheKeyWithUser with includeResource true. The parts are
	 * appended to one builder from nested callbacks, so each step must finish before the next
	 * starts.
	 */
	private static void getDataSourceCacheKey(
			IDataLayerContext context,
			final BaseDataSource dataSource,
			final BaseDataSourceItem dataSourceItem,
			final ArrayList<BaseDataSource> dataSources,
			final RequestContext requestContext,
			final DataLayerCacheKeySuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {

		final IDataLayerContext capturedContext = context;
		// One builder per call; the nested callbacks append to it in sequence, so their order is
		// fixed by the callback chain.
		final StringBuilder capturedSb = new StringBuilder();

		getCacheKey(capturedContext, dataSource, dataSources, requestContext,
				new DataLayerStringSuccessBlock() {
					public void invoke(String dsKey) {
						capturedSb.append("DS:");
						capturedSb.append(dsKey);

						getResourceItemDataSourceCacheKey(capturedContext,
								dataSourceItem, dataSources, requestContext,
								new DataLayerStringSuccessBlock() {
									public void invoke(String resDSKey) {
										// A null resource key means there is no resource item; a
										// missing resource data source instead yields a new id,
										// which is appended and forces a miss.
										if (resDSKey != null) {
											capturedSb.append("_");
											capturedSb.append(resDSKey);
										}

										String itemKey =
												"DSI"
														+ dataSourceItem.getId()
														+ "_"
														+ getCacheKey(dataSourceItem
																.getProperties()
																.getValuesDictionary())
														+ "_"
														+ getCacheKey(dataSourceItem
																.getParameters()
																.getValuesDictionary());

										// The resource item's own properties and parameters are
										// added so two items reading different resources through
										// the same data source get different keys.
										if (dataSourceItem.getResourceItem() != null) {
											BaseDataSourceItem resourceItem =
													dataSourceItem.getResourceItem();
											itemKey =
													itemKey
															+ "_"
															+ getCacheKey(resourceItem
																	.getProperties()
																	.getValuesDictionary())
															+ "_"
															+ getCacheKey(resourceItem
																	.getParameters()
																	.getValuesDictionary());

										}

										capturedSb.append("_");
										capturedSb.append(itemKey);
										String cacheKey =
												NativeDataLayerUtility.getStringFromBuilder(capturedSb);
										// includeResource true makes the final step read the
										// resource's cached download date and pass it on as
										// lastModified.
										associateCacheKeyWithUser(cacheKey,
												capturedContext, requestContext,
												dataSource, dataSourceItem,
												dataSources, true, handler,
												errorHandler);
									}
								}, errorHandler);
					}
				}, errorHandler);
	}

	/**
	 * Reports the data source part for the data source of the item's resource item: null when the
	 * item has none, a new random id when that data source is missing from the list, otherwise the
	 * full getCacheKey result for it.
	 */
	private static void getResourceItemDataSourceCacheKey(
			IDataLayerContext context,
			BaseDataSourceItem dataSourceItem,
			ArrayList<BaseDataSource> dataSources,
			RequestContext requestContext,
			DataLayerStringSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		if (dataSourceItem.getResourceItem() != null) {
			BaseDataSource resourceItemDataSource =
					DashboardModelUtils.getDataSource(
							dataSources,
							dataSourceItem.getResourceItem()
							.getDataSourceId());

			if (resourceItemDataSource != null) {
				getCacheKey(context, resourceItemDataSource, dataSources,
						requestContext, handler, errorHandler);
			} else {
				// Logging and a random key stand in for an error, so the request still runs but
				// bypasses the cache.
				logger
				.error(
						"DataSource {} not found. Cache will NOT be hit.",
						dataSourceItem.getResourceItem().getDataSourceId());
				// Return a uuid so that we get a cache miss
				handler.invoke(NativeDataLayerUtility.newUuid());
			}
		} else {
			handler.invoke(null);
		}
	}

	/**
	 * Composite data source part: empty for plain sources, otherwise "_CDS:<joinExpression>("
	 * followed by each data set's part and a closing ")", e.g.
	 * "_CDS:a.id=b.id(_a_<dsKey>_<spec>_b_<dsKey>_<spec>)".
	 */
	private static void getCompositeDataSourceCacheKeyPart(
			IDataLayerContext context,
			BaseDataSource dataSource,
			ArrayList<BaseDataSource> dataSources,
			RequestContext requestContext,
			DataLayerStringSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {

		final DataLayerStringSuccessBlock capturedHandler = handler;

		if (!(dataSource instanceof CompositeDataSource)) {
			capturedHandler.invoke("");
		} else {
			CompositeDataSource cds = (CompositeDataSource) dataSource;
			final StringBuilder capturedSb = new StringBuilder();

			capturedSb.append("_CDS:" + cds.getJoinExpression() + "(");

			ArrayList<DataSetItem> dataSets = cds.getDataSetItems();
			// Data sets are keyed from index 0 one after another through callbacks; the closing
			// parenthesis is appended only once the last one has finished.
			appendCompositeDataSetDataSourceCacheKeyPart(capturedSb, dataSets,
					0, dataSources, context, requestContext,
					new DataLayerSuccessBlock() {
						public void invoke() {
							capturedSb.append(")");

							capturedHandler
									.invoke(NativeDataLayerUtility.getStringFromBuilder(capturedSb));
						}
					}, errorHandler);
		}
	}

	/**
	 * Appends the part for data set dataSetIndex and then recurses with the next index from inside
	 * its callback, so asynchronous data source steps still append in data set order. Past the end
	 * of the list it calls the handler; the shared builder is the only state between the steps.
	 */
	private static void appendCompositeDataSetDataSourceCacheKeyPart(
			final StringBuilder sb,
			final ArrayList<DataSetItem> dataSets,
			final int dataSetIndex,
			final ArrayList<BaseDataSource> dataSources,
			final IDataLayerContext context,
			final RequestContext requestContext,
			DataLayerSuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {

		final StringBuilder capturedSb = sb;
		final ArrayList<DataSetItem> capturedDataSets = dataSets;
		final int capturedDataSetIndex = dataSetIndex;
		final ArrayList<BaseDataSource> capturedDataSources = dataSources;
		final IDataLayerContext capturedContext = context;
		final RequestContext capturedRequestContext = requestContext;
		final DataLayerSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;

		// Stopping case of the recursion; an empty data set list calls the handler immediately and
		// leaves "_CDS:<join>()".
		if (capturedDataSetIndex >= capturedDataSets.size()) {
			handler.invoke();
		} else {
			final DataSetItem capturedDataSet =
					capturedDataSets.get(capturedDataSetIndex);
			BaseDataSource dataSetDataSource =
					DashboardModelUtils.getDataSource(capturedDataSources,
							capturedDataSet.getDataSpec()
							.getDataSourceItem()
							.getDataSourceId());

			// A missing data source appends a random id and calls the handler at once, so the
			// remaining data sets are not keyed; the key still cannot match anything.
			if (dataSetDataSource == null) {
				// Add a random string so that we get a cache miss
				logger
				.error(
						"DataSource {} not found. Cache will NOT be hit.",
						capturedDataSet.getDataSpec()
						.getDataSourceItem()
						.getDataSourceId());
				capturedSb.append(NativeDataLayerUtility.newUuid());
				capturedHandler.invoke();
				return;
			}

			// Each data set gets a full data source key, including its own authentication part, so
			// a composite key depends on the user's access to every source it joins.
			getDataSourceCacheKey(capturedContext, dataSetDataSource,
					capturedDataSet.getDataSpec().getDataSourceItem(),
					capturedDataSources, capturedRequestContext,
					new DataLayerCacheKeySuccessBlock() {
						public void invoke(String dsKey, Calendar lastModified) {
							// Alias first, so the same source joined twice under different aliases
							// yields distinct segments.
							capturedSb.append("_"
									+ capturedDataSet.getAlias() + "_" + dsKey
									+ "_");

							if (capturedDataSet.getDataSpec() instanceof TabularDataSpec) {
								// Data set specs are keyed with calculated fields and without
								// formatting, since formatting does not change the joined data.
								capturedSb
								.append(getTabularDataSpecCacheKey(
										capturedContext,
										(TabularDataSpec) capturedDataSet
										.getDataSpec(), true,	false, capturedRequestContext));

							} else if (capturedDataSet.getDataSpec() instanceof XmlaDataSpec) {
								capturedSb
								.append(getXmlaDataSpecCacheKey(
										capturedContext,
										(XmlaDataSpec) capturedDataSet
										.getDataSpec(), true, false, capturedRequestContext));
							} else {
								// An unknown spec class appends a random id but continues with the
								// next data set.
								logger
								.error(
										"DataSpec of class {} not known. Cache will NOT be hit.",
										capturedDataSet.getDataSpec().getClass());
								capturedSb.append(NativeDataLayerUtility.newUuid());
							}

							appendCompositeDataSetDataSourceCacheKeyPart(
									capturedSb, capturedDataSets,
									capturedDataSetIndex + 1, capturedDataSources,
									capturedContext, capturedRequestContext,
									capturedHandler, capturedErrorHandler);
						}
					}, capturedErrorHandler);
		}
	}

	/**
	 * Tabular data spec part, e.g. "transpose:F_" followed by the fields key, the transposed
	 * fields key, the quick filters key and the summarization key; the last two are empty when
	 * absent.
	 */
	private static String getTabularDataSpecCacheKey(IDataLayerContext context,
			TabularDataSpec dataSpec, boolean includeCalculatedFields,
			boolean includeFormatting, RequestContext requestContext) {

		// Both field lists are keyed with their filters; includeCalculatedFields and
		// includeFormatting are passed through from the caller.
		String fieldsKey =
				getFieldListCacheKey(context, dataSpec.getFields(), true, includeCalculatedFields,
						includeFormatting, requestContext);

		String transposedFieldsKey =
				getFieldListCacheKey(context, dataSpec.getTransposedFields(),
						true, includeCalculatedFields, includeFormatting,
						requestContext);

		String summarizationKey =
				getSummarizationSpecCacheKey(context, dataSpec
						.getSummarizationSpec(), includeFormatting,
						requestContext);

		String qfKey = getQuickFiltersCacheKey(dataSpec.getQuickFilters());

		String transposeKey =
				"transpose:" + boolToString(dataSpec.getIsTransposed()) + "_";

		return transposeKey + fieldsKey + transposedFieldsKey + qfKey
				+ summarizationKey;
	}

	/**
	 * Field list part: "F" and then "_" plus each field's key; calculated fields are skipped
	 * unless includeCalculatedFields is set. A null or empty list gives just "F", so an empty list
	 * and a list of only skipped calculated fields share a key.
	 */
	private static String getFieldListCacheKey(IDataLayerContext context,
			ArrayList<Field> fieldList, boolean includeFilters,
			boolean includeCalculatedFields, boolean includeFormatting,
			RequestContext requestContext) {

		StringBuilder builder = new StringBuilder();
		builder.append("F");

		if (fieldList != null && fieldList.size() > 0) {
			for (Field field : fieldList) {
				if (!field.getIsCalculated() || includeCalculatedFields) {
					builder.append("_");
					appendFieldCacheKey(context, field, builder, includeFilters,
							includeFormatting, requestContext);
				}
			}

			return NativeDataLayerUtility.getStringFromBuilder(builder);
		}

		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	/**
	 * Quick filter part: "QF:" then each field name, "_" and "d" or "nd" for dynamic, with no
	 * separator between filters, e.g. region (dynamic) and year gives "QF:region_dyear_nd". Null
	 * or empty gives "".
	 */
	private static String getQuickFiltersCacheKey(
			ArrayList<QuickFilter> qFilters) {

		if (qFilters != null && qFilters.size() > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append("QF:");

			for (QuickFilter qf : qFilters) {
				builder.append(qf.getFieldName());
				builder.append("_");
				builder.append(qf.getIsDynamic() ? "d" : "nd");
			}

			return NativeDataLayerUtility.getStringFromBuilder(builder);
		}

		return "";
	}

	/**
	 * Summarization (pivot) part: "SS:" then the row fields, column fields and value fields, the
	 * ad hoc fields count or "nadh", and the grand total and optional totals flags, e.g.
	 * "..._tctrnot" when both totals show and optional totals are off. A null spec gives "".
	 */
	private static String getSummarizationSpecCacheKey(IDataLayerContext context,
			SummarizationSpec spec, boolean includeFormatting,
			RequestContext requestContext) {

		if (spec == null) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		builder.append("SS:");

		// Rows and columns are keyed separately, so swapping a field between them changes the key.
		appendSummarizationFields("R:", spec.getRows(), builder,
				includeFormatting);
		appendSummarizationFields("C:", spec.getColumns(), builder,
				includeFormatting);
		appendSummarizationValues(context, "V:", spec.getValues(), builder,
				includeFormatting, requestContext);
		builder.append("_");

		// The ad hoc count is keyed only when set, e.g. 3 gives "adh:3"; otherwise the fixed
		// "nadh" marker holds its place.
		if (!NativeDataLayerUtility.isNullInt(spec.getAdHocFields())) {
			builder.append("adh:");
			builder.append(NativeDataLayerUtility.intToString(NativeDataLayerUtility.unwrapInt(spec.getAdHocFields())));
		} else {
			builder.append("nadh");
		}

		builder.append("_");
		builder.append(spec.getHideGrandTotalCol() ? "ntc" : "tc");
		builder.append(spec.getHideGrandTotalRow() ? "ntr" : "tr");
		builder.append(spec.getOptionalTotals() ? "ot" : "not");

		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}

	/**
	 * XMLA data spec part: rows and columns (each "d:..." or empty), filters ("f:..." or empty),
	 * measures ("m:..." or empty), then "_gt:" and "_ot:" flags for grand and optional totals. Row
	 * and column parts share the "d:" tag, so their position in the string is what tells them
	 * apart.
	 */
	private static String getXmlaDataSpecCacheKey(
			final IDataLayerContext context,
			final XmlaDataSpec dataSpec,
			final boolean includePostCalculatedMeasures,
			final boolean includeFormatting, RequestContext requestContext) {

		String rowsKey =
				getDimensionListCacheKey(dataSpec.getRows(), context, requestContext);
		String columnsKey = getDimensionListCacheKey(dataSpec.getColumns(), context, requestContext);
		String filtersKey = getFilterListCacheKey(dataSpec.getFilters(), context, requestContext);
		String measuresKey =
				getMeasureListCacheKey(dataSpec.getMeasures(), includePostCalculatedMeasures,
						includeFormatting, context, requestContext);
		String grandTotals = "_gt:" + boolToString(dataSpec.getShowGrandTotals());
		String optionalTotals = "_ot:" + boolToString(dataSpec.getOptionalTotals());

		return rowsKey + columnsKey + filtersKey + measuresKey + grandTotals + optionalTotals;
	}

	/**
	 * Per dimension: unique name, "_ex:" expanded items, "_dd:" drill-down members, the user
	 * caption and filter when present, then sorting and the sort-by-label flag. Expanded and
	 * drilled members are keyed because they change the cells returned.
	 */
	private static String getDimensionListCacheKey(
			ArrayList<XmlaDimensionElement> dimensionList,
			IDataLayerContext dataLayerContext, RequestContext requestContext) {

		if (dimensionList != null && dimensionList.size() > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append("d:");

			for (XmlaDimensionElement dimension : dimensionList) {
				builder.append("_");
				builder.append(dimension.getUniqueName());
				builder.append("_ex:");
				appendStringListCacheKey(dimension.getExpandedItems(), builder);
				builder.append("_dd:");
				appendXmlaMemberListCacheKey(dimension.getDrillDownMembers(),
						builder);
				builder.append("_");

				if (dimension.getUserCaption() != null) {
					builder.append(dimension.getUserCaption());
					builder.append("_");
				}

				if (dimension.getXmlaFilter() != null
						&& dimension.getXmlaFilter().getFilter() != null) {
					appendFilterCacheKey(dimension.getXmlaFilter().getFilter(),
							builder, dataLayerContext, requestContext);
					builder.append("_");
				}

				builder.append(getSortingName(dimension.getSorting()));
				builder.append("_");
				builder.append(boolToString(dimension.getFieldSortingByLabel()));
			}

			return NativeDataLayerUtility.getStringFromBuilder(builder);
		}

		return "";
	}

	/**
	 * Per filter element: unique name and, when it has a filter, that filter's key; elements
	 * without a filter are keyed by name only.
	 */
	private static String getFilterListCacheKey(
			ArrayList<XmlaDimensionElement> filterList,
			IDataLayerContext dataLayerContext, RequestContext requestContext) {

		if (filterList != null && filterList.size() > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append("f:");

			for (XmlaDimensionElement filter : filterList) {
				builder.append("_");
				builder.append(filter.getUniqueName());

				if (filter.getXmlaFilter() != null
						&& filter.getXmlaFilter().getFilter() != null) {
					builder.append("_");
					appendFilterCacheKey(filter.getXmlaFilter().getFilter(),
							builder, dataLayerContext, requestContext);
				}
			}

			return NativeDataLayerUtility.getStringFromBuilder(builder);
		}

		return "";
	}

	/**
	 * Measure part. With includePostCalculatedMeasures, every non-hidden measure is keyed,
	 * calculated or not; without it, every non-calculated measure is keyed, hidden ones included.
	 * Each adds its unique name, optional caption, "calc:" with the expression key or "ncalc",
	 * and, when formatting is included, the formatting and conditional formatting keys or their
	 * "fmt:n" and "cfmt:n" placeholders.
	 */
	private static String getMeasureListCacheKey(
			ArrayList<XmlaMeasure> measureList,
			boolean includePostCalculatedMeasures, boolean includeFormatting,
			IDataLayerContext dataLayerContext, RequestContext requestContext) {

		if (measureList != null && measureList.size() > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append("m:");

			for (XmlaMeasure measure : measureList) {
				// && binds tighter than ||, so this reads (post-calculated and not hidden) or (not
				// post-calculated and not calculated).
				if (includePostCalculatedMeasures && !measure.getIsHidden()
						|| !includePostCalculatedMeasures
						&& !measure.getIsCalculated()) {

					builder.append("_");
					builder.append(measure.getUniqueName());
					builder.append("_");

					if (measure.getUserCaption() != null) {
						builder.append(measure.getUserCaption());
						builder.append("_");
					}

					// A calculated measure with no expression still adds "calc:" and nothing after
					// it.
					if (measure.getIsCalculated()) {
						builder.append("calc:");
						builder
						.append(measure.getExpression() == null ? ""
								: cacheKeyForExpression(measure
										.getExpression(),
										dataLayerContext, requestContext));
					} else {
						builder.append("ncalc");
					}

					if (includeFormatting) {
						if (measure.getFormatting() == null) {
							builder.append("fmt:n");
						} else {
							appendFormattingCacheKey(measure.getFormatting(),
									builder);
						}

						builder.append("_");

						if (measure.getConditionalFormatting() == null) {
							builder.append("cfmt:n");
						} else {
							appendConditionalFormattingCacheKey(measure
									.getConditionalFormatting(), builder);
						}
					}
				}
			}

			return NativeDataLayerUtility.getStringFromBuilder(builder);
		}

		return "";
	}

	/**
	 * Appends prefix and, per dimension field, "name_drill_", the date aggregation for date
	 * fields, "sbf:" and the sort-by field, the date formatting when included, and a closing "_".
	 * An empty list leaves "_R:" or "_C:" alone.
	 */
	private static void appendSummarizationFields(
			String prefix,
			ArrayList<SummarizationDimensionField> fields,
			StringBuilder builder,
			boolean includeFormatting) {

		builder.append("_");
		builder.append(prefix);

		if (fields != null && fields.size() != 0) {
			for (SummarizationDimensionField sf : fields) {
				builder.append(sf.getFieldName());
				builder.append("_");
				appendStringListCacheKey(sf.getDrillDownElements(), builder);
				builder.append("_");

				// Date fields key their aggregation level, e.g. MONTH adds "MM_", since grouping
				// by month or by year returns different rows.
				if (sf instanceof SummarizationDateField) {
					SummarizationDateField df = (SummarizationDateField) sf;
					builder
							.append(getDateAggregationName(df
									.getDateAggregationType()));
					builder.append("_");
				}

				builder.append("sbf:");
				builder.append(sf.getSortByField() == null ? "" : sf
						.getSortByField());

				if (includeFormatting && sf instanceof SummarizationDateField) {
					SummarizationDateField sdf = (SummarizationDateField) sf;
					builder.append("_");

					if (sdf.getDateFormatting() == null) {
						builder.append("fmt:n");
					} else {
						appendFormattingCacheKey(sdf.getDateFormatting(),
								builder);
					}
				}

				builder.append("_");
			}
		}
	}

	/**
	 * Appends prefix and, per value field, name, "_lb:" label, optional "_uc:" caption, calculated
	 * expression or "ncalc", aggregation, filter, hidden flag, sorting and, when included,
	 * formatting and conditional formatting. Entries are not separated from each other, so the
	 * next field name follows the previous entry's last tag.
	 */
	private static void appendSummarizationValues(
			IDataLayerContext context,
			String prefix,
			ArrayList<SummarizationValueField> fields,
			StringBuilder builder,
			boolean includeFormatting,
			RequestContext requestContext) {
		builder.append("_");
		builder.append(prefix);

		if (fields != null && fields.size() != 0) {
			for (SummarizationValueField sv : fields) {
				builder.append(sv.getFieldName());
				builder.append("_lb:");
				if (sv.getFieldLabel() != null) {
					builder.append(sv.getFieldLabel());
				}

				if (sv.getUserCaption() != null) {
					builder.append("_uc:");
					builder.append(sv.getUserCaption());
				}

				builder.append("_");

				// The expression key stamps today()/now() and time zone, so calculated values tied
				// to the current date are keyed per day or instant.
				if (sv.getIsCalculated()) {
					builder.append("calc:");
					builder
					.append(sv.getExpression() == null ? ""
							: cacheKeyForExpression(sv
									.getExpression(), context, requestContext));
				} else {
					builder.append("ncalc");
				}

				builder.append("_");
				builder.append(getAggregationName(sv.getAggregationType()));
				builder.append("_");

				// A value field's own filter is keyed; without one, two underscores appear in a
				// row.
				if (sv.getFilter() != null) {
					appendFilterCacheKey(sv.getFilter(), builder, context,
							requestContext);
				}

				builder.append("_h:");
				builder.append(boolToString(sv.getIsHidden()));

				builder.append("_");
				builder.append(getSortingName(sv.getSorting()));

				if (includeFormatting) {
					builder.append("_");

					if (sv.getFormatting() == null) {
						builder.append("fmt:n");
					} else {
						appendFormattingCacheKey(sv.getFormatting(), builder);
					}

					builder.append("_");

					if (sv.getConditionalFormatting() == null) {
						builder.append("cfmt:n");
					} else {
						appendConditionalFormattingCacheKey(sv
								.getConditionalFormatting(), builder);
					}
				}
			}
		}
	}

	/**
	 * Field key: name, data type, sorting, hidden flag, then only the optional parts that are set:
	 * label, "_uc:" caption, "_mc:" metadata label, the filter (when includeFilter is set), "_ex:"
	 * expression, formatting, and "_st:" settings. Formatting always appends both slots when
	 * requested, using "fmt:n" and "cfmt:n" for absent specs.
	 */
	private static void appendFieldCacheKey(IDataLayerContext context,
			Field field, StringBuilder builder, boolean includeFilter,
			boolean includeFormatting, RequestContext requestContext) {
		builder.append(field.getFieldName());
		builder.append("_");
		builder.append(getTypeName(field.getFieldType()));
		builder.append("_");
		builder.append(getSortingName(field.getSorting()));
		builder.append("_h:");
		builder.append(field.getIsHidden() ? "t" : "f");

		if (field.getFieldLabel() != null) {
			builder.append("_");
			builder.append(field.getFieldLabel());
		}

		if (field.getUserCaption() != null) {
			builder.append("_uc:");
			builder.append(field.getUserCaption());
		}

		if (field.getMetadata() != null && 
			field.getMetadata().getLabel() != null) {
			builder.append("_mc:");

			builder.append(field.getMetadata().getLabel());
		}

		// The filter is keyed only when includeFilter is set, which lets callers key the selected
		// fields and the filter list separately.
		if (field.getFilter() != null && includeFilter) {

			builder.append("_");
			appendFilterCacheKey(field.getFilter(), builder, context,
					requestContext);
		}

		// The expression is keyed for any field that has one, calculated or not, with the date and
		// time zone stamps applied.
		if (field.getExpression() != null) {
			builder.append("_ex:");
			builder.append(cacheKeyForExpression(field.getExpression(), context, requestContext));
		}

		if (includeFormatting) {
			builder.append("_");

			if (field.getFormatting() == null) {
				builder.append("fmt:n");
			} else {
				appendFormattingCacheKey(field.getFormatting(), builder);
			}

			builder.append("_");
			if (field.getConditionalFormatting() == null) {
				builder.append("cfmt:n");
			} else {
				appendConditionalFormattingCacheKey(field
						.getConditionalFormatting(), builder);
			}
		}

		// Settings such as fiscal year start month and local time zone display change how dates
		// are grouped, so they are part of the key.
		if (field.getSettings() != null) {
			builder.append("_");
			appendFieldSettingsCacheKey(field.getSettings(), builder);
		}
	}

	/**
	 * Filter key, dispatched first on filter type and then, for rule filters, on filter class.
	 * All-values, empty-values and selected-values filters need no class check; selected values
	 * list each name and value. Rule filters key their rule and value; string values are
	 * lowercased, so values that differ only in case give the same key. Unknown rule classes are
	 * logged and add only the tag prefix.
	 */
	private static void appendFilterCacheKey(Filter filter, StringBuilder builder, IDataLayerContext dataLayerContext, RequestContext requestContext) {
		if (filter.getFilterType() == DashboardFilterEnumType.ALL_VALUES) {
			builder.append("_all");
		} else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_EMPTY_VALUES) {
			builder.append("_empty");
		} else if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES) {
			builder.append("_svalues");
			// Selected values are keyed in list order, so the same set in a different order gives
			// a different key.
			if (filter.getSelectedValues() != null && filter.getSelectedValues().size() > 0) {
				for (FilterValue fv : filter.getSelectedValues()) {
					builder.append("_");
					builder.append(fv.getName() == null ? "" : fv.getName());
					builder.append("_");
					builder.append(NativeDataLayerUtility.filterValueToString(fv.getValue()));
				}
			}
		} else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE) {
			builder.append("_rule_");
			if (filter instanceof NumberFilter) {
				builder.append("number_");
				NumberFilter numFilter = (NumberFilter) filter;
				builder.append(getNumberRuleName(numFilter.getRuleType()));
				builder.append("_");
				builder.append(NativeDataLayerUtility.filterValueToString(numFilter.getValue()));
			} else if (filter instanceof StringFilter) {
				builder.append("string_");
				StringFilter strFilter = (StringFilter) filter;
				builder.append(getStringRuleName(strFilter.getRuleType()));
				builder.append("_");
				builder.append(NativeDataLayerUtility.filterValueToString(
						strFilter.getValue() == null ? null
								: StringHelper.toLowerCaseInvariant(strFilter.getValue())));
			} else if (filter instanceof DateTimeFilter) {
				builder.append("dtime_");
				// Date-time and XMLA date filters share the date range key, which stamps today's
				// date for relative rules.
				IDateRangeSpec dtFilter = (IDateRangeSpec) filter;
				appendDateTimeFilterCacheKey(builder, dtFilter, dataLayerContext, requestContext);
			} else if (filter instanceof TimeFilter) {
				builder.append("time_");
				TimeFilter tFilter = (TimeFilter) filter;
				builder.append(getTimeRuleName(tFilter.getRuleType()));
				// Time filters key their range endpoints only for a custom range that carries a
				// range object.
				if (tFilter.getRuleType() == DashboardTimeRuleType.CUSTOM_RANGE && tFilter.getCustomTimeRange() != null) {
					builder.append("_");
					builder.append(NativeDataLayerUtility.filterValueToString(tFilter.getCustomTimeRange().getFrom()));
					builder.append("_");
					builder.append(NativeDataLayerUtility.filterValueToString(tFilter.getCustomTimeRange().getTo()));
				}
			} else if (filter instanceof XmlaRegularFilter) {
				builder.append("xmla_");
				XmlaRegularFilter xFilter = (XmlaRegularFilter) filter;
				// An XMLA filter without a rule adds "xmla_" alone.
				if (xFilter.getFilterRule() != null) {
					if (xFilter.getFilterRule() instanceof XmlaStringFilterRule) {
						XmlaStringFilterRule xmlaStringRule = (XmlaStringFilterRule) xFilter.getFilterRule();
						builder.append("str_");
						builder.append(getStringRuleName(xmlaStringRule.getRuleType()));
						builder.append("_");
						builder.append(NativeDataLayerUtility.filterValueToString(
								xmlaStringRule.getValue() == null ? null
										: StringHelper.toLowerCaseInvariant(xmlaStringRule.getValue())));
					} else if (xFilter.getFilterRule() instanceof XmlaNumberFilterRule) {
						builder.append("num_");
						XmlaNumberFilterRule xmlaNumberRule = (XmlaNumberFilterRule) xFilter.getFilterRule();
						builder.append(getNumberRuleName(xmlaNumberRule.getRuleType()));
						builder.append("_");
						builder.append(NativeDataLayerUtility.filterValueToString(xmlaNumberRule.getValue()));
					} else {
						logger.error("Invalid XMLA filter rule {}", xFilter.getFilterRule());
					}
				}
			} else if (filter instanceof XmlaDateFilter) {
				builder.append("xdate_");
				IDateRangeSpec dtFilter = (IDateRangeSpec) filter;
				appendDateTimeFilterCacheKey(builder, dtFilter, dataLayerContext, requestContext);
			} else {
				logger.error("Invalid filter type {}", filter);
			}
		}
	}

	/**
	 * Date range key: the serialized rule type, then for rules relative to the current date
	 * today's date from DataLayerUtility.getToday and, except for custom rules, the include-today
	 * flag. A custom range adds its from and to values; a custom rule adds relation, count when
	 * above zero, period and its own optional include-today flag. Stamping the date keeps a "last
	 * 7 days" result from being reused on a later day.
	 */
	private static void appendDateTimeFilterCacheKey(StringBuilder builder, IDateRangeSpec dtFilter, IDataLayerContext dataLayerContext, RequestContext requestContext) {
		DashboardDateRuleType rule = dtFilter.getRuleType();
		String ruleKey = DashboardEnumSerialization.writeDateRuleType(rule);
		builder.append(ruleKey);
		// ALL_TIME, NONE and CUSTOM_RANGE do not depend on the current date, so they are not
		// stamped.
		if (rule != DashboardDateRuleType.ALL_TIME
				&& rule != DashboardDateRuleType.NONE
				&& rule != DashboardDateRuleType.CUSTOM_RANGE) {
			String today = NativeDataLayerUtility.formatDate(DataLayerUtility.getToday(dataLayerContext, requestContext));
			builder.append("_");
			builder.append(today);
			// CUSTOM_RULE takes its include-today flag from the rule object below instead.
			if (rule != DashboardDateRuleType.CUSTOM_RULE) {
				builder.append(dtFilter.getIncludeToday() ? "_T_" : "_F_");
			}
		}

		if (rule == DashboardDateRuleType.CUSTOM_RANGE) {
			if (dtFilter.getCustomDateRange() != null) {
				builder.append("_");
				builder.append(NativeDataLayerUtility.filterValueToString(dtFilter.getCustomDateRange().getFrom()));
				builder.append("_");
				builder.append(NativeDataLayerUtility.filterValueToString(dtFilter.getCustomDateRange().getTo()));
			}
		} else if (rule == DashboardDateRuleType.CUSTOM_RULE) {
			DateRule customRule = dtFilter.getCustomRule();
			if (customRule != null) {
				builder.append("_");
				builder.append(DashboardEnumSerialization.writePeriodRelation(customRule.getRelation()));
				// A zero or negative count is left out.
				if (customRule.getCount() > 0) {
					builder.append("_");
					builder.append("" + customRule.getCount());
				}
				builder.append("_");
				builder.append(DashboardEnumSerialization.writePeriodType(customRule.getPeriod()));
				// The nullable include-today flag is keyed only when set.
				if (!NativeNullableUtility.isNull(customRule.getIncludeToday())) {
					builder.append("_");
					builder.append(NativeNullableUtility.unwrapBool(customRule.getIncludeToday()) ? "_T_" : "_F_");
				}
			}
		}
	}

	/**
	 * Appends "st:" for any settings and, for date-time settings, the fiscal year start month, the
	 * local time zone flag and, when enabled, "_week:t"; other settings classes key "st:" alone.
	 */
	private static void appendFieldSettingsCacheKey(FieldSettings settings, StringBuilder builder) {
		builder.append("st:");

		if (settings instanceof DateTimeFieldSettings) {
			DateTimeFieldSettings dt = (DateTimeFieldSettings) settings;
			builder.append("fy:");
			builder.append(NativeDataLayerUtility.intToString(dt.getDateFiscalYearStartMonth()));
			builder.append("_tz:");
			builder.append(dt.getDisplayInLocalTimeZone() ? "t" : "f");

			if (dt.getWeekLevelEnabled()) {
				builder.append("_week:t");
			}
		}
	}

	/**
	 * Formatting key: "fmt:" then "n_" with format type, currency symbol (currency only), decimal
	 * digits, thousands/millions format, grouping separator, negative format and chart label flags
	 * for numbers, or "d_" with the date format for dates, then "_locale_" and the locale when
	 * set. Empty currency symbols and date formats are keyed as "_".
	 */
	private static void appendFormattingCacheKey(FormattingSpec formatting, StringBuilder builder) {
		builder.append("fmt:");

		if (formatting instanceof NumberFormattingSpec) {
			builder.append("n_");

			NumberFormattingSpec nf = (NumberFormattingSpec) formatting;
			builder.append(getFormattingTypeName(nf.getFormatType()));
			builder.append("_");

			if (nf.getFormatType() == DashboardNumberFormattingType.CURRENCY) {
				builder
				.append(StringHelper.isNullOrEmpty(nf.getCurrencySymbol()) ? "_"
						: nf.getCurrencySymbol());
			}

			builder.append(NativeDataLayerUtility.intToString(nf.getDecimalDigits()));
			builder.append(DashboardEnumSerialization.writeMKFormattingType(nf.getMKFormat()));
			builder.append(nf.getShowGroupingSeparator() ? "T" : "F");
			builder.append(getNegativeFormatTypeName(nf.getNegativeFormat()));
			builder.append(nf.getShowDataLabelsInChart() ? "T" : "F");
		} else if (formatting instanceof DateFormattingSpec) {
			builder.append("d_");
			DateFormattingSpec df = (DateFormattingSpec) formatting;
			builder
					.append(StringHelper.isNullOrEmpty(df.getDateFormat()) ? "_"
							: df.getDateFormat());
		}

		if (formatting != null && formatting.getLocale() != null) {
			builder.append("_locale_");
			builder.append(formatting.getLocale());
		}
	}

	/**
	 * Conditional formatting key: "min:" and "max:" bounds, then, when definitions exist,
	 * "rule<index>_" followed by each definition serialized to JSON. The JSON form captures every
	 * rule setting without listing them here, so any change to a rule changes the key.
	 */
	private static void appendConditionalFormattingCacheKey(ConditionalFormattingSpec formatting, StringBuilder builder) {
		builder.append("cfmt:");
		builder.append("min:");
		appendBound(formatting.getMinimum(), builder);
		builder.append("_");
		builder.append("max:");
		appendBound(formatting.getMaximum(), builder);

		if (formatting.getDefinitions() != null) {
			builder.append("_");
			builder.append("definitions:");

			for (int i = 0; i < formatting.getDefinitions().size(); i++) {
				ConditionalFormattingRuleDefinition definition = (ConditionalFormattingRuleDefinition)formatting.getDefinitions().get(i);

				builder.append("rule" + Integer.toString(i));
				builder.append("_");

				HashMap jsonDict = definition.toJson();
				String jsonString = NativeDataLayerUtility.serializeToJson(jsonDict, null);
				builder.append(jsonString);
			}
		}
	}

	/**
	 * Bound key: "n" for a missing bound, "l" or "h" for the lowest or highest value, or the
	 * number formatted through formatDecimal with the arguments 0 and 2; a number bound without a
	 * value is also "n".
	 */
	private static void appendBound(Bound bound, StringBuilder builder) {
		if (bound == null) {
			builder.append("n");
		} else {
			switch (bound.getValueType()) {
			case LOWEST_VALUE:
				builder.append("l");
				break;

			case HIGHEST_VALUE:
				builder.append("h");
				break;

			case NUMBER_VALUE:
				Number v = bound.getValue();

				if (NativeDataLayerUtility.isNullDouble(v)) {
					builder.append("n");
				} else {
					builder.append(NativeDataLayerUtility
							.formatDecimal(NativeDataLayerUtility
									.unwrapDouble(v), 0, 2));
				}
			}
		}
	}

	/**
	 * Short tags for the negative format: "-", "()" or "_" for any other value.
	 */
	private static String getNegativeFormatTypeName(
			DashboardNegativeFormatType type) {
		switch (type) {
		case MINUS_SIGN:
			return "-";

		case PARENTHESIS:
			return "()";

		default:
			return "_";
		}
	}

	/**
	 * Short tags for number formatting types; any other value is "_".
	 */
	private static String getFormattingTypeName(
			DashboardNumberFormattingType type) {
		switch (type) {
		case CURRENCY:
			return "c";

		case NUMBER:
			return "n";

		case PERCENT:
			return "%";

		default:
			return "_";
		}
	}

	/**
	 * Data type tags; an unknown type is logged and keyed as "?", which still yields a usable key.
	 */
	private static String getTypeName(DashboardDataType type) {
		switch (type) {
		case DATE:
			return "date";

		case DATE_TIME:
			return "datetime";

		case TIME:
			return "time";

		case NUMBER:
			return "number";

		case STRING1:
			return "string";

		default:
			logger.error("Unexpected data type {}", type);
			return "?";
		}
	}

	/**
	 * Operator tags for global filter bindings; any other value gives an empty tag.
	 */
	private static String getOperatorName(DashboardGlobalFilterBindingOperatorType value) {
		switch (value) {
		case EQUALS:
			return "EQ";

		case CONTAINS:
			return "CT";

		case BETWEEN:
			return "BW";
		}

		return "";
	}

	/**
	 * Sorting tags; a null sorting value makes the switch throw NullPointerException, so callers
	 * rely on fields always carrying a sorting value.
	 */
	private static String getSortingName(DashboardSortingType sorting) {
		switch (sorting) {
		case ASC:
			return "asc";

		case DESC:
			return "desc";

		case NONE:
			return "nsort";

		default:
			logger.error("Unexpected sorting type {}", sorting);
			return "?";
		}
	}

	/**
	 * Number rule tags shared by tabular number filters and XMLA number rules; unknown values log
	 * and give "?".
	 */
	private static String getNumberRuleName(DashboardNumberRuleType rule) {
		switch (rule) {
		case BOTTOM_ITEMS:
			return "bi";

		case BOTTOM_PERCENT:
			return "bp";

		case TOP_ITEMS:
			return "ti";

		case TOP_PERCENT:
			return "tp";

		case ABOVE_AVERAGE:
			return "aavg";

		case BELOW_AVERAGE:
			return "bavg";

		case ABOVE_EQUALS_VALUE:
			return "aev";

		case BELOW_EQUALS_VALUE:
			return "bev";

		case BELOW_VALUE:
			return "bv";

		case ABOVE_VALUE:
			return "av";

		case NONE:
			return "none";

		default:
			logger.error("Invalid number rule type {}", rule);
			return "?";
		}
	}

	/**
	 * String rule tags shared by tabular string filters and XMLA string rules.
	 */
	private static String getStringRuleName(DashboardStringRuleType rule) {
		switch (rule) {
		case STARTS_WITH:
			return "sw";

		case ENDS_WITH:
			return "ew";

		case CONTAINS:
			return "cnt";

		case EQUALS:
			return "eq";

		case NOT_CONTAINS:
			return "nc";

		case NOT_EQUALS:
			return "ne";

		case NONE:
			return "nn";

		default:
			logger.error("Invalid string rule type {}", rule);
			return "?";
		}
	}

	/**
	 * Time rule tags; only ALL_TIME, CUSTOM_RANGE and NONE are named.
	 */
	private static String getTimeRuleName(DashboardTimeRuleType rule) {
		switch (rule) {
		case ALL_TIME:
			return "all";

		case CUSTOM_RANGE:
			return "cr";

		case NONE:
			return "none";

		default:
			logger.error("Invalid time rule type {}", rule);
			return "?";
		}
	}

	/**
	 * Joins the strings with underscores, e.g. ["a","b","c"] gives "a_b_c"; null or empty appends
	 * nothing, as does a list of one empty string.
	 */
	private static void appendStringListCacheKey(ArrayList<String> list, StringBuilder builder) {
		if (list != null && list.size() != 0) {
			boolean first = true;
			for (String s : list) {
				if (first) {
					first = false;
				} else {
					builder.append("_");
				}

				builder.append(s);
			}
		}
	}

	/**
	 * Same joining as appendStringListCacheKey, using each member's unique name.
	 */
	private static void appendXmlaMemberListCacheKey(
			ArrayList<XmlaMember> list, StringBuilder builder) {

		if (list != null && list.size() != 0) {
			boolean first = true;
			for (XmlaMember m : list) {
				if (first) {
					first = false;
				} else {
					builder.append("_");
				}

				builder.append(m.getUniqueName());
			}
		}
	}

	/**
	 * Date aggregation tags; the tags are case-sensitive, so "MM" for month and "mm" for minute
	 * stay distinct.
	 */
	private static String getDateAggregationName(
			DashboardDateAggregationType aggType) {
		switch (aggType) {
		case MINUTE:
			return "mm";

		case HOUR:
			return "hh";

		case DAY:
			return "dd";

		case WEEK:
			return "ww";

		case MONTH:
			return "MM";

		case QUARTER:
			return "QQ";

		case SEMESTER:
			return "WW";

		case YEAR:
			return "yy";

		default:
			logger.error("Invalid date aggregation type {}", aggType);
			return "?";
		}
	}

	/**
	 * Aggregation tags for summarization value fields.
	 */
	private static String getAggregationName(
			DashboardAggregationType aggType) {
		switch (aggType) {
		case AUTO:
			return "au";

		case AVG:
			return "a";

		case COUNT_DISTINCT:
			return "cd";

		case COUNT_NON_EMPTY:
			return "cne";

		case COUNT_ROWS:
			return "c";

		case MAX:
			return "ma";

		case MIN:
			return "mi";

		case ST_DEV:
			return "sd";

		case SUM:
			return "s";

		case VARIANCE:
			return "v";

		default:
			logger.error("Invalid aggregation type {}", aggType);
			return "?";
		}
	}

	/**
	 * Convenience overload that keys every entry of the dictionary.
	 */
	public static String getCacheKey(HashMap dictionary) {
		return getCacheKey(dictionary, null);
	}

	/**
	 * Dictionary key: the remaining keys, sorted case-insensitively, each written as "key:value"
	 * and joined by underscores, so insertion order does not matter. For example {Server:db1,
	 * Port:1433, ProviderId:x} with ProviderId skipped, ordered as Port then Server, gives
	 * "Port:1433_Server:db1". Null values become "<null>"; a null or empty dictionary gives "",
	 * even when every key would have been skipped anyway.
	 */
	public static String getCacheKey(HashMap dictionary, final ArrayList skipKeyList) {
		if (dictionary == null || dictionary.size() == 0) {
			return "";
		}

		StringBuilder s = new StringBuilder();
		// The keys are cast to String below, so every dictionary key must be a string.
		ArrayList keysList = NativeDataLayerUtility.getKeysList(dictionary);

		// Remove the keys from the list; this way we don't generate those keys
		if (skipKeyList != null)
			keysList.removeAll(skipKeyList);

		// Sorting makes equal dictionaries produce equal keys regardless of the map's iteration
		// order.
		NativeDataLayerUtility.sortList(keysList,
				new DataLayerCompareBlock() {
					public int invoke(Object left, Object right) {
						return NativeDataLayerUtility.compareLiteralCaseInsensitive((String) left,
								(String) right);
					}
				});

		int keysCount = keysList.size();
		for (int i = 0; i < keysCount; i++) {
			String key = (String) keysList.get(i);

			if (i > 0) {
				s.append("_");
			}

			Object value = dictionary.get(key);
			s.append(key);
			s.append(":");
			s.append(value == null ? "<null>" : valueToString(value));
		}

		return NativeDataLayerUtility.getStringFromBuilder(s);
	}

	/**
	 * Text form of a value: model objects via their JSON dictionary, dictionaries via JSON
	 * serialization, calendars via formatDateTime, string lists as "[a,b]", anything else via
	 * toString. If JSON serialization yields null, the error is logged and the dictionary falls
	 * back to toString.
	 */
	private static String valueToString(Object value) {
		if (value instanceof IDashboardModelObject) {
			return valueToString(((IDashboardModelObject) value).toJson());
		}

		if (value instanceof HashMap) {
			String json =
					NativeDataLayerUtility.serializeToJson((HashMap) value, new DataLayerErrorBlock() {
						public void invoke(ReportPlusError error) {
							logger
							.error(
									"Failed to serialize to JSON in the cache key generation: {}",
									error);
						}
					});

			if (json != null) {
				return json;
			}
		} else if (value instanceof Calendar) {
			return NativeDataLayerUtility.formatDateTime((Calendar) value);
		} else if (NativeDataLayerUtility.isStringList(value)) {
			ArrayList<String> strList = (ArrayList<String>) value;
			int strCount = strList.size();

			StringBuilder strBuilder = new StringBuilder();

			strBuilder.append("[");
			for (int i = 0; i < strCount; i++) {
				if (i > 0) {
					strBuilder.append(",");
				}

				strBuilder.append(strList.get(i));
			}

			strBuilder.append("]");

			return NativeDataLayerUtility.getStringFromBuilder(strBuilder);
		}

		return value == null ? "<null>" : value.toString();
	}

	/**
	 * T or F, used for boolean flags inside keys.
	 */
	private static String boolToString(boolean value) {
		return value ? "T" : "F";
	}

	/**
	 * Expression key: the expression itself, prefixed with "(" and the current UTC instant in
	 * milliseconds when it calls now(), or the UTC start of today when it calls today(), and then
	 * with "(" and the user's time zone when it uses currenttimezone. For example "date > today()"
	 * becomes "(<today millis>)date > today()". Returns null for a null expression.
	 */
	private static String cacheKeyForExpression(String expression,
			IDataLayerContext dataLayerContext, RequestContext requestContext) {
		if (expression == null) {
			return null;
		} else {
			// Consider today function
			String lowerCaseExpression =
					NativeStringUtility.toLowerInvariant(expression);
			// now() is tested first; an expression with both calls is stamped with the instant,
			// which already changes on every call.
			if (nowExprRegex.matches(lowerCaseExpression).size() > 0) {
				expression =
						"("
								+ NativeDateUtility.toUnixTimeMillis(dataLayerContext
										.getDateTime().getUtcNow())
										+ ")" + expression;
			} else if (todayExprRegex.matches(lowerCaseExpression).size() > 0) {
				expression =
						"("
								+ NativeDateUtility.toUnixTimeMillis(dataLayerContext
										.getDateTime().getUtcToday())
										+ ")" + expression;
			}

			// Convert currenttimezone() functions according to user
			if (requestContext != null) {
				// The time zone check runs on the possibly stamped expression, so both prefixes
				// can stack as "(<zone>)(<millis>)expression".
				if (NativeStringUtility.contains(NativeStringUtility
						.toLowerInvariant(expression), "currenttimezone")) {
					return "(" + requestContext.getUserTimeZone() + ")"
							+ expression;
				}
			}

			return expression;
		}
	}
}
