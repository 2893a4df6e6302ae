/*
 * Holds the configuration of a dashboard chart: chart kind, the fields bound to each axis, legend,
 * label formatting, axis ranges, zoom and category spacing. Instances come from three
 * constructors. The no-argument one applies preset defaults, the copy constructor duplicates
 * another instance with its lists and financial settings cloned, and the map constructor reads
 * each property from a parsed JSON object. toJson writes the same properties back under the same
 * key names the map constructor reads, so a map produced by toJson can be passed back into that
 * constructor. Every property is a plain field behind a getter and a setter.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chart-specific settings layered on VisualizationSettings; the base part is built by the matching
 * super constructor in the copy and JSON paths and contributes VisualizationType to toJson.
 */
public class ChartVisualizationSettings extends VisualizationSettings implements IDashboardModelObject 
{
    /**
     * Default gap between categories, used both by the no-argument constructor and as the fallback
     * when CategoryAxisGap is absent from JSON; it is static and not final, so reassigning it
     * changes the default for every instance built afterwards.
     */
    public static double CATEGORY_AXIS_GAP_DEFAULT = .4;
    /**
     * Default for the categoryAxisOverlap field (negative, -0.2), shared by the no-argument
     * constructor and the JSON fallback for CategoryAxisOverlap in the same way as the gap
     * constant above.
     */
    public static double CATEGORY_AXIS_OVERLAY_DEFAULT = -.2;

