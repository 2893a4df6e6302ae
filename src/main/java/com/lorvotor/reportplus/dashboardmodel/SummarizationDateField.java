/*
 * A date dimension field for summarization. It adds a date aggregation level and an optional date
 * formatting spec to the inherited dimension field. The no-argument constructor sets YEAR. The
 * copy constructor clones the formatting spec, and the JSON constructor reads the formatting only
 * if its key is present. toJson writes the base and dimension fields explicitly, then the
 * date-specific ones.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class SummarizationDateField extends SummarizationDimensionField implements IDashboardModelObject
{
    private DashboardDateAggregationType _dateAggregationType = DashboardDateAggregationType.__DEFAULT;
    public DashboardDateAggregationType setDateAggregationType(DashboardDateAggregationType value) { return _dateAggregationType = value; }
    public DashboardDateAggregationType getDateAggregationType() { return _dateAggregationType; }

    private DateFormattingSpec _dateFormatting;
    /// <summary>
    /// The date formatting.
    /// </summary>
    public DateFormattingSpec setDateFormatting(DateFormattingSpec value) { return _dateFormatting = value; }
    public DateFormattingSpec getDateFormatting() { return _dateFormatting; }

    public SummarizationDateField()
    {
        // YEAR is set here, replacing the __DEFAULT from the field initializer. The formatting
        // spec stays null.
        this.setDateAggregationType(DashboardDateAggregationType.YEAR);
    }

    public SummarizationDateField(SummarizationDateField other)
    {
        super(other);
        this.setDateAggregationType(other.getDateAggregationType());
        // CloneUtils makes a separate formatting object, so changing the copy's formatting does
        // not change the original's.
        this.setDateFormatting((DateFormattingSpec) CloneUtils.cloneObject(other.getDateFormatting()));
    }

    public SummarizationDateField(HashMap source)
    {
        super(source);
        // The aggregation type is read from its stored string, with no default passed in like the
        // other enum fields in this model.
        this.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(JsonUtility.loadString(source, "DateAggregationType")));

        // Without a "DateFormatting" key the formatting stays null, the same as a newly built
        // instance.
        if(JsonUtility.containsKey(source, "DateFormatting"))
            this.setDateFormatting((new DateFormattingSpec(NativeDataLayerUtility.getJsonObject(source.get("DateFormatting")))));
    }

    public Object clone()
    {
        return new SummarizationDateField(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "FieldName", this.getFieldName());
        JsonUtility.saveObject(json, "Description", this.getDescription());
        JsonUtility.saveStringList(json, "DrillDownElements", this.getDrillDownElements());
        JsonUtility.saveObject(json, "SortByField", this.getSortByField());
        JsonUtility.saveObject(json, "DateAggregationType", DashboardEnumSerialization.writeDateAggregationType(this.getDateAggregationType()));
        // Written with saveJsonObject, which is passed the formatting spec even when it is null.
        JsonUtility.saveJsonObject(json, "DateFormatting", this.getDateFormatting());

        return json;
    }
}
