package com.lorvotor.reportplus.datalayer.providers.bigquery;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.ISO8601DateParser;
import com.lorvotor.controls.ISO8601ParseReturnType;
import com.lorvotor.controls.JsonPushEventHandler;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles the JSON push events for a response of the page size of a BigQuery job,
 * and prepares the IDataLoader object to process the result.
 */
public class BigQueryResponseJsonEventHandler implements JsonPushEventHandler
{
    /**
     * The loader used to process the data.
     */
    private IDataLoader loader;
    
    /**
     * The IDataLayerContext to use while processing the loader.
     */
    private IDataLayerContext context; 


    /**
     * Invoked for a column without a name, on row append failure, and passed to loader.prepare.
     */
    private DataLayerErrorBlock errorHandler;
    
    private static ILogger logger = LoggerFactory.getInstance().getLogger("BigQueryResponseJsonEventHandler");

    /**
    * Initializes a new instance of the {@link BigQueryResponseJsonEventHandler} class.
    * @param loader The IDataLoader object that will receive the parsed BigQuery response and output it.
    * @param context The context used while preparing the loader.
    * @param errorHandler The block invoked when processing fails.
    */
    public BigQueryResponseJsonEventHandler(IDataLoader loader, IDataLayerContext context, DataLayerErrorBlock errorHandler)
    {
        this.loader = loader;
        this.context = context;
        this.errorHandler = errorHandler;
    }
    
    // This structure will keep the schema after parsing it from the JSON response
    private ArrayList<TableSchemaColumn> tableColumnsSchema = new ArrayList<TableSchemaColumn>();
    private TableSchemaColumn currentColumn;
    private String currentBigQueryColumnType;
    /**
     * Index-aligned with tableColumnsSchema: one entry per column. A missing type is stored as a
     * wrapped null so the indexes stay in step.
     */
    private ArrayList bigQueryColumnTypes = new ArrayList<>();
    
    // The value of the last key received
    private String lastKey;

    // The row obtained when preparing the loader; field values are written into it.
    private IDataRow loaderRow;
    
    /**
     * Column position within the current row. Reset to 0 after each "f" array closes.
     */
    private int nextFieldIndex;

    /**
     * Gets a value indicating whether we mapped the schema received from BigQuery into a valid loader,
     * which means that we will be able to process events from the "rows" map.
     */
    public boolean getLoaderPrepared()
    {
        return loaderRow != null;
    }
    
    /**
     * States only move forward: 0 to 1 when the schema "fields" array closes, and 1 to 2 when the
     * "rows" array closes.
     */
    private static int STATE_EXPECTING_SCHEMA = 0;
    private static int STATE_EXPECTING_ROWS = 1;
    private static int STATE_ROWS_FINISHED = 2;
    
    // State: 0 expects schema, 1 expects rows, and 2 means rows finished.
    private int state = STATE_EXPECTING_SCHEMA;

    // Signals whether we can proceed with any kind of processing.
    private boolean stopProcessing;
    
    // The level of depth when we are currently in
    // The depth starts at -1 and not 0 because it has to be incremented when we see
    // a didStartDictionary, dictionary being level 0. Then within an array, it will
    // be level 1, and within another dictionary, level 2, etc, so in this way we don't
    // need to start a per array/dictionary count.
    private int depth = -1;

    // The depth level when we validated we are following the pattern of valid paths
    // For example, stepping in "schema": { would validate us because the depth is 1
    // and the key is "schema", but stepping in "foo": { would not because there is no
    // such path in the JSON (it will be ignored)
    private int validatedDepth = -1;

    /**
    * Gets a value indicating whether to log an error if we get more field values than allowed by schema.
    * It will be reset to <code>false</code> for that instance after the error is logged.
    */
    private boolean logLengthCheck =true;

    private String _jobId;
    
    private String _jobLocation;
    
    private String _totalRows;
    
    private String _pageToken;

    private String setJobId(String value)
    {
        return _jobId = value;
    }

    public String getJobId()
    {
        return _jobId;
    }

    private String setJobLocation(String value)
    {
        return _jobLocation = value;
    }

    public String getJobLocation()
    {
        return _jobLocation;
    }

    private String setTotalRows(String value)
    {
        return _totalRows = value;
    }

    public String getTotalRows()
    {
        return _totalRows;
    }

    private String setPageToken(String value)
    {
        return _pageToken = value;
    }
    
    public String getPageToken()
    {
        return _pageToken;
    }

    public void didStartDocument()
    {
    }

    /**
     * There is no stopProcessing check here, so the flush still happens after an error or a forced
     * stop.
     */
    public void didEndDocument()
    {
        // Once we are done processing the JSON, we flush any remaining data in the loader.
        this.loader.flush();
    }

