/*
 * Holds one named property of an entity type, with its DynamicsPropertyType, a collection flag and
 * an optional provider object. The constructor leaves the provider object null, and only
 * setProviderObject fills it. DynamicsEntityType.getPropertyWithName finds these properties by
 * exact name.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

public class DynamicsEntityProperty {
    private String _name;
    public String setName(String value){
        _name = value;
        return value;
    }

    public String getName(){ return _name; }

    private DynamicsPropertyType _type;
    public  DynamicsPropertyType setType(DynamicsPropertyType value){
        _type = value;
        return value;
    }

    public DynamicsPropertyType getType(){ return _type; }

    /**
     * Typed as Object, so callers must cast it back to whatever they stored.
     */
    private Object _providerObject;
    public Object setProviderObject(Object value){
        _providerObject = value;
        return value;
    }

    public Object getProviderObject(){ return _providerObject; }

    private boolean _isCollection;
    public boolean setIsCollection(boolean value){
        _isCollection = value;
        return value;
    }

    public boolean getIsCollection(){ return _isCollection; }

    public DynamicsEntityProperty(String name, DynamicsPropertyType type, boolean isCollection){

        setName(name);
        setType(type);
        setIsCollection(isCollection);
    }
}
