/*
 * Holds the data spec for a financial chart: the inherited label rows plus four measure lists for
 * open, high, low and close values. Constructors build empty lists, copy another spec's lists
 * through CloneListUtils, or rebuild each list from a JSON map that toJson writes back under the
 * same keys. Section-keyed methods (addColumn, insertColumn, removeColumn) send a column to the
 * parent for the label section or to the list whose section name matches. getSections and
 * getAllColumns extend the parent's results in a fixed order: open, high, low, close.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  Represents the data spec of a financial visualization
 */
public class FinancialVisualizationDataSpec extends LabelsVisualizationDataSpec implements IDashboardModelObject{
	
	/**
	 * Every constructor sets all four lists to non-null ArrayLists, and addColumn and insertColumn
	 * call add on them directly, so a null passed to a setter makes those calls throw.
	 */
	private ArrayList<MeasureColumnSpec> _open;
	
	/**
	 * Spec which contains the data for the open values 
	 * @return The value set
	 */
	public ArrayList<MeasureColumnSpec> setOpen(ArrayList<MeasureColumnSpec> value) {
		// Returns the argument it was given rather than reading the field back.
		this._open = value;
		
		return value;
	}
	/**
	 * Spec which contains the data for the open values 
	 * @see setOpen
	 * @return The value of the property
	 */
	public ArrayList<MeasureColumnSpec> getOpen() {
		return this._open;
	}
	
	private ArrayList<MeasureColumnSpec> _high;
	
	/**
	 * Spec which contains the data for the high values
	 * @return The value set
	 */
	public ArrayList<MeasureColumnSpec> setHigh(ArrayList<MeasureColumnSpec> value) {
		this._high = value;
		
		return value;
	}
	/**
	 * Spec which contains the data for the high values
	 * @see setHigh
	 * @return The value of the property
	 */
	public ArrayList<MeasureColumnSpec> getHigh() {
		return this._high;
	}
	
	private ArrayList<MeasureColumnSpec> _low;
	
	/**
	 * Spec which contains the data for the low values 
	 * @return The value set
	 */
	public ArrayList<MeasureColumnSpec> setLow(ArrayList<MeasureColumnSpec> value) {
		this._low = value;
		
		return value;
	}
	/**
	 * Spec which contains the data for the low values 
	 * @see setLow
	 * @return The value of the property
	 */
	public ArrayList<MeasureColumnSpec> getLow() {
		return this._low;
	}
	
	private ArrayList<MeasureColumnSpec> _close;
	
	/**
	 * Spec which contains the data for the close values 
	 * @return The value set
	 */
	public ArrayList<MeasureColumnSpec> setClose(ArrayList<MeasureColumnSpec> value) {
		this._close = value;
		
		return value;
	}
	/**
	 * Spec which contains the data for the close values 
	 * @see setClose
	 * @return The value of the property
	 */
	public ArrayList<MeasureColumnSpec> getClose() {
		return this._close;
	}

	/**
	 * Creates object
	 */
	public FinancialVisualizationDataSpec() {
		// The lists start empty so that addColumn, getAllColumns and getIsEmpty can use them
		// straight after construction.
		setOpen(new ArrayList<MeasureColumnSpec>());
		setHigh(new ArrayList<MeasureColumnSpec>());
		setLow(new ArrayList<MeasureColumnSpec>());
		setClose(new ArrayList<MeasureColumnSpec>());
	}


	/**
	 * Creates from other object
	 */
	@SuppressWarnings("unchecked")
	public FinancialVisualizationDataSpec(FinancialVisualizationDataSpec  other) {
		// The parent constructor copies the label rows and inherited fields first; each measure
		// list is then filled through CloneListUtils into a new ArrayList, so columns added to or
		// removed from the copy do not change other's lists.
		super(other);	
		
		setOpen(CloneListUtils.cloneList(other.getOpen(), new ArrayList<MeasureColumnSpec>()));
		
		setHigh(CloneListUtils.cloneList(other.getHigh(), new ArrayList<MeasureColumnSpec>()));
		
		setLow(CloneListUtils.cloneList(other.getLow(), new ArrayList<MeasureColumnSpec>()));
	
		setClose(CloneListUtils.cloneList(other.getClose(), new ArrayList<MeasureColumnSpec>()));		
	
	}

