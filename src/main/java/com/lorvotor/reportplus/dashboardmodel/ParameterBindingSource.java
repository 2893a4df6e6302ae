/*
 * A binding source that refers to a parameter by name. The copy and JSON constructors run the
 * superclass constructor first and then set the name. toJson writes only the type tag and
 * ParameterName.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ParameterBindingSource extends BindingSource implements IDashboardModelObject {
    /**
     * The name read from and written to the "ParameterName" JSON key.
     */
    private String _parameterName;

    public String setParameterName(String value) { _parameterName = value; return value; }
    public String getParameterName() { return _parameterName; }

    public ParameterBindingSource() {
        super();

    }

    public ParameterBindingSource(ParameterBindingSource other) {
        super(other);

        // A String reference, so sharing it with other needs no copy.
        setParameterName(other.getParameterName());
    }

    public ParameterBindingSource(HashMap json) {
        super(json);

        setParameterName(JsonUtility.loadString(json, "ParameterName"));
    }

    public Object clone() {
        return new ParameterBindingSource(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // The output map holds just two keys: the type tag and ParameterName.
        JsonUtility.saveObject(json, "ParameterName", getParameterName());

        return json;
    }

}
