/*
 * Describes a request for the values of one field of a data source, which a search term, filters
 * and sorting can narrow. Every value except the extra selected field names has a private setter
 * and is fixed by the constructor. getSelectedFields derives the selection from the field name and
 * type instead of storing it, building a new list on each call.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;

import java.util.ArrayList;

public class ProviderFieldDataRequest extends ProviderBaseDataRequest{

    private ArrayList<Field> _filters;

    private ArrayList<Field> setFilters(ArrayList<Field> value) {
        return this._filters = value;
    }

    public ArrayList<Field> getFilters() {
        return this._filters;
    }

    private String _fieldName;

    private String setFieldName(String value) {
        return this._fieldName = value;
    }

    public String getFieldName() {
        return this._fieldName;
    }

    /**
     * Starts as __DEFAULT, but the constructor always overwrites it with the type it is passed,
     * even when that type is null.
     */
    private DashboardDataType _fieldType = DashboardDataType.__DEFAULT;

    private DashboardDataType setFieldType(DashboardDataType value) {
        return this._fieldType = value;
    }

    public DashboardDataType getFieldType() {
        return this._fieldType;
    }

    private String _searchTerm;

    private String setSearchTerm(String value) {
        return this._searchTerm = value;
    }

    public String getSearchTerm() {
        return this._searchTerm;
    }

    /**
     * The only value with a public setter that the constructor doesn't set; it stays null until
     * set, and getSelectedFields then returns just the main field.
     */
    private ArrayList<String> _additionalSelectedFields;

    public ArrayList<String> setAdditionalSelectedFields(ArrayList<String> value) {
        return this._additionalSelectedFields = value;
    }

    public ArrayList<String> getAdditionalSelectedFields() {
        return this._additionalSelectedFields;
    }

    /**
     * Whether sorting was asked for, taken from the constructor's sortEnabled argument.
     */
    private boolean _sort;

    private boolean setSort(boolean value) {
        return this._sort = value;
    }

    public boolean getSort() {
        return this._sort;
    }

    private ArrayList<Field> _dataSpecFields;

    private ArrayList<Field> setDataSpecFields(ArrayList<Field> value) {
        return this._dataSpecFields = value;
    }

    public ArrayList<Field> getDataSpecFields() {
        return this._dataSpecFields;
    }

    private ArrayList<AdditionalTable> _additionalTables;

    private ArrayList<AdditionalTable> setAdditionalTables(ArrayList<AdditionalTable> value) {
        return this._additionalTables = value;
    }

    public ArrayList<AdditionalTable> getAdditionalTables() {
        return this._additionalTables;
    }

    public ProviderFieldDataRequest(RequestContext ctx,
                               String widgetId,
                               BaseDataSource ds,
                               BaseDataSourceItem dsItem,
                               RequestCacheSettings cacheConfig,
                               ArrayList<Field> providerFilters,
                               String field,
                               DashboardDataType fieldDataType,
                               String search,
                               boolean sortEnabled,
                               ArrayList<Field> dataSpecFields,
                               ArrayList<AdditionalTable> additionalTables)
    {
        super(ctx,widgetId,ds,dsItem,cacheConfig);
        this.setFieldName(field);
        this.setFieldType(fieldDataType);
        this.setSearchTerm(search);
        this.setFilters(providerFilters);
        this.setSort(sortEnabled);
        this.setDataSpecFields(dataSpecFields);
        this.setAdditionalTables(additionalTables);
    }

    /**
     * For example, field "Sales" with additional names "Region" and "Year" gives three fields.
     * "Sales" has the request's field type, while "Region" and "Year" are both typed STRING1
     * whatever their real type. Changes to the returned list don't affect the request.
     */
    public ArrayList<Field> getSelectedFields(){
        // The main field first, then the additional fields typed as strings.
        ArrayList<Field> selected = new ArrayList<Field>();
        selected.add( new Field(getFieldName(),getFieldType()) );
        if (getAdditionalSelectedFields()!=null){
            // The index loop keeps the additional names in their stored order after the main
            // field.
            for (int i = 0; i< getAdditionalSelectedFields().size(); i++) {
                selected.add(new Field(getAdditionalSelectedFields().get(i), DashboardDataType.STRING1));
            }
        }
        return selected;
    }








}
