/*
 * Models a dashboard-wide date filter on top of GlobalFilter's id, title and visibility: a rule
 * type, an optional custom rule, an optional custom from/to range and an include-today flag.
 * Instances come from the no-argument constructor, from the copy constructor that clone uses, or
 * from a JSON map. toJson writes the keys the JSON constructor reads back, along with the
 * base-class fields.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/// Date global filter model class
/// 
/// This class defines a global filter used for date filtering.
public class DateGlobalFilter extends GlobalFilter implements IDashboardModelObject, IDateRangeSpec
{
	/**
	 * Fixed id for the dashboard's main date filter, as opposed to the cross-filtering id below.
	 */
	public static String mainDateGlobalFilterId = "_date";

	/**
	 * Id for the date filter created by cross-filtering: x_FILTERING_PREFIX followed by "date",
	 * computed once when the class loads.
	 */
	public static String xFilteringGlobalFilterId = x_FILTERING_PREFIX + "date";

	// Date rule type
	private DashboardDateRuleType _ruleType = DashboardDateRuleType.__DEFAULT;
		/**
		 * Setters here return the value they store, so a call can be used as an expression or
		 * chained.
		 */
		public DashboardDateRuleType setRuleType(DashboardDateRuleType value) {  _ruleType = value; return value; }
	public DashboardDateRuleType getRuleType() { return _ruleType; }

	/**
	 * The custom range to use for the filtering results (used for <see cref="DashboardDateRuleType.CUSTOM_RANGE"/>).
	 */
	private DateRange _customDateRange;
	
	/**
	 * Gets or sets the custom range to use for the filtering results (used for <see cref="DashboardDateRuleType.CUSTOM_RANGE"/>).
	 */
	public DateRange setCustomDateRange(DateRange value)
	{
		_customDateRange = value;
		
		return value;
	}
	public DateRange getCustomDateRange() { return _customDateRange; }

	// Custom date rule
	private DateRule _customRule;
		public DateRule setCustomRule(DateRule value) { _customRule = value; return value; }
	public DateRule getCustomRule() { return _customRule; }

	// Indicates whether to include today's date in the date ranges.
	private boolean _includeToday;
		public boolean setIncludeToday(boolean value) {  _includeToday = value; return value; }
	public boolean getIncludeToday() { return _includeToday; }

	// Default constructor.
	public DateGlobalFilter()
	{
		// Starts with no date rule and with today included, and IsReadOnly is false; these are the
		// defaults the JSON constructor falls back to for IncludeToday and IsReadOnly.
		setRuleType( DashboardDateRuleType.NONE );
		setIncludeToday( true );
		setIsReadOnly( false );
	}

	public DateGlobalFilter( DateGlobalFilter clone )
	{
		super( clone );
            setRuleType( clone.getRuleType() );
            // The custom rule and range go through CloneUtils.cloneObject instead of having the
            // source's references assigned directly; the casts rely on it returning the same type.
            setCustomRule ( (DateRule)CloneUtils.cloneObject( clone.getCustomRule() ) );
            setCustomDateRange( (DateRange)CloneUtils.cloneObject( clone.getCustomDateRange() ) );
            setIncludeToday( clone.getIncludeToday() );
		setIsReadOnly( clone.getIsReadOnly() );
	}

	public DateGlobalFilter( HashMap json )
	{
		super( json );

		// RuleType is stored as a string and mapped back to the enum by
		// DashboardEnumDeserialization, the counterpart of the writer used in toJson.
		setRuleType( DashboardEnumDeserialization.readDateRuleType( JsonUtility.<String>loadString( json, "RuleType" )) );

		// CustomRule and CustomDateRange are optional; when a key is absent the field keeps its
		// null default.
		if ( JsonUtility.containsKey (json, "CustomRule") )
		{
			setCustomRule( new DateRule( NativeDataLayerUtility.getJsonObject(json.get( "CustomRule" )) ) );
		}

		if ( JsonUtility.containsKey (json, "CustomDateRange") )
		{
			setCustomDateRange( new DateRange( NativeDataLayerUtility.getJsonObject(json.get( "CustomDateRange" )) ) );
		}

		// A CUSTOM_RANGE filter saved without a range gets an empty DateRange with From and To
		// null, so code reading the custom range for that rule type gets an object rather than
		// null.
		if ( getRuleType() == DashboardDateRuleType.CUSTOM_RANGE && getCustomDateRange() == null )
		{
			setCustomDateRange( new DateRange() );
		}

		// A missing IncludeToday means true and a missing IsReadOnly means false.
		setIncludeToday( JsonUtility.<Boolean>loadBool( json, "IncludeToday", true) );
		setIsReadOnly( JsonUtility.<Boolean>loadBool( json, "IsReadOnly", false) );
	}

		public Object clone()
		{
			return new DateGlobalFilter( this );
		}

		/**
		* Converts this object to a json representation.
		* @return the created json
		*/
	public HashMap toJson() {
		HashMap json = new HashMap();

		// _type records the runtime class name, so a reader can tell which filter class to
		// rebuild.
		JsonUtility.saveObject (json, "_type", JsonUtility.getClassTypeName( this ) );
            JsonUtility.saveObject (json, "Id", getId());
            JsonUtility.saveObject (json, "Title", getTitle());
            JsonUtility.saveBool (json, "IsHidden", getIsHidden());
            JsonUtility.saveObject (json, "RuleType", DashboardEnumSerialization.writeDateRuleType( getRuleType() ) );
            // The custom rule and range are passed even when null; what gets stored then is
            // decided by JsonUtility.saveJsonObject.
            JsonUtility.saveJsonObject( json, "CustomRule", getCustomRule() );
            JsonUtility.saveJsonObject( json, "CustomDateRange", getCustomDateRange() );
            JsonUtility.saveBool (json, "IncludeToday", getIncludeToday());
            JsonUtility.saveBool( json, "IsReadOnly", getIsReadOnly() );
            JsonUtility.saveObject( json, "CrossFilteringSourceWidgetId", getCrossFilteringSourceWidgetId() );

		return json;
	}
}