	/**
	 * The initializer is only a placeholder: every constructor overwrites it, the default one with
	 * COLUMN. Each setter in this class stores the value and returns it unchanged, so a call can
	 * sit inside a larger expression.
	 */
	private DashboardChartType _chartType = DashboardChartType.__DEFAULT;
	public DashboardChartType setChartType(DashboardChartType value) { this._chartType = value; return value; }
	public DashboardChartType getChartType() { return this._chartType; }

	
	/**
	 * Left false by the no-argument constructor; read from AllSeries using loadBool's two-argument
	 * default.
	 */
	private boolean _allSeries; 
	public boolean setAllSeries(boolean value) { this._allSeries = value; return value; }
	public boolean getAllSeries() { return this._allSeries; }

	
	private boolean _showLegends; 
	public boolean setShowLegends(boolean value) { this._showLegends = value; return value; }
	public boolean getShowLegends() { return this._showLegends; }

	
	private DashboardTrendlineType _trendlineType = DashboardTrendlineType.__DEFAULT;
	public DashboardTrendlineType setTrendlineType(DashboardTrendlineType value) { this._trendlineType = value; return value; }
	public DashboardTrendlineType getTrendlineType() { return this._trendlineType; }

	
	private boolean _singleAxisMode; 
	public boolean setSingleAxisMode(boolean value) { this._singleAxisMode = value; return value; }
	public boolean getSingleAxisMode() { return this._singleAxisMode; }

	
	/**
	 * Stays null unless set explicitly or the JSON holds a Financial key; the copy constructor
	 * clones it so two instances never share one FinancialSettings object.
	 */
	private FinancialSettings _financial; 
	public FinancialSettings setFinancial(FinancialSettings value) { this._financial = value; return value; }
	public FinancialSettings getFinancial() { return this._financial; }

	
	/**
	 * The five field-name strings (label, X, Y, Z, color) are left null by the no-argument
	 * constructor and are copied by reference elsewhere, which is enough because strings are
	 * immutable.
	 */
	private String _labelField; 
	public String setLabelField(String value) { this._labelField = value; return value; }
	public String getLabelField() { return this._labelField; }

	
	/**
	 * Set to 1 both by the no-argument constructor and as the JSON fallback, so a missing key and
	 * a fresh instance agree.
	 */
	private int _percentageFormatFractionDigits; 
	public int setPercentageFormatFractionDigits(int value) { this._percentageFormatFractionDigits = value; return value; }
	public int getPercentageFormatFractionDigits() { return this._percentageFormatFractionDigits; }

	
	private String _xAxisField; 
	public String setXAxisField(String value) { this._xAxisField = value; return value; }
	public String getXAxisField() { return this._xAxisField; }

	
	private String _yAxisField; 
	public String setYAxisField(String value) { this._yAxisField = value; return value; }
	public String getYAxisField() { return this._yAxisField; }

	
	private String _zAxisField; 
	public String setZAxisField(String value) { this._zAxisField = value; return value; }
	public String getZAxisField() { return this._zAxisField; }

	
	private String _colorAxisField; 
	public String setColorAxisField(String value) { this._colorAxisField = value; return value; }
	public String getColorAxisField() { return this._colorAxisField; }

	
	/**
	 * The three string lists start empty, not null, in the no-argument constructor; the copy
	 * constructor fills fresh ArrayLists so later edits to one instance's list do not show up in
	 * the other.
	 */
	private ArrayList<String> _series; 
	public ArrayList<String> setSeries(ArrayList<String> value) { this._series = value; return value; }
	public ArrayList<String> getSeries() { return this._series; }

	
	private ArrayList<String> _leftAxisFields; 
	public ArrayList<String> setLeftAxisFields(ArrayList<String> value) { this._leftAxisFields = value; return value; }
	public ArrayList<String> getLeftAxisFields() { return this._leftAxisFields; }

	
	private ArrayList<String> _rightAxisFields; 
	public ArrayList<String> setRightAxisFields(ArrayList<String> value) { this._rightAxisFields = value; return value; }
	public ArrayList<String> getRightAxisFields() { return this._rightAxisFields; }

	
	private boolean _leftAxisLogarithmic; 
	public boolean setLeftAxisLogarithmic(boolean value) { this._leftAxisLogarithmic = value; return value; }
	public boolean getLeftAxisLogarithmic() { return this._leftAxisLogarithmic; }

	
	private boolean _rightAxisLogarithmic; 
	public boolean setRightAxisLogarithmic(boolean value) { this._rightAxisLogarithmic = value; return value; }
	public boolean getRightAxisLogarithmic() { return this._rightAxisLogarithmic; }

	
	private DashboardLabelDisplayMode _labelDisplayMode = DashboardLabelDisplayMode.__DEFAULT;
	public DashboardLabelDisplayMode setLabelDisplayMode(DashboardLabelDisplayMode value) { this._labelDisplayMode = value; return value; }
	public DashboardLabelDisplayMode getLabelDisplayMode() { return this._labelDisplayMode; }

	
	/**
	 * A boxed Boolean rather than a primitive so it can hold a third state, null, meaning not set;
	 * it is read with loadOptionalBool and written with saveOptionalBool, and the no-argument
	 * constructor leaves it null.
	 */
	private Boolean _isPercentageDistributed; 
	public Boolean setIsPercentageDistributed(Boolean value) { this._isPercentageDistributed = value; return value; }
	public Boolean getIsPercentageDistributed() { return this._isPercentageDistributed; }

	
	/**
	 * The four axis bounds are nullable Numbers; null is what a fresh instance holds. They are
	 * read with loadOptionalDouble but written with plain saveObject, so whatever Number is stored
	 * goes into the map as is.
	 */
	private Number _leftAxisMinValue; 
	public Number setLeftAxisMinValue(Number value) { this._leftAxisMinValue = value; return value; }
	public Number getLeftAxisMinValue() { return this._leftAxisMinValue; }

	
	private Number _leftAxisMaxValue; 
	public Number setLeftAxisMaxValue(Number value) { this._leftAxisMaxValue = value; return value; }
	public Number getLeftAxisMaxValue() { return this._leftAxisMaxValue; }

	
	private Number _rightAxisMinValue; 
	public Number setRightAxisMinValue(Number value) { this._rightAxisMinValue = value; return value; }
	public Number getRightAxisMinValue() { return this._rightAxisMinValue; }

	
	private Number _rightAxisMaxValue; 
	public Number setRightAxisMaxValue(Number value) { this._rightAxisMaxValue = value; return value; }
	public Number getRightAxisMaxValue() { return this._rightAxisMaxValue; }

	
	/**
	 * The no-argument constructor sets -1 (autoboxed to an Integer); the JSON path uses
	 * loadOptionalInt, so the value there depends on what that loader returns for a missing key
	 * rather than on this default.
	 */
	private Number _brushOffsetIndex; 
	public Number setBrushOffsetIndex(Number value) { this._brushOffsetIndex = value; return value; }
	public Number getBrushOffsetIndex() { return this._brushOffsetIndex; }

	
	/**
	 * Set to 270 by the no-argument constructor; like the brush index it is read and written
	 * through the optional-int helpers.
	 */
	private Number _pieStartPosition; 
	public Number setPieStartPosition(Number value) { this._pieStartPosition = value; return value; }
	public Number getPieStartPosition() { return this._pieStartPosition; }

	
	private boolean _showTotalsInTooltip; 
	public boolean setShowTotalsInTooltip(boolean value) { this._showTotalsInTooltip = value; return value; }
	public boolean getShowTotalsInTooltip() { return this._showTotalsInTooltip; }

	
	/**
	 * First of the two chart kinds used for a composite chart; the no-argument constructor pairs
	 * COLUMN here with LINE in the second, and the swapped flag below records whether their order
	 * is exchanged.
	 */
	private DashboardChartType _compositeChartType1 = DashboardChartType.__DEFAULT;
	public DashboardChartType setCompositeChartType1(DashboardChartType value) { this._compositeChartType1 = value; return value; }
	public DashboardChartType getCompositeChartType1() { return this._compositeChartType1; }

	
	private DashboardChartType _compositeChartType2 = DashboardChartType.__DEFAULT;
	public DashboardChartType setCompositeChartType2(DashboardChartType value) { this._compositeChartType2 = value; return value; }
	public DashboardChartType getCompositeChartType2() { return this._compositeChartType2; }

	
	private boolean _compositeChartTypesSwapped; 
	public boolean setCompositeChartTypesSwapped(boolean value) { this._compositeChartTypesSwapped = value; return value; }
	public boolean getCompositeChartTypesSwapped() { return this._compositeChartTypesSwapped; }

	
	private boolean _showZeroValuesInLegend; 
	public boolean setShowZeroValuesInLegend(boolean value) { this._showZeroValuesInLegend = value; return value; }
	public boolean getShowZeroValuesInLegend() { return this._showZeroValuesInLegend; }

	
	private DashboardTextAlignment _yAxisLabelAlignment = DashboardTextAlignment.__DEFAULT;
	public DashboardTextAlignment setYAxisLabelAlignment(DashboardTextAlignment value) { this._yAxisLabelAlignment = value; return value; }
	public DashboardTextAlignment getYAxisLabelAlignment() { return this._yAxisLabelAlignment; }

	
	private boolean _useCompactLabels; 
	public boolean setUseCompactLabels(boolean value) { this._useCompactLabels = value; return value; }
	public boolean getUseCompactLabels() { return this._useCompactLabels; }

	
	private boolean _syncAxisVisibleRange; 
	public boolean setSyncAxisVisibleRange(boolean value) { this._syncAxisVisibleRange = value; return value; }
	public boolean getSyncAxisVisibleRange() { return this._syncAxisVisibleRange; }

	
	private boolean _automaticLabelRotation; 
	public boolean setAutomaticLabelRotation(boolean value) { this._automaticLabelRotation = value; return value; }
	public boolean getAutomaticLabelRotation() { return this._automaticLabelRotation; }

	
	/**
	 * Set to 3 by both the no-argument constructor and the JSON fallback.
	 */
	private double _othersSliceThreshold; 
	public double setOthersSliceThreshold(double value) { this._othersSliceThreshold = value; return value; }
	public double getOthersSliceThreshold() { return this._othersSliceThreshold; }

	
	/**
	 * The four zoom values start at position 0 and scale 1 in both the no-argument constructor and
	 * the JSON fallbacks, so an instance without saved zoom data starts with positions at zero and
	 * scales of one.
	 */
	private double _zoomPositionHorizontal; 
	public double setZoomPositionHorizontal(double value) { this._zoomPositionHorizontal = value; return value; }
	public double getZoomPositionHorizontal() { return this._zoomPositionHorizontal; }

	
	private double _zoomPositionVertical; 
	public double setZoomPositionVertical(double value) { this._zoomPositionVertical = value; return value; }
	public double getZoomPositionVertical() { return this._zoomPositionVertical; }

	
	private double _zoomScaleHorizontal; 
	public double setZoomScaleHorizontal(double value) { this._zoomScaleHorizontal = value; return value; }
	public double getZoomScaleHorizontal() { return this._zoomScaleHorizontal; }

	
	private double _zoomScaleVertical; 
	public double setZoomScaleVertical(double value) { this._zoomScaleVertical = value; return value; }
	public double getZoomScaleVertical() { return this._zoomScaleVertical; }

	
	private boolean _showAxisX; 
	public boolean setShowAxisX(boolean value) { this._showAxisX = value; return value; }
	public boolean getShowAxisX() { return this._showAxisX; }

	
	private boolean _showAxisY; 
	public boolean setShowAxisY(boolean value) { this._showAxisY = value; return value; }
	public boolean getShowAxisY() { return this._showAxisY; }

	
	/**
	 * Initialized from CATEGORY_AXIS_OVERLAY_DEFAULT; the gap field below uses
	 * CATEGORY_AXIS_GAP_DEFAULT the same way.
	 */
	private double _categoryAxisOverlap; 
	public double setCategoryAxisOverlap(double value) { this._categoryAxisOverlap = value; return value; }
	public double getCategoryAxisOverlap() { return this._categoryAxisOverlap; }

	
	private double _categoryAxisGap; 
	public double setCategoryAxisGap(double value) { this._categoryAxisGap = value; return value; }
	public double getCategoryAxisGap() { return this._categoryAxisGap; }

	
	/**
	 * This enum and the four that follow have JSON fallbacks that equal the values the no-argument
	 * constructor assigns: LABEL_VALUE, TOP, LEFT, NONE and NONE.
	 */
	private DashboardChartCenterLabelMode _centerLabelMode = DashboardChartCenterLabelMode.__DEFAULT;
	public DashboardChartCenterLabelMode setCenterLabelMode(DashboardChartCenterLabelMode value) { this._centerLabelMode = value; return value; }
	public DashboardChartCenterLabelMode getCenterLabelMode() { return this._centerLabelMode; }

	
	private DashboardChartLegendLocation _legendLocation = DashboardChartLegendLocation.__DEFAULT;
	public DashboardChartLegendLocation setLegendLocation(DashboardChartLegendLocation value) { this._legendLocation = value; return value; }
	public DashboardChartLegendLocation getLegendLocation() { return this._legendLocation; }

	
	private DashboardChartLegendHorizontalAlignment _legendHorizontalAlignment = DashboardChartLegendHorizontalAlignment.__DEFAULT;
	public DashboardChartLegendHorizontalAlignment setLegendHorizontalAlignment(DashboardChartLegendHorizontalAlignment value) { this._legendHorizontalAlignment = value; return value; }
	public DashboardChartLegendHorizontalAlignment getLegendHorizontalAlignment() { return this._legendHorizontalAlignment; }

	
	private DashboardChartGridLinesMode _gridLinesMode = DashboardChartGridLinesMode.__DEFAULT;
	public DashboardChartGridLinesMode setGridLinesMode(DashboardChartGridLinesMode value) { this._gridLinesMode = value; return value; }
	public DashboardChartGridLinesMode getGridLinesMode() { return this._gridLinesMode; }

	
	private DashboardChartAxisTitlesMode _axisTitlesMode = DashboardChartAxisTitlesMode.__DEFAULT;
	public DashboardChartAxisTitlesMode setAxisTitlesMode(DashboardChartAxisTitlesMode value) { this._axisTitlesMode = value; return value; }
	public DashboardChartAxisTitlesMode getAxisTitlesMode() { return this._axisTitlesMode; }

