package com.lorvotor.reportplus.datalayer;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.BaseColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingInputField;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.JoinCondition;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.ServiceAdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.transformations.CalculatedFieldsTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DashboardModelUtils {
   
    /**
     * Adds objectToAdd when the measure draws on the table named by alias. A calculated measure
     * needs an entry under its name in parsedDependencies, or the cast result is null and the loop
     * throws.
     */
    private static void checkMeasureAlias(ArrayList<Field> fieldList, MeasureColumnSpec field, String alias, Object objectToAdd, ArrayList newDependencies, HashMap parsedDependencies) {
        if (field.getIsCalculated()) {
            // objectToAdd is added once per matching simple dependency, so two references to the
            // same alias add it twice.
            ArrayList<Field> simpleDependencies = ((TabularDependencies)parsedDependencies.get(field.getName())).simpleFields;
            for (int j = 0; j < simpleDependencies.size(); ++j) {
                if (alias.equals(simpleDependencies.get(j).getTableAlias()))
                    newDependencies.add(objectToAdd);
            }
        } else {
            // A plain measure takes the alias of the first tabular field with the same name. No
            // such field gives null and nothing is added.
            String measureAlias = findAlias(field, fieldList);
            if (measureAlias != null && alias.equals(measureAlias)) {
                newDependencies.add(objectToAdd);
            }
        }
    }
    
    /**
     * Matches by exact, case-sensitive name. The first match wins, and null means no field has the
     * measure's name.
     */
    private static String findAlias(MeasureColumnSpec field, ArrayList<Field> tabularFields) {
        for (int i = 0; i < tabularFields.size(); ++i)
            if (tabularFields.get(i).getFieldName().equals(field.getName()))
                return tabularFields.get(i).getTableAlias();
        return null;
    }

    /**
     * Collects everything that refers to the measure by name: tabular fields, other measures,
     * bindings, blended tables and service tables, in that order. parsedDependencies must hold an
     * entry for every tabular field and measure name, or the lookup result is null and the scan
     * throws.
     */
    private static ArrayList getMeasureDependents(ArrayList<Field> tabularFields, ArrayList<AdditionalTable> additionalTables, ArrayList<ServiceAdditionalTable> serviceAdditionalTables, ArrayList<Binding> bindings, HashMap parsedDependencies, ArrayList<MeasureColumnSpec> measures, MeasureColumnSpec field) {
        ArrayList newDependencies = new ArrayList();

        for (int i = 0; i < tabularFields.size(); ++i) {
            TabularDependencies dependencies = ((TabularDependencies)parsedDependencies.get(tabularFields.get(i).getFieldName()));
            // found stops the calculated-field scan once a simple-field match has added this
            // field.
            boolean found = false;
            for (int j = 0; j < dependencies.simpleFields.size(); ++j) {
                if (dependencies.simpleFields.get(j).getFieldName().equals(field.getName())) {
                    newDependencies.add(tabularFields.get(i));
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int j = 0; j < dependencies.calculatedFields.size(); ++j) {
                    if (dependencies.calculatedFields.get(j).getFieldName().equals(field.getName())) {
                        newDependencies.add(tabularFields.get(i));
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < measures.size(); ++i) {
            TabularDependencies dependencies = ((TabularDependencies)parsedDependencies.get(measures.get(i).getName()));
            boolean found = false;
            for (int j = 0; j < dependencies.simpleFields.size(); ++j) {
                if (dependencies.simpleFields.get(j).getFieldName().equals(field.getName())) {
                    newDependencies.add(measures.get(i));
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int j = 0; j < dependencies.calculatedFields.size(); ++j) {
                    if (dependencies.calculatedFields.get(j).getFieldName().equals(field.getName())) {
                        newDependencies.add(measures.get(i));
                        break;
                    }
                }                
            }
            // This scan runs only when no simple-field match was made. It catches measures that
            // reference this one directly.
            if (!found) {
                for (int j = 0; j < dependencies.measures.size(); ++j) {
                    if (dependencies.measures.get(j).getName().equals(field.getName())) {
                        newDependencies.add(measures.get(i));
                        break;
                    }
                }                
            }
        }

        // Only field-sourced bindings can name the measure. Other source kinds are skipped.
        for (int i = 0; i < bindings.size(); ++i) {
            if (bindings.get(i).getSource() instanceof FieldBindingSource) {
                String fieldToAdd = ((FieldBindingSource)bindings.get(i).getSource()).getFieldName();
                if (fieldToAdd.equals(field.getName()))
                    newDependencies.add(bindings.get(i));
            }
        }

        for (int i = 0; i < additionalTables.size(); ++i) {
            ArrayList<JoinCondition> joinConditions = additionalTables.get(i).getJoinConditions();
            for (int j = 0; j < joinConditions.size(); ++j) {
                // Join field names may be bracketed, so brackets are removed before the
                // comparison. break adds each table once, however many of its conditions match.
                if (DataBlendingModelUtils.removeBrackets(joinConditions.get(j).getLeftFieldName()).equals(field.getName())) {
                    newDependencies.add(additionalTables.get(i));
                    break;
                }
            }
        }

        for (int i = 0; i < serviceAdditionalTables.size(); ++i) {
            // For service tables, the inputs of the data processing task play the role of join
            // fields.
            ArrayList<DataProcessingInputField> joinConditions = serviceAdditionalTables.get(i).getDataProcessingTask().getInputFields();
            for (int j = 0; j < joinConditions.size(); ++j) {
                if (DataBlendingModelUtils.removeBrackets(joinConditions.get(j).getInputColumnName()).equals(field.getName())) {
                    newDependencies.add(serviceAdditionalTables.get(i));
                    break;
                }
            }
        }

        return newDependencies;
    }

    /**
     * Same scan as getMeasureDependents, keyed on a Field's name. The same precondition on
     * parsedDependencies applies.
     */
    private static ArrayList getFieldDependents(ArrayList<Field> tabularFields, ArrayList<AdditionalTable> additionalTables, ArrayList<ServiceAdditionalTable> serviceAdditionalTables, ArrayList<Binding> bindings, HashMap parsedDependencies, ArrayList<MeasureColumnSpec> measures, Field field) {
        ArrayList newDependencies = new ArrayList();

        for (int i = 0; i < tabularFields.size(); ++i) {
            TabularDependencies dependencies = ((TabularDependencies)parsedDependencies.get(tabularFields.get(i).getFieldName()));
            boolean found = false;
            for (int j = 0; j < dependencies.simpleFields.size(); ++j) {
                if (dependencies.simpleFields.get(j).getFieldName().equals(field.getFieldName())) {
                    newDependencies.add(tabularFields.get(i));
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int j = 0; j < dependencies.calculatedFields.size(); ++j) {
                    if (dependencies.calculatedFields.get(j).getFieldName().equals(field.getFieldName())) {
                        newDependencies.add(tabularFields.get(i));
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < measures.size(); ++i) {
            TabularDependencies dependencies = ((TabularDependencies)parsedDependencies.get(measures.get(i).getName()));
            boolean found = false;
            for (int j = 0; j < dependencies.simpleFields.size(); ++j) {
                if (dependencies.simpleFields.get(j).getFieldName().equals(field.getFieldName())) {
                    newDependencies.add(measures.get(i));
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int j = 0; j < dependencies.calculatedFields.size(); ++j) {
                    if (dependencies.calculatedFields.get(j).getFieldName().equals(field.getFieldName())) {
                        newDependencies.add(measures.get(i));
                        break;
                    }
                }                
            }
            if (!found) {
                for (int j = 0; j < dependencies.measures.size(); ++j) {
                    if (dependencies.measures.get(j).getName().equals(field.getFieldName())) {
                        newDependencies.add(measures.get(i));
                        break;
                    }
                }                
            }
        }

        for (int i = 0; i < bindings.size(); ++i) {
            if (bindings.get(i).getSource() instanceof FieldBindingSource) {
                String fieldToAdd = ((FieldBindingSource)bindings.get(i).getSource()).getFieldName();
                if (fieldToAdd.equals(field.getFieldName()))
                    newDependencies.add(bindings.get(i));
            }
        }

        for (int i = 0; i < additionalTables.size(); ++i) {
            ArrayList<JoinCondition> joinConditions = additionalTables.get(i).getJoinConditions();
            for (int j = 0; j < joinConditions.size(); ++j) {
                if (DataBlendingModelUtils.removeBrackets(joinConditions.get(j).getLeftFieldName()).equals(field.getFieldName())) {
                    newDependencies.add(additionalTables.get(i));
                    break;
                }
            }
        }

        for (int i = 0; i < serviceAdditionalTables.size(); ++i) {
            ArrayList<DataProcessingInputField> joinConditions = serviceAdditionalTables.get(i).getDataProcessingTask().getInputFields();
            for (int j = 0; j < joinConditions.size(); ++j) {
                if (DataBlendingModelUtils.removeBrackets(joinConditions.get(j).getInputColumnName()).equals(field.getFieldName())) {
                    newDependencies.add(serviceAdditionalTables.get(i));
                    break;
                }
            }
        }

        return newDependencies;
    }
    
    /**
     * Appends each tabular field used by a viz column, a column's sort-by field or a quick filter.
     * addedRefs holds field names already added, so every field appears once, in the order of its
     * first reference, even across the other addReferencedFieldsIn calls.
     */
    private static void addReferencedFieldsInViz(TabularDataSpec tabularSpec, 
                                                 VisualizationDataSpec vizSpec,
                                                 ArrayList<Field> referencedFields,
                                                 HashSet addedRefs) {  
        ArrayList<Field> tabularFields = tabularSpec.getFields();
        ArrayList allColumns = vizSpec.getAllColumns();
        int allColumnCount = allColumns.size();
        for (int c = 0; c < allColumnCount; c++) {
            BaseColumnSpec col = (BaseColumnSpec)allColumns.get(c);
            Field referencedField = getTabularField(tabularFields, col);
            if (referencedField != null)
                addReferencedField(tabularFields, referencedField.getFieldName(), referencedFields, addedRefs);
            
            if (col instanceof TabularColumnSpec) {
                String sortByField = ((TabularColumnSpec)col).getSortByField();
                if (sortByField != null)
                    addReferencedField(tabularFields, sortByField, referencedFields, addedRefs);
            }
        }
        
        if (tabularSpec.getQuickFilters() != null) {
            for (QuickFilter qf : tabularSpec.getQuickFilters()) {
                addReferencedField(tabularFields, qf.getFieldName(), referencedFields, addedRefs);
            }
        }
    }

    /**
     * Dimension and measure columns resolve through their summarization field. Any other column
     * type, or a missing summarization field, gives null.
     */
    private static Field getTabularField(ArrayList<Field> fields, BaseColumnSpec col) {
        String fieldName = null;
        if (col instanceof TabularColumnSpec) 
            fieldName = ((TabularColumnSpec)col).getFieldName();
        else if (col instanceof DimensionColumnSpec) {
            SummarizationDimensionField summarizationField = ((DimensionColumnSpec)col).getSummarizationField();                
            fieldName = summarizationField == null ? null : summarizationField.getFieldName();
        } else if (col instanceof MeasureColumnSpec) {
            SummarizationValueField summarizationField = ((MeasureColumnSpec)col).getSummarizationField();                
            fieldName = summarizationField == null ? null : summarizationField.getFieldName();
        }
        
        return fieldName == null ? null : getField(fields, fieldName);
    }

    /**
     * A name that matches no field in fields is ignored, so stale references add nothing.
     */
    private static void addReferencedField(ArrayList<Field> fields, String fieldName, ArrayList<Field> referencedFields, HashSet addedRefs) {
        Field srcField = getField(fields, fieldName);        
        if (srcField != null && !addedRefs.contains(srcField.getFieldName())) 
        {
            referencedFields.add(srcField);      
            addedRefs.add(srcField.getFieldName());
        }                    
    }
    
    /**
     * A null or empty additional-table list means no blending.
     */
    public static boolean isBlendingRequired(TabularDataSpec dataSpec) {
        ArrayList<AdditionalTable> tables = dataSpec.getAdditionalTables();
        return tables != null && tables.size() > 0;
    }
    
    private static void addReferencedFieldsInBlending(TabularDataSpec tabularSpec,                                                  
                                                      ArrayList<Field> referencedFields,
                                                      HashSet addedRefs) {
        ArrayList<Field> tabularFields = tabularSpec.getFields();        
        ArrayList<AdditionalTable> additionalTables = tabularSpec.getAdditionalTables();
        if (additionalTables != null) {
            for (AdditionalTable at : additionalTables) {
                if (at.getJoinConditions() == null)
                    continue;
                
                // Only the left field of each join condition is looked up among this spec's
                // fields.
                for (JoinCondition jc : at.getJoinConditions()) {
                    addReferencedField(tabularFields, jc.getLeftFieldName(), referencedFields, addedRefs);                    
                }               
            }
        }        
    }
    
     private static void addReferencedFieldsInBindings(TabularDataSpec tabularSpec,                                                  
                                                      ArrayList<Field> referencedFields,
                                                      HashSet addedRefs) {
        // A missing bindings holder or an empty bindings list leaves referencedFields unchanged.
        if (tabularSpec.getBindings() == null || tabularSpec.getBindings().getBindings() == null)    
            return;
            
        ArrayList<Field> tabularFields = tabularSpec.getFields();
        for (Binding b : tabularSpec.getBindings().getBindings()) {
            if (b.getSource() instanceof FieldBindingSource) {                
                addReferencedField(tabularFields, 
                                   ((FieldBindingSource)b.getSource()).getFieldName(), 
                                   referencedFields, 
                                   addedRefs);
            }
        }        
    }
                                                      
    /**
     * Returns the requested calculated fields plus every calculated field they reach, each once,
     * in the order given by sortCalculatedFields. Errors reported by the sort are ignored.
     */
    public static ArrayList<Field> sortedCalculationFieldList(ArrayList<Field> requiredCalculatedFields, ArrayList<Field> allFields) {
        ArrayList<Field> outputList = new ArrayList<Field>();
        HashSet outputSet = new HashSet();

        for (Field calculatedField : requiredCalculatedFields) {
            addRequiredCalculatedFields(calculatedField, allFields, outputList, outputSet);
        }    
        
        return CalculatedFieldsTransformation.sortCalculatedFields(outputList, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError e) {
            }
        });
    }
    
    private static void addRequiredCalculatedFields(Field calculatedField, ArrayList<Field> allFields, ArrayList<Field> outputList, HashSet outputSet) {               
        // The name is marked before recursing, so fields that reference each other in a cycle
        // still end the recursion.
        if (outputSet.contains(calculatedField.getFieldName())) {
            return;
        }
        
        outputSet.add(calculatedField.getFieldName());
        outputList.add(calculatedField);
        
        // Parse errors are swallowed. A null result ends only this branch, and the field itself is
        // still kept.
        ArrayList<String> referencedNames = ExpressionParser.getReferencedColumns(calculatedField.getExpression(), new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                //do nothing
            }
        });
        if (referencedNames == null) {
            return;
        }
        
        for (String name : referencedNames) {                
            Field referencedField = getField(allFields, name);
            if (referencedField != null && referencedField.getIsCalculated()) {
                addRequiredCalculatedFields(referencedField, allFields, outputList, outputSet);
            }
        }
    }
    
    /**
     * Calculated fields met along the way go into a throwaway list here.
     */
    public static ArrayList<Field> getRequiredFieldsForCalculated(ArrayList<Field> calculatedFields, ArrayList<Field> allFields) {
        return getRequiredFieldsForCalculated(calculatedFields, allFields, new ArrayList<Field>());
    }
    
    /**
     * Returns the non-calculated input fields, each once by name. Calculated fields reached along
     * the way are appended to outputCalculatedFields on every visit, so they can repeat.
     */
    public static ArrayList<Field> getRequiredFieldsForCalculated(ArrayList<Field> calculatedFields, 
                                                                  ArrayList<Field> allFields, 
                                                                  ArrayList<Field> outputCalculatedFields) {
        
        ArrayList<Field> outputList = new ArrayList<Field>();
        HashSet outputSet = new HashSet();

        for (Field calculatedField : calculatedFields) {
            addInputFieldsForCalculated(allFields, calculatedField.getExpression(), outputList, outputSet, outputCalculatedFields);
        }
        
        return outputList;
    }
    
    /**
     * The dedup sets are new for each call. Entries already in outputMeasures or
     * outputCalculatedFields from an earlier call are not checked.
     */
    private static ArrayList<Field> getRequiredFieldsForMeasure(ArrayList<MeasureColumnSpec> calculatedFields,
                                                                ArrayList<Field> allFields, 
                                                                ArrayList<MeasureColumnSpec> allMeasures,
                                                                ArrayList<Field> outputCalculatedFields, 
                                                                ArrayList<MeasureColumnSpec> outputMeasures) {
        
        ArrayList<Field> outputList = new ArrayList<Field>();
        HashSet outputSet = new HashSet();
        HashSet outputMeasureSet = new HashSet();
        for (MeasureColumnSpec calculatedField : calculatedFields) {
            addInputFieldsForMeasure(allFields, 
                                        allMeasures, 
                                        calculatedField.getExpression(), 
                                        outputList, 
                                        outputSet,
                                        outputMeasureSet,
                                        outputCalculatedFields,
                                        outputMeasures);
        }
        
        return outputList;
    }
    
    /**
     * A reference matches a measure either by exact name or by ending in a space plus the name.
     * For example, "Sum Sales" matches a measure named "Sales". The first measure in list order
     * wins.
     */
    private static MeasureColumnSpec getMeasureColumnBasedOnReference(ArrayList<MeasureColumnSpec> measures, String referencedColumn) {
        int valueCount = measures.size();
        for (int i = 0; i < valueCount; i++) {
            MeasureColumnSpec measure = measures.get(i);
            if (NativeStringUtility.endsWith(referencedColumn, " " + measure.getName()) || measure.getName().equals(referencedColumn))
                return measure;
        }        
        return null;
    }
    
    private static void addInputFieldsForMeasure(ArrayList<Field> fields, 
                                                 ArrayList<MeasureColumnSpec> measures,
                                                 String expression, 
                                                 ArrayList<Field> outputList, 
                                                 HashSet addedFields,
                                                 HashSet addedMeasures,
                                                 ArrayList<Field> outputCalculatedFields, 
                                                 ArrayList<MeasureColumnSpec> outputMeasures) {
        ArrayList<String> referencedNames = ExpressionParser.getReferencedColumns(expression, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError e) {
                //do nothing 
            }
        });
        if (referencedNames == null) {
            return;
        }
        
        for (String name : referencedNames) {            
            MeasureColumnSpec referencedMeasure = getMeasureColumnBasedOnReference(measures, name);
            // When a name resolves to both a field and a measure, the field branch is taken and
            // the measure is ignored.
            Field referencedField = getField(fields, name);
            if (referencedField == null && referencedMeasure == null) {
                continue;
            }
            
            // Calculated fields and calculated measures are recorded on every visit and expanded
            // into their own references. Only plain fields and plain measures are deduplicated, by
            // name.
            if (referencedField != null && referencedField.getIsCalculated()) {
                outputCalculatedFields.add(referencedField);
                addInputFieldsForMeasure(fields, measures, referencedField.getExpression(), outputList, addedFields, addedMeasures, outputCalculatedFields, outputMeasures);
            } else if (referencedField != null && !addedFields.contains(referencedField.getFieldName())) {                
                outputList.add(referencedField);
                addedFields.add(referencedField.getFieldName());
            } else if (referencedMeasure != null && referencedMeasure.getIsCalculated()) {
                outputMeasures.add(referencedMeasure);
                addInputFieldsForMeasure(fields, measures, referencedMeasure.getExpression(), outputList, addedFields, addedMeasures, outputCalculatedFields, outputMeasures);
            } else if (referencedMeasure != null && !addedMeasures.contains(referencedMeasure.getName())) {
                outputMeasures.add(referencedMeasure);
                addedMeasures.add(referencedMeasure.getName());
            }
        }
    }
    
    private static void addInputFieldsForCalculated(ArrayList<Field> fields, 
                                                   String expression, 
                                                   ArrayList<Field> outputList, 
                                                   HashSet addedFields,
                                                   ArrayList<Field> outputCalculatedFields) {
        // Parse errors are ignored, and an expression that yields no references contributes
        // nothing.
        ArrayList<String> referencedNames = ExpressionParser.getReferencedColumns(expression, new DataLayerErrorBlock() {
                @Override
                public void invoke(ReportPlusError e) {
                    //do nothing
                }
            });
        if (referencedNames == null) {
            return;
        }
        
        for (String name : referencedNames) {
            Field referencedField = getField(fields, name);
            if (referencedField == null) {
                continue;
            }
            
            // A calculated field is not an input itself. Its expression is expanded so that the
            // plain fields underneath end up in outputList.
            if (referencedField.getIsCalculated()) {                
                outputCalculatedFields.add(referencedField);
                addInputFieldsForCalculated(fields, referencedField.getExpression(), outputList, addedFields, outputCalculatedFields);                
            } else if (!addedFields.contains(referencedField.getFieldName())) {                
                outputList.add(referencedField);
                addedFields.add(referencedField.getFieldName());
            }
        }
    }
    // Builds a dictionary of field name -> field label mapping which can be used for looking up field labels based on their names (and vice-versa).
    // Keys/values which have the same field name and label are omitted from the dictionary.
    public static HashMap buildFieldLabel2NameMapping(ArrayList fields, boolean toName) {

        // When two fields share a key, the later field overwrites the earlier one. With toName
        // true, a field "cust_id" labelled "Customer" gives "Customer" -> "cust_id".
        HashMap dict = new HashMap();

        for (int i = 0; i < fields.size(); i++) {
            Field field = (Field)fields.get(i);
            String fieldDisplayName = getFieldDisplayName(field);

            // A field without a display name is left out, just like one whose label equals its
            // name.
            if (fieldDisplayName != null && !fieldDisplayName.equals(field.getFieldName())) {
                String key = toName ? fieldDisplayName : field.getFieldName();
                String value = toName ? field.getFieldName() : fieldDisplayName;

                dict.put(key, value);
            }
        }

        return dict;
    }

    // Sets all fields in the passed array to be visible.
    public static void makeFieldsVisible(ArrayList<Field> fields) {
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            field.setIsHidden(false);
        }
    }

    // Returns the array of all visible fields.
    public static ArrayList<Field> getVisibleFields(ArrayList<Field> fields) {

        // The result is always a new list, even when nothing is visible. Field order is kept.
        if (isEmptyFieldsArray(fields)) {
            return new ArrayList<Field>();
        }

        ArrayList<Field> visibleFields = new ArrayList();
        for (Field field : fields) {
            if (field.getIsHidden()) {
                continue;
            }

            visibleFields.add(field);
        }

        return visibleFields;
    }

    /**
     * Compares fieldName against the aggregation label built from each value field, not against
     * the raw field name. The first match is returned, and null when none matches.
     */
    public static SummarizationValueField findAggregationForFieldName(ArrayList<SummarizationValueField> valueFieldList, String fieldName) {

        for (SummarizationValueField v : valueFieldList) {
            if (getAggregationLabel(v.getFieldName(), v.getAggregationType()).equals(fieldName)) {
                return v;
            }
        }

        return null;
    }
    
    public static DateGlobalFilter getFirstDateGlobalFilter(ArrayList<GlobalFilter> globalFilters) {
        // The filters are copied into an untyped list before the lookup, and globalFilters itself
        // is not modified here.
        ArrayList list = new ArrayList();
        
        for (int i = 0; i < globalFilters.size(); i++) {
            list.add(globalFilters.get(i));
        }
        
        return getFirstDateGlobalFilterClient(list);
    }
}
