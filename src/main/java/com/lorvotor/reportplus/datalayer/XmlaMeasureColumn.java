/*
 * Models a table column bound to an XMLA measure, with an optional tuple of axis members and a
 * flag marking total columns. It is built empty, from a JSON map, or by copying another column,
 * and toJson writes the same three keys the JSON constructor reads. Formatting and conditional
 * formatting are not stored on the column but taken from its source measure.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlaMeasureColumn extends TableColumn
{

    private XmlaMeasure _sourceMeasure;
    public XmlaMeasure setSourceMeasure(XmlaMeasure value)
    {
        this._sourceMeasure = value;
        return value;
    }

    public XmlaMeasure getSourceMeasure()
    {
        return this._sourceMeasure;
    }


    /**
     * Null unless the JSON had a Tuple entry or the copied column had one; when loaded, members
     * keep their JSON order.
     */
    private ArrayList<XmlaAxisMember> _tuple;
    public ArrayList<XmlaAxisMember> setTuple(ArrayList<XmlaAxisMember> value)
    {
        this._tuple = value;
        return value;
    }

    public ArrayList<XmlaAxisMember> getTuple()
    {
        return this._tuple;
    }


    private boolean _isTotalColumn;
    public boolean setIsTotalColumn(boolean value)
    {
        this._isTotalColumn = value;
        return value;
    }

    public boolean getIsTotalColumn()
    {
        return this._isTotalColumn;
    }


    public XmlaMeasureColumn()
    {
    }

    public XmlaMeasureColumn(HashMap json)
    {
        super(json);
        if(JsonUtility.containsKey(json, "SourceMeasure"))
        {
            this.setSourceMeasure(new XmlaMeasure(NativeDataLayerUtility.getJsonObject(json.get("SourceMeasure"))));
        }
        if(JsonUtility.containsKey(json, "Tuple"))
        {
            ArrayList jsonTuple = NativeDataLayerUtility.getJsonList(json, "Tuple");
            this.setTuple(new ArrayList<com.lorvotor.reportplus.datalayer.XmlaAxisMember>());
            int len = jsonTuple.size();
            for (int i = 0; i < len; i++)
            {
                this.getTuple().add(new XmlaAxisMember(NativeDataLayerUtility.getJsonObject(jsonTuple.get(i))));
            }
        }
        // Read regardless of whether the key exists, unlike SourceMeasure and Tuple, which are
        // only set when present.
        this.setIsTotalColumn(JsonUtility.loadBool(json, "IsTotalColumn"));
    }

    public XmlaMeasureColumn(XmlaMeasureColumn other)
    {
        super(other);
        // The measure and tuple go through clone and cloneAxisMemberList rather than direct
        // assignment; null values in the other column stay null here.
        if(other.getSourceMeasure() != null)
        {
            this.setSourceMeasure((XmlaMeasure)other.getSourceMeasure().clone());
        }
        if(other.getTuple() != null)
        {
            this.setTuple(DashboardModelUtils.cloneAxisMemberList(other.getTuple()));
        }
        this.setIsTotalColumn(other.getIsTotalColumn());
    }

    public FormattingSpec getFormatting()
    {
        // Delegates to the source measure, so a source measure must be set before calling this or
        // getConditionalFormatting.
        return this.getSourceMeasure().getFormatting();
    }

    public ConditionalFormattingSpec getConditionalFormatting()
    {
        return this.getSourceMeasure().getConditionalFormatting();
    }

    public HashMap toJson()
    {
        HashMap json = super.toJson();
        JsonUtility.saveJsonObject(json, "SourceMeasure", this.getSourceMeasure());
        JsonUtility.saveContainer(json, "Tuple", this.getTuple());
        JsonUtility.saveBool(json, "IsTotalColumn", this.getIsTotalColumn());
        return json;
    }

    public TableColumn clone()
    {
        return new XmlaMeasureColumn(this);
    }


}
