/*
 * Holds what one dashboard archive read produces: the dashboard model, an optional thumbnail
 * layout and the target location for attached files. The deserializer fills it and hands it to the
 * success callback.
 */
package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.reportplus.dashboardmodel.DashboardLayoutDescription;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;

public class DashboardFileContents
{
    private DashboardModel _dashboard;
    /**
     * Each setter returns the value it stored, not this object, so calls cannot be chained
     * builder-style.
     */
    public DashboardModel setDashboard(DashboardModel value) { return _dashboard = value; }
    public DashboardModel getDashboard() { return _dashboard; }
    
    private String _attachedFilesLocation;
    public String setAttachedFilesLocation(String value) { return _attachedFilesLocation = value; }
    public String getAttachedFilesLocation() { return _attachedFilesLocation; }

    private java.util.ArrayList<String> _attachedFiles;
    public java.util.ArrayList<String> setAttachedFiles(java.util.ArrayList<String> value) { return _attachedFiles = value; }
    public java.util.ArrayList<String> getAttachedFiles() { return _attachedFiles; }

    private DashboardLayoutDescription _thumbnail;
    public DashboardLayoutDescription setThumbnail(DashboardLayoutDescription value) { return _thumbnail = value; }
    public DashboardLayoutDescription getThumbnail() { return _thumbnail; }

}
