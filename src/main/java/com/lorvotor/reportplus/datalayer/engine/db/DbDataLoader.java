/*
 * Loads rows into a native database storage and then reports per-column statistics about what was
 * loaded. prepare must run first: it keeps the schema, obtains a storage from the context's
 * dataset, opens loading and returns the one row object that the caller fills before each
 * appendRow. appendRow hands that same row to the storage and counts it, and finished ends
 * loading. getDatasetStats then asks the storage to fill typed statistics for every schema column.
 * Secondary loaders are not offered.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.datalayer.BaseColumnStats;
import com.lorvotor.reportplus.datalayer.ColumnDateStats;
import com.lorvotor.reportplus.datalayer.ColumnNumericStats;
import com.lorvotor.reportplus.datalayer.ColumnStringStats;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.RPDataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IDataLoader} implementation that loads the data into a database table.
 */
public class DbDataLoader implements IDataLoader {
	/**
	 * Distinct-value threshold shared by the stats rules: a numeric column with at most this many
	 * distinct values becomes a category, and a string column with more is ignored.
	 */
	private static final int CATEGORY_DISTINCT_VALUES_COUNT = 20;
	private static final ILogger logger = LoggerFactory.getInstance().getLogger("DbDataLoader");
	/**
	 * Passed unchanged to getNewDatasetStorage in prepare.
	 */
	private final boolean toBeCached;
	/**
	 * Set by prepare and left null if obtaining storage fails, which finished checks for; flush,
	 * getDataset and getMetadata assume it is set.
	 */
	private INativeDbDatasetStorage dataset;
	/**
	 * The single row reused for every appended record; the caller overwrites its values between
	 * appendRow calls.
	 */
	private RPDataRow row;
	/**
	 * Counts only rows that the storage accepted in appendRow.
	 */
	private int rowCount;
	/**
	 * Kept from prepare so that getDatasetStats can build one stats entry per column, in schema
	 * order.
	 */
	private ArrayList schema;

	/**
	 * Initializes an instance of the class
	 * @param toBeCached Determines if the dataset will be cached.
	 */
	public DbDataLoader(boolean toBeCached) {
		this.toBeCached = toBeCached;
	}

	/**
	 * @inheritDoc
	 */
	public boolean supportsSecondaryLoaders() {
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public IDataLoader createSecondaryLoader() {
		throw new RuntimeException("not implemented");
	}

	/**
	 * @inheritDoc
	 */
	public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {
		throw new RuntimeException("not implemented");
	}

	/**
	 * @inheritDoc
	 */
	public IDataRow prepare(ArrayList schema, IDataLayerContext context, DataLayerErrorBlock errorHandler) {
		this.schema = schema;
		DatasetMetadata metadata = new DatasetMetadata();

		int columnCount = schema.size();

		for (int c = 0; c < columnCount; c++) {
			TableSchemaColumn column = (TableSchemaColumn) schema.get(c);
			DatasetField field = new DatasetField(column.getName(), column.getType());
			field.setDateFormat(column.getDateFormat());
			field.setLabel(column.getLabel());
			metadata.addField(field);
		}

		try {
			// Any exception here is logged and turns into a null return, so the caller gets no row
			// and loading never begins.
			dataset = (INativeDbDatasetStorage) context.getDataset().getNewDatasetStorage(schema, toBeCached, null, errorHandler);
			logger.debug("Got new dataset storage with path: {}", dataset.getPath());
		}
		catch (Exception exc) {
			logger.error("Unable to get new dataset storage: {}", exc);
			return null;
		}
		this.row = dataset.createRow();

		// Loading is opened only after the row exists; callers fill the returned row and call
		// appendRow once per record.
		dataset.beginLoading(errorHandler);
		return this.row;
	}

	/**
	 * @inheritDoc
	 */
	public boolean appendRow(DataLayerErrorBlock errorHandler) {
		// A rejected row is not counted, so getRowCount reflects only accepted rows.
		if (!dataset.rowFinished(row, errorHandler)) {
			return false;
		}
		rowCount += 1;
		return true;
	}

	/**
	 * @inheritDoc
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * @inheritDoc
	 */
	public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler) {
		// When prepare failed there is nothing to end, so the call reports success.
		if (dataset != null) {
			return dataset.endLoading(errorHandler);
		} else {
			return true;
		}
	}

