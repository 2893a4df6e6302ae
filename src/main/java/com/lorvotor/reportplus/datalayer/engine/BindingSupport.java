/*
 * Turns a widget's data-spec bindings into filters and data source parameters, reading the current
 * global filter, date filter and global variable selections from the dashboard or widget context.
 * Each binding pairs a source, either a field or a parameter, with a target, either a date global
 * filter, a data-based global filter or a global variable. Field sources become new Field objects
 * carrying a filter built from the target's selection. Parameter sources receive the first
 * selected value of the target. convertBindingToFilter dispatches on the target type to private
 * converters, and convertBindingToFilterForXmla builds the XMLA filter kinds instead; the class
 * keeps no state beyond its static logger.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.BindingSource;
import com.lorvotor.reportplus.dashboardmodel.BindingTarget;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSource;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardGlobalFilterBindingOperatorType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.DataBasedGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DataSetItem;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilterSelectedItem;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariableBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.ParameterBindingSource;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.datalayer.DashboardContext;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;

import java.util.ArrayList;

/**
 *
 * This class contains logic to compute and apply bindings.
 */
public class BindingSupport
{
	/**
	 * Shared by every static method here and assigned once by the static initializer below.
	 */
	private static ILogger _logger;
	
    static
    {
    	_logger = LoggerFactory.getInstance().getLogger("BindingSupport");
    }
   
    public static ArrayList<Field> getBindingFields(WidgetDataRequest widgetRequest)
    {
        return getBindingFields(widgetRequest.getWidget(), widgetRequest.getContext());
    }
    
    /**
     * Returns null when the widget has no bindings, and also when any field-source binding names a
     * field missing from the tabular spec, discarding fields already gathered. Bindings with
     * non-field sources, or whose target yields no filter, are skipped, so an empty list is a
     * possible result. The WidgetContext is handed on where a DashboardContext is expected.
     */
    public static ArrayList<Field> getBindingFields(Widget widget, WidgetContext dashboardContext)
    {
        DataSpecBindings bindingsSpec = widget.getDataSpec().getBindings();
        if (bindingsSpec == null || bindingsSpec.getBindings() == null || bindingsSpec.getBindings().size() == 0)
            return null;
        
        // The cast comes only after the bindings check, so a widget without bindings returns null
        // even when its data spec is not tabular; with bindings, a non-tabular spec throws
        // ClassCastException.
        TabularDataSpec tds = (TabularDataSpec) widget.getDataSpec();
        ArrayList<Binding> bindings = bindingsSpec.getBindings();
        ArrayList<Field> result = new ArrayList<Field>();
        for (Binding binding : bindings)
        {
            BindingSource source = binding.getSource();
            BindingTarget target = binding.getTarget();
            if (!(source instanceof FieldBindingSource))
                continue;

            String fieldName = ((FieldBindingSource)source).getFieldName();

            Field field = DashboardModelUtils.getField(tds.getFields(), fieldName);
            if (field == null)
                return null;

            // The filter is set on a new Field built from the spec's field, not on the spec's
            // field itself.
            Field clonedField = new Field(field);
            
            // The filter kind follows the spec field's data type, while the selection comes from
            // the binding's target and operator.
            Filter filter = convertBindingToFilter(field.getFieldType(), target, binding.getOperator(), dashboardContext);
            if (filter == null)
                continue;

            clonedField.setFilter(filter);
            result.add(clonedField);
        }
        return result;
    }
    
    /**
     * Only the first field-source binding whose field name equals the given field's name is used,
     * and later bindings for the same field are ignored. Returns null when no binding matches or
     * when the matched target yields no filter.
     */
    public static Filter getBindingFilterForField(WidgetDataRequest widgetRequest, Field field)
    {
        Widget widget = widgetRequest.getWidget();
        DataSpecBindings bindingsSpec = widget.getDataSpec().getBindings();
        if (bindingsSpec == null || bindingsSpec.getBindings() == null || bindingsSpec.getBindings().size() == 0)
            return null;

        ArrayList<Binding> bindings = bindingsSpec.getBindings();
        for (Binding binding : bindings)
        {
            BindingSource source = binding.getSource();
            BindingTarget target = binding.getTarget();
            if (!(source instanceof FieldBindingSource))
                continue;

            String fieldName = ((FieldBindingSource)source).getFieldName();
            if (fieldName.equals(field.getFieldName()))
            {
                return convertBindingToFilter(field.getFieldType(), target, binding.getOperator(), widgetRequest.getContext());
            }
        }
        return null;
    }

