/*
 * Wraps a CPJSONObject so it can serve as a dashboard model object; clone builds a new wrapper
 * around the result of cloneJSON, and toJson hands back the wrapped object's HashMap.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;

import java.util.HashMap;

public class JsonObjectWrapper implements IDashboardModelObject
{
	private CPJSONObject _jSONObject;
        public JsonObjectWrapper()
        {
            setJSONObject(new CPJSONObject());
        }
        
        /**
         * Throws NullPointerException when instance is null, because it reads the source's JSON
         * object straight away.
         */
        public JsonObjectWrapper(JsonObjectWrapper instance)
        {
            setJSONObject(instance.getJSONObject().cloneJSON());
        }
        
        /**
         * Keeps the given object itself, with no copy made.
         */
        public JsonObjectWrapper(CPJSONObject jo)
        {
            setJSONObject(jo);
        }
        
        /**
         * Returns the value just assigned, so the call can be used as an expression.
         */
        public CPJSONObject setJSONObject(CPJSONObject value) 
        {
            return _jSONObject = value;
        }
        
        public CPJSONObject getJSONObject()
        {
            return this._jSONObject;
        }
        
        @Override
        public Object clone()
        {
            return new JsonObjectWrapper(this);
        }
        
        @Override
        public HashMap toJson()
        {
            return getJSONObject().getJSONObject();
        }
}
