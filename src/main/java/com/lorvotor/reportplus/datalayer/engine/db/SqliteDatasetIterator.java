/*
 * Adapts a JDBC statement and result set to IDatasetIterator. It turns zero-based field indexes
 * into one-based JDBC columns and turns SQL errors into sentinel values.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

class SqliteDatasetIterator implements IDatasetIterator{

	Statement stmt;
	public ResultSet rs;
	
	/**
	 * Returns 1 when a row is available and 0 at the end. After reporting a failure to
	 * errorHandler, it returns -1.
	 */
	public int moveNext(DataLayerErrorBlock errorHandler) {

		try {
			return rs.next() ? 1 : 0;
		} catch (Exception e) {
			errorHandler.invoke(ReportPlusError.createError(e));
			return -1;
		}
	}

	public double getNumberValue(int i) {
		try {
			return rs.getDouble(i + 1);
		} catch (SQLException e) {
			return Double.NaN;
		}
	}

	public Object getObjectValue(int field) {
		try {
			return rs.getString(field + 1);
		} catch (SQLException e) {
			return null;
		}
	}

	public Calendar getDateTimeValue(int field) {
		try {
			// The stored number is read as a long and converted by NativeDbSqliteStorage.date.
			long interval = rs.getLong(field + 1);
			return NativeDbSqliteStorage.date(interval);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Fields are nulled after release, so a second call passes nulls.
	 */
	public void cleanUp() {
		NativeDbSqliteStorage.release(stmt, rs);
		stmt = null;
		rs = null;
	}

}
