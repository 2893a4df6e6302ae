/*
 * Writes two filters joined by a logical operator as one complex filter element: left operand,
 * LogicalOperator, then right operand, with each operand writing itself, so complex filters can
 * nest inside one another.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.SalesForceMarketingCloudXmlBuilder;

class SalesForceMarketingCloudComplexFilter extends SalesForceMarketingCloudFilter
{
    private SalesForceMarketingCloudFilter _leftOperand;
    private SalesForceMarketingCloudFilter _rightOperand;

    private String _logicalOperator;

    public SalesForceMarketingCloudComplexFilter(SalesForceMarketingCloudFilter leftOperand, SalesForceMarketingCloudFilter rightOperand)
    {
        this._leftOperand = leftOperand;
        this._rightOperand = rightOperand;
        // The operator is always AND; no member here changes it.
        this._logicalOperator = "AND";
    }

    /**
     * elementName lets this filter appear as the top-level Filter or as an operand of another
     * complex filter.
     */
    public void buildXml(SalesForceMarketingCloudXmlBuilder xml, String elementName)
    {
        xml.openNode(elementName, "xsi:type=\"ns1:ComplexFilterPart\" xmlns:ns1=\"http://exacttarget.com/wsdl/partnerAPI\"");
    
        this._leftOperand.buildXml(xml, "LeftOperand");
    
        xml.openNode("LogicalOperator").addContent(this._logicalOperator).closeNode("LogicalOperator");
    
        this._rightOperand.buildXml(xml, "RightOperand");
    
        xml.closeNode(elementName);
    }
}
