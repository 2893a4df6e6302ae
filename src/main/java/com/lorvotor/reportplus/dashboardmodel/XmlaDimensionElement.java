/*
 * Holds the state shared by the XMLA dimension element types: identifying names, captions, sorting
 * and expansion settings, a filter, field metadata, drill-down lists and a property dictionary.
 * The protected constructors fill this state from defaults, from another element, or from a JSON
 * map, and concrete subclasses chain to them and supply toJson and clone. The static fromJson
 * reads the "_type" key to choose which of four subclasses to construct. getDisplayCaption and
 * getHierarchyUniqueName derive names from the stored values without changing them.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base; because toJson and clone are abstract, each concrete subclass decides how the
 * fields declared here are written out and copied.
 */
public abstract class XmlaDimensionElement implements IJSONSerializable {
    /**
     * The unique name generated within the dimension model to uniquely identify a field
     */
    private String _uniqueName;

    /**
     * Each setter in this class stores the value and returns that same value rather than this, so
     * a call can sit inside an expression; none of them validates or copies its argument.
     */
    public String setUniqueName(String value)
    {
        this._uniqueName = value;
        return value;
    }
    public String getUniqueName()
    {
        return this._uniqueName;
    }
    /**
     * The metadata caption (without decorations).
     */
    private String _caption;

    public String setCaption(String value)
    {
        this._caption = value;
        return value;
    }
    public String getCaption()
    {
        return this._caption;
    }
    /**
     * User-specific caption for the field (decorations included)
     */
    private String _userCaption;

    public String setUserCaption(String value)
    {
        this._userCaption = value;
        return value;
    }
    public String getUserCaption()
    {
        return this._userCaption;
    }
    /**
     * The dimension unique name that this field belongs to
     */
    private String _dimensionUniqueName;

    public String setDimensionUniqueName(String value)
    {
        this._dimensionUniqueName = value;
        return value;
    }
    public String getDimensionUniqueName()
    {
        return this._dimensionUniqueName;
    }
    /**
     * The dimension type
     */
    private DashboardXmlaDimensionEnumType _dimensionType = DashboardXmlaDimensionEnumType.__DEFAULT;

    public DashboardXmlaDimensionEnumType setDimensionType(DashboardXmlaDimensionEnumType value)
    {
        this._dimensionType = value;
        return value;
    }
    public DashboardXmlaDimensionEnumType getDimensionType()
    {
        return this._dimensionType;
    }
    /**
     * List of drill down elements.
     */
    private ArrayList<String> _drillDownElements;

    public ArrayList<String> setDrillDownElements(ArrayList<String> value)
    {
        this._drillDownElements = value;
        return value;
    }
    public ArrayList<String> getDrillDownElements()
    {
        return this._drillDownElements;
    }
    /**
     * Either descending, ascending or none
     */
    private DashboardSortingType _sorting = DashboardSortingType.__DEFAULT;

    public DashboardSortingType setSorting(DashboardSortingType value)
    {
        this._sorting = value;
        return value;
    }
    public DashboardSortingType getSorting()
    {
        return this._sorting;
    }
    /**
     * Sort by dimension field name or dimension field label
     */
    private boolean _fieldSortingByLabel;

    public boolean setFieldSortingByLabel(boolean value)
    {
        this._fieldSortingByLabel = value;
        return value;
    }
    public boolean getFieldSortingByLabel()
    {
        return this._fieldSortingByLabel;
    }
    /**
     * Filter parameters
     */
    private XmlaFilter _xmlaFilter;

    public XmlaFilter setXmlaFilter(XmlaFilter value)
    {
        this._xmlaFilter = value;
        return value;
    }
    public XmlaFilter getXmlaFilter()
    {
        return this._xmlaFilter;
    }
    /**
     * The depth of the hierarchy levels to be fully expanded
     */
    private int _fullyExpandedLevels;

