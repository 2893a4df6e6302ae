/*
 * Builds and holds an ordered list of JSONProperty objects, each saying where a value sits in a
 * JSON document as a list of JSONPathElement steps and what dashboard type it has. The convenience
 * add methods build a one- or two-step path and pass it to addPathProperty or
 * addDateTimePathProperty. Those methods create the property, append it to the shared list and
 * return it so the caller can set more on it. Every property made through the convenience methods
 * is marked not selectable, and name lookups scan the list in insertion order.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class JSONPropertiesMapping {

    /**
     * Raw list of JSONProperty. Insertion order is kept and duplicate names are not rejected, so a
     * name lookup finds the earliest match.
     */
    private ArrayList properties = new ArrayList();
    /**
     * Appends the object as given, with no check for a name already present.
     */
    public void addProperty(JSONProperty property)
    {
        this.properties.add(property);
    }
    /**
     * The single path step uses the property name itself as the JSON key, and no label is set.
     */
    public JSONProperty addProperty(String propertyName, DashboardDataType type)
    {
        ArrayList path = new ArrayList();
        path.add(new JSONPathElement(propertyName));
        return addPathProperty(path, propertyName, false, type);
    }
    public JSONProperty addPropertyLabeled(String propertyName, String label, DashboardDataType type)
    {
        ArrayList path = new ArrayList();
        path.add(new JSONPathElement(propertyName));
        return addPathProperty(path, propertyName, label, false, type);
    }
    /**
     * The type is fixed to DATE_TIME, and dateFormat is stored on the property alongside it.
     */
    public JSONProperty addDateTimeProperty(String propertyName, String label, String dateFormat)
    {
        ArrayList path = new ArrayList();
        path.add(new JSONPathElement(propertyName));
        return addDateTimePathProperty(path, propertyName, label, false, dateFormat);
    }

    /**
     * The reported name and the JSON key can differ: for example, name "title" read from key
     * "headline".
     */
    public JSONProperty addProperty(String propertyName, String attributeName, DashboardDataType type)
    {
        ArrayList path = new ArrayList();
        path.add(new JSONPathElement(attributeName));
        return addPathProperty(path, propertyName, false, type);
    }
    /**
     * Two steps: the first is built from the array name, field name and field value, and the
     * second reads attributeName.
     */
    public JSONProperty addArrayPropertyByField(String propertyName, String arrayName, String fieldName, String fieldValue, String attributeName, DashboardDataType type)
    {
        ArrayList path = new ArrayList();
        path.add(new JSONPathElement(arrayName, fieldName, fieldValue));
        path.add(new JSONPathElement(attributeName));
        return addPathProperty(path, propertyName, false, type);
    }
    /**
     * Same as the overload above, but the second step reads the key named propertyName.
     */
    public JSONProperty addArrayPropertyByField(String propertyName, String arrayName, String fieldName, String fieldValue, DashboardDataType type)
    {
        ArrayList path = new ArrayList();
        path.add(new JSONPathElement(arrayName, fieldName, fieldValue));
        path.add(new JSONPathElement(propertyName));
        return addPathProperty(path, propertyName, false, type);
    }

    /**
     * Array name, index and attribute all go into one path element, so the path has a single step.
     */
    public JSONProperty addArrayPropertyByIndex(String propertyName, String arrayName, int index, String attributeName, DashboardDataType type)
    {
        ArrayList path = new ArrayList();
        path.add(new JSONPathElement(arrayName, index, attributeName));
        return addPathProperty(path, propertyName, false, type);
    }
    public JSONProperty addArrayPropertyByIndex(String propertyName, String arrayName, int index, DashboardDataType type)
    {
        ArrayList path = new ArrayList();
        path.add(new JSONPathElement(arrayName, index, propertyName));
        return addPathProperty(path, propertyName, false, type);
    }

    /**
     * Returns the first property whose name equals the argument, or null if none does; a stored
     * property with a null name throws here.
     */
    public JSONProperty getPropertyWithName(String name)
    {
        int count = properties.size();
        for (int p = 0; p < count; p++)
        {
            JSONProperty property = (JSONProperty)properties.get(p);
            if (property.getName().equals(name))
                return property;
        }
        return null;
    }

    /**
     * Unlike getPropertyWithName, this calls equals on the argument, so a null name throws instead
     * of matching.
     */
    public boolean containsProperty(String name) {
        int propertyCount = properties.size();
        for (int p = 0; p < propertyCount; p++) {
            JSONProperty property = (JSONProperty)properties.get(p);
            if (name.equals(property.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hands out the live list, so any change the caller makes alters this mapping.
     */
    public ArrayList getAllProperties()
    {
        return properties;
    }

    /**
     * The label stays unset on this variant; use the overload below to set one.
     */
    public JSONProperty addPathProperty(ArrayList path, String name, boolean selectable, DashboardDataType type)
    {
        JSONProperty property = new JSONProperty();
        property.setPath(path);
        property.setType(type);
        property.setName(name);
        property.setIsSelectable(selectable);
        this.properties.add(property);
        return property;
    }

    public JSONProperty addPathProperty(ArrayList path, String name, String label, boolean selectable, DashboardDataType type)
    {
        JSONProperty property = new JSONProperty();
        property.setPath(path);
        property.setType(type);
        property.setName(name);
        property.setLabel(label);
        property.setIsSelectable(selectable);
        this.properties.add(property);
        return property;
    }

    public JSONProperty addDateTimePathProperty(ArrayList path, String name, String label, boolean selectable, String dateFormat)
    {
        JSONProperty property = new JSONProperty();
        property.setPath(path);
        property.setType(DashboardDataType.DATE_TIME);
        property.setName(name);
        property.setLabel(label);
        property.setDateTimeFormat(dateFormat);
        property.setIsSelectable(selectable);
        this.properties.add(property);
        return property;
    }


}