    public void didStartDictionary()
    {
        if (this.stopProcessing)
        {
            return;
        }
        
        this.depth++;
        
        // The parent container was not validated, so everything nested under an unrecognized path
        // is skipped.
        if (this.validatedDepth < this.depth - 1)
        {
            // skip any deeper validation
            return;
        }
        
        // The root dictionary (depth 0) is always accepted. Besides it, the accepted dictionaries
        // are "schema" (1), a row (2) and a cell (4).
        if ((this.depth != 0 && !this.validate(1, STATE_EXPECTING_SCHEMA, "schema")) && 
            !this.validate(2, STATE_EXPECTING_ROWS) && !this.validate(4, STATE_EXPECTING_ROWS) && !this.canIgnore())
        {
            // Otherwise, a dictionary is only expected as a field of the schema
            if (this.validate(3, STATE_EXPECTING_SCHEMA))
            {
                // One column is added per field dictionary, so column order follows the order of
                // the "fields" array.
                this.validatedDepth++;
        
                // Each dictionary within 3 should be a schema (TableFieldSchema)
                this.currentColumn = new TableSchemaColumn();
                // Reset so that a field without a "type" key does not inherit the previous field's
                // type.
                this.currentBigQueryColumnType = null;
        
                this.tableColumnsSchema.add(this.currentColumn);
            }

            return;
        }
        else
        {
            this.validatedDepth++;
        }
    }

    public void didEndDictionary()
    {
        if (this.stopProcessing)
        {
            return;
        }
        
        this.depth--;
        // The dictionary just closed was inside an unvalidated path. Otherwise validatedDepth
        // drops back to the current depth, undoing the increment made on entry.
        if (this.validatedDepth < this.depth)
        {
            // We are still inside a path that was not validated, so skip it.
            return;
        }
        
        this.validatedDepth = this.depth;

        // A field dictionary just closed. Its name is required, but its type may be missing.
        if (this.validate(2, STATE_EXPECTING_SCHEMA))
        {
            // We finished reading a dictionary in an expected place. The checks
            // below for column name and type
            if (this.currentColumn.getName() == null)
            {
                this.stopProcessing = true;
                this.errorHandler.invoke(new ReportPlusError("Bad schema for column"));
                return;
            }
            
            // we need to remember what the original name of the type was to be able to correctly convert values
            if (this.currentBigQueryColumnType == null)
            {
                this.bigQueryColumnTypes.add(NativeDataLayerUtility.wrapNull(null));
            }
            else
            {
                this.bigQueryColumnTypes.add(this.currentBigQueryColumnType);
            }
        }
    }

    public void didStartArray()
    {
        if (this.stopProcessing)
        {
            return;
        }
        
        this.depth++;
        
        if (this.validatedDepth < this.depth - 1)
        {
            return;
        }

        if (this.validate(2, STATE_EXPECTING_SCHEMA, "fields") || this.validate(1, STATE_EXPECTING_ROWS, "rows") || this.validate(3, STATE_EXPECTING_ROWS, "f") || this.canIgnore())
        {
            // We enter into an expected array: the schema fields (a depth of 2),
            // the rows (a depth of 1), or the fields within a row (a depth of 3)
            this.validatedDepth++;
        }
    }

    public void didEndArray()
    {
        if (this.stopProcessing)
        {
            return;
        }

        this.depth--;
        if (this.validatedDepth < this.depth)
        {
            return;
        }
        
        this.validatedDepth = this.depth;

        // The "fields" array closed. The state moves to rows even when prepareLoader fails;
        // stopProcessing then blocks all later events.
        if (this.validate(1, STATE_EXPECTING_SCHEMA))
        {
            // Once we load the entire schema, we know enough to prepare the loader
            this.prepareLoader();
            this.state = STATE_EXPECTING_ROWS;
        }
        else if (this.validate(2, STATE_EXPECTING_ROWS))
        {
            // Otherwise, we will keep loading rows into the loader; if appending
            // fails, the row is cleared and processing stops
            this.nextFieldIndex = 0;
            
            this.loader.appendRow(new DataLayerErrorBlock() {

                @Override
                public void invoke(ReportPlusError e) {
                    loaderRow.clear();
                    stopProcessing = true;
                    errorHandler.invoke(e);
                }
                
            });

            return;
        }
        else if (this.validate(0, STATE_EXPECTING_ROWS))
        {
            // We finished enumerating rows, no more rows are expected.
            this.state = STATE_ROWS_FINISHED;
        }
    }

    public void didMapKey(String key)
    {
        if (this.stopProcessing)
        {
            return;
        }

        this.lastKey = key;
    }

