package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/**
 * Base class for chart fixed lines. Subclasses supply clone and override getLineType, whose value
 * toJson writes as "LineType".
 */
public abstract class FixedLine implements IFixedLine
{
	/**
	 * Used by the default constructor and as the fallback when JSON has no "Thickness".
	 */
	public static double THICKNESS_DEFAULT = 2.0;
	
	/**
	 * The prefix used for the average field's identifier. containsFixedLinePrefix checks this and
	 * the four prefixes below.
	 */
	public static String FIXED_LINE_AVERAGE_PREFIX = "_rp_fla_";
	/**
	 * The prefix used for the data field's identifier.
	 */
	public static String FIXED_LINE_DATA_PREFIX = "_rp_fld_";
	/**
	 * The prefix used for the fixed value field's identifier.
	 */
	public static String FIXED_LINE_FIXEDVALUE_PREFIX = "_rp_flfv_";
	/**
	 * The prefix used for the highest field's identifier.
	 */
	public static String FIXED_LINE_HIGHEST_PREFIX = "_rp_flh_";
	/**
	 * The prefix used for the lowest field's identifier.
	 */
	public static String FIXED_LINE_LOWEST_PREFIX = "_rp_fll_";
	
	
	/**
	 * Gets the key of the line's color.
	 */
	private Number _color;
	
	/**
	 * Gets the key of the line's color.
	 * @return The value set
	 */
	
	public Number setColor(Number value) {
		return _color = value;
	}
	
	/**
	 * Gets the key of the line's color.
	 * @see setColor
	 * @return The value of the property
	 */
	
	public Number getColor() {
		return _color;
	}

	/**
	 * Gets the formatting for the line.
	 */
	private NumberFormattingSpec _formatting;
	
	/**
	 * Gets the formatting for the line.
	 * @return The value set
	 */
	
	public NumberFormattingSpec setFormatting(NumberFormattingSpec value) {
		return _formatting = value;
	}
	
	/**
	 * Gets the formatting for the line.
	 * @see setFormatting
	 * @return The value of the property
	 */
	
	public NumberFormattingSpec getFormatting() {
		return _formatting;
	}

	/**
	 * Gets the identifier of the line.
	 */
	private String _identifier;
	
	/**
	 * Gets the identifier of the line.
	 * @return The value set
	 */
	
	public String setIdentifier(String value) {
		return _identifier = value;
	}
	
	/**
	 * Gets the identifier of the line.
	 * @see setIdentifier
	 * @return The value of the property
	 */
	
	public String getIdentifier() {
		return _identifier;
	}
	
	/**
	 * The line style.
	 */
	private DashboardChartLineStyle _lineStyle;
	
	/**
	 * The line style.
	 * @return The value set
	 */
	
	public DashboardChartLineStyle setLineStyle(DashboardChartLineStyle value) {
		return _lineStyle = value;
	}
	
	/**
	 * The line style.
	 * @see setLineStyle
	 * @return The value of the property
	 */
	
	public DashboardChartLineStyle getLineStyle() {
		return _lineStyle;
	}
	
	/**
	 * Gets the line thickness.
	 */
	private double _thickness;
	
	/**
	 * Gets the line thickness.
	 * @return The value set
	 */
	
	public double setThickness(double value) {
		return _thickness = value;
	}
	
	/**
	 * Gets the line thickness.
	 * @see setThickness
	 * @return The value of the property
	 */
	
	public double getThickness() {
		return _thickness;
	}
	
	/**
	 * Gets or sets the title of the line.
	 */
	private String _title;
	
	/**
	 * Gets or sets the title of the line.
	 * @return The value set
	 */
	
	public String setTitle(String value) {
		return _title = value;
	}
	
	/**
	 * Gets or sets the title of the line.
	 * @see setTitle
	 * @return The value of the property
	 */
	
