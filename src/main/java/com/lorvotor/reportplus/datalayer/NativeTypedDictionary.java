package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.NativeTypedDictionaryType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class wraps a dictionary representing information about
 * property names -> property values.
 * The main purpose of the type is to provide typed accessors to the underlying value.
 * Another important function is to verify which properties are present.
 */
public class NativeTypedDictionary {
    /*
    * Contains the data.
    */
    private HashMap dictionary = new HashMap();

    /**
     * Contains values kept apart from the main dictionary, with untyped
     * get and set accessors.
     */
    private HashMap transientDictionary = new HashMap();


    /**
     * Gets the type of the value given the key
     * @param key The key
     * @return The type of the value
     */
    public NativeTypedDictionaryType getType(String key){
        // A missing key reports OBJECT1, the same as a stored value of any other type, so this
        // cannot tell absence apart; use containsKey for that.
        if(!this.dictionary.containsKey(key)){
            return NativeTypedDictionaryType.OBJECT1;
        }

        Object value = this.dictionary.get(key);
        // Only boxed Integer, Double and Boolean get their own type, so a stored Long or Float is
        // reported as OBJECT1.
        if(value instanceof Integer){
            return NativeTypedDictionaryType.INT;
        }
        if(value instanceof Double){
            return NativeTypedDictionaryType.DOUBLE1;
        }
        if(value instanceof Boolean){
            return NativeTypedDictionaryType.BOOLEAN1;
        }
        return NativeTypedDictionaryType.OBJECT1;

    }



    /**
     * Determines whether the specified key is present in the dictionary.
     * @param key The key
     * @return If the dictionary contains the specified key.
     */
    public boolean containsKey(String key) {
        return this.dictionary.containsKey(key);
    }

    public int getIntValue(String key) {
        // Unlike the overload below, a missing key is still handed to toInt, with -1 as its
        // default.
        return NativeDataLayerUtility.toInt(this.dictionary.get(key), -1);
    }

    public int getIntValue(String key,int defaultValue){
        // A missing key or a stored null returns defaultValue without calling toInt.
        Object value = this.dictionary.get(key);
        if (value != null) {
            return NativeDataLayerUtility.toInt(value,defaultValue);
        }

        return defaultValue;
    }

    public void setIntValue(String key, int value) {
        // The value is boxed to Integer, which getType reports as INT; the double and bool setters
        // likewise store Double and Boolean.
        this.dictionary.put(key, value);
    }

    public double getDoubleValue(String key) {
        return NativeDataLayerUtility.toDouble(this.dictionary.get(key));
    }

    public void setDoubleValue(String key, double value) {
        this.dictionary.put(key, value);
    }

    public boolean getBoolValue(String key, boolean defaultValue) {
        // Presence is tested with containsKey, so a key mapped to null still goes through
        // toBoolean rather than returning defaultValue.
        if (this.dictionary.containsKey(key)) {
            return this.getBoolValue(key);
        }
        return defaultValue;
    }

    public boolean getBoolValue(String key) {
        return NativeDataLayerUtility.toBoolean(this.dictionary.get(key));
    }

    public void setBoolValue(String key, boolean value){
        this.dictionary.put(key, value);
    }

    public Object getObjectValue(String key) {
        return this.dictionary.get(key);
    }

    /**
     * Sets the object value. If it is null, it will remove the property.
     */
    public void setObjectValue(String key, Object value) {
        if (value == null) {
            this.dictionary.remove(key);
        } else {
            this.dictionary.put(key, value);
        }
    }


    /**
     * Gets a copy of the dictionary it wraps.
     */
    public HashMap getValuesDictionary(){
        // Shallow copy: the map is new but the values are shared with this dictionary.
        return new HashMap(this.dictionary);
    }
    /**
     * Copies the values from the source to this instance
     */
    public void copyValues(HashMap source) {
        // Keys already present are overwritten and others are kept. Null values are stored as they
        // are, unlike setObjectValue, which removes the key.
        for(Object key : source.keySet()) {
            this.dictionary.put(key, source.get(key));
        }
    }

    /**
     * Removes the key from the dictionary.
     */
    public void removeKey(String key) {
        this.dictionary.remove(key);
    }

    /**
     * Gets the list of the keys of this dictionary.
     */
    public ArrayList<String> getAllKeys() {
        // A new list each call, in the HashMap's unspecified order.
        return new ArrayList(this.dictionary.keySet());
    }

    public int getCount() {
        // Counts only the main dictionary; transient values are not included.
        return this.dictionary.size();
    }

    public void setTransientValue(String key, Object value){
        // Transient values never appear in getCount, getAllKeys or getValuesDictionary. A null
        // value is stored, not removed.
        this.transientDictionary.put(key,value);
    }

    public Object getTransientValue(String key){
        return this.transientDictionary.get(key);
    }

    @Override
    public NativeTypedDictionary clone() {
        NativeTypedDictionary copy = CloneUtils.cloneDictionary(this);
        return copy;
    }

}