    // No difference between boolean and float/int, we use all the same way
    public void didAddBoolean(boolean value)
    {
        if (this.stopProcessing)
        {
            return;
        }

        if (!this.validateRowValue())
        {
            // We expect this boolean to be part of a row, not part of the schema
            return;
        }

        // Booleans are written as 1 or 0 numbers. Unlike strings, non-string values are not
        // checked against the schema length.
        this.loaderRow.setNumericValue(this.nextFieldIndex++, value ? 1 : 0);
    }
    
    public void didAddFloat(double value)
    {
        if (this.stopProcessing)
        {
            return;
        }

        if (!this.validateRowValue())
        {
            // We expect this value to be part of a row, not part of the schema
            return;
        }
        
        this.loaderRow.setNumericValue(this.nextFieldIndex++, value);
    }

    public void didAddInteger(long value)
    {
        if (this.stopProcessing)
        {
            return;
        }

        if (!this.validateRowValue())
        {
            // We expect this value to be part of a row, not part of the schema
            return;
        }
        
        this.loaderRow.setNumericValue(this.nextFieldIndex++, value);
    }

    public void didAddNull()
    {
        if (this.stopProcessing)
        {
            return;
        }

        if (!this.validateRowValue())
        {
            // We expect this value to be part of a row, not part of the schema
            return;
        }
        
        // Here, we set a null to the row value and move forward
        this.loaderRow.setNullValue(this.nextFieldIndex++);
    }
    
    public void didAddString(String value)
    {
        if (this.stopProcessing)
        {
            return;
        }

        if (this.validateRowValue())
        {
            // Values beyond the schema's column count are dropped. The error is logged only once
            // per handler instance.
            if (this.nextFieldIndex >= this.tableColumnsSchema.size())
            {
                // It is possible that if the query is concurrent with the table being changed
                // this will occur, the best is to log it for troubleshooting but ignore
                // the extra values
                if (this.logLengthCheck)
                {
                    BigQueryResponseJsonEventHandler.logger.error("Received more field values than expected given the schema");
                    this.logLengthCheck = false;
                }

                return;
            }

            TableSchemaColumn columnSchema = this.tableColumnsSchema.get(this.nextFieldIndex);
            // Same index as the column, because both lists are appended together per field.
            String bigQueryColumnType = (String)NativeDataLayerUtility.unwrapNull(this.bigQueryColumnTypes.get(this.nextFieldIndex));
            DashboardDataType columnType = columnSchema.getType();
            
            if (columnType == DashboardDataType.NUMBER)
            {
                double doubleValue;
                if ("BOOL".equals(bigQueryColumnType) || "BOOLEAN".equals(bigQueryColumnType))
                {
                    // These types will be returned as strings "true" or "false" that indicate a boolean, yet
                    // we are using DashboardDataType.NUMBER==double for booleans.
                    doubleValue = StringHelper.toLowerCaseInvariant(value).equals("true") ? 1 : 0;
                }
                else
                {
                    doubleValue = NativeStringUtility.parseCultureInvariantNumber(value);
                }

                this.loaderRow.setNumericValue(this.nextFieldIndex++, doubleValue);
            }
            else if (columnType == DashboardDataType.DATE_TIME || columnType == DashboardDataType.DATE || columnType == DashboardDataType.TIME)
            {
                Calendar dateValue;

                // The value is read as milliseconds and floor-divided to whole seconds, with 0 as
                // the fallback passed to toLong. For example, "1500" gives 1 s and "-1500" gives
                // -2 s, so pre-epoch times stay in the right second.
                if ("TIMESTAMP".equals(bigQueryColumnType))
                {
                    long milliseconds = NativeDataLayerUtility.toLong(value, 0L);
                    long seconds = DataLayerUtility.integerDivisionRoundingTowardsNegInf(milliseconds, 1000L);
                    dateValue = NativeDateTimeParser.parseUnixTimestamp(seconds);
                }
                else
                {
                    // DATE, TIME and DATETIME text is parsed as ISO 8601. A null result is written
                    // as a null cell.
                    dateValue = (Calendar)ISO8601DateParser.tryParse(value, ISO8601ParseReturnType.DATE);
                }

                if (!NativeNullableUtility.isNullDateTime(dateValue))
                {
                    this.loaderRow.setDateValue(this.nextFieldIndex++, NativeNullableUtility.unwrapDateTime(dateValue));
                }
                else
                {
                    this.loaderRow.setNullValue(this.nextFieldIndex++);
                }
            }
            else
            {
                this.loaderRow.setStringValue(this.nextFieldIndex++, value);
            }
        }
        else if (this.validatedDepth >= this.depth && this.validate(3, STATE_EXPECTING_SCHEMA))
        {
            // Our strings are accepted within 3 when we are processing the schema
            if ("name".equals(this.lastKey))
            {
                // setName returns the name, so the label always equals the column name.
                this.currentColumn.setLabel(this.currentColumn.setName(value));
            }
            else if ("type".equals(this.lastKey))
            {
                this.currentColumn.setType(BigQueryResponseJsonEventHandler.columnType(value));
                this.currentBigQueryColumnType = value;
            }
        }
        else if (this.lastKey != null && this.validate(1, STATE_EXPECTING_ROWS))
        {
            if (this.lastKey.equals("jobId"))
            {
                this.setJobId(value);
            }
            else if (this.lastKey.equals("location"))
            {
                this.setJobLocation(value);
            }
        }
        else if (this.lastKey != null && this.validate(0, STATE_EXPECTING_ROWS))
        {
            if (this.lastKey.equals("totalRows"))
            {
                this.setTotalRows(value);
            }
            else if (this.lastKey.equals("pageToken"))
            {
                this.setPageToken(value);
            }
        }
    }
    
