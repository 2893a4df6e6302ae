/*
 * Builds a tabular data spec from a widget's XMLA data spec and delivers it through a callback.
 * getTabularDataSpecForRequest gathers every dimension element from the filters, data filters,
 * rows, columns and an optional quick-filter element into fields. It then builds the summarization
 * rows, columns, quick filters and value fields from those fields and the measures.
 * ensureBindingRequiredFields then adds a plain field for each binding source name the spec still
 * lacks. After that, the success callback copies any date range into the cloned data source item's
 * parameters and hands the finished spec to the caller's handler.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaMember;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaStringFilterRule;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.QuickFilterDataRequest;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaUtils;
import com.lorvotor.reportplus.datalayer.providers.googleanalytics.XmlaGaDataService;

import java.util.ArrayList;

public class XmlaToTabularDataSpecConverter implements IXmlaToTabularDataSpecConverter
{
	 /**
	  * Holds the per-request values that the anonymous success callback in
	  * getTabularDataSpecForRequest reads. Every field is set before that callback can run.
	  */
	 class GetTabularDataSpecForRequestState
    {
         IDataLayerContext context;
         WidgetDataRequest request;
         String dateFieldName;
         DataLayerObjectSuccessBlock handler;
         XmlaDataSpec dataSpec;
         BaseDataSourceItem dsItem;
         TabularDataSpec tabularSpec;
        
    }
    
	/**
	 * The result is not returned but passed to handler once binding-required fields are ensured.
	 * The TaskHandle comes from ensureBindingRequiredFields, and errorHandler is only forwarded
	 * there.
	 */
	public TaskHandle getTabularDataSpecForRequest(IDataLayerContext context, WidgetDataRequest request, final String dateFieldName, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		GetTabularDataSpecForRequestState state = new GetTabularDataSpecForRequestState();
        state.context=context;
        state.request= request;
        state.dateFieldName= dateFieldName;
        state.handler= handler;
		// The cast throws ClassCastException if the widget's data spec is not an XmlaDataSpec.
		state.dataSpec = (XmlaDataSpec)state.request.getWidget().getDataSpec();
        // The tabular spec uses the object returned by clone(), not the widget's own item. The
        // grand-totals property and the date parameters below are written to this clone.
        state.dsItem = (BaseDataSourceItem)((IDashboardModelObject)state.dataSpec.getDataSourceItem()).clone();
        state.tabularSpec = new TabularDataSpec();
        state.tabularSpec.setDataSourceItem(state.dsItem);
        // These bindings are what getMissingFieldsFromBindingSources later scans for field names
        // that the spec does not yet define.
        state.tabularSpec.setBindings(state.dataSpec.getBindings());
                    
        // The grand-totals flag is stored as a data source property only when totals are not
        // optional.
        if (!state.dataSpec.getOptionalTotals()) {
            state.dsItem.getProperties().setBoolValue("ShowGrandTotals", state.dataSpec.getShowGrandTotals());
        }
        XmlaDimensionElement xmlaQuickFilter = null;
        
        // Only a QuickFilterDataRequest carries an extra element. For any other request it stays
        // null and the quick-filter steps below are skipped.
        if (state.request instanceof QuickFilterDataRequest) {
            xmlaQuickFilter = ((QuickFilterDataRequest)state.request).getXmlaQuickFilter();
        }
                                
        // Order matters: filters, data filters, rows, columns, then the quick-filter element. The
        // first element with a given unique name decides that field's label, type, sorting and
        // filter.
        ArrayList<XmlaDimensionElement> allFields = new ArrayList<XmlaDimensionElement>();
        XmlaUtils.addAllFields(allFields, state.dataSpec.getFilters());
        XmlaUtils.addAllFields(allFields, state.dataSpec.getDataFilters());
        XmlaUtils.addAllFields(allFields, state.dataSpec.getRows());
        XmlaUtils.addAllFields(allFields, state.dataSpec.getColumns());
        if (xmlaQuickFilter != null)
        {
            allFields.add(xmlaQuickFilter);
        }
                
        SummarizationSpec summarization = new SummarizationSpec();
        // The row setter's result is fed to the column setter, so both hide flags are chained off
        // the negated showGrandTotals value.
        summarization.setHideGrandTotalCol(summarization.setHideGrandTotalRow(!state.dataSpec.getShowGrandTotals()));
        summarization.setKeepOriginalNameForAggregatedFields(true);
        summarization.setOptionalTotals(state.dataSpec.getOptionalTotals());
                            
        state.tabularSpec.setSummarizationSpec(summarization);

        // Removes duplicates by unique name. For example, a dimension present in both filters and
        // rows yields one field, converted from its filter entry because filters come first.
        for (XmlaDimensionElement de : allFields )
        {
            if (DashboardModelUtils.getField(state.tabularSpec.getFields(), de.getUniqueName()) == null)
            {
                state.tabularSpec.getFields().add(createField(de));
            }
        }
                    
        // This must run after the field loop, because createSummarizationDimensionField looks up
        // the already-added field by unique name.
        for (XmlaDimensionElement de : state.dataSpec.getRows() )
        {
            summarization.getRows().add(createSummarizationDimensionField(state.tabularSpec, de));
        }
                    
        for (XmlaDimensionElement de : state.dataSpec.getColumns() )
        {
            summarization.getColumns().add(createSummarizationDimensionField(state.tabularSpec, de));
        }
                    
        // Each top-level filter element becomes a quick filter. Data filters get a field but no
        // quick filter.
        for (XmlaDimensionElement de : state.dataSpec.getFilters() )
        {
            addQuickFilter(state.tabularSpec, de);
        }

        // The quick-filter element is registered as a quick filter and also appended as a
        // summarization row after the spec's own rows.
        if (xmlaQuickFilter != null)
        {
            addQuickFilter(state.tabularSpec, xmlaQuickFilter);
            summarization.getRows().add(createSummarizationDimensionField(state.tabularSpec, xmlaQuickFilter));
        }
                   
        // Measures skip the duplicate check used for dimensions. Each one always adds a NUMBER
        // field plus a value field that carries the measure's formatting, visibility, calculation
        // expression and sorting.
        for (XmlaMeasure m : state.dataSpec.getMeasures() )
        {
            Field field = new Field();
            field.setFieldName(m.getUniqueName());
            field.setFieldLabel(m.getDisplayCaption());
            field.setFieldType(DashboardDataType.NUMBER);
            field.setProperties(CloneUtils.cloneDictionary(m.getProperties()));
            state.tabularSpec.getFields().add(field);
            SummarizationValueField svf = DashboardModelUtils.createSummarizationValueField(field);
            svf.setFormatting(m.getFormatting());
            svf.setConditionalFormatting(m.getConditionalFormatting());
            svf.setIsHidden(m.getIsHidden());
            svf.setIsCalculated(m.getIsCalculated());
            svf.setExpression(m.getExpression());
            svf.setSorting(m.getSorting());
            summarization.getValues().add(svf); 
        }

        // The callback runs only after missing binding fields have been appended. If a date filter
        // is found, its range is copied into the cloned item's parameters before handler receives
        // the spec.
        return ensureBindingRequiredFields(state.context, state.request, state.tabularSpec, new DataLayerSuccessBlock() { 
            public void invoke() {
                XmlaDateFilter dateFilter = XmlaGaDataService.getDateFilter(state.dataSpec, state.tabularSpec, state.request, state.dateFieldName);
                if (dateFilter != null)
                    XmlaGaDataService.copyDateRange(dateFilter, state.dsItem.getParameters(), state.context, state.request.getContext());

                state.handler.invoke(state.tabularSpec);
            }
        }, errorHandler);
		
	}

    /**
     * Returns null when there is no XMLA filter, when the filter class does not match the
     * dimension type, or when a rule filter's rule is not a string rule. A null result leaves the
     * created field without a filter.
     */
    private Filter convertXmlaFilter(XmlaDimensionElement de)
    {
        XmlaFilter xmlaFilter = de.getXmlaFilter();
        Filter filter = xmlaFilter == null ? null : xmlaFilter.getFilter();
        if (filter == null)
            return null;

        if (filter instanceof XmlaRegularFilter && de.getDimensionType() == DashboardXmlaDimensionEnumType.REGULAR)
        {
            XmlaRegularFilter rFilter = (XmlaRegularFilter)filter;
            StringFilter newFilter = new StringFilter();
            newFilter.setFilterType(rFilter.getFilterType());
            // Only the rule-based and selected-values cases copy data. For any other filter type,
            // the StringFilter carries just the filter type.
            if (rFilter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
            {
                if (rFilter.getFilterRule() instanceof XmlaStringFilterRule)
                {
                    XmlaStringFilterRule strRule = (XmlaStringFilterRule)rFilter.getFilterRule();
                    newFilter.setRuleType(strRule.getRuleType());
                    newFilter.setValue(strRule.getValue());
                }
                else
                    return null;    
            }
            else if (rFilter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES)
            {
                newFilter.setSelectedValues(rFilter.getSelectedValues());
            }
            return newFilter;
        }
        else if (filter instanceof XmlaDateFilter && de.getDimensionType() == DashboardXmlaDimensionEnumType.DATE)
        {
            XmlaDateFilter dFilter = (XmlaDateFilter)filter;
            DateTimeFilter newFilter = new DateTimeFilter();
            newFilter.setRuleType(dFilter.getRuleType());
            newFilter.setCustomDateRange(dFilter.getCustomDateRange());
            newFilter.setFilterType(dFilter.getFilterType());
                    
            return newFilter;
        }
        return null;
    }

    /**
     * The label prefers the user caption and falls back to the caption when the user caption is
     * null or empty. Date dimensions become DATE fields and all others STRING1.
     */
    private Field createField(XmlaDimensionElement de)
    {
        Field field = new Field();
        field.setFieldName(de.getUniqueName());
        field.setFieldLabel(StringHelper.isNullOrEmpty(de.getUserCaption()) ? de.getCaption() : de.getUserCaption());
        field.setFieldType(de.getDimensionType() == DashboardXmlaDimensionEnumType.DATE ? DashboardDataType.DATE : DashboardDataType.STRING1);
        field.setSorting(de.getSorting());
        field.setFilter(convertXmlaFilter(de));
        field.setProperties(CloneUtils.cloneDictionary(de.getProperties()));
        return field;
    }

    /**
     * Expects a field with the element's unique name to already be in tabularSpec, since its
     * settings may be changed below.
     */
    private SummarizationDimensionField createSummarizationDimensionField(TabularDataSpec tabularSpec, XmlaDimensionElement de)
    {
        Field tabularField = DashboardModelUtils.getField(tabularSpec.getFields(), de.getUniqueName());
        SummarizationDimensionField sf = DashboardModelUtils.createSummarizationField(tabularField);
        if (de.getExpandedItems() != null && de.getExpandedItems().size() > 0)
        {
            sf.getExpandedItems().addAll(de.getExpandedItems());
        }
        // Drill-down members are stored by unique name only.
        if (de.getDrillDownMembers() != null && de.getDrillDownMembers().size() > 0)
        {
            for (XmlaMember dm : de.getDrillDownMembers() )
            {
                sf.getDrillDownElements().add(dm.getUniqueName());
            }
        }
        if (sf instanceof SummarizationDateField)
        {
            ((SummarizationDateField)sf).setDateAggregationType(de.getDateAggregationType());
            // Any settings of another type are replaced, so the cast on the next line cannot fail.
            if (!(tabularField.getSettings() instanceof DateTimeFieldSettings))
            {
                tabularField.setSettings(new DateTimeFieldSettings());
            }
            ((DateTimeFieldSettings) tabularField.getSettings()).setDateFiscalYearStartMonth(de.getDateFiscalYearStartMonth());
        }
        return sf;
    }

    private void addQuickFilter(TabularDataSpec tabularSpec, XmlaDimensionElement de)
    {
        QuickFilter qf = new QuickFilter();
        qf.setFieldName(de.getUniqueName());
        // Without an XMLA filter, the quick filter is not dynamic.
        qf.setIsDynamic(de.getXmlaFilter() != null && de.getXmlaFilter().getIsDynamic());
        tabularSpec.getQuickFilters().add(qf);
    }

    /**
     * In this class both paths call handler before returning a new TaskHandle. An override of
     * createAndAddFieldsToSpec decides the timing when fields are missing.
     */
    private TaskHandle ensureBindingRequiredFields(IDataLayerContext context, WidgetDataRequest request, TabularDataSpec spec, final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Raw list of the strings "true" or "false", aligned by index with the returned
        // missing-field names. The name at index i is a date binding when entry i is "true".
        ArrayList missingFieldsWithDateType = new ArrayList();
        ArrayList<String> missingFields = getMissingFieldsFromBindingSources(spec, missingFieldsWithDateType);

        if (missingFields != null && missingFields.size() > 0)
        {
            return createAndAddFieldsToSpec(context, request, missingFields, spec, missingFieldsWithDateType, handler, errorHandler);
        }
        else
        {
            handler.invoke();
            return new TaskHandle();
        }
    }

    /**
     * Returns null when the spec has no bindings. Otherwise it returns the distinct field names
     * from field binding sources that are not already spec fields, in binding order. Example:
     * bindings on an existing field, then "ga:date" twice, give ["ga:date"] and one flag entry.
     */
    private ArrayList<String> getMissingFieldsFromBindingSources(TabularDataSpec spec, ArrayList missingFieldsWithDateType)
    {
        ArrayList<String> missingFields = new ArrayList<String>();
        ArrayList<Field> fields = spec.getFields();
        DataSpecBindings bindings = spec.getBindings();
        ArrayList<Binding> bindingList = bindings == null ? null : bindings.getBindings();
        if (bindingList == null || bindingList.size() == 0)
            return null;

        for (Binding b : bindingList)  {
            if (b.getSource() instanceof FieldBindingSource) {
                String fieldName = ((FieldBindingSource)b.getSource()).getFieldName();
                // The duplicate check keeps the flag list the same length as the name list. Only
                // the first binding seen for a name decides its flag.
                if (DashboardModelUtils.getField(fields, fieldName) == null &&
                        !listContainsValue(missingFields, fieldName)) {
                  missingFields.add(fieldName);
                  // A date global-filter target marks the field as a date even if its name is not
                  // one of the special date names.
                  if (b.getTarget() instanceof DateGlobalFilterBindingTarget) {
                      missingFieldsWithDateType.add("true");
                  }
                  else {
                      missingFieldsWithDateType.add("false");
                  }

                }
            }
        }
        return missingFields;
    }

    /**
     * Linear scan with equals. Elements must be non-null, since equals is called on each element.
     */
    private boolean listContainsValue(ArrayList<String> list, String value) {
        for (int i=0; i<list.size(); i++) {
            if (list.get(i).equals(value))
                return true;
        }

        return false;
    }

    /**
     * Relies on missingFieldsWithDateType having at least as many entries as missingFields. Index
     * i walks both lists in step.
     */
    protected TaskHandle createAndAddFieldsToSpec(IDataLayerContext context, WidgetDataRequest request, ArrayList<String> missingFields, TabularDataSpec spec, ArrayList missingFieldsWithDateType,  final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        int i = 0;
        for (String fieldName : missingFields) {
            spec.getFields().add(createFieldWithName(fieldName, "true".equals((String)missingFieldsWithDateType.get(i))));
            i++;
        }

        handler.invoke();

        return new TaskHandle();
    }

    /**
     * The field gets only a name and a type. It is DATE when the name is one of the special date
     * columns or the binding flag is set, otherwise STRING1.
     */
    protected Field createFieldWithName(String fieldName, boolean isDateBindingType) {
        Field field = new Field();
        field.setFieldType(isDateColumnName(fieldName) || isDateBindingType ? DashboardDataType.DATE : DashboardDataType.STRING1);
        field.setFieldName(fieldName);
        return field;
    }

    /**
     * Exact, case-sensitive match against the two names. columnName must be non-null.
     */
    private boolean isDateColumnName(String columnName) {
        // special columns for Google Analytics
        return columnName.equals("ga:date") || columnName.equals("ga:dateHourMinute");
    }
}
