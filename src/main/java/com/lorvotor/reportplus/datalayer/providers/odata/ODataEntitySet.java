/*
 * Names an entity set and keeps its entity type as a plain type-name string, not a resolved type
 * object.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public class ODataEntitySet
    extends ODataQualifiedElement
    {
        private String _entityType;
        
        private String setEntityType(String value) {return this._entityType = value;}
        public String getEntityType() { return _entityType; }
        
        public ODataEntitySet(String theNamespace, String name, String entityType) 
        {
            super(theNamespace, name);
            setEntityType(entityType);
        }
    }
