/*
 * Models an entity type as two ordered lists, plain properties and navigation properties, both
 * created empty by the constructor. Lookups scan these lists in order and return the first entry
 * whose name matches exactly, case included, or null. getProperty walks a query field's path
 * through navigation properties, moving to each target type in turn, then looks up the field name
 * on the type reached.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import java.util.ArrayList;

/********************************************************
 * SalesForceEntityType
 * Class for resolving entity types
 ********************************************************/
public class SalesForceEntityType 
{
	private String _typeId;
	private String _name;
	private ArrayList _properties; // of type SalesForceEntityProperty
	private ArrayList _navigationProperties; //of type SalesForceEntityNavigationProperty
	private Object _providerObject;
	/**
	 * Public and false after construction; nothing in this class changes it, so callers set it
	 * themselves.
	 */
	public boolean isLoaded;
	
	public String setTypeId(String value)
	{
		this._typeId = value;
		return value;
	}
	
	public String getTypeId()
	{
		return this._typeId;
	}
	
	public String setName(String value)
	{
		this._name = value;
		return value;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	public ArrayList setProperties(ArrayList value)
	{
		this._properties = value;
		return value;
	}
	
	public ArrayList getProperties()
	{
		return this._properties;
	}
	
	public ArrayList setNavigationProperties(ArrayList value)
	{
		this._navigationProperties = value;
		return value;
	}
	
	public ArrayList getNavigationProperties()
	{
		return this._navigationProperties;
	}
	
	public Object setProviderObject(Object value)
	{
		this._providerObject = value;
		return value;
	}
	
	public Object getProviderObject()
	{
		return this._providerObject;
	}
	
	public SalesForceEntityType(String typeId, String name)
	{
		this.setTypeId(typeId);
		this.setName(name);
		this.setProperties(new ArrayList());
		this.setNavigationProperties(new ArrayList());
		this.isLoaded = false;
	}

	public void addProperty(SalesForceEntityProperty property)
	{
		this.getProperties().add(property);
	}
	
	/**
	 * Appends each element in order without checking type or duplicates; a wrong element type only
	 * fails later, when getPropertyWithName casts it.
	 */
	public void addAllProperties(ArrayList properties)
	{
		for (int i = 0; i < properties.size(); i++)
		{
			this.getProperties().add(properties.get(i));
		}
	}
	
	public void addNavigationProperty(SalesForceEntityNavigationProperty property)
	{
		this.getNavigationProperties().add(property);
	}
	
	public void addAllNavigationProperties(ArrayList properties)
	{
		for (int i = 0; i < properties.size(); i++)
		{
			this.getNavigationProperties().add(properties.get(i));
		}
	}
	
	/**
	 * Every stored property needs a non-null name, because getName().equals runs on each entry
	 * before a match is found; with duplicate names the earliest entry wins.
	 */
	public SalesForceEntityProperty getPropertyWithName(String name)
	{
		for (int i =0; i < this.getProperties().size(); i++)
		{
			SalesForceEntityProperty property = (SalesForceEntityProperty)(this.getProperties().get(i));
			if (property.getName().equals(name))
			{
				return property;
			}
		}
						
		return null;
	}
	
	public SalesForceEntityNavigationProperty getNativationPropertyWithName(String name)
	{
		for (int i= 0; i < this.getNavigationProperties().size(); i++)
		{
			SalesForceEntityNavigationProperty property = (SalesForceEntityNavigationProperty)(this.getNavigationProperties().get(i));
			if (property.getName().equals(name))
			{
				return property;
			}
		}
						
		return null;
	}
	
	/**
	 * For a path ["Account", "Owner"] and name "Email", it moves from this type to the type of nav
	 * property Account, then to that of Owner, and returns Email found there; an empty path
	 * searches this type, and any missing segment returns null.
	 */
	public SalesForceEntityProperty getProperty(SalesForceEntitiesQueryField reference)
	{
		SalesForceEntityType currentEntity = this;
		
		for(int i =0; i < reference.getPath().size(); i++)
		{
			String str = (String)(reference.getPath().get(i));
			SalesForceEntityNavigationProperty navProperty = currentEntity.getNativationPropertyWithName(str);
			
			if(navProperty == null)
			{
				return null;
			}
			
			SalesForceEntityType childEntity = navProperty.getType();
			currentEntity = childEntity;
		}

		return currentEntity.getPropertyWithName(reference.getName());
	}
}
