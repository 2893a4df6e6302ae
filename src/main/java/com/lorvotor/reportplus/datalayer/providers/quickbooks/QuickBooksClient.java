/*
 * Loads QuickBooks query results page by page on top of JSONClient. The constructor stores the
 * token state, realm, minor version, page size, query text and data source id. For each page,
 * getRequestParameters appends paging to the stored query, and createRequest sends it through
 * QuickBooksDataLayerRequests, with parsed rows going to the push handler. getNextPageParameter
 * then computes the next 1-based start position, or stops. Cloud errors become ReportPlus errors
 * tagged with the data source id.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.QuickBooksRequests;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONClient;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPushEventHandlerWithInfo;
import com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class QuickBooksClient extends JSONClient {
    /**
     * Each private setter returns the value it assigns. All four fields are set once in the
     * constructor and only read afterwards.
     */
    private String setMinorVersion(String value) {
        return _minorVersion = value;
    }
    private String _minorVersion;

    private String getMinorVersion() {
        return _minorVersion;
    }

    private String setQuery(String value) {
        return _query = value;
    }
    private String _query;

    private String getQuery() {
        return _query;
    }

    private String setDatasourceId(String value) {
        return _datasourceId = value;
    }
    private String _datasourceId;

    private String getDatasourceId() {
        return _datasourceId;
    }

    private String setRealmId(String value) {
        return _realmId = value;
    }
    private String _realmId;

    private String getRealmId() {
        return _realmId;
    }

    public QuickBooksClient(TokenState ts, String minorVersion, int pageSize, String query, String datasourceId, String realmId) {
        super();

        this.setTokenState(ts);
        this.setRealmId(realmId);
        this.setMinorVersion(minorVersion);
        this.setPageSize(pageSize);
        this.setQuery(query);
        this.setDatasourceId(datasourceId);

        // Dates in responses are parsed with the default tabular pattern.
        this.setDateTimeFormat(TabularDataSourceConfig.DEFAULT_DATE_TIME_PATTERN);

        this.setIterationDepth(2);
    }

    protected HashMap getRequestParameters(NativeTypedDictionary dsParameters, ArrayList<String> selectedProperties, String offset) {
        HashMap params = new HashMap();

        // adding paging
        params.put(QuickBooksRequests.QUERY, this.getQuery() + " STARTPOSITION " + (offset == null ? "1" : offset) + " MAXRESULTS " + this.getPageSize());

        return params;
    }

    protected IRequest createRequest(IDataLayerRequestContext resumeLoadContext, String nextPage, String resourcePath, HashMap params, final JSONPushEventHandlerWithInfo jsonPushEventHandler, final RequestSuccessBlock rsb, final RequestErrorBlock errorHandler) {
        // Rows reach the caller through jsonPushEventHandler as the response streams in. The
        // success block therefore ignores the parsed json and only signals completion with nulls.
        return QuickBooksDataLayerRequests.query(resumeLoadContext, this.getTokenState(), this.getRealmId(), this.getMinorVersion(), (String)(params.get(QuickBooksRequests.QUERY)), jsonPushEventHandler, new ObjectBlock() {
            public void invoke(Object json) {
                rsb.invoke(null, null);
            }
        }, new CloudErrorBlock() {
            @Override
            public void invoke(CloudError error) {
                // The cloud error is passed on as the second argument, with null as the first.
                errorHandler.invoke(null,error);
            }
        });
    }

    /**
     * With page size 100, a full last page after 300 rows returns "301", while a last page of 42
     * rows returns null. A page of 0 rows also gives remainder 0, so a next offset is still
     * returned.
     */
    protected String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount, int rowCountSoFar) {
        // a partially filled last page means there are no more rows
        if (lastPageRowCount % this.getPageSize() != 0) {
            return null;
        }
        else {
            return NativeStringUtility.toString(Integer.valueOf(rowCountSoFar + 1));
        }
    }

    protected ReportPlusError createError(CloudError error) {
        // Tags the converted error with this client's data source id.
        return WebBasedProvidersUtility.createReportPlusError(error, this.getDatasourceId());
    }
}
