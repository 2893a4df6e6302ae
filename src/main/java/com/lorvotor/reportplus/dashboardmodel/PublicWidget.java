/*
 * Pairs a data source with a widget, and supports copying, JSON loading and JSON saving. The data
 * source is built through the polymorphic BaseDataSource.fromJson, while the widget is built with
 * the Widget constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class PublicWidget implements IDashboardModelObject {
    private BaseDataSource _dataSource;
    private Widget _widget;

    public BaseDataSource setDataSource(BaseDataSource value) { _dataSource = value; return value; }
    public BaseDataSource getDataSource() { return _dataSource; }
    public Widget setWidget(Widget value) { _widget = value; return value; }
    public Widget getWidget() { return _widget; }

    public PublicWidget() {
    }

    public PublicWidget(PublicWidget other) {
        // Casts are needed because CloneUtils.cloneObject returns Object.
        setDataSource((BaseDataSource)CloneUtils.cloneObject(other.getDataSource()));
        setWidget((Widget)CloneUtils.cloneObject(other.getWidget()));
    }

    public PublicWidget(HashMap json) {
        // If a key is absent, the matching field is left null. The copy constructor and toJson
        // then work with that null value.
        if (JsonUtility.containsKey(json, "DataSource")) {
            // Goes through BaseDataSource.fromJson so the saved type decides which data source
            // class is built.
            setDataSource(BaseDataSource.fromJson(NativeDataLayerUtility.getJsonObject(json.get("DataSource"))));
        }
        if (JsonUtility.containsKey(json, "Widget")) {
            setWidget(new Widget(NativeDataLayerUtility.getJsonObject(json.get("Widget"))));
        }
    }

    public Object clone() {
        return new PublicWidget(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();

        JsonUtility.saveJsonObject(json, "DataSource", getDataSource());
        JsonUtility.saveJsonObject(json, "Widget", getWidget());

        return json;
    }

    /**
     * Same result as calling the JSON constructor directly.
     */
    public static PublicWidget fromJson(HashMap json) {
        return new PublicWidget(json);
    }

}
