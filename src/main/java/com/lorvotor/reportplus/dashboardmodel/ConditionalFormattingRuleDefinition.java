/*
 * Base for rule-based conditional formatting that holds the style a matching rule applies:
 * background, foreground and icon colors as strings, an icon shape, and bold, italic and
 * strikethrough flags. The class is concrete, so it can be cloned and serialized on its own, and
 * the date and number rules extend it by chaining to its copy and JSON constructors and to its
 * toJson. Every field is read from and written to the JSON key of the same name.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ConditionalFormattingRuleDefinition extends ConditionalFormattingDefinition
{
    private String _backgroundColor;
    public String setBackgroundColor(String value) { return this._backgroundColor = value; }
    public String getBackgroundColor() { return this._backgroundColor; }
    
    private String _foregroundColor;
    public String setForegroundColor(String value) { return this._foregroundColor = value; }
    public String getForegroundColor() { return this._foregroundColor; }
    
    private String _iconColor;
    public String setIconColor(String value) { return this._iconColor = value; }
    public String getIconColor() { return this._iconColor; }
    
    private DashboardShapeType _icon;
    public DashboardShapeType setIcon(DashboardShapeType value) { return this._icon = value; }
    public DashboardShapeType getIcon() { return this._icon; }
    
    private boolean _bold;
    public boolean setBold(boolean value) { return this._bold = value; }
    public boolean getBold() { return this._bold; }
    
    private boolean _italic;
    public boolean setItalic(boolean value) { return this._italic = value; }
    public boolean getItalic() { return this._italic; }
    
    private boolean _strikethrough;
    public boolean setStrikethrough(boolean value) { return this._strikethrough = value; }
    public boolean getStrikethrough() { return this._strikethrough; }
    
    public ConditionalFormattingRuleDefinition()
    {
        super();
        // Only the icon is set explicitly; colors start null and the three flags false.
        _icon = DashboardShapeType.__DEFAULT;

    }
    
    public ConditionalFormattingRuleDefinition(ConditionalFormattingRuleDefinition other)
    {
        super(other);
        setBackgroundColor(other.getBackgroundColor());
        setForegroundColor(other.getForegroundColor());
        setIconColor(other.getIconColor());
        setIcon(other.getIcon());
        setBold(other.getBold());
        setItalic(other.getItalic());
        setStrikethrough(other.getStrikethrough());

    }
    
    public ConditionalFormattingRuleDefinition(HashMap json)
    {
        // Calls the no-argument parent constructor; the parent's JSON constructor ignores its map
        // anyway, so nothing is lost.
        super();
        _icon = DashboardShapeType.__DEFAULT;
        setBackgroundColor(JsonUtility.loadString(json, "BackgroundColor"));
        setForegroundColor(JsonUtility.loadString(json, "ForegroundColor"));
        setIconColor(JsonUtility.loadString(json, "IconColor"));
        // The icon is held as a string in JSON and converted through
        // DashboardEnumDeserialization.readShapeType, the counterpart of writeShapeType in toJson.
        setIcon(DashboardEnumDeserialization.readShapeType(JsonUtility.loadString(json, "Icon")));
        setBold(JsonUtility.loadBool(json, "Bold"));
        setItalic(JsonUtility.loadBool(json, "Italic"));
        setStrikethrough(JsonUtility.loadBool(json, "Strikethrough"));

    }
    
    public Object clone()
    {
        return new ConditionalFormattingRuleDefinition(this);
    }
    
    public HashMap toJson()
    {
        // The parent supplies a map whose "_type" comes from getClassTypeName(this), evaluated on
        // the runtime object, so subclasses reuse it unchanged.
        HashMap json = super.toJson();
        JsonUtility.saveObject(json, "BackgroundColor", getBackgroundColor());
        JsonUtility.saveObject(json, "ForegroundColor", getForegroundColor());
        JsonUtility.saveObject(json, "IconColor", getIconColor());
        JsonUtility.saveObject(json, "Icon", DashboardEnumSerialization.writeShapeType(getIcon()));
        JsonUtility.saveBool(json, "Bold", getBold());
        JsonUtility.saveBool(json, "Italic", getItalic());
        JsonUtility.saveBool(json, "Strikethrough", getStrikethrough());

        return json;
    }
}
