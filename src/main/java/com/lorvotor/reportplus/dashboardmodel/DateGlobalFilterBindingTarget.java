package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/// Represents a date global filter target.
public class DateGlobalFilterBindingTarget extends BindingTarget implements IDashboardModelObject
{
	private String _globalFilterFieldName;

	/**
	 * Gets or sets the field name (on which of the global filter field, the target should be bound to).
	 */
        public String setGlobalFilterFieldName( String value )
	{
            _globalFilterFieldName = value;

            return value;
	}
	public String getGlobalFilterFieldName()
        {
            return _globalFilterFieldName; 
            
        }

	public DateGlobalFilterBindingTarget()
	{
	}


	/**
	 * The global filter id is set here explicitly after super(clone).
	 */
	public DateGlobalFilterBindingTarget( DateGlobalFilterBindingTarget clone )
	{
		super(clone);

		setGlobalFilterFieldName(clone.getGlobalFilterFieldName());
		setGlobalFilterId(clone.getGlobalFilterId());
	}

	/**
	 * A missing key yields whatever JsonUtility.loadString returns when the key is absent.
	 */
	public DateGlobalFilterBindingTarget( HashMap json )
	{
		super(json);
		setGlobalFilterFieldName( JsonUtility.<String>loadString( json, "GlobalFilterFieldName"));
		setGlobalFilterId( JsonUtility.<String>loadString( json, "GlobalFilterId"));
	}

	public Object clone() {
		return new DateGlobalFilterBindingTarget(this);
	}

	/**
	* Converts this object to a json representation.
	* @return the created json
	*/
	public HashMap toJson() {
		HashMap json =  new HashMap();

            JsonUtility.saveObject( json, "_type", JsonUtility.getClassTypeName(this) );
            JsonUtility.saveObject( json, "GlobalFilterFieldName", getGlobalFilterFieldName() );
            JsonUtility.saveObject( json, "GlobalFilterId", getGlobalFilterId() );

		return json;
	}
}
