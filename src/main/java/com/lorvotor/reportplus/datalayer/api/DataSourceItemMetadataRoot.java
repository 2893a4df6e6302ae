/*
 * Root-level data source metadata that adds a single-item-provider flag. The flag is copied, read
 * from JSON when present, and always written back by toJson.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class DataSourceItemMetadataRoot extends DataSourceItemMetadata {

private boolean _isSingleItemProvider;
public boolean setIsSingleItemProvider(boolean value) { _isSingleItemProvider = value ; return value; } public boolean getIsSingleItemProvider() { return _isSingleItemProvider; } 

public  DataSourceItemMetadataRoot() {
}

/**
 * The flag is copied only when the source is itself a root; otherwise it stays false.
 */
public  DataSourceItemMetadataRoot(MetadataItem other) {
super(other);
if (other instanceof DataSourceItemMetadataRoot) {
setIsSingleItemProvider(((DataSourceItemMetadataRoot) other).getIsSingleItemProvider());
}}

public  DataSourceItemMetadataRoot(HashMap json) {
super(json);
// If the key is missing, the flag keeps its default of false.
if (JsonUtility.containsKey(json, "IsSingleItemProvider")) {
setIsSingleItemProvider(JsonUtility.loadBool(json, "IsSingleItemProvider"));
}
}

public  HashMap toJson() {
HashMap json = super.toJson();
JsonUtility.saveJsonObject(json, "IsSingleItemProvider", getIsSingleItemProvider());
return json;
}

public Object clone() { 
return new DataSourceItemMetadataRoot(this);
}

}
