/*
 * Callback that receives the contents decoded from a dashboard archive on success.
 */
package com.lorvotor.reportplus.dashboardmodel.xml;

public interface DataLayerDashboardContentsSuccessBlock
{
    void invoke(DashboardFileContents dashboardFileContents);
}
