/*
 * Base for filters that write themselves as XML under an element name chosen by the caller,
 * defaulting to Filter.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.SalesForceMarketingCloudXmlBuilder;

abstract class SalesForceMarketingCloudFilter
{
    public abstract void buildXml(SalesForceMarketingCloudXmlBuilder xml, String elementName);

    public void buildXml(SalesForceMarketingCloudXmlBuilder xml)
    {
        this.buildXml(xml, "Filter");
    }
}
