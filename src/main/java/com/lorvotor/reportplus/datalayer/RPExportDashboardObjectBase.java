package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.ObjectForObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
*  Class containing objects with the structure needed to export data to the desired file.
*
* <p>This class is basically a container that gather all the information needed to export by the corresponding dashboard exporters.</p>
*
*/
public class RPExportDashboardObjectBase
{

	/**
	 * Codes for includeVisualizationExcel. They are stored and serialized as plain ints, so these
	 * numbers are part of the json format and must not be renumbered.
	 */
	public static int INCLUDEVISUALIZATION_INCLUDE = 0;
	public static int INCLUDEVISUALIZATION_DIFFSHEET = 1;
	public static int INCLUDEVISUALIZATION_DONTINCLUDE = 2;

	/**
	 * Numeric codes for the CSV value mode. The useFormattedValuesForCsv field itself is a
	 * boolean, with true meaning formatted values.
	 */
	public static int CSV_USE_FORMATTED_VALUES = 0;
	public static int CSV_USE_RAW_VALUES = 1;

	/**
	*  Format in which the dashboard will be exported to.
	*
	* <p>Available options:</p>
	* <ul>
	*   <li>pdf</li>
	*   <li>xlsx</li>
	*   <li>csv</li>
	* </ul>
	*/
	private String _format;

	/**
	*  Sets the format in which the dashboard will be exported to.
	* <p>Available options:</p>
	* <ul>
	*   <li>pdf</li>
	*   <li>xlsx</li>
	*   <li>csv</li>
	* </ul>
	*/
	public String setFormat( String value )
	{
		// Returns the value it was given, like every setter in these classes.
		this._format = value;
		return value;
	}
	/**
	*  Gets the format in which the dashboard will be exported to.
	* <p>Available options:</p>
	* <ul>
	*   <li>pdf</li>
	*   <li>xlsx</li>
	*   <li>csv</li>
	* </ul>
	*/
	public String getFormat( )
	{
		return this._format;
	}

	/**
	*  Title of the dashboard.
	*/
	private String _title;

	/**
	*  Sets the title of the dashboard to be exported.
	*/
	public String setTitle( String value )
	{
		this._title = value;
		return value;
	}
	/**
	*  Gets the title of the dashboard to be exported.
	*/
	public String getTitle( )
	{
		return this._title;
	}

	/**
	*  Description of the dashboard.
	*/
	private String _description;

	/**
	*  Sets the description of the dashboard to be exported.
	*/
	public String setDescription( String value )
	{
		this._description = value;
		return value;
	}
	/**
	*  Gets the description of the dashboard to be exported.
	*/
	public String getDescription( )
	{
		return this._description;
	}

	/**
	*  Collection of objects. Each object contains data from a given widget in the dashboard.
	*/
	private ArrayList/*<RPExportDataObjectBase>*/ _data;

	/**
	*  Sets the collection of objects. Each object contains data from a given widget in the dashboard.
	*/
	public ArrayList/*<RPExportDataObjectBase>*/ setData( ArrayList/*<RPExportDataObjectBase>*/ value )
	{
		this._data = value;
		return value;
	}
	/**
	*  Gets the collection of objects. Each object contains data from a given widget in the dashboard.
	*/
	public ArrayList/*<RPExportDataObjectBase>*/ getData( )
	{
		return this._data;
	}

	/**
	*  Collection of filters that were applied when the dashboard was generated.
	*/
	private ArrayList/*<GlobalFilter>*/ _filters;

	/**
	*  Sets the collection of filters that were applied when the dashboard was generated.
	*/
	public ArrayList/*<GlobalFilter>*/ setFilters( ArrayList/*<GlobalFilter>*/ value )
	{
		this._filters = value;
		return value;
	}
	/**
	*  Gets the collection of filters that were applied when the dashboard was generated.
	*/
	public ArrayList/*<GlobalFilter>*/ getFilters( )
	{
		return this._filters;
	}

