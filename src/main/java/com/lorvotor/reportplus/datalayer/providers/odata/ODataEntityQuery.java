/*
 * Describes a requested entity as a tree. Each node has a name, a complex-type flag, the property
 * names selected on it, and child queries for nested entities. Lists start empty in the
 * constructor and only grow through the add methods.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.ArrayList;

public class ODataEntityQuery
    {
    
        private String _name;
        private String setName(String value)  {return this._name = value;}
        public String getName() { return _name; }
        
        private boolean _isComplexType;
        private boolean setIsComplexType(boolean value) {return this._isComplexType = value;}
        public boolean getIsComplexType() { return _isComplexType; }
        
        /**
         * Property names are kept in insertion order and are not checked for duplicates.
         */
        private ArrayList<String> _properties;
        private ArrayList<String> setProperties(ArrayList<String> value) {return this._properties = value;}
        public ArrayList<String> getProperties() { return _properties; }
        
        private ArrayList _childEntities;
        private ArrayList setChildEntities(ArrayList value) { return this._childEntities = value; }
        public ArrayList<ODataEntityQuery> getChildEntities() { return _childEntities; }
        
        public ODataEntityQuery(String name, boolean isComplexType)
        {
            setName(name);
            setIsComplexType(isComplexType);
            setProperties(new ArrayList());
            setChildEntities(new ArrayList());
        }
        
        public void addProperty(String property)
        {
            getProperties().add(property);
        }
    
        public void addChildEntity(ODataEntityQuery entity)
        {
            getChildEntities().add(entity);
        }
        
        /**
         * Linear scan of the direct children only, not grandchildren. It returns the first child
         * whose name equals the argument exactly, or null. Because addChildEntity never rejects
         * duplicates, a later child with the same name is unreachable here.
         */
        public ODataEntityQuery getChildEntityByName(String name)
        {
            for (int i = 0; i < getChildEntities().size(); i++)
            {
                ODataEntityQuery entity = getChildEntities().get(i);
                if (entity.getName().equals(name))
                {
                    return entity;
                }
            }
            return null;
        }
        
    }
