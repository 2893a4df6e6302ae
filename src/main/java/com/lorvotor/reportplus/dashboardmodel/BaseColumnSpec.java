/*
 * Abstract description of a data column. Subclasses implement the accessors for label, type,
 * aggregation, sorting, filter, formatting, visibility, expression and caption, and this class
 * stores only a tabular field and a location. The static fromJson method maps the "_type" tags of
 * the dimension, measure and tabular column specs to their classes, and returns null otherwise.
 * getColumnReferenceCaption combines location, type, aggregation and the user caption to choose
 * the text shown for a column. applyColumn copies a subset of user settings from another spec.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;

import java.util.HashMap;

public abstract class BaseColumnSpec implements IJSONSerializable {

	protected BaseColumnSpec() {
	}

	protected BaseColumnSpec(BaseColumnSpec other) {

	}

	@SuppressWarnings("rawtypes")
	protected BaseColumnSpec(HashMap json) {

	}

	@Override
	public abstract HashMap toJson();

	public static BaseColumnSpec fromJson(HashMap json) {
		String instanceType = json.containsKey("_type") ? (String) json.get("_type") : null;
		if ("DimensionColumnSpecType".equals(instanceType)) {
			return new DimensionColumnSpec(json);
		} else if ("MeasureColumnSpecType".equals(instanceType)) {
			return new MeasureColumnSpec(json);
		} else if ("TabularColumnSpecType".equals(instanceType)) {
			return new TabularColumnSpec(json);
		} else {
			return null;
		}
	}

	/**
	 * No constructor here sets this field or _location, so both start as null.
	 * getColumnReferenceCaption calls equals on the location, so the location must be set before
	 * that method is called.
	 */
	private Field _tabularField;

	public Field setTabularField(Field value) {
		return _tabularField = value;
	}

	public Field getTabularField() {
		return _tabularField;
	}

	private String _location;

	public String setLocation(String value) {
		return _location = value;
	}

	public String getLocation() {
		return _location;
	}

	public abstract String getIdentifier();

	public abstract String getName();

	public abstract String setLabel(String label);

	public abstract String getLabel();

	public abstract String getDescription();

	public abstract DashboardDataType setType(DashboardDataType type);

	public abstract DashboardDataType getType();
	
	public abstract DashboardDataType getDisplayType();

	public abstract DashboardAggregationType setAggregation(DashboardAggregationType aggregation);

	public abstract DashboardAggregationType getAggregation();

	public abstract DashboardDateAggregationType setDateAggregation(DashboardDateAggregationType dateAggregation);

	public abstract DashboardDateAggregationType getDateAggregation();
	
	public abstract int setDateFiscalYearStartMonth(int month);

	public abstract int getDateFiscalYearStartMonth();

	public abstract DashboardSortingType setSorting(DashboardSortingType sorting);

	public abstract DashboardSortingType getSorting();

	public abstract String setSortByField(String sortByField);

	public abstract String getSortByField();

	public abstract Filter setFilter(Filter filter);

	public abstract Filter getFilter();

	public abstract FormattingSpec setFormatting(FormattingSpec formatting);

	public abstract FormattingSpec getFormatting();

	/**
	 * Returns null by default; subclasses may override it to supply formatting that comes from
	 * metadata.
	 */
	public FormattingSpec getMetadataFormatting() {
		return null;
	}

	public abstract ConditionalFormattingSpec setConditionalFormatting(ConditionalFormattingSpec conditionalFormatting);

	public abstract ConditionalFormattingSpec getConditionalFormatting();

	public abstract boolean setIsHidden(boolean isHidden);

	public abstract boolean getIsHidden();

	public abstract boolean setIsCalculated(boolean isCalculated);

	public abstract boolean getIsCalculated();

	public abstract String setExpression(String expression);

	public abstract String getExpression();

	public abstract boolean setSortByCaption(boolean sortByCaption);

	public abstract boolean getSortByCaption();

	public abstract String setUserCaption(String userCaption);

	public abstract String getUserCaption();

	public abstract String getDisplayCaption();

	public abstract ColumnAxisSpec setAxis(ColumnAxisSpec axis);

	public abstract ColumnAxisSpec getAxis();

	/**
	 * Returns false by default. A subclass that returns true keeps its values-section columns from
	 * getting the aggregation label in getColumnReferenceCaption.
	 */
	public boolean getIsXmla() {
		return false;
	}

	public String getColumnReferenceCaption() {
		// Any location other than the rows section or the label section counts as a values column.
		boolean isValues = !this.getLocation().equals(VisualizationDataSpec.rowsSection)
				&& !this.getLocation().equals(VisualizationDataSpec.labelSection);

		// Example: a NUMBER column in a values section that is not calculated, not Xmla and has a
		// blank user caption gets the label from getAggregationLabel, built from its display
		// caption and aggregation. A column that fails any of these checks falls through to the
		// caption rules below.
		if (isValues && !this.getIsCalculated() && !this.getIsXmla()
				&& (this.getType() == DashboardDataType.NUMBER || this.getType() == DashboardDataType.STRING1)
				&& NativeStringUtility.isNullOrWhiteSpace(this.getUserCaption())) {
			return DashboardModelUtils.getAggregationLabel(this.getDisplayCaption(), this.getAggregation());
		}

		// A user caption made only of whitespace counts as absent, so the display caption is used
		// instead.
		if (NativeStringUtility.isNullOrWhiteSpace(this.getUserCaption())) {
			return this.getDisplayCaption();
		}

		return this.getUserCaption();
	}

	/**
	 * Copies only the axis, aggregation, formatting, conditional formatting, filter, date
	 * aggregation, fiscal-year start month and user caption. Label, type, sorting, hidden state
	 * and expression are left as they are. A null argument makes the call do nothing. Each getter
	 * result goes straight to the matching setter, so whether the two specs then share formatting
	 * or filter objects depends on the subclass setters.
	 */
	public void applyColumn(BaseColumnSpec other) {
		if (other != null) {
			this.setAxis(other.getAxis());
			this.setAggregation(other.getAggregation());
			this.setFormatting(other.getFormatting());
			this.setConditionalFormatting(other.getConditionalFormatting());
			this.setFilter(other.getFilter());
			this.setDateAggregation(other.getDateAggregation());
			this.setDateFiscalYearStartMonth(other.getDateFiscalYearStartMonth());
			this.setUserCaption(other.getUserCaption());
		}
	}

	/**
	 * Forwards to StringHelper.isNullOrEmpty, so a null string and an empty string give the same
	 * result.
	 */
	public static boolean stringIsNullOrEmpty(String value) {
		return StringHelper.isNullOrEmpty(value);
	}
}
