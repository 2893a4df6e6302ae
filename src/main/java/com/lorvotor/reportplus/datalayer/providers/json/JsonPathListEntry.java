/*
 * Represents one step of a JSON path: either a dictionary step identified by its key or an array
 * step identified by its index. dictionary() and array() create entries, and the recycle methods
 * reuse them. All of these first reset every field (index -1, key null, both flags false) and then
 * set exactly one kind flag, so a reused entry carries nothing over. areEqual and sameContainer
 * compare steps by kind, and clonedMe copies all four fields into a new entry.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

/**
 * A list entry describing a json node. Either isDictionary or isArray will be true.
 */
public class JsonPathListEntry {

    /**
      A key is only used for dictionaries.

     */
    public String key;

    public int index;

    public boolean isArray;

    public boolean isDictionary;

    public JsonPathListEntry() {
        reset();
    }

    public static JsonPathListEntry dictionary()
    {
        JsonPathListEntry instance = new JsonPathListEntry();
        instance.isDictionary = true;
        return instance;
    }

    public static JsonPathListEntry array()
    {
        JsonPathListEntry instance = new JsonPathListEntry();
        instance.isArray = true;
        return instance;
    }

    public void recycleDictionary()
    {
        reset();
        isDictionary = true;
    }

    public void recycleArray() {
        reset();
        isArray = true;
    }

    /**
     * Key and index are cleared while the container kind is kept, turning the step into a wildcard
     * of the same kind. An entry with neither flag set becomes an array.
     */
    public void setAsAny() {
        if (isDictionary) {
            recycleDictionary();
        } else {
            recycleArray();
        }
    }

    /**
     * The kind is decided by this entry alone. A dictionary matches another dictionary with an
     * equal key. Any other entry is treated as an array and matches only an array with the same
     * index.
     */
    public boolean areEqual(JsonPathListEntry other) {
        if (isDictionary) {
            return other.isDictionary && EngineUtility.objectsAreEqual(key, other.key);
        } else  {
            return other.isArray && index == other.index;
        }
    }

    private void reset() {
        index = -1;
        key = null;
        isArray = false;
        isDictionary = false;
    }

    public JsonPathListEntry clonedMe() {
        JsonPathListEntry instance = new JsonPathListEntry();
        instance.isArray = isArray;
        instance.isDictionary = isDictionary;
        instance.index = index;
        instance.key = key;
        return instance;
    }

    /**
     * Only the container kind is checked; key and index are ignored.
     */
    public boolean sameContainer(JsonPathListEntry other) {
        return isDictionary ? other.isDictionary : other.isArray;

    }
}
