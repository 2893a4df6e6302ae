/*
 * Describes an XMLA editor request tied to one dimension element, on top of the base request's
 * data source, item and schema version. It can be built from those values directly or rebuilt from
 * a JSON map.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.Calendar;
import java.util.HashMap;

public class XmlaEditorElementPathRequest extends BaseXmlaEditorRequest {
    private XmlaDimensionElement setDimensionElement(XmlaDimensionElement value) { return _dimensionElement = value; }
    private XmlaDimensionElement _dimensionElement;
    /// <summary>
    /// Gets the dimension element
    /// </summary>
    public XmlaDimensionElement getDimensionElement() {
        return _dimensionElement;
    }

    /// <summary>
    /// Instantiates new request
    /// </summary>
    public XmlaEditorElementPathRequest(BaseDataSource ds, BaseDataSourceItem dsItem, Calendar schemaVersion, XmlaDimensionElement element) {
        super(ds, dsItem, schemaVersion);
        setDimensionElement(element);
    }
    
    public XmlaEditorElementPathRequest(HashMap json) {
        super(json);

        String item_key = "item";
        // The element is optional in the JSON. Without the "item" key the field stays null; when
        // the key is present, its value is first turned into a JSON object and then parsed as a
        // dimension element.
        if (json.containsKey(item_key))
            setDimensionElement(XmlaDimensionElement.fromJson(NativeDataLayerUtility.getJsonObject(json.get(item_key))));
    }
}