	/**
	*  Collection of objects. Each object contains data from a given widget in the dashboard.
	* <p>The captures can be used for previews instead of the actual data.</p>
	*/
	private ArrayList/*<RPExportDataObjectBase>*/ _captures;

	/**
	*  Sets the collection of objects. Each object contains data from a given widget in the dashboard.
	*  <p>The captures can be used for previews instead of the actual data.</p>
	*/
	public ArrayList/*<RPExportDataObjectBase>*/ setCaptures( ArrayList/*<RPExportDataObjectBase>*/ value )
	{
		this._captures = value;
		return value;
	}
	/**
	*  Gets the collection of objects. Each object contains data from a given widget in the dashboard.
	*  <p>The captures can be used for previews instead of the actual data.</p>
	*/
	public ArrayList/*<RPExportDataObjectBase>*/ getCaptures( )
	{
		return this._captures;
	}

	/**
	*  Custom "powered by" string to display in the cover page of the exported PDF file.
	*/
	private String _poweredBy;

	/**
	*  Sets the custom "powered by" string to display in the cover page of the exported PDF file.
	*/
	public String setPoweredBy( String value )
	{
		this._poweredBy = value;
		return value;
	}
	/**
	*  Gets the  custom "powered by" string to display in the cover page of the exported PDF file.
	*/
	public String getPoweredBy( )
	{
		return this._poweredBy;
	}

	/**
	*  Custom "created by" string to display in the cover page of the exported PDF file.
	*/
	private String _createdBy;

	/**
	*  Sets the custom "created by" string to display in the cover page of the exported PDF file.
	*/
	public String setCreatedBy( String value )
	{
		this._createdBy = value;
		return value;
	}
	/**
	*  Gets the "created by" string to display in the cover page of the exported PDF file.
	*/
	public String getCreatedBy( )
	{
		return this._createdBy;
	}

	/**
	*  Custom branding color to use in the exported PDF file.
	*/
	private int _color;

	/**
	 * Sets the custom branding color. It is written to json on every save, and defaults to 0 when
	 * no constructor sets it.
	 */
	public int setColor( int value )
	{
		this._color = value;
		return value;
	}
	/**
	*  Gets the custom branding color to use in the exported PDF file.
	*/
	public int getColor( )
	{
		return this._color;
	}

	/**
	*  Picture of the logo to embed in the exported PDF file.
	* <p>This is intentionally an opaque type as the exporter might not use this information.</p>
	*/
	private Object _logoObj;

	/**
	*  Sets the picture of the logo to embed in the exported PDF file.
	*/
	public Object setLogoObj( Object value )
	{
		this._logoObj = value;
		return value;
	}
	/**
	*  Gets the picture of the logo to embed in the exported PDF file.
	*/
	public Object getLogoObj( )
	{
		return this._logoObj;
	}

	/**
	*  Name of the default logo to be used in the exported PDF file, as defined by RPExportLogoType.
	*/
	private String _defaultLogoName;

	/**
	*  Sets the name of the default logo to be used in the exported PDF file, as defined by RPExportLogoType.
	*/
	public String setDefaultLogoName( String value )
	{
		this._defaultLogoName = value;
		return value;
	}
	/**
	*  Gets the name of the default logo to be used in the exported PDF file, as defined by RPExportLogoType.
	*/
	public String getDefaultLogoName( )
	{
		return this._defaultLogoName;
	}

	/**
	*  Whether the generated PDF page layout should be landscape (vs portrait).
	*/
	private boolean _isLandscape;

	/**
	*  Sets whether the generated PDF page layout should be landscape (vs portrait).
	*/
	public boolean setIsLandscape( boolean value )
	{
		this._isLandscape = value;
		return value;
	}
	/**
	*  Gets whether the generated PDF page layout should be landscape (vs portrait).
	*/
	public boolean getIsLandscape( )
	{
		return this._isLandscape;
	}

	/**
	*  Whether to include dashboard visualization in the Excel export or not.
	* <p>Available options:</p>
	* <ul>
	*   <li>INCLUDEVISUALIZATION_INCLUDE</li>
	*   <li>INCLUDEVISUALIZATION_DIFFSHEET</li>
	*   <li>INCLUDEVISUALIZATION_DONTINCLUDE</li>
	* </ul>
	*/
	private int _includeVisualizationExcel;

