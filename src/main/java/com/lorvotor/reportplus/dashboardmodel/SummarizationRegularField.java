/*
 * A concrete dimension field that adds nothing to its base beyond cloning and JSON output;
 * SummarizationSpec.addRegularRow uses it to append a row by field name.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class SummarizationRegularField extends SummarizationDimensionField implements IDashboardModelObject {
	
	public SummarizationRegularField() {
		
	}

	public SummarizationRegularField(SummarizationRegularField other) {
		super(other);
	}
	public SummarizationRegularField(HashMap json) {
		super(json);
	}
	
	public Object clone() {
		return new SummarizationRegularField(this);
	}
	
	/**
	 * Writes the type tag, name, description, drill-down elements and sort-by field; ExpandedItems
	 * is not written, and the base JSON constructor does not read it back either.
	 */
	public HashMap toJson() {
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "FieldName", this.getFieldName());
		JsonUtility.saveObject(json, "Description", this.getDescription());
		JsonUtility.saveStringList(json, "DrillDownElements", this.getDrillDownElements());
		JsonUtility.saveObject(json, "SortByField", this.getSortByField());
		return json;
	}
}
