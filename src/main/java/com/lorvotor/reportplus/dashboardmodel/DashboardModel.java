/*
 * Holds a dashboard's settings as plain fields plus four lists, and converts them to and from a
 * JSON HashMap. The map constructor first runs the no-argument constructor so the lists exist,
 * then reads each scalar with its default and appends list entries one at a time. Widgets and
 * global variables are built directly from each entry, while data sources and global filters go
 * through factory methods that may return null. toJson writes the same keys back, plus a "_type"
 * tag taken from the object.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A dashboard: its widgets, data sources, global filters and global variables, with the layout
 * and file settings. Round-trips through toJson and the HashMap constructor.
 */
public class DashboardModel implements IJSONSerializable
{
	private String _title;
	public String setTitle(String value) { return _title = value; }
	public String getTitle() { return _title; }

	private String _description;
	public String setDescription(String value) { return _description = value; }
	public String getDescription() { return _description; }

	private String _themeName;
	public String setThemeName(String value) { return _themeName = value; }
	public String getThemeName() { return _themeName; }

	private String _createdWith;
	public String setCreatedWith(String value) { return _createdWith = value; }
	public String getCreatedWith() { return _createdWith; }

	private String _savedWith;
	public String setSavedWith(String value) { return _savedWith = value; }
	public String getSavedWith() { return _savedWith; }

	/**
	 * Read with a default of 0, so a map without FormatVersion loads as format 0.
	 */
	private int _formatVersion;
	public int setFormatVersion(int value) { return _formatVersion = value; }
	public int getFormatVersion() { return _formatVersion; }

	/**
	 * Read with a default of false when UseAutoLayout is absent.
	 */
	private boolean _useAutoLayout;
	public boolean setUseAutoLayout(boolean value) { return _useAutoLayout = value; }
	public boolean getUseAutoLayout() { return _useAutoLayout; }

	/**
	 * A Number rather than an int so that an interval can be unset; it is read by loadOptionalInt
	 * and written by saveOptionalInt, neither of which takes a default.
	 */
	private Number _autoRefreshInterval;
	public Number setAutoRefreshInterval(Number value) { return _autoRefreshInterval = value; }
	public Number getAutoRefreshInterval() { return _autoRefreshInterval; }

	private String _passwordHash;
	public String setPasswordHash(String value) { return _passwordHash = value; }
	public String getPasswordHash() { return _passwordHash; }

	private String _tags;
	public String setTags(String value) { return _tags = value; }
	public String getTags() { return _tags; }

	/**
	 * The map constructor appends to whatever list this holds, so it is filled in place rather
	 * than replaced.
	 */
	private ArrayList<Widget> _widgets;
	public ArrayList<Widget> setWidgets(ArrayList<Widget> value) { return _widgets = value; }
	public ArrayList<Widget> getWidgets() { return _widgets; }

	private ArrayList<BaseDataSource> _dataSources;
	public ArrayList<BaseDataSource> setDataSources(ArrayList<BaseDataSource> value) { return _dataSources = value; }
	public ArrayList<BaseDataSource> getDataSources() { return _dataSources; }

	private ArrayList<GlobalFilter> _globalFilters;
	public ArrayList<GlobalFilter> setGlobalFilters(ArrayList<GlobalFilter> value) { return _globalFilters = value; }
	public ArrayList<GlobalFilter> getGlobalFilters() { return _globalFilters; }

	private ArrayList<GlobalVariable> _globalVariables;
	public ArrayList<GlobalVariable> setGlobalVariables(ArrayList<GlobalVariable> value) { return _globalVariables = value; }
	public ArrayList<GlobalVariable> getGlobalVariables() { return _globalVariables; }

	/**
	 * The four lists start empty, so readers and builders can add to them at once.
	 */
	public DashboardModel()
	{
		setWidgets(new ArrayList<Widget>());
		setDataSources(new ArrayList<BaseDataSource>());
		setGlobalFilters(new ArrayList<GlobalFilter>());
		setGlobalVariables(new ArrayList<GlobalVariable>());
	}

