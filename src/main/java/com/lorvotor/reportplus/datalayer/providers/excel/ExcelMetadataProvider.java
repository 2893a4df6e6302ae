/*
 * Builds a browsable tree for an Excel resource. getFromResource turns a file-level resource item
 * into a tabular data item, and getChildren expands an item into its sheets, or a sheet into its
 * ranges and named ranges. getChildren returns a TaskHandle at once and then runs a chain of
 * callbacks: it loads the resource through the resource manager, gets a download cache key, and
 * asks a new ExcelParser for sheet names, sheet ranges or named ranges. Per-call values pass
 * between these steps in a GetChildrenState. The Sheet and Range properties stored on each
 * generated child decide what the next getChildren call on that child lists.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.ExcelRange;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.ResourceManager;
import com.lorvotor.reportplus.datalayer.api.DataSourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.BaseFileMetadataProvider;

import java.util.ArrayList;

/**
 * Presents an Excel resource as a tree. The file holds sheets, and a sheet holds ranges and named
 * ranges. Items carrying a Range property are leaves.
 */
public class ExcelMetadataProvider extends BaseFileMetadataProvider {
    /**
     * One resource manager per provider instance, used by every getChildren call on it to load the
     * file before parsing.
     */
    private ResourceManager _resourceManager = new ResourceManager();

    /**
     * Each tree level has an item type, a group id and a property name. The property names are
     * keys in a data source item's properties, and getChildren tests the Sheet and Range keys to
     * choose which level to list.
     */
    public static final String SheetMetadataItemType = "METADATA-ITEM-TYPE-EXCELSHEET";
    public static final String SheetsGroupId = "Sheets";
    public static final String SheetPropertyName = "Sheet";
    public static final String RangeMetadataItemType = "METADATA-ITEM-TYPE-EXCELRANGE";
    public static final String RangesGroupId = "Ranges";
    public static final String RangePropertyName = "Range";
    public static final String NamedRangeMetadataItemType = "METADATA-ITEM-TYPE-EXCELNAMEDRANGE";
    public static final String NamedRangesGroupId = "NamedRanges";
    public static final String NamedRangePropertyName = "NamedRange";

    /**
     * Builds a new DataSource on each call, so every metadata item gets its own instance with the
     * Excel data source id and provider key.
     */
    protected DataSource getProviderDataSource() {
        DataSource ds = new DataSource();
        ds.setId(ProviderKeys.excelDataSourceKey);
        ds.setProvider(ProviderKeys.excelProviderKey);
        return ds;
    }

