/*
 * Stores a dataset in a SQLite file through JDBC and answers SQL queries against it. A new store
 * builds a "dataset" table and a "metadata" table, then receives rows one by one through
 * rowFinished using a single prepared insert. The "dataset" table holds a running row number
 * followed by one column per field, and the "metadata" table describes the fields. Reopening an
 * existing file rebuilds the field list from that metadata table instead. Dates are kept as whole
 * seconds since the epoch and read back as UTC calendars. Results come back as row arrays, as
 * typed column lists or pushed into a loader, and at most one streaming iterator may be open at a
 * time. Unless keepData runs, finalization deletes a file this instance created, together with its
 * ".tmp" marker.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.DatasetStorageParams;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.QueryResult;
import com.lorvotor.reportplus.datalayer.engine.RPDataRow;
import com.lorvotor.reportplus.datalayer.util.ReportPlusErrorWrapper;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * IDbDatasetStorage implementation that uses a sqlite file as storage.
 * Unless keepData is called, the sqlite file is deleted when the storage is finalized.
 */
public class NativeDbSqliteStorage extends NativeBaseDbSqliteStorage
{
	private static final ILogger logger = LoggerFactory.getInstance().getLogger("DbSqliteStorage");
	
	/**
	 * Shared by every date conversion so stored seconds are always read at zero offset,
	 * independent of the machine's default zone.
	 */
	private static final TimeZone utcTimeZone = NativeDateUtility.getZeroOffsetTimeZone();
	/**
	 * Opened by either constructor and shared by every query, insert and attach; closeConnection
	 * and finalize close it.
	 */
	private Connection connection;
	/**
	 * Prepared only when a new database is created; it binds the row number plus one value per
	 * field and is reused for every row.
	 */
	private PreparedStatement insertStatement;
	/**
	 * Set by keepData; when true, finalize leaves the database file in place.
	 */
	private boolean keepData;
	/**
	 * True only when this instance created the file, so a store opened from an existing path never
	 * deletes that file on finalize.
	 */
	private boolean fileCreated;
	
	/**
	 * The single open iterator, if any; guarded by lock and cleared by closeConnection or by a
	 * failed setup so that a new one can be created.
	 */
	private SqliteDatasetIterator iterator;
	private final Object lock = new Object();

	/**
	 * Loading the driver class registers it with DriverManager so "jdbc:sqlite:" URLs resolve; a
	 * failure is only logged and shows up later when a connection is requested.
	 */
	static
	{
		try
		{
			Class.forName("org.sqlite.JDBC");
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance().getLogger().error("Couldn't initialize SQLite Driver: {}", e);
		}
	}
	
	/**
	 * Creates a fresh database at path for the given metadata: marker file, connection, both
	 * tables, then the insert statement.
	 */
	public NativeDbSqliteStorage(DatasetMetadata metadata, String path, IDataLayerContext context, DatasetStorageParams p)
	{
		super(metadata, path, p);
		this.context = context;
		createDatabase();
	}

	/**
	 * Opens an existing database; metadata starts null and is rebuilt from the file's metadata
	 * table, and no insert statement is prepared here.
	 */
	public NativeDbSqliteStorage(String path, IDataLayerContext context, DatasetStorageParams p)
	{
		super(null, path, p);
		this.context = context;
		openDatabase();
		loadMetadata();
	}

