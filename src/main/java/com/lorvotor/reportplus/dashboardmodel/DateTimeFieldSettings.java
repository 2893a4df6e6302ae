/*
 * Holds the settings of a date/time field: the fiscal year's start month, whether times are shown
 * with the user's time zone offset, and whether a week level is shown. It builds on the base field
 * settings for copying and JSON loading, and writes its own three values back to JSON. Two static
 * helpers read or turn on the week level through a Field's settings.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class DateTimeFieldSettings extends FieldSettings implements IDashboardModelObject{
	
	/**
	 * Stored as given, with no range check.
	 */
	private int _dateFiscalYearStartMonth;
	/**
	 * The month in which a fiscal year starts.
	 */
	public int getDateFiscalYearStartMonth(){ return this._dateFiscalYearStartMonth; }	
	public int setDateFiscalYearStartMonth(int value) { this._dateFiscalYearStartMonth = value; return value; }
	
	private boolean _displayInLocalTimeZone;
	/**
	 * If false, actual time is displayed. If true, users time zone offset is applied to the time.
	 */
	public boolean getDisplayInLocalTimeZone(){ return this._displayInLocalTimeZone; }	
	public boolean setDisplayInLocalTimeZone(boolean value) { this._displayInLocalTimeZone = value; return value; }
	
	private boolean _weekLevelEnabled;
	/**
	 * Defines whether the week level will be shown.
	 */
	public boolean getWeekLevelEnabled(){ return this._weekLevelEnabled; }	
	public boolean setWeekLevelEnabled(boolean value) { this._weekLevelEnabled = value; return value; }
	
	public DateTimeFieldSettings(){
	}
	
	public DateTimeFieldSettings(DateTimeFieldSettings other){
		super(other);
		setDateFiscalYearStartMonth(other.getDateFiscalYearStartMonth());
		setDisplayInLocalTimeZone(other.getDisplayInLocalTimeZone());
		setWeekLevelEnabled(other.getWeekLevelEnabled());
	}
	
	public DateTimeFieldSettings(HashMap json) {
		super(json);
		setDateFiscalYearStartMonth(JsonUtility.loadInt(json, "DateFiscalYearStartMonth"));
		setDisplayInLocalTimeZone(JsonUtility.loadBool(json, "DisplayInLocalTimeZone"));
		// Unlike the two loads above, this one passes false as an extra argument.
		setWeekLevelEnabled(JsonUtility.loadBool(json, "WeekLevelEnabled", false));
	}
	
	@Override
	public Object clone() {
		return new DateTimeFieldSettings(this);
	}
	
	/** Serializes the object to JSON */
	@Override
	public HashMap toJson(){
		HashMap json = new HashMap();
		
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveInt(json, "DateFiscalYearStartMonth", getDateFiscalYearStartMonth());
		JsonUtility.saveBool(json, "DisplayInLocalTimeZone", getDisplayInLocalTimeZone());
		JsonUtility.saveBool(json, "WeekLevelEnabled", getWeekLevelEnabled());
		
		return json;
	}
	
	/**
	 * Yields false when the settings are null or of another type, since instanceof is false for
	 * null.
	 */
	public static boolean isWeekLevelEnabled(Field f) {
		return (f.getSettings() instanceof DateTimeFieldSettings) &&
				((DateTimeFieldSettings) f.getSettings()).getWeekLevelEnabled();
	}
	
	public static void setWeekLevelEnabled(Field f) {
		// Precondition: the settings must be null or a DateTimeFieldSettings, or this cast throws
		// ClassCastException.
		DateTimeFieldSettings settings = (DateTimeFieldSettings) f.getSettings();
		if (settings == null) {	
			// The assignment inside the call keeps the local and the field on the same object, so
			// the flag set below reaches the field.
			f.setSettings(settings = new DateTimeFieldSettings());
		}
		settings.setWeekLevelEnabled(true);
	}
}