	@SuppressWarnings("unchecked")
	public FinancialVisualizationDataSpec(HashMap json) {
		super(json);
		
			// A missing "Open" key leaves an empty list rather than null; each entry is turned
			// into a map by getJsonObject and parsed as a MeasureColumnSpec, keeping the JSON
			// order.
			setOpen(new ArrayList<MeasureColumnSpec>());
			if (JsonUtility.containsKey(json, "Open")) {
				ArrayList jsonOpen = NativeDataLayerUtility.getJsonList(json, "Open");
				int jsonListSize = jsonOpen.size();
				for (int i=0 ; i < jsonListSize ;i++) {
					getOpen().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonOpen.get(i))));
				}
			}
		
			// High, Low and Close are read the same way as Open, each defaulting to an empty list
			// when its key is absent.
			setHigh(new ArrayList<MeasureColumnSpec>());
			if (JsonUtility.containsKey(json, "High")) {
				ArrayList jsonHigh = NativeDataLayerUtility.getJsonList(json, "High");
				int jsonListSize = jsonHigh.size();
				for (int i=0 ; i < jsonListSize ;i++) {
					getHigh().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonHigh.get(i))));
				}
			}
		
			setLow(new ArrayList<MeasureColumnSpec>());
			if (JsonUtility.containsKey(json, "Low")) {
				ArrayList jsonLow = NativeDataLayerUtility.getJsonList(json, "Low");
				int jsonListSize = jsonLow.size();
				for (int i=0 ; i < jsonListSize ;i++) {
					getLow().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonLow.get(i))));
				}
			}
		
			setClose(new ArrayList<MeasureColumnSpec>());
			if (JsonUtility.containsKey(json, "Close")) {
				ArrayList jsonClose = NativeDataLayerUtility.getJsonList(json, "Close");
				int jsonListSize = jsonClose.size();
				for (int i=0 ; i < jsonListSize ;i++) {
					getClose().add(new MeasureColumnSpec(NativeDataLayerUtility.getJsonObject(jsonClose.get(i))));
				}
			}
	}

	public Object clone() {
			return new FinancialVisualizationDataSpec(this);
		}
	
	@SuppressWarnings("unchecked")
	public HashMap toJson() {
		HashMap json = new HashMap();
		// "_type" records the runtime class name, the key that the fromJson factories in this
		// model switch on.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		// Inherited fields are written directly here, so their keys must match what the JSON
		// constructor passes to super(json) for a round trip to work.
		JsonUtility.saveOptionalInt(json, "AdHocFields", getAdHocFields());
		JsonUtility.saveInt(json, "FormatVersion", getFormatVersion());
		JsonUtility.saveContainer(json, "AdHocExpandedElements", getAdHocExpandedElements());
		JsonUtility.saveContainer(json, "Rows", getRows());
		JsonUtility.saveContainer(json, "Open", getOpen());
		JsonUtility.saveContainer(json, "High", getHigh());
		JsonUtility.saveContainer(json, "Low", getLow());
		JsonUtility.saveContainer(json, "Close", getClose());
		return json;
	}

	/**
	 * Columns from the parent come first, then those of each measure list, tagged with their
	 * section name.
	 */
	public ArrayList getAllColumns() {
		ArrayList list = super.getAllColumns();
		
		addMeasureColumns(list, getOpen(), openSection);
		addMeasureColumns(list, getHigh(), highSection);
		addMeasureColumns(list, getLow(), lowSection);
		addMeasureColumns(list, getClose(), closeSection);
		
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings){
		ArrayList list = super.getSections(dataSpec, settings);
		// Each measure section is appended after the parent's sections with the same arguments
		// apart from its name; the last argument comes from dataSpec.getIsXmla().
		list.add( new VisualizationEditorSectionInfo(openSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		list.add(new VisualizationEditorSectionInfo(highSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		list.add(new VisualizationEditorSectionInfo(lowSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		list.add(new VisualizationEditorSectionInfo(closeSection, 1, true, false, false, false, dataSpec.getIsXmla()));
		
		return list;
	}
	
	public boolean getIsEmpty() {
		// The spec is empty unless each of the four lists has exactly one visible measure; for
		// example, two visible open measures, or none, make it empty even when labels are set.
		return super.getIsEmpty() || 
			getVisibleMeasureCount(getOpen()) != 1 ||
			getVisibleMeasureCount(getHigh()) != 1 ||
			getVisibleMeasureCount(getLow()) != 1 ||
			getVisibleMeasureCount(getClose()) != 1;
	}
	
	public void addColumn(String section, BaseColumnSpec column){
		
		// A section matching no name is ignored; a column that is not a MeasureColumnSpec throws
		// ClassCastException when sent to a measure section, and a null section throws
		// NullPointerException.
		if(section.equals(labelSection))
			super.addColumn(section, column);
		else if(section.equals(openSection))
			getOpen().add((MeasureColumnSpec)column);
		else if(section.equals(highSection))
			getHigh().add((MeasureColumnSpec)column);
		else if(section.equals(lowSection))
			getLow().add((MeasureColumnSpec)column);
		else if(section.equals(closeSection))
			getClose().add((MeasureColumnSpec)column);
	}
	
	public void insertColumn(String section, int position, BaseColumnSpec column){

		// Out-of-range positions append instead of throwing: with a three-item list, position -1
		// or 5 inserts at index 3, while position 3 is kept as given.
		if(section.equals(labelSection))
			super.insertColumn(section, position, column);
		else if(section.equals(openSection))
			getOpen().add( ((position >= 0) && (position <= getOpen().size())) ? position : getOpen().size() ,(MeasureColumnSpec)column);
		else if(section.equals(highSection))
			getHigh().add( ((position >= 0) && (position <= getHigh().size())) ? position : getHigh().size(),(MeasureColumnSpec)column);
		else if(section.equals(lowSection))
			getLow().add( ((position >= 0) && (position <= getLow().size())) ? position : getLow().size(), (MeasureColumnSpec)column);
		else if(section.equals(closeSection))
			getClose().add( ((position >= 0) && (position <= getClose().size())) ? position : getClose().size(),(MeasureColumnSpec)column);
	}
	
	public int removeColumn(String section, String identifier){
		
		// Returns -1 when the section matches no name; otherwise it returns whatever
		// removeFromMeasures or the parent returns.
		if(section.equals(labelSection))
			return super.removeColumn(section, identifier);
		else if(section.equals(openSection))
			return removeFromMeasures(getOpen(), identifier);
		else if(section.equals(highSection))
			return removeFromMeasures(getHigh(), identifier);
		else if(section.equals(lowSection))
			return removeFromMeasures(getLow(), identifier);
		else if(section.equals(closeSection))
			return removeFromMeasures(getClose(), identifier);
		
		return -1;
	}
	
	/**
	 * The parent takes its columns first, then addNumericColumns runs for open, high, low and
	 * close in turn, each given the list returned by the step before it and the count 1.
	 */
	protected ArrayList loadFromColumns(ArrayList columns){
		columns = super.loadFromColumns(columns);
		
		columns = addNumericColumns(openSection, columns, 1);
		columns = addNumericColumns(highSection, columns, 1);
		columns = addNumericColumns(lowSection, columns, 1);
		columns = addNumericColumns(closeSection, columns, 1);
		
		return columns;
	}
}
