/*
 * Groups a service's entity sets and function imports under one qualified name. The metadata
 * reference is kept so that getFunctionImport can parse qualified name strings. The flag records
 * whether this container is the default one.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.ArrayList;

public class ODataEntityContainer
    extends ODataQualifiedElement
    {
        private ArrayList _entitySets;
        private ArrayList _functionImports;
        private ODataServiceMetadata _metadata;
        
        /**
         * Set only through the constructor, because its setter is private.
         */
        private boolean _isDefautEntityContainer;
        private boolean setIsDefautEntityContainer(boolean value){return this._isDefautEntityContainer = value;}
        public boolean getIsDefautEntityContainer() { return _isDefautEntityContainer; }
        
        public ODataEntityContainer(String theNamespace, String name, boolean isDefaultEntityContainer, ODataServiceMetadata metadata) 
        {
            super(theNamespace, name);
            setIsDefautEntityContainer(isDefaultEntityContainer);
            _entitySets = new ArrayList();
            _functionImports = new ArrayList();
            _metadata = metadata;
            
        }
        
        public void addEntitySet(ODataEntitySet entitySet)
        {
            _entitySets.add(entitySet);
        }
        
        public void addFunctionImport(ODataFunctionImport functionImport)
        {
            _functionImports.add(functionImport);
        }
        
        /**
         * The string is parsed once by the metadata into a qualified name, and that name is tested
         * against each import in insertion order. The first match is returned, so with duplicates
         * the earlier import wins. Returns null if none matches.
         */
        public ODataFunctionImport getFunctionImport(String qualifiedName)
        {
            ODataQualifiedName qName = _metadata.buildQualifiedNameFromString(qualifiedName);
            for (int i = 0; i < _functionImports.size(); i++)
            {
                ODataFunctionImport functionImport = (ODataFunctionImport)_functionImports.get(i);
                if (qName.matchesQualifiedElement(functionImport))
                {
                    return functionImport;    
                }
            }
            return null;
        }
        
        /**
         * Returns the container's own list object rather than a copy, so items a caller adds to it
         * become part of the container.
         */
        public ArrayList getAllEntitySets()
        {
            return _entitySets;
        }
        
        public ArrayList getAllFunctionImports()
        {
            return _functionImports;
        }
        
    }
