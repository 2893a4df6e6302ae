/*
 * Data result holding the values of a global filter and the names of the fields they include. The
 * JSON constructor chooses the hierarchical or plain value class for each entry from its "_type"
 * tag.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalFilterValuesResult extends BaseDataResult {

private ArrayList<GlobalFilterValue> _values;
public ArrayList<GlobalFilterValue> setValues(ArrayList<GlobalFilterValue> value) { _values = value ; return value; } public ArrayList<GlobalFilterValue> getValues() { return _values; } 
private ArrayList<String> _includedFields;
public ArrayList<String> setIncludedFields(ArrayList<String> value) { _includedFields = value ; return value; } public ArrayList<String> getIncludedFields() { return _includedFields; } 

/**
 * Values starts empty, but the included-field list stays null until set.
 */
public  GlobalFilterValuesResult() {
setValues(new ArrayList<GlobalFilterValue>());
}

/**
 * IncludedFields is loaded whether or not the key exists, and Values starts empty before any
 * entries are added.
 */
public  GlobalFilterValuesResult(HashMap json) {
super(json);
setIncludedFields(JsonUtility.loadStringList(json, "IncludedFields"));
setValues(new ArrayList<GlobalFilterValue>());
if (JsonUtility.containsKey(json, "Values")) {
	ArrayList jsonValues = NativeDataLayerUtility.getJsonList(json, "Values");
	int jsonValueCount = jsonValues.size();		

	for (int i = 0; i < jsonValueCount; i++) {
		HashMap jv = NativeDataLayerUtility.getJsonObject(jsonValues.get(i));
		// The subclass is built only when "_type" is present and exactly
		// "HierarchicalGlobalFilterValue"; every other entry is built as a plain
		// GlobalFilterValue.
		if (JsonUtility.containsKey(jv, "_type") && JsonUtility.loadString(jv, "_type").equals("HierarchicalGlobalFilterValue")) {
			getValues().add(new HierarchicalGlobalFilterValue(jv));
		}
		else {
			getValues().add(new GlobalFilterValue(jv));
		}
	}
}
}

public  HashMap toJson() {
HashMap json = super.toJson();
JsonUtility.saveStringList(json, "IncludedFields", getIncludedFields());
JsonUtility.saveContainer(json, "Values", getValues());
return json;
}
}
