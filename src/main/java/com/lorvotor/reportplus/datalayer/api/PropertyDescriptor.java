/*
 * Describes one configurable property: its name, texts, type, default, allowed values,
 * dependencies on other properties, extra typed settings and an optional scope. The JSON
 * constructor and toJson convert between this object and a HashMap, with readDescriptorType and
 * writeDescriptorType translating the type enum to and from its string names. clone builds a new
 * descriptor field by field, and getDependentProperties walks a list of sibling descriptors to
 * find those that depend on this one, directly or through others.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.CloneListUtils;
import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;
import java.util.HashMap;

public class PropertyDescriptor implements IDashboardModelObject
{
	public String setName(String value)
	{
		_name = value;
		return value;
	}

	public String getName()
	{
		return _name;
	}

	public String setDescription(String value)
	{
		_description = value;
		return value;
	}

	public String getDescription()
	{
		return _description;
	}

	public String setPlaceholder(String value)
	{
		_placeholder = value;
		return value;
	}

	public String getPlaceholder()
	{
		return _placeholder;
	}
	public PropertyDescriptorType setType(PropertyDescriptorType value)
	{
		_type = value;
		return value;
	}

	public PropertyDescriptorType getType()
	{
		return _type;
	}

	public boolean setMultiValued(boolean value)
	{
		_multiValued = value;
		return value;
	}

	public boolean getMultiValued()
	{
		return _multiValued;
	}

	public boolean setIsRequired(boolean value)
	{
		_isRequired = value;
		return value;
	}

	public boolean getIsRequired()
	{
		return _isRequired;
	}

	public Object setDefaultValue(Object value)
	{
		_defaultValue = value;
		return value;
	}

	public Object getDefaultValue()
	{
		return _defaultValue;
	}

	public ArrayList<ValueDescriptor> setValidValues(ArrayList<ValueDescriptor> value)
	{
		_validValues = value;
		return value;
	}

	public ArrayList<ValueDescriptor> getValidValues()
	{
		return _validValues;
	}

	/** True if the valid values are obtained with an extra request */
	public boolean setHasDynamicValidValues(boolean value)
	{
		_hasDynamicValidValues = value;
		return value;
	}

	/** True if the valid values are obtained with an extra request */
	public boolean getHasDynamicValidValues()
	{
		return _hasDynamicValidValues;
	}

	/** Names of the properties this property depends on */
	public ArrayList<String> setDependencies(ArrayList<String> value)
	{
		_dependencies = value;
		return value;
	}

	/** Names of the properties this property depends on */
	public ArrayList<String> getDependencies()
	{
		return _dependencies;
	}

	public NativeTypedDictionary setProperties(NativeTypedDictionary value)
	{
		_properties = value;
		return value;
	}

	public NativeTypedDictionary getProperties()
	{
		return _properties;
	}

	/**
	 * Defines a scope for a property. With a scope, the property is editable in only a specified scope
	 */
	public PropertyDescriptorScope setScope(PropertyDescriptorScope value)
	{
		_scope = value;
		return value;
	}

	/**
	 * Defines a scope for a property. With a scope, the property is editable in only a specified scope
	 */
	public PropertyDescriptorScope getScope()
	{
		return _scope;
	}
	
	 /** True if the property is an output parameter */
	public boolean getIsOutput()
	{
		// Reads the IsOutputParameter flag from the typed properties dictionary and answers false
		// when the key is missing.
		return this.getProperties().getBoolValue("IsOutputParameter", false);
	}	

	/**
	 * Starts with an empty properties dictionary, so getIsOutput and clone have a dictionary to
	 * read on a descriptor built in code.
	 */
	public PropertyDescriptor()
	{
		setProperties(new NativeTypedDictionary());
	}

	/**
	 * Each field is loaded from the key of the same name; dependencies, scope and valid values are
	 * set only when their keys are present and otherwise stay null.
	 */
	public PropertyDescriptor(HashMap json)
	{
		setName(JsonUtility.loadString(json, "Name"));
		setDescription(JsonUtility.loadString(json, "Description"));
		setPlaceholder(JsonUtility.loadString(json, "Placeholder"));
		// A missing or unrecognised type string becomes STRING1, so the type is never null after
		// loading.
		setType(readDescriptorType(JsonUtility.loadString(json, "Type")));
		setMultiValued(JsonUtility.loadBool(json, "MultiValued"));
		setIsRequired(JsonUtility.loadBool(json, "IsRequired"));
		setDefaultValue(JsonUtility.loadObject(json, "DefaultValue"));
		setHasDynamicValidValues(JsonUtility.loadBool(json, "HasDynamicValidValues"));
		// A missing Dependencies key leaves null rather than an empty list, and
		// fillDependentProperties skips descriptors whose dependencies are null.
		setDependencies(json.containsKey("Dependencies") ? JsonUtility.loadStringList(json, "Dependencies") : null);
		setProperties(JsonUtility.loadTypedDictionary(json, "Properties"));
		if (JsonUtility.containsKey(json, "Scope"))
		{
			// The scope is built from this descriptor's own map, so PropertyName and PropertyValue
			// are looked up at its top level; the Scope key only decides whether a scope is
			// created.
			setScope(new PropertyDescriptorScope(json));
		}
		
		if(JsonUtility.containsKey(json,"ValidValues"))
		{
			// ValidValues is read as a list of JSON entries and turned into ValueDescriptor
			// objects by ProviderMetadata.
			ArrayList jsonValues=NativeDataLayerUtility.getJsonList(json,"ValidValues");
			setValidValues(ProviderMetadata.valueDescriptorListFromJson(jsonValues));
		}
	}

	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "Name", getName());
		JsonUtility.saveObject(json, "Description", getDescription());
		JsonUtility.saveObject(json, "Placeholder", getPlaceholder());
		// The type is written with the same names readDescriptorType accepts, so a saved
		// descriptor loads back with the same type.
		JsonUtility.saveObject(json, "Type", writeDescriptorType(getType()));
		JsonUtility.saveBool(json, "MultiValued", getMultiValued());
		JsonUtility.saveBool(json, "IsRequired", getIsRequired());
		JsonUtility.saveObject(json, "DefaultValue", getDefaultValue());
		JsonUtility.saveBool(json, "HasDynamicValidValues", getHasDynamicValidValues());
		JsonUtility.saveStringList(json, "Dependencies", getDependencies());
		JsonUtility.saveContainer(json, "Properties", getProperties());
		JsonUtility.saveObject(json, "Scope", getScope());
		JsonUtility.saveContainer(json, "ValidValues", getValidValues());
		
		return json;
	}
	
	/**
	 * Strings, type, flags and the default value are assigned to the copy as they are, so the copy
	 * shares the default value object; dependencies, properties, scope and valid values go through
	 * the clone utilities.
	 */
	public Object clone()
	{
		PropertyDescriptor copy = new PropertyDescriptor();
		copy.setName(this.getName());
		copy.setDescription(this.getDescription());
		copy.setPlaceholder(this.getPlaceholder());
		copy.setType(this.getType());
		copy.setMultiValued(this.getMultiValued());
		copy.setIsRequired(this.getIsRequired());
		copy.setDefaultValue(this.getDefaultValue());
		copy.setHasDynamicValidValues(this.getHasDynamicValidValues());
		copy.setDependencies(CloneListUtils.cloneList(this.getDependencies(), new ArrayList()));
		copy.setProperties(CloneUtils.cloneDictionary(this.getProperties()));
		copy.setScope((PropertyDescriptorScope)CloneUtils.cloneObject(this.getScope()));
		copy.setValidValues(CloneListUtils.cloneList(this.getValidValues(), new ArrayList()));
		
		return copy;
	}

	
	/**
	 * Matching is exact and case sensitive: "Int" gives INT, but "int", "Float" or null all fall
	 * back to STRING1.
	 */
	private static PropertyDescriptorType readDescriptorType(String value)
	{
		if (value == null)
			return PropertyDescriptorType.STRING1;

		if (value.equals("String"))
			return PropertyDescriptorType.STRING1;
		if (value.equals("Bool"))
			return PropertyDescriptorType.BOOL;
		if (value.equals("Int"))
			return PropertyDescriptorType.INT;
		if (value.equals("Double"))
			return PropertyDescriptorType.DOUBLE1;
		if (value.equals("Date"))
			return PropertyDescriptorType.DATE;
		if (value.equals("DateTime"))
			return PropertyDescriptorType.DATE_TIME;
		if (value.equals("Time"))
			return PropertyDescriptorType.TIME;
		if (value.equals("Object"))
			return PropertyDescriptorType.OBJECT1;

		return PropertyDescriptorType.STRING1;
	}
	/**
	 * Switching on a null type throws NullPointerException; the final return covers a value that
	 * no case matches.
	 */
	private static String writeDescriptorType(PropertyDescriptorType value)
	{
		switch (value)
		{
			case STRING1:
				return "String";
			case BOOL:
				return "Bool";
			case INT:
				return "Int";
			case DOUBLE1:
				return "Double";
			case DATE:
				return "Date";
			case DATE_TIME:
				return "DateTime";
			case TIME:
				return "Time";
			case OBJECT1:
				return "Object";
		}
		return "String";
	}
	/**
	 * Returns the first valid value whose value equals the argument, or null when there is no list
	 * or no match; equals is type-strict, so an Integer 1 does not match a Long 1.
	 */
	public ValueDescriptor validValue(Object value)
	{
		if (getValidValues() == null)
			return null;

		for (int i = 0; i < getValidValues().size(); i++)
		{
			ValueDescriptor vv = getValidValues().get(i);

			if (vv.getValue().equals(value))
				return vv;
		}

		return null;
	}

	/** Returns all properties that depend, directly or indirectly, on this property */
	public ArrayList<PropertyDescriptor> getDependentProperties(ArrayList<PropertyDescriptor> allProperties)
	{
		ArrayList<PropertyDescriptor> workingList = new ArrayList<PropertyDescriptor>();
		fillDependentProperties(allProperties, workingList);
		return workingList;
	}

	/**
	 * For each descriptor naming this one as a dependency and not yet collected, adds it and then
	 * collects that descriptor's own dependents. For A, B depending on A, and C depending on B,
	 * A's walk adds B, recurses to add C, and returns [B, C].
	 */
	private ArrayList<PropertyDescriptor> fillDependentProperties(ArrayList<PropertyDescriptor> allProperties, ArrayList<PropertyDescriptor> workingList)
	{
		for (int i = 0; i < allProperties.size(); i++)
		{
			PropertyDescriptor p = allProperties.get(i);
			if (p.getDependencies() == null)
			{
				continue;
			}

			// The workingList check stops cycles: if A depends on B and B on A, A's walk adds B,
			// B's walk adds A, and the second walk from A finds B already collected, ending with
			// [B, A].
			if (DataLayerUtility.contains(p.getDependencies(),getName()) && !workingList.contains(p))
			{
				workingList.add(p);
				p.fillDependentProperties(allProperties, workingList);
			}
		}

		return workingList;
	}


	private String _name;
	private String _description;
	private String _placeholder;
	/**
	 * Starts at __DEFAULT, which is STRING1, so writeDescriptorType has a type even when setType
	 * is never called.
	 */
	private PropertyDescriptorType _type = PropertyDescriptorType.__DEFAULT;
	private boolean _multiValued;
	private boolean _isRequired;
	private Object _defaultValue;
	private ArrayList<ValueDescriptor> _validValues;
	private boolean _hasDynamicValidValues;
	private ArrayList<String> _dependencies;
	private NativeTypedDictionary _properties;
	private PropertyDescriptorScope _scope;
	
}
