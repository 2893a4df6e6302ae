/*
 * Describes a request to load a page of child nodes under a node path of a data source and
 * resource item. It is built either from values, with start index 0 and at most 500 children, or
 * from a JSON map read through JsonUtility. Both constructors give it a new RequestContext.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;

import java.util.HashMap;

public class LoadJSONNodesRequest implements IJSONDeserializable{

        private RequestContext _context;
        public RequestContext setContext(RequestContext value){ _context = value; return value; }
        public RequestContext getContext(){ return _context; }
        private String _nodePath;
        public String setNodePath(String value){ _nodePath = value; return value; }
        public String getNodePath(){ return _nodePath; }
        private BaseDataSource _dataSource;
        public BaseDataSource setDataSource(BaseDataSource value){ _dataSource = value; return value; }
        public BaseDataSource getDataSource(){ return _dataSource; }
        private BaseDataSourceItem _resourceItem;
    /**
     * Only the constructors set the resource item, since its setter is private.
     */
    private BaseDataSourceItem setResourceItem(BaseDataSourceItem value){ _resourceItem = value; return value; }
    public BaseDataSourceItem getResourceItem(){ return _resourceItem; }
        private int _startChildIndex;
        public int setStartChildIndex(int value){ _startChildIndex = value; return value; }
        public int getStartChildIndex(){ return _startChildIndex; }
        private int _maxChildsToLoad;
        public int setMaxChildsToLoad(int value){ _maxChildsToLoad = value; return value; }
        public int getMaxChildsToLoad(){ return _maxChildsToLoad; }
    public LoadJSONNodesRequest(String nodePath, BaseDataSource dataSource, BaseDataSourceItem resourceItem){

        setNodePath(nodePath);
        setDataSource(dataSource);
        setResourceItem(resourceItem);
        setStartChildIndex(0);
        setMaxChildsToLoad(500);
        setContext( new RequestContext());

    }
    public LoadJSONNodesRequest(HashMap json){

        String ds_key;
        // A missing dataSource or resourceItem key leaves that field null.
        if(json.containsKey(ds_key = "dataSource")){
            
            HashMap dsJson = NativeDataLayerUtility.getJsonObject(json.get(ds_key));
            setDataSource(BaseDataSource.fromJson(dsJson));
            
        }
        String dsi_key;
        if(json.containsKey(dsi_key = "resourceItem")){
            
            setResourceItem(BaseDataSourceItem.fromJson(NativeDataLayerUtility.getJsonObject(json.get(dsi_key))));
            
        }
        setNodePath(JsonUtility.loadString(json,"nodePath"));
        int startChildIndex = JsonUtility.loadInt(json,"startChildIndex");
        // loadInt gives 0 for a missing key, and negative values are raised to 0 as well.
        setStartChildIndex( startChildIndex > 0 ? startChildIndex : 0);

        int maxChildNodesToLoad = JsonUtility.loadInt(json,"maxChildsToLoad");
        // Missing, zero or negative values fall back to 500; for example -5 gives 500 and 20 stays
        // 20.
        setMaxChildsToLoad( maxChildNodesToLoad > 0 ? maxChildNodesToLoad : 500);
        // The context is never read from JSON, so each deserialized request starts with a fresh
        // one.
        setContext( new RequestContext());
        

    }


}
