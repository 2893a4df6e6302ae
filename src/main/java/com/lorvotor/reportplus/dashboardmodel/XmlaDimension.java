/*
 * Adds a default hierarchy name to a dimension element. XmlaDataSpec.addFilterForHierarchy uses
 * that name to match a hierarchy filter against a dimension, in addition to matching the unique
 * name. Instances are built empty, copied, or read from a JSON map, and toJson writes every
 * inherited field plus DefaultHierarchy.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlaDimension extends XmlaDimensionElement implements IDashboardModelObject
{
	private String _defaultHierarchy;

	public String setDefaultHierarchy(String value)
	{
		this._defaultHierarchy = value;
		return value;
	}

	public String getDefaultHierarchy()
	{
		return this._defaultHierarchy;
	}

	public XmlaDimension()
	{
	}

	public XmlaDimension(XmlaDimension other)
	{
		super(other);

		setDefaultHierarchy(other.getDefaultHierarchy());
	}

	/**
	 * DefaultHierarchy is read after the base constructor has loaded the inherited fields from the
	 * same map.
	 */
	public XmlaDimension(HashMap json)
	{
		super(json);

		setDefaultHierarchy(JsonUtility.loadString(json, "DefaultHierarchy"));
	}

	public Object clone()
	{
		return new XmlaDimension(this);
	}

	public HashMap toJson()
	{
		// The map is built from scratch, with no call to a base serializer, so any field added to
		// the base element must also be written here or it will be lost from the JSON.
		HashMap json = new HashMap();

		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));

		JsonUtility.saveObject(json, "UniqueName", this.getUniqueName());
		JsonUtility.saveObject(json, "Caption", this.getCaption());
		JsonUtility.saveObject(json, "UserCaption", this.getUserCaption());
		JsonUtility.saveObject(json, "DimensionUniqueName", this.getDimensionUniqueName());
		JsonUtility.saveObject(json, "DimensionType", DashboardEnumSerialization.writeXmlaDimensionEnumType(this.getDimensionType()));
		JsonUtility.saveStringList(json, "DrillDownElements", this.getDrillDownElements());
		JsonUtility.saveObject(json, "Sorting", DashboardEnumSerialization.writeSortingType(this.getSorting()));
		JsonUtility.saveBool(json, "FieldSortingByLabel", this.getFieldSortingByLabel());
		JsonUtility.saveJsonObject(json, "XmlaFilter", this.getXmlaFilter());
		JsonUtility.saveInt(json, "FullyExpandedLevels", this.getFullyExpandedLevels());
		JsonUtility.saveStringList(json, "ExpandedItems", this.getExpandedItems());
		JsonUtility.saveObject(json, "DateAggregationType", DashboardEnumSerialization.writeDateAggregationType(this.getDateAggregationType()));
		JsonUtility.saveInt(json, "DateFiscalYearStartMonth", this.getDateFiscalYearStartMonth());
		JsonUtility.saveBool(json, "NotQueryable", this.getNotQueryable());
		JsonUtility.saveBool(json, "NotFilterable", this.getNotFilterable());

		JsonUtility.saveJsonObject(json, "Metadata", this.getMetadata());

		JsonUtility.saveContainer(json, "DrillDownMembers", this.getDrillDownMembers());
		JsonUtility.saveContainer(json, "Properties", this.getProperties());

		JsonUtility.saveObject(json, "DefaultHierarchy", this.getDefaultHierarchy());

		return json;
	}


	/**
	 * Every entry is cast to HashMap and always becomes an XmlaDimension, whatever its "_type"
	 * says. A non-map entry throws ClassCastException.
	 */
	public static ArrayList<XmlaDimension> listFromJson(ArrayList json) {
		ArrayList<XmlaDimension> list = new ArrayList<XmlaDimension>();

		for (int i = 0; i < json.size(); i++)
			list.add(new XmlaDimension((HashMap) json.get(i)));

		return list;
	}
}
