/*
 * Holds which data columns a scatter map binds to location, an optional separate longitude, label,
 * color and radius, and moves that state between JSON, copies and the visualization editor. Two
 * flags steer the rest: isSingleLocationField decides whether location alone or location plus
 * longitude is required, and isColorByValue decides whether color comes from the measure list
 * mapColor or the single dimension mapColorCategory. getSections builds editor sections from these
 * flags, setSectionType flips them, and addColumn, insertColumn and removeColumn route a column by
 * section name to the matching field. getAllColumns returns only the fields the flags make active,
 * while toJson writes all of them.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/** The data spec used by scatter map visualizations.
 * Contains fields which represent which data columns
 * should be shown on different parts of visualization. **/
public class ScatterMapVisualizationDataSpec extends VisualizationDataSpec implements IDashboardModelObject
{

	/**
	 * Defaults to false, in which case the location field takes the latitude role (getSections
	 * labels it with latitudeSection) and longitude must be set as well.
	 */
	private boolean _isSingleLocationField;
	/** Gets or sets whether there is a single location field. **/
	public boolean setIsSingleLocationField(boolean value)
	{
		_isSingleLocationField = value;
		return value;
	}

	public boolean getIsSingleLocationField()
	{
		return _isSingleLocationField;
	}

	/**
	 * Defaults to true both in the no-argument constructor and when the JSON key is absent.
	 */
	private boolean _isColorByValue;
	/** Gets or sets whether shapes are colored by a measure value rather than by a category. **/
	public boolean setIsColorByValue(boolean value)
	{
		_isColorByValue = value;
		return value;
	}

	public boolean getIsColorByValue()
	{
		return _isColorByValue;
	}

	private DimensionColumnSpec _location;
	/** Gets or sets the location field. **/
	public DimensionColumnSpec setLocation(DimensionColumnSpec value)
	{
		_location = value;
		return value;
	}

	public DimensionColumnSpec getLocation()
	{
		return _location;
	}

	private DimensionColumnSpec _longitude;
	/** Gets or sets the longitude field. **/
	public DimensionColumnSpec setLongitude(DimensionColumnSpec value)
	{
		_longitude = value;
		return value;
	}

	public DimensionColumnSpec getLongitude()
	{
		return _longitude;
	}

	private DimensionColumnSpec _label;
	/** Gets or sets the label field. **/
	public DimensionColumnSpec setLabel(DimensionColumnSpec value)
	{
		_label = value;
		return value;
	}

	public DimensionColumnSpec getLabel()
	{
		return _label;
	}

	private DimensionColumnSpec _mapColorCategory;
	/** Gets or sets the field used for setting the shape color
	 * when isColorByValue is false. **/
	public DimensionColumnSpec setMapColorCategory(DimensionColumnSpec value)
	{
		_mapColorCategory = value;
		return value;
	}

	public DimensionColumnSpec getMapColorCategory()
	{
		return _mapColorCategory;
	}

	/**
	 * Only read for coloring when isColorByValue is true; the no-argument and JSON constructors
	 * start it as an empty list rather than null.
	 */
	private ArrayList< MeasureColumnSpec > _mapColor;
	/** Gets or sets the field used for setting the shape color
	 * when isColorByValue is true. **/
	public ArrayList< MeasureColumnSpec > setMapColor(ArrayList< MeasureColumnSpec > value)
	{
		_mapColor = value;
		return value;
	}

	public ArrayList< MeasureColumnSpec > getMapColor()
	{
		return _mapColor;
	}

	private ArrayList< MeasureColumnSpec > _radius;
	/** Gets or sets the field used to render the radius of the shapes. **/
	public ArrayList< MeasureColumnSpec > setRadius(ArrayList< MeasureColumnSpec > value)
	{
		_radius = value;
		return value;
	}

	public ArrayList< MeasureColumnSpec > getRadius()
	{
		return _radius;
	}