	/**
	 * Builds a new chart with preset defaults. The base class is set up by its implicit
	 * no-argument constructor. Fields not touched here keep Java's zero values: allSeries,
	 * singleAxisMode, both logarithmic flags and showZeroValuesInLegend are false, while
	 * financial, the field names, isPercentageDistributed and the axis bounds are null.
	 */
	public ChartVisualizationSettings()
	{
		// Creating the lists here means callers can add to getSeries() and the axis field lists
		// right away without a null check.
		this.setSeries(new ArrayList<String>());
		this.setLeftAxisFields(new ArrayList<String>());
		this.setRightAxisFields(new ArrayList<String>());
		this.setChartType(DashboardChartType.COLUMN);
		this.setShowLegends(true);
		this.setTrendlineType(DashboardTrendlineType.NONE);
		this.setLabelDisplayMode(DashboardLabelDisplayMode.PERCENTAGE);
		this.setPercentageFormatFractionDigits(1);
		// The int -1 is boxed to Integer because the field is typed Number.
		this.setBrushOffsetIndex(-1);
		this.setPieStartPosition(270);
		this.setShowTotalsInTooltip(true);
		this.setCompositeChartType1(DashboardChartType.COLUMN);
		this.setCompositeChartType2(DashboardChartType.LINE);
		this.setCompositeChartTypesSwapped(false);
		this.setYAxisLabelAlignment(DashboardTextAlignment.RIGHT);
		this.setUseCompactLabels(false);
		this.setSyncAxisVisibleRange(false);
		this.setAutomaticLabelRotation(true);
		this.setOthersSliceThreshold(3);
		this.setZoomPositionHorizontal(0);
		this.setZoomPositionVertical(0);
		this.setZoomScaleHorizontal(1);
		this.setZoomScaleVertical(1);
		this.setShowAxisX(true);
		this.setShowAxisY(true);
		// Both category spacing values come from the shared static constants so this path and the
		// JSON fallbacks stay in step.
		this.setCategoryAxisOverlap(CATEGORY_AXIS_OVERLAY_DEFAULT);
		this.setCategoryAxisGap(CATEGORY_AXIS_GAP_DEFAULT);
		this.setCenterLabelMode(DashboardChartCenterLabelMode.LABEL_VALUE);
		this.setLegendLocation(DashboardChartLegendLocation.TOP);
		this.setLegendHorizontalAlignment(DashboardChartLegendHorizontalAlignment.LEFT);
		this.setGridLinesMode(DashboardChartGridLinesMode.NONE);
		this.setAxisTitlesMode(DashboardChartAxisTitlesMode.NONE);
	}

