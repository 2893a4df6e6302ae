/*
 * Holds a text box widget's content and look: plain text, font size, alignment and an optional
 * rich-text formatting object kept as raw JSON. Instances come from the no-argument constructor, a
 * copy, or a JSON map. toJson writes the base data spec fields and then these, with the two enums
 * turned into strings by the dashboard enum serializers. All capability getters return false, so a
 * text box reports no date or numeric aggregation, no data filters, and neither tabular nor XMLA
 * data.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonObjectWrapper;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public  class TextBoxDataSpec extends  DataSpec implements IDashboardModelObject {
    // Backing fields
    private  String _text;
    /**
     * The fields start at the __DEFAULT enum values. Only the no-argument constructor replaces
     * them with MEDIUM and LEFT, while the copy and JSON constructors take whatever the source or
     * the enum readers give.
     */
    private  DashboardFontSizeType _fontSize = DashboardFontSizeType.__DEFAULT;
    private  DashboardTextAlignment _alignment = DashboardTextAlignment.__DEFAULT;
    private  JsonObjectWrapper _richTextFormatting;
    /**
    * Gets or sets the text.
    */
    public  String setText(String value){_text = value; return value;}
    public  String getText(){return _text;}
    /**
    * Gets or sets the font size.
    */
    public  DashboardFontSizeType setFontSize(DashboardFontSizeType value){_fontSize = value; return value;}
    public  DashboardFontSizeType getFontSize(){return _fontSize;}
    /**
    * Gets or sets the alignment.
    */
    public  DashboardTextAlignment setAlignment(DashboardTextAlignment value){_alignment = value; return value;}
    public  DashboardTextAlignment getAlignment(){return _alignment;}
    /**
    * Gets or sets the rich text formatting.
    */
    public  JsonObjectWrapper setRichTextFormatting(JsonObjectWrapper value){_richTextFormatting = value; return value;}
    public  JsonObjectWrapper getRichTextFormatting(){return _richTextFormatting;}
    public TextBoxDataSpec(){
        setFontSize(DashboardFontSizeType.MEDIUM);
        setAlignment(DashboardTextAlignment.LEFT);
    }
    public TextBoxDataSpec(TextBoxDataSpec other){
        super(other);
        setText(other.getText());
        setFontSize(other.getFontSize());
        setAlignment(other.getAlignment());
        setRichTextFormatting((JsonObjectWrapper)CloneUtils.cloneObject( other.getRichTextFormatting()));
    }
    public TextBoxDataSpec(HashMap json){
        super(json);
        setText(JsonUtility.loadString(json, "Text"));
        // FontSize and Alignment are stored as strings in JSON and mapped back to enums by
        // DashboardEnumDeserialization. toJson uses the matching DashboardEnumSerialization
        // writers, so the two sides must change together.
        setFontSize(DashboardEnumDeserialization.readFontSizeType(JsonUtility.loadString(json, "FontSize")));
        setAlignment(DashboardEnumDeserialization.readTextAlignment(JsonUtility.loadString(json, "Alignment")));
        setRichTextFormatting(JsonUtility.loadJsonObjectWrapper(json, "RichTextFormatting"));
    }
    @Override
    public Object clone(){
        return new TextBoxDataSpec(this);
    }
    @Override
    public HashMap toJson(){
        // DataSourceItem, Expiration and Bindings come from the base DataSpec and are written here
        // explicitly, since no base toJson is called.
        HashMap json = new HashMap();
        {
            JsonUtility.saveObject(json, "_type",  JsonUtility.getClassTypeName( this));
            JsonUtility.saveJsonObject(json, "DataSourceItem",  getDataSourceItem());
            JsonUtility.saveInt(json, "Expiration",  getExpiration());
            JsonUtility.saveJsonObject(json, "Bindings",  getBindings());
            JsonUtility.saveObject(json, "Text",  getText());
            JsonUtility.saveObject(json, "FontSize",  DashboardEnumSerialization.writeFontSizeType(getFontSize()));
            JsonUtility.saveObject(json, "Alignment",  DashboardEnumSerialization.writeTextAlignment(getAlignment()));
            JsonUtility.saveJsonObjectWrapper(json, "RichTextFormatting",  getRichTextFormatting());
        }
        return json;
    }
    public  boolean getSupportsDateAggregation() {
        return false;
    }
    public  boolean getSupportsDataFilters() {
        return false;
    }
    public  boolean getIsTabular() {
        return false;
    }
    public  boolean getIsXmla() {
        return false;
    }
    public  boolean getSupportsNumericAggregation() {
        return false;
    }
}
