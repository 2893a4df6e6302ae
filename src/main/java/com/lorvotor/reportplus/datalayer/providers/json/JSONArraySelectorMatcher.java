/*
 * Picks, from a parsed JSON array, the first map element whose named property equals a given
 * value.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A JSONPathComponentMatcher implementation that expresses the logic:
 * path/*[propName='propValue']/someColumn
 *
 *
 */
public class JSONArraySelectorMatcher implements IJSONPathComponentMatcher {

    private String _propertyName;
    private Object _propertyValue;

    public JSONArraySelectorMatcher(String propName, Object propValue){

        setPropertyName(propName);
        setPropertyValue(propValue);
    }

    /**
     * Setters return the value they assign.
     */
    private String setPropertyName( String value){
        _propertyName = value;
        return value;
    }

    public String getPropertyName(){
        return _propertyName;
    }

    private Object setPropertyValue(Object value){
        _propertyValue = value;
        return value;
    }

    public Object getPropertyValue(){
        return _propertyValue;
    }

    /**
     * Gives null when container is not an ArrayList or no element matches; non-HashMap elements
     * are skipped. equals is called on the stored value, so it must be non-null, and a missing
     * property yields null, which does not match.
     */
    public Object match( Object container){
        if (container instanceof ArrayList){
            ArrayList array = (ArrayList)container;
            for (int i=0;i<array.size();i++){
                Object element = array.get(i);
                if (element instanceof HashMap){
                    Object value = ((HashMap)element).get(getPropertyName());
                    if (getPropertyValue().equals(value)){
                        return element;
                    }
                }
            }
        }
        return null;
    }
}