	/**
	*  Sets whether to include dashboard visualization in the Excel export or not.
	* <p>Available options:</p>
	* <ul>
	*   <li>INCLUDEVISUALIZATION_INCLUDE</li>
	*   <li>INCLUDEVISUALIZATION_DIFFSHEET</li>
	*   <li>INCLUDEVISUALIZATION_DONTINCLUDE</li>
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
	*   <li>INCLUDEVISUALIZATION_INCLUDE</li>
	*   <li>INCLUDEVISUALIZATION_DIFFSHEET</li>
	*   <li>INCLUDEVISUALIZATION_DONTINCLUDE</li>
	* </ul>
	*/
	public int getIncludeVisualizationExcel( )
	{
		return this._includeVisualizationExcel;
	}

	/**
	*  Language in which the data will be exported to.
	*/
	private String _dataLanguage;

	/**
	*  Sets the language in which the data will be exported to.
	*/
	public String setDataLanguage( String value )
	{
		this._dataLanguage = value;
		return value;
	}
	/**
	*  Gets the language in which the data will be exported to.
	*/
	public String getDataLanguage( )
	{
		return this._dataLanguage;
	}

	/**
	*  User language.
	*/
	private String _userLanguage;

	/**
	*  Sets the user language.
	*/
	public String setUserLanguage( String value )
	{
		this._userLanguage = value;
		return value;
	}
	/**
	*  Gets the user language.
	*/
	public String getUserLanguage( )
	{
		return this._userLanguage;
	}

	/**
	*  Whether the front page of the dashboard should be included in the generated file or not.
	*/
	private boolean _includeFrontPage;

	/**
	*  Sets whether the front page of the dashboard should be included in the generated file or not.
	*/
	public boolean setIncludeFrontPage( boolean value )
	{
		this._includeFrontPage = value;
		return value;
	}
	/**
	*  Gets whether the front page of the dashboard should be included in the generated file or not.
	*/
	public boolean getIncludeFrontPage( )
	{
		return this._includeFrontPage;
	}

	/**
	*  Time zone in which the dates in the exported data will be calculated.
	*/
	private String _userTimeZone;

	/**
	*  Sets the time zone in which the dates in the exported data will be calculated.
	*/
	public String setUserTimeZone( String value )
	{
		this._userTimeZone = value;
		return value;
	}
	/**
	*  Gets the time zone in which the dates in the exported data will be calculated.
	*/
	public String getUserTimeZone( )
	{
		return this._userTimeZone;
	}

	/**
	*  Whether the summary of filters page should be included in the exported files or not.
	*/
	private boolean _includeFiltersSummaryPage;

	/**
	*  Sets whether the summary of filters page should be included in the exported files or not.
	*/
	public boolean setIncludeFiltersSummaryPage( boolean value )
	{
		this._includeFiltersSummaryPage = value;
		return value;
	}
	/**
	*  Gets whether the summary of filters page should be included in the exported files or not.
	*/
	public boolean getIncludeFiltersSummaryPage( )
	{
		return this._includeFiltersSummaryPage;
	}

	/**
	*  Whether to use formatted values or raw values for csv export or not.
	*  <p>Formatted values = data formated like in the screen and written to file as strings.</p>
	*  <p>Raw values = data directly written to file in the correct format.</p>
	*/
	private boolean _useFormattedValuesForCsv;

	/**
	*  Sets whether to use formatted values or raw values for csv export or not.
	*/
	public boolean setUseFormattedValuesForCsv( boolean value )
	{
		this._useFormattedValuesForCsv = value;
		return value;
	}
	/**
	*  Gets whether to use formatted values or raw values for csv export or not.
	*/
	public boolean getUseFormattedValuesForCsv( )
	{
		return this._useFormattedValuesForCsv;
	}

