/*
 * Extends MetadataItem with one flag, IsSingleItemProvider, carried through the copy constructor,
 * the JSON constructor, toJson and clone.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class MetadataItemRoot extends MetadataItem {
    // If a given provider is defined as single item provider, this property
    // should be set to true
    private boolean _isSingleItemProvider;

    public boolean setIsSingleItemProvider(boolean value) {
        _isSingleItemProvider = value;

        return value;
    }

    public boolean getIsSingleItemProvider() {
        return _isSingleItemProvider;
    }

    public MetadataItemRoot() {
        super();
    }

    public MetadataItemRoot(MetadataItem other) {
        super(other);

        // Any MetadataItem can be copied; the flag is taken only when the source is itself a root,
        // otherwise it stays false.
        if (other instanceof MetadataItemRoot)
            this.setIsSingleItemProvider(((MetadataItemRoot) other).getIsSingleItemProvider());
    }

    public MetadataItemRoot(HashMap json) {
        super(json);

        // An absent key leaves the flag false instead of asking loadBool for a value.
        if (JsonUtility.containsKey(json, "IsSingleItemProvider"))
            this.setIsSingleItemProvider(JsonUtility.loadBool(json, "IsSingleItemProvider"));
    }

    public HashMap toJson() {
        HashMap json = super.toJson();

        // Added after the base keys, under the same name the JSON constructor above looks for.
        JsonUtility.saveJsonObject(json, "IsSingleItemProvider", this.getIsSingleItemProvider());

        return json;
    }

    public Object clone() {
        return new MetadataItemRoot(this);
    }
}
