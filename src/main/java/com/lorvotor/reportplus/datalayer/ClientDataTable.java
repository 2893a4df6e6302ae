package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.engine.Sorter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  Represents the data in a table that has been created in the client. This class implements the {@link IDataTable}.
 **/
public class ClientDataTable implements IDataTable
{
	private final static String DATA_TABLE_TYPE = "DataTable";

	/**
	 * Untyped list of DataColumn. copy and truncateIfNeeded index it by getColumnCount, so it
	 * needs a data column for every table column.
	 */
	private ArrayList _dataColumns;
	protected ArrayList setDataColumns(ArrayList value)
	{
		_dataColumns = value;
		return value;
	}
	public ArrayList getDataColumns()
	{
		return _dataColumns;
	}

	private int _rowCount;
	protected int setRowCount(int value)
	{
		_rowCount = value;
		return value;
	}
	public int getRowCount()
	{
		return _rowCount;
	}

	private boolean _truncated;
	protected boolean setTruncated(boolean value)
	{
		_truncated = value;
		return value;
	}
	/**
	 *  True if the data was truncated due to size.
	 */
	public boolean getTruncated()
	{
		return _truncated;
	}

	private ArrayList<TableColumn> _columns;
	protected ArrayList<TableColumn> setColumns(ArrayList<TableColumn> value)
	{
		_columns = value;
		return value;
	}
	public ArrayList<TableColumn> getColumns()
	{
		return _columns;
	}

	private boolean _totalsRow;
	public boolean setTotalsRow(boolean value)
	{
		_totalsRow = value;
		return value;
	}
	public boolean getTotalsRow()
	{
		return _totalsRow;
	}

	private ArrayList<Field> _transposedFields;
	/**
	 * @hide
	 */
	protected ArrayList<Field> setTransposedFields(ArrayList<Field> value)
	{
		_transposedFields = value;
		return value;
	}
	/**
	 * @hide
	 */
	public ArrayList<Field> getTransposedFields()
	{
		return _transposedFields;
	}

	/**
	 * @hide
	 */
	@SuppressWarnings("unchecked")
	public ClientDataTable(HashMap json)
	{
		this.setRowCount(JsonUtility.loadInt(json, "RowCount"));
		this.setTotalsRow(JsonUtility.loadBool(json, "TotalsRow"));
		this.setTruncated(JsonUtility.loadBool(json, "Truncated"));

		this.setColumns(new ArrayList());
		ArrayList jsonColumns = NativeDataLayerUtility.getJsonList(json, "Columns");
		// Unlike TransposedFields below, Columns and DataColumns are used without a null check.
		int columnCount = jsonColumns.size();
		for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)
		{
			HashMap tcJson = NativeDataLayerUtility.getJsonObject(jsonColumns.get(columnIndex));
			TableColumn tc = tableColumnFromJson(tcJson);
			// A column with an unknown _type comes back null and is dropped, so Columns can end up
			// shorter than DataColumns.
			if (tc != null)
			{
				this.getColumns().add(tc);
			}
		}

		this.setDataColumns(new ArrayList<DataColumn>());
		ArrayList jsonDataColumns = NativeDataLayerUtility.getJsonList(json, "DataColumns");
		columnCount = jsonDataColumns.size();
		for (int dataColumnIndex = 0; dataColumnIndex < columnCount; dataColumnIndex++)
		{
			this.getDataColumns().add(new DataColumn(NativeDataLayerUtility.getJsonObject(jsonDataColumns.get(dataColumnIndex))));
		}

