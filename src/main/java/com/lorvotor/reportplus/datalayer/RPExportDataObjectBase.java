/*
 * Holds one widget's export unit, which is a data table, a capture image or both, together with
 * its chart options, and converts it to and from a JSON HashMap. The widget constructor builds an
 * RPExportChartObject from the widget and the export options, and setOptionsForChartType fills in
 * the fields for each chart type. toJson and the HashMap constructor mirror each other key by key.
 * Captures pass through the two overridable base64 hooks, which in this base class keep them as
 * strings.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.dashboardmodel.CompositeChartVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.ScatterVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SparklineVisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.SparklineVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.VisualizationDataSpec;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;

import java.util.ArrayList;
import java.util.HashMap;

/**
*  Base unit of data or an image to be exported to file.
*
* <p>An object of this class can be used as a container for one unit of information to present in the exported file.
*  This class may represents either either data, an image, or both data and an image. You can specify how that information is presented in the exported file using the Type property.</p>
*
*/
public class RPExportDataObjectBase
{

	/**
	 * Starts as DATA_TABLE, the enum's __DEFAULT, so toJson writes Data unless the type is changed
	 * to IMAGE.
	 */
	private RPExportDataObjectType _type = RPExportDataObjectType.__DEFAULT;
	public RPExportDataObjectType setType( RPExportDataObjectType value )
	{
		this._type = value;
		return value;
	}
	public RPExportDataObjectType getType( )
	{
		return this._type;
	}

	/**
	*  IDataTable with the data to present in the document.
	*/
	private IDataTable _data;

	public IDataTable setData( IDataTable value )
	{
		this._data = value;
		return value;
	}
	public IDataTable getData( )
	{
		return this._data;
	}

	/**
	*  Picture to be presented in the document.
	* <p>This is intentionally an opaque type as the exporter might not use this information.</p>
	*/
	private Object _captureObj;

	public Object setCaptureObj( Object value )
	{
		this._captureObj = value;
		return value;
	}
	public Object getCaptureObj( )
	{
		return this._captureObj;
	}

	/**
	*  Represents the capture image aspect ratio calculated as width / height.
	*/
	private double _captureImageAspectRatio;

	/**
	 * Neither toJson nor the JSON constructor handles this value, so it does not survive a JSON
	 * round trip.
	 */
	public double setCaptureImageAspectRatio( double value )
	{
		this._captureImageAspectRatio = value;
		return value;
	}
	public double getCaptureImageAspectRatio( )
	{
		return this._captureImageAspectRatio;
	}

	/**
	*  Title to be displayed above the data/image in the document.
	*/
	private String _title;

	public String setTitle( String value )
	{
		this._title = value;
		return value;
	}
	public String getTitle( )
	{
		return this._title;
	}

	/**
	 * Optional; toJson writes it only when non-empty, so an empty subtitle reads back as null.
	 */
	private String _subtitle;

	public String setSubtitle( String value )
	{
		this._subtitle = value;
		return value;
	}
	public String getSubtitle( )
	{
		return this._subtitle;
	}

	private RPExportChartObject _chart;

	public RPExportChartObject setChart( RPExportChartObject value )
	{
		this._chart = value;
		return value;
	}
	public RPExportChartObject getChart( )
	{
		return this._chart;
	}

	/**
	 * Public and assigned directly by the constructors; it is serialized under VizSettingsObj only
	 * when non-null.
	 */
	public VisualizationSettings vizSettingsObj;

	public RPExportDataObjectBase( RPExportDataObjectType type, String title, IDataTable data, Object capture,VisualizationSettings vizSettings )
	{
		this.setData(data);
		this.setType(type);
		this.setTitle(title);
		this.setCaptureObj(capture);
		vizSettingsObj = vizSettings;
	}

	public RPExportDataObjectBase( RPExportDataObjectType type, String title, String subtitle, IDataTable data, Object capture )
	{
		// Delegates with no visualization settings, so vizSettingsObj stays null for objects built
		// this way.
		this(type, title, data, capture, null);
		this.setSubtitle(subtitle);
	}

	public RPExportDataObjectBase( com.lorvotor.reportplus.dashboardmodel.Widget widget, IDataTable table, RPExportOptionsObject options )
	{
		// Always starts as a DATA_TABLE titled after the widget, with no capture.
		this(RPExportDataObjectType.DATA_TABLE, widget.getTitle(), table, null, (widget != null ? widget.getVisualizationSettings() : null));

		this.setChart(new RPExportChartObject());
		// The chart title is filled in only when the widget shows its title; otherwise this
		// constructor leaves it unset.
		if (widget.getIsTitleVisible())
		{
			getChart().setTitle(widget.getTitle());
		}

		// A new list is filled element by element, so later changes to the options' color list do
		// not reach the chart; with no options or no colors it stays empty.
		getChart().setSeriesColors( new ArrayList/*<int>*/());
		if (options != null && options.getSeriesColor() != null && options.getSeriesColor().size() > 0)
		{
			for (int c = 0; c < options.getSeriesColor().size(); c++)
			{
				getChart().getSeriesColors().add(options.getSeriesColor().get(c));
			}
		}

		getChart().setVisualizationSettings(widget.getVisualizationSettings());
		setOptionsForChartType(this.getChart(), widget, table, options);
	}

