/*
 * Builds a request parameter of the implementing type from its JSON entry.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import java.util.HashMap;

public interface RestApiRequestParameterFactory
{
    RestApiRequestParameter restApiRequestParameter(HashMap json);
}
