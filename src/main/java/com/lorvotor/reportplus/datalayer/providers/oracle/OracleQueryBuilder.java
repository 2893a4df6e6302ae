/*
 * Generates Oracle SQL on top of SqlBaseQueryBuilder by overriding its dialect hooks for
 * identifier quoting, date and time literals, row limiting and paging. A record limit comes from
 * processQuery, which wraps a finished query in a ROWNUM filter. Paging comes from getPagedQuery,
 * which appends an OFFSET/FETCH clause to the base paged query and goes with supportsPaging
 * returning true.
 */
package com.lorvotor.reportplus.datalayer.providers.oracle;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Oracle Query Builder
 * 
 */

public class OracleQueryBuilder extends SqlBaseQueryBuilder {
    /**
     * Constructor for class {@link OracleQueryBuilder}
     * 
     * @param tableName
     *            The table
     * @param rFilters
     *            The filters
     * @param dsDataLayerContext
     *            The data layer context
     * @param requestContext
     *            The request context
     */
    public OracleQueryBuilder(String tableName, ArrayList<Field> rFilters,
            IDataLayerContext dsDataLayerContext,
            IDataLayerRequestContext requestContext) {
        // Delegates with no summarization spec and no dataset metadata, so both reach the base
        // class as null.
        this(tableName, rFilters, dsDataLayerContext, requestContext, null,
                null);
    }

    /**
     * Constructor for class {@link OracleQueryBuilder}
     * 
     * @param tableName
     *            The table
     * @param rFilters
     *            The filters
     * @param dsDataLayerContext
     *            The data layer context
     * @param requestContext
     *            The request context
     * @param summarization
     *            The summarization spec
     * @param metadata
     *            The dataset metadata
     */
    public OracleQueryBuilder(String tableName, ArrayList<Field> rFilters,
            IDataLayerContext dsDataLayerContext,
            IDataLayerRequestContext requestContext,
            SummarizationSpec summarization, DatasetMetadata metadata) {
        super(tableName, rFilters, dsDataLayerContext, requestContext,
                summarization, metadata);
        // Clears the inherited limitInQuery flag for every Oracle builder; this class applies
        // record limits itself in processQuery.
        this.limitInQuery = false;
    }

    @Override
    protected String processQuery(String query, int recordCount) {
        // A recordCount of 0 means no limit and returns the query unchanged. Otherwise the query
        // is nested so ROWNUM is tested after the inner query, including any ORDER BY, has run;
        // for example, 100 gives SELECT * FROM (q) WHERE ROWNUM <= 100.
        if (recordCount == 0)
            return query;
        else
            return "SELECT * FROM (" + query + ") WHERE ROWNUM <= "
                    + NativeDataLayerUtility.intToString(recordCount);
    }

    public String getSafeIdentifier(String identifier) {
        // Double quotes make Oracle treat the name as a case-sensitive quoted identifier, so Sales
        // becomes "Sales" rather than SALES.
        return "\"" + identifier + "\"";
    }

    @Override
    protected String serializeDateValue(Calendar date,
            boolean dayLapseOperation, boolean toUtc) {
        String dateStr = dateTimeFormatter.formatDate(date);
        // The formatted date is parsed with a YYYY-MM-DD mask, widened from DATE to TIMESTAMP and
        // then passed through AT TIME ZONE 'UTC'.
        return "CAST(TO_DATE('" + dateStr
                + "', 'YYYY-MM-DD') as TIMESTAMP) AT TIME ZONE 'UTC'";
    }

    @Override
    protected String serializeTimeValue(Calendar time) {
        String timeStr = dateTimeFormatter.formatTime(time);
        return "CAST(TO_DATE('" + timeStr + "', 'HH24:MI')  as TIMESTAMP) AT TIME ZONE 'UTC'";
    }

    @Override
    protected String serializeDateTimeValue(Calendar dateTime, boolean toUtc) {
        // The mask matches the formatter's yyyy-MM-dd HH:mm:ss output.
        String dateTimeStr = dateTimeFormatter.formatDateTime(dateTime);
        return "CAST(TO_DATE('" + dateTimeStr
                + "', 'YYYY-MM-DD HH24:MI:SS')  as TIMESTAMP) AT TIME ZONE 'UTC'";
    }

    protected boolean supportsCollate() {
        return false;
    }
    
    public boolean supportsPaging() {return true;};


	@Override
	public String getPagedQuery(int rowLimit, int rowsToSkip) {
		
		String query = super.getPagedQuery(rowLimit, rowsToSkip);
		// Appends the row-limiting clause to the base paged query; for example, rowLimit 50 and
		// rowsToSkip 100 add OFFSET 100 ROWS FETCH NEXT 50 ROWS ONLY.
		query += " OFFSET " + Integer.toString(rowsToSkip) + " ROWS FETCH NEXT " + Integer.toString(rowLimit) + " ROWS ONLY";
		return query;
	}
}
