/*
 * Fetches a Swagger JSON document with an HTTP GET and turns it into an AzureServiceMetadata. The
 * asynchronous getServiceMetadata sends the request and passes a non-null body to the parsing
 * overload. That overload checks host, basePath and schemes, picks the first path key starting
 * with "/execute?", and then follows the post operation's body parameter and its 200 response
 * through $ref links into "definitions" to fill the input, output and global-parameter field
 * lists. Each problem these checks detect is reported through the error handler, and the parser
 * then returns null (the helpers return false), so the success callback receives only metadata
 * whose request and response parts both loaded. The execute URL is assembled last.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SessionResponseType;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceMetadataProvider;

import java.util.ArrayList;

public class AzureServiceMetadataClient {

	/**
	 * Returns as soon as the request is started; the outcome arrives later through exactly one of
	 * the two handlers, either as parsed metadata or as a ReportPlusError.
	 */
	public static TaskHandle getServiceMetadata(IDataLayerContext context, final String swaggerUrl, final DataLayerObjectSuccessBlock successHandler, final DataLayerErrorBlock errorHandler) {
		final DataLayerObjectSuccessBlock successCallback = successHandler;
		final DataLayerErrorBlock errorCallback = errorHandler;
		TaskHandle task = new TaskHandle();

    HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
    requestBuilder.setURL(swaggerUrl);
    requestBuilder.setHttpMethod(SessionHTTPMethod.GET);
    requestBuilder.setAccept("application/json");
    // Asking for a JSON response is what lets the success block cast the body to CPJSONObject.
    requestBuilder.setResponseType(SessionResponseType.JSON);
    requestBuilder.setRequestSuccessBlock(new RequestSuccessBlock() {
			@Override
			public void invoke(RequestBase r, Object o) {
				CPJSONObject result = (CPJSONObject)o;
				// A null body is reported through the error handler.
				if (result == null) {
					errorCallback.invoke(new ReportPlusError("Invalid SWAGGER document: empty response"));
	        return;
	      }

	      // The parsing overload reports its own errors, so a null result here only means stop,
	      // and no second error is raised.
	      AzureServiceMetadata metadata = getServiceMetadata(result, errorCallback);
	      if (metadata != null)
		      successCallback.invoke(metadata);
			}
		});
		requestBuilder.setErrorHandler(new CloudErrorBlock() {
			@Override
			public void invoke(CloudError e) {
				// Transport failures are converted into a ReportPlusError that carries the swagger
				// URL.
				errorCallback.invoke(WebResourceMetadataProvider.getRPErrorFromCloudError(e, swaggerUrl, ""));
			}
		});
		requestBuilder.setRetainRequest(true);

		Request request = requestBuilder.build();
		request.execute();
		return task;
	}

	// returns https if listed, otherwise the first scheme; null if there are no schemes
  private static String getPreferredScheme(ArrayList schemes) {
    int schemeCount = (schemes == null) ? 0 : schemes.size();
    String preferred = null;
    // The first scheme is always taken, and a later "https" replaces it: ["http","https"] gives
    // "http" on the first pass, then "https" on the second, and the loop stops; ["http","ws"]
    // gives "http"; a null or empty list gives null.
    for (int i = 0; i < schemeCount; i++) {
      String scheme = (String)schemes.get(i);
      if (preferred == null) {
        preferred = scheme;
      } else {
        if (scheme.equals("https")) {
          preferred = "https";
          break;
        }
      }
    }
    return preferred;
  }

  /**
   * Synchronous parser. It dereferences swaggerJson at once, so it needs a non-null document; the
   * asynchronous caller checks for null before calling it.
   */
  public static AzureServiceMetadata getServiceMetadata(CPJSONObject swaggerJson, DataLayerErrorBlock errorHandler) {
    String host = swaggerJson.resolveStringForKey("host");
    String basePath = swaggerJson.resolveStringForKey("basePath");
    ArrayList schemes = swaggerJson.resolveListForKey("schemes");
    String urlScheme = getPreferredScheme(schemes);
    // An empty or null schemes list makes urlScheme null, so the document is rejected here just as
    // it would be with a missing host.
    if (StringHelper.isNullOrEmpty(host) || StringHelper.isNullOrEmpty(basePath) ||
        StringHelper.isNullOrEmpty(urlScheme) ) {
      errorHandler.invoke(new ReportPlusError("Invalid SWAGGER document: host, basePath and schemes are required"));
      return null;
    }

    CPJSONObject paths = swaggerJson.resolveJSONForKey("paths");
    if (paths == null) {
      errorHandler.invoke(new ReportPlusError("Invalid SWAGGER document, no paths property found"));
      return null;
    }
    ArrayList pathKeys = paths.getKeys();
    int pathCount = pathKeys.size();
    String executePathKey = null;
    // Only the query-string form matches, so a key "/execute?x=1" is picked while a plain
    // "/execute" is not; when several keys match, the first one in getKeys order wins.
    for (int i = 0; i < pathCount; i++) {
      String key = (String)pathKeys.get(i);
      if (key.startsWith("/execute?")) {
        executePathKey = key;
        break;
      }
    }
    if (executePathKey == null) {
      errorHandler.invoke(new ReportPlusError("No execute path found"));
      return null;
    }
    CPJSONObject executePath = paths.resolveJSONForKey(executePathKey);
    if (executePath == null) {
      errorHandler.invoke(new ReportPlusError("Invalid SWAGGER document, execute path is not an object"));
      return null;
    }


    CPJSONObject definitions = swaggerJson.resolveJSONForKey("definitions");
    if (definitions == null) {
      errorHandler.invoke(new ReportPlusError("Invalid SWAGGER document, no definitions property found"));
      return null;
    }
    // Fills a fresh object, request side first and then response side; if either fails, the partly
    // filled object is dropped and null is returned.
    AzureServiceMetadata metadata = new AzureServiceMetadata();
    boolean ok = loadExecutionRequest(metadata, executePath, definitions, errorHandler);
    if (!ok) {
      return null;
    }

    ok = loadExecutionResults(metadata, executePath, definitions, errorHandler);
    if (!ok) {
      return null;
    }

    metadata.setExecuteUrl(urlScheme + "://" + host + basePath + executePathKey);

    return metadata;
  }

  /**
   * Walks post, then the parameter named "body", then its schema $ref, then that definition's
   * properties, then the Inputs $ref, and hands the result to loadMetadataFields as input.
   * GlobalParameters is optional and is flattened with loadFields. Returns false after any
   * reported failure.
   */
  private static boolean loadExecutionRequest(AzureServiceMetadata metadata, CPJSONObject executePath, CPJSONObject definitions, DataLayerErrorBlock errorHandler) {
    CPJSONObject post = executePath.resolveJSONForKey("post");
    if (post == null) {
      errorHandler.invoke(new ReportPlusError("No POST method found for executing the request"));
      return false;
    }

    // A missing parameters list gives null, which getObjectInList treats as empty, so the failure
    // surfaces as the "No body definition" error.
    ArrayList parameters = post.resolveListForKey("parameters");

    CPJSONObject body = getObjectInList(parameters, "name", "body");
    if (body == null) {
      errorHandler.invoke(new ReportPlusError("No body definition found for executing the request"));
      return false;
    }

    CPJSONObject schema = body.resolveJSONForKey("schema");
    if (schema == null) {
      errorHandler.invoke(new ReportPlusError("No schema found in body definition"));
      return false;
    }

    CPJSONObject definition = resolveDefinition(schema, definitions, "body definition", errorHandler);
    if (definition == null) {
      return false;
    }

    CPJSONObject definitionProperties = definition.resolveJSONForKey("properties");
    if (definitionProperties == null) {
      errorHandler.invoke(new ReportPlusError("Properties not found in definition referenced by body"));
      return false;
    }

    CPJSONObject inputs = definitionProperties.resolveJSONForKey("Inputs");
    // Read now but resolved only after the inputs have loaded, so an input failure is the one
    // reported even if the global parameters are also broken.
    CPJSONObject globalParams = definitionProperties.resolveJSONForKey("GlobalParameters");

    if (inputs == null) {
      errorHandler.invoke(new ReportPlusError("No Inputs property specified for input body"));
      return false;
    }

    CPJSONObject inputDefinition = resolveDefinition(inputs, definitions, "Inputs", errorHandler);
    if (inputDefinition == null) {
      return false;
    }

    boolean ok = loadMetadataFields(metadata, inputDefinition, definitions, true, errorHandler);
    if (!ok) {
      return false;
    }

    if (globalParams != null) {
      CPJSONObject paramsDefinition = resolveDefinition(globalParams, definitions, "GlobalParameters", errorHandler);
      if (paramsDefinition == null) {
        return false;
      }

      // The "parameters" argument appears only in the error text.
      ArrayList globalParameters = loadFields(paramsDefinition, "parameters", errorHandler);
      if (globalParameters == null) {
        return false;
      }
      // Set only when the definition has GlobalParameters; otherwise the list stays null and
      // toJson leaves it out.
      metadata.setGlobalParameters(globalParameters);
    }
    return true;
  }

  /**
   * Mirrors the request walk for the response side: post, then responses, then "200", then its
   * schema $ref, then that definition's properties, then the Results $ref, and finally
   * loadMetadataFields as output. Only the 200 response is examined.
   */
  private static boolean loadExecutionResults(AzureServiceMetadata metadata, CPJSONObject executePath, CPJSONObject definitions, DataLayerErrorBlock errorHandler) {
    CPJSONObject post = executePath.resolveJSONForKey("post");
    if (post == null) {
      errorHandler.invoke(new ReportPlusError("No POST method found for executing the request"));
      return false;
    }

    CPJSONObject responses = post.resolveJSONForKey("responses");
    if (responses == null) {
      errorHandler.invoke(new ReportPlusError("No responses found in request definition"));
      return false;
    }

    CPJSONObject okResponse = responses.resolveJSONForKey("200");
    if (okResponse == null) {
      errorHandler.invoke(new ReportPlusError("No 200 response found in request definition"));
      return false;
    }

    CPJSONObject schema = okResponse.resolveJSONForKey("schema");
    if (schema == null) {
      errorHandler.invoke(new ReportPlusError("No schema found in response definition"));
      return false;
    }

    CPJSONObject definition = resolveDefinition(schema, definitions, "response definition", errorHandler);
    if (definition == null) {
      return false;
    }

    CPJSONObject definitionProperties = definition.resolveJSONForKey("properties");
    if (definitionProperties == null) {
      errorHandler.invoke(new ReportPlusError("Properties not found in definition referenced by response"));
      return false;
    }

    CPJSONObject results = definitionProperties.resolveJSONForKey("Results");

    if (results == null) {
      errorHandler.invoke(new ReportPlusError("No Results property specified for response"));
      return false;
    }

    CPJSONObject resultDefinition = resolveDefinition(results, definitions, "Results", errorHandler);
    if (resultDefinition == null) {
      return false;
    }

    boolean ok = loadMetadataFields(metadata, resultDefinition, definitions, false, errorHandler);
    if (!ok) {
      return false;
    }

    return true;
  }

  // parses out the field names and types and puts them in the metadata structure
  private static boolean loadMetadataFields(AzureServiceMetadata metadata, CPJSONObject definition, CPJSONObject definitions, boolean isInput, DataLayerErrorBlock errorHandler) {
    CPJSONObject definitionProperties = definition.resolveJSONForKey("properties");
    if (definitionProperties == null) {
      errorHandler.invoke(new ReportPlusError("No properties found for " + (isInput ? "Inputs" : "Results") + " definition"));
      return false;
    }
    ArrayList definitionKeys = definitionProperties.getKeys();
    // Exactly one property is accepted, because that single key becomes the wrapper property name;
    // zero keys or two or more keys are rejected.
    if (definitionKeys.size() != 1) {
      errorHandler.invoke(new ReportPlusError("Invalid number of input properties: " + definitionKeys.size()));
      return false;
    }

    String attributeName = (String)definitionKeys.get(0);
    CPJSONObject attributeMetadata = definitionProperties.resolveJSONForKey(attributeName);
    if (attributeMetadata == null) {
      errorHandler.invoke(new ReportPlusError("Invalid SWAGGER document, property is not an object: " + attributeName));
      return false;
    }
    String attributeType = attributeMetadata.resolveStringForKey("type");
    // The wrapper must be an array whose items $ref points at the row definition that lists the
    // individual fields.
    if (attributeType == null || !attributeType.equals("array")) {
      errorHandler.invoke(new ReportPlusError("Invalid property type: " + attributeType));
      return false;
    }

    CPJSONObject attributeItems = attributeMetadata.resolveJSONForKey("items");
    if (attributeItems == null) {
      errorHandler.invoke(new ReportPlusError("items element expected for array type"));
      return false;
    }

    // The label given to resolveDefinition and loadFields, "input attribute" or "output
    // attribute", only shapes error messages.
    CPJSONObject attributeDefinition = resolveDefinition(attributeItems, definitions, (isInput ? "input" : "output") + " attribute", errorHandler);
    if (attributeDefinition == null) {
      return false;
    }

    ArrayList fields = loadFields(attributeDefinition, (isInput ? "input" : "output") + " attribute", errorHandler);
    if (fields == null) {
      return false;
    }

    // isInput chooses which name-and-list pair is written; the other pair is left as it was.
    if (isInput) {
      metadata.setInputPropertyName(attributeName);
      metadata.setInputFields(fields);
    } else {
      metadata.setOutputPropertyName(attributeName);
      metadata.setOutputFields(fields);
    }

    return true;
  }

  // parses out the individual field names and types and returns as list of metadata fields
  private static ArrayList loadFields(CPJSONObject definition, String attributeName, DataLayerErrorBlock errorHandler) {
    CPJSONObject attributeProperties = definition.resolveJSONForKey("properties");
    if (attributeProperties == null) {
      errorHandler.invoke(new ReportPlusError("No properties found for " + attributeName + " definition"));
      return null;
    }

    ArrayList propertyNames = attributeProperties.getKeys();
    // Names are sorted with the case-insensitive comparator so that field order does not depend on
    // the order getKeys returns the keys.
    NativeDataLayerUtility.sortList(propertyNames, new DataLayerCompareBlock() {
      @Override
      public int invoke(Object a, Object b) {
        return NativeDataLayerUtility.compareLiteralCaseInsensitive((String)a, (String)b);
      }
    });
    int propertyCount = propertyNames.size();
    ArrayList fields = new ArrayList();
    for (int i = 0; i < propertyCount; i++) {
      String name = (String)propertyNames.get(i);
      CPJSONObject prop = attributeProperties.resolveJSONForKey(name);
      // Type and format are copied as found; a property without "format" leaves that value as
      // whatever resolveStringForKey returns for a missing key.
      String type = prop.resolveStringForKey("type");
      String format = prop.resolveStringForKey("format");

      AzureServiceMetadataField field = new AzureServiceMetadataField();
      field.setName(name);
      field.setType(type);
      field.setFormat(format);

      fields.add(field);
    }

    return fields;
  }

  /**
   * parent   a parent json object that contains a $ref
   **/
  private static CPJSONObject resolveDefinition(CPJSONObject parent, CPJSONObject definitions, String name, DataLayerErrorBlock errorHandler) {
    // "_ref" is checked before "$ref", so a parent that carries both uses the "_ref" value.
    String refValue = parent.resolveStringForKey("_ref");
    if (refValue == null) {
        refValue = parent.resolveStringForKey("$ref");
    }
    if (refValue == null) {
      errorHandler.invoke(new ReportPlusError("No $ref found in " + name));
      return null;
    }

    // Only local references into the document's definitions section are accepted; an external or
    // differently rooted reference is rejected.
    if (!refValue.startsWith("#/definitions/")) {
      errorHandler.invoke(new ReportPlusError("Invalid $ref found in " + name));
      return null;
    }

    // The prefix is 14 characters long, so "#/definitions/Row" yields the key "Row".
    String definitionKey = CPStringUtility.substring(refValue, "#/definitions/".length());
    CPJSONObject definition = definitions.resolveJSONForKey(definitionKey);
    // The error is reported here while null is still returned, so callers only return false and do
    // not report again.
    if (definition == null) {
      errorHandler.invoke(new ReportPlusError("Definition not found: " + definitionKey));
    }

    return definition;
  }

  /**
   * Returns the first element whose attribute equals the value, or null when the list is null,
   * empty or has no match; each element is converted with getCPJSONObject before its attribute is
   * read.
   */
  private static CPJSONObject getObjectInList(ArrayList list, String attributeName, String value) {
    int count = (list == null) ? 0 : list.size();
    for (int i = 0; i < count; i++) {
      CPJSONObject o = JsonUtility.getCPJSONObject(list.get(i));
      String attr = o.resolveStringForKey(attributeName);
      if (attr != null && attr.equals(value)) {
        return o;
      }
    }
    return null;
  }
}
