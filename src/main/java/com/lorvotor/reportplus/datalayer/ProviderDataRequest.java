/*
 * Carries what a provider needs to fetch data for a widget: the selected fields, the filters, the
 * calculated data spec fields and any additional tables. These sit on top of the data source, item
 * and widget ID kept by the parent. The constructor stores the four lists as given. The cache key
 * and the summarization are left null and must be set through their public setters when needed.
 * Each setter returns the value it stored.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;

import java.util.ArrayList;

public class ProviderDataRequest extends ProviderBaseDataRequest {

    /**
     * The selected fields of the request.
     */
    private ArrayList<Field> _selectedFields;

    public ArrayList<Field> setSelectedFields(ArrayList<Field> value) {
        return this._selectedFields = value;
    }

    public ArrayList<Field> getSelectedFields() {
        return this._selectedFields;
    }

    /**
     * The filter fields of the request.
     */
    private ArrayList<Field> _filters;

    public ArrayList<Field> setFilters(ArrayList<Field> value) {
        return this._filters = value;
    }

    public ArrayList<Field> getFilters() {
        return this._filters;
    }

    /**
     * Null after construction; only setCacheKey assigns it.
     */
    private String _cacheKey;

    public String setCacheKey(String value) {
        return this._cacheKey = value;
    }

    public String getCacheKey() {
        return this._cacheKey;
    }

    /**
     * Null after construction; only setSummarization assigns it.
     */
    private SummarizationSpec _summarization;

    public SummarizationSpec setSummarization(SummarizationSpec value) {
        return this._summarization = value;
    }

    public SummarizationSpec getSummarization() {
        return this._summarization;
    }

    /**
     * Calculated fields for the data source.
     */
    private ArrayList<Field> _dataSpecFields;

    public ArrayList<Field> setDataSpecFields(ArrayList<Field> value) {
        return this._dataSpecFields = value;
    }

    public ArrayList<Field> getDataSpecFields() {
        return this._dataSpecFields;
    }

    private ArrayList<AdditionalTable> _additionalTables;

    public ArrayList<AdditionalTable> setAdditionalTables(ArrayList<AdditionalTable> value) {
        return this._additionalTables = value;
    }

    public ArrayList<AdditionalTable> getAdditionalTables() {
        return this._additionalTables;
    }

    public ProviderDataRequest(RequestContext ctx,
                               String widgetId,
                               BaseDataSource ds,
                               BaseDataSourceItem dsItem,
                               RequestCacheSettings cacheConfig,
                               ArrayList<Field> selectedFieldList,
                               ArrayList<Field> filterList,
                               ArrayList<Field> dataSpecFields,
                               ArrayList<AdditionalTable> additionalTables ) {
        // The parent call runs first and stores the context, cache settings, data source, item and
        // widget ID before the lists here are assigned.
        super(ctx,
                widgetId,
                ds,
                dsItem,
                cacheConfig);
        // The lists are stored as references, so later changes a caller makes to them show through
        // this request.
        this.setSelectedFields(selectedFieldList);
        this.setFilters(filterList);
        this.setDataSpecFields(dataSpecFields);
        this.setAdditionalTables(additionalTables);
    }

}