	/**
	 * Copy constructor used by clone(). The base state is copied through super(other). Enums,
	 * strings, primitives and boxed values are copied by reference or by value, while the
	 * financial settings and the three lists get new objects. Any new field must be added here
	 * too, or a clone silently falls back to the field's initializer.
	 */
	public ChartVisualizationSettings(ChartVisualizationSettings other)
	{
		super(other);
		this.setChartType(other.getChartType());
		this.setAllSeries(other.getAllSeries());
		this.setShowLegends(other.getShowLegends());
		this.setTrendlineType(other.getTrendlineType());
		this.setSingleAxisMode(other.getSingleAxisMode());
		// cloneObject returns Object, hence the cast; the result is a separate FinancialSettings
		// from the source's.
		this.setFinancial((FinancialSettings)CloneUtils.cloneObject(other.getFinancial()));
		this.setLabelField(other.getLabelField());
		this.setXAxisField(other.getXAxisField());
		this.setYAxisField(other.getYAxisField());
		this.setZAxisField(other.getZAxisField());
		this.setColorAxisField(other.getColorAxisField());
		// Each list is copied into a new ArrayList passed as the target, so the copy owns its own
		// list instance.
		this.setSeries(CloneListUtils.cloneList(other.getSeries(),new ArrayList<String>()));
		this.setLeftAxisFields(CloneListUtils.cloneList(other.getLeftAxisFields(),new ArrayList<String>()));
		this.setRightAxisFields(CloneListUtils.cloneList(other.getRightAxisFields(),new ArrayList<String>()));
		this.setLeftAxisLogarithmic(other.getLeftAxisLogarithmic());
		this.setRightAxisLogarithmic(other.getRightAxisLogarithmic());
		this.setLabelDisplayMode(other.getLabelDisplayMode());
		this.setPercentageFormatFractionDigits(other.getPercentageFormatFractionDigits());
		this.setIsPercentageDistributed(other.getIsPercentageDistributed());
		this.setLeftAxisMinValue(other.getLeftAxisMinValue());
		this.setLeftAxisMaxValue(other.getLeftAxisMaxValue());
		this.setRightAxisMinValue(other.getRightAxisMinValue());
		this.setRightAxisMaxValue(other.getRightAxisMaxValue());
		this.setBrushOffsetIndex(other.getBrushOffsetIndex());
		this.setPieStartPosition(other.getPieStartPosition());
		this.setShowTotalsInTooltip(other.getShowTotalsInTooltip());
		this.setCompositeChartType1(other.getCompositeChartType1());
		this.setCompositeChartType2(other.getCompositeChartType2());
		this.setCompositeChartTypesSwapped(other.getCompositeChartTypesSwapped());
		this.setShowZeroValuesInLegend(other.getShowZeroValuesInLegend());
		this.setYAxisLabelAlignment(other.getYAxisLabelAlignment());
		this.setUseCompactLabels(other.getUseCompactLabels());
		this.setSyncAxisVisibleRange(other.getSyncAxisVisibleRange());
		this.setAutomaticLabelRotation(other.getAutomaticLabelRotation());
		this.setOthersSliceThreshold(other.getOthersSliceThreshold());
		this.setZoomPositionHorizontal(other.getZoomPositionHorizontal());
		this.setZoomPositionVertical(other.getZoomPositionVertical());
		this.setZoomScaleHorizontal(other.getZoomScaleHorizontal());
		this.setZoomScaleVertical(other.getZoomScaleVertical());
		this.setShowAxisX(other.getShowAxisX());
		this.setShowAxisY(other.getShowAxisY());
		this.setCategoryAxisOverlap(other.getCategoryAxisOverlap());
		this.setCategoryAxisGap(other.getCategoryAxisGap());
		this.setCenterLabelMode(other.getCenterLabelMode());
		this.setLegendLocation(other.getLegendLocation());
		this.setLegendHorizontalAlignment(other.getLegendHorizontalAlignment());
		this.setGridLinesMode(other.getGridLinesMode());
		this.setAxisTitlesMode(other.getAxisTitlesMode());
	}