    /**
     * Applying binding parameters only for dsItem, while for composite must apply to the child
     */
    public static void applyBindingParameters(IDataLayerContext dataLayerContext, WidgetDataRequest widgetRequest, BaseDataSourceItem dsItem)
    {
        // When the item has a resource item, the parameters are read from and written to that
        // resource item instead of dsItem.
        BaseDataSourceItem targetDsItem = dsItem.getResourceItem() != null ? dsItem.getResourceItem() : dsItem;
        // For a composite, the method recurses into the data source item of each tabular data set,
        // skipping non-tabular ones, so the composite item itself never receives parameters.
        if (targetDsItem instanceof CompositeDataSourceItem) {
            // Assumes the data source resolved for dsItem is composite; any other kind throws
            // ClassCastException.
            CompositeDataSource cds = (CompositeDataSource) DashboardModelUtils.getDataSource(
                    dsItem,
                    widgetRequest.getContext());
            for (DataSetItem item : cds.getDataSetItems()) {
                if (item.getDataSpec() instanceof TabularDataSpec) {
                    applyBindingParameters(dataLayerContext, widgetRequest,
                            ((TabularDataSpec)item.getDataSpec()).getDataSourceItem());
                }
            }
        } else {
            Widget widget = widgetRequest.getWidget();
            DataSpecBindings bindingsSpec = widget.getDataSpec().getBindings();
            if (bindingsSpec == null || bindingsSpec.getBindings() == null || bindingsSpec.getBindings().size() == 0)
                return;

            ArrayList<Binding> bindings = bindingsSpec.getBindings();
            // apply bindings to data source item parameters.
            NativeTypedDictionary newParameters = targetDsItem.getParameters() == null ? new NativeTypedDictionary() : targetDsItem.getParameters();
            for (Binding binding : bindings) {
                BindingSource source = binding.getSource();
                BindingTarget target = binding.getTarget();

                if (!(source instanceof ParameterBindingSource)) {
                    continue;
                }
                String parameterName = ((ParameterBindingSource) source).getParameterName();
                if (parameterName == null) {
                    continue;
                }
                // Get values from target object typed
                Object value = getFirstSelectedValue(widgetRequest.getContext(), target, dataLayerContext);
                // Null values are skipped, so a target with no selection leaves any existing
                // parameter of that name untouched.
                if (value != null) {
                    newParameters.setObjectValue(parameterName, value);
                }
            }
            // A freshly created dictionary that stayed empty is not attached; when the existing
            // dictionary was reused, this reassigns the same object.
            if (newParameters.getCount() > 0) {
                _logger.debug("ApplyBindingParameters on dsItem {}", dsItem.getId());
                targetDsItem.setParameters(newParameters);
            }
        }
    }
    
