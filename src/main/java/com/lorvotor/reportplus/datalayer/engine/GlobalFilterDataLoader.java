/*
 * Collects the values of one field, for a global filter, into a GlobalFilterValuesResult while
 * acting as an IDataLoader. prepare must run first: it finds the schema column named like the main
 * field, records the item type and every column name, and creates the GlobalFilterDataRow that the
 * row source fills. Each appendRow call turns the row's current contents into one
 * GlobalFilterValue. Calls past maxRows mark the result as truncated and add nothing. Secondary
 * loaders, datasets and statistics are not supported.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.Caster;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValue;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValuesResult;

import java.util.ArrayList;

public class GlobalFilterDataLoader implements IDataLoader {

	/**
	 * Created by prepare and reused; the caller fills it before each appendRow call.
	 */
	private GlobalFilterDataRow row;
	private GlobalFilterValuesResult result;
	/**
	 * Zero or negative means no row limit.
	 */
	private int maxRows;
	private Field mainField;
	private IDataLayerContext context;
	private String language;
	/**
	 * Set by the first null or empty main value that is kept, so later null or empty values are
	 * skipped.
	 */
	boolean alreadyHasNullOrEmptyFilterValue;
	/**
	 * Counts every appendRow call, including skipped rows, so the limit applies to rows read
	 * rather than to values kept.
	 */
	private int lapsCounter;

	public GlobalFilterDataLoader(IDataLayerContext context, Field field, int maxRows, String language) {
		this.context = context;
		this.mainField = field;
		this.maxRows = maxRows;
		this.language = language;
		result = new GlobalFilterValuesResult();
	}

	public GlobalFilterValuesResult getResult() {
		return result;
	}

	@Override
	public boolean appendRow(DataLayerErrorBlock errorHandler) {
		lapsCounter++;
		// With maxRows 3, the fourth and later calls only set the truncated flag and return true.
		if (maxRows > 0 && lapsCounter > maxRows) {
			result.setIsDataTruncated(true);
			return true;
		}
		// Needs prepare to have run, since row is null before that.
		Object mainValue = row.getMainValue();

		// NULL and empty values are kept only once, and only for string fields
		if (mainValue == null || ((mainValue instanceof String)
				&& Caster.dynamicCast(mainValue, String.class).equals(""))) {
			// For fields that are not STRING1, null and empty values are dropped entirely; for
			// STRING1 fields, only the first one is kept.
			if (alreadyHasNullOrEmptyFilterValue || mainField.getFieldType() != DashboardDataType.STRING1)
				return true;
			alreadyHasNullOrEmptyFilterValue = true;
		}

		GlobalFilterValue gfValue = new GlobalFilterValue();
		// The label is built from the raw main value, which may be null here.
		gfValue.setLabel(QuickFilterResultBuilder.getFilterValueLabel(context, mainField, mainValue, language));
		gfValue.setValues(row.getValues().clone());

		// a NULL main value is stored as an empty string
		if (mainValue == null) {
			// setNullValue removed this field's key from the row, so an empty string is stored
			// under the field name instead.
			gfValue.getValues().setObjectValue(mainField.getFieldName(), "");
		}
		result.getValues().add(gfValue);

		return true;
	}

	@Override
	public int getRowCount() {
		// Counts kept values only, so skipped rows and rows past the limit are not included.
		return result.getValues().size();
	}

	@Override
	public IDataLoader createSecondaryLoader() {
		// we don't support secondary loaders
		return null;
	}

	@Override
	public boolean supportsSecondaryLoaders() {
		return false;
	}

	@Override
	public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler) {
		return true;
	}

	@Override
	public void flush() {
	}

	@Override
	public IDataset getDataset() {
		// this data loader has no dataset
		return null;
	}

	@Override
	public DatasetStats getDatasetStats() {
		// this data loader has no dataset
		return null;
	}

	@Override
	public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {
		// we don't support secondary loaders
	}

	@Override
	public IDataRow prepare(ArrayList<TableSchemaColumn> schema,
			IDataLayerContext context, DataLayerErrorBlock errorHandler) {

		// Find the schema column of the main field.
		int mainFieldIndex = -1;
		// The first column whose name equals the main field's name wins; with no match,
		// mainFieldIndex stays -1, and every row then reports a null main value.
		int fieldCount = schema.size();
		for (int f = 0; f < fieldCount; f++) {
			if (schema.get(f).getName().equals(mainField.getFieldName())) {
				mainFieldIndex = f;
				break;
			}
		}

		// Without a matching column the item type is left unset.
		if (mainFieldIndex >= 0) {
			result.setItemType(schema.get(mainFieldIndex).getType());
		}

		row = new GlobalFilterDataRow(schema, mainFieldIndex);
		// Every schema column is listed, not only the main field.
		ArrayList<String> includedFields = new ArrayList<String>();
		for(TableSchemaColumn c : schema) {
			includedFields.add(c.getName());
		}
		result.setIncludedFields(includedFields);
		return row;
	}

	@Override
	public IDataRow getPreparedRow() {
		return row;
	}
}
