/*
 * Adds entity identity to the XMLA-pretending REST provider: an entity name, an id field name, and
 * a map from other entity names to foreign-key field names. Both field lookups resolve names
 * through the inherited getField.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.providers.IComposableXmlaPretender;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SimpleXmlaHierarchyHelper extends XmlaPretenderRestApiProvider implements IComposableXmlaPretender
{
	private String idFieldName;
	private HashMap entityToFK;
	private String _entityName;

	/**
	 * Returns the value it stores, so it can be used inside an expression.
	 */
	public String setEntityName(String value)
	{
		_entityName = value;
		return value;
	}

	public String getEntityName()
	{
		return _entityName;
	}

	public SimpleXmlaHierarchyHelper(RestApiConfiguration configuration, String entityName, String rootName, String dateFieldName, String idFieldName, HashMap entityToFK)
	{
		this(configuration, entityName, rootName, dateFieldName, idFieldName, entityToFK, null);
	}

	/**
	 * Passes disabilities to the base class, which uses them to choose the load path; the shorter
	 * constructor passes null.
	 */
	public SimpleXmlaHierarchyHelper(RestApiConfiguration configuration, String entityName, String rootName, String dateFieldName, String idFieldName, HashMap entityToFK, HashMap disabilities)
	{
		super(configuration, rootName, dateFieldName, disabilities);
		setEntityName(entityName);
		this.idFieldName = idFieldName;
		this.entityToFK = entityToFK;
	}

	/**
	 * Returns null when the entity has no entry in entityToFK; otherwise the stored name is
	 * resolved with getField.
	 */
	public Field foreignKeyFieldForEntity(String entityName)
	{
		String fk = (String) entityToFK.get(entityName);
		if (fk == null)
			return null;

		return getField(fk);
	}

	public Field idField()
	{
		return getField(idFieldName);
	}

	// No tuple id field is required by default
	public Field requiresTupleId(ArrayList<Field> fields)
	{
		return null;
	}
}