	/**
	 * @inheritDoc
	 */
	public void flush() {
		dataset.flushTransaction();
	}

	/**
	 * @inheritDoc
	 */
	public IDataset getDataset() {
		// Wraps the same storage, so the result is only usable after prepare has succeeded.
		return new DbDataset(dataset);
	}

	/**
	 * Returns the metadata of the underlying dataset storage.
	 */
	public DatasetMetadata getMetadata() {
		return dataset.getMetadata();
	}

	/**
	 * @inheritDoc
	 */
	public IDataRow getPreparedRow() {
		return row;
	}

	/**
	 * @inheritDoc
	 */
	public DatasetStats getDatasetStats() {
		// Holds the stats in schema order and is the list the result carries; the typed lists
		// below point at the same objects, so filling those fills this list.
		ArrayList stats = new ArrayList();
		for (TableSchemaColumn col : (ArrayList<TableSchemaColumn>)schema) {
			BaseColumnStats colStats;
			// Date, datetime and time columns share date stats, numbers get numeric stats, and
			// every other type gets string stats.
			switch (col.getType()) {
				case DATE:
				case DATE_TIME:
				case TIME:
					colStats = new ColumnDateStats();
					break;
				case NUMBER:
					colStats = new ColumnNumericStats();
					break;
				default:
					colStats = new ColumnStringStats();
					break;

			}
			colStats.column = col;
			stats.add(colStats);
		}

		List<ColumnDateStats> dateStats = new ArrayList<ColumnDateStats>();
		List<ColumnNumericStats> numStats = new ArrayList<ColumnNumericStats>();
		List<ColumnStringStats> strStats = new ArrayList<ColumnStringStats>();

		// A second pass groups the same objects by type so that each storage fill call handles all
		// columns of one kind at once.
		for (BaseColumnStats colStats : (ArrayList<BaseColumnStats>) stats) {
			switch (colStats.column.getType()) {
				case DATE:
				case DATE_TIME:
				case TIME:
					dateStats.add((ColumnDateStats) colStats);
					break;
				case NUMBER:
					numStats.add((ColumnNumericStats)colStats);
					break;
				default:
					strStats.add((ColumnStringStats)colStats);
					break;

			}
		}

		if (dateStats.size() > 0) {
			dataset.fillMultipleDateColumnStats(dateStats);
		}

		if (numStats.size() > 0) {
			dataset.fillMultipleNumericColumnStats(numStats);

			//calculate this after the distinct values were filled
			for (ColumnNumericStats numericStats : numStats) {
				// With the threshold of 20, a column with 20 distinct values is a category and one
				// with 21 is not.
				numericStats.isCategoryColumn = numericStats.distinctValuesCount <= CATEGORY_DISTINCT_VALUES_COUNT;
			}
		}

		if (strStats.size() > 0) {
			dataset.fillMultipleStringColumnStats(strStats);
			//mark ignored strings
			for (ColumnStringStats stringStats : strStats) {
				// A string column with 21 distinct values is ignored and one with 20 is not; date
				// columns get neither flag.
				if (stringStats.distinctValuesCount > CATEGORY_DISTINCT_VALUES_COUNT) {
					stringStats.isIgnored = true;
				}
			}
		}

		// The row count is the loader's own count of accepted rows, not a query against the
		// storage.
		DatasetStats dsStats = new DatasetStats(this.schema);
		dsStats.setRowCount(this.rowCount);
		dsStats.setColumnCount(this.schema.size());
		dsStats.setColumnStats(stats);
		return dsStats;
	}
}
