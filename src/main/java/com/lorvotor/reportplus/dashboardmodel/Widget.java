/*
 * Models one dashboard widget: its title and description flags, its data spec, visualization
 * settings and visualization data spec, its actions, its post-transformations and its AI settings,
 * on top of the id and spans kept by BaseWidget. A widget is built in one of three ways: empty, as
 * a deep copy of another widget, or from a JSON map; toJson writes back the same keys the map
 * constructor reads. The data spec and the visualization data spec have to stay linked through
 * DashboardModelUtils.setTabularFields. So the copy constructor, the map constructor (unless told
 * to skip) and every update method re-run that link after the specs change. The query helpers pass
 * calls through to the data spec and check its concrete type first.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataTableResult;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class Widget extends BaseWidget implements IDashboardModelObject
{
	private boolean _isTitleVisible;
	private String _title;
	private String _description;
	/**
	 * Boxed so it can hold null, unlike the primitive title flag; it is read and written with the
	 * optional-bool JSON helpers.
	 */
	private Boolean _isFilterVisible;
	private DataSpec _dataSpec;
	private VisualizationSettings _visualizationSettings;
	private VisualizationDataSpec _visualizationDataSpec;
	private ActionsModel _actionsModel;
	private String _metadataId;
	private String _customBackgroundColor;
	/**
	 * Never null after any constructor here, since each one installs a list; only
	 * setPostTransformations can replace it.
	 */
	private ArrayList<PostTransformation> _postTransformations;
	private VisualizationAI _visualizationAI;
	
	
	/**
	 * Like every setter in this class, returns the value it stored.
	 */
	public boolean setIsTitleVisible(boolean value)
	{
		_isTitleVisible = value;
		return value;
	}
	
	public boolean getIsTitleVisible()
	{
		return _isTitleVisible;
	}
	
	public String setTitle(String value)
	{
		_title = value;
		return value;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public String setDescription(String value)
	{
		_description = value;
		return value;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public Boolean setIsFilterVisible(Boolean value)
	{
		_isFilterVisible = value;
		return value;
	}
	
	public Boolean getIsFilterVisible()
	{
		return _isFilterVisible;
	}
	
	public DataSpec setDataSpec(DataSpec value)
	{
		_dataSpec = value;
		return value;
	}
	
	public DataSpec getDataSpec()
	{
		return _dataSpec;
	}
	
	public VisualizationSettings setVisualizationSettings(VisualizationSettings value)
	{
		_visualizationSettings = value;
		return value;
	}
	
	public VisualizationSettings getVisualizationSettings()
	{
		return _visualizationSettings;
	}
	
	public VisualizationDataSpec setVisualizationDataSpec(VisualizationDataSpec value)
	{
		_visualizationDataSpec = value;
		return value;
	}
	
	public VisualizationDataSpec getVisualizationDataSpec()
	{
		return _visualizationDataSpec;
	}
	
	public ActionsModel setActionsModel(ActionsModel value)
	{
		_actionsModel = value;
		return value;
	}
	
	public ActionsModel getActionsModel()
	{
		return _actionsModel;
	}
	
	public String setMetadataId(String value)
	{
		_metadataId = value;
		return value;
	}
	
	public String getMetadataId()
	{
		return _metadataId;
	}
	
	public String setCustomBackgroundColor(String value)
	{
		_customBackgroundColor = value;
		return value;
	}
	
	public String getCustomBackgroundColor()
	{
		return _customBackgroundColor;
	}
	
	public ArrayList<PostTransformation> setPostTransformations(ArrayList<PostTransformation> value)
	{
		_postTransformations = value;
		return value;
	}
	
	public ArrayList<PostTransformation> getPostTransformations()
	{
		return _postTransformations;
	}
	
	public VisualizationAI setVisualizationAI(VisualizationAI value)
	{
		_visualizationAI = value;
		return value;
	}
	
	public VisualizationAI getVisualizationAI()
	{
		return _visualizationAI;
	}
	
	/**
	 * The specs, settings and actions stay null here; only the post-transformation list and the AI
	 * object are created, so toJson and list appends work on a fresh widget.
	 */
	public Widget()
	{
		this.setPostTransformations(new ArrayList<PostTransformation>());
		setVisualizationAI(new VisualizationAI());
	}
	
	/**
	 * Deep copy: strings and flags are copied as they are, while each nested model object goes
	 * through CloneUtils and the list through CloneListUtils into a new ArrayList. The copy
	 * therefore shares no mutable model objects with the source.
	 */
	public Widget(Widget other)
	{
		super(other);
		this.setIsTitleVisible(other.getIsTitleVisible());
		this.setTitle(other.getTitle());
		this.setDescription(other.getDescription());
		this.setIsFilterVisible(other.getIsFilterVisible());
		this.setDataSpec((DataSpec) CloneUtils.cloneObject(other.getDataSpec()));
		this.setVisualizationSettings((VisualizationSettings) CloneUtils.cloneObject(other.getVisualizationSettings()));
		this.setVisualizationDataSpec((VisualizationDataSpec) CloneUtils.cloneObject(other.getVisualizationDataSpec()));
		this.setActionsModel((ActionsModel) CloneUtils.cloneObject(other.getActionsModel()));
		this.setMetadataId(other.getMetadataId());
		this.setCustomBackgroundColor(other.getCustomBackgroundColor());
		this.setPostTransformations((ArrayList<PostTransformation>)CloneListUtils.cloneList(other.getPostTransformations(), new ArrayList<PostTransformation>()));
		this.setVisualizationAI((VisualizationAI) CloneUtils.cloneObject(other.getVisualizationAI()));
		
		// The cloned specs are new objects, so they are linked to each other again here; otherwise
		// the copy's visualization spec would not be wired to the copy's data spec.
		DashboardModelUtils.setTabularFields(this.getVisualizationDataSpec(), this.getDataSpec());
	}
	
	public Widget(HashMap json)
	{
		this(json, false);
	}
	
	/**
	 * skipWiring = true loads both specs but leaves them unlinked and skips wiringComplete, so the
	 * caller has to wire them later.
	 */
	public Widget(HashMap json, boolean skipWiring)
	{
		super(json);
		setIsTitleVisible(com.lorvotor.reportplus.datalayer.JsonUtility.loadBool(json, "IsTitleVisible"));
		setTitle(com.lorvotor.reportplus.datalayer.JsonUtility.loadString(json, "Title"));
		setDescription(com.lorvotor.reportplus.datalayer.JsonUtility.loadString(json, "Description"));
		// Uses the optional loader, so the stored value can be null rather than a default boolean.
		setIsFilterVisible(com.lorvotor.reportplus.datalayer.JsonUtility.loadOptionalBool(json, "IsFilterVisible"));
		// Each nested object below is set only when its key is present; an absent key leaves the
		// field null.
		if (com.lorvotor.reportplus.datalayer.JsonUtility.containsKey(json, "DataSpec"))
		{
			setDataSpec(DataSpec.fromJson(com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.getJsonObject(json.get("DataSpec"))));
		}
		if (com.lorvotor.reportplus.datalayer.JsonUtility.containsKey(json, "VisualizationSettings"))
		{
			setVisualizationSettings(VisualizationSettings.fromJson(com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.getJsonObject(json.get("VisualizationSettings"))));
		}
		if (com.lorvotor.reportplus.datalayer.JsonUtility.containsKey(json, "VisualizationDataSpec"))
		{
			setVisualizationDataSpec(VisualizationDataSpec.fromJson(com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.getJsonObject(json.get("VisualizationDataSpec"))));
		}
		if (com.lorvotor.reportplus.datalayer.JsonUtility.containsKey(json, "ActionsModel"))
		{
			setActionsModel(new ActionsModel(com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.getJsonObject(json.get("ActionsModel"))));
		}
		
		// Wiring comes after both specs are loaded, because setTabularFields needs the data spec
		// and the visualization data spec together.
		if (!skipWiring)
		{
			DashboardModelUtils.setTabularFields(this.getVisualizationDataSpec(), this.getDataSpec());
			// Hierarchy specs get an extra completion call once their tabular fields are set.
			if (this.getVisualizationDataSpec() instanceof HierarchyVisualizationDataSpec) {
			((HierarchyVisualizationDataSpec)this.getVisualizationDataSpec()).wiringComplete();
			}
		}
		
		setMetadataId(com.lorvotor.reportplus.datalayer.JsonUtility.loadString(json, "MetadataId"));
		setCustomBackgroundColor(com.lorvotor.reportplus.datalayer.JsonUtility.loadString(json, "CustomBackgroundColor"));
		// Starts from an empty list, so only entries from this map end up in it.
		this.setPostTransformations(new ArrayList<PostTransformation>());
		
		if (JsonUtility.containsKey(json, "PostTransformations")) {
			ArrayList jsonPostTransformations =  com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.getJsonList(json, "PostTransformations");
			int jsonListSize = jsonPostTransformations.size();
			for (int i = 0; i < jsonListSize; i++) {
				PostTransformation postTransformationInstance = null;
				postTransformationInstance = PostTransformation.fromJson(NativeDataLayerUtility.getJsonObject(jsonPostTransformations.get(i)));
				// Entries whose fromJson returns null are dropped. A JSON list of 3 where one
				// entry yields null gives a list of 2, so positions may not match the source list.
				if (postTransformationInstance != null)  {
					this.getPostTransformations().add(postTransformationInstance);			
				}
			}
		}
		
		// A missing "AI" key still yields a default VisualizationAI, so the field is never null
		// after loading.
		if (JsonUtility.containsKey(json, "AI")) {
			setVisualizationAI(new VisualizationAI( NativeDataLayerUtility.getJsonObject(json.get("AI"))));
		} else {
			setVisualizationAI(new VisualizationAI());
		}
		
		// Surrounding whitespace is removed on load, so toJson writes the trimmed text; null and
		// empty descriptions are left as they are.
		if (!StringHelper.isNullOrEmpty(getDescription())) {
			setDescription(NativeStringUtility.trim(getDescription()));
		}
	}
	
	@Override
	public Object clone()
	{
		// Goes through the copy constructor, so the clone is deep and its specs are re-wired.
		return new Widget(this);
	}
	
	/**
	 * Writes the base Id, RowSpan and ColumnSpan next to this class's fields, using the same keys
	 * the map constructor reads.
	 */
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		com.lorvotor.reportplus.datalayer.JsonUtility.saveObject(json, "_type", com.lorvotor.reportplus.datalayer.JsonUtility.getClassTypeName(this));
		com.lorvotor.reportplus.datalayer.JsonUtility.saveObject(json, "Id", this.getId());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveInt(json, "RowSpan", this.getRowSpan());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveInt(json, "ColumnSpan", this.getColumnSpan());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveBool(json, "IsTitleVisible", this.getIsTitleVisible());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveObject(json, "Title", this.getTitle());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveObject(json, "Description", this.getDescription());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveOptionalBool(json, "IsFilterVisible", getIsFilterVisible());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveJsonObject(json, "DataSpec", this.getDataSpec());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveJsonObject(json, "VisualizationSettings", this.getVisualizationSettings());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveJsonObject(json, "VisualizationDataSpec", this.getVisualizationDataSpec());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveJsonObject(json, "ActionsModel", this.getActionsModel());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveObject(json, "MetadataId", this.getMetadataId());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveObject(json, "CustomBackgroundColor", this.getCustomBackgroundColor());
		com.lorvotor.reportplus.datalayer.JsonUtility.saveContainer(json, "PostTransformations", this.getPostTransformations());
		// "AI" is written only when an AI object exists and its shouldSerialize returns true, so a
		// default AI object adds no key.
		if (this.getVisualizationAI() != null && this.getVisualizationAI().shouldSerialize()) {
			com.lorvotor.reportplus.datalayer.JsonUtility.saveJsonObject(json, "AI", this.getVisualizationAI());
		}
		return json;
	}
	
	/**
	 * Goes straight through getDataSpec().getBindings() with no null check, so a data spec with
	 * bindings must be set; getDashboardBindings is the variant that returns null instead.
	 */
	public Binding getBindingByParameterName(String parameterName)
	{
	    return this.getDataSpec().getBindings().getBindingByParameterName(parameterName);
	}
	
	public Binding getBindingByFilterId(String filterId)
	{
	    return this.getDataSpec().getBindings().getBindingByFilterId(filterId);
	}
	
	/**
	 * Text box widgets never export. With export parameters present, export is allowed only when
	 * there is no resource and no error text. For example, resource null with error "" gives true,
	 * and error "timeout" gives false. With no export parameters, the result is true.
	 */
	public boolean getSupportsExportToExcelOrCsv()
	{
		if (this.getDataSpec() instanceof TextBoxDataSpec) return false;
		
		if (ExportParams.hasExportParams(this.getDataSpec()))
		{
			ExportParams exportParams = this.getDataSpec().getDataSourceItem().getExportParameters();
			return exportParams.getResource() == null && (exportParams.getError() == null || exportParams.getError().length() == 0);
		}
		return true;
	}
	
	/**
	 * Returns null unless the data spec carries export parameters; in that case it returns the
	 * table from the data that ExportParams fetches for that spec.
	 */
	public IDataTable getEmbeddedDataTable()
	{
		IDataTable table = null;
		if (ExportParams.hasExportParams(this.getDataSpec()))
		{
			DataTableResult result = ExportParams.getData(this.getDataSpec());
			table = result.getTable();
		}
		return table;
	}
	
	public boolean getIsExternalReference()
	{
		// True when the widget id ends in "_w", for example "sales_w".
		return NativeStringUtility.endsWith(this.getId(), "_w");
	}
	
	@Override
	public DataSpecBindings getDashboardBindings()
	{
		// Null when there is no data spec, so callers can test for bindings without checking the
		// spec first.
		if (this.getDataSpec() == null)
		{
			return null;
		}
		else
		{
			return this.getDataSpec().getBindings();
		}
	} 
	
	/**
	 * Only tabular data specs hold these quick filters; any other spec type, or no spec, gives
	 * null.
	 */
	public QuickFilter getQuickFilter(String fieldName)
	{
		if (this.getDataSpec() != null)
		{
			if (this.getDataSpec() instanceof TabularDataSpec)
			{
				return ((TabularDataSpec)this.getDataSpec()).getQuickFilter(fieldName);
			}
		}
		return null;
	}
	
	/**
	 * Same pattern as getQuickFilter, but only for XMLA data specs.
	 */
	public XmlaDimensionElement getXmlaQuickFilter(String filterId)
	{
		if (this.getDataSpec() != null)
		{
			if (this.getDataSpec() instanceof XmlaDataSpec)
			{
				return ((XmlaDataSpec)this.getDataSpec()).getXmlaQuickFilter(filterId);
			}
		}
		return null;
	}
	
	public XmlaDataSpec getXmlaDataSpec() {
		// instanceof is false for null, so a widget with no data spec also returns null.
		if (this.getDataSpec() instanceof XmlaDataSpec)
		{
			return (XmlaDataSpec)this.getDataSpec();
		} else {
			return null;
		}
	}
	
	/**
	 * Use these update methods instead of the plain setters when changing specs, because only
	 * these re-link the visualization data spec to the data spec.
	 */
	public void updateDataSpec(DataSpec dataSpec) {
		this.setDataSpec(dataSpec);
		this.setTabularFields();
	}
	
	public void updateVisualizationDataSpec(VisualizationDataSpec vizDataSpec) {
		this.setVisualizationDataSpec(vizDataSpec);
		this.setTabularFields();
	}
	
	/**
	 * Sets both specs before linking, so the link is built once from the new pair and never from
	 * one new and one old spec.
	 */
	public void updateSpecs(DataSpec dataSpec, VisualizationDataSpec vizDataSpec) {
		this.setDataSpec(dataSpec);
		this.setVisualizationDataSpec(vizDataSpec);
		this.setTabularFields();
	}
	
	private void setTabularFields() {
		DashboardModelUtils.setTabularFields(this.getVisualizationDataSpec(), this.getDataSpec());
	}
}