	/** Creates an instance. **/
	public ScatterMapVisualizationDataSpec()
	{
		// Both lists start empty rather than null, so addColumn, insertColumn and
		// updateColorFields can call add and size on them without a null check.
		setMapColor(new ArrayList< MeasureColumnSpec >());
		setRadius(new ArrayList< MeasureColumnSpec >());
		setIsSingleLocationField(false);
		setIsColorByValue(true);
	}

	/** Creates a copy of the specified object. **/
	public ScatterMapVisualizationDataSpec(ScatterMapVisualizationDataSpec other)
	{
		super(other);
		setIsSingleLocationField(other.getIsSingleLocationField());
		setIsColorByValue(other.getIsColorByValue());
		// Each single column spec and each list goes through the clone helpers instead of being
		// assigned directly from the other instance.
		setLocation((DimensionColumnSpec)CloneUtils.cloneObject(other.getLocation()));
		setLongitude((DimensionColumnSpec)CloneUtils.cloneObject(other.getLongitude()));
		setLabel((DimensionColumnSpec)CloneUtils.cloneObject(other.getLabel()));
		setMapColorCategory((DimensionColumnSpec)CloneUtils.cloneObject(other.getMapColorCategory()));
		setMapColor(CloneListUtils.cloneList(other.getMapColor(), new ArrayList()));
		setRadius(CloneListUtils.cloneList(other.getRadius(), new ArrayList()));
	}