    public int setFullyExpandedLevels(int value)
    {
        this._fullyExpandedLevels = value;
        return value;
    }
    public int getFullyExpandedLevels()
    {
        return this._fullyExpandedLevels;
    }
    /**
     * The list of unique names for the members set to be expanded in to the view in addition to the fully expanded levels
     */
    private ArrayList<String> _expandedItems;

    public ArrayList<String> setExpandedItems(ArrayList<String> value)
    {
        this._expandedItems = value;
        return value;
    }
    public ArrayList<String> getExpandedItems()
    {
        return this._expandedItems;
    }
    /**
     * The date aggregation type to be applied
     */
    private DashboardDateAggregationType _dateAggregationType = DashboardDateAggregationType.__DEFAULT;

    public DashboardDateAggregationType setDateAggregationType(DashboardDateAggregationType value)
    {
        this._dateAggregationType = value;
        return value;
    }
    public DashboardDateAggregationType getDateAggregationType()
    {
        return this._dateAggregationType;
    }
    /**
     * The default fiscal year start month
     */
    private int _dateFiscalYearStartMonth;

    public int setDateFiscalYearStartMonth(int value)
    {
        this._dateFiscalYearStartMonth = value;
        return value;
    }
    public int getDateFiscalYearStartMonth()
    {
        return this._dateFiscalYearStartMonth;
    }
    /**
     * Indicates if the field is prohibited for a query
     */
    private boolean _notQueryable;

    public boolean setNotQueryable(boolean value)
    {
        this._notQueryable = value;
        return value;
    }
    public boolean getNotQueryable()
    {
        return this._notQueryable;
    }
    /**
     * Indicates if the field is prohibited for a filter
     */
    private boolean _notFilterable;

    public boolean setNotFilterable(boolean value)
    {
        this._notFilterable = value;
        return value;
    }
    public boolean getNotFilterable()
    {
        return this._notFilterable;
    }
    /**
     * The field metadata
     */
    private FieldMetadata _metadata;

    public FieldMetadata setMetadata(FieldMetadata value)
    {
        this._metadata = value;
        return value;
    }
    public FieldMetadata getMetadata()
    {
        return this._metadata;
    }
    /**
     * The selected xmla members
     */
    private ArrayList<XmlaMember> _drillDownMembers;

    public ArrayList<XmlaMember> setDrillDownMembers(ArrayList<XmlaMember> value)
    {
        this._drillDownMembers = value;
        return value;
    }
    public ArrayList<XmlaMember> getDrillDownMembers()
    {
        return this._drillDownMembers;
    }
    /**
     * The properties chosen for the dimension
     */
    private NativeTypedDictionary _properties;

    public NativeTypedDictionary setProperties(NativeTypedDictionary value)
    {
        this._properties = value;
        return value;
    }
    public NativeTypedDictionary getProperties()
    {
        return this._properties;
    }
    /**
     * Replaces the __DEFAULT field initializers with REGULAR, NONE and YEAR, and gives both string
     * lists, the member list and the properties dictionary empty instances, so their getters
     * return non-null until a setter stores null. Filter, metadata, names and captions stay null,
     * and the numbers and flags stay 0 and false.
     */
    protected XmlaDimensionElement()
    {
        this.setDrillDownElements(new ArrayList<String>());
        this.setExpandedItems(new ArrayList<String>());
        this.setDrillDownMembers(new ArrayList<XmlaMember>());
        this.setProperties(new NativeTypedDictionary());
        this.setDimensionType(DashboardXmlaDimensionEnumType.REGULAR);
        this.setSorting(DashboardSortingType.NONE);
        this.setDateAggregationType(DashboardDateAggregationType.YEAR);
    }