	/**
	 * Rebuilds settings from a parsed JSON map, as produced by toJson. The base class reads its
	 * part first. Each key is then read with a JsonUtility loader; where a third argument is
	 * given, it is the value used when the key is missing, and the two-argument loaders apply
	 * whatever default JsonUtility defines. Note that no list is created here beyond what
	 * loadStringList returns.
	 */
	public ChartVisualizationSettings(HashMap json)
	{
		super(json);
		// The chart type string is turned into an enum by DashboardEnumDeserialization; the result
		// for a missing or unknown string depends on that reader, not on the COLUMN default of the
		// no-argument constructor.
		this.setChartType(DashboardEnumDeserialization.readChartType(JsonUtility.loadString(json, "ChartType")));
		this.setAllSeries(JsonUtility.loadBool(json, "AllSeries"));
		// The explicit true fallback matches the no-argument constructor, so old JSON without this
		// key still shows legends.
		this.setShowLegends(JsonUtility.loadBool(json, "ShowLegends", true));
		this.setTrendlineType(DashboardEnumDeserialization.readTrendlineType(JsonUtility.loadString(json, "TrendlineType")));
		this.setSingleAxisMode(JsonUtility.loadBool(json, "SingleAxisMode"));
		// The Financial object is only built when the key exists, so a missing key leaves the
		// field null instead of passing an absent value into FinancialSettings.
		if (JsonUtility.containsKey(json, "Financial"))
			this.setFinancial(new FinancialSettings(NativeDataLayerUtility.getJsonObject(json.get("Financial"))));
		this.setLabelField(JsonUtility.loadString(json, "LabelField"));
		this.setXAxisField(JsonUtility.loadString(json, "XAxisField"));
		this.setYAxisField(JsonUtility.loadString(json, "YAxisField"));
		this.setZAxisField(JsonUtility.loadString(json, "ZAxisField"));
		this.setColorAxisField(JsonUtility.loadString(json, "ColorAxisField"));
		// Series and both axis field lists come straight from loadStringList; whether a missing
		// key yields an empty list or null is decided by that helper.
		this.setSeries(JsonUtility.loadStringList(json, "Series"));
		this.setLeftAxisFields(JsonUtility.loadStringList(json, "LeftAxisFields"));
		this.setRightAxisFields(JsonUtility.loadStringList(json, "RightAxisFields"));
		this.setLeftAxisLogarithmic(JsonUtility.loadBool(json, "LeftAxisLogarithmic"));
		this.setRightAxisLogarithmic(JsonUtility.loadBool(json, "RightAxisLogarithmic"));
		this.setLabelDisplayMode(DashboardEnumDeserialization.readLabelDisplayMode(JsonUtility.loadString(json, "LabelDisplayMode")));
		// A missing key gives 1 fraction digit, the same as a fresh instance.
		this.setPercentageFormatFractionDigits(JsonUtility.loadInt(json, "PercentageFormatFractionDigits", 1));
		// Optional loaders keep the distinction between an absent key and a present value, which
		// is why these fields are boxed types.
		this.setIsPercentageDistributed(JsonUtility.loadOptionalBool(json, "IsPercentageDistributed"));
		this.setLeftAxisMinValue(JsonUtility.loadOptionalDouble(json, "LeftAxisMinValue"));
		this.setLeftAxisMaxValue(JsonUtility.loadOptionalDouble(json, "LeftAxisMaxValue"));
		this.setRightAxisMinValue(JsonUtility.loadOptionalDouble(json, "RightAxisMinValue"));
		this.setRightAxisMaxValue(JsonUtility.loadOptionalDouble(json, "RightAxisMaxValue"));
		this.setBrushOffsetIndex(JsonUtility.loadOptionalInt(json, "BrushOffsetIndex"));
		this.setPieStartPosition(JsonUtility.loadOptionalInt(json, "PieStartPosition"));
		// Explicit fallbacks from here down (true, false, 3, 0, 1) mirror the values the
		// no-argument constructor sets for the same fields.
		this.setShowTotalsInTooltip(JsonUtility.loadBool(json, "ShowTotalsInTooltip", true));
		this.setCompositeChartType1(DashboardEnumDeserialization.readChartType(JsonUtility.loadString(json, "CompositeChartType1")));
		this.setCompositeChartType2(DashboardEnumDeserialization.readChartType(JsonUtility.loadString(json, "CompositeChartType2")));
		// Composite types read through the same chart-type reader as ChartType, so both follow
		// that reader's handling of missing strings.
		this.setCompositeChartTypesSwapped(JsonUtility.loadBool(json, "CompositeChartTypesSwapped", false));
		this.setShowZeroValuesInLegend(JsonUtility.loadBool(json, "ShowZeroValuesInLegend"));
		this.setYAxisLabelAlignment(DashboardEnumDeserialization.readTextAlignment(JsonUtility.loadString(json, "YAxisLabelAlignment")));
		this.setUseCompactLabels(JsonUtility.loadBool(json, "UseCompactLabels", false));
		this.setSyncAxisVisibleRange(JsonUtility.loadBool(json, "SyncAxisVisibleRange", false));
		this.setAutomaticLabelRotation(JsonUtility.loadBool(json, "AutomaticLabelRotation", true));
		this.setOthersSliceThreshold(JsonUtility.loadDouble(json, "OthersSliceThreshold", 3));
		this.setZoomPositionHorizontal(JsonUtility.loadDouble(json, "ZoomPositionHorizontal", 0));
		this.setZoomPositionVertical(JsonUtility.loadDouble(json, "ZoomPositionVertical", 0));
		this.setZoomScaleHorizontal(JsonUtility.loadDouble(json, "ZoomScaleHorizontal", 1));
		this.setZoomScaleVertical(JsonUtility.loadDouble(json, "ZoomScaleVertical", 1));
		this.setShowAxisX(JsonUtility.loadBool(json, "ShowAxisX", true));
		this.setShowAxisY(JsonUtility.loadBool(json, "ShowAxisY", true));
		// The category spacing fallbacks reuse the static constants, keeping them equal to the
		// no-argument defaults.
		this.setCategoryAxisOverlap(JsonUtility.loadDouble(json, "CategoryAxisOverlap", CATEGORY_AXIS_OVERLAY_DEFAULT));
		this.setCategoryAxisGap(JsonUtility.loadDouble(json, "CategoryAxisGap", CATEGORY_AXIS_GAP_DEFAULT));
		// The key is checked before reading so a missing key gives LABEL_VALUE directly instead of
		// sending an absent string to the enum reader; the next four lines follow the same pattern
		// with their own defaults.
		this.setCenterLabelMode(JsonUtility.containsKey(json, "CenterLabelMode") ? DashboardEnumDeserialization.readDashboardChartCenterLabelMode(JsonUtility.loadString(json, "CenterLabelMode")) : DashboardChartCenterLabelMode.LABEL_VALUE);
		this.setLegendLocation(JsonUtility.containsKey(json, "LegendLocation") ? DashboardEnumDeserialization.readDashboardChartLegendLocation(JsonUtility.loadString(json, "LegendLocation")) : DashboardChartLegendLocation.TOP);
		this.setLegendHorizontalAlignment(JsonUtility.containsKey(json, "LegendHorizontalAlignment") ? DashboardEnumDeserialization.readDashboardChartLegendHorizontalAlignment(JsonUtility.loadString(json, "LegendHorizontalAlignment")) : DashboardChartLegendHorizontalAlignment.LEFT);
		this.setGridLinesMode(JsonUtility.containsKey(json, "GridLinesMode") ? DashboardEnumDeserialization.readDashboardChartGridLinesMode(JsonUtility.loadString(json, "GridLinesMode")) : DashboardChartGridLinesMode.NONE);
		this.setAxisTitlesMode(JsonUtility.containsKey(json, "AxisTitlesMode") ? DashboardEnumDeserialization.readDashboardChartAxisTitlesMode(JsonUtility.loadString(json, "AxisTitlesMode")) : DashboardChartAxisTitlesMode.NONE);
	}