	/**
	 * Returns the filters with every non-custom date filter converted to a custom date range,
	 * evaluated in the user time zone if one is specified.
	 */
	public ArrayList getEvaluatedFilters()
	{
		// A null filter list gives null, not an empty list.
		return evaluateDateFilterRanges(this.getFilters());
	}

	/**
	 * Builds a new list in the same order as the input and leaves the input untouched. Non-date
	 * filters and filters that are already custom ranges are added as the same instances. Only
	 * relative date filters are replaced by new objects.
	 */
	private ArrayList evaluateDateFilterRanges(ArrayList filtersList) {
		ArrayList retVal = null;

		if (filtersList != null)
		{
			retVal = new ArrayList();

			for (int i = 0; i < filtersList.size(); i++)
			{
				if (filtersList.get(i) instanceof DateGlobalFilter)
				{
					DateGlobalFilter aux = (DateGlobalFilter)filtersList.get(i);
					if (aux.getRuleType() != DashboardDateRuleType.CUSTOM_RANGE)
					{
						// Convert this to a custom range.
						retVal.add(convertToCustomDateRange(aux));
					}
					else
					{
						retVal.add(aux);
					}
				}
				else
				{
					retVal.add(filtersList.get(i));
				}
			}
		}
		return retVal;
	}

	/**
	 * Resolves a relative date rule into fixed from/to dates. The flag tells FilterUtility whether
	 * a user time zone is set, and the block converts each date into that zone. Only id,
	 * include-today and title are carried over to the new filter; every other property keeps the
	 * DateGlobalFilter defaults.
	 */
	private DateGlobalFilter convertToCustomDateRange(DateGlobalFilter filter) {
		DateRange range = FilterUtility.getDateRangeForFilter(
		        			filter,
		        			this.getUserTimeZone() != null,
		        			new ObjectForObjectBlock()
		        			{
                                    @Override
                                    public Object invoke(Object dt)
                                    {
                                        // Reads the time zone when the block runs, not when it is
                                        // created, so it always uses the current value of this
                                        // object.
                                        return NativeDataLayerUtility.applyTimeZone((Calendar)dt, RPExportDashboardObjectBase.this.getUserTimeZone() );
                                    }

		        			});

        DateGlobalFilter auxFilter = new DateGlobalFilter();
        auxFilter.setId(filter.getId());
        auxFilter.setRuleType(DashboardDateRuleType.CUSTOM_RANGE);
        // Wraps the bounds in a new DateRange instead of storing the range object returned by
        // FilterUtility.
        auxFilter.setCustomDateRange(new DateRange(range.getFrom(), range.getTo()));
        auxFilter.setIncludeToday(filter.getIncludeToday());
        auxFilter.setTitle(filter.getTitle());
        
        return auxFilter;
    }

    /**
     * Null title becomes an empty string, but null description is kept as null. Captures,
     * powered-by, created-by, languages, logo and color stay unset, so color is 0. Layout defaults
     * are landscape, with front page, filters summary and formatted CSV values, and visualization
     * included.
     */
    public RPExportDashboardObjectBase( String format, String title, String description, ArrayList/*<RPExportDataObjectBase>*/ data, ArrayList/*<GlobalFilter>*/ filters, String userTimeZone )
	{
		this.setTitle( title == null ? "" : title);
		this.setDescription(description);
		this.setData(data);
		this.setFilters(filters);
		this.setFormat(format);
		this.setIncludeVisualizationExcel( RPExportDashboardObjectBase.INCLUDEVISUALIZATION_INCLUDE );

		this.setIsLandscape(true);
		this.setIncludeFrontPage(true);
		this.setUserTimeZone(userTimeZone);
		this.setIncludeFiltersSummaryPage(true);
		this.setUseFormattedValuesForCsv(true);
	}

	/**
	 * Chains to the constructor above so its defaults apply first, then sets the branding and
	 * language fields.
	 */
	public RPExportDashboardObjectBase( String format, String title, String description, ArrayList/*<RPExportDataObjectBase>*/ data, ArrayList/*<GlobalFilter>*/ filters, ArrayList/*<RPExportDataObjectBase>*/ captures, String poweredBy, String createdBy, String userLanguage, String userTimeZone )
	{
		this(format, title, description, data, filters, userTimeZone);
		this.setCaptures(captures);
		this.setPoweredBy(poweredBy);
		this.setCreatedBy(createdBy);
		this.setUserLanguage(userLanguage);
		this.setUserTimeZone(userTimeZone);
	}

