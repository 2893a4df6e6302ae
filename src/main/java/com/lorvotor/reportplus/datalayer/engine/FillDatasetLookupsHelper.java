/*
 * Loads rows from a dataset iterator into a loader in pages of up to maxPendingRows, replacing the
 * values of lookup columns with looked-up values. processNextBatch copies each row into per-column
 * page buffers. It asks getLookupKeysCallback for the row's keys and resolves them from
 * lookupCache at once, or queues missing keys and remembers the row. After each page the fetch
 * callback is started as an internal task of th. Its success block fills the remembered rows from
 * the updated cache, appends every buffered row to the loader, resets the buffers and calls
 * processNextBatch again. Once rowCount rows are consumed, the loader is finished and handler is
 * invoked.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.FourObjectsBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.TwoObjectsBlock;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FillDatasetLookupsHelper {
  private static ILogger logger = LoggerFactory.getInstance().getLogger("FillDatasetLookupsHelper");
  
  /**
   * One Integer column position per lookup: entry lup is the column whose value lookup lup
   * replaces.
   */
  private ArrayList lookupDimMap;
  private IDatasetIterator iterator;
  private ArrayList<TableSchemaColumn> columns;
  private IDataLoader loader;
  private IDataRow loaderRow;
  private TaskHandle th;
  /**
   * Called with the iterator and lookupKeys; fills one key per lookup, and its Boolean result
   * decides whether the row uses lookups at all. A false result leaves the row with its raw
   * values.
   */
  private TwoObjectsBlock getLookupKeysCallback;
  /**
   * Given the fetch lists, the cache, a success block and errorHandler, it returns a TaskHandle.
   * Pending rows are later filled only from lookupCache, so fetched values must be stored there.
   */
  private FourObjectsBlock fetchLookupValuesCallback;
  private DataLayerSuccessBlock handler;
  private DataLayerErrorBlock errorHandler;
  //contains maps of lookupKey to value for each lookup value
  private HashMap[] lookupCache;
  //contains the lookup keys still to be fetched, one list per lookup
  private ArrayList[] valuesToFetch;
  private Object[] rowReplacements;
  //the current lookup keys (one per lookup)
  private String[] lookupKeys;
  //contains row indexes of rows that are missing lookups in this batch and have to be dumped here
  private ArrayList rowsWithMissingLookups;
  private int rowsWithMissingLookupsCounter = 0;
  //rows are dumped when pending rows reach maxPendingRows
  private int maxPendingRows;
  //the lookup keys are in the last raw table column
  private boolean lookupKeyIsInLastColumn;
  //stores the (to be) loaded dataset columns in pending rows
  private ArrayList dataColumns;
  //pageRelativeRowIndex is in range of 0..maxPendingRows-1
  private int pageRelativeRowIndex;
  //absoluteRowIndex should never overflow rowCount
  private int absoluteRowIndex;
  //the total number of dataset rows
  private int rowCount;


  /**
   * Keeps lookup keys in the lookup columns themselves, not in the last column.
   */
  public FillDatasetLookupsHelper(IDatasetIterator iterator, ArrayList<TableSchemaColumn> schema,
          ArrayList lookupDimMap, int rowCount,
          IDataLoader loader, IDataRow loaderRow, TaskHandle th,
          TwoObjectsBlock getLookupKeysCallback,
          FourObjectsBlock fetchLookupValuesCallback,
          DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    this(false, iterator, schema, lookupDimMap, rowCount, loader, loaderRow, th,
            getLookupKeysCallback, fetchLookupValuesCallback, handler, errorHandler);
  }
  
  public FillDatasetLookupsHelper(boolean lookupKeyIsInLastColumn,
          IDatasetIterator iterator, ArrayList<TableSchemaColumn> schema,
          ArrayList lookupDimMap, int rowCount,
          IDataLoader loader, IDataRow loaderRow, TaskHandle th,
          TwoObjectsBlock getLookupKeysCallback,
          FourObjectsBlock fetchLookupValuesCallback,
          DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    this.lookupKeyIsInLastColumn = lookupKeyIsInLastColumn;
    this.iterator = iterator;
    this.lookupDimMap = lookupDimMap;
    this.loader = loader;
    this.loaderRow = loaderRow;
    
    // initialize lookup cache
    this.lookupCache = new HashMap[lookupDimMap.size()];
    for (int i = 0; i < this.lookupCache.length; i++) {
      this.lookupCache[i] = new HashMap();
    }
    
    // initialize "to fetch" list
    this.valuesToFetch = new ArrayList[lookupDimMap.size()];
    for (int i=0;i<this.valuesToFetch.length;i++) {
      this.valuesToFetch[i] = new ArrayList();
    }
    
    this.lookupKeys = new String[lookupDimMap.size()];
    this.rowReplacements = new Object[lookupDimMap.size()];
    this.rowsWithMissingLookups = new ArrayList();
    this.rowsWithMissingLookupsCounter = 0;
    this.maxPendingRows = 100;
    
    // setup internal tables
    this.dataColumns = new ArrayList();
    // Page buffers mirror the schema one to one: NUMBER columns use a DoubleArrayBackedList, all
    // others an ObjectArrayBackedList, each enlarged to hold maxPendingRows rows.
    for (int i=0;i<schema.size();i++) {
      TableSchemaColumn col = schema.get(i);
      if( col.getType() == DashboardDataType.NUMBER ) {
        DoubleArrayBackedList dataColumn = new DoubleArrayBackedList(this.maxPendingRows);
        dataColumn.enlarge(this.maxPendingRows);
        
        this.dataColumns.add(dataColumn);
      }
      else {
        ObjectArrayBackedList objectColumn = new ObjectArrayBackedList(this.maxPendingRows);
        objectColumn.enlarge(this.maxPendingRows);
        
        this.dataColumns.add(objectColumn);
      }
    }
    
    this.columns = schema;
    this.rowCount = rowCount;
    this.th = th;
    this.getLookupKeysCallback = getLookupKeysCallback;
    this.fetchLookupValuesCallback = fetchLookupValuesCallback;
    this.handler = handler;
    this.errorHandler = errorHandler;
  }
  
  /**
   * Null dates and null objects are not written, so their slot keeps whatever the buffer held,
   * which is why buffers are reset after each page.
   */
  private void transferCurrentRow() {
    for(int i = 0; i < this.columns.size(); i++ ) {
      TableSchemaColumn col = this.columns.get(i);
      Object dataColumn = this.dataColumns.get(i);
      switch(col.getType()) {
        case NUMBER:
          ((DoubleArrayBackedList)dataColumn).set(this.pageRelativeRowIndex, this.iterator.getNumberValue(i));
          break;
        case DATE:
        case DATE_TIME:
        case TIME:
          Calendar dateTime = this.iterator.getDateTimeValue(i);
          if( !NativeNullableUtility.isNullDateTime(dateTime)) {
            ((ObjectArrayBackedList)dataColumn).set(this.pageRelativeRowIndex, dateTime);
          }
          break;
        case STRING1:
          Object v = this.iterator.getObjectValue(i);
          if( v != null ) {
            ((ObjectArrayBackedList)dataColumn).set(this.pageRelativeRowIndex, v);
          }
          break;
      }
    }
  }

  /**
   * Expects col to be an object column; null markers come back as Java null.
   */
  private String getString(int row, int col) {
    return (String)NativeNullableUtility.unwrapNull(((ObjectArrayBackedList)this.dataColumns.get(col)).get(row));
  }

  private void setValue(int row, int col, Object value) {
    ((ObjectArrayBackedList)this.dataColumns.get(col)).set(row, NativeNullableUtility.wrapNull(value));
  }

  private void setDoubleValue(int row, int col, double value) {
    ((DoubleArrayBackedList)this.dataColumns.get(col)).set(row, value);
  }
  
  private void setValueInCurrentRow(int col,  String value) {
    setValue(this.pageRelativeRowIndex, col, value);
  }
  
  /**
   * Example: rowCount 250 gives pages of 100, 100 and 50 rows; the fourth call sees
   * absoluteRowIndex 250 and finishes.
   */
  public void processNextBatch() {
    if( this.absoluteRowIndex < this.rowCount ) {
      this.pageRelativeRowIndex = 0;
      while( this.pageRelativeRowIndex < this.maxPendingRows && this.absoluteRowIndex < this.rowCount ) {
        // A -1 ends processing here: the page is not dumped, and neither loader.finished nor
        // handler is called.
        if( this.iterator.moveNext(this.errorHandler) == -1 ) {
          return;
        }
        
        transferCurrentRow();
        
        // lookupKeys is overwritten for every row, so keys of deferred rows are later read back
        // from the buffered row instead.
        if(NativeNullableUtility.unwrapBool((Boolean)this.getLookupKeysCallback.invoke(this.iterator, this.lookupKeys))) {
          boolean hasAllLookupValues = true;
          for(int lup = 0; lup < this.lookupDimMap.size(); lup++) {
            String lookupKey = this.lookupKeys[lup];
            if( lookupKey != null ) {
              String lookupValue = (String)this.lookupCache[lup].get(lookupKey);
              this.rowReplacements[lup] = NativeNullableUtility.wrapNull(lookupValue);
              // A key missing in several rows of a page is queued once per row.
              if( lookupValue == null ) {
                //queue the key for fetching
                this.valuesToFetch[lup].add(lookupKey);
                hasAllLookupValues = false;
              }              
            }
            else {
              this.rowReplacements[lup] = NativeNullableUtility.wrapNull(null); 
            }
          }
          
          // A row whose keys are all cached, or null, is completed now; a null key leaves that
          // column's raw value.
          if( hasAllLookupValues ) {
            //replace the raw column values with the lookup values
            for(int dimIndex = 0; dimIndex < this.lookupDimMap.size(); dimIndex++) {     
              Object repl = NativeNullableUtility.unwrapNull(this.rowReplacements[dimIndex]);
              if( repl != null ) {
                int dimPos = (Integer)this.lookupDimMap.get(dimIndex);
                setValueInCurrentRow(dimPos,  (String)repl);
              }
            }
          }
          else {
            //delay loading the row
            this.rowsWithMissingLookups.add(this.pageRelativeRowIndex);
          }
        }
        
        // absoluteRowIndex persists across pages. pageRelativeRowIndex ends as the number of rows
        // buffered in this page, which bounds the dump loop.
        this.absoluteRowIndex++;
        this.pageRelativeRowIndex++;
      }
      
      // prime asynch call with call to recurse
      this.th.addInternalTask((TaskHandle)this.fetchLookupValuesCallback.invoke(this.valuesToFetch, 
        this.lookupCache, 
        new DataLayerSuccessBlock() {
        // Runs each page's completion, including pages with nothing to fetch, since the fetch
        // callback is started for every page.
        @Override
        public void invoke() {
          for(int ridx = 0; ridx < FillDatasetLookupsHelper.this.rowsWithMissingLookups.size(); ridx++) {
            //fill out lookups for missing row
            int row = (Integer)FillDatasetLookupsHelper.this.rowsWithMissingLookups.get(ridx);
            for (int lup = 0; lup < FillDatasetLookupsHelper.this.lookupDimMap.size(); ++lup) {
              int dimPos = (Integer)FillDatasetLookupsHelper.this.lookupDimMap.get(lup);
              String lookupKey;
              // The raw value in the lookup column (or the last column) is the key. It is
              // overwritten only when the cache holds the key, so an unresolved key stays as the
              // loaded value.
              if( FillDatasetLookupsHelper.this.lookupKeyIsInLastColumn ) {
                lookupKey = getString(row, FillDatasetLookupsHelper.this.columns.size() - 1);
              }
              else {
                lookupKey = getString(row, dimPos);
              }
              if (lookupKey != null) {
                // get cached value
                HashMap colLookupCache = FillDatasetLookupsHelper.this.lookupCache[lup];
                if (colLookupCache.containsKey(lookupKey)) {
                  Object lookupValue = colLookupCache.get(lookupKey);
                  // NUMBER lookup columns take the cached value as a Double and all others store
                  // it as an object.
                  switch(columns.get(dimPos).getType()) {
                    case NUMBER:
                      setDoubleValue(row, dimPos, (Double)lookupValue);
                      break;
                    default:
                      setValue(row, dimPos, lookupValue);
                      break;
                  }
                }
              }
            }
          }

          // dump table
          for (int r = 0; r < FillDatasetLookupsHelper.this.pageRelativeRowIndex; ++r) {
            // Row r is written into the shared loaderRow column by column, then appended; null
            // dates and strings become explicit null values.
            for (int c = 0; c < dataColumns.size(); ++c) {
              Object dataColumn = dataColumns.get(c);
              switch(columns.get(c).getType()) {
                case NUMBER:
                  FillDatasetLookupsHelper.this.loaderRow.setNumericValue(c, ((DoubleArrayBackedList)dataColumn).get(r));
                  break;
                case DATE:
                case DATE_TIME:
                case TIME:
                  Calendar dateValue = (Calendar)((ObjectArrayBackedList)dataColumn).get(r);
                  if( !NativeNullableUtility.isNullDateTime(dateValue) ) {
                    FillDatasetLookupsHelper.this.loaderRow.setDateValue(c, NativeNullableUtility.unwrapDateTime(dateValue));
                  }
                  else {
                    FillDatasetLookupsHelper.this.loaderRow.setNullValue(c);
                  }
                  break;
                case STRING1:
                  Object v = NativeNullableUtility.unwrapNull(((ObjectArrayBackedList)dataColumn).get(r));
                  if( v != null ) {
                    FillDatasetLookupsHelper.this.loaderRow.setStringValue(c, (String)NativeNullableUtility.unwrapNull(v));
                  }
                  else {
                    FillDatasetLookupsHelper.this.loaderRow.setNullValue(c);
                  }
                  break;
              }              
            }
            // A false result stops here, without recursing, finishing the loader or invoking
            // handler.
            if (!FillDatasetLookupsHelper.this.loader.appendRow(FillDatasetLookupsHelper.this.errorHandler)) {
               return;
            }
          }

          // Counts rows that waited for a fetch; it is reported only in the final debug log.
          FillDatasetLookupsHelper.this.rowsWithMissingLookupsCounter += FillDatasetLookupsHelper.this.rowsWithMissingLookups.size();

          //clear missing lookups and "values to fetch" lists
          for (int valueIndex = 0; valueIndex < FillDatasetLookupsHelper.this.valuesToFetch.length; ++valueIndex) {
            FillDatasetLookupsHelper.this.valuesToFetch[valueIndex].clear();
          }
          FillDatasetLookupsHelper.this.rowsWithMissingLookups.clear();
          // Buffers are cleared and enlarged again so the next page starts with maxPendingRows
          // empty slots rather than this page's values.
          FillDatasetLookupsHelper.this.clearDataColumns();
          // Recursion continues the load; lookupCache is kept, so keys fetched once resolve
          // immediately in later pages.
          FillDatasetLookupsHelper.this.processNextBatch();
        }
      }
      , this.errorHandler));
    }
    else {
      logger.debug("Finished filling lookups, {} rows in a total of {}", this.rowsWithMissingLookupsCounter, this.rowCount);
      // Called with partialLoad false; a false result means the loader already reported an error,
      // so handler is skipped.
      if( !this.loader.finished(false, this.errorHandler) ) {
        //Error occurred
        return;
      }
      this.handler.invoke();
    }
  }
  
  private void clearDataColumns() {
    for(int i = 0; i< this.dataColumns.size(); i++) {
      Object dataColumn = this.dataColumns.get(i);
      if( dataColumn instanceof DoubleArrayBackedList ) {
        ((DoubleArrayBackedList)dataColumn).clear();
        ((DoubleArrayBackedList)dataColumn).enlarge(this.maxPendingRows);
      }
      else {
        ((ObjectArrayBackedList)dataColumn).clear();
        ((ObjectArrayBackedList)dataColumn).enlarge(this.maxPendingRows);
      }
    }
  }

  
}
