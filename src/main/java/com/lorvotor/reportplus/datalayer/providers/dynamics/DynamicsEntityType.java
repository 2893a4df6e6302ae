/*
 * Models an entity type as an ID and a name with lists of properties and navigation properties,
 * which start empty and grow through the add methods. getProperty resolves a
 * DynamicsEntitiesQueryField by following its path components through navigation properties by
 * name. It then looks up the final name among the properties of the type it reached. Name lookups
 * use exact, case-sensitive equals and return the first hit.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import java.util.ArrayList;

public class DynamicsEntityType {
    private String _typeId;
    public String setTypeId(String value){
        _typeId = value;
        return value;
    }

    public String getTypeId(){ return _typeId; }

    private String _name;
    public String setName(String value){
        _name = value;
        return value;
    }

    public String getName(){ return _name; }

    private ArrayList _properties;
    public ArrayList setProperties(ArrayList value){
        _properties = value;
        return value;
    }

    public ArrayList getProperties(){ return _properties; }

    private ArrayList _navigationProperties;
    public ArrayList setNavigationProperties(ArrayList value){
        _navigationProperties = value;
        return value;
    }

    public ArrayList getNavigationProperties(){ return _navigationProperties; }

    /**
     * Public, and set to false by the constructor; no method here changes it.
     */
    public boolean isLoaded;
    private Object _providerObject;
    public Object setProviderObject(Object value){
        _providerObject = value;
        return value;
    }

    public Object getProviderObject(){ return _providerObject; }


    public DynamicsEntityType(String typeId, String name){

		setTypeId(typeId);
		setName(name);
        setProperties(new ArrayList());
        setNavigationProperties(new ArrayList());
		isLoaded = false;
    }


    public void addProperty(DynamicsEntityProperty property){
		getProperties().add(property);
    }

    /**
     * Appends each element with no type check and no duplicate removal; a null list throws
     * NullPointerException.
     */
    public void addAllProperties(ArrayList properties){
        for(int i = 0;i<properties.size();i++){
			getProperties().add(properties.get(i));
		}
    }

    public void addNavigationProperty(DynamicsEntityNavigationProperty property){
		getNavigationProperties().add(property);
    }

    public void addAllNavigationProperties(ArrayList properties){
        for(int i = 0;i<properties.size();i++){
			getNavigationProperties().add(properties.get(i));
		}
    }

    public DynamicsEntityProperty getPropertyWithName(String name){
        for(int i = 0;i<getProperties().size();i++){
            DynamicsEntityProperty property = (DynamicsEntityProperty)getProperties().get(i);
			// An element with a null name throws NullPointerException here.
			if (property.getName().equals(name)){
				return property;
			}
		}

		return null;
    }

    public DynamicsEntityNavigationProperty getNativationPropertyWithName(String name){
        for(int i = 0;i<getNavigationProperties().size();i++){
			DynamicsEntityNavigationProperty property = (DynamicsEntityNavigationProperty) getNavigationProperties().get(i);
			if (property.getName().equals(name)){
				return property;
			}
		}

        return null;
    }

    /**
     * For path [primarycontactid] and name fullname, it finds the navigation property
     * primarycontactid on this type, moves to that property's target type and returns the target's
     * fullname property. A null or empty path looks the name up on this type, and any missing link
     * along the way returns null.
     */
    public DynamicsEntityProperty getProperty(DynamicsEntitiesQueryField reference){
		DynamicsEntityType currentEntity = this;

		for (int i = 0;reference.getPath() != null && i< reference.getPath().size();i++){
			String pathComponent = (String)reference.getPath().get(i);
            DynamicsEntityNavigationProperty navProperty = currentEntity.getNativationPropertyWithName(pathComponent);

			if (navProperty == null){
				return null;
			}

            DynamicsEntityType childEntity = navProperty.getType();
			currentEntity = childEntity;
		}

		return currentEntity.getPropertyWithName(reference.getName());
    }
}
