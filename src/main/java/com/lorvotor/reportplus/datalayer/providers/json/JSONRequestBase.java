/*
 * Abstract OAuth request that carries a relative path and a parameter map and reports them through
 * resolveAction and resolveParams. processJSONResponse returns the parsed response unchanged
 * unless a subclass overrides it.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.OAuthRequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

import java.util.HashMap;

public abstract class JSONRequestBase extends OAuthRequestBase {

    private String _path;
    public String setPath(String value) {
        return this._path = value;
    }
    public String getPath() {
        return this._path;
    }


    private HashMap _parameters;
    public HashMap setParameters(HashMap value) {
        return this._parameters = value;
    }
    public HashMap getParameters() {
        return this._parameters;
    }

     public JSONRequestBase(String url, TokenState oauth, RequestSuccessBlock responseHandler, RequestErrorBlock errorHandler)
     {
         super(url, oauth, responseHandler, errorHandler);
         // The map starts empty rather than null, so subclasses can add entries straight after
         // construction.
         this.setParameters(new HashMap());

     }

     public String resolveAction()
     {
         return this.getPath();
     }

     public HashMap resolveParams()
     {
         return this.getParameters();
     }

     /**
      * The default is a pass-through; subclasses can override it to reshape the result.
      */
     public Object processJSONResponse(CPJSONObject response)
     {
         return response;
     }



}
