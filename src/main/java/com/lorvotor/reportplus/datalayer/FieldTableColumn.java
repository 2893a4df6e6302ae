/*
 * A table column whose formatting, conditional formatting and sorting come from a source Field
 * rather than from the column itself. Without a field, those getters return null, null and NONE.
 * The field is read from and written to the "SourceField" JSON key on top of what TableColumn
 * stores, and copies build a new Field from the source one.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.ConditionalFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;

import java.util.HashMap;

public  class FieldTableColumn extends TableColumn
{
	private Field _sourceField;
	public Field setSourceField(Field value)
	{
		_sourceField = value;
		return value;
	}
	public Field getSourceField()
	{
		return _sourceField;
	}
	
	public FieldTableColumn()
	{
		super();
	}
	
	public FieldTableColumn(HashMap json)
	{
		super(json);

		if (JsonUtility.containsKey(json, "SourceField"))
		{
			setSourceField(new Field(NativeDataLayerUtility.getJsonObject(json.get("SourceField"))));
		}
	}
	
	public FieldTableColumn(FieldTableColumn other)
	{
		
		super(other);

        if (other.getSourceField() != null)
        {
            setSourceField(new Field(other.getSourceField()));
        }
		
	}
	
	@Override
	public FormattingSpec getFormatting()
	{
		return getSourceField() == null ? null : getSourceField().getFormatting();
	}

	@Override
	public ConditionalFormattingSpec getConditionalFormatting()
	{
		return getSourceField() == null ? null : getSourceField().getConditionalFormatting();
	}

	@Override
	public DashboardSortingType getSorting()
	{
		return getSourceField() == null ? DashboardSortingType.NONE : getSourceField().getSorting();
	}
	
	@Override
	public HashMap toJson()
	{
		HashMap json = super.toJson();
		JsonUtility.saveJsonObject(json, "SourceField", getSourceField());
   
		return json;
	}
	
	@Override
	public TableColumn clone()
	{
		// Goes through the copy constructor, so the copy holds its own Field object built from
		// this one.
		return new FieldTableColumn(this);
	}
}