    /**
     * Copies field by field: strings, enums, numbers and flags are assigned as they are, while the
     * three lists, the filter, the metadata and the properties go through CloneListUtils and
     * CloneUtils rather than being assigned directly.
     */
    protected XmlaDimensionElement(XmlaDimensionElement other)
    {
        this.setUniqueName(other.getUniqueName());
        this.setCaption(other.getCaption());
        this.setUserCaption(other.getUserCaption());
        this.setDimensionUniqueName(other.getDimensionUniqueName());
        this.setDimensionType(other.getDimensionType());
        // cloneList is handed a fresh empty ArrayList, and its result is cast back to ArrayList
        // because the field type requires it.
        this.setDrillDownElements((ArrayList<String>) CloneListUtils.cloneList(other.getDrillDownElements(), new ArrayList<String>()));
        this.setSorting(other.getSorting());
        this.setFieldSortingByLabel(other.getFieldSortingByLabel());
        this.setXmlaFilter((XmlaFilter) CloneUtils.cloneObject(other.getXmlaFilter()));
        this.setFullyExpandedLevels(other.getFullyExpandedLevels());
        this.setExpandedItems((ArrayList<String>) CloneListUtils.cloneList(other.getExpandedItems(), new ArrayList<String>()));
        this.setDateAggregationType(other.getDateAggregationType());
        this.setDateFiscalYearStartMonth(other.getDateFiscalYearStartMonth());
        this.setNotQueryable(other.getNotQueryable());
        this.setNotFilterable(other.getNotFilterable());
        this.setMetadata((FieldMetadata) CloneUtils.cloneObject(other.getMetadata()));
        this.setDrillDownMembers((ArrayList<XmlaMember>) CloneListUtils.cloneList(other.getDrillDownMembers(), new ArrayList<XmlaMember>()));
        this.setProperties(CloneUtils.cloneDictionary(other.getProperties()));
    }

