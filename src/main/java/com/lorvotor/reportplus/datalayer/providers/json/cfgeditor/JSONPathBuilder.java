/*
 * Builds a JSONPath string by appending segments to a root "$" in place. Every method returns the
 * same builder for chaining, and child() chooses the segment form from the kind of object,
 * matching the segment kinds JSONPathExpression parses.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

public class JSONPathBuilder
{
    private String _path = "$";

    public String getPath(){
        return _path;
    }

    public JSONPathExpression getPathExpression(){
        return JSONPathExpression.parse(_path);
    }

    public static JSONPathBuilder root(){
        return new JSONPathBuilder();
    }

    public JSONPathBuilder childWithKey(String name){
         // Backslashes are escaped before quotes so the backslash added in front of a quote is not
         // doubled again; the key a'b becomes ['a\'b'].
         _path += "['" +
              NativeStringUtility.replace(
            NativeStringUtility.replace(name, "\\", "\\\\"), "'", "\\'") + "']";
         return this;
    }

     public JSONPathBuilder childWithIndex(int index){
         _path += "[" + index + "]";
         return this;
    }

     public JSONPathBuilder child(Object o){
         if(o instanceof String){
             return childWithKey((String)o);
         }
         else if(o == JSONPathExpression.ANY){
             return any();
         }
         else if (o == JSONPathExpression.PROP){
             return prop();
         }
         // Anything that is not a String or one of the two markers is cast to Number and used as
         // an index; any other object makes the cast throw.
         return childWithIndex(NativeDataLayerUtility.unwrapInt((Number)o));
    }
     public JSONPathBuilder any(){
        _path += "[*]";
        return this;
    }

     public JSONPathBuilder prop(){
        _path += "~";
        return this;
    }
}