	public String getTitle() {
		return _title;
	}

	
	public FixedLine() {
		// Replaced by SOLID just below, so a default line is solid with thickness 2.0, and color,
		// formatting, identifier and title stay null.
		_lineStyle = DashboardChartLineStyle.__DEFAULT;
	
		setLineStyle(DashboardChartLineStyle.SOLID);
		setThickness(THICKNESS_DEFAULT);
	}
	
	
	public FixedLine(FixedLine  other) {
		_lineStyle = DashboardChartLineStyle.__DEFAULT;
		
		// Plain assignments, so the copy shares the same NumberFormattingSpec and Number objects
		// as the source.
		setColor(other.getColor());
		setFormatting(other.getFormatting());
		setIdentifier(other.getIdentifier());
		setLineStyle(other.getLineStyle());
		setThickness(other.getThickness());
		setTitle(other.getTitle());
	}

	@SuppressWarnings("unchecked")
	public FixedLine(HashMap json) {
		_lineStyle = DashboardChartLineStyle.__DEFAULT;
		
		// Formatting and Title are set only when present and otherwise stay null, matching toJson,
		// which omits them when null.
		if(JsonUtility.containsKey(json, "Formatting"))
			setFormatting((NumberFormattingSpec) NumberFormattingSpec
					.fromJson(NativeDataLayerUtility.getJsonObject(json.get("Formatting"))));
		setLineStyle(DashboardEnumDeserialization.readDashboardChartLineStyle(JsonUtility.<String> loadString(json, "LineStyle")));
		// THICKNESS_DEFAULT is passed as the fallback for a missing "Thickness".
		setThickness(JsonUtility.loadDouble(json, "Thickness", THICKNESS_DEFAULT));
		if (JsonUtility.containsKey(json, "Title"))
			setTitle(JsonUtility.<String> loadString(json, "Title"));
		// Read as an optional int, so the color may be null.
		setColor(JsonUtility.<Number>loadOptionalInt(json, "Color"));
		setIdentifier(JsonUtility.<String>loadString(json, "Identifier"));
	}

	/**
	 * Each subclass returns its own type by calling its copy constructor.
	 */
	public abstract Object clone();
	
	@SuppressWarnings("unchecked")
	public HashMap toJson() {
		HashMap json = new HashMap();
		// Records the concrete class name under "_type".
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		
		if(getFormatting() != null)
			JsonUtility.saveObject(json, "Formatting", getFormatting().toJson());
		JsonUtility.saveObject(json, "LineStyle",
				DashboardEnumSerialization.writeDashboardChartLineStyle(getLineStyle()));
		JsonUtility.saveDouble(json, "Thickness", getThickness());
		if(getTitle() != null)
			JsonUtility.saveObject(json, "Title", getTitle());
		JsonUtility.saveOptionalInt(json, "Color", getColor());
		// The value comes from the subclass override. The JSON constructor never reads it back,
		// because the line type is fixed by the subclass that gets built.
		JsonUtility.saveObject(json, "LineType", DashboardEnumSerialization.writeDashboardChartLineType(getLineType()));
		JsonUtility.saveObject(json, "Identifier", getIdentifier());
		return json;
	}

	/**
	* Gets the type of the fixed line as an enum value of type DashboardChartLineType
	 * @return The  value of the property
	 */
	public DashboardChartLineType getLineType(){;
		// The base class returns NONE, and each subclass overrides this with its own type.
		return DashboardChartLineType.NONE;
	}
	
	/**
	 * Returns true if the fieldName starts with any of the fixed line prefixes.
	 * 
	 * @param fieldName - The field name to be checked.
	 * @returns true if the fieldName starts with any of the fixed line prefixes.
	 */
	public static boolean containsFixedLinePrefix(String fieldName)
	{
		// A null name gives false instead of throwing.
		if(fieldName == null)
			return false;
		
		// A match on any of the five prefixes gives true. For example, "_rp_flh_Sales" matches the
		// highest prefix, while "Sales" matches none.
		if( (!NativeStringUtility.startsWith(fieldName, FIXED_LINE_AVERAGE_PREFIX)) 
				&& (!NativeStringUtility.startsWith(fieldName, FIXED_LINE_DATA_PREFIX)) 
				&& (!NativeStringUtility.startsWith(fieldName, FIXED_LINE_FIXEDVALUE_PREFIX))
				&& (!NativeStringUtility.startsWith(fieldName, FIXED_LINE_HIGHEST_PREFIX))
				&& (!NativeStringUtility.startsWith(fieldName, FIXED_LINE_LOWEST_PREFIX)))
				{
					return false;
				}
		
		return true;
	}
	
	
}