	/**
	 * Writes one row: parameter 1 gets the running row number and field f binds to parameter f +
	 * 2, so with three fields the values fill parameters 2, 3 and 4. Returning false tells the
	 * caller to stop sending rows; a SQLException is printed and the method still returns true
	 * without counting the row.
	 */
	@Override
	public boolean rowFinished(IDataRow row, DataLayerErrorBlock errorHandler)
	{
		RPDataRow dataRow = (RPDataRow)row;
		int fieldCount = dataRow.getFieldCount();
		
		// Row limit: with maxRows 100, rows 0 to 99 are inserted, and the 101st call records
		// failure code 1, ends loading and rejects the row.
		if (maxRows != null && rowCount >= maxRows)
		{
			appendRowFailed = 1;
			endLoading(errorHandler);
			return false;
		}
		
		try
		{
			insertStatement.setLong(1, rowCount);
			for (int f = 0; f < fieldCount; f++)
			{
				switch (dataRow.getFieldType(f))
				{
					case DATE:
					case DATE_TIME:
					case TIME:
						Calendar calendar = (Calendar)dataRow.getObjectValue(f);
						if (calendar == null)
						{
							insertStatement.setNull(f + 2, Types.DOUBLE);
						}
						else
						{
							// Milliseconds are divided by 1000 into whole seconds before storing,
							// e.g. 90061500 ms is stored as 90061.
							long milliseconds = calendar.getTime().getTime();
							long seconds = DataLayerUtility.integerDivisionRoundingTowardsNegInf(milliseconds, 1000L);
							insertStatement.setLong(f + 2, seconds);
						}
						break;
					case NUMBER:
						Object valueWrapper = dataRow.getObjectValue(f);
						if (valueWrapper == null)
						{
							insertStatement.setNull(f + 2, Types.DOUBLE);
						}
						else
						{
							double value = (Double)dataRow.getObjectValue(f);
							// NaN is stored as SQL NULL, the same as a missing number, so the two
							// cannot be told apart when read back.
							if (Double.isNaN(value))
							{
								insertStatement.setNull(f + 2, Types.DOUBLE);
							}
							else
							{
								insertStatement.setDouble(f + 2, value);
							}
						}
						break;
					case STRING1:
						String strValue = (String)dataRow.getObjectValue(f);
						if (strValue == null)
						{
							insertStatement.setNull(f + 2, Types.VARCHAR);
						}
						else
						{
							// size check
							if (maxStringSize != null && strValue.length() > maxStringSize.intValue())
							{
								// Strings longer than maxStringSize are cut to that many
								// characters, e.g. a limit of 5 turns "abcdefgh" into "abcde", and
								// the trimmed flag is raised.
								strValue = strValue.substring(0, maxStringSize.intValue());
								someStringsTrimmed = true;
							}
							// The running total counts characters after trimming, summed across
							// every row and field.
							totalStringSize += (long)strValue.length();
							if (maxTotalStringsSize != null && totalStringSize >= maxTotalStringsSize)
							{
								// finished
								appendRowFailed = 2;
								// Once the total reaches maxTotalStringsSize the whole row is
								// dropped before executeUpdate, although its earlier fields were
								// already bound, and failure code 2 is recorded.
								endLoading(errorHandler);
								return false;
							}
							insertStatement.setString(f + 2, strValue);
						}
						break;
				}
			}
			// rowCount only advances after a successful insert, so after a failed insert the next
			// row reuses the same row number.
			insertStatement.executeUpdate();
			rowCount++;
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
		}

		return true;
	}

