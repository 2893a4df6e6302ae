package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 Dimension Column Spec

 Defines a dimension column In the visualization specification
 */
public class DimensionColumnSpec extends BaseColumnSpec implements IDashboardModelObject
{
    /**
     * A column is backed by a tabular field, a summarization field or an XMLA element. Each
     * accessor checks them in its own fixed order.
     */
    private SummarizationDimensionField _summarizationField;
    private XmlaDimensionElement _xmlaElement;

    /**
     the summarization field
     @param value the summarization field
     @return the summarization field
     */
    public  SummarizationDimensionField setSummarizationField(SummarizationDimensionField value)
    {        _summarizationField = value;
    return value;
    }
    /**
     the summarization field
     @return the summarization field
     */
    public  SummarizationDimensionField getSummarizationField()
    {        return _summarizationField;
    }
    /**
     the xmla element
     @param value the xmla element
     @return the xmla element
     */
    public  XmlaDimensionElement setXmlaElement(XmlaDimensionElement value)
    {        _xmlaElement = value;
    return value;
    }
    /**
     the xmla element
     @return the xmla element
     */
    public  XmlaDimensionElement getXmlaElement()
    {        return _xmlaElement;
    }
    /**
     Initializes a new instance of the DimensionColumnSpec JS object.
     */


    public  DimensionColumnSpec()
    {
        super();
    }


    public  DimensionColumnSpec(com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec other)
    {        super(other);
        setSummarizationField((SummarizationDimensionField)CloneUtils.cloneObject(other.getSummarizationField()));
        setXmlaElement((XmlaDimensionElement)CloneUtils.cloneObject(other.getXmlaElement()));
        // getAxis never returns null, so a copy of a spec with no axis gets a stored, empty
        // ColumnAxisSpec.
        setAxis((ColumnAxisSpec)CloneUtils.cloneObject(other.getAxis()));
        copyAdditionalProperties(other);
    }


    public  DimensionColumnSpec(HashMap json)
    {
        super(json);
        if (JsonUtility.containsKey(json, "Axis"))
            setAxis((ColumnAxisSpec.fromJson((NativeDataLayerUtility.getJsonObject(json.get("Axis"))))));
        if (JsonUtility.containsKey(json, "SummarizationField"))
            setSummarizationField((SummarizationDimensionField)SummarizationDimensionField.fromJson(
                    (NativeDataLayerUtility.getJsonObject(json.get("SummarizationField")))));
        if (JsonUtility.containsKey(json, "XmlaElement"))
            setXmlaElement((XmlaDimensionElement.fromJson((NativeDataLayerUtility.getJsonObject(json.get("XmlaElement"))))));
    }

    /**
     Creates new instance of the dimension column
     @return new instance of the dimension column
     */
    @Override
    public Object clone()
    {        return new DimensionColumnSpec(this);
    }

    public  HashMap  toJson()
    {        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // Because getAxis never returns null, this check always passes. Axis is always written, as
        // an empty spec when none was set.
        if (getAxis() != null)
            JsonUtility.saveObject(json, "Axis", getAxis().toJson());
        JsonUtility.saveJsonObject(json, "SummarizationField", getSummarizationField());
        JsonUtility.saveJsonObject(json, "XmlaElement", getXmlaElement());
        return json;
    }

    /**
     Initializes a new instance of the DimensionColumnSpec JS object.
     @param location the location of the column
     @param field related field
     @param dimensionField related dimension field
     */


    public  DimensionColumnSpec(String location, Field field, SummarizationDimensionField dimensionField)
    {        setLocation(location);
        setTabularField(field);
        setSummarizationField(dimensionField);
    }
    /**
     Initializes a new instance of the DimensionColumnSpec JS object.
     @param location the location of the column
     @param dimensionElement related xmla dimension element
     */


