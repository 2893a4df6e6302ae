/*
 * A table cell for hierarchical data that adds several fields to the base TableCell's value and
 * formatted text. It adds a caption, unique names for the member, its hierarchy and its level, an
 * indentation depth, total and expanded flags, and an optional row descriptor. Cells are built
 * empty, from a value with caption and formatted text, from JSON, or by copying. The copy
 * constructor clones the row descriptor, while shallowClone shares it. toJson extends the base map
 * with the same keys the JSON constructor reads, so a cell survives a round trip.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

public class HierarchyCell extends TableCell {
    private String _uniqueName;
    public String setUniqueName(String value) {
        this._uniqueName = value;
        return this._uniqueName;
    }
    public String getUniqueName() {
        return this._uniqueName;
    }
    private String _caption;
    /**
     * Private: the caption only changes through the constructors, updateTableCell and the copy
     * paths.
     */
    private String setCaption(String value) {
        this._caption = value;
        return this._caption;
    }
    public String getCaption() {
        return this._caption;
    }
    
    private int _indentation;

    public int setIndentation(int value)
    {
        this._indentation = value;
        return this._indentation;
    }

    public int getIndentation()
    {
        return this._indentation;
    }
    
    private String _hierarchyUniqueName;

    public String setHierarchyUniqueName(String value)
    {
        this._hierarchyUniqueName = value;
        return this._hierarchyUniqueName;
    }

    public String getHierarchyUniqueName()
    {
        return this._hierarchyUniqueName;
    }
    
    private String _levelUniqueName;

    public String setLevelUniqueName(String value)
    {
        this._levelUniqueName = value;
        return this._levelUniqueName;
    }

    public String getLevelUniqueName()
    {
        return this._levelUniqueName;
    }
    
    private boolean _isTotal;

    public boolean setIsTotal(boolean value)
    {
        this._isTotal = value;
        return this._isTotal;
    }

    public boolean getIsTotal()
    {
        return this._isTotal;
    }
    
    private boolean _isExpanded;

    public boolean setIsExpanded(boolean value)
    {
        this._isExpanded = value;
        return this._isExpanded;
    }

    public boolean getIsExpanded()
    {
        return this._isExpanded;
    }

    private RowDescriptor _rowDescriptor;

    public RowDescriptor setRowDescriptor(RowDescriptor value)
    {
        this._rowDescriptor = value;
        return this._rowDescriptor;
    }

    public RowDescriptor getRowDescriptor()
    {
        return this._rowDescriptor;
    }
    
    public HierarchyCell() {}

    public HierarchyCell(Object value, String caption, String formattedValue) {
        super(value, formattedValue);
        setCaption(caption);
    }
    
    /**
     * Reuses an existing cell in place. Only the caption, value and formatted value change, and
     * the unique names, indentation, flags and row descriptor keep their previous values.
     */
    public void updateTableCell(Object value, String caption, String formattedValue)
    {
        this.setCaption(caption);
        super.updateTableCell(value, formattedValue);
    }
    
    public HierarchyCell(HashMap json) {
        super(json);
        setUniqueName(JsonUtility.loadString(json, "UniqueName"));
        setCaption(JsonUtility.loadString(json, "Caption"));
        setIndentation(JsonUtility.loadInt(json, "Indentation"));
        setHierarchyUniqueName(JsonUtility.loadString(json, "HierarchyUniqueName"));
        setLevelUniqueName(JsonUtility.loadString(json, "LevelUniqueName"));
        setIsTotal(JsonUtility.loadBool(json, "IsTotal"));
        setIsExpanded(JsonUtility.loadBool(json, "IsExpanded"));
        // The descriptor is stored in JSON as an int array; when the key is absent it stays null.
        if(JsonUtility.containsKey(json, "RowDescriptor")) {
            setRowDescriptor(new RowDescriptor(NativeDataLayerUtility.getJsonIntArray((json), "RowDescriptor")));
        }
    }
    
    public HierarchyCell(HierarchyCell other)
    {
        super(other); //copies properties

        setUniqueName(other.getUniqueName());
        setCaption(other.getCaption());
        setIndentation(other.getIndentation());
        setHierarchyUniqueName(other.getHierarchyUniqueName());
        setLevelUniqueName(other.getLevelUniqueName());
        setIsTotal(other.getIsTotal());
        setIsExpanded(other.getIsExpanded());

        // Cloned so that the copy and the original never share one descriptor; a null descriptor
        // stays null.
        if (other.getRowDescriptor() != null)
        {
            setRowDescriptor(other.getRowDescriptor().clone());
        }
    }
    
    /**
     * copyPropertiesTo fills the base-class fields. The row descriptor reference is shared, so
     * changing it through one cell affects the other, unlike clone.
     */
    public HierarchyCell shallowClone()
    {
        HierarchyCell cell = new HierarchyCell();
        copyPropertiesTo(cell);
        cell.setUniqueName(this.getUniqueName());
        cell.setCaption(this.getCaption());
        cell.setIndentation(this.getIndentation());
        cell.setHierarchyUniqueName(this.getHierarchyUniqueName());
        cell.setLevelUniqueName(this.getLevelUniqueName());
        cell.setIsTotal(this.getIsTotal());
        cell.setIsExpanded(this.getIsExpanded());
        cell.setRowDescriptor(this.getRowDescriptor());
        return cell;        
    }

    @Override public java.util.HashMap toJson() {
        java.util.HashMap json = super.toJson();

        JsonUtility.saveObject(json, "UniqueName", this.getUniqueName());
        JsonUtility.saveObject(json, "Caption", this.getCaption());
        JsonUtility.saveInt(json, "Indentation", this.getIndentation());
        JsonUtility.saveObject(json, "HierarchyUniqueName", this.getHierarchyUniqueName());
        JsonUtility.saveObject(json, "LevelUniqueName", this.getLevelUniqueName());
        JsonUtility.saveBool(json, "IsTotal", this.getIsTotal());
        JsonUtility.saveBool(json, "IsExpanded", this.getIsExpanded());

        // Written only when present, so a cell without a descriptor reads back with null.
        if (this.getRowDescriptor() != null)
        {
            JsonUtility.saveIntArray(json, "RowDescriptor", this.getRowDescriptor().getRaw());
        }

        return json;
    }
    
    /**
     * Returns an independent copy through the copy constructor, typed as the base TableCell.
     */
    @Override
    public TableCell clone()
    {
        return new HierarchyCell(this);
    }
}
