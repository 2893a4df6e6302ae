/*
 * Models an XMLA query for a dashboard: rows, columns, measures, filters and data filters, plus a
 * grand-totals flag, an optional-totals flag and a schema version timestamp. An instance is built
 * empty, copied from another instance, or read from a JSON map, and toJson writes the list and
 * flag keys that the JSON constructor reads, along with DataSourceItem, Expiration and Bindings
 * taken from the base type. Lookup helpers search these lists by unique name.
 * addFilterForHierarchy pushes a hierarchy's filter onto matching elements, and
 * dataSpecByRemovingAxis works on a clone, turning the removed axes' filters and drill-down
 * selections into entries in Filters.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class XmlaDataSpec extends DataSpec implements IDashboardModelObject
{
	private boolean _showGrandTotals;

	public boolean setShowGrandTotals(boolean value)
	{
		this._showGrandTotals = value;
		return value;
	}

	public boolean getShowGrandTotals()
	{
		return this._showGrandTotals;
	}

	private ArrayList<XmlaDimensionElement> _rows;

	public ArrayList<XmlaDimensionElement> setRows(ArrayList<XmlaDimensionElement> value)
	{
		this._rows = value;
		return value;
	}

	public ArrayList<XmlaDimensionElement> getRows()
	{
		return this._rows;
	}

	private ArrayList<XmlaDimensionElement> _columns;

	public ArrayList<XmlaDimensionElement> setColumns(ArrayList<XmlaDimensionElement> value)
	{
		this._columns = value;
		return value;
	}

	public ArrayList<XmlaDimensionElement> getColumns()
	{
		return this._columns;
	}

	private ArrayList<XmlaMeasure> _measures;

	public ArrayList<XmlaMeasure> setMeasures(ArrayList<XmlaMeasure> value)
	{
		this._measures = value;
		return value;
	}

	public ArrayList<XmlaMeasure> getMeasures()
	{
		return this._measures;
	}

	private ArrayList<XmlaDimensionElement> _filters;

	public ArrayList<XmlaDimensionElement> setFilters(ArrayList<XmlaDimensionElement> value)
	{
		this._filters = value;
		return value;
	}

	public ArrayList<XmlaDimensionElement> getFilters()
	{
		return this._filters;
	}

	private ArrayList<XmlaDimensionElement> _dataFilters;

	public ArrayList<XmlaDimensionElement> setDataFilters(ArrayList<XmlaDimensionElement> value)
	{
		this._dataFilters = value;
		return value;
	}

	public ArrayList<XmlaDimensionElement> getDataFilters()
	{
		return this._dataFilters;
	}

	private Calendar _schemaVersion;

	public Calendar setSchemaVersion(Calendar value)
	{
		this._schemaVersion = value;
		return value;
	}

	public Calendar getSchemaVersion()
	{
		return this._schemaVersion;
	}

	/**
	 * Every list starts empty, not null, so callers can add to it at once; the schema version
	 * stays null and both totals flags stay false.
	 */
	public XmlaDataSpec()
	{
		setRows(new ArrayList<XmlaDimensionElement>());
		setColumns(new ArrayList<XmlaDimensionElement>());
		setMeasures(new ArrayList<XmlaMeasure>());
		setFilters(new ArrayList<XmlaDimensionElement>());
		setDataFilters(new ArrayList<XmlaDimensionElement>());
	}

	/**
	 * Each list is rebuilt into a new ArrayList, so adding or removing items in the copy leaves
	 * the source's lists unchanged. The Calendar reference is assigned as is, so both specs point
	 * at the same schema version object.
	 */
	public XmlaDataSpec(XmlaDataSpec other)
	{
		super(other);

		setShowGrandTotals(other.getShowGrandTotals());
		setRows(CloneListUtils.cloneList(other.getRows(), new ArrayList()));
		setColumns(CloneListUtils.cloneList(other.getColumns(), new ArrayList()));
		setMeasures(CloneListUtils.cloneList(other.getMeasures(), new ArrayList()));
		setFilters(CloneListUtils.cloneList(other.getFilters(), new ArrayList()));
		setDataFilters(CloneListUtils.cloneList(other.getDataFilters(), new ArrayList()));
		setSchemaVersion(other.getSchemaVersion());

		// The optional-totals flag is copied through this helper, after the lists.
		copyAdditionalProperties(other);
	}

	/**
	 * Each list is first reset to empty, so a key that is missing from the map gives an empty list
	 * rather than null.
	 */
	public XmlaDataSpec(HashMap json)
	{
		super(json);

		this.setShowGrandTotals(JsonUtility.loadBool(json, "ShowGrandTotals"));

		this.setRows(new ArrayList<XmlaDimensionElement>());

		if (JsonUtility.containsKey(json, "Rows"))
		{
			ArrayList jsonRows = NativeDataLayerUtility.getJsonList(json, "Rows");

			for (int i = 0, jsonRowsSize = jsonRows.size(); i < jsonRowsSize; i++)
			{
				XmlaDimensionElement rowElement = XmlaDimensionElement.fromJson(NativeDataLayerUtility.getJsonObject(jsonRows.get(i)));

				// Elements for which fromJson returns null are skipped, so the list can be shorter
				// than the JSON array.
				if (rowElement != null)
					this.getRows().add(rowElement);
			}
		}

		this.setColumns(new ArrayList<XmlaDimensionElement>());

		if (JsonUtility.containsKey(json, "Columns"))
		{
			ArrayList jsonColumns = NativeDataLayerUtility.getJsonList(json, "Columns");

			for (int i = 0, jsonColumnsSize = jsonColumns.size(); i < jsonColumnsSize; i++)
			{
				XmlaDimensionElement columnElement = XmlaDimensionElement.fromJson(NativeDataLayerUtility.getJsonObject(jsonColumns.get(i)));

				if (columnElement != null)
					this.getColumns().add(columnElement);
			}
		}

		this.setMeasures(new ArrayList<XmlaMeasure>());

		if (JsonUtility.containsKey(json, "Measures"))
		{
			ArrayList jsonMeasures = NativeDataLayerUtility.getJsonList(json, "Measures");

			// Measures have no null check; every array entry becomes an XmlaMeasure.
			for (int i = 0, jsonMeasuresSize = jsonMeasures.size(); i < jsonMeasuresSize; i++)
				this.getMeasures().add(new XmlaMeasure(NativeDataLayerUtility.getJsonObject(jsonMeasures.get(i))));
		}

		this.setFilters(new ArrayList<XmlaDimensionElement>());

		if (JsonUtility.containsKey(json, "Filters"))
		{
			ArrayList jsonFilters = NativeDataLayerUtility.getJsonList(json, "Filters");

			for (int i = 0, jsonFiltersSize = jsonFilters.size(); i < jsonFiltersSize; i++)
			{
				XmlaDimensionElement filterElement = XmlaDimensionElement.fromJson(NativeDataLayerUtility.getJsonObject(jsonFilters.get(i)));

				if (filterElement != null)
					this.getFilters().add(filterElement);
			}
		}

		this.setDataFilters(new ArrayList<XmlaDimensionElement>());

		if (JsonUtility.containsKey(json, "DataFilters"))
		{
			ArrayList jsonDataFilters = NativeDataLayerUtility.getJsonList(json, "DataFilters");

			for (int i = 0, jsonDataFiltersSize = jsonDataFilters.size(); i < jsonDataFiltersSize; i++)
			{
				XmlaDimensionElement dataFilterElement = XmlaDimensionElement.fromJson(NativeDataLayerUtility.getJsonObject(jsonDataFilters.get(i)));

				if (dataFilterElement != null)
					this.getDataFilters().add(dataFilterElement);
			}
		}

		this.setSchemaVersion(JsonUtility.loadDateTime(json, "SchemaVersion"));
	}

	public Object clone()
	{
		// Delegates to the copy constructor, so the result is always an XmlaDataSpec, which is why
		// dataSpecByRemovingAxis can cast it.
		return new XmlaDataSpec(this);
	}

	public HashMap toJson()
	{
		HashMap json = new HashMap();

		// The class type name is stored under "_type" next to the data fields.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));

		JsonUtility.saveJsonObject(json, "DataSourceItem", this.getDataSourceItem());
		JsonUtility.saveInt(json, "Expiration", this.getExpiration());
		JsonUtility.saveJsonObject(json, "Bindings", this.getBindings());

		JsonUtility.saveBool(json, "ShowGrandTotals", this.getShowGrandTotals());
		JsonUtility.saveContainer(json, "Rows", this.getRows());
		JsonUtility.saveContainer(json, "Columns", this.getColumns());
		JsonUtility.saveContainer(json, "Measures", this.getMeasures());
		JsonUtility.saveContainer(json, "Filters", this.getFilters());
		JsonUtility.saveContainer(json, "DataFilters", this.getDataFilters());
		JsonUtility.saveJsonObject(json, "SchemaVersion", this.getSchemaVersion());

		return json;
	}

	/**
	 * These capability flags return constants for XMLA specs: no date or numeric aggregation, not
	 * tabular, but data filters are supported.
	 */
	public boolean getSupportsDateAggregation()
	{
		return false;
	}

	public boolean getSupportsDataFilters()
	{
		return true;
	}

	public boolean getIsTabular()
	{
		return false;
	}

	public boolean getIsXmla()
	{
		return true;
	}

	public boolean getSupportsNumericAggregation()
	{
		return false;
	}

	public XmlaDimensionElement getXmlaQuickFilter(String filterId)
	{
		// A null id returns null without searching either list.
		if (filterId == null)
			return null;

		// Filters is searched before DataFilters, so if both lists hold the same unique name, the
		// element from Filters is returned.
		XmlaDimensionElement filter = DashboardModelUtils.getXmlaElement(this.getFilters(), filterId);

		if (filter == null)
		{
			filter = DashboardModelUtils.getXmlaElement(this.getDataFilters(), filterId);
		}

		return filter;
	}

	public XmlaDimensionElement getXmlaDimensionElement(String uniqueName)
	{
		XmlaDimensionElement elem = null;

		// The search order is Rows, then Columns, then Filters, then DataFilters (through
		// getXmlaQuickFilter), and the first match wins.
		elem = DashboardModelUtils.getXmlaElement(this.getRows(), uniqueName);
		if (elem != null)
			return elem;

		elem = DashboardModelUtils.getXmlaElement(this.getColumns(), uniqueName);
		if (elem != null)
			return elem;

		elem = this.getXmlaQuickFilter(uniqueName);

		return elem;
	}

	private boolean _optionalTotals;

	public boolean setOptionalTotals(boolean value)
	{
		this._optionalTotals = value;
		return value;
	}

	public boolean getOptionalTotals()
	{
		return this._optionalTotals;
	}


	private void copyAdditionalProperties(XmlaDataSpec other)
	{
		this.setOptionalTotals(other.getOptionalTotals());
	}

	public void addFilterForHierarchy(XmlaHierarchy hierarchyWithFilter)
	{
		boolean matched = false;
		// The |= operator does not short-circuit, so all three lists are updated even after one
		// matches. For example, if "[Date].[Year]" is in both Rows and Filters, both get the
		// filter and nothing is appended.
		matched |= addFilterForHierarchy(this.getRows(), hierarchyWithFilter);
		matched |= addFilterForHierarchy(this.getColumns(), hierarchyWithFilter);
		matched |= addFilterForHierarchy(this.getFilters(), hierarchyWithFilter);

		// If no element matched, the hierarchy object itself is appended to Filters, carrying its
		// own filter.
		if (!matched)
			this.getFilters().add(hierarchyWithFilter);
	}

	private static boolean addFilterForHierarchy(ArrayList<XmlaDimensionElement> list, XmlaHierarchy hierarchyWithFilter)
	{
		boolean matched = false;

		for (XmlaDimensionElement f : list)
		{
			// && binds tighter than ||, so the cast only runs on elements that are XmlaDimension.
			// An element matches either by its own unique name or by its dimension's default
			// hierarchy.
			if (f.getUniqueName().equals(hierarchyWithFilter.getUniqueName()) || f instanceof XmlaDimension && ((XmlaDimension) f).getDefaultHierarchy().equals(hierarchyWithFilter.getUniqueName()))
			{
				// Every matching element receives the same filter object returned by
				// getXmlaFilter.
				f.setXmlaFilter(hierarchyWithFilter.getXmlaFilter());
				matched = true;
			}
		}

		return matched;
	}


	/**
	 * Creates a copy of this DataSpec with the given axes removed, keeping their filters and drill-down selections as filters
	 */
	public XmlaDataSpec dataSpecByRemovingAxis(boolean removeRowsAxis, boolean removeColsAxis)
	{
		// Only the clone's lists are changed, so this spec keeps its axes.
		XmlaDataSpec other = (XmlaDataSpec) clone();

		if (removeRowsAxis)
			other.removeAxisPreservingFilters(other.getRows());

		if (removeColsAxis)
			other.removeAxisPreservingFilters(other.getColumns());

		return other;
	}

	/**
	 * Removes the selected axis clearing the elements. If some of them has selected values, they are added as filter
	 */
	private void removeAxisPreservingFilters(ArrayList<XmlaDimensionElement> dimList)
	{
		/*
		Moves any enabled hierarchy checks by creating a filter for the selected
		Since the filter can exist on the axis or filters, we need to resolve
		*/
		for (XmlaDimensionElement f : dimList)
		{
			// An axis filter moves to Filters only when Filters has no element with the same
			// unique name. Otherwise the existing filter entry is kept and this axis filter is not
			// carried over.
			if (f.getXmlaFilter() != null)
			{
				//move the axis element into filters
				XmlaDimensionElement found = XmlaUtils.getElement(this.getFilters(), f.getUniqueName());

				if (found == null) //no other filter found, so just move the axis filter
				{
					this.getFilters().add(f);
				}
			}

			// If this element was just added to Filters above, the lookup finds the element
			// itself, so its axis filter is replaced by the drill-down filter.
			if (f.getDrillDownMembers() != null && f.getDrillDownMembers().size() > 0)
			{
				//create filter
				XmlaFilter xmlaFilter = createFilterForDrillDownElement(f);

				// The lookup must run after the previous step, because that step may have added
				// this element to Filters.
				XmlaDimensionElement found = XmlaUtils.getElement(this.getFilters(), f.getUniqueName());

				if (found == null)
				{
					//none found. Set the filter on the element and add it to filters
					f.setXmlaFilter(xmlaFilter);
					this.getFilters().add(f);
				}
				else
				{
					//apply the drill value filter to the found filter
					found.setXmlaFilter(xmlaFilter);
				}
			}
		}

		//keep any other filter and clear the dimList
		dimList.clear();
	}

	/**
	 * Precondition: the element has at least one drill-down member, which the caller checks. With
	 * an empty list, get(size - 1) would throw.
	 */
	private static XmlaFilter createFilterForDrillDownElement(XmlaDimensionElement xe)
	{
		XmlaFilter xmlaFilter = DashboardModelUtils.createDefaultXmlaFilter(xe);
		Filter filter = xmlaFilter.getFilter();
		filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);

		ArrayList<XmlaMember> drillDownMembers = xe.getDrillDownMembers();
		// Only the last drill-down member becomes the selected value. For drill members [2023,
		// Q1], the filter selects one value, with Q1's unique name as the value and Q1's caption
		// as the name.
		XmlaMember value = drillDownMembers.get(drillDownMembers.size() - 1);

		FilterValue filterValue = new FilterValue();
		filterValue.setValue(value.getUniqueName());
		filterValue.setName(value.getCaption());
		filter.getSelectedValues().add(filterValue);

		return xmlaFilter;
	}
}