    /**
     * A data-based target always yields an XmlaRegularFilter of selected values, even when the
     * selection is empty, unlike createFilterFromSelectedValues, which returns null on empty. A
     * date target yields a rule-based XmlaDateFilter. Any other target type, including global
     * variable targets, throws a RuntimeException.
     */
    public static Filter convertBindingToFilterForXmla(Binding binding, DashboardContext dashboardContext)
    {
        BindingTarget target = binding.getTarget();
        if (target instanceof DataBasedGlobalFilterBindingTarget)
        {
            if (dashboardContext.getGlobalFiltersContext() == null)
                return null;

            // Null when the target has no global filter id or the context holds no selection for
            // that id.
            ArrayList<GlobalFilterSelectedItem> gfContext = (target.getGlobalFilterId() != null && dashboardContext.getGlobalFiltersContext().containsKey(target.getGlobalFilterId())) 
            		? (ArrayList<GlobalFilterSelectedItem>)dashboardContext.getGlobalFiltersContext().get(target.getGlobalFilterId()) 
            		: null;
            if (gfContext == null)
                return null;

            DataBasedGlobalFilterBindingTarget dataGFTarget = (DataBasedGlobalFilterBindingTarget)target;
            String gfFieldName = dataGFTarget.getGlobalFilterFieldName();
            ArrayList<FilterValue> selectedValues = getFilterValueListFromGlobalFilterSelectedItems(gfFieldName, gfContext);
            
            // Always create a selected values filter.
            XmlaRegularFilter filter = new XmlaRegularFilter();
            filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
            filter.setSelectedValues(selectedValues);
            if (!dataGFTarget.getGlobalFilterFieldName().equals("MEMBER_UNIQUE_NAME"))
            {
                // Values are matched by member caption unless the field is the member unique name.
                filter.setSelectedValuesByMemberCaption(true);
                // The contains flag is set only together with caption matching; for the member
                // unique name both flags keep their defaults.
                filter.setSelectedValuesUsesContainsOperator((binding.getOperator() == DashboardGlobalFilterBindingOperatorType.CONTAINS));
            }
            
            return filter;

        }
        else
        if (target instanceof DateGlobalFilterBindingTarget)
        {
        	// An unknown date filter id is logged as an error and yields null rather than an
        	// exception.
        	DateGlobalFilter dateGlobalFilter = getDateGlobalFilterById(dashboardContext.getDateGlobalFilters(), target.getGlobalFilterId());
            if (dateGlobalFilter == null)
            {
            	_logger.error("When converting a date binding to a filter, the date global filter was null.");
                return null;
            }
            XmlaDateFilter dtFilter = new XmlaDateFilter();
            dtFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);  // This does not use SELECTED_VALUES. 
            // Rule, custom rule, custom date range and include-today flag are copied unchanged
            // from the date global filter, as convertDateBindingToFilter does for the non-XMLA
            // DateTimeFilter.
            dtFilter.setRuleType(dateGlobalFilter.getRuleType());
            dtFilter.setCustomRule(dateGlobalFilter.getCustomRule());
            dtFilter.setCustomDateRange(dateGlobalFilter.getCustomDateRange());
            dtFilter.setIncludeToday(dateGlobalFilter.getIncludeToday());
            return dtFilter;
        }
        else
        {
        	throw new RuntimeException("do not know how to handle the target type " + target);
        }
    }
    
    /**
     * Linear search returning the first filter whose id equals the given id, or null when none
     * does; a null id matches no filter. The list itself must be non-null.
     */
    public static DateGlobalFilter getDateGlobalFilterById(ArrayList<DateGlobalFilter> dateGlobalFilters, String id)
    {
    	DateGlobalFilter retVal = null;
    	
    	for(int i = 0; i < dateGlobalFilters.size() ; i++)
    	{
    		DateGlobalFilter auxFlt = dateGlobalFilters.get(i);
    		
    		if(auxFlt.getId().equals(id))
    		{
    			retVal = auxFlt;
    			
    			break;
    		}
    	}
    	
    	return retVal;
    }
    
    /**
     * Unknown target types return null here, whereas the XMLA variant throws. The field type is
     * not used for date targets, which always produce a DateTimeFilter.
     */
    public static Filter convertBindingToFilter(DashboardDataType fieldType, BindingTarget target, DashboardGlobalFilterBindingOperatorType bindingOperator, DashboardContext dashboardContext)
    {
        if (target instanceof DateGlobalFilterBindingTarget)
        {
        	return convertDateBindingToFilter(dashboardContext.getDateGlobalFilters(), target);
        }
        else if (target instanceof DataBasedGlobalFilterBindingTarget)
        {
            return convertGlobalFilterBindingToFilter(dashboardContext, fieldType, bindingOperator, (DataBasedGlobalFilterBindingTarget)target);
        }
        else if (target instanceof GlobalVariableBindingTarget)
        {
            return convertGlobalVariableBindingToFilter(dashboardContext, fieldType, bindingOperator, 
                    (GlobalVariableBindingTarget)target);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns a rule-based DateTimeFilter copied from the date global filter with the target's id,
     * or null when no filter has that id.
     */
    private static Filter convertDateBindingToFilter(ArrayList<DateGlobalFilter> dateGlobalFilters, BindingTarget target)
    {
    	DateGlobalFilter dateGlobalFilter = getDateGlobalFilterById(dateGlobalFilters, target.getGlobalFilterId());
        if (dateGlobalFilter != null)
        {
            DateTimeFilter dtFilter = new DateTimeFilter();
            dtFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
            dtFilter.setRuleType(dateGlobalFilter.getRuleType());
            dtFilter.setCustomRule(dateGlobalFilter.getCustomRule());
            dtFilter.setCustomDateRange(dateGlobalFilter.getCustomDateRange());
            dtFilter.setIncludeToday(dateGlobalFilter.getIncludeToday());
            return dtFilter;
        }
        return null;
    }
    
    /**
     * Null when there is no global filters context or no selection for the target's id. With
     * CONTAINS on a STRING1 field, only the first selected value's name is used and an empty
     * selection gives null. Otherwise a selected-values filter is built, which is also null when
     * empty. Example: items {Country: France} and {Country: Spain} with field name Country give
     * two values; CONTAINS on STRING1 yields a contains rule on France, and any other case a
     * filter with both values.
     */
    private static Filter convertGlobalFilterBindingToFilter(DashboardContext dashboardContext, DashboardDataType fieldType, DashboardGlobalFilterBindingOperatorType bindingOperator, DataBasedGlobalFilterBindingTarget target)
    {
    	if (dashboardContext.getGlobalFiltersContext() == null)
            return null;

        ArrayList<GlobalFilterSelectedItem> gfContext = (target.getGlobalFilterId() != null && dashboardContext.getGlobalFiltersContext().containsKey(target.getGlobalFilterId())) 
        		? (ArrayList<GlobalFilterSelectedItem>)dashboardContext.getGlobalFiltersContext().get(target.getGlobalFilterId()) 
        		: null;
        if (gfContext == null)
            return null;

        String gfFieldName = target.getGlobalFilterFieldName();
        ArrayList<FilterValue> selectedValues = getFilterValueListFromGlobalFilterSelectedItems(gfFieldName, gfContext);
        
        if (bindingOperator == DashboardGlobalFilterBindingOperatorType.CONTAINS && fieldType == DashboardDataType.STRING1)
        {
            if (selectedValues.size() > 0)
            {
                return createContainsStringFilter(selectedValues.get(0).getName());
            }
        }
        else
        {
            return createFilterFromSelectedValues(fieldType, selectedValues);
        }
        return null;

    }
    
    /**
     * An empty selection means no filter, so the caller skips the binding; the concrete filter
     * class comes from the field type.
     */
    public static Filter createFilterFromSelectedValues(DashboardDataType fieldType, ArrayList<FilterValue> selectedValues)
    {
        if (selectedValues.size() > 0)
        {
            Filter filter = DashboardModelUtils.createDefaultFilterForType(fieldType);
            filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
            filter.setSelectedValues(selectedValues);
            return filter;
        }
        else
        {
            return null;
        }
    }

    /**
     * Computes the filter values that fit in the global filter selected fields and values.
     */
    public static ArrayList<FilterValue> getFilterValueListFromGlobalFilterSelectedItems(String selectedFieldName, ArrayList<GlobalFilterSelectedItem> selectedItems)
    {
        ArrayList<FilterValue> selectedValues = new ArrayList<FilterValue>();
        for (GlobalFilterSelectedItem sv : selectedItems)
        {
        	NativeTypedDictionary values = sv.getFieldValues();
            if (values == null)
                continue;
            Object value = values.getObjectValue(selectedFieldName);
            FilterValue filterValue = DashboardModelUtils.createFilterValue((value == null) ? "" : value.toString(), value);
            selectedValues.add(filterValue);
        }
        return selectedValues;

    }

    /**
     * Null when there is no variables context, the name is absent, or its value is null. CONTAINS
     * on a STRING1 field gives a contains rule on the value's string form. Otherwise the value is
     * appended as the single selected value to the list returned by the default filter's
     * getSelectedValues, so that list must be non-null.
     */
    private static Filter convertGlobalVariableBindingToFilter(DashboardContext dashboardContext, DashboardDataType fieldType, DashboardGlobalFilterBindingOperatorType bindingOperator, GlobalVariableBindingTarget target)
    {
        if (dashboardContext.getGlobalVariablesContext() == null)
            return null;

        String variableName = target.getGlobalVariableName();
        Object gvValue = (dashboardContext.getGlobalVariablesContext().containsKey(variableName))
        		? dashboardContext.getGlobalVariablesContext().get(variableName)
        		: null; 
        
        if (gvValue == null)
            return null;

        if (bindingOperator == DashboardGlobalFilterBindingOperatorType.CONTAINS && fieldType == DashboardDataType.STRING1)
        {
            return createContainsStringFilter(gvValue.toString());
        }
        else
        {
            Filter filter = DashboardModelUtils.createDefaultFilterForType(fieldType);
            filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
            filter.getSelectedValues().add(DashboardModelUtils.createFilterValue(gvValue.toString(), gvValue));
            return filter;
        }
    }

    /**
     * Rule-based string filter using the CONTAINS rule on the given text, shared by the global
     * filter and global variable paths.
     */
    private static Filter createContainsStringFilter(String value)
    {
        StringFilter filter = new StringFilter();
        filter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
        filter.setRuleType(DashboardStringRuleType.CONTAINS);
        filter.setValue(value);
        return filter;
    }
    
    /**
     * Return the first value selected in the binding target.
     * @param widgetContext context holding the global filter and variable selections
     * @param target binding target to read
     * @param dataLayerContext context used to compute date ranges
     * @return the first selected value, or null if there is none
     */
    private static Object getFirstSelectedValue(WidgetContext widgetContext, BindingTarget target, IDataLayerContext dataLayerContext)
    {
        // For a date target, the field name picks the "from" or "to" end of the range computed for
        // the date global filter.
        if (target instanceof DateGlobalFilterBindingTarget)
        {
            String fieldName = ((DateGlobalFilterBindingTarget)target).getGlobalFilterFieldName();
            if (fieldName == null)
            	return null;

            return getDateGlobalFilterSelectedValue(widgetContext.getDateGlobalFilters(), target.getGlobalFilterId(), fieldName, dataLayerContext, widgetContext);
        }
        else
        if (target instanceof DataBasedGlobalFilterBindingTarget)
        {
            // For a data-based target, only the first selected item is consulted, and any further
            // selections are ignored.
            String globalFilterId = ((DataBasedGlobalFilterBindingTarget)target).getGlobalFilterId();
            String fieldName = ((DataBasedGlobalFilterBindingTarget)target).getGlobalFilterFieldName();
            if (globalFilterId == null || fieldName == null)
            	return null;

            if (widgetContext.getGlobalFiltersContext() == null || !widgetContext.getGlobalFiltersContext().containsKey(globalFilterId))
            	return null;

            ArrayList<GlobalFilterSelectedItem> selectedItems = (ArrayList<GlobalFilterSelectedItem>)widgetContext.getGlobalFiltersContext().get(globalFilterId);
            // An empty selection gives null, which leaves the parameter unset in
            // applyBindingParameters.
            if (selectedItems.size() == 0)
            	return null;

            GlobalFilterSelectedItem firstItem = selectedItems.get(0);
            return (firstItem.getFieldValues() != null) ? firstItem.getFieldValues().getObjectValue(fieldName) : null;
        }
        else
        if (target instanceof GlobalVariableBindingTarget)
        {
            String globalVariableName = ((GlobalVariableBindingTarget)target).getGlobalVariableName();
            if (globalVariableName == null)
            	return null;
 
            if (widgetContext.getGlobalVariablesContext() == null || !widgetContext.getGlobalVariablesContext().containsKey(globalVariableName))
            	return null;

            // The variable's value is returned as stored, with no conversion to the parameter's
            // type.
            return widgetContext.getGlobalVariablesContext().get(globalVariableName);
        }
        else
        {
            return null;
        }
    }    
    
    /**
     * The widget context is passed both as the context holding the date filters and as the request
     * context used for the range computation. Field names are matched case-sensitively, so
     * anything other than "from" or "to" yields null, as do an unknown filter id and a null
     * computed range.
     */
    private static Object getDateGlobalFilterSelectedValue(ArrayList<DateGlobalFilter> dateGlobalFilters, String filterId, String fieldName, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
    	DateGlobalFilter dateGlobalFilter = getDateGlobalFilterById(dateGlobalFilters, filterId);
    			
    	if(dateGlobalFilter == null)
    	{
    		return null;
    	}
    	else
    	{
    		DateRange range = FilterUtility.computeDateTimeRange(
					dateGlobalFilter, 
					0, 
					true,
					dataLayerContext,
					requestContext);
    		
    		if (range == null)
            {
                return null;
            }
            else
            if (fieldName.equals("from"))
            {
                return range.getFrom();
            }
            else
            if (fieldName.equals("to"))
            {
                return range.getTo();
            }
            else 
            {
                return null;
            }
    	}
    }    
}
