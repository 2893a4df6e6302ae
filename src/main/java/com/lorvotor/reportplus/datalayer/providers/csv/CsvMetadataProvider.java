/*
 * Describes local CSV files to the metadata layer: it turns a browsed resource into a tabular data
 * source item under one fixed CSV data source, and it publishes the optional settings a CSV item
 * accepts. Items built by getFromResource point back at the original resource item, which is what
 * CsvDataProvider later fetches and parses. The parameter list is fixed and delivered through the
 * context's task executor, not returned directly.
 */
package com.lorvotor.reportplus.datalayer.providers.csv;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.ValueDescriptor;
import com.lorvotor.reportplus.datalayer.engine.util.EncodingUtility;
import com.lorvotor.reportplus.datalayer.providers.BaseFileMetadataProvider;

import java.util.ArrayList;

public class CsvMetadataProvider extends BaseFileMetadataProvider {

    /**
     * Fixed id given to every generated CSV data source and its items, which links items back to
     * this provider.
     */
    public static final String CsvDataSourceId = "__CSV";

    public static final String CsvProviderId = "CSVLOCALFILEPROVIDER";

    @Override
    protected String getProviderId() {
        return CsvProviderId;
    }
    
    /**
     * Builds a new DataSource on each call, with only its id and provider id set.
     */
    public static DataSource getCsvDataSource() {
        DataSource ds = new DataSource();
        ds.setId(CsvDataSourceId);
        ds.setProvider(CsvProviderId);
        return ds;
    }

    /**
     * Turns a browsed resource into an item that can be queried for tabular data.
     */
    @Override
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler) {
        ResourceItemMetadata resourceItemMetadata = request.getResourceItemMetadata();

        // Metadata with no underlying data source item is passed back unchanged.
        if (resourceItemMetadata.getDataSourceItem() == null) {
            return resourceItemMetadata;
        }

        BaseDataSourceItem resourceItem = resourceItemMetadata.getDataSourceItem();
        // The new item reuses the resource's id and title but moves under the CSV data source,
        // keeping the original as its resource item so the data provider can fetch it.
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(resourceItem.getId());
        dsItem.setTitle(resourceItem.getTitle());
        dsItem.setResourceItem(resourceItem);
        dsItem.setDataSourceId(CsvDataSourceId);
        // Marks the item as holding a table and no asset.
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);

        // Display name, item type and icon are copied from the resource metadata, while the data
        // flags are set so the item is treated as data rather than as a resource.
        MetadataItem metadataItem = new MetadataItem();
        metadataItem.setDataSource(getCsvDataSource());
        metadataItem.setDataSourceItem(dsItem);
        metadataItem.setDisplayName(resourceItemMetadata.getDisplayName());
        metadataItem.setHasData(true);
        metadataItem.setHasResource(false);
        metadataItem.setItemType(resourceItemMetadata.getItemType());
        metadataItem.setIconId(resourceItemMetadata.getIconId());

        return metadataItem;
    }

    @Override
    protected String getProviderLocalizedName() {
        // The provider id string doubles as the localization key.
        return NativeDataLayerLocalizeUtil.localize(getProviderId());
    }

    @Override
    public TaskHandle getParameters(final IDataLayerContext context, MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final ArrayList<PropertyDescriptor> parameters = new ArrayList<PropertyDescriptor>();

        PropertyDescriptor parameter = new PropertyDescriptor();
        parameter.setName("DateFormat");
        parameter.setIsRequired(false);
        parameter.setHasDynamicValidValues(false);
        parameter.setType(PropertyDescriptorType.STRING1);
        parameter.setValidValues(getDateFormatValidValues());
        parameters.add(parameter);

        parameter = new PropertyDescriptor();
        parameter.setName("Encoding");
        parameter.setIsRequired(false);
        parameter.setHasDynamicValidValues(false);
        parameter.setType(PropertyDescriptorType.STRING1);
        parameter.setValidValues(EncodingUtility.getValueDescriptorsEncodingTypes());
        parameters.add(parameter);

        parameter = new PropertyDescriptor();
        parameter.setName("Separator");
        parameter.setIsRequired(false);
        parameter.setHasDynamicValidValues(false);
        parameter.setType(PropertyDescriptorType.STRING1);
        parameter.setValidValues(getSeparatorValidValues());
        parameters.add(parameter);

        final DataLayerPropertyDescriptorListSuccessBlock successHandler = handler;
        // The list is ready at once but is still handed over through the task executor, so the
        // handler runs asynchronously and executor failures go to errorHandler.
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                successHandler.invoke(parameters);
            }
        }, errorHandler);

        // A handle built with no block is returned, since there is no work of this method's own to
        // cancel.
        return new TaskHandle();
    }

    /**
     * These are the same four characters that detectCsvSeparator chooses from, and each entry uses
     * the same string for both arguments.
     */
    private static ArrayList<ValueDescriptor> getSeparatorValidValues() {
        ArrayList<ValueDescriptor> result = new ArrayList<ValueDescriptor>();

        result.add(new ValueDescriptor(",", ","));
        result.add(new ValueDescriptor(";", ";"));
        // The tab is spelled out as the word "TAB" so the value is visible, unlike the raw tab
        // character.
        result.add(new ValueDescriptor("TAB", "TAB"));
        result.add(new ValueDescriptor("|", "|"));

        return result;
    }

    /**
     * Thirteen date pattern strings, from date-only forms to forms with time, fractional seconds
     * and zone, each given as the same string for both arguments.
     */
    private static ArrayList<ValueDescriptor> getDateFormatValidValues() {
        ArrayList<ValueDescriptor> result = new ArrayList<ValueDescriptor>();

        result.add(new ValueDescriptor("MM/dd/yyyy", "MM/dd/yyyy"));
        result.add(new ValueDescriptor("dd/MM/yyyy", "dd/MM/yyyy"));
        result.add(new ValueDescriptor("yyyy-MM-dd", "yyyy-MM-dd"));
        result.add(new ValueDescriptor("yyyyMMdd", "yyyyMMdd"));
        result.add(new ValueDescriptor("MM/dd/yyyy HH:mm", "MM/dd/yyyy HH:mm"));
        result.add(new ValueDescriptor("dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm"));
        result.add(new ValueDescriptor("dd-MM-yyyy HH:mm", "dd-MM-yyyy HH:mm"));
        result.add(new ValueDescriptor("yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss Z"));
        result.add(new ValueDescriptor("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
        result.add(new ValueDescriptor("MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy hh:mm:ss a"));
        result.add(new ValueDescriptor("dd-MMM-yyyy hh:mm:ss a", "dd-MMM-yyyy hh:mm:ss a"));
        result.add(new ValueDescriptor("yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss.S"));
        result.add(new ValueDescriptor("yyyy-MM-dd HH:mm:ss.S ZZZZZ", "yyyy-MM-dd HH:mm:ss.S ZZZZZ"));

        return result;
    }
}
