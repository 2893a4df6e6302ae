package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

/**
*  Object which contains additional parameters required to export the dashboard.
*/
public class RPExportOptionsObject
{

	/**
	 * Starts with an empty series color list, so getSeriesColor is non-null unless it is later set
	 * to null. All int options start at 0.
	 */
	public RPExportOptionsObject()
	{
		this.setSeriesColor(new ArrayList());
	}

	/**
	 * Format of the exported file as a string, one of pdf, xlsx or csv.
	 */
	private String _format;

	/**
	*  Sets the  file format.
	* <p>Can be one of the following:<br>
	*  [pdf]<br>
	*  [xlsx]<br>
	*  [csv]</p>
	*/
	public String setFormat( String value )
	{
		this._format = value;
		return value;
	}
	/**
	*  Gets the  file format.
	* <p>Can be one of the following:<br>
	*  [pdf]<br>
	*  [xlsx]<br>
	*  [csv]</p>
	*/
	public String getFormat( )
	{
		return this._format;
	}

	/**
	*  The maximum number of cells to be included in the exported document.
	*/
	private int _maxCells;

	/**
	*  Sets the maximum number of cells to be included in the exported document.
	*/
	public int setMaxCells( int value )
	{
		this._maxCells = value;
		return value;
	}
	/**
	*  Gets the maximum number of cells to be included in the exported document.
	*/
	public int getMaxCells( )
	{
		return this._maxCells;
	}

	private boolean _isLandscape;

	/**
	*  Sets whether the document layout should use landscape (vs portrait)
	*/
	public boolean setIsLandscape( boolean value )
	{
		this._isLandscape = value;
		return value;
	}
	/**
	*  Gets whether the document layout should use landscape (vs portrait)
	*/
	public boolean getIsLandscape( )
	{
		return this._isLandscape;
	}

	private String _poweredBy;

	/**
	*  Sets the  custom "powered by" string.
	*/
	public String setPoweredBy( String value )
	{
		this._poweredBy = value;
		return value;
	}
	/**
	*  Gets the  custom "powered by" string.
	*/
	public String getPoweredBy( )
	{
		return this._poweredBy;
	}

	private String _createdBy;

	/**
	*  Sets the  custom "created by" string.
	*/
	public String setCreatedBy( String value )
	{
		this._createdBy = value;
		return value;
	}
	/**
	*  Gets the  custom "created by" string.
	*/
	public String getCreatedBy( )
	{
		return this._createdBy;
	}

	private String _userLanguage;

	/**
	*  Sets the  current user language.
	*/
	public String setUserLanguage( String value )
	{
		this._userLanguage = value;
		return value;
	}
	/**
	*  Gets the  current user language.
	*/
	public String getUserLanguage( )
	{
		return this._userLanguage;
	}

	/**
	 * Time zone as a string; the dashboard object stores its own copy as userTimeZone.
	 */
	private String _timeZone;

	/**
	*  Sets the  time zone
	*/
	public String setTimeZone( String value )
	{
		this._timeZone = value;
		return value;
	}
	/**
	*  Gets the  time zone
	*/
	public String getTimeZone( )
	{
		return this._timeZone;
	}

	// Excel export options
	private int _includeVisualizationExcel;

	/**
	*  Sets whether to include dashboard visualization in the Excel export or not.
	* <p>Available options:</p>
	* <ul>
	*   <li>RPExportDashboardObjectBase.INCLUDEVISUALIZATION_INCLUDE</li>
	*   <li>RPExportDashboardObjectBase.INCLUDEVISUALIZATION_DIFFSHEET</li>
	*   <li>RPExportDashboardObjectBase.INCLUDEVISUALIZATION_DONTINCLUDE</li>
	* </ul>
	*/
	public int setIncludeVisualizationExcel( int value )
	{
		this._includeVisualizationExcel = value;
		return value;
	}
	/**
	*  Gets whether to include dashboard visualization in the Excel export or not.
	* <p>Available options:</p>
	* <ul>
	*   <li>RPExportDashboardObjectBase.INCLUDEVISUALIZATION_INCLUDE</li>
	*   <li>RPExportDashboardObjectBase.INCLUDEVISUALIZATION_DIFFSHEET</li>
	*   <li>RPExportDashboardObjectBase.INCLUDEVISUALIZATION_DONTINCLUDE</li>
	* </ul>
	*/
	public int getIncludeVisualizationExcel( )
	{
		return this._includeVisualizationExcel;
	}

	// csv export options
	private boolean _useFormattedValuesForCsv;

	/**
	*  Flag indicating whether to use formatted values or raw values for csv export or not.
	*/
	public boolean setUseFormattedValuesForCsv( boolean value )
	{
		this._useFormattedValuesForCsv = value;
		return value;
	}
	/**
	*  Flag indicating whether to use formatted values or raw values for csv export or not.
	*/
	public boolean getUseFormattedValuesForCsv( )
	{
		return this._useFormattedValuesForCsv;
	}

	private int _brandingColor;

	public int setBrandingColor( int value )
	{
		this._brandingColor = value;
		return value;
	}
	public int getBrandingColor( )
	{
		return this._brandingColor;
	}

	/**
	 * Used as the sparkline positive color when a sparkline chart is built with these options.
	 */
	private int _brandGreenColor;

	public int setBrandGreenColor( int value )
	{
		this._brandGreenColor = value;
		return value;
	}
	public int getBrandGreenColor( )
	{
		return this._brandGreenColor;
	}

	/**
	 * Used as the sparkline negative color when a sparkline chart is built with these options.
	 */
	private int _brandRedColor;

	public int setBrandRedColor( int value )
	{
		this._brandRedColor = value;
		return value;
	}
	public int getBrandRedColor( )
	{
		return this._brandRedColor;
	}

	/**
	 * Used as the sparkline neutral color when a sparkline chart is built with these options.
	 */
	private int _neutralColor;

	public int setNeutralColor( int value )
	{
		this._neutralColor = value;
		return value;
	}
	public int getNeutralColor( )
	{
		return this._neutralColor;
	}

	/**
	 * Colors are copied in order into the chart's series colors; an empty list leaves the chart
	 * with an empty list too.
	 */
	private ArrayList/*<int>*/ _seriesColor;

	public ArrayList/*<int>*/ setSeriesColor( ArrayList/*<int>*/ value )
	{
		this._seriesColor = value;
		return value;
	}
	public ArrayList/*<int>*/ getSeriesColor( )
	{
		return this._seriesColor;
	}

}
