/*
 * Complex type with no behaviour of its own; everything comes from the base type.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public class ODataComplexType
    extends ODataBaseType
    {
        public ODataComplexType(String theNamespace, String name)
        {
            super(theNamespace, name);
        }
        
    }
