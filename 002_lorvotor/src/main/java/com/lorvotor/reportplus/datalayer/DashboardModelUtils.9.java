package com.lorvotor.reportplus.datalayer;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardElementType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.ServiceAdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaMember;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.datalayer.api.HierarchicalFilterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class DashboardModelUtils {

	/**
	 * Returns the first visible field whose name starts or ends with "url";
	 * otherwise the only visible field if there is exactly one, else null.
	 */
	private static Field getUrlColumn(ArrayList<Field> fields)
	{
		int tempNonHiddenCount = 0;
		
		Field tempField = null;
		Field urlField = null;
		String fieldName = null;
		
		for (Field field : fields)
        {
            if (field.getIsHidden())
            {
                continue;
            }

            tempNonHiddenCount++;
            tempField = field;

            fieldName = StringHelper.toLowerCaseInvariant(field.getFieldName());

            // The match is case-insensitive after lowercasing, so "URL", "url_link" and
            // "ProductUrl" all match. Hidden fields are never returned.
            if (NativeStringUtility.startsWith(fieldName, "url") || NativeStringUtility.endsWith(fieldName, "url"))
            {
                urlField = field;
                return urlField;
            }
        }

        // With zero visible fields, or two or more visible fields and none matching, the result is
        // null.
        if (tempNonHiddenCount == 1)
        {
            urlField = tempField;
        }

        return urlField;
	}

	/**
	 * Adds a dimension column spec for each summarization row or column.
	 */
	 private static void addSummarizationFields(String tableName, ArrayList<Field> tableFields, ArrayList<DimensionColumnSpec> outputFields, ArrayList<SummarizationDimensionField> rowsOrColumns)
     {
         int count = rowsOrColumns.size();

         for (int i = 0; i < count; i++)
         {
            
        	 SummarizationDimensionField s = rowsOrColumns.get(i);

             // Output columns follow the order of rowsOrColumns, with each field looked up by its
             // summarization name.
             Field field = getField(tableFields, s.getFieldName());

             DimensionColumnSpec column = new DimensionColumnSpec(tableName, field, s);            
             outputFields.add(column);
         }
     }

	 
	 private static void addSummarizationValues(String tableName, ArrayList<Field> tableFields, ArrayList<MeasureColumnSpec> outputFields, ArrayList<SummarizationValueField> rowsOrColumns)
     {
         int count = rowsOrColumns.size();

         for (int i = 0; i < count; i++)
         {
        	 SummarizationValueField s = rowsOrColumns.get(i);

             Field field = getField(tableFields, s.getFieldName());

             MeasureColumnSpec column = new MeasureColumnSpec(tableName, field, s);
             outputFields.add(column);
         }
     }

	 private static void addXmlaDimensionElements(String cubeName, ArrayList<DimensionColumnSpec> outputFields, ArrayList<XmlaDimensionElement> rowsOrColumns)
     {
         int count = rowsOrColumns.size();

         for (int i = 0; i < count; i++)
         {
        	 XmlaDimensionElement s = rowsOrColumns.get(i);

             // convert drill down elements into drill down members
             migrateDrillDownElements(s); 
             
             DimensionColumnSpec column = new DimensionColumnSpec(cubeName, s);            
             outputFields.add(column);
         }
     }
	 /**
	  * Appends one XmlaMember per drill-down element string, with the caption derived from its
	  * unique name. The element list is left in place, so a second call appends the same members
	  * again.
	  */
	 private static void migrateDrillDownElements(XmlaDimensionElement s)
     {
         if (s.getDrillDownElements() == null || s.getDrillDownElements().size() == 0)
         {
        	 return;
         }

         if (s.getDrillDownMembers() == null)
         {
        	 s.setDrillDownMembers(new ArrayList<XmlaMember>()) ;
         }

         ArrayList<XmlaMember> tmp = s.getDrillDownMembers();
         int count = s.getDrillDownElements().size();

         for (int i = 0; i < count; i++)
         {
        	 // Each drill-down element must be a String, or the cast throws.
        	 String s2 = (String) s.getDrillDownElements().get(i);
             XmlaMember m = new XmlaMember();
             m.setUniqueName(s2);
             m.setCaption(DashboardModelUtils.getCaptionFromUniqueName(s2));
             tmp.add(m);
         }

         s.setDrillDownMembers(tmp);
     }
	
	
    public static BaseDataSource getDataSource(BaseDataSourceItem dsItem, RequestContext context) {
        ArrayList<BaseDataSource> dataSources = context.getDataSources();
        return getDataSourceFromList(dsItem, dataSources);
    }

	public static Widget getWidgetById(DashboardModel dashboard, String widgetId)
    {
    	 
    	 Iterator<Widget> it=dashboard.getWidgets().iterator();
    	 while (it.hasNext())
         {
    		 Widget w=(Widget)it.next();
             // Returns the first widget with a matching id, or null. Every widget id must be
             // non-null.
             if (w.getId().equals(widgetId))
             {
                 return w;
             }
         }

         return null;
    }
    
    public static XmlaMeasure getXmlaMeasure(ArrayList<XmlaMeasure> availableMeasures, String measureUniqueName)
    {
        if (availableMeasures == null || availableMeasures.size() == 0)
        {
            return null;
        }

        Iterator<XmlaMeasure> it = availableMeasures.iterator();
        
        while (it.hasNext())
        {
            XmlaMeasure xm = (XmlaMeasure)it.next();

            // Measures without a unique name are skipped, and a null measureUniqueName never
            // matches.
            if (xm.getUniqueName() != null && xm.getUniqueName().equals(measureUniqueName))
            {
                return xm;
            }
        }

        return null;
    }
    
    /**
     * Gets the SummarizationValueField from a list by its name
     */
    public static SummarizationValueField getValueField(ArrayList<SummarizationValueField> fields, String name)
    {
        Iterator<SummarizationValueField> it = fields.iterator();
        while (it.hasNext())
        {
        	SummarizationValueField field = it.next();
            // The comparison is exact and case-sensitive, and the first match wins. Every field
            // name must be non-null.
            if (field.getFieldName().equals(name))
            {
                return field;
            }
        }

        return null;
    }

	
	
	public static FilterValue createFilterValue(String name, Object value)
    {
        FilterValue f = new FilterValue();
        f.setName(name);
        f.setValue(value);
        return f;
    }
	public static FilterValue createHierarchicalFilterValue(String name, Object value, String levelName)
    {
        HierarchicalFilterValue f = new HierarchicalFilterValue();

        f.setName(name);
        f.setValue(value);
        f.setLevelName(levelName);

        return f;
    }
	
	
    
	/**
	 * Creates a new date filter by date's unique name and the selected date rule that acts like a filter
	 */
	public static XmlaDimensionElement createXmlaDateFilter(String dateDimensionUniqueName, String caption, DashboardDateRuleType dateRule)
    {
        // Date filters are hierarchies of DATE type whose filter is a rule, not a list of selected
        // values.
        XmlaDimensionElement element = new XmlaHierarchy();
        ((XmlaHierarchy)element).setDimensionType(DashboardXmlaDimensionEnumType.DATE);
        element.setUniqueName(dateDimensionUniqueName);
        element.setCaption(caption);

        XmlaDateFilter dateFilter = new XmlaDateFilter();
        dateFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
        dateFilter.setRuleType(dateRule);
        
        XmlaFilter xmlaFilter = new XmlaFilter();

        xmlaFilter.setFilter(dateFilter);
        element.setXmlaFilter(xmlaFilter);

        return element;
    }

	public static XmlaDimensionElement createXmlaFilter(String dimensionUniqueName, String caption, ArrayList values)
    {
        XmlaDimensionElement element = new XmlaHierarchy();
        ((XmlaHierarchy)element).setDimensionType(DashboardXmlaDimensionEnumType.REGULAR);
        element.setUniqueName(dimensionUniqueName);
        element.setCaption(caption);

        XmlaRegularFilter regularFilter = new XmlaRegularFilter();
        regularFilter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
        for (int i = 0; i < values.size(); i++)
        {
            // Each selected value is named with the dimension's unique name. An empty values list
            // gives a filter with no selected values.
            regularFilter.getSelectedValues().add(createFilterValue(dimensionUniqueName, (values.get(i))));
        }

        element.setXmlaFilter(new XmlaFilter());
        element.getXmlaFilter().setFilter(regularFilter);

        return element;
    }
    
	public static boolean isEmptyFieldsArray(ArrayList<Field> list)
    {
        return list == null || list.size() == 0;
    }
	
	public static ArrayList<SummarizationValueField> getVisibleValues(ArrayList<SummarizationValueField> values)
    {
        ArrayList<SummarizationValueField> ret = new ArrayList<SummarizationValueField>();

        Iterator<SummarizationValueField> it = values.iterator();

        while (it.hasNext())
        {
            SummarizationValueField x = (SummarizationValueField) it.next();
            if (x.getIsHidden())
            {
                continue;
            }

            ret.add(x);
        }

        return ret;
    }
	
	public static boolean hasHiddenValueFields(ArrayList<SummarizationValueField> values)
    {
        ArrayList<SummarizationValueField> ret = new ArrayList<SummarizationValueField>();

        Iterator<SummarizationValueField> it = values.iterator();

        while (it.hasNext())
        {
            SummarizationValueField x = (SummarizationValueField) it.next();
            if (x.getIsHidden())
            {
                return true;
            }
        }

        return false;
    }
	
	public static boolean isSummarizedWithAdHocHierarchy(SummarizationSpec summarization)
    {
        // isSummarized is checked first, so getAdhocFieldCount only sees summarized specs. A
        // single ad hoc field is not a hierarchy.
        return isSummarized(summarization) && getAdhocFieldCount(summarization) > 1;
    }
	
	public static boolean isSummarizedWithDateAdHocHierarchy(SummarizationSpec summarization)
    {
        // Only the first row decides. A date field in any later row does not count.
        return isSummarized(summarization) && summarization.getRows().size() > 0 && (summarization.getRows().get(0) instanceof SummarizationDateField);
    }
	
	public static boolean hasCalculatedFields(ArrayList<Field> fields) {
		if (fields == null) {
			return false;
		}
		Iterator<Field> it = fields.iterator();
		while (it.hasNext()) {
			if (isCalculatedWithExpression(it.next())) {
				return true;
			}
		}
		return false;
	}
	
	public static ArrayList<SummarizationValueField> getNonCalculatedValueFields(SummarizationSpec localSpec)
    {
        ArrayList<SummarizationValueField> ret = new ArrayList<SummarizationValueField>();

        Iterator<SummarizationValueField> it = localSpec.getValues().iterator();

        while (it.hasNext())
        {
            SummarizationValueField v = it.next();
            // Unlike getNonCalculatedFields, only the calculated flag is tested. A flagged value
            // without an expression is still excluded.
            if (!v.getIsCalculated())
            {
                ret.add(v);
            }
        }

        return ret;
    }
	
	public static boolean hasPostCalculatedMeasures(XmlaDataSpec xmlaDataSpec)
    {
        boolean hasPostCalculatedMeasures = false;
        Iterator<XmlaMeasure> it = xmlaDataSpec.getMeasures().iterator();

        while (it.hasNext())
        {
            XmlaMeasure m = it.next();
            // Only the flag is tested, whereas getNonCalculatedMeasures also requires an
            // expression.
            if (m.getIsCalculated())
            {
                hasPostCalculatedMeasures = true;
                break;
            }
        }

        return hasPostCalculatedMeasures;
    }
	
	public static ArrayList<Field> getCalculatedFields(ArrayList<Field> fields){
		ArrayList<Field> calculatedFields;
		// A null list returns null, not an empty list.
		if(fields == null){
			return fields;
		}
		calculatedFields = new ArrayList<Field>();
		Iterator<Field> it = fields.iterator();
		while(it.hasNext()){
			Field f = it.next();
			// A field counts as calculated only if it is flagged and has an expression. Flagged
			// fields without one are treated as non-calculated by getNonCalculatedFields.
			if(isCalculatedWithExpression(f)){
				calculatedFields.add(f);
			}
		}
		
		return calculatedFields;
	}
	
	public static boolean isCalculatedWithExpression(Field f) {
		if (f.getIsCalculated() && f.getExpression() != null) {
			return true;
		}
		return false;
	}
	
	public static ArrayList<Field> getNonCalculatedFields(ArrayList<Field> fields){
		ArrayList<Field> nonCalculatedFields;
		if (fields == null) {
			return null;
		}
		nonCalculatedFields = new ArrayList<Field>();
		Iterator<Field> it = fields.iterator();
		while (it.hasNext()) {
			Field f = it.next();
			if (f.getIsCalculated() && f.getExpression() != null) {
				continue;
			}
			else
			{
				nonCalculatedFields.add(f);
			}
		}
		
		return nonCalculatedFields;
	}
	
	public static ArrayList<XmlaMeasure> getNonCalculatedMeasures(ArrayList<XmlaMeasure> measures){
		ArrayList<XmlaMeasure> nonCalculatedMeasures;
		if (measures == null) {
			return measures;
		}
		nonCalculatedMeasures = new ArrayList<XmlaMeasure>();
		Iterator<XmlaMeasure> it = measures.iterator();
		while (it.hasNext()) {
			XmlaMeasure m = it.next();
			if (m.getIsCalculated() && m.getExpression() != null) {
				continue;
			}
			else
			{
				nonCalculatedMeasures.add(m);
			}
		}
		
		return nonCalculatedMeasures;
	}
	
	public static ArrayList<XmlaMeasure> getVisibleMeasures(ArrayList<XmlaMeasure> measures) {
		ArrayList<XmlaMeasure> visibleMeasures;
		if (measures == null) {
			return measures;
		}
		visibleMeasures = new ArrayList<XmlaMeasure>();
		Iterator<XmlaMeasure> it = measures.iterator();
		while (it.hasNext()) {
			XmlaMeasure m = it.next();
			if (m.getIsHidden()) {
				continue;
			}
			visibleMeasures.add(m);
		}
		
		return visibleMeasures;
	}
	
	/** 
	 * Constructs a list of dashboardModel.Field objects from a list of custom table schema columns.
	 */
	public static ArrayList<Field> getFieldsFromSchema(ArrayList<TableSchemaColumn> schema){
		
		ArrayList<Field> fields = new ArrayList<Field>();
		TableSchemaColumn column;
		Field field;
		
		Iterator<TableSchemaColumn> it = schema.iterator();
		while(it.hasNext())
		{
			column = it.next();
			field = new Field();
			field.setFieldName(column.getName());
			field.setFieldLabel(column.getLabel());
			field.setFieldType(column.getType());
			// Properties are copied only when the column has them, so the new field keeps its
			// default properties otherwise.
			if(column.getProperties() != null){
				field.getProperties().copyValues(column.getProperties().getValuesDictionary());
			}
			
			fields.add(field);
		}
		return fields;
	}
	

	/** 
	 * Returns the non-blended fields referenced by this widget's visualization, blending and bindings,
	 * with calculated fields replaced by the fields they are computed from.
	 */
	public static ArrayList<Field> getReferencedFields(Widget widget)
    {
		TabularDataSpec tabularSpec;
		ArrayList<Field> tabularFields;
		ArrayList<Field> referencedFields;
		ArrayList<Field> outputFields;
		HashSet addedRefs;
		HashSet addedFields;
        VisualizationDataSpec vizSpec = widget.getVisualizationDataSpec();
        DataSpec dataSpec = widget.getDataSpec();
        // Non-tabular widgets and widgets without a visualization spec reference no fields, so an
        // empty list is returned.
        if (dataSpec == null || !dataSpec.getIsTabular() || vizSpec == null) {
        	return new ArrayList<Field>();
        }

        tabularSpec = (TabularDataSpec)dataSpec;          
        tabularFields = tabularSpec.getFields();
        
        referencedFields = new ArrayList<Field>();
        addedRefs = new HashSet();
        // The order of these three calls sets the order of the output. addedRefs is shared so a
        // reference found by one is not added again by another.
        addReferencedFieldsInViz(tabularSpec, vizSpec, referencedFields, addedRefs);
        addReferencedFieldsInBlending(tabularSpec, referencedFields, addedRefs);
        addReferencedFieldsInBindings(tabularSpec, referencedFields, addedRefs);
        

        addedFields = new HashSet();
        outputFields = new ArrayList<Field>();
        
        Iterator<Field> it = referencedFields.iterator();
        while(it.hasNext())
        {
        	Field srcField = it.next();
            // ignore blended fields


            if (isBlendedField(srcField))
            {
                continue;
            }        	
        	
            if (srcField.getIsCalculated())
            {
                // A calculated field is replaced by the fields its expression reads, not returned
                // itself.
                addInputFieldsForCalculated(tabularFields, srcField.getExpression(), outputFields, addedFields, new ArrayList<Field>());
            }
            else
            {
                // addedFields holds field names. The first field with a given name wins and later
                // ones are skipped.
                if (!addedFields.contains(srcField.getFieldName()))
                {
                    addedFields.add(srcField.getFieldName());
                    outputFields.add(srcField);
                }
            }
        }
        return outputFields;
    }

	
	public static ArrayList getDeletionDependencies(Widget widget, String itemToDelete, DashboardElementType itemType) {
		// The widget must have a tabular data spec and a visualization data spec. Otherwise the
		// cast or the getAllMeasureColumns call throws.
		TabularDataSpec spec = (TabularDataSpec) widget.getDataSpec();

		ArrayList measureColumnsCPList = widget.getVisualizationDataSpec()
				.getAllMeasureColumns();
		ArrayList<MeasureColumnSpec> measureColumns = new ArrayList<MeasureColumnSpec>();

		// Every measure column must be a MeasureColumnSpec, or the cast throws.
		for (int i = 0; i < measureColumnsCPList.size(); ++i) {
			measureColumns.add((MeasureColumnSpec) measureColumnsCPList.get(i));
		}
		ArrayList<Field> tabularFields = spec.getFields();


		ArrayList<AdditionalTable> additonalTables = spec
				.getAdditionalTables();
		ArrayList<ServiceAdditionalTable> serviceAdditionalTables = spec
				.getServiceAdditionalTables();
		
		ArrayList<Binding> bindings;
		// Missing bindings are treated as an empty list so the dependent lookups can iterate them.
		if (spec.getBindings() != null) {
			bindings = spec.getBindings().getBindings();
		} else {
			bindings = new ArrayList<Binding>();
		}

		HashSet deletionDependencies = new HashSet();
		ArrayList deletionDependenciesList = new ArrayList();

		ArrayList itemsToScan = new ArrayList();

		HashMap parsedDependencies = new HashMap();

		int tabularIndex = 0;

		int inputIndex;

		// First pass: record, for every tabular field, the plain and calculated fields its
		// expression needs. Fields without an expression get empty lists. checkAlias relies on
		// every tabular field name having an entry.
		while (tabularIndex < tabularFields.size()) {
			ArrayList<Field> ouptutCalculatedFieldsList = new ArrayList<Field>();
			ArrayList<Field> inputFieldList = new ArrayList<Field>();
			inputFieldList.add(tabularFields.get(tabularIndex));

			if (tabularFields.get(tabularIndex).getExpression() != null) {

				ArrayList<Field> outputSimpleFields = getRequiredFieldsForCalculated(
						inputFieldList, tabularFields,
						ouptutCalculatedFieldsList);

				parsedDependencies.put(tabularFields.get(tabularIndex)
						.getFieldName(), new TabularDependencies(
						outputSimpleFields, ouptutCalculatedFieldsList,
						new ArrayList<MeasureColumnSpec>()));
			} else {
				parsedDependencies
						.put(tabularFields.get(tabularIndex).getFieldName(),
								new TabularDependencies(new ArrayList<Field>(),
										new ArrayList<Field>(),
										new ArrayList<MeasureColumnSpec>()));
			}

			++tabularIndex;
		}

		tabularIndex = 0;
		int calcIndex;

		// Measure entries go into the same map as field entries, keyed by measure name. A measure
		// named like a field replaces that field's entry.
		while (tabularIndex < measureColumns.size()) {
			ArrayList<Field> ouptutCalculatedFieldsList = new ArrayList<Field>();

			ArrayList<MeasureColumnSpec> outputMeasureList = new ArrayList<MeasureColumnSpec>();

			ArrayList<MeasureColumnSpec> inputMeasureList = new ArrayList<MeasureColumnSpec>();

			inputMeasureList.add(measureColumns.get(tabularIndex));

			if (measureColumns.get(tabularIndex).getExpression() != null) {

				ArrayList<Field> outputSimpleFields = getRequiredFieldsForMeasure(
						inputMeasureList, tabularFields, measureColumns,
						ouptutCalculatedFieldsList, outputMeasureList);

				parsedDependencies.put(
						measureColumns.get(tabularIndex).getName(),
						new TabularDependencies(outputSimpleFields,
								ouptutCalculatedFieldsList, outputMeasureList));
			} else {
				parsedDependencies.put(
						measureColumns.get(tabularIndex).getName(),
						new TabularDependencies(new ArrayList<Field>(),
								new ArrayList<Field>(),
								new ArrayList<MeasureColumnSpec>()));
			}

			++tabularIndex;
		}

		tabularIndex = 0;

		// Only the first item whose alias or name equals itemToDelete is scanned. If nothing
		// matches, or the type is not handled, the walk does nothing and an empty list is
		// returned.
		switch (itemType) {

		case ADDITIONAL_TABLE:
			while (tabularIndex < additonalTables.size()) {
				if (additonalTables.get(tabularIndex).getAlias()
						.equals(itemToDelete)) {

					itemsToScan.add(additonalTables.get(tabularIndex));
					break;
				}
				++tabularIndex;
			}
			break;
		case SERVICE_ADDITIONAL_TABLE:
			while (tabularIndex < serviceAdditionalTables.size()) {
				if (serviceAdditionalTables.get(tabularIndex).getAlias()
						.equals(itemToDelete)) {

					itemsToScan.add(serviceAdditionalTables.get(tabularIndex));
					break;
				}
				++tabularIndex;
			}
			break;
		case FIELD:
			while (tabularIndex < tabularFields.size()) {
				if (tabularFields.get(tabularIndex).getFieldName()
						.equals(itemToDelete)) {

					itemsToScan.add(tabularFields.get(tabularIndex));
					break;
				}
				++tabularIndex;
			}
			break;
		case MEASURE_COLUMN:
			while (tabularIndex < measureColumns.size()) {
				if (measureColumns.get(tabularIndex).getName()
						.equals(itemToDelete)) {
					itemsToScan.add(measureColumns.get(tabularIndex));
					break;
				}
				++tabularIndex;
			}
			break;
		default:
			break;

		}

		tabularIndex = 0;

		// Breadth-first walk over dependents. Each round scans the current items and collects what
		// depends on them. Only objects not seen before are queued for the next round, so every
		// dependent is scanned at most once and cycles end the loop.
		while (itemsToScan.size() > 0) {

			ArrayList newDependencies = new ArrayList();

			while (tabularIndex < itemsToScan.size()) {
				if (itemsToScan.get(tabularIndex) instanceof AdditionalTable) {
					AdditionalTable table = (AdditionalTable) itemsToScan
							.get(tabularIndex);
					int stackIndex = 0;
					// The scan inside does not use stackIndex, so each join condition repeats the
					// same checks. A table with no join conditions contributes no dependents, and
					// the repeats are removed by the set below.
					while (stackIndex < table.getJoinConditions().size()) {
						inputIndex = 0;
						while (inputIndex < tabularFields.size()) {
							checkAlias(tabularFields.get(inputIndex),
									table.getAlias(),
									tabularFields.get(inputIndex),
									newDependencies, parsedDependencies);
							++inputIndex;
						}
						calcIndex = 0;
						while (calcIndex < measureColumns.size()) {
							checkMeasureAlias(tabularFields,
									measureColumns.get(calcIndex),
									table.getAlias(),
									measureColumns.get(calcIndex),
									newDependencies, parsedDependencies);
							++calcIndex;
						}
						++stackIndex;
					}

				} else if (itemsToScan.get(tabularIndex) instanceof ServiceAdditionalTable) {

					ServiceAdditionalTable serviceAdditionalTable = (ServiceAdditionalTable) itemsToScan
							.get(tabularIndex);

					int stackIndex = 0;
					// Same pattern for service tables. One with no output fields contributes no
					// dependents, and getDataProcessingTask() must not be null.
					while (stackIndex < serviceAdditionalTable
							.getDataProcessingTask().getOutputFields().size()) {
						inputIndex = 0;
						while (inputIndex < tabularFields.size()) {
							checkAlias(tabularFields.get(inputIndex),
									serviceAdditionalTable.getAlias(),
									tabularFields.get(inputIndex),
									newDependencies, parsedDependencies);
							++inputIndex;
						}
						calcIndex = 0;
						while (calcIndex < measureColumns.size()) {
							checkMeasureAlias(tabularFields,
									measureColumns.get(calcIndex),
									serviceAdditionalTable.getAlias(),
									measureColumns.get(calcIndex),
									newDependencies, parsedDependencies);
							++calcIndex;
						}
						++stackIndex;
					}

				} else if (itemsToScan.get(tabularIndex) instanceof Field) {
					newDependencies.addAll(getFieldDependents(tabularFields,
							additonalTables, serviceAdditionalTables, bindings,
							parsedDependencies, measureColumns,
							(Field) itemsToScan.get(tabularIndex)));
				} else if (itemsToScan.get(tabularIndex) instanceof MeasureColumnSpec) {
					newDependencies.addAll(getMeasureDependents(tabularFields,
							additonalTables, serviceAdditionalTables, bindings,
							parsedDependencies, measureColumns,
							(MeasureColumnSpec) itemsToScan.get(tabularIndex)));
				}

				++tabularIndex;
			}

			tabularIndex = 0;
			itemsToScan.clear();

			// The set gives the membership test and the list keeps first-found order for the
			// result. Duplicates collected in one round are dropped here.
			while (tabularIndex < newDependencies.size()) {
				if (!deletionDependencies.contains(newDependencies
						.get(tabularIndex))) {
					deletionDependencies.add(newDependencies.get(tabularIndex));
					deletionDependenciesList.add(newDependencies
							.get(tabularIndex));
					itemsToScan.add(newDependencies.get(tabularIndex));
				}
				++tabularIndex;
			}

			tabularIndex = 0;
		}

		// Plain fields are left out of the result. Only calculated fields and every non-field
		// dependent (tables, measure columns) are returned.
		ArrayList filteredReturnList = new ArrayList();

		// tabularIndex is 0 here because it is reset after every round and at the start of the
		// walk.
		while (tabularIndex < deletionDependenciesList.size()) {
			if (deletionDependenciesList.get(tabularIndex) instanceof Field) {
				if (((Field) deletionDependenciesList.get(tabularIndex))
						.getIsCalculated()) {
					filteredReturnList.add(deletionDependenciesList
							.get(tabularIndex));
				}

			} else {
				filteredReturnList.add(deletionDependenciesList
						.get(tabularIndex));
			}
			++tabularIndex;
		}

		deletionDependenciesList = filteredReturnList;

		return deletionDependenciesList;
	}
	
	/**
	 * Adds objectToAdd when the field reads from the given table alias. For a calculated field it
	 * checks the plain fields its expression needs. For other fields it checks the field's own
	 * alias.
	 */
	private static void checkAlias(Field field, String alias,
			Object objectToAdd, ArrayList newDependencies,
			HashMap parsedDependencies) {
		// This tests getIsCalculated, while the first pass parsed only fields with an expression.
		// A calculated field with a null expression has empty lists and never matches.
		if (field.getIsCalculated()) {
			ArrayList<Field> simpleDependencies = ((TabularDependencies) parsedDependencies
					.get(field.getFieldName())).simpleFields;

			int j = 0;

			// objectToAdd is added once per matching input, so it can appear several times. The
			// caller's set removes the repeats.
			while (j < simpleDependencies.size()) {
				if (alias.equals(simpleDependencies.get(j).getTableAlias())) {
					newDependencies.add(objectToAdd);
				}
				++j;
			}

		} else if (alias.equals(field.getTableAlias())) {
			newDependencies.add(objectToAdd);
		}

	}
	
}