	/**
	 * Loads an object written by toJson. Front page defaults to true, and title and description
	 * default to an empty string when missing. Filters and captures stay null when their keys are
	 * absent, matching toJson, which omits them when null.
	 */
	public RPExportDashboardObjectBase(HashMap json)
	{
		this.setIncludeFrontPage(JsonUtility.loadBool( json, "IncludeFrontPage", true ));
		this.setTitle(JsonUtility.loadString( json, "Title", "" ));
		this.setDescription(JsonUtility.loadString( json, "Description", "" ));
		// Like Filters and Captures, Data stays null when its key is absent, matching toJson.
		if (JsonUtility.containsKey(json, "Data"))
		{
			this.setData(new ArrayList());

			ArrayList dataList = (ArrayList)JsonUtility.loadObject(json, "Data");
			for (int i = 0; i < dataList.size(); i++)
			{
				// createExportDataObject is overridable and runs inside this constructor, before any
				// subclass field initializers. An override must not depend on subclass state.
				getData().add(createExportDataObject((HashMap)dataList.get(i)));
			}
		}

		if (JsonUtility.containsKey(json, "Filters"))
		{
			this.setFilters(new ArrayList());

			ArrayList filtersList = (ArrayList)JsonUtility.loadObject(json, "Filters");
			for (int filterIndex = 0; filterIndex < filtersList.size(); filterIndex++)
			{
				// Filters go through getJsonObject before GlobalFilter.fromJson, while data and
				// capture items are cast straight to HashMap.
				getFilters().add(GlobalFilter.fromJson(NativeDataLayerUtility.getJsonObject(filtersList.get(filterIndex))));
			}
		}

		if (JsonUtility.containsKey(json, "Captures"))
		{
			this.setCaptures(new ArrayList());

			ArrayList capturesList = (ArrayList)JsonUtility.loadObject(json, "Captures");
			for (int captureIndex = 0; captureIndex < capturesList.size(); captureIndex++)
			{
				getCaptures().add(createExportDataObject((HashMap)capturesList.get(captureIndex)));
			}
		}

		// CreatedBy and PoweredBy are only written when non-empty. An empty string saved by toJson
		// therefore comes back as null.
		if (JsonUtility.containsKey(json, "CreatedBy"))
		{
			this.setCreatedBy(JsonUtility.loadString(json, "CreatedBy"));
		}
		if (JsonUtility.containsKey(json, "PoweredBy"))
		{
			this.setPoweredBy(JsonUtility.loadString(json, "PoweredBy"));
		}
		this.setFormat(JsonUtility.loadString(json, "Format"));
		this.setColor(JsonUtility.loadInt(json, "Color"));

		if (JsonUtility.containsKey(json, "Logo"))
		{
			String imageBase64 = JsonUtility.loadString(json, "Logo");
			// The base class keeps the logo as the base64 string itself; subclasses may decode it
			// into a platform image.
			setLogoObj(convertBase64StringToImage(imageBase64));
		}

		this.setDefaultLogoName(JsonUtility.loadString(json, "DefaultLogoName"));
		this.setIsLandscape(JsonUtility.loadBool(json, "IsLandscape"));
		this.setIncludeVisualizationExcel(JsonUtility.loadInt(json, "IncludeVisualizationExcel"));
		this.setDataLanguage(JsonUtility.loadString(json, "DataLanguage"));
		this.setUserLanguage(JsonUtility.loadString(json, "UserLanguage"));
		this.setUserTimeZone(JsonUtility.loadString(json, "UserTimeZone"));
		this.setIncludeFiltersSummaryPage(JsonUtility.loadBool(json, "IncludeFiltersSummaryPage"));
		this.setUseFormattedValuesForCsv(JsonUtility.loadBool(json, "UseFormattedValuesForCsv"));
	}

