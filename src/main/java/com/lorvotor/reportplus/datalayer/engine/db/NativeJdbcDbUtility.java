/*
 * Stores dataset rows in a SQLite database reached through one JDBC connection, with each table's
 * layout taken from a DatasetMetadata. getNewInstance loads the driver. The constructor then opens
 * the database, creates tables only when the database is new, and keeps every metadata by table
 * name for later lookups. The record methods build SQL text, bind values through bindParameter and
 * read them back through getFieldValue, which store dates as whole seconds and numbers as doubles.
 * Results and errors go to callback blocks that run before the method returns, and the public
 * methods that run statements lock on the shared connection.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectContinueBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class NativeJdbcDbUtility extends NativeJdbcDbUtilityBase implements IDbUtility {

    /**
     * Used only to report index creation failures from createIndex.
     */
    private static final ILogger logger = LoggerFactory.getInstance().getLogger("NativeDbUtility(JDBC)");

    /**
     * Loads the SQLite driver before building the instance. Any exception from opening the
     * database or creating tables is passed to handler and null is returned, so callers must check
     * the result. The raw tables list is read by the constructor as DatasetMetadata elements.
     */
    @SuppressWarnings("rawtypes")
    public static NativeJdbcDbUtility getNewInstance(IDataLayerContext context,
                                                     final String path,
                                                     final boolean overwrite,
                                                     final ArrayList tables,
                                                     final DataLayerErrorBlock handler) {
        prepareForNewInstance();

        try {
            return new NativeJdbcDbUtility(path, overwrite, tables);
        } catch (Exception exc) {
            handler.invoke(ReportPlusError.createError(exc));
            return null;
        }
    }

    /**
     * Maps each table name to its metadata and is filled once in the constructor. The record
     * methods look it up with their table argument, and a name that was never registered yields
     * null metadata.
     */
    private Map<String, DatasetMetadata> metadatas;
    private String databasePath;
    /**
     * This single connection is shared by every operation and is also the lock object around
     * statement execution. It is assigned in openDatabase, which runs before any synchronized
     * block can be reached.
     */
    private Connection connection;

    private NativeJdbcDbUtility(final String path,
                                final boolean overwrite,
                                final ArrayList<DatasetMetadata> tables) {
        super();

        this.databasePath = path;

        // created is true for an in-memory database, an overwritten file or a file that did not
        // exist, and only then are CREATE TABLE statements issued. An existing file's tables are
        // used as they are.
        final boolean created = this.openDatabase(overwrite);

        this.metadatas = new HashMap<String, DatasetMetadata>();
        for (final DatasetMetadata metadata : tables) {
            if (created) {
                this.createTable(metadata);
            }

            // Registered even when the table was not created, so lookups also work on a reopened
            // database.
            this.metadatas.put(metadata.getTableName(), metadata);
        }
    }

    /*
     * Works synchronously.
     *
     * lastAccessedFieldName can be null
     */
    @SuppressWarnings("unused")
    public void getFieldValueFromSingleRecord(final String table,
                                              final String keyFieldName,
                                              final Object keyValue,
                                              final String valueFieldName,
                                              final String lastAccessedFieldName,
                                              final DataLayerDbGetFieldValueSuccessBlock handler,
                                              final DataLayerErrorBlock errorHandler) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Object fieldValue = null;

            // The lock covers prepare, bind, execute and read, so this statement does not
            // interleave with other use of the connection. The result set is closed inside the
            // lock.
            synchronized (this.connection) {
                final DatasetMetadata metadata = this.metadatas.get(table);

                final StringBuilder str = new StringBuilder();
                // Only the value field is selected, which is why it is read back at column index
                // 1.
                str.append("SELECT ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(valueFieldName));
                str.append(" FROM ").append(metadata.getTableName());
                str.append(" WHERE ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(keyFieldName))
                        .append(" = ?");

                final DatasetField keyField = getField(metadata, keyFieldName);
                final DatasetField valueField = getField(metadata, valueFieldName);

                stmt = this.connection.prepareStatement(str.toString());

                // Parameter 1 is the single placeholder in the WHERE clause, bound according to
                // the key field's type.
                bindParameter(stmt, 1, keyField, keyValue);

                rs = stmt.executeQuery();

                // Only the first matching row is read. No row, or a NULL value, leaves fieldValue
                // null, which existsRecord treats as not found.
                if (rs.next()) {
                    fieldValue = getFieldValue(rs, 1, valueField);
                }

                rs.close();
                rs = null;
            }

            // The timestamp stamp runs after the lock is released. The handler is called from
            // updateRecord's success block, so a failed stamp goes to errorHandler and the value
            // is not delivered. A null value skips the stamp entirely.
            if (fieldValue != null && lastAccessedFieldName != null) {
                final Object finalFieldValue = fieldValue;
                this.updateLastUpdatedAndAccessed(table, keyFieldName, keyValue, null,
                        lastAccessedFieldName,
                        new DataLayerSuccessBlock() {
                            @Override
                            public void invoke() {
                                handler.invoke(finalFieldValue);
                            }
                        },
                        errorHandler);
            } else {
                handler.invoke(fieldValue);
            }
        } catch (final Exception exc) {
            errorHandler.invoke(ReportPlusError.createError(exc));
        } finally {
            // Closes the statement, and also the result set if an exception left it open.
            release(stmt, rs);
        }
    }

    /*
     * Works synchronously.
     *
     * lastAccessedFieldName can be null
     */
    @SuppressWarnings("rawtypes")
    public void getSingleRecord(final String table,
                                final String keyFieldName,
                                final Object keyValue,
                                final String lastAccessedFieldName,
                                final DataLayerDbRecordSuccessBlock handler,
                                final DataLayerErrorBlock errorHandler) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            HashMap values = null;
            synchronized (this.connection) {
                final DatasetMetadata metadata = this.metadatas.get(table);

                final StringBuilder str = new StringBuilder();
                // Primary key fields are left out of the column list, so the loop below must skip
                // them too and advance col only for selected fields. For fields id (key), name and
                // size, the query selects name, size and reads them at columns 1 and 2.
                str.append("SELECT ").append(getSelectClause(metadata, false));
                str.append(" FROM ").append(metadata.getTableName());
                str.append(" WHERE ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(keyFieldName))
                        .append(" = ?");

                final DatasetField keyField = getField(metadata, keyFieldName);

                stmt = this.connection.prepareStatement(str.toString());

                bindParameter(stmt, 1, keyField, keyValue);

                rs = stmt.executeQuery();

                if (rs.next()) {
                    values = new HashMap();
                    // The key is taken from the argument because the key column was not selected.
                    values.put(keyFieldName, keyValue);

                    int col = 1;
                    for (final DatasetField field : metadata.getFields()) {
                        if (field.getPrimaryKey()) {
                            continue;
                        }

                        final Object value = getFieldValue(rs, col, field);

                        // Null column values are not put in the map, so a missing entry means the
                        // column was NULL.
                        if (value != null) {
                            values.put(field.getName(), value);
                        }

                        col++;
                    }
                }

                rs.close();
                rs = null;
            }

            if (values != null && lastAccessedFieldName != null) {
                final HashMap finalValues = values;
                this.updateLastUpdatedAndAccessed(table, keyFieldName, keyValue, null,
                        lastAccessedFieldName,
                        new DataLayerSuccessBlock() {
                            @Override
                            public void invoke() {
                                handler.invoke(finalValues);
                            }
                        },
                        errorHandler);
            } else {
                // values stays null when no row matched, and no last-accessed stamp is applied in
                // that case.
                handler.invoke(values);
            }
        } catch (final Exception exc) {
            errorHandler.invoke(ReportPlusError.createError(exc));
        } finally {
            release(stmt, rs);
        }
    }

    /*
     * Works synchronously.
     *
     * Value of values[keyFieldName] could be updated as well.
     *
     * lastUpdatedFieldName and lastAccessedFieldName can be null.
     */
    @SuppressWarnings("rawtypes")
    public void updateRecord(final String table,
                             final String keyFieldName,
                             final String currentKeyValue,
                             final HashMap values,
                             final String lastUpdatedFieldName,
                             final String lastAccessedFieldName,
                             final DataLayerSuccessBlock handler,
                             final DataLayerErrorBlock errorHandler) {
        final DatasetMetadata metadata = this.metadatas.get(table);

        final StringBuilder str = new StringBuilder();
        str.append("UPDATE ").append(table).append(" SET ");

        int f = 0;
        // The key order of values is captured once. The SET clause and the binding loop below both
        // walk this list, so each placeholder matches its value by position.
        final List toUpdateFields = new ArrayList(values.keySet());
        for (final String fieldName : (List<String>) toUpdateFields) {
            if (f > 0) {
                str.append(", ");
            }

            str.append(NativeDataLayerUtility.getSafeSqliteIdentifier(fieldName));
            str.append(" = ?");

            f++;
        }

        // Timestamp columns follow the data columns, and the comma checks keep the list joined
        // when earlier parts are absent. For example, values {name, size} with timestamp names u
        // and a gives SET name = ?, size = ?, u = ?, a = ? WHERE key = ?, which takes five
        // parameters.
        if (lastUpdatedFieldName != null) {
            if (toUpdateFields.size() > 0) {
                str.append(", ");
            }

            str.append(NativeDataLayerUtility.getSafeSqliteIdentifier(lastUpdatedFieldName));
            str.append(" = ?");
        }

        if (lastAccessedFieldName != null) {
            if (toUpdateFields.size() > 0 || lastUpdatedFieldName != null) {
                str.append(", ");
            }

            str.append(NativeDataLayerUtility.getSafeSqliteIdentifier(lastAccessedFieldName));
            str.append(" = ?");
        }

        str.append(" WHERE ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(keyFieldName)).append(" = ?");

        synchronized (this.connection) {
            PreparedStatement stmt = null;
            try{
                stmt = this.connection.prepareStatement(str.toString());

                // Parameter positions restart at 1 and continue through the data fields, the
                // timestamps and finally the key, in the same order the SQL text was built.
                f = 1;
                for (final String fieldName : (List<String>) toUpdateFields) {
                    final DatasetField field = getField(metadata, fieldName);

                    bindParameter(stmt, f++, field, values.get(fieldName));
                }

                // Timestamps are whole seconds since the epoch, matching how bindParameter stores
                // dates. Both timestamp fields receive the same value.
                final long seconds = System.currentTimeMillis() / 1000;

                if (lastUpdatedFieldName != null) {
                    stmt.setLong(f++, seconds);
                }

                if (lastAccessedFieldName != null) {
                    stmt.setLong(f++, seconds);
                }

                final DatasetField keyField = getField(metadata, keyFieldName);

                // When currentKeyValue is given it selects the row, so values may carry a new key.
                // Otherwise the row is found by the key stored in values.
                bindParameter(stmt, f++, keyField,
                        currentKeyValue != null ? currentKeyValue : values.get(keyFieldName));

                stmt.executeUpdate();
            } catch (final Exception exc) {
                errorHandler.invoke(ReportPlusError.createError(exc));
                return;
            } finally {
                release(stmt, null);
            }
        }

        // Reached only on success, after the lock is released. The error path returns early, so
        // exactly one of the two callbacks runs.
        handler.invoke();
    }

    /*
     * Works synchronously.
     */
    public void existsRecord(final String table,
                             final String keyField,
                             final Object keyValue,
                             final DataLayerDbExistsRecordSuccessBlock handler,
                             final DataLayerErrorBlock errorHandler) {
        // Reads the key column itself, so a matching row yields its non-null key value. Passing
        // null as the last-accessed name means this check never stamps a timestamp.
        this.getFieldValueFromSingleRecord(table, keyField, keyValue, keyField, null,
                                            new DataLayerDbGetFieldValueSuccessBlock() {
                                                @Override
                                                public void invoke(final Object fieldValue) {
                                                    handler.invoke(fieldValue != null);
                                                }
                                            },
                                            errorHandler);
    }

    /*
     * Works synchronously.
     *
     * createdFieldName, lastUpdatedFieldName, lastAccessedFieldName can be null.
     */
    @SuppressWarnings("rawtypes")
    public void insertRecord(final String table,
                             final HashMap values,
                             final String createdFieldName,
                             final String lastUpdatedFieldName,
                             final String lastAccessedFieldName,
                             final DataLayerSuccessBlock handler,
                             final DataLayerErrorBlock errorHandler) {
        final DatasetMetadata metadata = this.metadatas.get(table);

        final StringBuilder str = new StringBuilder();
        str.append("INSERT INTO ").append(table).append("(");

        int f = 0;
        // Column names and placeholders are both built from this one list, so they line up by
        // position with the binding loop.
        final List<String> toUpdateFields = new ArrayList<String>(values.keySet());
        for (final String fieldName : toUpdateFields) {
            if (f > 0) {
                str.append(", ");
            }

            str.append(NativeDataLayerUtility.getSafeSqliteIdentifier(fieldName));

            f++;
        }

        // Optional timestamp columns are appended after the data columns with a leading comma.
        // Their placeholders and bindings below are added in this same order.
        if (createdFieldName != null) {
            str.append(", ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(createdFieldName));
        }

        if (lastUpdatedFieldName != null) {
            str.append(", ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(lastUpdatedFieldName));
        }

        if (lastAccessedFieldName != null) {
            str.append(", ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(lastAccessedFieldName));
        }

        str.append(") VALUES(");

        final int toUpdateFieldsCount = toUpdateFields.size();
        for (f = 0; f < toUpdateFieldsCount; f++) {
            if (f > 0) {
                str.append(", ");
            }
            str.append("?");
        }

        if (createdFieldName != null) {
            str.append(", ?");
        }

        if (lastUpdatedFieldName != null) {
            str.append(", ?");
        }

        if (lastAccessedFieldName != null) {
            str.append(", ?");
        }

        str.append(")");

        synchronized (this.connection) {
            PreparedStatement stmt = null;
            try{
                stmt = this.connection.prepareStatement(str.toString());

                f = 1;
                for (final String fieldName : toUpdateFields) {
                    final DatasetField field = getField(metadata, fieldName);

                    bindParameter(stmt, f++, field, values.get(fieldName));
                }

                // Each given timestamp field receives the same truncated seconds value. For
                // example, 5500 ms binds 5.
                final long seconds = System.currentTimeMillis() / 1000;

                if (createdFieldName != null) {
                    stmt.setLong(f++, seconds);
                }

                if (lastUpdatedFieldName != null) {
                    stmt.setLong(f++, seconds);
                }

                if (lastAccessedFieldName != null) {
                    stmt.setLong(f++, seconds);
                }

                stmt.executeUpdate();
            } catch (final Exception exc) {
                errorHandler.invoke(ReportPlusError.createError(exc));
                return;
            } finally {
                release(stmt, null);
            }
        }

        handler.invoke();
    }

    /*
     * Works synchronously, calls insertRecord or updateRecord.
     *
     * createdFieldName, lastUpdatedFieldName, lastAccessedFieldName can be null.
     */
    @SuppressWarnings("rawtypes")
    public void insertOrUpdateRecord(final String table,
                                     final String keyField,
                                     final HashMap values,
                                     final String createdFieldName,
                                     final String lastUpdatedFieldName,
                                     final String lastAccessedFieldName,
                                     final DataLayerSuccessBlock handler,
                                     final DataLayerErrorBlock errorHandler) {
        // The key in values both decides whether the record exists and, because currentKeyValue is
        // passed as null, selects the row that updateRecord changes.
        final Object keyValue = values.get(keyField);

        this.existsRecord(table, keyField, keyValue, new DataLayerDbExistsRecordSuccessBlock() {
            public void invoke(final boolean exists) {
                if (exists) {
                    NativeJdbcDbUtility.this.updateRecord(table, keyField, null, values,
                            lastUpdatedFieldName, lastAccessedFieldName, handler, errorHandler);
                } else {
                    NativeJdbcDbUtility.this.insertRecord(table, values, createdFieldName,
                            lastUpdatedFieldName, lastAccessedFieldName, handler, errorHandler);
                }
            }
        },
                errorHandler);
    }

    /*
     * Works synchronously, deletes all rows of the given tables.
     */
    @SuppressWarnings("rawtypes")
    public void clearTables(final ArrayList tableNames,
                            final DataLayerSuccessBlock handler,
                            final DataLayerErrorBlock errorHandler) {
        try {
            synchronized (this.connection) {
                for (final String tableName : (ArrayList<String>) tableNames) {
                    // Each table gets its own statement, released by the inner finally even when
                    // its DELETE fails. A failure stops the remaining tables and goes to
                    // errorHandler instead of handler.
                    final Statement stmt = this.connection.createStatement();

                    try {
                        stmt.executeUpdate("DELETE FROM " + tableName);
                    } finally {
                        release(stmt, null);
                    }
                }
            }

            // handler runs only after every table was cleared and the lock was released.
            handler.invoke();
        } catch (final Exception exc) {
            errorHandler.invoke(ReportPlusError.createError(exc));
        }
    }

    /*
     * Passes the number of deleted records to the handler.
     */
    @SuppressWarnings("rawtypes")
    public void deleteRecords(final String tableName,
                              final String keyFieldName,
                              final Object keyValue,
                              final DataLayerObjectSuccessBlock handler,
                              final DataLayerErrorBlock errorHandler) {
        final DatasetMetadata metadata = this.metadatas.get(tableName);

        final StringBuilder str = new StringBuilder();
        str.append("DELETE FROM ").append(tableName);
        str.append(" WHERE ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(keyFieldName)).append(" = ?");

        final int updated;

        synchronized (this.connection) {
            PreparedStatement stmt = null;
            try{
                final DatasetField field = getField(metadata, keyFieldName);

                stmt = this.connection.prepareStatement(str.toString());

                bindParameter(stmt, 1, field, keyValue);

                // executeUpdate returns the number of rows removed, which is zero when no key
                // matched. The count is boxed to an Integer for the handler.
                updated = stmt.executeUpdate();
            } catch (final Exception exc) {
                errorHandler.invoke(ReportPlusError.createError(exc));
                return;
            } finally {
                release(stmt, null);
            }
        }

        handler.invoke(updated);
    }

    /**
     * Does not take the lock itself; copyFrom and createIndex call it while holding the connection
     * lock. A failure goes to errorHandler and returns false instead of throwing.
     */
    private boolean execute(final String sql, final DataLayerErrorBlock errorHandler) {
        Statement stmt = null;
        try{
            stmt = this.connection.createStatement();

            stmt.execute(sql);

            return true;
        } catch(final Exception exc) {
            errorHandler.invoke(ReportPlusError.createError(exc));
            return false;
        }finally{
            release(stmt, null);
        }
    }

    /*
     * Copies all rows of tableName from the database at path into the same table here.
     */
    public boolean copyFrom(final IDataLayerContext context,
                            final String path,
                            final String tableName,
                            final DataLayerErrorBlock errorHandler) {
        final String attachQuery = "ATTACH DATABASE \"" + path + "\" as other";

        // The lock spans attach, copy and detach, so no other statement runs while "other" is
        // attached. A failed attach skips the later steps; once attached, the detach always runs.
        synchronized (this.connection) {
            if (!this.execute(attachQuery, errorHandler)) {
                return false;
            }
            // SELECT * copies columns by position, so the source table needs the same column count
            // and order as this table.
            final boolean copied =
                    this.execute("INSERT INTO " + tableName + " SELECT * FROM other." + tableName, errorHandler);
            return this.execute("DETACH DATABASE other", errorHandler) && copied;
        }
    }

    /*
     * Deletes the records of table whose key is not referenced by secondaryTableField
     * in secondaryTable.
     */
    public void deleteNotReferencedRecords(final String table,
                                           final String keyFieldName,
                                           final String secondaryTable,
                                           final String secondaryTableField,
                                           final DataLayerSuccessBlock handler,
                                           final DataLayerErrorBlock errorHandler) {
        // Builds DELETE FROM table WHERE key NOT IN (SELECT field FROM secondaryTable). Under SQL
        // NOT IN rules, a NULL among the referenced values makes the condition unknown for every
        // row, so nothing is deleted.
        final StringBuilder str = new StringBuilder();
        str.append("DELETE FROM ").append(table).append(" WHERE ");
        str.append(NativeDataLayerUtility.getSafeSqliteIdentifier(keyFieldName)).append(" NOT IN (");
        str.append("SELECT ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(secondaryTableField));
        str.append(" FROM ").append(secondaryTable).append(")");

        synchronized (this.connection) {
            Statement stmt = null;
            try{
                stmt = this.connection.createStatement();

                stmt.executeUpdate(str.toString());
            } catch (final Exception exc) {
                errorHandler.invoke(ReportPlusError.createError(exc));
                return;
            } finally {
                release(stmt, null);
            }
        }

        handler.invoke();
    }

    /**
     * Decides whether the schema must be created and then opens the connection. Any failure is
     * rethrown unchecked, and getNewInstance turns it into an error callback.
     */
    private boolean openDatabase(final boolean overwrite) {
        try {
            final boolean created;

            // ":memory:" names SQLite's in-memory database, which is empty every time it is
            // opened.
            if(":memory:".equals(this.databasePath)){
                created = true;
            }else{
                final File prevFile = new File(this.databasePath);
                // With overwrite, any old file is deleted first so the driver starts from an empty
                // database.
                if (overwrite) {
                    if (prevFile.exists()) {
                        prevFile.delete();
                    }

                    created = true;
                } else {
                    created = !prevFile.exists();
                }
            }

            // The path is appended directly to the jdbc:sqlite: prefix to form the connection URL.
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.databasePath);

            return created;
        } catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Declares only column names, in metadata field order, with no types or key constraints. If
     * the table already exists the statement fails, and the RuntimeException aborts construction.
     */
    private void createTable(final DatasetMetadata metadata) {
        final StringBuilder str = new StringBuilder();

        str.append("CREATE TABLE ").append(metadata.getTableName()).append(" (");

        boolean first = true;
        for (final DatasetField field : metadata.getFields()) {
            if (first) {
                first = false;
            } else {
                str.append(", ");
            }

            str.append(NativeDataLayerUtility.getSafeSqliteIdentifier(field.getName()));
        }

        str.append(")");

        Statement stmt = null;
        try{
            stmt = this.connection.createStatement();

            stmt.executeUpdate(str.toString());
        } catch (final SQLException exc) {
            exc.printStackTrace();
            throw new RuntimeException(exc);
        } finally {
            release(stmt, null);
        }
    }

    /**
     * Goes through updateRecord with a map holding only the key. The SET clause therefore writes
     * the key back to itself along with whichever timestamp columns are named.
     */
    private void updateLastUpdatedAndAccessed(final String table,
                                              final String keyFieldName,
                                              final Object keyValue,
                                              final String lastUpdatedFieldName,
                                              final String lastAccessedFieldName,
                                              final DataLayerSuccessBlock handler,
                                              final DataLayerErrorBlock errorHandler) {

        @SuppressWarnings("rawtypes")
        final HashMap values = new HashMap();
        values.put(keyFieldName, keyValue);

        this.updateRecord(table, keyFieldName, null, values, lastUpdatedFieldName, lastAccessedFieldName,
                handler, errorHandler);
    }

    /**
     * Linear search by exact, case-sensitive name that returns null when no field matches. Callers
     * pass the result straight to bindParameter or getFieldValue.
     */
    private static DatasetField getField(final DatasetMetadata metadata, final String fieldName) {
        for (final DatasetField field : metadata.getFields()) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }

        return null;
    }

    /**
     * Dates are stored as whole seconds from the Calendar (90500 ms binds 90), numbers as doubles,
     * and everything else as its toString text. A null binds SQL NULL with a type chosen per
     * category. Date values must be a Calendar and numbers a Number, or the cast throws.
     */
    private static void bindParameter(final PreparedStatement stmt, final int index, final DatasetField field,
                                     final Object value) throws SQLException {
        switch (field.getType()) {
        case DATE:
        case TIME:
        case DATE_TIME:
            if (value == null) {
                stmt.setNull(index, Types.DATE);
            } else {
                final Calendar calendar = (Calendar)value;
                stmt.setLong(index, calendar.getTimeInMillis() / 1000);
            }
            break;

        case NUMBER:
            if (value == null) {
                stmt.setNull(index, Types.DOUBLE);
            } else {
                stmt.setDouble(index, ((Number)value).doubleValue());
            }
            break;

        default:
            if (value == null) {
                stmt.setNull(index, Types.VARCHAR);
            } else {
                stmt.setString(index, value.toString());
            }
            break;
        }
    }

    /**
     * Reverses bindParameter. Stored seconds are multiplied back into a Calendar from
     * Calendar.getInstance in the default zone and locale, so a stored 90 reads as 90000 ms and
     * any sub-second part is gone. wasNull tells a stored 0 apart from NULL.
     */
    private static Object getFieldValue(final ResultSet rs, final int index, final DatasetField field)
            throws SQLException {
        switch (field.getType()) {
        case DATE:
        case TIME:
        case DATE_TIME:
            final long value = rs.getLong(index);
            if (rs.wasNull()) {
                return null;
            } else {
                final Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeInMillis(value * 1000);
                return calendar;
            }

        case NUMBER:
            final double dValue = rs.getDouble(index);
            if (rs.wasNull()) {
                return null;
            } else {
                return Double.valueOf(dValue);
            }

        default:
            return rs.getString(index);
        }
    }

    /**
     * Joins field names in metadata order with commas. With includeKey false, primary key fields
     * are skipped, and getSingleRecord relies on this for its column numbering.
     */
    private static String getSelectClause(final DatasetMetadata metadata, final boolean includeKey) {
        final StringBuilder str = new StringBuilder();
        for (final DatasetField field: metadata.getFields()) {
            if (!includeKey && field.getPrimaryKey()) {
                continue;
            }

            if (str.length() > 0) {
                str.append(", ");
            }

            str.append(NativeDataLayerUtility.getSafeSqliteIdentifier(field.getName()));
        }

        return str.toString();
    }

    /**
     * Passes null in place of a connection, so only the given statement and result set are handed
     * over for release.
     */
    static void release(final Statement stmt, final ResultSet rs) {
        JdbcUtils.releaseResources(null, stmt, rs);
    }

    @Override
    public void closeAllConnections() {
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
    public Object evictLRUSelect(final String table, final String uniqueFieldName, final String lastAccessedFieldName, final String dataFieldName, final long cacheMinAge, final DataLayerObjectContinueBlock continueBlock) {

        /*
         * Selects the records last accessed more than cacheMinAge seconds ago, oldest first.
         * continueBlock receives the data value of each record; the unique field value of the
         * first record it accepts is returned, or null when none is accepted.
         */
        final long maxLastAccess = new DateTime().getMillis()/1000 - cacheMinAge;

        Statement st = null;
        try {
            //selects all the expired records ordered by last access
            synchronized (this.connection) {
                st = this.connection.createStatement();
                // Column 1 is the unique field and column 2 the data, and the loop reads them by
                // these positions. continueBlock is called while the connection lock is held.
                final ResultSet resultSet = st.executeQuery("SELECT " +
                                                            uniqueFieldName + ", " + dataFieldName + " as data" +
                                                            " FROM " + table + " WHERE " + lastAccessedFieldName + " < " + maxLastAccess +
                                                            " ORDER BY " + lastAccessedFieldName + " ASC");
                try {
                    while (resultSet.next()) {
                        final boolean res = continueBlock.invoke(resultSet.getObject(2));
                        if (res) {
                            // Returning here still runs both finally blocks, closing the result
                            // set and then the statement.
                            return resultSet.getObject(1); //return the uniqueField value
                        }
                    }
                } finally {
                    JdbcUtils.releaseResources(null, null, resultSet);
                }
            }
        } catch (final SQLException e) {
            // SQL failures are rethrown unchecked because this method has no error callback.
            throw new RuntimeException(e);
        } finally {
            JdbcUtils.releaseResources(null, st, null);
        }

        return null;
    }

    @Override
    public void createIndex(final String indexName, final String table, final String indexedField) {
    	// Failures are only logged through the error block and not rethrown, so the caller gets no
    	// signal.
    	synchronized (this.connection) {
			this.execute("CREATE INDEX " + indexName + " ON " + table + "(" + indexedField + ")", new DataLayerErrorBlock() {
                public void invoke(final ReportPlusError error) {
                    NativeJdbcDbUtility.logger.error("Failed to create index on table/field {}. Error: {}",
                            table + "/" + indexedField, error);
                }
            });
		}
    }
}
