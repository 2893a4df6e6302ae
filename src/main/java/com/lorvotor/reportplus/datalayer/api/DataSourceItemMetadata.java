/*
 * Extends the base metadata item with a data spec and an edit-access flag. The copy constructors
 * deep-clone the data spec through CloneUtils. The JSON constructor builds the concrete spec class
 * named by the nested "_type" tag. toJson writes only the data spec on top of the base keys, so
 * the edit flag is not part of the JSON form.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.ResourceDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class DataSourceItemMetadata extends MetadataItem {

private DataSpec _dataSpec;
public DataSpec setDataSpec(DataSpec value) { _dataSpec = value ; return value; } public DataSpec getDataSpec() { return _dataSpec; } 
private boolean _canEditAllowAccess;
public boolean setCanEditAllowAccess(boolean value) { _canEditAllowAccess = value ; return value; } public boolean getCanEditAllowAccess() { return _canEditAllowAccess; } 

public  DataSourceItemMetadata() {
}

public  DataSourceItemMetadata(MetadataItem other) {
super(other);
// The data spec and the flag are copied only when the source is itself a DataSourceItemMetadata.
if (other instanceof DataSourceItemMetadata) {
setDataSpec((DataSpec) CloneUtils.cloneObject(((DataSourceItemMetadata) other).getDataSpec()));
setCanEditAllowAccess(((DataSourceItemMetadata) other).getCanEditAllowAccess());
}}

/**
 * The typed overload always copies the spec (cloned) and the flag. The MetadataItem overload
 * copies them only for a matching runtime type.
 */
public  DataSourceItemMetadata(DataSourceItemMetadata other) {
super(other);
setDataSpec((DataSpec) CloneUtils.cloneObject(other.getDataSpec()));
setCanEditAllowAccess(other.getCanEditAllowAccess());
}

/**
 * Only ResourceDataSpecType, TabularDataSpecType and XmlaDataSpecType are recognized. Any other
 * tag, or no "DataSpec" key, leaves the spec null.
 */
public  DataSourceItemMetadata(HashMap json) {
super(json);
if (JsonUtility.containsKey(json, "DataSpec")) {
HashMap jsonDataSpec = NativeDataLayerUtility.getJsonObject(json.get("DataSpec"));
String instanceType = (String) jsonDataSpec.get("_type");
if (instanceType.equals("ResourceDataSpecType")) {
setDataSpec(new ResourceDataSpec(jsonDataSpec));
}
else if (instanceType.equals("TabularDataSpecType")) {
setDataSpec(new TabularDataSpec(jsonDataSpec));
}
else if (instanceType.equals("XmlaDataSpecType")) {
setDataSpec(new XmlaDataSpec(jsonDataSpec));
}
}
}

public  HashMap toJson() {
HashMap json = super.toJson();
JsonUtility.saveJsonObject(json, "DataSpec", getDataSpec());
return json;
}

public Object clone() { 
return new DataSourceItemMetadata(this);
}

/**
 * With a data source item, only its own serverAggregationMode property counts. If the key is
 * absent, the default is not consulted and the result is false. Without an item, the default value
 * is used. The answer is true only for a non-null true.
 */
public boolean getServerSideAggregationPropertyValue()
{
	Boolean propertyValue = null;
	if (getDataSourceItem() != null)
	{
		if (getDataSourceItem().getProperties().containsKey(ProviderKeys.serverAggregationMode))
		{
			propertyValue = getDataSourceItem().getProperties().getBoolValue(ProviderKeys.serverAggregationMode);
		}
	}
	else
	{
		propertyValue = NativeNullableUtility.wrapBool(getServerSideAggregationDefaultValue());
	}
	
	return !NativeNullableUtility.isNullBool(propertyValue) && NativeNullableUtility.unwrapBool(propertyValue);
}

}