    public  DimensionColumnSpec(String location, XmlaDimensionElement dimensionElement)
    {        setLocation(location);
        setXmlaElement(dimensionElement);
    }
    private void copyAdditionalProperties(com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec other)
    {        setLocation(other.getLocation());
    }
    /**
     the name of the column spec
     @return the name of the column spec
     */
    @Override
    public String  getName()
    {        if (getXmlaElement() != null)
        return getXmlaElement().getCaption();
        else if (getTabularField() != null)
        return getTabularField().getFieldName();
        else if (getSummarizationField() != null)
        return getSummarizationField().getFieldName();
        return null;
    }
    /**
     the name of the column spec
     @param value the name of the column spec
     @return the name of the column spec
     */
    public String setLabel(String value)
    {        if (getTabularField() != null)
        getTabularField().setFieldLabel(value);
        else if (getXmlaElement() != null)
        getXmlaElement().setUserCaption(value);
        return value;
    }
    /**
     the name of the column spec
     @return the name of the column spec
     */
    public String  getLabel()
    {        if (getXmlaElement() != null)
        return stringIsNullOrEmpty(getXmlaElement().getUserCaption()) ? getXmlaElement().getCaption() : getXmlaElement().getUserCaption();
        else if (getTabularField() != null)
        return DashboardModelUtils.getFieldDisplayName(getTabularField());
        else if (getSummarizationField() != null)
        return getSummarizationField().getFieldName();
        return null;
    }
    /**
     the description of the column spec
     @return the description of the column spec
     */
    public String  getDescription()
    {        if (getTabularField() != null)
        return getTabularField().getMetadata() == null ? null : getTabularField().getMetadata().getDescription();
        else if (getXmlaElement() != null)
        {
            // A blank metadata description is skipped in favour of the hierarchy's own
            // description. Other element types return null.
            if (getXmlaElement().getMetadata() != null && ! CPStringUtility.isBlank(getXmlaElement().getMetadata().getDescription()))
                return getXmlaElement().getMetadata().getDescription();
            if (getXmlaElement() instanceof XmlaHierarchy)
            {
                XmlaHierarchy hier = (XmlaHierarchy)getXmlaElement();
                return hier.getDescription();
            }
            return null;
        }
        else if (getSummarizationField() != null)
        return getSummarizationField().getDescription();
        return null;
    }
    /**
     the data type of the column spec
     @param value the data type of the column spec
     @return the data type of the column spec
     */
    public DashboardDataType setType(DashboardDataType value)
    {        return value;
    }
    /**
     the data type of the column spec
     @return the data type of the column spec
     */
    public DashboardDataType getType()
    {        if (getTabularField() != null)
        return getTabularField().getFieldType();
        else if (getXmlaElement() != null)
        return getXmlaElement().getDimensionType() == DashboardXmlaDimensionEnumType.DATE ? DashboardDataType.DATE : DashboardDataType.STRING1;
        return DashboardDataType.STRING1;
    }
    /**
     the display type of the column spec
     @return the display type of the column spec
     */
    public DashboardDataType getDisplayType()
    {        return getType();
    }
    /**
     the identifier of the column spec
     @return the identifier of the column spec
     */
    public String getIdentifier()
    {        return getSummarizationField() == null ? (getXmlaElement() == null ? null : getXmlaElement().getUniqueName()) : getSummarizationField().getFieldName();
    }
    /**
     the aggregation type of the column spec
     @param value the aggregation type of the column spec
     @return the aggregation type of the column spec
     */
    public DashboardAggregationType setAggregation(DashboardAggregationType value)
    {        return value;
    }
    /**
     the aggregation type of the column spec
     @return the aggregation type of the column spec
     */
    public DashboardAggregationType getAggregation()
    {        return DashboardAggregationType.AUTO;
    }
    private ColumnAxisSpec _axis;

