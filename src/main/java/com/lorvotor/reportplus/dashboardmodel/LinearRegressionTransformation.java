/*
 * A post transformation holding three forecast options: the periods to forecast, whether to
 * include bounds, and whether to display R-squared. It carries them through copying, JSON loading
 * and JSON saving.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class LinearRegressionTransformation extends PostTransformation implements IDashboardModelObject
{

    
    /** Gets or sets the number of periods to forecast. */
    private int _periodsToForecast;
    public int setPeriodsToForecast(int value) { return _periodsToForecast = value; }
    public int getPeriodsToForecast(){ return _periodsToForecast; }

    
    /** Gets or sets whether to show probability bounds. */
    private boolean _includeBounds;
    public boolean setIncludeBounds(boolean value) { return _includeBounds = value; }
    public boolean getIncludeBounds(){ return _includeBounds; }

    
    /** Gets or sets whether to display the R-squared value */
    private boolean _displayR2;
    public boolean setDisplayR2(boolean value) { return _displayR2 = value; }
    public boolean getDisplayR2(){ return _displayR2; }

    
    public LinearRegressionTransformation()
    {
        // Zero is set explicitly; both boolean flags keep Java's default of false.
        setPeriodsToForecast(0);
    }
    
    public LinearRegressionTransformation(LinearRegressionTransformation other)
    {
        // The parent's state is copied by super first, then the three primitive fields are copied
        // by value.
        super(other);
        setPeriodsToForecast(other.getPeriodsToForecast());
        setIncludeBounds(other.getIncludeBounds());
        setDisplayR2(other.getDisplayR2());
    }
    
    public LinearRegressionTransformation(HashMap json)
    {
        super(json);
        // A missing "PeriodsToForecast" reads as 0, which matches the no-argument constructor; the
        // two flags use loadBool without a default value.
        setPeriodsToForecast(JsonUtility.loadInt(json, "PeriodsToForecast", 0));
        setIncludeBounds(JsonUtility.loadBool(json, "IncludeBounds"));
        setDisplayR2(JsonUtility.loadBool(json, "DisplayR2"));
    }

    public Object clone()
    {
        return new LinearRegressionTransformation(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        // Only "_type" and this class's three fields are written; super.toJson is not called here.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveInt(json, "PeriodsToForecast", getPeriodsToForecast());
        JsonUtility.saveBool(json, "IncludeBounds", getIncludeBounds());
        JsonUtility.saveBool(json, "DisplayR2", getDisplayR2());
        return json;
    }
}
