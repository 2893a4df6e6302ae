package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/**
 * Represents the financial settings of a visualization
 */
public class FinancialSettings  implements IDashboardModelObject{
	
	/**
	 * Holds a field name, not a value. The four field names are independent, and none is checked
	 * against the others.
	 */
	private String _financialOpenField;
	
	/**
	 * A string indicating which field is used to generate the financial chart open values
	 * @return The value set
	 */
	public String setFinancialOpenField(String value) {
		return _financialOpenField = value;
	}
	/**
	 * A string indicating which field is used to generate the financial chart open values
	 * @see setFinancialOpenField
	 * @return The value of the property
	 */
	public String getFinancialOpenField() {
		return _financialOpenField;
	}
	
	
	private String _financialHighField;
	
	/**
	 * A string indicating which field is used to generate the financial chart high values
	 * @return The value set
	 */
	public String setFinancialHighField(String value) {
		return _financialHighField = value;
	}
	/**
	 * A string indicating which field is used to generate the financial chart high values
	 * @see setFinancialHighField
	 * @return The value of the property
	 */
	public String getFinancialHighField() {
		return _financialHighField;
	}
	 
	private String _financialLowField;
	
	/**
	 * A string indicating which field is used to generate the financial chart low values
	 * @return The value set
	 */
	public String setFinancialLowField(String value) {
		return _financialLowField = value;
	}
	/**
	 * A string indicating which field is used to generate the financial chart low values
	 * @see setFinancialLowField
	 * @return The value of the property
	 */
	public String getFinancialLowField() {
		return _financialLowField;
	}
	
	private String _financialCloseField;
	
	/**
	 * A string indicating which field is used to generate the financial chart close values
	 * @return The value set
	 */
	public String setFinancialCloseField(String value) {
		return _financialCloseField = value;
	}
	/**
	 * A string indicating which field is used to generate the financial chart close values
	 * @see setFinancialCloseField
	 * @return The value of the property
	 */
	public String getFinancialCloseField() {
		return _financialCloseField;
	}

	/**
	 * Creates object
	 */
	public FinancialSettings() {
	}


	/**
	 * Creates from other object
	 */
	public FinancialSettings(FinancialSettings  other) {
		// String references are shared with the source, which is enough because strings cannot
		// change.
		setFinancialOpenField(other.getFinancialOpenField());
		setFinancialHighField(other.getFinancialHighField());
		setFinancialLowField(other.getFinancialLowField());
		setFinancialCloseField(other.getFinancialCloseField());
	}

	@SuppressWarnings("unchecked")
	public FinancialSettings(HashMap json) {
	
			// These four keys must match the ones toJson writes, or a settings object will not
			// survive a save and load.
			setFinancialOpenField(JsonUtility.<String>loadString(json, "FinancialOpenField"));
		
			setFinancialHighField(JsonUtility.<String>loadString(json, "FinancialHighField"));
		
			setFinancialLowField(JsonUtility.<String>loadString(json, "FinancialLowField"));
		
			setFinancialCloseField(JsonUtility.<String>loadString(json, "FinancialCloseField"));
	}

	public Object clone() {
			// Delegates to the copy constructor, so clone and copy produce the same result.
			return new FinancialSettings(this);
		}
	
	@SuppressWarnings("unchecked")
	public HashMap toJson() {
		HashMap json = new HashMap();
		// Any key renamed here must also be renamed in the JSON constructor.
		JsonUtility.saveObject(json, "FinancialOpenField", getFinancialOpenField());
		JsonUtility.saveObject(json, "FinancialHighField", getFinancialHighField());
		JsonUtility.saveObject(json, "FinancialLowField", getFinancialLowField());
		JsonUtility.saveObject(json, "FinancialCloseField", getFinancialCloseField());
		return json;
	}
	
	public static FinancialSettings fromJson(HashMap json) {
		return new FinancialSettings(json);
	}
}