	/**
	 * Closes the insert statement and the connection, then discards any open iterator under lock
	 * so iterator() can succeed again; an exception is printed and skips the remaining steps.
	 */
	@Override
	public void closeConnection()
	{
		try
		{
			if (insertStatement != null)
			{
				insertStatement.close();
			}
			if (connection != null)
				connection.close();
			
			// clean up the iterator
			synchronized (lock)
			{
				if (iterator != null)
				{
					iterator.cleanUp();
					iterator = null;
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}


	/**
	 * Runs arbitrary SQL and returns each row as an array of the driver's own objects, sized from
	 * the result's column count; SQL errors are rethrown unchecked.
	 */
	public ArrayList<Object[]> runQuery(String query)
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);
			ArrayList<Object[]> result = new ArrayList<Object[]>();
			int columnCount = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				Object[] row = new Object[columnCount];
				for (int c = 0; c < columnCount; c++)
				{
					row[c] = rs.getObject(c + 1);
				}
				result.add(row);
			}
			return result;
		}
		catch (SQLException exc)
		{
			throw new RuntimeException(exc);
		}
		finally
		{
			release(stmt, rs);
		}
	}
	
	/**
	 * Converts columns by the declared field types; the array length comes from fields, so the
	 * query must select at least that many columns in field order.
	 */
	@Override
	public ArrayList runQuery(String query, ArrayList<DatasetField> fields)
	{
		Statement stmt = null;
		ResultSet rs = null;
		int columnCount = fields.size();
		try
		{
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);
			ArrayList<Object[]> result = new ArrayList<Object[]>();
			while (rs.next())
			{
				Object[] row = new Object[columnCount];
				for (int c = 0; c < columnCount; c++)
				{
					switch (fields.get(c).getType())
					{
						case DATE:
						case DATE_TIME:
						case TIME:
							// Stored seconds become a UTC calendar, e.g. 90061 is 1970-01-02
							// 01:01:01 UTC; SQL NULL stays null.
							long seconds = rs.getLong(c + 1);
							if (rs.wasNull())
							{
								row[c] = null;
								break;
							}
							Calendar calendar = GregorianCalendar.getInstance();
							calendar.setTimeZone(utcTimeZone);
							calendar.setTimeInMillis(seconds * 1000L);
							row[c] = calendar;
							break;
						case NUMBER:
							row[c] = rs.getDouble(c + 1);
							break;
						// Any type other than dates and numbers is read as text.
						default:
							row[c] = rs.getString(c + 1);
							break;
					}
				}
				result.add(row);
			}
			return result;
		}
		catch (SQLException exc)
		{
			throw new RuntimeException(exc);
		}
		finally
		{
			release(stmt, rs);
		}
	}
	
	/**
	 * Builds one list per field, primitive doubles for numbers and objects otherwise, fills them
	 * column by column and hands the lists to handler with a truncation flag.
	 */
	@Override
	public void runColumnsQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields,
			int maxRowsToRead, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		int fieldCount = fields.size();
		ArrayList<Object> columns = new ArrayList<Object>();
		for (DatasetField field : fields)
		{
			if (field.getType() == DashboardDataType.NUMBER)
				columns.add(new DoubleArrayBackedList());
			else
				columns.add(new ObjectArrayBackedList());
		}

		Statement stmt = null;
		ResultSet rs = null;
		
		int col, rowsCount;
		rowsCount = 0;
		try
		{
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				// The counter is bumped before the limit check so one extra row is fetched to
				// detect truncation: with maxRowsToRead 10 and 11 rows, the 11th raises it to 11,
				// the loop stops and the flag is true; with exactly 10 rows it is false.
				rowsCount++;
				if (maxRowsToRead > 0 && rowsCount > maxRowsToRead)
					break;
				
				for (col = 0; col < fieldCount; col++)
				{
					switch (fields.get(col).getType())
					{
						case DATE:
						case DATE_TIME:
						case TIME:
							ObjectArrayBackedList dateList = (ObjectArrayBackedList)columns.get(col);
							long interval = rs.getLong(col + 1);
							if (rs.wasNull())
							{
								dateList.add(null);
							}
							else
							{
								Calendar calendar = date(interval);
								dateList.add(calendar);
							}
							break;
						case NUMBER:
							DoubleArrayBackedList numberList = (DoubleArrayBackedList)columns.get(col);
							double value = rs.getDouble(col + 1);
							if (rs.wasNull())
							{
								// Numeric NULLs become NaN in the double list, matching how
								// rowFinished stored NaN as NULL.
								numberList.add(Double.NaN);
							}
							else
							{
								numberList.add(value);
							}
							break;
						default:
							ObjectArrayBackedList stringList = (ObjectArrayBackedList)columns.get(col);
							stringList.add(rs.getString(col + 1));
							break;
					}
				}
			}
		}
		catch (SQLException exc)
		{
			// On a SQL error only errorHandler is called, never handler.
			exc.printStackTrace();
			errorHandler.invoke(ReportPlusError.createError(exc));
			return;
		}
		finally
		{
			release(stmt, rs);
		}
		
		// A maxRowsToRead of zero or less means no limit, so the flag is then always false.
		handler.invoke(new QueryResult(columns, maxRowsToRead > 0 ? rowsCount > maxRowsToRead : false));
	}

	/**
	 * Converts a number of seconds since the epoch into a non-lenient UTC calendar.
	 */
	public static Calendar date(long interval) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeZone(utcTimeZone);
		calendar.setTimeInMillis(interval * 1000L);
		// Set after the instant is fixed, so a later out-of-range field change on the returned
		// calendar throws instead of rolling over.
		calendar.setLenient(false);
		return calendar;
	}
	
	/**
	 * Streams query rows into loader: each row's values are written into the shared dataRow, then
	 * appendRow consumes it; a false return stops reading early but still finishes normally.
	 */
	@Override
	public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields,
			IDataLoader loader,
			IDataRow dataRow, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		int fieldCount = fields.size();
		
		// Without a supplied row, the loader prepares one from a schema derived from fields; if
		// that yields null the method returns without calling either handler.
		if (dataRow == null)
		{
			ArrayList<TableSchemaColumn> schema = DatasetMetadata.getSchemaFromDatasetFields(fields);
			dataRow = loader.prepare(schema, context, errorHandler);
			if (dataRow == null)
				return;
		}

		ReportPlusErrorWrapper errorWrapper = new ReportPlusErrorWrapper();
		Statement stmt = null;
		ResultSet rs = null;

		int col;
		try
		{
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				for (col = 0; col < fieldCount; col++)
				{
					switch (fields.get(col).getType())
					{
						case DATE:
						case DATE_TIME:
						case TIME:
							long interval = rs.getLong(col + 1);
							if (rs.wasNull())
							{
								dataRow.setNullValue(col);
							}
							else
							{
								Calendar calendar = date(interval);
								dataRow.setDateValue(col, calendar);
							}
							break;
						case NUMBER:
							double value = rs.getDouble(col + 1);
							if (rs.wasNull())
							{
								dataRow.setNullValue(col);
							}
							else
							{
								dataRow.setNumericValue(col, value);
							}
							break;
						default:
							String strValue = rs.getString(col + 1);
							// SQL NULL goes through setNullValue rather than being passed as a
							// null string.
							if (rs.wasNull())
							{
								dataRow.setNullValue(col);
							}
							else
							{
								dataRow.setStringValue(col, strValue);
							}
							break;
					}
				}
				if (!loader.appendRow(errorWrapper))
				{
					break;
				}
			}
		}
		catch (Exception exc)
		{
			logger.error("Exception in runLoaderQuery, for storage {}.\n{}", databasePath,
					ExceptionUtils.getStackTrace(exc));
			exc.printStackTrace();
			errorHandler.invoke(ReportPlusError.createError(exc));
			return;
		}
		finally
		{
			release(stmt, rs);
		}
		
		// Errors collected by appendRow take precedence; otherwise loader.finished runs before
		// handler, so the loader is complete when the caller is notified.
		if (errorWrapper.hasError())
		{
			errorHandler.invoke(errorWrapper.getError());
		}
		else
		{
			loader.finished(false, errorHandler);
			handler.invoke();
		}
	}

	/**
	 * Order matters: fileCreated and the marker file come before the connection, so finalize
	 * cleans up even if a later step fails, and the tables exist before the insert statement is
	 * prepared against dataset's columns.
	 */
	private void createDatabase()
	{
		try
		{
			// Create a temp flag file.
			fileCreated = true;
			(new File(getTempFlagFile())).createNewFile();
			
			connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
			// Turning off the rollback journal and disk syncing speeds up bulk inserts at the cost
			// of crash safety for this file.
			execute("PRAGMA journal_mode = Off;");
			execute("PRAGMA synchronous = Off;");
			logger.debug("Created {}", databasePath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure here aborts construction with an unchecked exception.
			throw new RuntimeException(e);
		}
		
		createDataTable();
		createMetadataTable();
		prepareInsertStatement();
	}

	/**
	 * The marker is the database path plus ".tmp"; keepData or finalize removes it, so one left
	 * behind marks a file that was neither kept nor cleaned up.
	 */
	private String getTempFlagFile() {
		return databasePath + ".tmp";
	}
	
	private void openDatabase()
	{
		try
		{
			connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Columns carry no declared types, so SQLite stores each bound value as it comes; field names
	 * pass through getSafeSqliteIdentifier before going into the SQL.
	 */
	private void createDataTable()
	{
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("CREATE TABLE dataset");
		sqlBuilder.append("(_rp_rowid");
		for (DatasetField field : metadata.getFields())
		{
			sqlBuilder.append(", ");
			sqlBuilder.append(NativeDataLayerUtility.getSafeSqliteIdentifier(field.getName()));
		}
		sqlBuilder.append(")");
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.executeUpdate(sqlBuilder.toString());
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			return;
		}
		finally
		{
			release(stmt, null);
		}
	}

	/**
	 * Records each field's position, name, label, numeric type value and expression so a reopened
	 * store can rebuild the same field list; failures are printed, not thrown.
	 */
	private void createMetadataTable()
	{
		String sql;
		sql = "CREATE TABLE metadata(fieldIndex, fieldId, fieldLabel, fieldType, fieldExpression)";
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.executeUpdate(sql.toString());
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			release(stmt, null);
		}

		sql = "INSERT INTO metadata" +
				"(fieldIndex, fieldId, fieldLabel, fieldType, fieldExpression) " +
				"VALUES (?, ?, ?, ?, ?)";
		PreparedStatement insertStmt = null;
		try
		{
			insertStmt = connection.prepareStatement(sql);
			List<DatasetField> fields = metadata.getFields();
			DatasetField field;
			for (int i = 0; i < fields.size(); i++)
			{
				field = fields.get(i);
				insertStmt.setInt(1, i);
				insertStmt.setString(2, field.getName());
				insertStmt.setString(3, field.getLabel());
				insertStmt.setInt(4, field.getType().getValue());
				insertStmt.setString(5, field.getExpression());
				insertStmt.executeUpdate();
			}
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			return;
		}
		finally
		{
			release(insertStmt, null);
		}
	}

	@Override
	public void loadMetadata()
	{
		// Replaces any current metadata; ordering by fieldIndex restores the fields in the dataset
		// table's column order.
		metadata = new DatasetMetadata();
		String sql = "SELECT fieldId, fieldLabel, fieldType, fieldExpression " +
			"FROM metadata " +
			"ORDER BY fieldIndex ASC";
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next())
			{
				String name = rs.getString(1);
				String label = rs.getString(2);
				int typeValue = rs.getInt(3);
				// The stored integer is mapped back through DashboardDataType.valueOf, mirroring
				// the getValue used when writing.
				DatasetField field = new DatasetField(name, DashboardDataType.valueOf(typeValue));
				field.setExpression(rs.getString(4));
				field.setLabel(label);
				metadata.addField(field);
			}
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			return;
		}
		finally
		{
			release(stmt, rs);
		}
	}

	/**
	 * One placeholder for _rp_rowid plus one per field, e.g. three fields give "INSERT INTO
	 * dataset VALUES (?,?,?,?)".
	 */
	private void prepareInsertStatement()
	{
		int fieldCount = metadata.getFields().size();

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("INSERT INTO dataset VALUES (?");
		for (int i = 0; i < fieldCount; i++)
		{
			sqlBuilder.append(",?");
		}
		sqlBuilder.append(")");

		try
		{
			insertStatement = connection.prepareStatement(sqlBuilder.toString());
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Starts an explicit transaction so the following inserts commit together at END TRANSACTION
	 * instead of one by one in autocommit mode.
	 */
	@Override
	protected void prepareTransaction()
	{
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.executeUpdate("BEGIN TRANSACTION");
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			return;
		}
		finally
		{
			release(stmt, null);
		}
	}

	/**
	 * Commits whatever was written since BEGIN; errors are only printed.
	 */
	@Override
	protected void endTransactionIfNeeded()
	{
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.executeUpdate("END TRANSACTION");
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			return;
		}
		finally
		{
			release(stmt, null);
		}
	}
	
	/**
	 * Appends every row of another store's file by attaching it as "other", copying with SELECT *
	 * and detaching; columns match by position, and _rp_rowid values are copied as they are.
	 */
	@Override
	public void merge(IDbDatasetStorage storage)
	{
		try
		{
			executeUpdate("ATTACH DATABASE \"" + storage.getPath() + "\" as other");
			executeUpdate("INSERT INTO dataset SELECT * FROM other.dataset");
			executeUpdate("DETACH DATABASE other");
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
		}
	}
	
	private void executeUpdate(String sql) throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.executeUpdate(sql);
		}
		finally
		{
			release(stmt, null);
		}
	}

	private void execute(String sql) throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.execute(sql);
		}
		finally
		{
			release(stmt, null);
		}
	}

	/**
	 * Makes another dataset's file queryable on this connection under alias, e.g. alias.dataset;
	 * dettachDataset undoes it by the same alias.
	 */
	@Override
	public void attachDataset(IDbDataset dataset, String alias)
	{
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.executeUpdate("ATTACH DATABASE \"" + dataset.getFilePath() + "\" as " + alias);
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			return;
		}
		finally
		{
			release(stmt, null);
		}
	}
	
  /**
   * Passes a null connection so only the statement and result set are closed and the shared
   * connection stays open.
   */
  static void release(Statement stmt, ResultSet rs) {
    JdbcUtils.releaseResources(null, stmt, rs);
  }
  
  @Override
  protected void dettachDataset(IDbDataset dataset, String alias)
  {
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.executeUpdate("DETACH DATABASE " + alias);
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			return;
		}
		finally
		{
			release(stmt, null);
		}
  }

	/**
	 * Closes the connection, then deletes the database file and marker only if this instance
	 * created the file and keepData was not called; each failure is logged and super.finalize
	 * always runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		logger.debug("finalize for {}", databasePath);
		try
		{
			logger.debug("Will close connection to {}", databasePath);
			connection.close();
		}
		catch (Throwable t)
		{
			logger.error("Unable to close connection to {}", databasePath);
		}
		try
		{
			if (!keepData && fileCreated)
			{
				logger.debug("Attempt to remove file: {}", databasePath);
				
				if (!NativeFileUtility.deleteFile(databasePath))
				{
					logger.error("[cache] Couldn't delete file while cleaning up sqlite storage. File: {}",
							databasePath);
				}
				if (!NativeFileUtility.deleteFile(getTempFlagFile()))
				{
					logger.error("[cache] Couldn't delete temp file flag for {} while cleaning up sqlite storage.", databasePath);
				}
			}
			else
			{
				logger.debug("Keeping {}", databasePath);
			}
		}
		catch (Throwable t)
		{
			try
			{
				logger.error("[cache] Error while cleaning up sqlite storage. File:{}, error: {}", databasePath, t);
			}
			catch (Throwable e)
			{
				// Swallow as last resort.
			}
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Marks the file to survive finalization and removes its marker, the sign that the file is
	 * meant to be kept.
	 */
	@Override
	public void keepData()
	{
		keepData = true;
		if (!NativeFileUtility.deleteFile(getTempFlagFile()))
		{
			logger.error("[cache] temp flag file for {} could not be deleted.", databasePath);
		}
	}
	
	/**
	 * Allows one open iterator per store: another request fails until closeConnection clears it or
	 * setup fails. The query selects fields by their safe names in metadata order, leaving out
	 * _rp_rowid.
	 */
	@Override
	public IDatasetIterator iterator(DataLayerErrorBlock errorHandler)
	{
		boolean success = false;
		ReportPlusError error = null;
		
		// Make sure this is the only iterator of this storage
		synchronized (lock)
		{
			if (iterator == null)
				iterator = new SqliteDatasetIterator();
			else
				error = new ReportPlusError("Attempt to create another iterator");
		}
		
		if (error != null)
		{
			if (errorHandler != null)
				errorHandler.invoke(error);
			return null;
		}
		
		StringBuilder sqlProjection = new StringBuilder();
		ArrayList<DatasetField> fields = metadata.getFields();
		for (int i = 0; i < fields.size(); i++)
		{
	  	DatasetField col = fields.get(i);
	  	if (i > 0)
	  		sqlProjection.append(", ");
	  	sqlProjection.append(NativeDataLayerUtility.getSafeSqliteIdentifier(col.getName()));
		}

		try
		{
			// The statement and result set are stored on the iterator, which holds them until
			// cleanUp.
			iterator.stmt = connection.createStatement();
			iterator.rs = iterator.stmt.executeQuery("select " + sqlProjection + " from dataset");
			success = true;
		}
		catch (Exception exc)
		{
			error = ReportPlusError.createError(exc);
		}
		finally
		{
			// clean up if there was an error
			if (!success)
			{
				// On failure the half-built iterator releases what it holds and the slot is
				// cleared under lock so a later call can try again.
				iterator.cleanUp();
				synchronized (lock)
				{
					iterator = null;
				}
			}
		}
		
		// errorHandler may be null, in which case the null return is the only signal.
		if (!success)
		{
			// report error
			if (errorHandler != null)
				errorHandler.invoke(error);
			return null;
		}
		
		return iterator;
	}	
}
