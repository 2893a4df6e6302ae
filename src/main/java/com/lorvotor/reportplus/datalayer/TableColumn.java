/*
 * Describes one result column by name, label, data type and an attribute dictionary, and converts
 * it to and from JSON maps. Feature flags are stored in the attribute dictionary as boolean
 * entries under keys that start with "Feature.". For that reason hasFeature and addFeature need a
 * non-null dictionary, which the no-argument and JSON constructors set up. Formatting, conditional
 * formatting and sorting are fixed here at null, null and NONE. As a result, toJson writes no
 * Formatting entry unless getFormatting is overridden.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;

import java.util.HashMap;

public class TableColumn 
{
    /**
     * Put in front of a feature name to form its attribute key, so FeatureOutliers is stored as
     * "Feature.FeatureOutliers".
     */
    private static final String FeaturePrefix = "Feature.";

    /**
     * Feature flag indicating whether the column contains forecast values.
     */
    public static final String FeatureForecastValue = "FeatureForecastValue";       // bool

    /**
     * Feature flag indicating whether the column contains lower bounds for the forecast value.
     */
    public static final String FeatureForecastLowerBound = "FeatureForecastLower";  // bool

    /**
     * Feature flag indicating whether the column contains upper bounds for the forecast value.
     */
    public static final String FeatureForecastUpperBound = "FeatureForecastUpper";  // bool

    /**
     * Feature flag indicating whether the column contains detected outliers.
     */
    public static final String FeatureOutliers = "FeatureOutliers";                 // bool

    /**
     * Column attribute referencing a single column by its name.
     */
    public static final String AttributeReferencedColumn = "ReferencedColumn";          // string


    private String _name;
    public String setName(String value) { return (this._name = value); } 
    public String getName() { return this._name; }

    private String _label;
    public String setLabel(String value) { return (this._label = value); } 
    public String getLabel() { return this._label; }

    private DashboardDataType _type = DashboardDataType.__DEFAULT;
    public DashboardDataType setType(DashboardDataType value) { return (this._type = value); }
    public DashboardDataType getType() { return this._type; }

    private NativeTypedDictionary _attributes;
    public NativeTypedDictionary setAttributes(NativeTypedDictionary value) { return (this._attributes = value); } 
    public NativeTypedDictionary getAttributes() { return this._attributes; }

    public FormattingSpec getFormatting()
    {
        return null;
    }

    public ConditionalFormattingSpec getConditionalFormatting()
    {
        return null;
    }

    public DashboardSortingType getSorting()
    {
        return DashboardSortingType.NONE;
    }

    public TableColumn()
    {
        setAttributes(new NativeTypedDictionary());
    }

    public TableColumn(TableColumn other) 
    {
        setName(other.getName());
        setLabel(other.getLabel());
        setType(other.getType());
        setAttributes(CloneUtils.cloneDictionary(other.getAttributes()));
    }

    public TableColumn(HashMap json) 
    {
        setName(JsonUtility.loadString(json, "Name"));
        setLabel(JsonUtility.loadString(json, "Label"));
        // The type is stored as a string, and this line reverses the writeDataType call that
        // toJson makes.
        setType(DashboardEnumDeserialization.readDataType(JsonUtility.loadString(json, "Type")));
        setAttributes(JsonUtility.loadTypedDictionary(json, "Attributes"));
        // Falls back to an empty dictionary when the loader gives null, so hasFeature and
        // addFeature do not fail on a column loaded from JSON.
        if (getAttributes() == null) {
            setAttributes(new NativeTypedDictionary());
        }
    }

    public boolean hasFeature(String feature)
    {
        String key = FeaturePrefix + feature;
        // A feature with no stored key counts as false; containsKey is checked first, so
        // getBoolValue is read only for keys that exist.
        return getAttributes().containsKey(key) && getAttributes().getBoolValue(key);
    }

    public void addFeature(String feature)
    {
        // Stores true under the prefixed key, so a later hasFeature call with the same name
        // returns true.
        getAttributes().setBoolValue(FeaturePrefix + feature, true);
    }

    public HashMap toJson() 
    {
        HashMap _o_ = new HashMap();
        JsonUtility.saveObject(_o_, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(_o_, "Name", getName());
        JsonUtility.saveObject(_o_, "Label", getLabel());
        // Store the data type as a string
        JsonUtility.saveObject(_o_, "Type", DashboardEnumSerialization.writeDataType(getType()));
        FormattingSpec fmt = getFormatting();
        if (fmt != null)
        {
            // The cast means any spec returned by an override must also implement
            // IDashboardModelObject, or a ClassCastException is thrown.
            _o_.put("Formatting", ((IDashboardModelObject)fmt).toJson());
        }
        JsonUtility.saveContainer(_o_, "Attributes", getAttributes());
        return _o_;
    }

    @Override
    public TableColumn clone()
    {
        // Goes through the copy constructor, so a subclass that does not override clone gets a
        // plain TableColumn back.
        return new TableColumn(this);
    }
}
