/*
 * Holds the metadata for one Salesforce object: capability flags, labels, key prefix, its fields,
 * record type infos, and the URLs used to reach its description, its rows and a single row. The
 * constructor creates empty field, linked-field and context collections and a fresh record type
 * infos object, so callers can add to them at once without null checks. Every setter stores its
 * argument and returns that same argument, so a call can sit inside an expression. No member reads
 * another, so values can be set in any order.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesForceEntityMetadata 
{
	/**
	 * The boolean flags all start false because the constructor sets none of them; a flag reads
	 * true only after its setter is called with true.
	 */
	private boolean _activateable;
	private boolean _custom;
	private boolean _customSetting;
	private boolean _deletable;
	private boolean _deprecatedAndHidden;
	private boolean _feedEnabled;
	/**
	 * Starts as an empty list from the constructor and is replaced, not copied, by setFields.
	 */
	private ArrayList _fields; //Array of SalesForceField
	/**
	 * The key prefix and both labels stay null until set; only the name is given by the
	 * constructor.
	 */
	private String _keyPrefix;
	private String _label;
	private String _labelPlural;
	private boolean _layoutable;
	private boolean _mergeable;
	private String _name;
	private boolean _queryable;
	/**
	 * Not null after construction, since the constructor assigns a new instance, unless
	 * setRecordTypeInfos is later given null.
	 */
	private SalesForceRecordTypeInfos _recordTypeInfos;
	private boolean _replicateable;
	private boolean _retrieveable;
	private boolean _searchable;
	private boolean _triggerable;
	private boolean _undeletable;
	private boolean _createable;
	private boolean _updateable;
	/**
	 * No key is read or written in this class; it starts empty, and setEntityContext swaps in the
	 * caller's own map object.
	 */
	private HashMap _entityContext;
	/**
	 * Starts empty; the class never touches its entries itself, so its keys and values are
	 * whatever the code that fills it puts there.
	 */
	private HashMap _linkedFields;
	
	//Endpoints for access to metadata and table rows
	private String _urlRowTemplate;
	/**
	 * These URLs are null after construction and are filled only through their setters.
	 */
	private String _urlDescribe;
	private String _urlSObject;
	
	/**
	 * Stores the reference as given, so later changes the caller makes to that map show up here
	 * too; returns the same map.
	 */
	public HashMap setEntityContext(HashMap value)
	{
		this._entityContext = value;
		return value;
	}
	
	public HashMap getEntityContext()
	{
		return this._entityContext;
	}
	
	public boolean setActivateable(boolean value)
	{
		this._activateable = value;
		return value;
	}
	
	public boolean getActivateable()
	{
		return this._activateable;
	}
	
	public boolean setCreateable(boolean value)
	{
		this._createable = value;
		return value;
	}
	
	public boolean getCreateable()
	{
		return this._createable;
	}
	
	
	public boolean setCustom(boolean value)
	{
		this._custom = value;
		return value;
	}
	
	public boolean getCustom()
	{
		return this._custom;
	}
	
	public boolean setCustomSetting(boolean value)
	{
		this._customSetting = value;
		return value;
	}
	
	public boolean getCustomSetting()
	{
		return this._customSetting;
	}
	
	public boolean setDeletable(boolean value)
	{
		this._deletable = value;
		return value;
	}
	
	public boolean getDeletable()
	{
		return this._deletable;
	}
	
	public boolean setDeprecatedAndHidden(boolean value)
	{
		this._deprecatedAndHidden = value;
		return value;
	}
	
	public boolean getDeprecatedAndHidden()
	{
		return this._deprecatedAndHidden;
	}
	
	public boolean setFeedEnabled(boolean value)
	{
		this._feedEnabled = value;
		return value;
	}
	
	public boolean getFeedEnabled()
	{
		return this._feedEnabled;
	}
	
	/**
	 * Keeps the caller's list object itself, so getFields returns that same list and additions
	 * through either reference are shared.
	 */
	public ArrayList setFields(ArrayList value)
	{
		this._fields = value;
		return value;
	}
	
	public ArrayList getFields()
	{
		return this._fields;
	}
	
	public HashMap setLinkedFields(HashMap value)
	{
		this._linkedFields = value;
		return value;
	}
	
	public HashMap getLinkedFields()
	{
		return this._linkedFields;
	}
	
	public String setKeyPrefix(String value)
	{
		this._keyPrefix = value;
		return value;
	}
	
	public String getKeyPrefix()
	{
		return this._keyPrefix;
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
	
	public String setLabel(String value)
	{
		this._label = value;
		return value;
	}
	
	public String getLabel()
	{
		return this._label;
	}
	
	public String setLabelPlural(String value)
	{
		this._labelPlural = value;
		return value;
	}
	
	public String getLabelPlural()
	{
		return this._labelPlural;
	}
	
	public boolean setLayoutable(boolean value)
	{
		this._layoutable = value;
		return value;
	}
	
	public boolean getLayoutable()
	{
		return this._layoutable;
	}
	
	public boolean setMergeable(boolean value)
	{
		this._mergeable = value;
		return value;
	}
	
	public boolean getMergeable()
	{
		return this._mergeable;
	}
	
	public boolean setQueryable(boolean value)
	{
		this._queryable = value;
		return value;
	}
	
	public boolean getQueryable()
	{
		return this._queryable;
	}
	
	public SalesForceRecordTypeInfos setRecordTypeInfos(SalesForceRecordTypeInfos value)
	{
		this._recordTypeInfos = value;
		return value;
	}
	
	public SalesForceRecordTypeInfos getRecordTypeInfos()
	{
		return this._recordTypeInfos;
	}
	
	public boolean setReplicateable(boolean value)
	{
		this._replicateable = value;
		return value;
	}
	
	public boolean getReplicateable()
	{
		return this._replicateable;
	}
	
	public boolean setRetrieveable(boolean value)
	{
		this._retrieveable = value;
		return value;
	}
	
	public boolean getRetrieveable()
	{
		return this._retrieveable;
	}
	
	public boolean setSearchable(boolean value)
	{
		this._searchable = value;
		return value;
	}
	
	public boolean getSearchable()
	{
		return this._searchable;
	}
	
	public boolean setTriggerable(boolean value)
	{
		this._triggerable = value;
		return value;
	}
	
	public boolean getTriggerable()
	{
		return this._triggerable;
	}
	
	public boolean setUndeletable(boolean value)
	{
		this._undeletable = value;
		return value;
	}
	
	public boolean getUndeletable()
	{
		return this._undeletable;
	}
	
	public boolean setUpdateable(boolean value)
	{
		this._updateable = value;
		return value;
	}
	
	public boolean getUpdateable()
	{
		return this._updateable;
	}
	
	//URL template for a single row in this table
	
	public String setUrlRowTemplate(String value)
	{
		this._urlRowTemplate = value;
		return value;
	}
	
	public String getUrlRowTemplate()
	{
		return this._urlRowTemplate;
	}
	
	// URL to describe this table.  This contains the table metadata - fields, name, etc.
	
	public String setUrlDescribe(String value)
	{
		this._urlDescribe = value;
		return value;
	}
	
	public String getUrlDescribe()
	{
		return this._urlDescribe;
	}
	
	// Endpoint for the rows of this table
	
	public String setUrlSObject(String value)
	{
		this._urlSObject = value;
		return value;
	}
	
	public String getUrlSObject()
	{
		return this._urlSObject;
	}
	

	/**
	 * A null entity leaves the name null while the collections are still created, since nothing
	 * here checks the argument.
	 */
	public SalesForceEntityMetadata(String entity)
	{
		this.setEntityContext(new HashMap());
		this.setLinkedFields(new HashMap());
		this.setFields(new ArrayList());
		this.setRecordTypeInfos(new SalesForceRecordTypeInfos());
		this.setName(entity);
	}
}
