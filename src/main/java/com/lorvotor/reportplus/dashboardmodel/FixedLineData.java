package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/**
 * Represents fixed line with values coming from one of the data series fields.
 */
public class FixedLineData  extends FixedLine{
	
	private MeasureColumnSpec _dataField;
	/**
	 * Gets the key of the data field used to draw the line.
	 * @return The value set
	 */
	public MeasureColumnSpec setDataField(MeasureColumnSpec value) {
		return _dataField = value;
	}
	/**
	 * Gets the key of the data field used to draw the line.
	 * @see setDataField
	 * @return The value of the property
	 */
	public MeasureColumnSpec getDataField() {
		return _dataField;
	}
	
	/**
	 * Creates a fixed line object .
	 */
	public FixedLineData() {
		setDataField(null);
	}
	
	public FixedLineData(FixedLine  other){
		
		super(other);	
		// Accepts any FixedLine. The data field is copied only when the source is a FixedLineData;
		// otherwise it stays null.
		if(other instanceof FixedLineData){
			FixedLineData otherData = (FixedLineData)other;
			// The MeasureColumnSpec reference is shared with the source, not cloned.
			setDataField(otherData.getDataField());
		}
	}
	
	@SuppressWarnings("unchecked")
	public FixedLineData(HashMap json) {
		super(json);
		// A missing "DataField" leaves the field null, and toJson likewise omits it when null.
		if(JsonUtility.containsKey(json, "DataField"))
			setDataField((MeasureColumnSpec)MeasureColumnSpec.fromJson(NativeDataLayerUtility.getJsonObject(json.get("DataField"))));
	}

	@SuppressWarnings("unchecked")
	public HashMap toJson() {
		HashMap json = super.toJson();
		
		if(getDataField() != null)
			JsonUtility.saveObject(json, "DataField", getDataField().toJson());
		return json;
	}
	
	public Object clone() {
		return new FixedLineData(this);
	}
	
	
	public DashboardChartLineType getLineType(){
		return DashboardChartLineType.DATA;
	}
}
