/*
 * Holds one table cell's raw value, its formatted text and a highlight flag, and moves them
 * between objects and JSON maps. The map constructor reads the same two keys that toJson writes,
 * Value and FormattedValue. The highlight flag is in neither, so it comes back false after a JSON
 * round trip, while the copy constructor and copyPropertiesTo carry it over.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.CloneUtils;

import java.util.HashMap;

public class TableCell 
{
    private Object _value;
    public Object setValue(Object value) { return (this._value = value); } 
    public Object getValue() { return this._value; } 
    
    private String _formattedValue;
    public String setFormattedValue(String value) { return (this._formattedValue = value); } 
    public String getFormattedValue() { return this._formattedValue; } 

    private boolean _isHighlighted;
    public boolean setIsHighlighted(boolean value) { return (this._isHighlighted = value); } 
    public boolean getIsHighlighted() { return this._isHighlighted; } 

    public TableCell() 
    {
    }

    public TableCell(Object value, String formattedValue) 
    {
        setValue(value);
        setFormattedValue(formattedValue);
    }
    
    /**
     * Only the value and text change; the highlight flag keeps its current state.
     */
    public void updateTableCell(Object value, String formattedValue) {
    	setValue(value);
        setFormattedValue(formattedValue);
    }
    
    public TableCell(HashMap json) 
    {
        setValue(JsonUtility.loadObject(json, "Value"));
        setFormattedValue(JsonUtility.loadString(json, "FormattedValue"));
    }

    public TableCell(TableCell other)
    {
        setValue(CloneUtils.cloneObject(other.getValue()));
        setFormattedValue(other.getFormattedValue());
        setIsHighlighted(other.getIsHighlighted());
    }

    /**
     * Assigns references directly, unlike the copy constructor, so the target ends up sharing this
     * cell's value object.
     */
    protected void copyPropertiesTo(TableCell other)
    {
        other.setValue(this.getValue());
        other.setFormattedValue(this.getFormattedValue());
        other.setIsHighlighted(this.getIsHighlighted());
    }

    public HashMap toJson() 
    {
        HashMap _o_ = new HashMap();
        _o_.put("_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(_o_, "Value", getValue());
        JsonUtility.saveObject(_o_, "FormattedValue", getFormattedValue());
        return _o_;
    }

    @Override
    public TableCell clone()
    {
        // Goes through the copy constructor, so a subclass that does not override clone gets a
        // plain TableCell back.
        return new TableCell(this);    
    }
}
