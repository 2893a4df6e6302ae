/*
 * Static helpers that reshape a JSON-like HashMap in place by moving, renaming or capitalizing
 * keys. Paths are arrays of keys walked from the root map. On the destination side, missing
 * intermediate maps are created and existing ones are reused. On the source side, the value is
 * removed from its old place before it is put at the new one.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;

import java.util.HashMap;

public class DTOUtil {

  @SuppressWarnings("unchecked")
  public static void move(HashMap json, String key, String parentKey, boolean capitalizeKey) {
    // Builds the two-step path {parentKey, key}. With capitalizeKey, "dataSources" under "Context"
    // becomes Context.DataSources.
    move(json, key, new String[] { parentKey,
        capitalizeKey ? (NativeStringUtility.substringToIndex(key, 0, 1).toUpperCase() + CPStringUtility.substring(key, 1)) : key });
  }

  @SuppressWarnings("unchecked")
  public static void move(HashMap json, String from, String[] to) {
    // If the source key is absent, the map is left untouched.
    if (json.containsKey(from)) {
      Object value = json.get(from);
      NativeJSONUtility.removeEntry(json, from);

      HashMap parent = json;
      for (int i = 0; i < to.length - 1; i++) {
        HashMap entry;
        if (parent.containsKey(to[i])) {
          // An existing entry on the path is cast to HashMap, so a non-map value there throws
          // ClassCastException.
          entry = (HashMap)parent.get(to[i]);
        } else {
          entry = new HashMap();
          parent.put(to[i], entry);
        }
        parent = entry;
      }
      parent.put(to[to.length - 1], value);
    }
  }

  @SuppressWarnings("unchecked")
  public static void rename(HashMap json, String key, String newKey) {
    rename(json, new String[] { key }, new String[] { newKey });
  }

  public static void rename(HashMap json, String key, String[] newKeyPath) {
    rename(json, new String[] { key }, newKeyPath);
  }

  @SuppressWarnings("unchecked")
  public static void rename(HashMap json, String[] currentKeyPath, String[] newKeyPath) {
    // First pass walks the current path and returns with no change if any step is not a map or
    // lacks its key. Only the last key is removed, from its innermost map.
    Object value = json;
    for (int i = 0; i < currentKeyPath.length; i++) {
      String e = currentKeyPath[i];
      if (!(value instanceof HashMap)) {
        return;
      }
      HashMap dict = (HashMap)value;
      if (!dict.containsKey(e)) {
        return;
      }
      value = dict.get(e);
      
      if (i == currentKeyPath.length - 1) {
        NativeJSONUtility.removeEntry(dict, e);
      }
    }
    
    // Second pass always starts again from the root, not from where the old value was found, so a
    // relocated value can change nesting depth.
    HashMap container = json;
    for (int i = 0; i < newKeyPath.length - 1; i++) {
      String e = newKeyPath[i];
      
      HashMap d;
      if (container.containsKey(e)) {
        d = (HashMap)container.get(e);
      }
      else {
        d = new HashMap();
        container.put(e, d);
      }
      container = d;
    }
    
    container.put(newKeyPath[newKeyPath.length - 1], value);
  }

  @SuppressWarnings("unchecked")
  public static void capitalize(HashMap json, String key) {
    // Absent keys and empty keys are left alone. For example, "expiration" becomes "Expiration".
    if (json.containsKey(key) && key.length() > 0) {
      Object value = json.get(key);
      NativeJSONUtility.removeEntry(json, key);

      // The put happens after removal, so an already-capitalized key ends up as it was, and any
      // existing entry under the capitalized name is overwritten.
      json.put(NativeStringUtility.substringToIndex(key, 0, 1).toUpperCase() + CPStringUtility.substring(key, 1), value);
    }
  }
}
