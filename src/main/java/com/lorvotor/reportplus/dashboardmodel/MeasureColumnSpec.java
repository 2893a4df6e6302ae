/*
 * Describes one measure column of a visualization and forwards most of its properties to whichever
 * backing object is set: an XMLA measure for analytical data or a summarization value field for
 * tabular data. When both are set, names, labels, descriptions, formatting, hidden, calculated,
 * expression and caption accessors use the XMLA measure. Identifier, sorting, filter and
 * aggregation use the summarization field instead. With neither set, the forwarding setters do
 * nothing and the getters fall back to null, false, NONE or AUTO. Type, date aggregation, fiscal
 * start month, sort-by-field and sort-by-caption are fixed, and their setters drop the value.
 * Copying clones the axis and both backing objects, and the JSON form stores them under "Axis",
 * "SummarizationField" and "XmlaMeasure".
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class MeasureColumnSpec extends BaseColumnSpec implements IDashboardModelObject {
    /** 
     Represents the measure on the foundation of which the visualization will visualize the tabular field data.
    */
    private SummarizationValueField _summarizationField;
    /**
     * Setting this does not clear the XMLA measure; if both are set, most display accessors keep
     * reading the XMLA measure.
     */
    public SummarizationValueField setSummarizationField(SummarizationValueField value) {
        this._summarizationField = value;
        return value;
    }

    public SummarizationValueField getSummarizationField() {
        return this._summarizationField;
    }

    /** 
     Represents the measure on the foundation of which the visualization will visualize the analytical field data.
    */
    private XmlaMeasure _xmlaMeasure;
    public XmlaMeasure setXmlaMeasure(XmlaMeasure value) {
        this._xmlaMeasure = value;
        return value;
    }

    public XmlaMeasure getXmlaMeasure() {
        return this._xmlaMeasure;
    }

    public MeasureColumnSpec() {
    }

    public MeasureColumnSpec(MeasureColumnSpec other) {
        super(other);
        // getAxis never returns null, so the copy always gets an axis, a fresh default one when
        // the source had none.
        this.setAxis((ColumnAxisSpec) CloneUtils.cloneObject(other.getAxis()));
        this.setSummarizationField((SummarizationValueField) CloneUtils.cloneObject(other.getSummarizationField()));
        this.setXmlaMeasure((XmlaMeasure) CloneUtils.cloneObject(other.getXmlaMeasure()));
        // Runs after the base copy and takes the location from the source.
        copyAdditionalProperties(other);
    }

    public MeasureColumnSpec(HashMap json) {
        super(json);
        // Each part is read only when its key is present; a missing key leaves that part null, and
        // the axis then reads as a default.
        if (JsonUtility.containsKey(json, "Axis")) {
            this.setAxis(ColumnAxisSpec.fromJson(NativeDataLayerUtility.getJsonObject(json.get("Axis"))));
        }
        
        if (JsonUtility.containsKey(json, "SummarizationField")) {
            this.setSummarizationField(new SummarizationValueField(NativeDataLayerUtility.getJsonObject(json.get("SummarizationField"))));
        }
        
        if (JsonUtility.containsKey(json, "XmlaMeasure")) {
            this.setXmlaMeasure(new XmlaMeasure(NativeDataLayerUtility.getJsonObject(json.get("XmlaMeasure"))));
        }
        
    }

    public Object clone() {
        return new MeasureColumnSpec(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // getAxis returns a default axis when none is set, so the Axis entry is written in every
        // case.
        if (this.getAxis() != null) {
            JsonUtility.saveObject(json, "Axis", this.getAxis().toJson());
        }
        
        // Unlike the axis, both backing objects are handed to saveJsonObject without a null check.
        JsonUtility.saveJsonObject(json, "SummarizationField", this.getSummarizationField());
        JsonUtility.saveJsonObject(json, "XmlaMeasure", this.getXmlaMeasure());
        return json;
    }

    /** 
     Allows creating a measure from an XMLA measure.
     @param location The location.
     @param measure The XMLA measure instance.
    */
    public MeasureColumnSpec(String location, XmlaMeasure measure) {
        // Only the XMLA measure is set, so every forwarding accessor routes to it and
        // getIdentifier returns its unique name.
        this.setLocation(location);
        this.setXmlaMeasure(measure);
    }

    /** 
     Allows creating a measure from a tabular field and a summarization value field.
     @param location The location.
     @param field The Field instance that represents the measure.
     @param valueField The SummarizationValueField that actually represents the measure.
    */
    public MeasureColumnSpec(String location, Field field, SummarizationValueField valueField) {
        this.setLocation(location);
        // The tabular field is kept on the base class; getDisplayType and the last fallback of
        // getDisplayCaption read it.
        this.setTabularField(field);
        this.setSummarizationField(valueField);
    }

    /**
     * Called last by the copy constructor.
     */
    private void copyAdditionalProperties(MeasureColumnSpec other) {
        this.setLocation(other.getLocation());
    }

    /**
     * Prefers the XMLA caption, then the summarization field name, and gives null when neither
     * backing object is set.
     */
    public String getName() {
        // Returns the name of the field.
        if (this.getXmlaMeasure() != null) {
            return this.getXmlaMeasure().getCaption();
        }
        
        if (this.getSummarizationField() != null) {
            return this.getSummarizationField().getFieldName();
        }
        
        return null;
    }

    /** 
     Gets or sets the caption.
    */
    public String setLabel(String value) {
        // For an XMLA measure the label is stored as the user caption, while getLabel reads the
        // display caption, so the value read back comes from the measure's display caption rather
        // than directly from this argument.
        if (this.getXmlaMeasure() != null) {
            this.getXmlaMeasure().setUserCaption(value);
        } else if (this.getSummarizationField() != null) {
            this.getSummarizationField().setFieldLabel(value);
        }
        
        return value;
    }

    /** 
     Gets or sets the caption.
    */
    public String getLabel() {
        if (this.getXmlaMeasure() != null) {
            return this.getXmlaMeasure().getDisplayCaption();
        }
        
        if (this.getSummarizationField() != null) {
            return this.getSummarizationField().getFieldLabel();
        }
        
        return null;
    }

    public String getDescription() {
        if (this.getXmlaMeasure() != null) {
            // Prefers a nonblank description from the measure's metadata; null metadata or a blank
            // description falls back to the measure's own description.
            return (this.getXmlaMeasure().getMetadata() != null && !CPStringUtility.isBlank(this.getXmlaMeasure().getMetadata().getDescription())) ? this.getXmlaMeasure().getMetadata().getDescription() : this.getXmlaMeasure().getDescription();
        }
        
        if (this.getSummarizationField() != null) {
            return this.getSummarizationField().getDescription();
        }
        
        return null;
    }

    /**
     * The type is fixed, so the value is returned but not stored.
     */
    public DashboardDataType setType(DashboardDataType value) {
        return value;
    }

    public DashboardDataType getType() {
        return DashboardDataType.NUMBER;
    }

    public DashboardDataType getDisplayType() {
        // Follows the tabular field's type when one is set, so it can differ from getType, which
        // is always NUMBER.
        return this.getTabularField() == null ? DashboardDataType.NUMBER : this.getTabularField().getFieldType();
    }

    public String getIdentifier() {
        // Unlike getName, the summarization field wins here: its field name is returned when
        // present, else the XMLA unique name, else null.
        return this.getSummarizationField() == null ? (this.getXmlaMeasure() == null ? null : this.getXmlaMeasure().getUniqueName()) : this.getSummarizationField().getFieldName();
    }

    public DashboardAggregationType setAggregation(DashboardAggregationType value) {
        // Aggregation applies only to the summarization field; on an XMLA-only measure the value
        // is dropped and getAggregation stays AUTO.
        if (this.getSummarizationField() != null) {
            this.getSummarizationField().setAggregationType(value);
        }
        
        return value;
    }

    public DashboardAggregationType getAggregation() {
        return this.getSummarizationField() == null ? DashboardAggregationType.AUTO : getSummarizationField().getAggregationType();
    }

    private ColumnAxisSpec _axis;
    public ColumnAxisSpec setAxis(ColumnAxisSpec value) {
        this._axis = value;
        return value;
    }

    public ColumnAxisSpec getAxis() {
        // A missing axis reads as a new default instance on each call, and that instance is not
        // stored, so changes made to it are lost unless passed back through setAxis.
        return _axis == null ? new ColumnAxisSpec() : this._axis;
    }

    /**
     * Date aggregation is fixed for measures: the setter keeps nothing and the getter always
     * reports YEAR.
     */
    public DashboardDateAggregationType setDateAggregation(DashboardDateAggregationType value) {
        return value;
    }

    public DashboardDateAggregationType getDateAggregation() {
        return DashboardDateAggregationType.YEAR;
    }

    /**
     * The fiscal year start month is likewise fixed; the getter always returns 0.
     */
    public int setDateFiscalYearStartMonth(int value) {
        return value;
    }

    public int getDateFiscalYearStartMonth() {
        return 0;
    }

    public Filter setFilter(Filter value) {
        // Filters apply only to the summarization field; an XMLA-only measure ignores the value
        // and reports null.
        if (this.getSummarizationField() != null) {
            this.getSummarizationField().setFilter(value);
        }
        
        return value;
    }

    public Filter getFilter() {
        if (this.getSummarizationField() != null) {
            return this.getSummarizationField().getFilter();
        }
        
        return null;
    }

    public DashboardSortingType setSorting(DashboardSortingType value) {
        // Sorting checks the summarization field before the XMLA measure, which is the reverse of
        // the formatting and caption accessors.
        if (this.getSummarizationField() != null) {
            this.getSummarizationField().setSorting(value);
        } else if (this.getXmlaMeasure() != null) {
            this.getXmlaMeasure().setSorting(value);
        }
        
        return value;
    }

    public DashboardSortingType getSorting() {
        if (this.getSummarizationField() != null) {
            return this.getSummarizationField().getSorting();
        }
        
        if (this.getXmlaMeasure() != null) {
            return this.getXmlaMeasure().getSorting();
        }
        
        return DashboardSortingType.NONE;
    }

    /**
     * Sort-by-field and sort-by-caption are fixed: the setters store nothing and the getters give
     * null and false.
     */
    public String setSortByField(String value) {
        return value;
    }

    public String getSortByField() {
        return null;
    }

    public FormattingSpec setFormatting(FormattingSpec value) {
        if (this.getXmlaMeasure() != null) {
            this.getXmlaMeasure().setFormatting(value);
        } else if (this.getSummarizationField() != null) {
            this.getSummarizationField().setFormatting(value);
        }
        
        return value;
    }

    public FormattingSpec getFormatting() {
        if (this.getXmlaMeasure() != null) {
            return this.getXmlaMeasure().getFormatting();
        }
        
        if (this.getSummarizationField() != null) {
            return this.getSummarizationField().getFormatting();
        }
        
        return null;
    }

    public FormattingSpec getMetadataFormatting() {
        if (this.getXmlaMeasure() != null) {
            // When an XMLA measure is set, the summarization field is never consulted, and a
            // missing metadata object gives null.
            return this.getXmlaMeasure().getMetadata() == null ? null : this.getXmlaMeasure().getMetadata().getFormatting();
        }
        
        return this.getSummarizationField() != null ? this.getSummarizationField().getMetadataFormatting() : null;
    }

    public ConditionalFormattingSpec setConditionalFormatting(ConditionalFormattingSpec value) {
        if (this.getXmlaMeasure() != null) {
            this.getXmlaMeasure().setConditionalFormatting(value);
        } else if (this.getSummarizationField() != null) {
            this.getSummarizationField().setConditionalFormatting(value);
        }
        
        return value;
    }

    public ConditionalFormattingSpec getConditionalFormatting() {
        if (this.getXmlaMeasure() != null) {
            return this.getXmlaMeasure().getConditionalFormatting();
        }
        
        if (this.getSummarizationField() != null) {
            return this.getSummarizationField().getConditionalFormatting();
        }
        
        return null;
    }

    public boolean setIsHidden(boolean value) {
        if (this.getXmlaMeasure() != null) {
            this.getXmlaMeasure().setIsHidden(value);
        } else if (this.getSummarizationField() != null) {
            this.getSummarizationField().setIsHidden(value);
        }
        
        return value;
    }

    public boolean getIsHidden() {
        return this.getXmlaMeasure() != null ? this.getXmlaMeasure().getIsHidden() : (this.getSummarizationField() != null ? this.getSummarizationField().getIsHidden() : false);
    }

    public boolean setIsCalculated(boolean value) {
        if (this.getXmlaMeasure() != null) {
            this.getXmlaMeasure().setIsCalculated(value);
        } else if (this.getSummarizationField() != null) {
            this.getSummarizationField().setIsCalculated(value);
        }
        
        return value;
    }

    public boolean getIsCalculated() {
        return this.getXmlaMeasure() != null ? this.getXmlaMeasure().getIsCalculated() : (this.getSummarizationField() != null ? this.getSummarizationField().getIsCalculated() : false);
    }

    public String setExpression(String value) {
        if (this.getXmlaMeasure() != null) {
            this.getXmlaMeasure().setExpression(value);
        } else if (this.getSummarizationField() != null) {
            this.getSummarizationField().setExpression(value);
        }
        
        return value;
    }

    public String getExpression() {
        return this.getXmlaMeasure() != null ? this.getXmlaMeasure().getExpression() : (this.getSummarizationField() != null ? this.getSummarizationField().getExpression() : null);
    }

    public boolean setSortByCaption(boolean value) {
        return value;
    }

    public boolean getSortByCaption() {
        return false;
    }

    /**
     * The user caption stored here is what getDisplayCaption checks first.
     */
    public String setUserCaption(String value) {
        if (this.getXmlaMeasure() != null) {
            this.getXmlaMeasure().setUserCaption(value);
        } else if (this.getSummarizationField() != null) {
            this.getSummarizationField().setUserCaption(value);
        }
        
        return value;
    }

    public String getUserCaption() {
        return this.getXmlaMeasure() != null ? this.getXmlaMeasure().getUserCaption() : (this.getSummarizationField() != null ? this.getSummarizationField().getUserCaption() : null);
    }

    public String getDisplayCaption() {
        // Order: a nonblank user caption, the XMLA display caption, a nonblank summarization
        // label, the tabular field's display name, then null. For example, a tabular measure with
        // no user caption and a blank field label falls through to
        // DashboardModelUtils.getFieldDisplayName of its tabular field. An XMLA display caption is
        // returned as is and never reaches the later fallbacks.
        if (this.getUserCaption() != null && !CPStringUtility.isBlank(this.getUserCaption())) {
            return this.getUserCaption();
        }
        
        if (this.getXmlaMeasure() != null) {
            return this.getXmlaMeasure().getDisplayCaption();
        }
        
        if (this.getSummarizationField() != null && !CPStringUtility.isBlank(this.getSummarizationField().getFieldLabel())) {
            return this.getSummarizationField().getFieldLabel();
        }
        
        if (this.getTabularField() != null) {
            return DashboardModelUtils.getFieldDisplayName(this.getTabularField());
        }
        
        return null;
    }

    /**
     * True whenever an XMLA measure is set, even if a summarization field is set too.
     */
    public boolean getIsXmla() {
        return this.getXmlaMeasure() != null;
    }


}
