/*
 * Records a named link from one entity type to another, with its target DynamicsEntityType and
 * whether it is a collection; DynamicsEntityType.getProperty follows these links by name to walk a
 * dotted path.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

public class DynamicsEntityNavigationProperty {

    private String _name;
    public String setName(String value){
        _name = value;
        return value;
    }

    public String getName(){ return _name; }

    private DynamicsEntityType _type;
    public DynamicsEntityType setType(DynamicsEntityType value){
        _type = value;
        return value;
    }

    public DynamicsEntityType getType(){ return _type; }

    private boolean _isCollection;
    public boolean setIsCollection(boolean value){
        _isCollection = value;
        return value;
    }

    public boolean getIsCollection(){ return _isCollection; }


    /**
     * Every field is taken from the arguments, with no defaults.
     */
    public DynamicsEntityNavigationProperty(String name, DynamicsEntityType type, boolean isCollection){

		setName(name);
		setType(type);
		setIsCollection(isCollection);
    }
}