    /**
     * Reads each field by the key that matches its property name; enum values arrive as strings
     * and are decoded by DashboardEnumDeserialization.
     */
    @SuppressWarnings("unchecked")
    protected XmlaDimensionElement(HashMap json)
    {
        this.setUniqueName(JsonUtility.loadString(json, "UniqueName"));
        this.setCaption(JsonUtility.loadString(json, "Caption"));
        this.setUserCaption(JsonUtility.loadString(json, "UserCaption"));
        this.setDimensionUniqueName(JsonUtility.loadString(json, "DimensionUniqueName"));
        this.setDimensionType(DashboardEnumDeserialization.readXmlaDimensionEnumType(JsonUtility.loadString(json, "DimensionType")));
        this.setDrillDownElements(JsonUtility.loadStringList(json, "DrillDownElements"));
        this.setSorting(DashboardEnumDeserialization.readSortingType(JsonUtility.loadString(json, "Sorting")));
        this.setFieldSortingByLabel(JsonUtility.loadBool(json, "FieldSortingByLabel"));
        // XmlaFilter and Metadata are nested objects built only when their key exists; with the
        // key absent the field keeps its null default, because this constructor does not run the
        // default one.
        if (JsonUtility.containsKey(json, "XmlaFilter")) {
            this.setXmlaFilter(new XmlaFilter(NativeDataLayerUtility.getJsonObject(json.get(("XmlaFilter")))));
        }
        this.setFullyExpandedLevels(JsonUtility.loadInt(json, "FullyExpandedLevels"));
        this.setExpandedItems(JsonUtility.loadStringList(json, "ExpandedItems"));
        this.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(JsonUtility.loadString(json, "DateAggregationType")));
        this.setDateFiscalYearStartMonth(JsonUtility.loadInt(json, "DateFiscalYearStartMonth"));
        this.setNotQueryable(JsonUtility.loadBool(json, "NotQueryable"));
        this.setNotFilterable(JsonUtility.loadBool(json, "NotFilterable"));
        if (JsonUtility.containsKey(json, "Metadata")) {
            this.setMetadata(new FieldMetadata(NativeDataLayerUtility.getJsonObject(json.get("Metadata"))));
        }
        // Starts from an empty list so that a map without DrillDownMembers still yields an empty
        // list, not null.
        this.setDrillDownMembers(new ArrayList<XmlaMember>());
        if (JsonUtility.containsKey(json,"DrillDownMembers")) {
            // Each list entry is turned into a map by getJsonObject and passed to the XmlaMember
            // map constructor, keeping the JSON order; two entries give two members at indexes 0
            // and 1.
            ArrayList jsonDrillDownMembers = NativeDataLayerUtility.getJsonList(json,"DrillDownMembers");
            int jsonListSize = jsonDrillDownMembers.size();
            for (int i = 0; i < jsonListSize; i++) {
                this.getDrillDownMembers().add(new XmlaMember(NativeDataLayerUtility.getJsonObject(jsonDrillDownMembers.get(i))));
            }
        }
        this.setProperties(JsonUtility.loadTypedDictionary(json, "Properties"));
    }
    /**
     * Subclasses implement these two; fromJson below reads back only the four "_type" names it
     * lists, so a subclass without a branch there cannot be rebuilt through it.
     */
    public abstract HashMap toJson();
    public abstract Object clone();
    /**
     * Maps the "_type" key to a subclass: XmlaDimensionType, XmlaHierarchyLevelType,
     * XmlaHierarchyType and XmlaSetType build XmlaDimension, XmlaHierarchyLevel, XmlaHierarchy and
     * XmlaSet. A missing key, a null value or any other name returns null, and a non-string value
     * fails the String cast with ClassCastException. For example {"_type": "XmlaSetType"} gives an
     * XmlaSet read from that same map.
     */
    @SuppressWarnings("unchecked")
	public static XmlaDimensionElement fromJson(HashMap json)
    {
        String instanceType = json.containsKey("_type") ? (String)json.get("_type") : null;
        if (instanceType == null) {
            return null;
        }
        if (instanceType.equals("XmlaDimensionType")) {
            return new XmlaDimension(json);
        }

        if (instanceType.equals("XmlaHierarchyLevelType")) {
            return new XmlaHierarchyLevel(json);
        }

        if (instanceType.equals("XmlaHierarchyType")) {
            return new XmlaHierarchy(json);
        }

        if (instanceType.equals("XmlaSetType")) {
            return new XmlaSet(json);
        }

        return null;
    }

    /**
     * Returns the user caption unless it is blank, then the metadata label when metadata exists
     * and its label is not blank, and otherwise the plain caption, which may itself be null. For
     * example, a blank user caption with label "Revenue" gives "Revenue".
     */
    public String getDisplayCaption()
    {
        if (!CPStringUtility.isBlank(getUserCaption())) {
            return getUserCaption();
        }

        if (getMetadata() != null && !CPStringUtility.isBlank(getMetadata().getLabel())) {
            return getMetadata().getLabel();
        }

        return getCaption();
    }

    /**
     * Dispatches on the runtime type: a level or a set reports its own hierarchy unique name, a
     * dimension its default hierarchy, and a hierarchy its own unique name. Any other subclass,
     * and a null argument (instanceof is false for null), falls through to the empty string.
     */
    public static String getHierarchyUniqueName(XmlaDimensionElement dimElement)
    {
        String result = "";
        if (dimElement instanceof XmlaHierarchyLevel) {
            XmlaHierarchyLevel level = (XmlaHierarchyLevel) ((dimElement instanceof XmlaHierarchyLevel) ? dimElement : null);
            result = level.getHierarchyUniqueName();
        }
        else if (dimElement instanceof XmlaDimension) {
            XmlaDimension dimension = (XmlaDimension) ((dimElement instanceof XmlaDimension) ? dimElement : null);
            result = dimension.getDefaultHierarchy();
        }
        else if (dimElement instanceof XmlaHierarchy) {
            XmlaHierarchy hierarchy = (XmlaHierarchy) ((dimElement instanceof XmlaHierarchy) ? dimElement : null);
            result = hierarchy.getUniqueName();
        }
        else if (dimElement instanceof XmlaSet) {
            XmlaSet set = (XmlaSet) ((dimElement instanceof XmlaSet) ? dimElement : null);
            result = set.getHierarchyUniqueName();
        }

        return result;
    }
}
