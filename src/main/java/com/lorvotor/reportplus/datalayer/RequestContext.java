/*
 * Carries the data sources and user environment (time zone and language) that go with a data
 * request, plus a progress monitor and execution information that stay local. toJson writes a
 * "_type" tag along with the data sources, time zone and language. The static fromJson reads that
 * tag to choose between a DashboardContext, a WidgetContext and a plain RequestContext. The
 * progress monitor and execution info are never serialized. A context built from JSON gets a fresh
 * RequestExecutionInformation and no monitor.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestContext extends BaseRequestContext
{
    public ArrayList<BaseDataSource> setDataSources(ArrayList<BaseDataSource> value)
    {
        _dataSources = value;
        return value;
    }

    public ArrayList<BaseDataSource> getDataSources()
    {
        return _dataSources;
    }

    private ArrayList<BaseDataSource> _dataSources;

    public IProgressMonitor setProgressMonitor(IProgressMonitor value)
    {
        _progressMonitor = value;
        return value;
    }

    public IProgressMonitor getProgressMonitor()
    {
        return _progressMonitor;
    }

    private IProgressMonitor _progressMonitor;

    public RequestExecutionInformation setExecutionInfo(RequestExecutionInformation value)
    {
        _executionInfo = value;
        return value;
    }

    public RequestExecutionInformation getExecutionInfo()
    {
        return _executionInfo;
    }

    private RequestExecutionInformation _executionInfo;

    public String setUserTimeZone(String value)
    {
        _userTimeZone = value;
        return value;
    }

    public String getUserTimeZone()
    {
        return _userTimeZone;
    }

    private String _userTimeZone;

    public String setUserLanguage(String value)
    {
        _userLanguage = value;
        return value;
    }

    public String getUserLanguage()
    {
        return _userLanguage;
    }

    private String _userLanguage;

    /**
     * Delegates with a new, empty, mutable data source list.
     */
    public RequestContext()
    {
        this(new ArrayList<BaseDataSource>());
    }

    /**
     * Besides storing the list, it creates a fresh execution info and fills the time zone and
     * language from NativeDataLayerUtility.
     */
    public RequestContext(ArrayList<BaseDataSource> dsList)
    {
        setDataSources(dsList);
        setExecutionInfo(new RequestExecutionInformation());
        setUserTimeZone(NativeDataLayerUtility.getCurrentTimeZone());
        setUserLanguage(NativeDataLayerUtility.getUserLanguage());
    }

    /**
     * Entries for which BaseDataSource.fromJson returns null are dropped, so the list can be
     * shorter than the JSON array. A missing UserTimeZone or UserLanguage key leaves that field
     * null instead of reading the environment as the list constructor does.
     */
    public RequestContext(HashMap json)
    {
        setDataSources(new ArrayList<BaseDataSource>());

        if(JsonUtility.containsKey(json, "DataSources"))
        {
            ArrayList jsonDataSources = NativeDataLayerUtility.getJsonList(json, "DataSources");
            int jsonListSize = jsonDataSources.size();
            for(int i = 0;i < jsonListSize;i++)
            {
                BaseDataSource baseDataSourceInstance = BaseDataSource.fromJson(NativeDataLayerUtility.getJsonObject(jsonDataSources.get(i)));
                if(baseDataSourceInstance != null)
                    getDataSources().add(baseDataSourceInstance);
            }
        }

        setExecutionInfo(new RequestExecutionInformation());

        if(JsonUtility.containsKey(json, "UserTimeZone"))
            setUserTimeZone(JsonUtility.loadString(json, "UserTimeZone"));

        if(JsonUtility.containsKey(json, "UserLanguage"))
            setUserLanguage(JsonUtility.loadString(json, "UserLanguage"));
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();
        String instanceType = JsonUtility.getClassTypeName(this);
        JsonUtility.saveObject(json, "_type", instanceType);
        JsonUtility.saveContainer(json, "DataSources", getDataSources());

        JsonUtility.saveObject(json, "UserTimeZone", getUserTimeZone());
        JsonUtility.saveObject(json, "UserLanguage", getUserLanguage());
        return json;
    }

    /**
     * Dispatches on the "_type" string and passes the whole map to the chosen constructor; any
     * value other than the three listed yields null.
     */
    public static RequestContext fromJson(HashMap json)
    {
        String instanceType = (String)json.get("_type");
        if (instanceType.equals("DashboardContextType"))
            return new DashboardContext(json);
        if (instanceType.equals("RequestContextType"))
            return new RequestContext(json);
        if (instanceType.equals("WidgetContextType"))
            return new WidgetContext(json);
        return null;
    }
}