	/**
	 * Returns a deep-enough copy built by the copy constructor; the declared type is Object, so
	 * callers cast to ChartVisualizationSettings.
	 */
	@Override public Object clone()
	{ 
		return new ChartVisualizationSettings(this);
	}

    /**
     * Serializes every property into a new raw HashMap under the key names the JSON constructor
     * reads. Enums are written as strings through DashboardEnumSerialization, booleans, ints and
     * doubles through typed savers, and nullable values through the optional savers or saveObject.
     * Base-class data other than VisualizationType is not written here.
     */
    @Override
    public HashMap toJson() 
    {
        HashMap json = new HashMap();
        // Records this object's class type name under _type alongside the visualization type from
        // the base class.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "VisualizationType", this.getVisualizationType());
        JsonUtility.saveObject(json, "ChartType", DashboardEnumSerialization.writeChartType(this.getChartType()));
        JsonUtility.saveBool(json, "AllSeries", this.getAllSeries());
        JsonUtility.saveBool(json, "ShowLegends", this.getShowLegends());
        JsonUtility.saveObject(json, "TrendlineType", DashboardEnumSerialization.writeTrendlineType(this.getTrendlineType()));
        JsonUtility.saveBool(json, "SingleAxisMode", this.getSingleAxisMode());
        // Financial is handed to saveJsonObject as is, even when it is null.
        JsonUtility.saveJsonObject(json, "Financial", this.getFinancial());
        JsonUtility.saveObject(json, "LabelField", this.getLabelField());
        JsonUtility.saveObject(json, "XAxisField", this.getXAxisField());
        JsonUtility.saveObject(json, "YAxisField", this.getYAxisField());
        JsonUtility.saveObject(json, "ZAxisField", this.getZAxisField());
        JsonUtility.saveObject(json, "ColorAxisField", this.getColorAxisField());
        JsonUtility.saveStringList(json, "Series", this.getSeries());
        JsonUtility.saveStringList(json, "LeftAxisFields", this.getLeftAxisFields());
        JsonUtility.saveStringList(json, "RightAxisFields", this.getRightAxisFields());
        JsonUtility.saveBool(json, "LeftAxisLogarithmic", this.getLeftAxisLogarithmic());
        JsonUtility.saveBool(json, "RightAxisLogarithmic", this.getRightAxisLogarithmic());
        JsonUtility.saveObject(json, "LabelDisplayMode", DashboardEnumSerialization.writeLabelDisplayMode(this.getLabelDisplayMode()));
        JsonUtility.saveInt(json, "PercentageFormatFractionDigits", this.getPercentageFormatFractionDigits());
        // saveOptionalBool is paired with loadOptionalBool in the constructor so the null state of
        // this Boolean survives a round trip.
        JsonUtility.saveOptionalBool(json, "IsPercentageDistributed", this.getIsPercentageDistributed());
        // The axis bounds are written as raw Number objects, while the constructor reads them back
        // with loadOptionalDouble.
        JsonUtility.saveObject(json, "LeftAxisMinValue", this.getLeftAxisMinValue());
        JsonUtility.saveObject(json, "LeftAxisMaxValue", this.getLeftAxisMaxValue());
        JsonUtility.saveObject(json, "RightAxisMinValue", this.getRightAxisMinValue());
        JsonUtility.saveObject(json, "RightAxisMaxValue", this.getRightAxisMaxValue());
        // The brush index and pie start are written with saveOptionalInt, matching the
        // loadOptionalInt calls that read them.
        JsonUtility.saveOptionalInt(json, "BrushOffsetIndex", this.getBrushOffsetIndex());
        JsonUtility.saveOptionalInt(json, "PieStartPosition", this.getPieStartPosition());
        JsonUtility.saveBool(json, "ShowTotalsInTooltip", this.getShowTotalsInTooltip());
        JsonUtility.saveObject(json, "CompositeChartType1", DashboardEnumSerialization.writeChartType(this.getCompositeChartType1()));
        JsonUtility.saveObject(json, "CompositeChartType2", DashboardEnumSerialization.writeChartType(this.getCompositeChartType2()));
        JsonUtility.saveBool(json, "CompositeChartTypesSwapped", this.getCompositeChartTypesSwapped());
        JsonUtility.saveBool(json, "ShowZeroValuesInLegend", this.getShowZeroValuesInLegend());
        JsonUtility.saveObject(json, "YAxisLabelAlignment", DashboardEnumSerialization.writeTextAlignment(this.getYAxisLabelAlignment()));
        JsonUtility.saveBool(json, "UseCompactLabels", this.getUseCompactLabels());
        JsonUtility.saveBool(json, "SyncAxisVisibleRange", this.getSyncAxisVisibleRange());
        JsonUtility.saveBool(json, "AutomaticLabelRotation", this.getAutomaticLabelRotation());
        JsonUtility.saveDouble(json, "OthersSliceThreshold", this.getOthersSliceThreshold());
        JsonUtility.saveDouble(json, "ZoomPositionHorizontal", this.getZoomPositionHorizontal());
        JsonUtility.saveDouble(json, "ZoomPositionVertical", this.getZoomPositionVertical());
        JsonUtility.saveDouble(json, "ZoomScaleHorizontal", this.getZoomScaleHorizontal());
        JsonUtility.saveDouble(json, "ZoomScaleVertical", this.getZoomScaleVertical());
        JsonUtility.saveBool(json, "ShowAxisX", this.getShowAxisX());
        JsonUtility.saveBool(json, "ShowAxisY", this.getShowAxisY());
        JsonUtility.saveDouble(json, "CategoryAxisOverlap", this.getCategoryAxisOverlap());
        JsonUtility.saveDouble(json, "CategoryAxisGap", this.getCategoryAxisGap());
        // These five enums are always written, so a round trip never hits the containsKey
        // fallbacks in the constructor.
        JsonUtility.saveObject(json, "CenterLabelMode", DashboardEnumSerialization.writeDashboardChartCenterLabelMode(this.getCenterLabelMode()));
        JsonUtility.saveObject(json, "LegendLocation", DashboardEnumSerialization.writeDashboardChartLegendLocation(this.getLegendLocation()));
        JsonUtility.saveObject(json, "LegendHorizontalAlignment", DashboardEnumSerialization.writeDashboardChartLegendHorizontalAlignment(this.getLegendHorizontalAlignment()));
        JsonUtility.saveObject(json, "GridLinesMode", DashboardEnumSerialization.writeDashboardChartGridLinesMode(this.getGridLinesMode()));
        JsonUtility.saveObject(json, "AxisTitlesMode", DashboardEnumSerialization.writeDashboardChartAxisTitlesMode(this.getAxisTitlesMode()));

        // The caller receives a fresh map; nothing in this object keeps a reference to it.
        return json;
    }
}
