/*
 * Holds the display options of an asset visualization on top of the VisualizationSettings base: a
 * content mode, a zoom flag and the name of a URL column. It has three ways to build an instance.
 * The no-argument constructor picks ASPECT_FIT, the copy constructor copies the base first and
 * then the three fields, and the map constructor reads the keys "ContentMode", "ZoomEnabled" and
 * "UrlColumn". toJson writes those same three keys plus "_type" and "VisualizationType", so the
 * three fields survive a round trip through a map.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class AssetVisualizationSettings extends VisualizationSettings implements IDashboardModelObject {

    /**
     * The __DEFAULT initializer does not last: the no-argument constructor replaces it with
     * ASPECT_FIT, and the map constructor sets whatever readContentModeType returns.
     */
    private DashboardContentModeType _contentMode = DashboardContentModeType.__DEFAULT;
    public DashboardContentModeType setContentMode(DashboardContentModeType value) { return _contentMode = value; }
    public DashboardContentModeType getContentMode() { return _contentMode; }

    private boolean _zoomEnabled;
    public boolean setZoomEnabled(boolean value) { return _zoomEnabled = value; }
    public boolean getZoomEnabled() { return _zoomEnabled; }

    private String _urlColumn;
    public String setUrlColumn(String value) { return _urlColumn = value; }
    public String getUrlColumn() { return _urlColumn; }

    public AssetVisualizationSettings() {
        this.setContentMode(DashboardContentModeType.ASPECT_FIT);
    }

    public AssetVisualizationSettings(AssetVisualizationSettings other) {
        super(other);

        this.setContentMode(other.getContentMode());
        this.setZoomEnabled(other.getZoomEnabled());
        this.setUrlColumn(other.getUrlColumn());
    }

    @SuppressWarnings("rawtypes")
	public AssetVisualizationSettings(HashMap json) {
        super(json);

        this.setContentMode(DashboardEnumDeserialization.readContentModeType(
            JsonUtility.<String>loadString(json, "ContentMode")));
        this.setZoomEnabled(JsonUtility.<Boolean>loadBool(json, "ZoomEnabled"));
        this.setUrlColumn(JsonUtility.<String>loadString(json, "UrlColumn"));
    }

    @Override
    public Object clone() {
        // Cloning goes through the copy constructor, so the superclass state is copied by
        // super(other) before the three local fields.
        return new AssetVisualizationSettings(this);
    }

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
    public HashMap toJson() {
	    HashMap json = new HashMap();
	    JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
	    JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
        // The enum is written as text through DashboardEnumSerialization so that
        // readContentModeType in the map constructor can parse it back.
        JsonUtility.saveObject(json, "ContentMode", DashboardEnumSerialization.writeContentModeType(this.getContentMode()));
        JsonUtility.saveBool(json, "ZoomEnabled", this.getZoomEnabled());
        JsonUtility.saveObject(json, "UrlColumn", this.getUrlColumn());

        return json;
    }
}
