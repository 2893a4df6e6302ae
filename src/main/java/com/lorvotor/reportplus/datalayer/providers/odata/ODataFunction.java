/*
 * Describes a function by qualified name and return type name, with an ordered parameter list that
 * starts empty and grows through addParameter.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.ArrayList;

public class ODataFunction
    extends ODataQualifiedElement
    {
        /**
         * Parameters stay in the order they were added; nothing checks names for duplicates.
         */
        private ArrayList _parameters;
        private ArrayList setParameters(ArrayList value){return this._parameters = value;}
        public ArrayList getParameters() { return _parameters; }
        
        private String _returnType;
        private String setReturnType(String value) {return this._returnType = value;}
        public String getReturnType() { return _returnType; }
        
        public ODataFunction(String theNamespace, String name, String returnType) 
        {
            super(theNamespace, name);
            
            setParameters(new ArrayList());
            setReturnType(returnType);
        }
        
        /**
         * Appends to the end of the list, so call order sets the parameter order.
         */
        public void addParameter(ODataParameter parameter)
        {
            getParameters().add(parameter);
        }
    }