	/**
	 * Fills chart fields according to the widget's data spec. Composite charts get the visible
	 * measure count of their first chart, scatter charts get axis titles, and sparklines get
	 * colors and labels. Any other spec leaves the chart as it is.
	 */
	public static void setOptionsForChartType(RPExportChartObject chart, com.lorvotor.reportplus.dashboardmodel.Widget widget, IDataTable table, RPExportOptionsObject options)
	{
		if (widget.getVisualizationDataSpec() instanceof CompositeChartVisualizationDataSpec) {
	        CompositeChartVisualizationDataSpec dataSpec = (CompositeChartVisualizationDataSpec)widget.getVisualizationDataSpec();
	        chart.setCompositeChart1FieldsCount(VisualizationDataSpec.getVisibleMeasureCount(dataSpec.getChart1()));
	    } else if (widget.getVisualizationDataSpec() instanceof ScatterVisualizationDataSpec) {
	        ScatterVisualizationDataSpec scatterSpec = (ScatterVisualizationDataSpec)widget.getVisualizationDataSpec();
	        // Takes the caption of the first field on each axis, so both axis lists must hold at
	        // least one field.
	        chart.setXAxisTitle(scatterSpec.getXAxis().get(0).getDisplayCaption());
	        chart.setYAxisTitle(scatterSpec.getYAxis().get(0).getDisplayCaption());
	    } else if (widget.getVisualizationDataSpec() instanceof SparklineVisualizationDataSpec) {
	        // Expects the widget's settings to be sparkline settings whenever its data spec is a
	        // sparkline spec.
	        SparklineVisualizationSettings vizSettings = (SparklineVisualizationSettings)widget.getVisualizationSettings();

	        // Without a table nothing is set, not even the colors from the options.
	        if (table != null)
	        {
	        	if (options != null)
	        	{
	        		chart.setSparklineGreenColor(options.getBrandGreenColor());
	        		chart.setSparklineRedColor(options.getBrandRedColor());
	        		chart.setSparklineColor(options.getNeutralColor());
	        	}

	            if (vizSettings.getShowDifference()) {
	            	// The label text is fixed and is set only when the settings ask to show the
	            	// difference.
	            	chart.setSparklineDifferenceLabel("Difference");
	            }

                chart.setSparklineNoticeText("");
	        }
	    }
	}

	public RPExportDataObjectBase(HashMap json)
	{
		this.setTitle(JsonUtility.loadString( json, "Title" ));

		if (JsonUtility.containsKey(json, "Subtitle"))
		{
			this.setSubtitle(JsonUtility.loadString( json, "Subtitle" ));
		}
		// An unknown number falls back to DATA_TABLE through valueOf, so Data is then read.
		this.setType(RPExportDataObjectType.valueOf(JsonUtility.loadInt(json, "Type")));

		if (getType() == RPExportDataObjectType.DATA_TABLE)
		{
			this.setData(ClientDataTable.fromJSON((HashMap)JsonUtility.loadObject(json, "Data")));
		}

		if (json.containsKey("Capture"))
		{
			// The stored string passes through the overridable hook, so a subclass can turn it
			// back into its own image type.
			this.setCaptureObj(convertBase64StringToImage((String)JsonUtility.loadObject(json,"Capture")));
		}

		if (JsonUtility.containsKey(json, "Chart"))
		{
			this.setChart(new RPExportChartObject((HashMap)JsonUtility.loadObject(json, "Chart")));
		}

		if (JsonUtility.containsKey(json, "VizSettingsObj"))
		{
			this.vizSettingsObj = VisualizationSettings.fromJson((HashMap)JsonUtility.loadObject(json, "VizSettingsObj"));
		}
	}

	public HashMap toJson()
	{
		HashMap json = new HashMap();

		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveInt(json, "Type", getType().getValue());
		JsonUtility.saveObject(json, "Title", getTitle());
		if (!CPStringUtility.isNullOrEmpty(getSubtitle()))
		{
			JsonUtility.saveObject(json, "Subtitle", getSubtitle());
		}
		if (getType() == RPExportDataObjectType.DATA_TABLE)
		{
			// A DATA_TABLE object needs its data set, since toJson is called on it without a null
			// check.
			JsonUtility.saveJsonObject(json, "Data", getData().toJson());
		}

		if (getCaptureObj() != null)
		{
			// Written through the hook paired with convertBase64StringToImage; the base hook
			// stores toString() of the capture.
			JsonUtility.saveObject(json, "Capture", getBase64ImageData(getCaptureObj()));
		}

		if (getChart() != null)
		{
			JsonUtility.saveJsonObject(json, "Chart", getChart().toJson());
		}

		if (vizSettingsObj != null)
		{
			JsonUtility.saveJsonObject(json, "VizSettingsObj", vizSettingsObj.toJson());
		}

		return json;
	}

	/**
	 * Overrides should stay the inverse of convertBase64StringToImage so that a written capture
	 * reads back as the same kind of object.
	 */
	protected String getBase64ImageData(Object image)
	{
		return image != null
				? image.toString()
				: null;
	}

	protected Object convertBase64StringToImage(String base64Image)
	{
		return base64Image;
	}
}