	/**
	 * Creates the export data object for the given json; subclasses may override this to create custom objects.
	 */
	protected RPExportDataObjectBase createExportDataObject(HashMap json)
	{
		return new RPExportDataObjectBase(json);
	}

	public HashMap toJson()
	{
		HashMap json = new HashMap();

		// Records the runtime class name, so a subclass instance is tagged with its own type
		// rather than this base class.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));

    	JsonUtility.saveObject(json, "Format", this.getFormat());
    	JsonUtility.saveObject(json, "Title", this.getTitle());
    	JsonUtility.saveObject(json, "Description", this.getDescription());

    	// Data, Filters and Captures are written only when non-null, so a null list is omitted
    	// rather than saved as empty.
    	if (getData() != null)
    	{
    		ArrayList dataList = new ArrayList();
    		for (int i = 0; i < getData().size(); i++)
    		{
    			dataList.add(((RPExportDataObjectBase)getData().get(i)).toJson());
			}
    		JsonUtility.saveObject(json, "Data", dataList);
    	}

    	if (getFilters() != null)
    	{
    		ArrayList filtersList = new ArrayList();
    		for (int filterIndex = 0; filterIndex < getFilters().size(); filterIndex++)
    		{
    			filtersList.add(((GlobalFilter)getFilters().get(filterIndex)).toJson());
			}
    		JsonUtility.saveContainer(json, "Filters", filtersList);
    	}

    	if (getCaptures() != null)
    	{
    		ArrayList capturesList = new ArrayList();
    		for (int captureIndex = 0; captureIndex < getCaptures().size(); captureIndex++)
    		{
    			capturesList.add(((RPExportDataObjectBase)getCaptures().get(captureIndex)).toJson());
			}
    		JsonUtility.saveObject(json, "Captures", capturesList);
    	}

    	// Null and empty strings are both skipped here.
    	if (!CPStringUtility.isNullOrEmpty(getCreatedBy()))
    	{
    		JsonUtility.saveObject(json, "CreatedBy", getCreatedBy());
    	}
    	if (!CPStringUtility.isNullOrEmpty(getPoweredBy()))
    	{
    		JsonUtility.saveObject(json, "PoweredBy", getPoweredBy());
    	}
    	// Color is always written, including the default 0.
    	JsonUtility.saveInt(json, "Color", getColor());

    	if (getLogoObj() != null)
    	{
    		// getBase64ImageData and convertBase64StringToImage must stay inverse operations, so a
    		// subclass overriding one should override the other to keep the logo round-tripping.
    		String imageBase64 = getBase64ImageData(getLogoObj());
    		JsonUtility.saveObject(json, "Logo", imageBase64);
    	}

    	JsonUtility.saveObject(json, "DefaultLogoName", getDefaultLogoName());
    	JsonUtility.saveBool(json, "IsLandscape", getIsLandscape());
    	JsonUtility.saveBool(json, "IncludeFrontPage", getIncludeFrontPage());
    	JsonUtility.saveInt( json, "IncludeVisualizationExcel", getIncludeVisualizationExcel());
    	JsonUtility.saveObject(json, "DataLanguage", getDataLanguage());
    	JsonUtility.saveObject(json, "UserLanguage", getUserLanguage());
    	JsonUtility.saveObject(json, "UserTimeZone", getUserTimeZone());
    	JsonUtility.saveObject(json, "IncludeFiltersSummaryPage", getIncludeFiltersSummaryPage());
    	JsonUtility.saveBool(json, "UseFormattedValuesForCsv", getUseFormattedValuesForCsv());

    	return json;
	}

	/**
	 * Base implementation treats the image as already being its base64 text and returns toString;
	 * null gives null.
	 */
	protected String getBase64ImageData(Object image)
	{
		return image != null
				? image.toString()
				: null;
	}

	/**
	 * Base implementation returns the string unchanged as the image object.
	 */
	protected Object convertBase64StringToImage(String base64Image)
	{
		return base64Image;
	}
}
