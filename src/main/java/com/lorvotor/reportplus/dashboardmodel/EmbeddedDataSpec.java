package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.DataTableResult;
import com.lorvotor.reportplus.datalayer.IDataTableResult;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/**
 * Embedded Data Spec
 * Defines a embedded data spec
 */
public class EmbeddedDataSpec extends DataSpec implements IDashboardModelObject {
	/**
	 * returns whether the spec supports the numeric aggregation
	 * @return returns whether the spec supports the numeric aggregation
	 */
	public boolean getSupportsNumericAggregation() {
		// Embedded specs carry precomputed data, so every capability flag here is false.
		return false;
	}

	/**
	 * Indicates a whether filters can be added to this type of data source
	 * @return Indicates a whether filters can be added to this type of data source
	 */
	public boolean getSupportsDataFilters() {
		return false;
	}

	/**
	 * returns whether the spec supports the  date aggregation
	 * @return returns whether the spec supports the  date aggregation
	 */
	public boolean getSupportsDateAggregation() {
		return false;
	}

	/**
	 * returns whether the spec is tabular
	 * @return returns whether the spec is tabular
	 */
	public boolean getIsTabular() {
		return false;
	}

	/**
	 * returns whether the spec is XMLA
	 * @return returns whether the spec is XMLA
	 */
	public boolean getIsXmla() {
		return false;
	}

	private boolean _isResource;

	/**
	 * Only fromResource and the copy constructor set this flag. toJson does not write it, and the
	 * JSON constructor does not read it back.
	 */
	private boolean setIsResource(boolean value) {
		_isResource = value;
		return value;
	}

	public boolean getIsResource() {
		return _isResource;
	}