    /**
     the visualization axis
     @param value the visualization axis
     @return the visualization axis
     */
    public  ColumnAxisSpec setAxis(ColumnAxisSpec value)
    {        _axis = value;
    return value;
    }
    /**
     the visualization axis
     @return the visualization axis
     */
    public  ColumnAxisSpec getAxis()
    {        return _axis == null ? new ColumnAxisSpec() : _axis;
    }
    /**
     Sets the month the fiscal year starts in
     @param value the month the fiscal year starts in
     @return the month the fiscal year starts in
     */
    public  int    setDateFiscalYearStartMonth(int value)
    {        if (getTabularField() != null)
    {
        // Settings of any other type are replaced by a new DateTimeFieldSettings, so they are
        // discarded before the month is stored.
        if (!(getTabularField().getSettings() instanceof DateTimeFieldSettings))
            getTabularField().setSettings(new DateTimeFieldSettings());
        ((DateTimeFieldSettings)getTabularField().getSettings()).setDateFiscalYearStartMonth(value);
    }
    else if (getXmlaElement() != null)
        getXmlaElement().setDateFiscalYearStartMonth(value);
        return value;
    }
    /**
     the month the fiscal year starts in
     @return the month the fiscal year starts in, or 0 if not set
     */
    public  int    getDateFiscalYearStartMonth()
    {        if (getXmlaElement() != null)
        return getXmlaElement().getDateFiscalYearStartMonth();
        else
            return getTabularField() != null && getTabularField().getSettings() instanceof DateTimeFieldSettings ? ((DateTimeFieldSettings)getTabularField().getSettings()).getDateFiscalYearStartMonth() : 0;
    }
    /**
     the date aggregation of the column spec
     @param value the date aggregation of the column spec
     @return the date aggregation of the column spec
     */
    public DashboardDateAggregationType setDateAggregation(DashboardDateAggregationType value)
    {        if (getSummarizationField() instanceof SummarizationDateField)
        ((SummarizationDateField)getSummarizationField()).setDateAggregationType(value);
        else if (getXmlaElement() != null)
        getXmlaElement().setDateAggregationType(value);
        return value;
    }
    /**
     the date aggregation of the column spec
     @return the date aggregation of the column spec
     */
    public DashboardDateAggregationType getDateAggregation()
    {        if (getSummarizationField() instanceof SummarizationDateField)
        return ((SummarizationDateField)getSummarizationField()).getDateAggregationType();
        else if (getXmlaElement() != null)
        return getXmlaElement().getDateAggregationType();
        return DashboardDateAggregationType.YEAR;
    }
    /**
     the next date aggregation of the column spec
     @return the next date aggregation of the column spec
     */
    public DashboardDateAggregationType getNextDateAggregation()
    {        return getTabularField().getNextDateAggregation(((SummarizationDateField)getSummarizationField()).getDateAggregationType());
    }
    /**
     the previous date aggregation of the column spec
     @return the previous date aggregation of the column spec
     */
    public DashboardDateAggregationType getPreviousDateAggregation()
    {        return getTabularField().getPreviousDateAggregation(((SummarizationDateField)getSummarizationField()).getDateAggregationType());
    }
    /**
     the previous date aggregation according to already drilled down of the column spec
     @return the previous date aggregation according to already drilled down of the column spec
     */
    public DashboardDateAggregationType getDrillUpDateAggregation()
    {        DashboardDateAggregationType current = getDrilledDownDateAggregation();
        // This steps back from the drilled-down level, not from the stored aggregation type.
        return getTabularField().getPreviousDateAggregation(current);
    }
    /**
     the current date aggregation according to already drilled down of the column spec
     @return the current date aggregation according to already drilled down of the column spec
     */
    public DashboardDateAggregationType getDrilledDownDateAggregation()
    {        int drillDownCount = 0;

        ArrayList<String> drillDowns = getSummarizationField().getDrillDownElements();
        drillDownCount = drillDowns == null ? 0 : drillDowns.size();
        DashboardDateAggregationType aggType = ((SummarizationDateField)getSummarizationField()).getDateAggregationType();
        for (int i = 0; i < drillDownCount; i++)
        {
            aggType = getTabularField().getNextDateAggregation(aggType);
        }

        return aggType;

    }
    /**
     the filter of the column spec
     @param value the filter of the column spec
     @return the filter of the column spec
     */
    public Filter setFilter(Filter value)
    {        if (getTabularField() != null)
        getTabularField().setFilter(value);
        else if (getXmlaElement() != null)
    {
        // The XMLA filter is created only once, taking its data type and unique name from the
        // element. After that, only its inner filter is replaced.
        if (getXmlaElement().getXmlaFilter() == null)
        {
            getXmlaElement().setXmlaFilter(new XmlaFilter());
            getXmlaElement().getXmlaFilter().setDataType(getXmlaElement().getDimensionType() == DashboardXmlaDimensionEnumType.DATE ? DashboardDataType.DATE : DashboardDataType.STRING1);
            getXmlaElement().getXmlaFilter().setUniqueName(getXmlaElement().getUniqueName());
        }
        getXmlaElement().getXmlaFilter().setFilter(value);
    }
        return value;
    }
    /**
     the filter of the column spec
     @return the filter of the column spec
     */
    public Filter  getFilter()
    {        if (getTabularField() != null)
        return getTabularField().getFilter();
        else if (getXmlaElement() != null)
        return getXmlaElement().getXmlaFilter() == null ? null : getXmlaElement().getXmlaFilter().getFilter();
        return null;
    }
    /**
     the formatting of the column spec
     @param value the formatting of the column spec
     @return the formatting of the column spec
     */
    public FormattingSpec setFormatting(FormattingSpec value)
    {        if (getSummarizationField() instanceof SummarizationDateField && value instanceof DateFormattingSpec)
        ((SummarizationDateField)getSummarizationField()).setDateFormatting((DateFormattingSpec)value);
        else if (getTabularField() != null)
        getTabularField().setFormatting(value);
        return value;
    }
    /**
     the formatting of the column spec
     @return the formatting of the column spec
     */
    public FormattingSpec  getFormatting()
    {        if (getSummarizationField() instanceof SummarizationDateField)
        return ((SummarizationDateField)getSummarizationField()).getDateFormatting();
        else if (getTabularField() != null)
        return getTabularField().getFormatting();
        return null;
    }
    /**
     the conditional formatting of the column spec
     @param value the conditional formatting of the column spec
     @return the conditional formatting of the column spec
     */
    public ConditionalFormattingSpec setConditionalFormatting(ConditionalFormattingSpec value)
    {        if (getTabularField() != null)
        getTabularField().setConditionalFormatting(value);
        return value;
    }
    /**
     the conditional formatting of the column spec
     @return the conditional formatting of the column spec
     */
    public ConditionalFormattingSpec getConditionalFormatting()
    {        if (getTabularField() != null)
        return getTabularField().getConditionalFormatting();
        return null;
    }
    /**
     the sorting of the column
     @param value the sorting of the column
     @return the sorting of the column
     */
    public DashboardSortingType setSorting(DashboardSortingType value)
    {        if (getTabularField() != null)
        getTabularField().setSorting(value);
        else if (getXmlaElement() != null)
        getXmlaElement().setSorting(value);
        return value;
    }
    /**
     the sorting of the column
     @return the sorting of the column
     */
    public DashboardSortingType  getSorting()
    {        if (getTabularField() != null)
        return getTabularField().getSorting();
        else if (getXmlaElement() != null)
        return getXmlaElement().getSorting();
        return DashboardSortingType.NONE;
    }
    /**
     If this column is date aggregation specify Description field name to sort by
     @param value If this column is date aggregation specify Description field name to sort by
     @return If this column is date aggregation specify Description field name to sort by
     */
    public String setSortByField(String value)
    {        if (getSummarizationField() != null)
        getSummarizationField().setSortByField(value);
        return value;
    }
    /**
     If this column is date aggregation specify Description field name to sort by
     @return If this column is date aggregation specify Description field name to sort by
     */
    public String getSortByField()
    {        return getSummarizationField() == null ? null : getSummarizationField().getSortByField();
    }
    /**
     Indicates if the field is hidden
     @param value Indicates if the field is hidden
     @return Indicates if the field is hidden
     */
    public boolean setIsHidden(boolean value)
    {        return value;
    }
    /**
     Indicates if the field is hidden
     @return Indicates if the field is hidden
     */
    public boolean getIsHidden()
    {        return false;
    }
    /**
     Indicates if the field is calculated
     @param value Indicates if the field is calculated
     @return Indicates if the field is calculated
     */
    public boolean setIsCalculated(boolean value)
    {        return value;
    }
    /**
     Indicates if the field is calculated
     @return Indicates if the field is calculated
     */
    public boolean getIsCalculated()
    {        return false;
    }
    /**
     Indicates the field's expression
     @param value Indicates the field's expression
     @return Indicates the field's expression
     */
    public String setExpression(String value)
    {        return value;
    }
    /**
     Indicates the field's expression
     @return Indicates the field's expression
     */
    public String getExpression()
    {        return null;
    }
    /**
     Sorts the field by Caption
     @param value Sorts the field by Caption
     @return Sorts the field by Caption
     */
    public boolean setSortByCaption(boolean value)
    {        if (getXmlaElement() != null)
        getXmlaElement().setFieldSortingByLabel(value);
        return value;
    }
    /**
     Sorts the field by Caption
     @return Sorts the field by Caption
     */
    public boolean getSortByCaption()
    {        return getXmlaElement() == null ? false : getXmlaElement().getFieldSortingByLabel();
    }
    /**
     Sets (user) label override
     @param value Sets (user) label override
     @return Sets (user) label override
     */
    public String setUserCaption(String value)
    {        if (getTabularField() != null)
        getTabularField().setUserCaption(value);
        else if (getXmlaElement() != null)
        getXmlaElement().setUserCaption(value);
        return value;
    }
    /**
     Sets (user) label override
     @return Sets (user) label override
     */
    public String getUserCaption()
    {        if (getXmlaElement() != null)
        return getXmlaElement().getUserCaption();
        else if (getTabularField() != null)
        return getTabularField().getUserCaption();
        return null;
    }
    /**
     Get label displayed in field list
     @return Get label displayed in field list
     */
    public String getDisplayCaption()
    {        if (getUserCaption() != null && !CPStringUtility.isBlank(getUserCaption()))
        return getUserCaption();
        else if (getTabularField() != null)
        return DashboardModelUtils.getFieldDisplayName(getTabularField());
        else if (getXmlaElement() != null)
        return getXmlaElement().getDisplayCaption();
        return null;
    }

}
