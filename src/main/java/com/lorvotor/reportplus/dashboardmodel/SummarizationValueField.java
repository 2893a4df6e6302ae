/*
 * Describes one aggregated measure of a summary: its aggregation and sort type, visibility,
 * whether it is a calculated expression, optional formatting, conditional formatting and filter,
 * and captions. The no-argument constructor sets sum and no sorting. The copy constructor copies
 * the four nested spec objects through CloneUtils.cloneObject and shares the scalars. The JSON
 * constructor and toJson use the same keys, so a field survives a round trip through a JSON map.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class SummarizationValueField extends SummarizationBaseField implements IDashboardModelObject {
	private String _fieldLabel;
	public String setFieldLabel(String value) {
		_fieldLabel = value;
		return value;
	}
	public String getFieldLabel() {
		return _fieldLabel;
	}

	/**
	 * SummarizationSpec reads this flag in hasVisibleValues and removeHiddenValues.
	 */
	private boolean _isHidden;
	public boolean setIsHidden(boolean value) {
		_isHidden = value;
		return value;
	}
	public boolean getIsHidden() {
		return _isHidden;
	}

	/**
	 * The __DEFAULT initial value stays only until a constructor runs, because each of the three
	 * constructors overwrites it.
	 */
	private DashboardAggregationType _aggregationType = DashboardAggregationType.__DEFAULT;
	public DashboardAggregationType setAggregationType(DashboardAggregationType value) {
		_aggregationType = value;
		return value;
	}
	public DashboardAggregationType getAggregationType() {
		return _aggregationType;
	}

	private DashboardSortingType _sorting = DashboardSortingType.__DEFAULT;
	public DashboardSortingType setSorting(DashboardSortingType value) {
		_sorting = value;
		return value;
	}
	public DashboardSortingType getSorting() {
		return _sorting;
	}

	/**
	 * SummarizationSpec uses this flag to split value fields into calculated and non-calculated
	 * ones and to strip the calculated ones.
	 */
	private boolean _isCalculated;
	public boolean setIsCalculated(boolean value) {
		_isCalculated = value;
		return value;
	}
	public boolean getIsCalculated() {
		return _isCalculated;
	}

	private String _expression;
	public String setExpression(String value) {
		_expression = value;
		return value;
	}
	public String getExpression() {
		return _expression;
	}

	private FormattingSpec _formatting;
	public FormattingSpec setFormatting(FormattingSpec value) {
		_formatting = value;
		return value;
	}
	public FormattingSpec getFormatting() {
		return _formatting;
	}

	private FormattingSpec _metadataFormatting;
	public FormattingSpec setMetadataFormatting(FormattingSpec value) {
		_metadataFormatting = value;
		return value;
	}
	public FormattingSpec getMetadataFormatting() {
		return _metadataFormatting;
	}

	private ConditionalFormattingSpec _conditionalFormatting;
	public ConditionalFormattingSpec setConditionalFormatting(ConditionalFormattingSpec value) {
		_conditionalFormatting = value;
		return value;
	}
	public ConditionalFormattingSpec getConditionalFormatting() {
		return _conditionalFormatting;
	}

	/**
	 * May be null. SummarizationSpec.removeFilteringInValues sets it to null, and
	 * hasFilteringInValues checks it.
	 */
	private Filter _filter;
	public Filter setFilter(Filter value) {
		_filter = value;
		return value;
	}
	public Filter getFilter() {
		return _filter;
	}

	private String _userCaption;
	public String setUserCaption(String value) {
		_userCaption = value;
		return value;
	}
	public String getUserCaption() {
		return _userCaption;
	}

	private boolean _isDataModelMeasure;
	public boolean setIsDataModelMeasure(boolean value) {
		_isDataModelMeasure = value;
		return value;
	}
	public boolean getIsDataModelMeasure() {
		return _isDataModelMeasure;
	}

	/**
	 * Only this constructor gives SUM and NONE; the copy and JSON constructors take both values
	 * from their source instead.
	 */
	public SummarizationValueField() {
		
		this.setAggregationType(DashboardAggregationType.SUM);
		this.setSorting(DashboardSortingType.NONE);
	}

	public SummarizationValueField(SummarizationValueField other) {
		super(other);
		
		
		this.setFieldLabel(other.getFieldLabel());
		this.setIsHidden(other.getIsHidden());
		this.setAggregationType(other.getAggregationType());
		this.setSorting(other.getSorting());
		this.setIsCalculated(other.getIsCalculated());
		this.setExpression(other.getExpression());
		// The nested specs are copied through CloneUtils.cloneObject so that the copy does not
		// share them with the source. The strings and enums are assigned directly.
		this.setFormatting((FormattingSpec)CloneUtils.cloneObject(other.getFormatting()));
		this.setMetadataFormatting((FormattingSpec)CloneUtils.cloneObject(other.getMetadataFormatting()));
		this.setConditionalFormatting((ConditionalFormattingSpec)CloneUtils.cloneObject(other.getConditionalFormatting()));
		this.setFilter((Filter)CloneUtils.cloneObject(other.getFilter()));
		this.setUserCaption(other.getUserCaption());
		this.setIsDataModelMeasure(other.getIsDataModelMeasure());
	}

	public SummarizationValueField(HashMap json) {
		super(json);
		
		
		this.setFieldLabel(JsonUtility.loadString(json, "FieldLabel"));
		this.setIsHidden(JsonUtility.loadBool(json, "IsHidden"));
		// The enum values are stored as strings and turned back into enums by
		// DashboardEnumDeserialization, the inverse of DashboardEnumSerialization in toJson.
		this.setAggregationType(DashboardEnumDeserialization.readAggregationType(JsonUtility.loadString(json, "AggregationType")));
		this.setSorting(DashboardEnumDeserialization.readSortingType(JsonUtility.loadString(json, "Sorting")));
		this.setIsCalculated(JsonUtility.loadBool(json, "IsCalculated"));
		this.setExpression(JsonUtility.loadString(json, "Expression"));
		// Each nested object is parsed only when its key is present; otherwise it stays null,
		// which toJson passes back to saveJsonObject.
		if (JsonUtility.containsKey(json, "Formatting")) {
			this.setFormatting(FormattingSpec.fromJson(NativeDataLayerUtility.getJsonObject(json.get("Formatting"))));
		}
		if (JsonUtility.containsKey(json, "MetadataFormatting")) {
			this.setMetadataFormatting(FormattingSpec.fromJson(NativeDataLayerUtility.getJsonObject(json.get("MetadataFormatting"))));
		}
		if (JsonUtility.containsKey(json, "ConditionalFormatting")) {
			this.setConditionalFormatting(new ConditionalFormattingSpec(NativeDataLayerUtility.getJsonObject(json.get("ConditionalFormatting"))));
		}
		if (JsonUtility.containsKey(json, "Filter")) {
			this.setFilter(Filter.fromJson(NativeDataLayerUtility.getJsonObject(json.get("Filter"))));
		}
		this.setUserCaption(JsonUtility.loadString(json, "UserCaption"));
		// Uses an explicit default of false for maps that lack this key, unlike the other
		// booleans, which use the two-argument loadBool.
		this.setIsDataModelMeasure(JsonUtility.loadBool(json, "IsDataModelMeasure", false));
	}

	public Object clone() {
		return new SummarizationValueField(this);
	}

	public HashMap toJson() {
		HashMap json = new HashMap();

		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "FieldName", this.getFieldName());
		JsonUtility.saveObject(json, "Description", this.getDescription());
		JsonUtility.saveObject(json, "FieldLabel", this.getFieldLabel());
		JsonUtility.saveBool(json, "IsHidden", this.getIsHidden());
		// Enums are written through DashboardEnumSerialization so that the JSON constructor can
		// read them back with DashboardEnumDeserialization.
		JsonUtility.saveObject(json, "AggregationType", DashboardEnumSerialization.writeAggregationType(this.getAggregationType()));
		JsonUtility.saveObject(json, "Sorting", DashboardEnumSerialization.writeSortingType(this.getSorting()));
		JsonUtility.saveBool(json, "IsCalculated", this.getIsCalculated());
		JsonUtility.saveObject(json, "Expression", this.getExpression());
		// The four nested specs are written as JSON objects through saveJsonObject; they mirror
		// the four optional keys the JSON constructor checks for.
		JsonUtility.saveJsonObject(json, "Formatting", this.getFormatting());
		JsonUtility.saveJsonObject(json, "MetadataFormatting", this.getMetadataFormatting());
		JsonUtility.saveJsonObject(json, "ConditionalFormatting", this.getConditionalFormatting());
		JsonUtility.saveJsonObject(json, "Filter", this.getFilter());
		JsonUtility.saveObject(json, "UserCaption", this.getUserCaption());
		JsonUtility.saveBool(json, "IsDataModelMeasure", this.getIsDataModelMeasure());
		return json;
	}
}
