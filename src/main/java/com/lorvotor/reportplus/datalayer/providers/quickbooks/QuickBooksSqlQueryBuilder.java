/*
 * Adapts the shared SQL query builder to the accounting API's query dialect. The constructor fixes
 * the date formats and the comparison and projection flags, identifiers are left unquoted, string
 * literals are escaped with backslashes, and numbers are sent as quoted strings.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig;

import java.util.ArrayList;

public class QuickBooksSqlQueryBuilder extends SqlBaseQueryBuilder {

    public QuickBooksSqlQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
        super(tableName, filtersList, dataLayerContext, requestContext );
        
        dateTimeFormatter = new NativeSqlBaseDateTimeFormatter(TabularDataSourceConfig.DEFAULT_DATE_TIME_PATTERN, TabularDataSourceConfig.DEFAULT_DATE_PATTERN, "HH:mm:ss");
        
        assumeCaseInsensitiveStringCompare = true;
        projectionNotSupported = true;
    }

    // identifiers are used as-is
    public String getSafeIdentifier(String fieldName) {
        return fieldName;
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * before each quote would be doubled too. For example, it's becomes it\'s.
     */
    protected String escapeStringValue(String value) {
        return NativeStringUtility.replace(NativeStringUtility.replace(value, "\\", "\\\\"), "'", "\\'");
    }

    @Override
    protected String serializeNumberValue(Object value) {
        String formatted = super.serializeNumberValue(value);
        return this.serializeFormattedNumberValue(formatted);
    }

    /**
     * A number that the base class formats as 42 is emitted as '42'.
     */
    protected String serializeFormattedNumberValue(String formattedValue) {
        return "'" + formattedValue + "'";
    }
}
