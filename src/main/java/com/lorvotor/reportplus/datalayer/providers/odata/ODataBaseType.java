/*
 * Describes a structured OData type: its declared properties, its navigation properties, and a
 * link to an optional base type. Lookups and the open-type flag walk up the base-type chain when
 * the current level has no answer. existPropertyPath checks a dotted path one segment at a time.
 * It moves into complex types or navigation targets, which are resolved through the service
 * metadata passed in. The property lists are created empty in the constructor and grow only
 * through the add methods.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.ArrayList;

public class ODataBaseType
    extends ODataQualifiedElement
    {
        /**
         * Holds only the base type's name. Inheritance lookups follow the object stored in
         * _baseType, so the base type takes part in lookups only after setBaseType has been
         * called.
         */
        private String _baseTypeName = null;
        public String setBaseTypeName(String value) {return this._baseTypeName = value;}
        public String getBaseTypeName() { return _baseTypeName; }
        
        /**
         * Parent type in the inheritance chain; null means this type has no base, and lookups stop
         * here.
         */
        private ODataBaseType _baseType = null;
        public ODataBaseType setBaseType(ODataBaseType value) {return this._baseType = value;}
        public ODataBaseType getBaseType() { return _baseType; }
        
        private ArrayList _properties = null;
        private ArrayList setProperties(ArrayList value) {return this._properties = value;}
        public ArrayList getProperties() { return _properties; }
        
        private ArrayList _navigationProperties = null;
        private ArrayList setNavigationProperties(ArrayList value) {return this._navigationProperties = value;}
        public ArrayList getNavigationProperties() { return _navigationProperties; }
        
        /**
         * Flag that callers set to record that properties of an open type have already been
         * inferred; the constructor starts it at false.
         */
        private boolean _openTypePropertiesAlreadyInfered = false;
        public boolean setOpenTypePropertiesAlreadyInfered(boolean value) {return this._openTypePropertiesAlreadyInfered = value;}
        public boolean getOpenTypePropertiesAlreadyInfered() { return _openTypePropertiesAlreadyInfered; }
        
        public ODataBaseType(String theNamespace, String name) 
        {
            super(theNamespace, name);
            
            setOpenTypePropertiesAlreadyInfered(false);
            setProperties(new ArrayList());
            setNavigationProperties(new ArrayList());
        }
        
        public void addProperty(ODataProperty property)
        {
            getProperties().add(property);
        }
        
        /**
         * Scans this type's own properties in insertion order and returns the first exact,
         * case-sensitive name match. Only on a miss does it ask the base type, so a property
         * declared here hides a same-named one on an ancestor. Returns null when no level of the
         * chain has the name.
         */
        public ODataProperty propertyByName(String name)
        {
            for (int i = 0; i < getProperties().size(); i++)
            {
                ODataProperty property = (ODataProperty)getProperties().get(i);
                if (property.getName().equals(name))
                {
                    return property;
                }
            }
            if (getBaseType() != null)
            {
                return getBaseType().propertyByName(name);
            }     
            return null;
        }
        
        public void addNavigationProperty(ODataBaseNavigationProperty property)
        {
            getNavigationProperties().add(property);
        }
        
        /**
         * Same lookup order as propertyByName but over navigation properties: own list first, then
         * the base type, then null.
         */
        public ODataBaseNavigationProperty navigationPropertyByName(String name)
        {
            for (int i = 0; i < getNavigationProperties().size(); i++)
            {
                ODataBaseNavigationProperty property = (ODataBaseNavigationProperty)getNavigationProperties().get(i);
                if (property.getName().equals(name))
                {
                    return property;        
                }
            }
            if (getBaseType() != null)
            {
                return getBaseType().navigationPropertyByName(name);    
            }     
            return null;
        }
        
        private boolean _isOpenType = false;
        public boolean setIsOpenType(boolean value) {return this._isOpenType = value;}
        /**
         * Returns true if this type or any ancestor was marked open. A false value at this level
         * falls through to the base, so a derived type cannot switch off openness inherited from
         * its base.
         */
        public boolean getIsOpenType()
        {
            if (!_isOpenType && getBaseType() != null)
            {
                return getBaseType().getIsOpenType();
            }
            return _isOpenType;
        }
        
        public boolean existPropertyPath(ArrayList path, ODataServiceMetadata metadata)
        {
            return existPropertyPath(path, 0, metadata);
        }
        
        /**
         * Consumes path segments starting at index. Example path ["Address","City"]: Address is a
         * complex-typed property, so its complex type is fetched from metadata and asked about
         * index 1; City is an EDM property at the last index, so the result is true. A path that
         * ends on a complex or navigation property returns false, because the recursive call
         * starts with index equal to the size. Returns false when index is past the end or the
         * name is unknown.
         */
        protected boolean existPropertyPath(ArrayList path, int index, ODataServiceMetadata metadata)
        {
            if (path.size() > index)
            {
                String propName = (String)path.get(index);
                ODataProperty property = propertyByName(propName);
                    if (property != null)
                    {
                        if (property.isEdmType() && path.size() == index + 1)
                        {
                            return true;
                        }
                        // This line is reached for a non-EDM property, and also for an EDM
                        // property that is not the last segment; the outcome then depends on what
                        // metadata returns for the type name.
                        ODataComplexType complexType = metadata.getComplexType(property.getType());
                        if (complexType != null)
                        {
                            return complexType.existPropertyPath(path, index + 1, metadata);
                        }
                    }
                    else
                    {
                        // Navigation properties are tried only when no ordinary property has the
                        // name, so a plain property wins on a name clash.
                        ODataBaseNavigationProperty navProperty = navigationPropertyByName(propName);
                        if (navProperty != null)
                        {
                            ODataEntityType entityType = metadata.getNavigationPropertyToEntityType(navProperty);
                            if (entityType != null)
                            {
                                return entityType.existPropertyPath(path, index + 1, metadata);
                            }
                        }
                    }
            }
            return false;
        }    
    }