	/**
	 * Data sources and global filters whose "_type" their fromJson does not know are dropped.
	 */
	public DashboardModel(HashMap json)
	{
		// this() must run first: the empty lists it creates are the ones the loops below append
		// to.
		this();
		setTitle(JsonUtility.loadString(json, "Title"));
		setDescription(JsonUtility.loadString(json, "Description"));
		setThemeName(JsonUtility.loadString(json, "ThemeName"));
		setCreatedWith(JsonUtility.loadString(json, "CreatedWith"));
		setSavedWith(JsonUtility.loadString(json, "SavedWith"));
		setFormatVersion(JsonUtility.loadInt(json, "FormatVersion", 0));
		setUseAutoLayout(JsonUtility.loadBool(json, "UseAutoLayout", false));
		setAutoRefreshInterval(JsonUtility.loadOptionalInt(json, "AutoRefreshInterval"));
		setPasswordHash(JsonUtility.loadString(json, "PasswordHash"));
		setTags(JsonUtility.loadString(json, "Tags"));
		// Each list key is optional; when it is absent the list stays empty, and when present its
		// entries are appended in stored order.
		if (JsonUtility.containsKey(json, "Widgets"))
		{
			ArrayList list = NativeDataLayerUtility.getJsonList(json, "Widgets");
			for (int i = 0; i < list.size(); i++)
				getWidgets().add(new Widget(NativeDataLayerUtility.getJsonObject(list.get(i))));
		}
		if (JsonUtility.containsKey(json, "DataSources"))
		{
			ArrayList list = NativeDataLayerUtility.getJsonList(json, "DataSources");
			for (int i = 0; i < list.size(); i++)
			{
				// Skipping null keeps the remaining sources in their relative order but shifts
				// their indexes, so three stored sources with an unrecognised middle one load as a
				// list of two.
				BaseDataSource dataSource = BaseDataSource.fromJson(NativeDataLayerUtility.getJsonObject(list.get(i)));
				if (dataSource != null)
					getDataSources().add(dataSource);
			}
		}
		if (JsonUtility.containsKey(json, "GlobalFilters"))
		{
			ArrayList list = NativeDataLayerUtility.getJsonList(json, "GlobalFilters");
			for (int i = 0; i < list.size(); i++)
			{
				// Same rule as for data sources: a null filter is left out and later filters move
				// up one place.
				GlobalFilter filter = GlobalFilter.fromJson(NativeDataLayerUtility.getJsonObject(list.get(i)));
				if (filter != null)
					getGlobalFilters().add(filter);
			}
		}
		if (JsonUtility.containsKey(json, "GlobalVariables"))
		{
			ArrayList list = NativeDataLayerUtility.getJsonList(json, "GlobalVariables");
			// Unlike the two lists above, the result of GlobalVariable.fromJson is added without a
			// null check.
			for (int i = 0; i < list.size(); i++)
				getGlobalVariables().add(GlobalVariable.fromJson(NativeDataLayerUtility.getJsonObject(list.get(i))));
		}
	}

	/**
	 * Calls a saver for every field without any condition, so which keys appear for null strings
	 * or empty lists depends on JsonUtility.
	 */
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		// The map constructor never reads "_type" back; it is written only for readers that
		// dispatch on it.
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveObject(json, "Title", getTitle());
		JsonUtility.saveObject(json, "Description", getDescription());
		JsonUtility.saveObject(json, "ThemeName", getThemeName());
		JsonUtility.saveObject(json, "CreatedWith", getCreatedWith());
		JsonUtility.saveObject(json, "SavedWith", getSavedWith());
		JsonUtility.saveInt(json, "FormatVersion", getFormatVersion());
		JsonUtility.saveBool(json, "UseAutoLayout", getUseAutoLayout());
		// Paired with loadOptionalInt in the map constructor, so an interval written here is read
		// back through the same optional path.
		JsonUtility.saveOptionalInt(json, "AutoRefreshInterval", getAutoRefreshInterval());
		JsonUtility.saveObject(json, "PasswordHash", getPasswordHash());
		JsonUtility.saveObject(json, "Tags", getTags());
		// These four keys match the ones the map constructor checks, so a saved dashboard reloads
		// its lists.
		JsonUtility.saveContainer(json, "Widgets", getWidgets());
		JsonUtility.saveContainer(json, "DataSources", getDataSources());
		JsonUtility.saveContainer(json, "GlobalFilters", getGlobalFilters());
		JsonUtility.saveContainer(json, "GlobalVariables", getGlobalVariables());
		return json;
	}
}
