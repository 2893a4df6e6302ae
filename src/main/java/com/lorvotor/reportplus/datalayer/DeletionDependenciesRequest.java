/*
 * Carries a widget, a string naming the item to delete and that item's DashboardElementType, and
 * converts them to and from JSON. Every JSON key ("widget", "itemType", "itemToDelete") is
 * optional on load, and toJson writes the same keys back.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardElementType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.dashboardmodel.Widget;

import java.util.HashMap;

public class DeletionDependenciesRequest implements com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable {
    /**
     * The arguments arrive as widget, item, type but are assigned in another order; this makes no
     * difference, since each setter only stores its own field.
     */
    public DeletionDependenciesRequest(Widget wd, String itd, DashboardElementType type) {
        this.setwidget(wd);
        this.setelementType(type);
        this.setitemToDelete(itd);
    }

    /**
     * Initialize from JSON representation
     */
    public DeletionDependenciesRequest(HashMap json) {
        // Each key is checked first, so a missing key leaves its field at the initial value: null
        // for the widget and the item, DashboardElementType.__DEFAULT for the type.
        if  (JsonUtility.containsKey(json, "widget"))
        {
            // The nested widget JSON goes through NativeDataLayerUtility.getJsonObject before
            // being passed to the Widget constructor.
            setwidget(new Widget(NativeDataLayerUtility.getJsonObject(json.get("widget"))));
        }
        if  (JsonUtility.containsKey(json, "itemType"))
        {
            // The type is stored under the key "itemType", not under the field's name, and is read
            // as text through DashboardEnumDeserialization.
            setelementType(DashboardEnumDeserialization.readDashboardElementType(JsonUtility.loadString(json, "itemType")));
        }
        if  (JsonUtility.containsKey(json, "itemToDelete"))
        {
            setitemToDelete(JsonUtility.loadString(json, "itemToDelete"));
        }
    }

    private Widget _widget;

    private Widget setwidget(Widget value) {
        _widget = value;
        return value;
    }

    public Widget getwidget() {
        return _widget;
    }

    /**
     * Starts as __DEFAULT, so an instance loaded from JSON without "itemType" still has a non-null
     * type for toJson to write.
     */
    private DashboardElementType _elementType = DashboardElementType.__DEFAULT;

    private DashboardElementType setelementType(DashboardElementType value) {
        _elementType = value;
        return value;
    }

    /**
     * Type of the element the item to delete belongs to
     */
    public DashboardElementType getelementType() {
        return _elementType;
    }

    private String _itemToDelete;

    /**
     * The item to delete
     */
    public String setitemToDelete(String value) {
        _itemToDelete = value;
        return value;
    }

    public String getitemToDelete() {
        return _itemToDelete;
    }

    /**
     * Dump the object to a JSON object
     */
    public HashMap toJson() {
        HashMap json = new HashMap();
        // The widget goes through JsonUtility.saveObject while the other two keys are put
        // directly; the type is written as text by DashboardEnumSerialization, the counterpart of
        // the reader used on load.
        JsonUtility.saveObject(json, "widget", getwidget());
        json.put("itemToDelete", getitemToDelete());
        json.put("itemType", DashboardEnumSerialization.writeDashboardElementType(getelementType()));
        return json;
    }
}
