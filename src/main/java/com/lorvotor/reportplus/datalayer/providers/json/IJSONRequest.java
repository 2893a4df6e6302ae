/*
 * Describes a JSON request: set the path and parameters, then execute it, or cancel it.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import java.util.HashMap;

public interface IJSONRequest {
    public String setPath(String value);
    public String getPath();
    public HashMap setParameters(HashMap value);
    public HashMap getParameters();
    public void execute();
    public void cancel();
}
