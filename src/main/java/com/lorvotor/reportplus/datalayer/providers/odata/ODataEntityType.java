/*
 * Entity type: a base type plus an ordered list of key property names, filled through addKey.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.ArrayList;

public class ODataEntityType
    extends ODataBaseType
    {
        private ArrayList<String> _keyPropertyNames;
        private ArrayList<String> setKeyPropertyNames(ArrayList<String> value) {return this._keyPropertyNames = value;}
        public ArrayList<String> getKeyPropertyNames() { return _keyPropertyNames; }
        
        public ODataEntityType(String theNamespace, String name)
        {
            super(theNamespace, name);
            setKeyPropertyNames(new ArrayList());
        }

        /**
         * Appends to the key list in call order with no duplicate or existence check against the
         * declared properties.
         */
        public void addKey(String propertyName)
        {
            getKeyPropertyNames().add(propertyName);
        }
        
    }