	/** Creates an instance initialized from the
	 * specified JSON object. **/
	public ScatterMapVisualizationDataSpec(HashMap json)
	{
		super(json);
		// Missing flags fall back to the same defaults as the no-argument constructor: false for a
		// single location field and true for coloring by value.
		setIsSingleLocationField(JsonUtility.loadBool(json, "IsSingleLocationField", false));
		setIsColorByValue(JsonUtility.loadBool(json, "IsColorByValue", true));
		// Single column fields are set only when their key is present, so an absent key leaves the
		// field null, which getIsEmpty then counts as missing.
		if (JsonUtility.containsKey(json, "Location"))
			setLocation(new DimensionColumnSpec(NativeDataLayerUtility.getJsonObject(json.get("Location"))));
		if (JsonUtility.containsKey(json, "Longitude"))
			setLongitude(new DimensionColumnSpec(NativeDataLayerUtility.getJsonObject(json.get("Longitude"))));
		if (JsonUtility.containsKey(json, "Label"))
			setLabel(new DimensionColumnSpec(NativeDataLayerUtility.getJsonObject(json.get("Label"))));
		if (JsonUtility.containsKey(json, "MapColorCategory"))
			setMapColorCategory(new DimensionColumnSpec(NativeDataLayerUtility.getJsonObject(json.get("MapColorCategory"))));
		// The list is reset to empty before filling, so an absent key yields an empty list rather
		// than null; each JSON element becomes one MeasureColumnSpec in the same order.
		setMapColor(new ArrayList< MeasureColumnSpec >());
		if (JsonUtility.containsKey(json, "MapColor"))
		{
			ArrayList jsonMapColor = NativeDataLayerUtility.getJsonList(json, "MapColor");
			int jsonListSize = jsonMapColor.size();
			for (int i = 0; i < jsonListSize; i++)
				getMapColor().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonMapColor.get(i))));
		}
		setRadius(new ArrayList< MeasureColumnSpec >());
		if (JsonUtility.containsKey(json, "Radius"))
		{
			ArrayList jsonRadius = NativeDataLayerUtility.getJsonList(json, "Radius");
			int jsonListSize = jsonRadius.size();
			for (int i = 0; i < jsonListSize; i++)
				getRadius().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonRadius.get(i))));
		}
	}

	/** Creates a copy of the current instance. **/
	@Override
	public Object clone()
	{
		return new ScatterMapVisualizationDataSpec(this);
	}

	/** Returns this instance as a JSON object. **/
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// All fields are written whatever the flags say, so a mapColorCategory kept while coloring
		// by value, or a longitude kept in single-field mode, survives a save and load.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveBool(json, "IsSingleLocationField", getIsSingleLocationField());
		JsonUtility.saveBool(json, "IsColorByValue", getIsColorByValue());
		JsonUtility.saveJsonObject(json, "Location", getLocation());
		JsonUtility.saveJsonObject(json, "Longitude", getLongitude());
		JsonUtility.saveJsonObject(json, "Label", getLabel());
		JsonUtility.saveJsonObject(json, "MapColorCategory", getMapColorCategory());
		JsonUtility.saveContainer(json, "MapColor", getMapColor());
		JsonUtility.saveContainer(json, "Radius", getRadius());
		return json;
	}

	/** Returns whether the location is missing, or the longitude
	 * is missing when location and longitude are separate fields. **/
	@Override
	public boolean getIsEmpty()
	{
		// Example: single field true, location set and longitude null gives false; single field
		// false with the same values gives true because longitude is still needed.
		return this.getLocation() == null || (!this.getIsSingleLocationField() && this.getLongitude() == null);
	}

	public boolean hasValidMapColorSet()
	{
		// True only when the list exists and the inherited getVisibleMeasureCount reports more
		// than zero for it.
		return this.getMapColor() != null && this.getVisibleMeasureCount(this.getMapColor()) > 0;
	}

	public boolean hasValidRadiusSet()
	{
		return this.getRadius() != null && this.getVisibleMeasureCount(this.getRadius()) > 0;
	}

	public String getRadiusFieldName()
	{
		// Returns the identifier of the first radius measure whose isHidden is false, for example
		// B from [hidden A, B, C]; returns null for a null list, an empty list or a list where
		// every measure is hidden.
		if (this.getRadius() == null)
			return null;
		int radiusCount = this.getRadius().size();
		for (int i = 0; i < radiusCount; i++)
		{
			MeasureColumnSpec r = this.getRadius().get(i);
			if (!r.getIsHidden())
				return r.getIdentifier();
		}
		return null;
	}

	public String getMapColorFieldName()
	{
		// Same rule as getRadiusFieldName, applied to the color measures: the first one that is
		// not hidden wins.
		if (this.getMapColor() == null)
			return null;
		int mapColorCount = this.getMapColor().size();
		for (int i = 0; i < mapColorCount; i++)
		{
			MeasureColumnSpec mc = this.getMapColor().get(i);
			if (!mc.getIsHidden())
				return mc.getIdentifier();
		}
		return null;
	}

	@Override
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
	{
		ArrayList list = new ArrayList();
		// The location section always comes first; its localization and placeholder keys switch to
		// latitudeSection when longitude is a separate field.
		VisualizationEditorSectionInfo locationInfo = new VisualizationEditorSectionInfo(locationSection, 1, false, false, false, true, dataSpec.getIsXmla());
		locationInfo.setSectionLocalizationKey(this.getIsSingleLocationField() ? locationSection : latitudeSection);
		locationInfo.setPlaceholderLocalizationKey(this.getIsSingleLocationField() ? locationSection : latitudeSection);
		list.add(locationInfo);
		if (!this.getIsSingleLocationField())
		{
			// In two-field mode, when the data spec is not XMLA, both the latitude and longitude
			// sections are marked numeric-only; location copies the longitude setting so the pair
			// stays in step.
			VisualizationEditorSectionInfo lngSection = new VisualizationEditorSectionInfo(longitudeSection, 1, false, false, false, true, dataSpec.getIsXmla());
			lngSection.setIsNumericOnly(!dataSpec.getIsXmla());
			locationInfo.setIsNumericOnly(lngSection.getIsNumericOnly());
			list.add(lngSection);
		}
		list.add(new VisualizationEditorSectionInfo(labelSection, 1, false, false, false, true, dataSpec.getIsXmla()));
		VisualizationEditorSectionInfo categoryInfo;
		// The color slot is one of two kinds: a measure section under mapColorSection, shown with
		// the scatterMapColorLocalizationKey label, or a dimension section under
		// mapColorCategorySection.
		if (this.getIsColorByValue())
		{
			categoryInfo = new VisualizationEditorSectionInfo(mapColorSection, 1, true, false, false, false, dataSpec.getIsXmla());
			categoryInfo.setSectionLocalizationKey(scatterMapColorLocalizationKey);
		}
		else
		{
			categoryInfo = new VisualizationEditorSectionInfo(mapColorCategorySection, 1, false, false, false, true, dataSpec.getIsXmla());
		}
		// Both kinds are offered as section types for the color slot; the chosen string comes back
		// through setSectionType.
		ArrayList colorTypes = new ArrayList();
		colorTypes.add(scatterMapColorLocalizationKey);
		colorTypes.add(mapColorCategorySection);
		categoryInfo.setSectionTypes(colorTypes);
		list.add(categoryInfo);
		list.add(new VisualizationEditorSectionInfo(radiusSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		return list;
	}

	@Override
	public void setSectionType(String section, String type)
	{
		// A type equal to locationSection selects single-field mode; any other type selects
		// separate fields. Columns already stored are left untouched.
		if (section.equals(locationSection))
		{
			this.setIsSingleLocationField(type.equals(locationSection));
		}
		else if (section.equals(mapColorSection) || section.equals(mapColorCategorySection))
		{
			// A type equal to scatterMapColorLocalizationKey means coloring by value;
			// updateColorFields then carries the existing color column over to the newly active
			// field.
			this.setIsColorByValue(type.equals(scatterMapColorLocalizationKey));
			this.updateColorFields();
		}
	}

	private void updateColorFields()
	{
		// In value mode, when there is no color measure yet but the category has a tabular field,
		// a measure built on that field is added. In category mode, the first measure's field
		// becomes the category when none is set. Neither branch clears the old field, so switching
		// back finds it again.
		if (this.getIsColorByValue())
		{
			if (this.getMapColor().size() == 0 && this.getMapColorCategory() != null && this.getMapColorCategory().getTabularField() != null)
			{
				MeasureColumnSpec valueColor = new MeasureColumnSpec(mapColorSection, this.getMapColorCategory().getTabularField(), DashboardModelUtils.createSummarizationValueField(this.getMapColorCategory().getTabularField()));
				this.getMapColor().add(valueColor);
			}
		}
		else
		{
			if (this.getMapColorCategory() == null && this.getMapColor().size() > 0)
			{
				MeasureColumnSpec firstMapColor = this.getMapColor().get(0);
				if (firstMapColor.getTabularField() != null)
				{
					this.setMapColorCategory(new DimensionColumnSpec(mapColorCategorySection, firstMapColor.getTabularField(), DashboardModelUtils.createSummarizationField(firstMapColor.getTabularField())));
				}
			}
		}
	}

	@Override
	public void addColumn(String section, BaseColumnSpec column)
	{
		// Unknown section names are ignored. Measure sections append to their list, while
		// single-field sections replace any column already there. A column of the wrong spec type
		// for its section fails on the cast.
		if (section.equals(mapColorSection))
		{
			this.getMapColor().add((MeasureColumnSpec)column);
		}
		else if (section.equals(radiusSection))
		{
			this.getRadius().add((MeasureColumnSpec)column);
		}
		else if (section.equals(locationSection))
		{
			this.setLocation((DimensionColumnSpec)column);
		}
		else if (section.equals(longitudeSection))
		{
			this.setLongitude((DimensionColumnSpec)column);
		}
		else if (section.equals(labelSection))
		{
			this.setLabel((DimensionColumnSpec)column);
		}
		else if (section.equals(mapColorCategorySection))
		{
			this.setMapColorCategory((DimensionColumnSpec)column);
		}
	}

	@Override
	public void insertColumn(String section, int position, BaseColumnSpec column)
	{
		if (section.equals(mapColorSection))
		{
			// A position that is negative or past the end appends instead; for example, with 2
			// items a position of 5 inserts at index 2.
			this.getMapColor().add(position >= 0 && position <= this.getMapColor().size() ? position : this.getMapColor().size(), (MeasureColumnSpec)column);
		}
		else if (section.equals(radiusSection))
		{
			this.getRadius().add(position >= 0 && position <= this.getRadius().size() ? position : this.getRadius().size(), (MeasureColumnSpec)column);
		}
		else if (section.equals(locationSection))
		{
			this.setLocation((DimensionColumnSpec)column);
		}
		else if (section.equals(longitudeSection))
		{
			this.setLongitude((DimensionColumnSpec)column);
		}
		else if (section.equals(labelSection))
		{
			this.setLabel((DimensionColumnSpec)column);
		}
		else if (section.equals(mapColorCategorySection))
		{
			this.setMapColorCategory((DimensionColumnSpec)column);
		}
	}

	@Override
	public int removeColumn(String section, String identifier)
	{
		// Returns the index of the removed column, or -1. Single fields report 0 when a column was
		// present and -1 when it was already null, and are set to null in both cases.
		if (section.equals(mapColorSection))
		{
			return this.removeFromMeasures(this.getMapColor(), identifier);
		}
		else if (section.equals(radiusSection))
		{
			return this.removeFromMeasures(this.getRadius(), identifier);
		}
		else if (section.equals(locationSection))
		{
			int index = this.getLocation() == null ? -1 : 0;
			this.setLocation(null);
			return index;
		}
		else if (section.equals(longitudeSection))
		{
			int index = this.getLongitude() == null ? -1 : 0;
			this.setLongitude(null);
			return index;
		}
		else if (section.equals(labelSection))
		{
			int index = this.getLabel() == null ? -1 : 0;
			this.setLabel(null);
			return index;
		}
		else if (section.equals(mapColorCategorySection))
		{
			int index = this.getMapColorCategory() == null ? -1 : 0;
			this.setMapColorCategory(null);
			return index;
		}

		return -1;
	}

	@Override
	public ArrayList getAllColumns()
	{
		ArrayList list = new ArrayList();
		// Only active fields are listed: longitude is skipped in single-field mode, and exactly
		// one of mapColor or mapColorCategory is included depending on isColorByValue.
		this.addDimensionColumn(list, this.getLocation(), locationSection);
		if (!this.getIsSingleLocationField())
			this.addDimensionColumn(list, this.getLongitude(), longitudeSection);
		this.addDimensionColumn(list, this.getLabel(), labelSection);
		if (this.getIsColorByValue())
		{
			this.addMeasureColumns(list, this.getMapColor(), mapColorSection);
		}
		else
		{
			this.addDimensionColumn(list, this.getMapColorCategory(), mapColorCategorySection);
		}
		this.addMeasureColumns(list, this.getRadius(), radiusSection);
		return list;
	}

	@Override
	protected ArrayList loadFromColumns(ArrayList columns)
	{
		// Each call receives the list returned by the previous one, so the order of calls decides
		// which section gets the first pick; location is tried with rowsSection before
		// locationSection, and radius is filled through addNumericColumns.
		columns = this.addSectionColumns(locationSection, columns, rowsSection, 1);
		columns = this.addSectionColumns(locationSection, columns, locationSection, 1);
		columns = this.addSectionColumns(longitudeSection, columns, longitudeSection, 1);
		columns = this.addSectionColumns(labelSection, columns, labelSection, 1);
		columns = this.addSectionColumns(mapColorSection, columns, mapColorSection, 1);
		columns = this.addSectionColumns(mapColorCategorySection, columns, mapColorCategorySection, 1);
		columns = this.addNumericColumns(radiusSection, columns, 1);
		return columns;
	}

}