		this.setTransposedFields(new ArrayList<Field>());
		ArrayList jsonTransposedFields = NativeDataLayerUtility.getJsonList(json, "TransposedFields");
		// A loaded table always gets a non-null transposed list, empty when the key is absent. The
		// other constructors may leave it null.
		if (jsonTransposedFields != null)
		{
			for (int transposedIndex = 0; transposedIndex < jsonTransposedFields.size(); transposedIndex++)
			{
				this.getTransposedFields().add(new Field(NativeDataLayerUtility.getJsonObject(jsonTransposedFields.get(transposedIndex))));
			}
		}
	}

	public ClientDataTable(ArrayList<TableColumn> tableColumnList, ArrayList dataColumnList, int numberOfRows, boolean hasTotalsRow)
	{
		// Defaults to not truncated and a null transposed list.
		this(tableColumnList, dataColumnList, numberOfRows, hasTotalsRow, false, null);
	}

	public ClientDataTable(ArrayList<TableColumn> tableColumnList, ArrayList dataColumnList, int numberOfRows, boolean hasTotalsRow, boolean truncated, ArrayList<Field> transposedFields)
	{
		this.setColumns(tableColumnList);
		this.setDataColumns(dataColumnList);
		this.setRowCount(numberOfRows);
		this.setTotalsRow(hasTotalsRow);
		this.setTruncated(truncated);
		this.setTransposedFields(transposedFields);
	}

	/**
	 *  Gets the number of column in the data table.
	 */
	public int getColumnCount()
	{
		// Counts table columns, not data columns; getDataColumnCount gives the other count.
		return this.getColumns().size();
	}
	
	public int getDataColumnCount() {
		return this.getDataColumns().size();
	}
	/**
	 *  Converts a JSON object to a data table.
	 */
	public static ClientDataTable fromJSON(HashMap json)
	{
		return new ClientDataTable(json);
	}

	/**
	 *  Returns an empty data table.
	 */
	public static ClientDataTable empty()
	{
		return new ClientDataTable(new ArrayList<TableColumn>(), new ArrayList(), 0, false, false, null);
	}

	/**
	 * @hide
	 */
	public static TableColumn tableColumnFromJson(HashMap tcJson)
	{
		// Maps the _type tag to a column subclass. An unrecognized tag returns null, so a new
		// column type must be added here or it is dropped on load.
		TableColumn tc = null;
		String instanceType = JsonUtility.loadString(tcJson, "_type");
		if (instanceType.equals("TableColumnType"))
		{
			tc = new TableColumn(tcJson);
		}
		else if (instanceType.equals("FieldTableColumnType"))
		{
			tc = new FieldTableColumn(tcJson);
		}
		else if (instanceType.equals("PivotDimensionColumnType"))
		{
			tc = new PivotDimensionColumn(tcJson);
		}
		else if (instanceType.equals("PivotMeasureColumnType"))
		{
			tc = new PivotMeasureColumn(tcJson);
		}
		else if (instanceType.equals("PivotAdhocColumnType"))
		{
			tc = new PivotAdhocColumn(tcJson);
		}
		else if (instanceType.equals("XmlaHierarchyColumnType"))
		{
			tc = new XmlaHierarchyColumn(tcJson);
		}
		else if (instanceType.equals("XmlaMeasureColumnType"))
		{
			tc = new XmlaMeasureColumn(tcJson);
		}
		return tc;
	}
	
	/**
	 * Data columns and table columns are cloned one by one, and the transposed fields are cloned
	 * as a list. Both loops run to getColumnCount, so the source needs a data column for each
	 * table column.
	 */
	public static ClientDataTable copy(IDataTable other)
	{
		ArrayList dataColumns = new ArrayList();
		for (int i = 0; i < other.getColumnCount(); i++)
		{
			DataColumn dataColumn = other.getDataColumn(i);
			DataColumn newDataColumn = dataColumn.clone();
			dataColumns.add(newDataColumn);
		}
		
		ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
		for (int j = 0; j < other.getColumnCount(); j++)
		{
			TableColumn tableColumn = other.getColumn(j);
			columns.add(tableColumn.clone());
		}
		
		ArrayList<Field> transposedFields = null;
		if (other.getTransposedFields() != null)
		{
			transposedFields = DashboardModelUtils.cloneFieldList(other.getTransposedFields());
		}
		
		return new ClientDataTable(columns, dataColumns, other.getRowCount(), other.hasTotalsRow(), other.getTruncated(), transposedFields);
	}
	
	/**
	 * @hide
	 */
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveInt(json, "RowCount", this.getRowCount());
		JsonUtility.saveBool(json, "TotalsRow", this.getTotalsRow());
		JsonUtility.saveBool(json, "Truncated", this.getTruncated());
		JsonUtility.saveObject(json, "Type", DATA_TABLE_TYPE);

		ArrayList jsonDataColumns = new ArrayList();
		int dataColumnCount = this.getDataColumns().size();
		for (int dataColumnIndex = 0; dataColumnIndex < dataColumnCount; dataColumnIndex++)
		{
			jsonDataColumns.add(((DataColumn)this.getDataColumns().get(dataColumnIndex)).toJson());
		}
		json.put("DataColumns", jsonDataColumns);

		ArrayList jsonTableColumns = new ArrayList();
		for (int columnIndex = 0; columnIndex < this.getColumns().size(); columnIndex++)
		{
			jsonTableColumns.add(this.getColumns().get(columnIndex).toJson());
		}
		json.put("Columns", jsonTableColumns);

		ArrayList jsonTransposedFields = new ArrayList();
		// TransposedFields is written only when non-null, so a null list is simply omitted and
		// loads back as an empty list.
		if (this.getTransposedFields() != null)
		{
			for (int transposedIndex = 0; transposedIndex < this.getTransposedFields().size(); transposedIndex++)
			{
				jsonTransposedFields.add(this.getTransposedFields().get(transposedIndex).toJson());
			}
			json.put("TransposedFields", jsonTransposedFields);
		}
		return json;
	}

	/**
	 *  Sorts the data columns of the table in place and returns this table.
	 *  @param sortMapping The column indices to sort by.
	 *  @param sortOrder The sort order of each sorted column.
	 */
	public IDataTable sortedTable(int[] sortMapping, int[] sortOrder)
	{
		Sorter.sort(new InMemoryDataTable(this.getDataColumns(), this.getRowCount(), this.hasTotalsRow(), this.getTruncated()), sortMapping, sortOrder);
		// Returns this same instance; no new table is created.
		return this;
	}

	/**
	 *  Gets the table column by index.
	 */
	public TableColumn getColumn(int index)
	{
		return this.getColumns().get(index);
	}
	
	/**
	 *  Gets the data column by index.
	 */
	public DataColumn getDataColumn(int index)
	{
		return (DataColumn)this.getDataColumns().get(index);
	}

	/**
	 *  True if the table contains a totals row.
	 */
	public boolean hasTotalsRow()
	{
		return this.getTotalsRow();
	}

	/**
	 *  Returns the number of dimension columns that are at the beginning (left) of the table.
	 *  NOTE: assumes that all dimension columns are contiguous and are at the beginning. (and
	 *  measures are at the end).
	 */
	public int getDimensionColumnCount()
	{
		if ((this.getColumns() == null) || (this.getColumns().size() == 0))
		{
			return 0;
		}

		int count = 0;

		// Counts only the leading run of IHierarchyColumn columns and stops at the first other
		// column. Example: dimension, dimension, measure, dimension gives 2.
		for (int i = 0; i < this.getColumns().size(); i++)
		{
			TableColumn column = this.getColumns().get(i);
			if (!(column instanceof IHierarchyColumn))
			{
				break;
			}

			count++;
		}

		return count;
	}

	/**
	 *  Get the formatted value of a cell in the data table.
	 */
	public String getFormattedValue(int row, int column)
	{
		TableCell cell = this.getCell(row, column);

		// A missing formatted value becomes an empty string, never null.
		if (cell.getFormattedValue() == null)
		{
			return "";
		}
		return cell.getFormattedValue();
	}

	/**
	 *  Truncate the table if its bigger then the maximum.
	 */
	public void truncateIfNeeded(int maxCells)
	{
		// Does nothing for a non-positive limit or when the table already fits. With no columns
		// the product is 0, so the division below never divides by zero.
		if (maxCells <= 0 || maxCells >= this.getColumnCount()*this.getRowCount())
		{
			return;
		}

		// Integer division rounds down. Example: 5 columns and maxCells 2003 give 400 rows, so
		// 2000 cells are kept.
		int maxRows = maxCells / this.getColumnCount();
		for (int i = 0; i < this.getDataColumnCount(); i++)
		{
			DataColumn dataColumn = (DataColumn)this.getDataColumns().get(i);
			dataColumn.truncate(maxRows);
		}
		this.setRowCount(maxRows);
		// The totals row may be among the dropped rows, so the flag is cleared, and Truncated
		// marks the data as partial.
		this.setTotalsRow(false);
		this.setTruncated(true);
	}

	/**
	 *  Gets a cell in the table. Creates a formatted value if there isn't one.
	 */
	public TableCell getCell(int row, int column)
	{
		DataColumn dataColumn = (DataColumn)this.getDataColumns().get(column);
		Object[] cells = dataColumn.cells;
		// The cells array is optional; a null array or an empty slot falls back to building a cell
		// from the raw value.
		if (cells != null)
		{
			TableCell cell = (TableCell)cells[row];
			if (cell != null)
			{
				return cell;
			}
		}
		return getCellLazyly(row, column);
	}

	/**
	 *  Gets a value in the table by row and column indices.
	 */
	public Object getValue(int row, int column)
	{
		DataColumn dataColumn = (DataColumn)this.getDataColumns().get(column);
		return dataColumn.getValue(row);
	}

	private TableCell getCellLazyly(int row, int column)
	{
		Object value = getValue(row, column);
		String formattedValue;
		// A null value formats as an empty string, matching the null handling in
		// getFormattedValue.
		if (value == null)
		{
			formattedValue = "";
		}
		else
		{
			// numbers get a default decimal format
			if (NativeDataLayerUtility.isNumber(value))
			{
				formattedValue = NativeDataLayerUtility.formatDecimal(NativeDataLayerUtility.toDouble(value), 0, 2);
			}
			else
			{
				formattedValue = value.toString();
			}
		}

		// creates the cell on demand without storing it
		return new TableCell(value, formattedValue);
	}
}
