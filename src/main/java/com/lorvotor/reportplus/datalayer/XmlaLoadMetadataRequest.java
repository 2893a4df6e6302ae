/*
 * Carries the inputs for an XMLA metadata load: the data source and item, whether to bypass the
 * cache, and the dimension elements and measures the caller requires. The three fields here are
 * set once in the constructor; their setters are private, so the request cannot be changed
 * afterwards.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo;

import java.util.ArrayList;

public class XmlaLoadMetadataRequest extends BaseXmlaEditorRequest
{

    private boolean _skipCache;
    private boolean setSkipCache(boolean value)
    {
        this._skipCache = value;
        return value;
    }

    public boolean getSkipCache()
    {
        return this._skipCache;
    }


    private ArrayList<String> _requiredDimensionElements;
    private ArrayList<String> setRequiredDimensionElements(ArrayList<String> value)
    {
        this._requiredDimensionElements = value;
        return value;
    }

    public ArrayList<String> getRequiredDimensionElements()
    {
        return this._requiredDimensionElements;
    }


    private ArrayList<String> _requiredMeasures;
    private ArrayList<String> setRequiredMeasures(ArrayList<String> value)
    {
        this._requiredMeasures = value;
        return value;
    }

    public ArrayList<String> getRequiredMeasures()
    {
        return this._requiredMeasures;
    }

 

 
    public XmlaLoadMetadataRequest(BaseDataSource ds, BaseDataSourceItem dsItem, boolean skipCache, ArrayList<String> requiredDimensionElements, ArrayList<String> requiredMeasures)

    {

        // The schema-update value passed up comes from XmlaCubeInfo.dummyCubeInfo, not from a cube
        // of this data source.
        super(ds, dsItem, XmlaCubeInfo.dummyCubeInfo.getLastSchemaUpdate());


        this.setSkipCache(skipCache);
        // The lists are kept as the given references, so later changes made by the caller show
        // through the getters.
        this.setRequiredDimensionElements(requiredDimensionElements);
        this.setRequiredMeasures(requiredMeasures);
    }

}