	@Override
	public HashMap toJson() {
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "Data", getData());
		JsonUtility.saveObject(json, "WidgetId", getWidgetId());
		JsonUtility.saveObject(json, "Error", getError());
		JsonUtility.saveObject(json, "Visualization", getVisualization());
		JsonUtility.saveObject(json, "Resource", getResource());
		JsonUtility.saveObject(json, "Bindings", getBindings());
		return json;
	}
	/**
	 * Initializes a new instance of the EmbeddedDataSpec JS object.
	 */

	public EmbeddedDataSpec() {
		super();
	}

	/**
	 * Initializes a new instance of the EmbeddedDataSpec JS object.
	 *
	 * @param other the other data spec
	 */

	public EmbeddedDataSpec(DataSpec other) {
		super(other);
		if (other instanceof EmbeddedDataSpec) {
			EmbeddedDataSpec o = (EmbeddedDataSpec) other;
			setData(o.getData());
			setWidgetId(o.getWidgetId());
			setError(o.getError());
			setVisualization(o.getVisualization());
			setResource(o.getResource());
			setIsResource(o.getIsResource());
		}
	}

	/**
	 * Initializes a new instance of the EmbeddedDataSpec JS object.
	 *
	 * @param json the json for initialization
	 */

	public EmbeddedDataSpec(HashMap json) {
		super(json);
		// Data and Resource are read without a containsKey check, unlike the optional keys in the
		// other specs.
		setData(NativeDataLayerUtility.getJsonObject(json.get("Data")));
		setWidgetId(JsonUtility.loadString(json, "WidgetId"));
		setError(JsonUtility.loadString(json, "Error"));
		setVisualization(JsonUtility.loadString(json, "Visualization"));
		setResource(NativeDataLayerUtility.getJsonObject(json.get("Resource")));
	}

	private HashMap _data;

	/**
	 * the data object
	 *
	 * @param value the data object
	 * @return the data object
	 */
	public HashMap setData(HashMap value) {
		_data = value;
		return value;
	}

	/**
	 * the data object
	 *
	 * @return the data object
	 */
	public HashMap getData() {
		return _data;
	}

	private String _widgetId;

	/**
	 * the id of the widget
	 *
	 * @param value the id of the widget
	 * @return the id of the widget
	 */
	public String setWidgetId(String value) {
		_widgetId = value;
		return value;
	}

	/**
	 * the id of the widget
	 *
	 * @return the id of the widget
	 */
	public String getWidgetId() {
		return _widgetId;
	}

	private String _error;

	/**
	 * the error messages
	 *
	 * @param value the error messages
	 * @return the error messages
	 */
	public String setError(String value) {
		_error = value;
		return value;
	}

	/**
	 * the error messages
	 *
	 * @return the error messages
	 */
	public String getError() {
		return _error;
	}

	private String _visualization;

	/**
	 * the data visualization spec
	 *
	 * @param value the data visualization spec
	 * @return the data visualization spec
	 */
	public String setVisualization(String value) {
		_visualization = value;
		return value;
	}

	/**
	 * the data visualization spec
	 *
	 * @return the data visualization spec
	 */
	public String getVisualization() {
		return _visualization;
	}

	private HashMap _resource;

	/**
	 * the visual resource
	 *
	 * @param value the visual resource
	 * @return the visual resource
	 */
	public HashMap setResource(HashMap value) {
		_resource = value;
		return value;
	}

	/**
	 * the visual resource
	 *
	 * @return the visual resource
	 */
	public HashMap getResource() {
		return _resource;
	}

	/**
	 * Creates new embedded data spec from data table result
	 *
	 * @param data   the data table result
	 * @param widget related widget
	 * @return new embedded data spec from data table result
	 */

	public static EmbeddedDataSpec fromData(IDataTableResult data, Widget widget) {
		EmbeddedDataSpec s = new EmbeddedDataSpec();
		// A null result gives null Data instead of an empty object. The widget must be non-null,
		// since its id is read directly.
		s.setData(data != null ? data.toJson() : null);
		s.setWidgetId(widget.getId());
		s.setVisualization(JsonUtility.getClassTypeName(widget.getVisualizationDataSpec()));
		s.setBindings(widget.getDataSpec().getBindings());
		return s;
	}

	/**
	 * Creates new embedded data spec from a resource
	 *
	 * @param base64   base64 encoded content
	 * @param resource content metadata
	 * @param widget   related widget
	 * @return new embedded data spec from the resource
	 */

	public static EmbeddedDataSpec fromResource(String base64, HashMap resource, Widget widget) {
		HashMap json = new HashMap();
		// "_contentType" is tried first. "ContentType" is used only when the first is null or
		// empty.
		String contentType = JsonUtility.loadString(resource, "_contentType");
		if (contentType == null || contentType.equals(""))
			contentType = JsonUtility.loadString(resource, "ContentType");
		// This builds a data URI. For content type image/png and base64 AAAA, it gives
		// "data:image/png;base64, AAAA", with a space after the comma. If both keys are missing,
		// Java writes the text null as the type.
		JsonUtility.saveJsonObject(json, "content", "data:" + contentType + ";base64, " + base64);
		EmbeddedDataSpec s = new EmbeddedDataSpec();
		s.setData(json);
		s.setWidgetId(widget.getId());
		s.setResource(resource);
		s.setVisualization(JsonUtility.getClassTypeName(widget.getVisualizationDataSpec()));
		s.setIsResource(true);
		return s;
	}

	/**
	 * Creates new embedded data spec from error
	 *
	 * @param error  the error
	 * @param widget related widget
	 * @return new embedded data spec from error
	 */

	public static EmbeddedDataSpec fromError(String error, Widget widget) {
		// An error spec carries only the message and widget id. Data, visualization and resource
		// stay null.
		EmbeddedDataSpec s = new EmbeddedDataSpec();
		s.setError(error);
		s.setWidgetId(widget.getId());
		return s;
	}

	/**
	 * the data table result
	 *
	 * @return the data table result
	 */
	public DataTableResult getTableResult() {
		// Each call wraps the current data in a new DataTableResult.
		return new DataTableResult(getData());
	}

	/**
	 * Creates new instance of the embedded data spec
	 *
	 * @return new instance of the embedded data spec
	 */
	@Override
	public Object clone() {
		return new EmbeddedDataSpec(this);
	}
}
