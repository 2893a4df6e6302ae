/*
 * Extends the scatter data spec with a list of radius measures. Section-based add, insert, remove
 * and column-loading calls handle radiusSection here and pass every other section to the scatter
 * superclass. The radius list is never null after construction: each constructor creates or clones
 * it. JSON saving writes the inherited fields and then "Radius".
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class BubbleVisualizationDataSpec extends ScatterVisualizationDataSpec implements IDashboardModelObject {

	/**
	 * Holds the measure columns for the radius section; getIsEmpty expects exactly one of them to
	 * be visible.
	 */
	private ArrayList<MeasureColumnSpec> _radius;

	public ArrayList<MeasureColumnSpec> setRadius(ArrayList<MeasureColumnSpec> value) {
		_radius = value;
		return value;
	}

	public ArrayList<MeasureColumnSpec> getRadius() {
		return _radius;
	}

	public BubbleVisualizationDataSpec() {
		setRadius(new ArrayList<MeasureColumnSpec>());
	}

	public BubbleVisualizationDataSpec(BubbleVisualizationDataSpec other) {
		super(other);
		// The elements are cloned into a new list, so a copy does not share radius entries with
		// the original.
		setRadius((ArrayList<MeasureColumnSpec>) CloneListUtils.cloneList(other.getRadius(), new ArrayList<MeasureColumnSpec>()));
	}

	public BubbleVisualizationDataSpec(HashMap json) {
		super(json);
		// The list is created before the key check, so a map without "Radius" still leaves an
		// empty list and not null.
		setRadius(new ArrayList<MeasureColumnSpec>());
		if (JsonUtility.containsKey(json, "Radius")) {
			ArrayList jsonRadius = NativeDataLayerUtility.getJsonList(json, "Radius");
			int jsonListSize = jsonRadius.size();
			// Each entry is turned into a native JSON object before it is built into a
			// MeasureColumnSpec.
			for (int i = 0; i < jsonListSize; i++) getRadius().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonRadius.get(i))));
		}
	}

	@Override
	public Object clone() {
		return new BubbleVisualizationDataSpec(this);
	}

	@Override
	public HashMap toJson() {
		// Every inherited scatter field is written out again here, because this method replaces
		// the superclass's map completely.
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveOptionalInt(json, "AdHocFields", getAdHocFields());
		JsonUtility.saveInt(json, "FormatVersion", getFormatVersion());
		JsonUtility.saveContainer(json, "AdHocExpandedElements", getAdHocExpandedElements());
		JsonUtility.saveContainer(json, "Rows", getRows());
		JsonUtility.saveJsonObject(json, "Category", getCategory());
		JsonUtility.saveContainer(json, "XAxis", getXAxis());
		JsonUtility.saveContainer(json, "YAxis", getYAxis());
		JsonUtility.saveContainer(json, "Radius", getRadius());
		return json;
	}

	@Override
	public ArrayList getAllColumns() {
		ArrayList list = super.getAllColumns();
		addMeasureColumns(list, getRadius(), radiusSection);
		return list;
	}

	@Override
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings) {
		ArrayList list = super.getSections(dataSpec, settings);
		// The radius section goes just before the last superclass section; for example, [a,b,c,d]
		// gives index 3 and so [a,b,c,radius,d]. An empty list would give index -1 and throw.
		list.add(list.size() - 1, new VisualizationEditorSectionInfo(radiusSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		return list;
	}

	@Override
	public boolean getIsEmpty() {
		// The spec counts as empty unless exactly one radius measure is visible, so both zero and
		// two visible radius measures make it empty.
		return super.getIsEmpty() || getVisibleMeasureCount(getRadius()) != 1;
	}

	@Override
	public void addColumn(String section, BaseColumnSpec column) {
		// The section is compared with equals, so a null section throws here before it could reach
		// the superclass.
		if (section.equals(radiusSection)) getRadius().add((MeasureColumnSpec) column);
		else super.addColumn(section, column);
	}

	@Override
	public void insertColumn(String section, int position, BaseColumnSpec column) {
		// A position that is negative or past the end appends instead; for example, with 2 radius
		// columns, position 5 inserts at index 2.
		if (section.equals(radiusSection)) getRadius().add(position >= 0 && position <= getRadius().size() ? position : getRadius().size(), (MeasureColumnSpec) column);
		else super.insertColumn(section, position, column);
	}

	@Override
	public int removeColumn(String section, String identifier) {
		// The superclass is not called for the radius section, so its result comes only from
		// removeFromMeasures.
		if (section.equals(radiusSection)) return removeFromMeasures(getRadius(), identifier);
		return super.removeColumn(section, identifier);
	}

	@Override
	protected ArrayList loadFromColumns(ArrayList columns) {
		columns = super.loadFromColumns(columns);
		// The radius section is filled from the columns left over after the scatter sections have
		// taken theirs, and 1 is passed as the count.
		columns = addNumericColumns(radiusSection, columns, 1);
		return columns;
	}
}
