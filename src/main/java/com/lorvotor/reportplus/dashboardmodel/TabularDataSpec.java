/*
 * Holds the data settings of a tabular widget: two field lists (plain and transposed, picked by
 * the transposed flag), quick filters, a summarization spec of row and value fields, and joined
 * additional tables. It is read from a JSON map by one constructor, written back by toJson, and
 * copied by the copy constructor into fresh lists. The helper methods change the field list and
 * the summarization spec together, for example by joining another spec's fields under an alias,
 * swapping a value field for a calculated expression, or adding a pivot row.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;

import java.util.ArrayList;
import java.util.HashMap;

public class TabularDataSpec extends DataSpec
implements IDashboardModelObject {

    /**
     * Picks the active field list. hasDescendingSortingInRows reads the transposed list when this
     * is true and the plain list otherwise.
     */
    private boolean _isTransposed;

    public boolean setIsTransposed(boolean value) {
        this._isTransposed = value;
        return value;
    }

    /**
     * Specifies the way data is shown in a data widget.
     */
    public boolean getIsTransposed() {
        return this._isTransposed;
    }

    /**
     * Both the no-arg constructor and the JSON constructor start this as an empty list, so
     * addAdditionalFields, addPivotRegularRow and replaceValueFieldWithExpression can append to it
     * directly.
     */
    private ArrayList<Field> _fields;

    public ArrayList<Field> setFields(ArrayList<Field> value) {
        this._fields = value;
        return value;
    }

    /**
     * (compatibility) Fields of non-transposed table
     *
     * @ChildMember
     */
    public ArrayList<Field> getFields() {
        return this._fields;
    }

    private ArrayList<Field> _transposedFields;

    public ArrayList<Field> setTransposedFields(ArrayList<Field> value) {
        this._transposedFields = value;
        return value;
    }

    /**
     * (compatibility) Fields of transposed table
     *
     * @ChildMember
     */
    public ArrayList<Field> getTransposedFields() {
        return this._transposedFields;
    }

    private ArrayList<QuickFilter> _quickFilters;

    public ArrayList<QuickFilter> setQuickFilters(ArrayList<QuickFilter> value) {
        this._quickFilters = value;
        return value;
    }

    /**
     * List of quick filters for further data filtering
     *
     * @ChildMember
     */
    public ArrayList<QuickFilter> getQuickFilters() {
        return this._quickFilters;
    }

    private SummarizationSpec _summarizationSpec;

    public SummarizationSpec setSummarizationSpec(SummarizationSpec value) {
        this._summarizationSpec = value;
        return value;
    }

    /**
     * Specs for data summarization settings (Grouping, Aggregation)
     *
     * @ChildMember
     */
    public SummarizationSpec getSummarizationSpec() {
        return this._summarizationSpec;
    }

    private ArrayList<AdditionalTable> _additionalTables;

    public ArrayList<AdditionalTable> setAdditionalTables(ArrayList<AdditionalTable> value) {
        this._additionalTables = value;
        return value;
    }

    /**
     * @ChildMember
     */
    public ArrayList<AdditionalTable> getAdditionalTables() {
        return this._additionalTables;
    }

    private ArrayList<ServiceAdditionalTable> _serviceAdditionalTables;

    public ArrayList<ServiceAdditionalTable> setServiceAdditionalTables(ArrayList<ServiceAdditionalTable> value) {
        this._serviceAdditionalTables = value;
        return value;
    }

    /**
     * @ChildMember
     */
    public ArrayList<ServiceAdditionalTable> getServiceAdditionalTables() {
        return this._serviceAdditionalTables;
    }

    /**
     * The no-arg constructor replaces this __DEFAULT value with ASC. The JSON constructor uses
     * whatever readSortingType returns for the stored string.
     */
    private DashboardSortingType _fieldListSorting=DashboardSortingType.__DEFAULT;

    public DashboardSortingType setFieldListSorting(DashboardSortingType value) {
        this._fieldListSorting = value;
        return value;
    }

    /**
     * Specifies how the field list is sorted
     */
    public DashboardSortingType getFieldListSorting() {
        return this._fieldListSorting;
    }

    /**
     * Every list starts empty, but the summarization spec is left unset. A spec must be set before
     * calling hasDescendingSortingInRows, replaceValueFieldWithExpression or addPivotRegularRow,
     * because they use it without checking.
     */
    public TabularDataSpec() {
        super();
        this.setFields(new ArrayList<Field>());
        this.setTransposedFields(new ArrayList<Field>());
        this.setQuickFilters(new ArrayList<QuickFilter>());
        this.setAdditionalTables(new ArrayList<AdditionalTable>());
        this.setServiceAdditionalTables(new ArrayList<ServiceAdditionalTable>());
        this.setFieldListSorting(DashboardSortingType.ASC);
    }

    /**
     * The copy constructor
     */
    public TabularDataSpec(final TabularDataSpec other) {
        // The base class copies its own part first. Each list here is built into a new ArrayList
        // through CloneListUtils instead of sharing the other object's list.
        super(other);
        this.setIsTransposed(other.getIsTransposed());
        this.setFields(CloneListUtils.cloneList(other.getFields(), new ArrayList()));
        this.setTransposedFields(CloneListUtils.cloneList(other.getTransposedFields(), new ArrayList()));
        this.setQuickFilters(CloneListUtils.cloneList(other.getQuickFilters(), new ArrayList()));
        this.setSummarizationSpec((SummarizationSpec) CloneUtils.cloneObject(other.getSummarizationSpec()));
        this.setAdditionalTables(CloneListUtils.cloneList(other.getAdditionalTables(), new ArrayList()));
        this.setServiceAdditionalTables(CloneListUtils.cloneList(other.getServiceAdditionalTables(), new ArrayList()));
        this.setFieldListSorting(other.getFieldListSorting());
    }

    /**
     * The constructor from JSON object
     */
    public TabularDataSpec(final HashMap json) {
        // A missing list key leaves an empty list rather than null, so a spec loaded from sparse
        // JSON behaves like a new one. A missing SummarizationSpec key leaves that spec unset.
        super(json);
        this.setIsTransposed(JsonUtility.<Boolean>loadBool(json, "IsTransposed"));
        this.setFields(new ArrayList<Field>());
        if (JsonUtility.containsKey(json, "Fields")) {
            final ArrayList jsonFields = NativeDataLayerUtility.getJsonList(json, "Fields");
            int jsonFieldsSize = jsonFields.size();
            for (int i = 0; i < jsonFieldsSize; i++) {

                // Each entry is turned into a map by getJsonObject and parsed by the Field JSON
                // constructor, so the list keeps the JSON order.
                this.getFields().add(new Field(NativeDataLayerUtility.getJsonObject(jsonFields.get(i))));
            }
        }
        this.setTransposedFields(new ArrayList<Field>());
        if (JsonUtility.containsKey(json, "TransposedFields")) {
            final ArrayList jsonTransposedFields = NativeDataLayerUtility.getJsonList(json, "TransposedFields");
            int jsonTransposedFieldsSize = jsonTransposedFields.size();
            for (int i = 0; i < jsonTransposedFieldsSize; i++) {

                this.getTransposedFields().add(new Field(NativeDataLayerUtility.getJsonObject(jsonTransposedFields.get(i))));
            }
        }
        this.setQuickFilters(new ArrayList<QuickFilter>());
        if (JsonUtility.containsKey(json, "QuickFilters")) {
            final ArrayList jsonQuickFilters = NativeDataLayerUtility.getJsonList(json, "QuickFilters");
            int jsonQuickFiltersSize = jsonQuickFilters.size();
            for (int i = 0; i < jsonQuickFiltersSize; i++) {

                this.getQuickFilters().add(new QuickFilter(NativeDataLayerUtility.getJsonObject(jsonQuickFilters.get(i))));
            }
        }
        if (JsonUtility.containsKey(json, "SummarizationSpec")) {
            this.setSummarizationSpec(new SummarizationSpec(NativeDataLayerUtility.getJsonObject(json.get("SummarizationSpec"))));
        }
        this.setAdditionalTables(new ArrayList<AdditionalTable>());
        if (JsonUtility.containsKey(json, "AdditionalTables")) {
            final ArrayList jsonAdditionalTables = NativeDataLayerUtility.getJsonList(json, "AdditionalTables");
            int jsonAdditionalTablesSize = jsonAdditionalTables.size();
            for (int i = 0; i < jsonAdditionalTablesSize; i++) {

                this.getAdditionalTables().add(new AdditionalTable(NativeDataLayerUtility.getJsonObject(jsonAdditionalTables.get(i))));
            }
        }
        this.setServiceAdditionalTables(new ArrayList<ServiceAdditionalTable>());
        if (JsonUtility.containsKey(json, "ServiceAdditionalTables")) {
            final ArrayList jsonServiceAdditionalTables = NativeDataLayerUtility.getJsonList(json, "ServiceAdditionalTables");
            int jsonServiceAdditionalTablesSize = jsonServiceAdditionalTables.size();
            for (int i = 0; i < jsonServiceAdditionalTablesSize; i++) {

                this.getServiceAdditionalTables().add(new ServiceAdditionalTable(NativeDataLayerUtility.getJsonObject(jsonServiceAdditionalTables.get(i))));
            }
        }
        // FieldListSorting is stored as a string and turned back into the enum through the shared
        // deserialization helper. This mirrors writeSortingType in toJson.
        this.setFieldListSorting(DashboardEnumDeserialization.readSortingType(JsonUtility.<String>loadString(json, "FieldListSorting")));
    }

    /**
     * Make a deep copy of the object
     */
    public Object clone() {
        return new TabularDataSpec(this);
    }

    /**
     * Convert the object to JSON
     */
    public HashMap toJson() {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // DataSourceItem, Expiration and Bindings come from the base class. They are written here
        // field by field, so a new base property will not appear in the JSON unless it is added
        // here as well.
        JsonUtility.saveJsonObject(json, "DataSourceItem", this.getDataSourceItem());
        JsonUtility.saveInt(json, "Expiration", this.getExpiration());
        JsonUtility.saveJsonObject(json, "Bindings", this.getBindings());
        JsonUtility.saveBool(json, "IsTransposed", this.getIsTransposed());
        JsonUtility.saveContainer(json, "Fields", this.getFields());
        JsonUtility.saveContainer(json, "TransposedFields", this.getTransposedFields());
        JsonUtility.saveContainer(json, "QuickFilters", this.getQuickFilters());
        JsonUtility.saveJsonObject(json, "SummarizationSpec", this.getSummarizationSpec());
        JsonUtility.saveContainer(json, "AdditionalTables", this.getAdditionalTables());
        JsonUtility.saveContainer(json, "ServiceAdditionalTables", this.getServiceAdditionalTables());
        JsonUtility.saveObject(json, "FieldListSorting", DashboardEnumSerialization.writeSortingType(this.getFieldListSorting()));
        return json;
    }

    /**
     * Looks only at the row dimensions of the summarization spec. Each row name is found in the
     * active field list, and names with no match are skipped. For example, with rows Region and
     * Year and the Year field sorted DESC, the loop returns true when it reaches Year.
     */
    public boolean hasDescendingSortingInRows() {
        ArrayList<Field> activeFields = (this.getIsTransposed() ? this.getTransposedFields() : this.getFields());
        for (SummarizationDimensionField f : this.getSummarizationSpec().getRows()) {

            Field srcField = DashboardModelUtils.getField(activeFields, f.getFieldName());
            if ((srcField != null) && (srcField.getSorting() == DashboardSortingType.DESC)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses each JSON entry into a Field in order. An empty list gives an empty result.
     */
    public static ArrayList<Field> fieldListFromJson(ArrayList jsonFields) {
        ArrayList<Field> fields = new ArrayList<Field>();
        int jsonListSize = jsonFields.size();
        for (int i = 0; i < jsonListSize; i++) {
            fields.add(new Field(NativeDataLayerUtility.getJsonObject(jsonFields.get(i))));
        }
        return fields;
    }

    /**
     * Only the additional tables count as blending; service additional tables are ignored. A null
     * list gives false.
     */
    public boolean getContainsBlending() {
        return getAdditionalTables() != null && getAdditionalTables().size() > 0;
    }

    public boolean getSupportsDateAggregation() {
        return true;
    }

    public boolean getSupportsDataFilters() {
        return true;
    }

    public boolean getIsTabular() {
        return true;
    }

    public boolean getIsXmla() {
        return false;
    }

    public boolean getSupportsNumericAggregation() {
        return true;
    }

    /**
     * Returns the first quick filter whose field name is exactly equal (case-sensitive) to the one
     * given. A null list or null name returns null at once.
     */
    public QuickFilter getQuickFilter(String fieldName) {
        if (this.getQuickFilters() == null || fieldName == null) {
            return null;
        }
        for (int i = 0; i < this.getQuickFilters().size(); i++) {
            QuickFilter qf = this.getQuickFilters().get(i);
            if (qf.getFieldName().equals(fieldName)) {
                return qf;
            }
        }
        return null;
    }

    /**
     * Registers aDataSpec as a joined table and appends copies of its plain (non-transposed)
     * fields. For example, with alias "Sales", leftField "Id" and rightField "CustId", the join is
     * "[Id]" against "Sales.[CustId]". A field "Amount" is added as "Sales.Amount" unless
     * fieldsAlreadyPrefixed is true. Either way, each added field gets the table alias.
     */
    public void addAdditionalFields(TabularDataSpec aDataSpec, String alias, String leftField, String rightField, boolean fieldsAlreadyPrefixed) {
        AdditionalTable at = new AdditionalTable();
        at.setAlias(alias);
        at.setDataSpec(aDataSpec);
        JoinCondition jc = new JoinCondition();
        jc.setLeftFieldName("[" + leftField + "]");
        jc.setRightFieldName(alias + ".[" + rightField + "]");
        at.getJoinConditions().add(jc);
        this.getAdditionalTables().add(at);

        for (Field f : aDataSpec.getFields()) {
            Field falias = new Field(f);
            if (!fieldsAlreadyPrefixed) {
                falias.setFieldName(alias + "." + falias.getFieldName());
            }
            falias.setTableAlias(alias);
            this.getFields().add(falias);

        }
    }

    /**
     * First doubles any existing braces, then turns square brackets into braces. For example,
     * "[Sales]*2" becomes "{Sales}*2" and "{x}" becomes "{{x}}". Braces must be doubled before the
     * brackets are converted; otherwise the braces made from brackets would be doubled too.
     */
    private static String fieldNameFromExpression(String expression) {
        return NativeStringUtility.replace(NativeStringUtility.replace(NativeStringUtility.replace(NativeStringUtility.replace(expression, "{", "{{"), "}", "}}"), "[", "{"), "]", "}");
    }

    /**
     * Turns an existing value field into a calculated one. The named value field must be in the
     * summarization spec. For "Total" and "[Sales]*2", the field is renamed "Total__{Sales}*2",
     * given the expression and flagged as calculated. It returns the new name, or null when a
     * parse fails and the error handler was given the problem.
     */
    public String replaceValueFieldWithExpression(String valueFieldName, String replacementExpression, DataLayerErrorBlock errorHandler) {
        SummarizationValueField valueField = getSummarizationSpec().valueField(valueFieldName);
        valueField.setFieldName(valueFieldName + "__" + fieldNameFromExpression(replacementExpression));
        valueField.setExpression(replacementExpression);
        valueField.setIsCalculated(true);
        // The rename and the expression are applied before parsing, so a null return here leaves
        // the value field already changed.
        ArrayList<String> references = ExpressionParser.getReferencedColumns(replacementExpression, errorHandler);
        if (references == null) {
            return null;
        }
        for (String r : references) {
            // Any column the expression refers to that has no field gets a NUMBER field, so the
            // expression always has a source column to read.
            if (DashboardModelUtils.getField(getFields(), r) == null) { // The real field is missing
                getFields().add(new Field(r, DashboardDataType.NUMBER));
            }
            // A referenced column that is not yet a value gets a hidden value field. This makes it
            // part of the summarized data without showing it as its own column.
            if (getSummarizationSpec().valueField(r) == null) { // The value is missing
                SummarizationValueField refValueField = new SummarizationValueField();
                refValueField.setFieldName(r);
                refValueField.setIsHidden(true);
                getSummarizationSpec().getValues().add(refValueField);
            }
        }

        // Each calculated value field has references to the old name rewritten to the new name. A
        // parse failure returns null part-way through, after some expressions may already have
        // been rewritten.
        ArrayList<SummarizationValueField> postCalculatedFields = getSummarizationSpec().getCalculatedValueFields();
        for (SummarizationValueField postCalcuField : postCalculatedFields) {
            ArrayList<String> postCalculatedReferences = ExpressionParser.getReferencedColumns(postCalcuField.getExpression(), errorHandler);
            if (postCalculatedReferences == null) {
                return null;
            }
            postCalcuField.setExpression(ExprEvaluator.replaceReference(postCalcuField.getExpression(), valueFieldName, valueField.getFieldName()));
        }

        return valueField.getFieldName();
    }

    /**
     * Adds a STRING1 field when the name is not yet in the plain field list, then adds the row
     * through the summarization spec, which must be set.
     */
    public void addPivotRegularRow(String fieldName) {
        if (DashboardModelUtils.getField(getFields(), fieldName) == null) {
            getFields().add(new Field(fieldName, DashboardDataType.STRING1));
        }
        getSummarizationSpec().addRegularRow(fieldName);
    }

    /**
     * Linear search that returns the first table whose alias equals the one given, or null if none
     * does. Every table's alias must be non-null, since equals is called on it.
     */
    public AdditionalTable getAdditionalTableFromAlias(String tableAlias) {
        for (int i = 0; i < getAdditionalTables().size(); i++) {
            AdditionalTable table = getAdditionalTables().get(i);
            if (table.getAlias().equals(tableAlias)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Works like getAdditionalTableFromAlias, but on the service additional tables.
     */
    public ServiceAdditionalTable getServiceAdditionalTableFromAlias(String serviceTableAlias) {
        for (int i = 0; i < getServiceAdditionalTables().size(); i++) {
            ServiceAdditionalTable table = getServiceAdditionalTables().get(i);
            if (table.getAlias().equals(serviceTableAlias)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Returns the raw field name when no field in the plain list matches. Otherwise it uses the
     * shared display-name helper with the false flag.
     */
    public String getFieldDisplayName(String fieldName) {
        String label = fieldName;
        Field field = DashboardModelUtils.getField(getFields(), fieldName);
        if (field != null) {
            label = DashboardModelUtils.getFieldDisplayName(field, false);
        }
        return label;
    }
}