    private boolean validateRowValue()
    {
        // A cell value is only the "v" entry at depth 4, inside a validated path, once the schema
        // is done.
        return this.validatedDepth >= this.depth && this.validate(4, STATE_EXPECTING_ROWS, "v");
    }

    // Checks to see we are we at the expected depth level (the current depth), with state, and key
    private boolean validate(int depth, int state, String key)
    {
        return this.depth == depth && this.state == state && this.lastKey.equals(key);
    }

    // Checks to see we are we in a depth we expect and the state is OK
    private boolean validate(int depth, int state)
    {
        return this.depth == depth && this.state == state;
    }

    /**
     * A null row stops processing here without invoking errorHandler; prepare already received the
     * handler.
     */
    private void prepareLoader()
    {
        // Prepare the loader and keep the row it returns; a later page of the job feeds the row
        // the first page prepared.
        this.loaderRow = this.loader.getPreparedRow() != null ? this.loader.getPreparedRow() : this.loader.prepare(this.tableColumnsSchema, this.context,  this.errorHandler);
        if (this.loaderRow == null)
        {
            this.stopProcessing = true;
            return;
        }
    }
    
    // This method returns true under special (unrecognized) paths where we want to just pass
    // through and generally ignore the subpath.
    private boolean canIgnore()
    {
        // Covers scenarios where there are keys in deeper nesting levels that are not expected
        // This is necessary to treat correctly even where the key is exactly fields, rows, f (from rows).
        return this.depth > 3 && this.state == STATE_EXPECTING_SCHEMA || this.depth > 4 && this.state == STATE_EXPECTING_ROWS;
    }
    
    /**
     * Unknown types, including null, fall back to STRING1. TIMESTAMP and DATETIME both map to
     * DATE_TIME, so the raw type is kept separately to tell them apart when reading values.
     */
    private static DashboardDataType columnType(String bigQueryType)
    {
        // Converts the type from BigQuery to the type from Report+
        // See: https://cloud.google.com/bigquery/docs/schemas

        if ("STRING".equals(bigQueryType))
        {
            return DashboardDataType.STRING1;
        }
        
        // We can treat these ones as just "numbers"
        if ("INTEGER".equals(bigQueryType) || "INT64".equals(bigQueryType))
        {
            return DashboardDataType.NUMBER;
        }

        // According to BigQuery, FLOAT = FLOAT64
        if ("FLOAT".equals(bigQueryType) || "FLOAT64".equals(bigQueryType))
        {
            return DashboardDataType.NUMBER;
        }

        if ("NUMERIC".equals(bigQueryType) || "BIGNUMERIC".equals(bigQueryType))
        {
            return DashboardDataType.NUMBER;
        }
        
        if ("DATETIME".equals(bigQueryType))
        {
            return DashboardDataType.DATE_TIME;
        }
        
        if ("DATE".equals(bigQueryType))
        {
            return DashboardDataType.DATE;
        }

        if ("TIME".equals(bigQueryType))
        {
            return DashboardDataType.TIME;
        }

        if ("TIMESTAMP".equals(bigQueryType))
        {
            return DashboardDataType.DATE_TIME;
        }

        if ("BOOL".equals(bigQueryType) || "BOOLEAN".equals(bigQueryType))
        {
            return DashboardDataType.NUMBER;
        }

        BigQueryResponseJsonEventHandler.logger.info("Found unsupported data type: {}. Falling back to string", bigQueryType);
        
        return DashboardDataType.STRING1;
    }

    /**
     * To be called when parsing is being terminated by force. In this case, we still want
     * to be able to run the logic after didEndDocument for example to flush data.
     */
    public void stopProcessing()
    {
        this.stopProcessing = true;    
    }
}
