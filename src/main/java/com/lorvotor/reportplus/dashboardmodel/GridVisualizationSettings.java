/*
 * Display settings for a grid visualization: grand-total hiding, row paging, font size, an
 * optional grid style and per-column styles. They can be built with defaults, copied with the
 * style and column list passed through the clone utilities, or read from a JSON map. toJson writes
 * them back under the same keys the JSON constructor reads.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class GridVisualizationSettings extends VisualizationSettings implements IDashboardModelObject
{
	private boolean _hideGrandTotals;
	public boolean setHideGrandTotals(boolean value) {
		_hideGrandTotals = value;
		return value;
	}
	public boolean getHideGrandTotals() {
		return _hideGrandTotals;
	}
	
	private boolean _pagedRows;
	public boolean setPagedRows(boolean value) {
		_pagedRows = value;
		return value;
	}
	public boolean getPagedRows() {
		return _pagedRows;
	}
	
	private int _pagedRowsSize;
	public int setPagedRowsSize(int value) {
		_pagedRowsSize = value;
		return value;
	}
	public int getPagedRowsSize() {
		return _pagedRowsSize;
	}
	
	/**
	 * The __DEFAULT initializer holds only until a constructor runs: the no-argument one sets
	 * SMALL, and the others copy or read a value.
	 */
	private DashboardFontSizeType _fontSize = DashboardFontSizeType.__DEFAULT;
	public DashboardFontSizeType setFontSize(DashboardFontSizeType value) {
		_fontSize = value;
		return value;
	}
	public DashboardFontSizeType getFontSize() {
		return _fontSize;
	}
	
	/**
	 * Stays null unless it is copied or a Style key is present in the JSON, so readers must allow
	 * for a missing style.
	 */
	private GridVisualizationStyle _style;
	public GridVisualizationStyle setStyle(GridVisualizationStyle value) {
		_style = value;
		return value;
	}
	public GridVisualizationStyle getStyle() {
		return _style;
	}
	
	private ArrayList<VisualizationColumnStyle> _visualizationColumns;
	public ArrayList<VisualizationColumnStyle> setVisualizationColumns(ArrayList<VisualizationColumnStyle> value) {
		_visualizationColumns = value;
		return value;
	}
	public ArrayList<VisualizationColumnStyle> getVisualizationColumns() {
		return _visualizationColumns;
	}
	
	
	
	/**
	 * Defaults are no hidden grand totals (the field's Java default), paging off with 50 rows per
	 * page, small font, no style and an empty column-style list.
	 */
	public GridVisualizationSettings()
	{
		this.setVisualizationColumns(new ArrayList<VisualizationColumnStyle>());
		this.setFontSize(DashboardFontSizeType.SMALL);
		
		this.setPagedRows(false);
		this.setPagedRowsSize(50);
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public GridVisualizationSettings(GridVisualizationSettings other)
	{
		super(other);
		this.setHideGrandTotals(other.getHideGrandTotals());
		this.setPagedRows(other.getPagedRows());
		this.setPagedRowsSize(other.getPagedRowsSize());
		this.setFontSize(other.getFontSize());
		this.setStyle((GridVisualizationStyle)CloneUtils.cloneObject(other.getStyle()));
		this.setVisualizationColumns(CloneListUtils.cloneList(
														other.getVisualizationColumns(),
														new ArrayList()));
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public GridVisualizationSettings(HashMap json)
	{
		super(json);
		
		this.setHideGrandTotals(JsonUtility.loadBool(json, "HideGrandTotals"));
		// Missing paging keys fall back to false and 50, the same values the no-argument
		// constructor sets.
		this.setPagedRows(JsonUtility.loadBool(json, "PagedRows", false));
		this.setPagedRowsSize(JsonUtility.loadInt(json, "PagedRowsSize", 50));
		// The font size is stored as a string and mapped back to the enum, paired with
		// writeFontSizeType in toJson.
		this.setFontSize(DashboardEnumDeserialization.readFontSizeType(JsonUtility.loadString(json, "FontSize")));
		if (JsonUtility.containsKey(json, "Style"))
		{
			this.setStyle(new GridVisualizationStyle(
								NativeDataLayerUtility.getJsonObject(json.get("Style"))));
		}
		
		// Begins empty so that a map with no VisualizationColumns key gives no column styles;
		// entries are appended in JSON order.
		this.setVisualizationColumns(new ArrayList<VisualizationColumnStyle>());
		if (JsonUtility.containsKey(json, "VisualizationColumns"))
		{
			ArrayList jsonVisualizationColumns = NativeDataLayerUtility.getJsonList(json, "VisualizationColumns");
			int jsonListSize = jsonVisualizationColumns.size();
			for (int i = 0; i < jsonListSize; i++)
			{
				this.getVisualizationColumns().add(new VisualizationColumnStyle(
											NativeDataLayerUtility.getJsonObject(jsonVisualizationColumns.get(i))));
			}
		}
	}
	
	@Override
	public Object clone() {
		return new GridVisualizationSettings(this);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		// Writes the inherited VisualizationType next to the type tag; the remaining keys match
		// what the JSON constructor reads.
		JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
		JsonUtility.saveBool(json, "HideGrandTotals", this.getHideGrandTotals());
		JsonUtility.saveBool(json, "PagedRows", this.getPagedRows());
		JsonUtility.saveInt(json, "PagedRowsSize", this.getPagedRowsSize());
		
		JsonUtility.saveObject(json, "FontSize",
								DashboardEnumSerialization.writeFontSizeType(this.getFontSize()));
		
		JsonUtility.saveJsonObject(json, "Style", this.getStyle());
		JsonUtility.saveContainer(json, "VisualizationColumns", this.getVisualizationColumns());
		
		return json;
	}
}