    /**
     * Converts a resource metadata item into a data metadata item so the file can be opened as
     * Excel data. Display name, item type and icon come from the input, while id and title come
     * from its data source item.
     */
    @Override
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request,
            DataLayerErrorBlock errorHandler) {
        ResourceItemMetadata resourceItemMetadata = request.getResourceItemMetadata();
        // Items without a data source item are returned unchanged.
        if (resourceItemMetadata.getDataSourceItem() == null) {
            return resourceItemMetadata;
        }
        BaseDataSourceItem resourceItem = resourceItemMetadata.getDataSourceItem();
        // The resource is wrapped as a tabular data source item with the same id and title. The
        // item has no asset, and the original is kept as its resource item.
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(resourceItem.getId());
        dsItem.setTitle(resourceItem.getTitle());
        dsItem.setResourceItem(resourceItem);
        dsItem.setDataSourceId(ProviderKeys.excelDataSourceKey);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);
        // HasData true and HasResource false match the tabular and no-asset flags set on dsItem,
        // the same pairing createMetadataItem derives for generated children.
        DataSourceItemMetadata metadataItem = new DataSourceItemMetadata();
        metadataItem.setDataSource(this.getProviderDataSource());
        metadataItem.setDataSourceItem(dsItem);
        metadataItem.setDisplayName(resourceItemMetadata.getDisplayName());
        metadataItem.setHasData(true);
        metadataItem.setHasResource(false);
        metadataItem.setItemType(resourceItemMetadata.getItemType());
        metadataItem.setIconId(resourceItemMetadata.getIconId());
        return metadataItem;
    }

    /**
     * Carries values between the nested asynchronous callbacks of getChildren. Each getChildren
     * call uses its own instance.
     */
    class GetChildrenState {
        public TaskHandle task;
        public BaseDataSource dataSource;
        public BaseDataSourceItem dsItem;
        public BaseDataSourceItem resourceItem;
        /**
         * Set from the parent's properties before the resource loads, and read only after the
         * cache key arrives.
         */
        public boolean hasSheet;
        /**
         * A fresh parser is created for each call, so concurrent expansions share no parser.
         */
        public ExcelParser parser;
        public String sheetName;
        public IDataLayerContext context;
        public MetadataProviderChildrenRequest request;
        public DataLayerMetadataItemListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public ResourceInfo resourceInfo;
        public NativeStreamableResource streamableResource;
        public String resourceCacheKey;
        /**
         * Holds the sheet ranges as ExcelRange values until the named ranges arrive, so both lists
         * can be emitted together.
         */
        public ArrayList ranges;
    }

    @Override
    public TaskHandle getChildren(IDataLayerContext context,
                                  MetadataProviderChildrenRequest request,
                                  DataLayerMetadataItemListSuccessBlock handler,
                                  DataLayerErrorBlock errorHandler) {
        // The anonymous callbacks below capture this object. Each step fills fields that later
        // steps read, so the order of the nested calls must be kept.
        GetChildrenState state = new GetChildrenState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;
        // Created before scheduling so the same handle can be returned now, later collect the
        // parser tasks through addInternalTask, and be checked for cancellation in the final
        // callbacks.
        state.task = new TaskHandle();
        // The handle is returned at once. All lookups run later on the executor, and results and
        // errors arrive only through the callbacks.
        state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            public void invoke() {
                final MetadataItem parentItem = state.request.getParentItem();
                state.dataSource = state.request.getDataSource();
                // A parent without a data source item leaves resourceItem null, so it also goes to
                // the error handler instead of being expanded.
                state.dsItem = parentItem.getDataSourceItem();
                state.resourceItem = state.dsItem == null ? null : state.dsItem.getResourceItem();
                // Only items backed by a resource can be expanded. Anything else is reported
                // through the error handler.
                if (state.resourceItem == null) {
                    state.errorHandler.invoke(
                            new ReportPlusError("Excel.GetChildren implemented only for Excel resources"));
                    return;
                }
                // A Sheet property means this item is a sheet whose ranges are listed. Without it,
                // the file's sheet names are listed.
                state.hasSheet = state.dsItem.getProperties().containsKey(SheetPropertyName);
                // Range items made by createItemsForRangesAndNamedRanges also carry the Sheet
                // property. Testing Range is what keeps them from being treated as sheets.
                boolean hasRange = state.dsItem.getProperties().containsKey(RangePropertyName);
                // already leaf node
                if (hasRange) {
                    // A leaf gets an empty list at once, with no resource load and no stream
                    // opened.
                    state.handler.invoke(new ArrayList());
                }
                else {
                    // The resource request gets its own RequestContext, filled with a copy of the
                    // caller's context values.
                    RequestContext requestContext = new RequestContext();
                    requestContext.copyFromContext(state.request.getContext());
                    // The request is built from the parent's data source and resource item and
                    // from the request's cache settings.
                    final ProviderResourceRequest resourceRequest =
                        new ProviderResourceRequest(
                            requestContext, null, state.dataSource, state.resourceItem, state.request.getCacheSettings());
                    // On success the callback receives the resource info and a streamable
                    // resource, whose stream is handed to the parser. Errors from the load, the
                    // cache key and every parser call all go to the same error handler.
                    _resourceManager.loadResource(state.context,
                        resourceRequest, new DataLayerResourceSuccessBlock() {
                            public void invoke(ResourceInfo resourceInfo,
                                    NativeStreamableResource streamableResource) {
                            state.resourceInfo = resourceInfo;
                            state.streamableResource = streamableResource;
                            // The download cache key and the request's NotOlderThan limit are
                            // passed to every parser call below.
                            CacheKeyGenerator.getDownloadCacheKey(state.context, state.request.getContext(),
                                state.dataSource, state.resourceItem, new DataLayerStringSuccessBlock() {
                                    public void invoke(String resourceCacheKey) {
                                        state.resourceCacheKey = resourceCacheKey;
                                        // The parser is created only once the cache key is known,
                                        // because every parser call takes the key along with the
                                        // resource info.
                                        state.parser = new ExcelParser();
                                        if (state.hasSheet) {
                                            // range
                                            state.sheetName = (String)state.dsItem.getProperties().getObjectValue(
                                                SheetPropertyName);
                                            // Sheet ranges are listed only when this feature
                                            // setting is true. By default a sheet shows only named
                                            // ranges.
                                            boolean includeSheetRanges = state.context.getSettings()
                                                .getFeatureSettings("ExcelMetadata")
                                                    .getBoolProperty("IncludeSheetRanges", false);
                                            if (includeSheetRanges) {
                                                // Each parser task is attached to the handle already
                                                // returned to the caller.
                                                state.task.addInternalTask(state.parser.getRangesInSheet(
                                                    state.context, state.resourceInfo, state.resourceCacheKey,
                                                    state.request.getCacheSettings().getNotOlderThan(),
                                                    state.streamableResource.getStream(), state.sheetName,
                                                    new DataLayerListSuccessBlock() {
                                                        public void invoke(
                                                                ArrayList obj) {
                                                            state.ranges = obj;
                                                            // Named ranges are requested only after the sheet
                                                            // ranges have arrived. Both lists are then emitted
                                                            // together in one handler call.
                                                            state.task.addInternalTask(state.parser.getNamedRanges(
                                                                state.context, state.resourceInfo, state.resourceCacheKey,
                                                                state.request.getCacheSettings().getNotOlderThan(),
                                                                state.streamableResource.getStream(), state.sheetName,
                                                                new DataLayerListSuccessBlock() {
                                                                    public void invoke(
                                                                            ArrayList namedRanges) {
                                                                        // The stream is finished only in this last callback,
                                                                        // after both parser calls have been made. It is
                                                                        // finished before the cancellation check, so it is
                                                                        // released even when the results are dropped.
                                                                        state.streamableResource.finish();
                                                                        // When the task was cancelled, the results are
                                                                        // dropped and neither handler is called.
                                                                        if (!state.task.getIsCancelled()) {
                                                                            // The sheet ranges come first in the emitted list,
                                                                            // followed by the named ranges.
                                                                            state.handler.invoke(createItemsForRangesAndNamedRanges(
                                                                                state.resourceItem, state.sheetName,
                                                                                state.ranges, namedRanges));
                                                                        }
                                                                    }
                                                                }, state.errorHandler));
                                                        }
                                                    }, state.errorHandler));
                                            }
                                            else {
                                                // Without the setting, only named ranges are parsed,
                                                // and an empty list stands in for the sheet ranges,
                                                // so the result holds named range items only.
                                                state.task.addInternalTask(state.parser.getNamedRanges(
                                                    state.context, state.resourceInfo, state.resourceCacheKey,
                                                    state.request.getCacheSettings().getNotOlderThan(),
                                                    state.streamableResource.getStream(), state.sheetName,
                                                    new DataLayerListSuccessBlock() {
                                                        public void invoke(
                                                                ArrayList obj) {
                                                            // Finished before the cancellation check, as in the
                                                            // other branches.
                                                            state.streamableResource.finish();
                                                            // When the task was cancelled, the list is dropped
                                                            // and neither handler is called.
                                                            if (!state.task.getIsCancelled()) {
                                                                state.handler.invoke(
                                                                    createItemsForRangesAndNamedRanges(
                                                                        state.resourceItem, state.sheetName,
                                                                        new ArrayList(), obj));
                                                            }
                                                        }
                                                    }, state.errorHandler));
                                            }
                                        }
                                        else {
                                            // top-level, no sheet
                                            state.task.addInternalTask(state.parser.getSheetNames(state.context,
                                                state.resourceInfo, state.resourceCacheKey,
                                                state.request.getCacheSettings().getNotOlderThan(),
                                                state.streamableResource.getStream(), new DataLayerListSuccessBlock() {
                                                    // Each entry is cast to String by
                                                    // createItemsForSheets, so the parser's list must
                                                    // hold sheet names as strings.
                                                    public void invoke(ArrayList sheetNames) {
                                                        // The stream is finished before the cancellation
                                                        // check, so it is released even when the result is
                                                        // dropped.
                                                        state.streamableResource.finish();
                                                        if (!state.task.getIsCancelled()) {
                                                            state.handler.invoke(
                                                                createItemsForSheets(state.resourceItem, sheetNames));
                                                        }
                                                    }
                                                }, state.errorHandler));
                                        }
                                    }
                                }, state.errorHandler);
                            }
                        }, state.errorHandler);
                }
            }
        }, state.errorHandler);
        // Returned before any loading or parsing has run. The caller's only result path is the
        // handler or errorHandler passed in.
        return state.task;
    }

    /**
     * True when the content type is one of the three legacy Excel values. Otherwise the file name
     * decides, and that check is case-sensitive: "book.xlsx" and "BOOK.XLS" do not match.
     */
    public static boolean isXls(ResourceInfo resourceInfo) {
        // A null resource info is never treated as xls.
        if (resourceInfo != null) {
            String contentType = resourceInfo.getContentType();
            // Each content type is compared exactly, so a value differing in case or carrying
            // extra parameters does not match here and falls through to the file name test.
            if (contentType != null && (contentType.equals("xls") || contentType.equals("application/vnd.ms-excel") ||
                    contentType.equals("application/vnd.ms-excel.12"))) {
                return true;
            }
            String filename = resourceInfo.getFileName();
            if (filename.endsWith(".xls")) {
                return true;
            }
        }
        return false;
    }

    /**
     * LocationY is the column and LocationX the zero-based row. Rows are printed one-based and the
     * end is inclusive. LocationX 2 with LengthX 3 gives rows 3 through 5, and LocationY 1 with
     * LengthY 2 ends at column index 2.
     */
    private static String getExcelRangeName(ExcelRange range) {
        // The address is the start cell, a colon, then the end cell. The end column is LocationY
        // plus LengthY minus one. The end row is LocationX plus LengthX with no minus one, because
        // the inclusive zero-based end (LocationX plus LengthX minus one) is shifted by one to be
        // one-based.
        return EngineUtility.getExcelColumnName(range.getLocationY()) +
                NativeDataLayerUtility.intToString(range.getLocationX() + 1) +
                ":" +
                EngineUtility.getExcelColumnName(range.getLocationY() + range.getLengthY() - 1) +
                NativeDataLayerUtility.intToString(range.getLocationX() + range.getLengthX());
    }

    /**
     * Builds the children of a sheet. Range ids are the resource id, the sheet name and the
     * address joined by slashes: resource id r1, sheet Data and address X give r1/Data/X. Named
     * range ids are the resource id plus /NamedRange: and the name, without the sheet, so two
     * sheets whose named ranges share a name give items with the same id.
     */
    private ArrayList<MetadataItem> createItemsForRangesAndNamedRanges(
            BaseDataSourceItem resourceItem, String sheetName, ArrayList excelRanges, ArrayList namedRanges) {
        ArrayList<MetadataItem> items = new ArrayList<MetadataItem>();
        // Plain ranges are always added before named ranges.
        int rangeCount = excelRanges.size();
        int namedRangeCount = namedRanges.size();
        for (int r = 0; r < rangeCount; r++) {
            ExcelRange range = (ExcelRange) excelRanges.get(r);
            String rangeName = getExcelRangeName(range);
            // The range's address serves as both the last part of the id and the title.
            DataSourceItem dsItem = createEmptyDataSourceItem(
                        resourceItem, resourceItem.getId() + "/" + sheetName + "/" + rangeName, rangeName);
            // A range item stores both the sheet name and the ExcelRange object. Its Range key is
            // what makes getChildren return an empty list for it.
            dsItem.getProperties().setObjectValue(SheetPropertyName, sheetName);
            dsItem.getProperties().setObjectValue(RangePropertyName, range);
            // Range items are not containers, so they are shown as leaves.
            items.add(createMetadataItem(dsItem, RangesGroupId, RangeMetadataItemType, false));
        }
        for (int n = 0; n < namedRangeCount; n++) {
            // The second list must hold ExcelRangeWithName values, and the first ExcelRange
            // values. Any other type throws ClassCastException.
            ExcelRangeWithName namedRange = (ExcelRangeWithName) namedRanges.get(n);
            DataSourceItem dsItem = createEmptyDataSourceItem(
                    resourceItem, resourceItem.getId() + "/NamedRange:" + namedRange.getName(), namedRange.getName());
            dsItem.setTitle(namedRange.getName());
            // Named range items store only the name under NamedRange and carry neither the Sheet
            // nor the Range property.
            dsItem.getProperties().setObjectValue(NamedRangePropertyName, namedRange.getName());
            MetadataItem item = createMetadataItem(
                    dsItem, NamedRangesGroupId, NamedRangeMetadataItemType, false);
            // The description shows the cell address the named range covers.
            item.setDescription(getExcelRangeName(namedRange.getExcelRange()));
            items.add(item);
        }
        return items;
    }

    /**
     * Builds one container item per sheet. The id is the resource id, a slash and the sheet name:
     * r1 and Sheet1 give r1/Sheet1. An empty list gives an empty result.
     */
    private ArrayList<MetadataItem> createItemsForSheets(BaseDataSourceItem resourceItem, ArrayList sheetNames) {
        ArrayList<MetadataItem> items = new ArrayList<MetadataItem>();
        int sheetCount = sheetNames.size();
        for (int s = 0; s < sheetCount; s++) {
            String sheetName = (String) sheetNames.get(s);
            DataSourceItem dsItem = createEmptyDataSourceItem(
                    resourceItem, resourceItem.getId() + "/" + sheetName, sheetName);
            dsItem.setTitle(sheetName);
            // The Sheet property is what makes a later getChildren on this item list the sheet's
            // ranges instead of the file's sheets.
            dsItem.getProperties().setObjectValue(SheetPropertyName, sheetName);
            // Sheets are containers so they can be expanded. Range and named range items are
            // created as non-containers.
            items.add(createMetadataItem(dsItem, SheetsGroupId, SheetMetadataItemType, true));
        }
        return items;
    }

    /**
     * Every generated child points back to the original resource item and belongs to the Excel
     * data source.
     */
    private static DataSourceItem createEmptyDataSourceItem(
            BaseDataSourceItem resourceItem, String identifier, String title) {
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(identifier);
        dsItem.setTitle(title);
        dsItem.setDataSourceId(ProviderKeys.excelDataSourceKey);
        dsItem.setResourceItem(resourceItem);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);
        return dsItem;
    }

    /**
     * HasData and HasResource mirror the data source item's flags. Items built by
     * createEmptyDataSourceItem are therefore tabular and have no asset.
     */
    private MetadataItem createMetadataItem(BaseDataSourceItem dsItem, String groupId, String itemType, boolean isContainer) {
        MetadataItem metadataItem = new MetadataItem();
        metadataItem.setDataSource(this.getProviderDataSource());
        metadataItem.setDataSourceItem(dsItem);
        metadataItem.setDisplayName(dsItem.getTitle());
        metadataItem.setGroupId(groupId);
        metadataItem.setHasData(dsItem.getHasTabularData());
        metadataItem.setHasResource(dsItem.getHasAsset());
        // The metadata item's id is the same as the data source item's id, so the id patterns
        // built above also identify the tree nodes.
        metadataItem.setId(dsItem.getId());
        metadataItem.setIsContainer(isContainer);
        metadataItem.setItemType(itemType);
        return metadataItem;
    }

    /**
     * Returns the same provider key that getProviderDataSource puts on every data source.
     */
    @Override
    protected String getProviderId() {
        return ProviderKeys.excelProviderKey;
    }
}
