/*
 * Converts an XMLA widget data spec into a tabular data spec with a summarization (pivot) spec and
 * hands the result to a callback. getTabularDataSpecForRequest works on a clone of the data source
 * item and builds one Field per distinct dimension element. It then fills the summarization rows,
 * columns and values and adds quick filters. ensureBindingRequiredFields then adds bare fields for
 * binding sources that are not yet in the spec. In the code shown, the success block runs on the
 * calling thread before a new TaskHandle is returned, and it copies any date range into the cloned
 * item's parameters before passing the finished spec to the handler.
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

import java.util.ArrayList;

public class XmlaToTabularDataSpecConverter implements IXmlaToTabularDataSpecConverter
{	
	public TaskHandle getTabularDataSpecForRequest(final IDataLayerContext context, final WidgetDataRequest request, final String dateFieldName, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final XmlaDataSpec dataSpec = (XmlaDataSpec)request.getWidget().getDataSpec();
		
		//we can change the item during the query, so we need to clone it
		final BaseDataSourceItem dsItem = (BaseDataSourceItem)((IDashboardModelObject)dataSpec.getDataSourceItem()).clone();
		
		final TabularDataSpec tabularSpec = new TabularDataSpec();
		tabularSpec.setDataSourceItem(dsItem);
		tabularSpec.setBindings(dataSpec.getBindings());
		
		// The grand-totals flag is written into the cloned item's properties only when totals are
		// not optional; with optional totals the summarization spec carries the choice instead.
		if (!dataSpec.getOptionalTotals())
		{
			dsItem.getProperties().setBoolValue("ShowGrandTotals", dataSpec.getShowGrandTotals());
		}
		
		XmlaDimensionElement xmlaQuickFilter = null;
		
		if (request instanceof QuickFilterDataRequest)
		{
			xmlaQuickFilter = ((QuickFilterDataRequest)request).getXmlaQuickFilter();
		}
		
		// Collection order matters: filters, data filters, rows, columns, then the quick filter.
		// The dedupe loop below keeps the first element seen for each unique name, so a dimension
		// present in both filters and rows gets its label, sorting and filter from the filters
		// entry.
		final ArrayList<XmlaDimensionElement> allFields = new ArrayList<XmlaDimensionElement>();
		XmlaUtils.addAllFields(allFields, dataSpec.getFilters());
		XmlaUtils.addAllFields(allFields, dataSpec.getDataFilters());
		XmlaUtils.addAllFields(allFields, dataSpec.getRows());
		XmlaUtils.addAllFields(allFields, dataSpec.getColumns());			
		
		if (xmlaQuickFilter != null)
		{
			allFields.add(xmlaQuickFilter);
		}
		
		SummarizationSpec summarization = new SummarizationSpec();
		// The hide-row setter's return value is passed straight on as the hide-column value, so
		// the row and column totals are driven by one negated flag.
		summarization.setHideGrandTotalCol(summarization.setHideGrandTotalRow(!dataSpec.getShowGrandTotals()));
		
		summarization.setKeepOriginalNameForAggregatedFields(true);
		summarization.setOptionalTotals(dataSpec.getOptionalTotals());
		
		tabularSpec.setSummarizationSpec(summarization);					
		
		for (final XmlaDimensionElement de : allFields)
		{
			if (DashboardModelUtils.getField(tabularSpec.getFields(), de.getUniqueName()) == null)
			{
				tabularSpec.getFields().add(createField(de));
			}
		}
		
		// createSummarizationDimensionField looks fields up by unique name, so it depends on the
		// loop above having already added every row, column and quick-filter element.
		for(final XmlaDimensionElement de : dataSpec.getRows())
		{
			summarization.getRows().add(createSummarizationDimensionField(tabularSpec, de));
		}
		
		for(final XmlaDimensionElement de : dataSpec.getColumns())
		{
			summarization.getColumns().add(createSummarizationDimensionField(tabularSpec, de));						
		}			
		
		for (final XmlaDimensionElement de : dataSpec.getFilters())
		{
			addQuickFilter(tabularSpec, de);
		}
		
		// The request's quick-filter dimension is both registered as a quick filter and appended
		// as the last row dimension, after the widget's own rows.
		if (xmlaQuickFilter != null)
		{
			addQuickFilter(tabularSpec, xmlaQuickFilter);
			summarization.getRows().add(createSummarizationDimensionField(tabularSpec, xmlaQuickFilter));
		}
		
		final TabularDataSpec finalSpec = tabularSpec;
		
		// Measures are not deduplicated; each becomes a NUMBER field plus one value field, with
		// formatting, visibility, calculation expression and sorting carried over.
		for(final XmlaMeasure m : dataSpec.getMeasures())
		{
			final Field field = new Field();
			
			field.setFieldName(m.getUniqueName());
			field.setFieldLabel(m.getDisplayCaption());
			field.setFieldType(DashboardDataType.NUMBER);
			field.setProperties(CloneUtils.cloneDictionary(m.getProperties()));
			
			finalSpec.getFields().add(field);
			
			SummarizationValueField svf = DashboardModelUtils.createSummarizationValueField(field);
			svf.setFormatting(m.getFormatting());
			svf.setConditionalFormatting(m.getConditionalFormatting());
			svf.setIsHidden(m.getIsHidden());   
			svf.setIsCalculated(m.getIsCalculated());
			svf.setExpression(m.getExpression());
			svf.setSorting(m.getSorting());
			
			summarization.getValues().add(svf);
		}			
		
		// Date filter lookup and range copying are deferred into the success block so they run
		// only after any missing binding fields have been added to finalSpec.
		return ensureBindingRequiredFields(context, request, finalSpec,
				new DataLayerSuccessBlock()
					{				
						public void invoke()
						{
							XmlaDateFilter dateFilter = XmlaPretenderUtils.getDateFilter(dataSpec, finalSpec, request, dateFieldName);
							
							if (dateFilter != null)
							{
								XmlaPretenderUtils.copyDateRange(dateFilter, dsItem.getParameters(), context, request.getContext());									
							}				
							
							handler.invoke(finalSpec);
						}					
					}, errorHandler);
	}
	
	private Filter convertXmlaFilter(final XmlaDimensionElement de)
	{
		final XmlaFilter xmlaFilter = de.getXmlaFilter();
		final Filter filter = (xmlaFilter == null) ? null : xmlaFilter.getFilter();
		
		if (filter == null)
		{
			return null;
		}
		
		// A regular filter is converted only on a REGULAR dimension. A rule filter whose rule is
		// not an XmlaStringFilterRule yields no filter at all. Filter types other than rule or
		// selected values keep only their type.
		if (filter instanceof XmlaRegularFilter && de.getDimensionType() == DashboardXmlaDimensionEnumType.REGULAR)
		{
			final XmlaRegularFilter rFilter = (XmlaRegularFilter)filter;
			final StringFilter newFilter = new StringFilter();
			newFilter.setFilterType(rFilter.getFilterType());
			
			if (rFilter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
			{
				if (!(rFilter.getFilterRule() instanceof XmlaStringFilterRule))
				{
					return null;
				}
				
				final XmlaStringFilterRule strRule = (XmlaStringFilterRule)rFilter.getFilterRule();
				newFilter.setRuleType(strRule.getRuleType());
				newFilter.setValue(strRule.getValue());
			}
			
			else if (rFilter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES)
			{
				newFilter.setSelectedValues(rFilter.getSelectedValues());
			}
			
			return newFilter;
		}
		
		// A date filter is converted only on a DATE dimension; any other pairing of filter class
		// and dimension type falls through to null.
		if (filter instanceof XmlaDateFilter && de.getDimensionType() == DashboardXmlaDimensionEnumType.DATE)
		{
			final XmlaDateFilter dFilter = (XmlaDateFilter)filter;
			final DateTimeFilter newFilter = new DateTimeFilter();
			newFilter.setRuleType(dFilter.getRuleType());
			newFilter.setCustomRule(dFilter.getCustomRule());
			newFilter.setCustomDateRange(dFilter.getCustomDateRange());
			newFilter.setFilterType(dFilter.getFilterType());
			return newFilter;
		}
		
		return null;
	}
	
	private Field createField(XmlaDimensionElement de)
	{
		Field field = new Field();
		
		field.setFieldName(de.getUniqueName());
		// The user caption wins unless it is null or empty; for example, user caption "" and
		// caption "Year" gives the label "Year".
		field.setFieldLabel((StringHelper.isNullOrEmpty(de.getUserCaption())) ? de.getCaption() : de.getUserCaption());
		field.setFieldType( (de.getDimensionType() == DashboardXmlaDimensionEnumType.DATE) ? DashboardDataType.DATE : DashboardDataType.STRING1);
		field.setSorting(de.getSorting());
		field.setFilter(convertXmlaFilter(de));
		field.setProperties(CloneUtils.cloneDictionary(de.getProperties()));
		
		return field;
	}
	
	/**
	 * The returned field's concrete type comes from DashboardModelUtils; the date branch below
	 * relies on it being a SummarizationDateField for date fields.
	 */
	private static SummarizationDimensionField createSummarizationDimensionField(TabularDataSpec tabularSpec,
																				XmlaDimensionElement de) {
		Field tabularField = DashboardModelUtils.getField(tabularSpec.getFields(), de.getUniqueName());
		SummarizationDimensionField sf = DashboardModelUtils.createSummarizationField(tabularField);
		
		// Drill-down members are stored by unique name only, in their original order.
		if (de.getDrillDownMembers() != null && de.getDrillDownMembers().size() > 0)
		{				
			for (XmlaMember dm : de.getDrillDownMembers())
			{
				sf.getDrillDownElements().add(dm.getUniqueName());
			}				
		}
		
		// Date settings are written onto the shared tabular Field, so if the same date element is
		// used in both rows and columns the later call sets the fiscal start month. Existing
		// settings of another type are replaced.
		if (sf instanceof SummarizationDateField) {
			((SummarizationDateField)sf).setDateAggregationType(de.getDateAggregationType());
			if (!(tabularField.getSettings() instanceof DateTimeFieldSettings))
			{
				tabularField.setSettings(new DateTimeFieldSettings());
			}
			((DateTimeFieldSettings)(tabularField.getSettings())).setDateFiscalYearStartMonth(de.getDateFiscalYearStartMonth());
		}
		
		return sf;
	}
	
	private void addQuickFilter(TabularDataSpec tabularSpec, XmlaDimensionElement de) 
	{
		QuickFilter qf = new QuickFilter();
		qf.setFieldName(de.getUniqueName());
		// A quick filter is dynamic only when the element has an XMLA filter whose dynamic flag is
		// true; a missing filter gives false.
		qf.setIsDynamic( (de.getXmlaFilter() != null && de.getXmlaFilter().getIsDynamic() == true));
		tabularSpec.getQuickFilters().add(qf);				
	}
	
	private TaskHandle ensureBindingRequiredFields(final IDataLayerContext context, final WidgetDataRequest request, final TabularDataSpec spec, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) 
	{
		// This list runs parallel to the returned list of names: entry i is the string "true" or
		// "false" telling whether missing field i came from a date global filter binding.
		final ArrayList missingFieldsWithDateType = new ArrayList();
		final ArrayList<String> missingFields = getMissingFieldsFromBindingSources(spec, missingFieldsWithDateType);
		// A null result (no bindings) and an empty result (all bound fields already present) both
		// go straight to the handler.
		if ((missingFields != null) && (missingFields.size() > 0))
		{
			return createAndAddFieldsToSpec(context, request, missingFields, spec, missingFieldsWithDateType, handler, errorHandler);
		}
		handler.invoke();
		
		return new TaskHandle();
	}
	
	private ArrayList<String> getMissingFieldsFromBindingSources(final TabularDataSpec spec, final ArrayList missingFieldsWithDateType) 
	{
		final ArrayList<String> missingFields = new ArrayList<String>();
		final ArrayList<Field> fields = spec.getFields();
		
		final DataSpecBindings bindings = spec.getBindings();
		final ArrayList<Binding> bindingList = (bindings == null) ? null : bindings.getBindings();
		
		// Only field binding sources are checked; other binding sources are ignored.
		if (bindingList != null && bindingList.size() != 0) {
			for (Binding b : bindingList) {
				if (b.getSource() instanceof FieldBindingSource)
				{
					final FieldBindingSource source = (FieldBindingSource)b.getSource();
					final String fieldName = source.getFieldName();
					// Each missing name is recorded once, taking its date flag from the first
					// binding that names it. For example, bindings A (date target), A (other
					// target) and B, with neither field present, give names [A, B] and flags
					// ["true", "false"].
					if ((DashboardModelUtils.getField(fields, fieldName) == null) && 
							!listContainsValue(missingFields, fieldName))
					{
						missingFields.add(fieldName);
						
						final boolean isDateBindingType = b.getTarget() instanceof DateGlobalFilterBindingTarget;
						missingFieldsWithDateType.add(isDateBindingType? "true" : "false");
					}
				}
			}
		}
		else {
			return null;
		}
		
		return missingFields;
	}
	
	/**
	 * Linear scan using equals, so matching is case-sensitive and elements must be non-null.
	 */
	private boolean listContainsValue(ArrayList<String> list, String value)
	{
		for (int i=0; i < list.size(); i++) 
		{
			if (list.get(i).equals(value)) 
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Adds the fields in list order, using the counter i to read the matching date flag, so both
	 * lists must have the same length and order. The handler is then called synchronously.
	 */
	protected TaskHandle createAndAddFieldsToSpec(final IDataLayerContext context, final WidgetDataRequest request, ArrayList<String> missingFields, final TabularDataSpec spec, final ArrayList missingFieldsWithDateType, final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		int i = 0;
		for (String fieldName : missingFields)
		{
			spec.getFields().add(createFieldWithName(fieldName, "true".equals(missingFieldsWithDateType.get(i))));
			i++;
		}
		handler.invoke();
		return new TaskHandle();
	}

	protected Field createFieldWithName(final String fieldName, boolean isDateBindingType) 
	{
		final Field field = new Field();
		// The placeholder field has only a name and a type (DATE when requested, otherwise
		// STRING1), with no label, sorting, filter or properties.
		field.setFieldType(isDateBindingType ? DashboardDataType.DATE : DashboardDataType.STRING1);
		field.setFieldName(fieldName);
		
		return field;
	}
}
