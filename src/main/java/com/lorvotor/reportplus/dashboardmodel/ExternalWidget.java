/*
 * Models a dashboard widget whose only own state is a DataSpecBindings object, layered on
 * BaseWidget for the id and spans. It copies, reads and writes the bindings alongside the base
 * values. getDashboardBindings exposes the same bindings object.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/**
 Represents external report widget in a dashboard.
 *
 */
public class ExternalWidget extends BaseWidget implements IDashboardModelObject
{
    private DataSpecBindings _bindings;

    public DataSpecBindings setBindings(DataSpecBindings value)
    {
        _bindings = value;
        return value;
    }

    public DataSpecBindings getBindings()
    {
        return _bindings;
    }

    public  ExternalWidget()
    {
    }

    public ExternalWidget(ExternalWidget  other)
    {
        super( other);
        // The bindings go through CloneUtils.cloneObject rather than being assigned directly,
        // after the base copy constructor has run.
        setBindings( (DataSpecBindings)CloneUtils.cloneObject(other.getBindings()));
    }

    public ExternalWidget(HashMap jobject)
    {
        super(jobject);
        if (JsonUtility.containsKey(jobject, "Bindings"))
        {
            // Bindings stay null when the map has no "Bindings" key, as they do after the
            // no-argument constructor.
            setBindings(new DataSpecBindings(NativeDataLayerUtility.getJsonObject(jobject.get("Bindings"))));
        }

    }

    public Object clone()
    {
        return new ExternalWidget(this);
    }

    public HashMap toJson()
    {
        HashMap jobject = new HashMap();
        // The "_type" entry records the concrete class name next to Id, RowSpan and ColumnSpan,
        // which this method writes itself from the base getters.
        JsonUtility.saveObject(jobject, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(jobject, "Id", getId());
        JsonUtility.saveInt(jobject, "RowSpan", getRowSpan());
        JsonUtility.saveInt(jobject, "ColumnSpan", getColumnSpan());
        JsonUtility.saveJsonObject(jobject, "Bindings", getBindings());
        return jobject;
    }

    /**
     The widget data spec bindings
     *
     */
    public DataSpecBindings getDashboardBindings()
    {
        return getBindings();
    }

}
