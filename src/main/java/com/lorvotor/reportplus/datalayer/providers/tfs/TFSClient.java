/*
 * Builds request parameters and requests for a JSON provider that fetches work items by id, paging
 * through a caller-supplied id list in batches of at most 100. setWorkItemIds must run before
 * parameters or pages are requested, since the batching reads that list and the shared cursor
 * idsPosition. getRequestParameters and getNextPageParameter both advance that same cursor, so
 * each call consumes one batch. Requests go through TFSRequestBuilder with the stored credentials
 * and stream-parse the JSON response.
 */
package com.lorvotor.reportplus.datalayer.providers.tfs;

import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.providers.json.JSONClient;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPushEventHandlerWithInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class TFSClient extends JSONClient {

	private String baseUrl;
	private AuthenticationCredentials credentials;
	private ArrayList<String> ids;
	private int idsPosition;
	private String asOf;
	private String fieldsParameter;
	

	public TFSClient(String baseUrl, AuthenticationCredentials credentials) {
		this.baseUrl = baseUrl;
		this.credentials = credentials;
		// Page offsets travel as the "ids" query parameter, so each page is a comma-separated id
		// batch.
		this.setOffsetParameterName("ids");
		this.setSupportsPropertySelection(true);
		this.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
	}
	
	protected IRequest createRequest(IDataLayerRequestContext requestContext, String offset, String path, HashMap parameters, JSONPushEventHandlerWithInfo jsonPushEventHandler, RequestSuccessBlock rsb, RequestErrorBlock errorHandler) {
		return TFSRequestBuilder
				.createTFSRequestBuilder(baseUrl, path, parameters, credentials)
				.expectJSONAndStreamParse(jsonPushEventHandler)
				.setRequestSuccessBlock(rsb)
				.setRequestErrorBlock(errorHandler).build();
	}

	public void setWorkItemIds(ArrayList<String> ids) {
		this.ids = ids;
		// Resetting the cursor makes a newly supplied list start again from its first id.
		this.idsPosition = 0;
	}

	public void setAsOfParameter(String asOf) {
		this.asOf = asOf;
	}

	public void setFieldNames(ArrayList<String> fieldNames) {	
		// Precomputed once and used as the default "fields" value when a request selects no
		// properties.
		fieldsParameter = getCommaSeparatedList(fieldNames);
	}
	
	private static String getCommaSeparatedList(ArrayList<String> fieldNames) {
		boolean first = true;
		StringBuilder builder = new StringBuilder();
		for (String fieldName : fieldNames) {
			if (first) {
				first = false;
			} else {
				builder.append(",");
			}
			builder.append(fieldName);
		}
		
		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}
	
	protected String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount, 	int rowCountSoFar) {
		// Paging info and row counts are ignored; the next page depends only on the id cursor.
		return getNextIdsParameter();
	}

	protected HashMap getRequestParameters(NativeTypedDictionary dsParameters, ArrayList<String> selectedProperties, String offset) {
		
		HashMap parameters = new HashMap();
		parameters.put("api-version", "1.0");

		// With no offset, the next batch is taken from the cursor, which also advances it.
		if (offset == null) {
			parameters.put(getOffsetParameterName(), getNextIdsParameter());
		} else {
			parameters.put(getOffsetParameterName(), offset);
		}
		
		if (this.asOf != null) {
			parameters.put("asOf", this.asOf);
		}
		
		// Properties selected for this request take precedence over the names set through
		// setFieldNames.
		if (selectedProperties != null && selectedProperties.size() > 0) {
			parameters.put("fields", getCommaSeparatedList(selectedProperties));
		} else if (this.fieldsParameter != null) {
			parameters.put("fields", fieldsParameter);
		}

		return parameters;
	}

	// Returns the next batch of up to 100 work item ids, or null when all have been consumed.
	private String getNextIdsParameter() {
		if (idsPosition < ids.size()) {
			StringBuilder builder = new StringBuilder();
			int pos = idsPosition;
			// Example with 250 ids: successive calls return ids 0–99, 100–199, then 200–249 after
			// clamping, then null.
			idsPosition += 100;
			if (idsPosition > ids.size()) {
				idsPosition = ids.size();
			}
			
			for (int i = pos; i < idsPosition; i++) {
				// A comma goes before every id except the first one in the batch.
				if (i > pos) {
					builder.append(",");
				}
				builder.append(ids.get(i));
			}
			
			return NativeDataLayerUtility.getStringFromBuilder(builder);
		}
		
		return null;
	}
}
