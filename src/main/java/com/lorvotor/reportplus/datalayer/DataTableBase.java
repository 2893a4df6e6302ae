/*
 * Abstract base for tables that hold column descriptions alongside a parallel list of data
 * columns. It also holds the row count, the totals-row and truncated flags, and transposed fields.
 * Tables can be built from explicit lists or from a JSON map, and written back to JSON. getValue
 * reads a cell from a numeric array or from labels; truncateIfNeeded trims rows to fit a cell
 * budget; getCell gives plain default formatting. Subclasses supply the type tag written to JSON
 * and the sort operation.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class DataTableBase.
 */
public abstract class DataTableBase implements IDataTable
{
	/**
	 * Holds DataColumn objects indexed by the same column index as _columns; it is untyped, so
	 * every reader casts.
	 */
	private ArrayList _dataColumns;
	
	public ArrayList setDataColumns(ArrayList value)
	{
		_dataColumns = value;
		return value;
	}
	
	public ArrayList getDataColumns()
	{
		return _dataColumns;
	}
	
	private int _rowCount;
	
	/**
	 * Protected, so the row count changes only in constructors, in truncateIfNeeded or in
	 * subclasses.
	 */
	protected int setRowCount(int value)
	{
		_rowCount = value;
		return value;
	}
	
	/**
	 * Gets the number of rows.
	 *
	 * @return the rowCount
	 */
	public int getRowCount()
	{
		return _rowCount;
	}
	
	private boolean _truncated;
	
	public boolean setTruncated(boolean value)
	{
		_truncated = value;
		return value;
	}
	
	public boolean getTruncated() 
	{
		return _truncated;
	}
	
	private ArrayList<TableColumn> _columns;
	
	public ArrayList<TableColumn> setColumns(ArrayList<TableColumn> value)
	{
		_columns = value;
		return value;
	}
	
	/**
	 * Gets the columns descriptions.
	 *
	 * @return An array of data table columns descriptions.
	 */
	public ArrayList<TableColumn> getColumns()
	{
	    return _columns;
	}
	
	private boolean _totalsRow;
	
	/**
	 * Sets whether this table contains a totals row.
	 *
	 * @param value whether this table contains a totals row.
	 */
	public boolean setTotalsRow(boolean value)
	{
		_totalsRow = value;
		return value;
	}
	
	/**
	 * Gets whether this table contains a totals row.
	 *
	 * @return whether this table contains a totals row.
	 */
	public boolean getTotalsRow() 
	{
		return _totalsRow;
  }
	
	private ArrayList<Field> _transposedFields;
	
	public ArrayList<Field> setTransposedFields(ArrayList<Field> value)
	{
		_transposedFields = value;
		return value;
	}
	
	public ArrayList<Field> getTransposedFields() { return _transposedFields; }
		
	/**
	 * Leaves the column lists null until a subclass sets them.
	 */
	protected DataTableBase()
	{
		setTruncated(false);
	}
	
	/**
	 * Stores the given lists themselves; truncated keeps Java's default of false.
	 */
	public DataTableBase(ArrayList<TableColumn> columnList, ArrayList data, int numberOfRows, boolean hasTotalsRow)
	{
		setColumns(columnList);
		setDataColumns(data);
		setRowCount(numberOfRows);
		setTotalsRow(hasTotalsRow);
	}
	
	/**
	 * Expects Columns and DataColumns lists in the JSON, since their sizes are read without a null
	 * check. A column with an unrecognised _type is skipped, so Columns can end up shorter than
	 * DataColumns. Missing TransposedFields gives an empty list rather than null.
	 */
	protected DataTableBase(HashMap json)
	{
		setRowCount(JsonUtility.loadInt(json, "RowCount"));
		setTotalsRow(JsonUtility.loadBool(json, "TotalsRow"));
		setTruncated(JsonUtility.loadBool(json, "Truncated"));

		setColumns(new ArrayList<TableColumn>());
		ArrayList jsonColumns = NativeDataLayerUtility.getJsonList(json, "Columns");
		int columnCount = jsonColumns.size();
		for (int c = 0; c < columnCount; c++)
		{
			HashMap tcJson = NativeDataLayerUtility.getJsonObject(jsonColumns.get(c));
			TableColumn tc = tableColumnFromJson(tcJson);
			if (tc != null)
				getColumns().add(tc);
		}

		setDataColumns(new ArrayList<DataColumn>());
		ArrayList jsonDataColumns = NativeDataLayerUtility.getJsonList(json, "DataColumns");
		columnCount = jsonDataColumns.size();
		for (int i = 0; i < columnCount; i++)
		{
			getDataColumns().add(new DataColumn(NativeDataLayerUtility.getJsonObject(jsonDataColumns.get(i))));
		}
		
		setTransposedFields(new ArrayList<Field>());
		ArrayList jsonTransposedFields = NativeDataLayerUtility.getJsonList(json, "TransposedFields");
		if (jsonTransposedFields != null) {
		  for (int i = 0; i < jsonTransposedFields.size(); i++) {
		    getTransposedFields().add(new Field(NativeDataLayerUtility.getJsonObject(jsonTransposedFields.get(i))));
		  }
		}
	}
	
	/**
	 * Chooses the TableColumn subclass from the _type tag; seven tags are recognised, and any
	 * other tag returns null for the caller to skip.
	 */
	public static TableColumn tableColumnFromJson(HashMap tcJson)
	{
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
   * Writes the subclass's Type tag, which the JSON constructor does not read back.
   * TransposedFields is written only when non-null; an empty list is still written.
   */
  @Override
	public HashMap toJson() 
  {
		HashMap json = new HashMap();

		JsonUtility.saveInt(json, "RowCount", getRowCount());
		JsonUtility.saveBool(json, "TotalsRow", getTotalsRow());
		JsonUtility.saveBool(json, "Truncated", getTruncated());
    JsonUtility.saveObject(json, "Type", this.resolveDataTableType());
    
		ArrayList jsonDataColumns = new ArrayList();
		int dataColumnCount = getDataColumns().size();
		for (int c = 0; c < dataColumnCount; c++)
		{
			jsonDataColumns.add(((DataColumn) getDataColumns().get(c)).toJson());
		}
		json.put("DataColumns", jsonDataColumns);

		ArrayList jsonTableColumns = new ArrayList();
		for (int i = 0; i < getColumns().size(); i++)
		{
			jsonTableColumns.add(getColumns().get(i).toJson());
		}
		json.put("Columns", jsonTableColumns);
		
		ArrayList jsonTransposedFields = new ArrayList();
		if (getTransposedFields() != null) {
  		for (int i = 0; i < getTransposedFields().size(); i++) {
  		  jsonTransposedFields.add(getTransposedFields().get(i).toJson());
  		}
  		
  		json.put("TransposedFields", jsonTransposedFields);
		}

		return json;
	}
	

  protected abstract String resolveDataTableType();
	
	 /**
   * Gets the number of columns.
   *
   * @return The number of columns.
   */
	public int getColumnCount()
	{
	    return getColumns().size();
	}	

    public int getDataColumnCount()
    {
        return getDataColumns().size();
    }

   /**
     * Gets the description of the column.
     *
     * @param index The index of the column.
     * @return The description of the provided column.
     */

	public TableColumn getColumn(int index)
	{
	    return getColumns().get(index);
	}
    public DataColumn getDataColumn(int index) 
    {
        return (DataColumn)getDataColumns().get(index);
    }
    
    /**
     * Gets whether this table contains a totals row.
     *
     * @return whether this table contains a totals row.
     */
    public boolean hasTotalsRow()
    {
        return getTotalsRow();
       
    }

    /**
     * Gets the number of dimension columns.
     *
     * @return The number of dimension columns.
     */
    public int getDimensionColumnCount()
    {
        if (getColumns() != null && getColumns().size() != 0)
        {
            int count = 0;
            
            for (int i = 0; i < getColumns().size(); i++)
            {
                TableColumn column = getColumns().get(i);

                if (!(column instanceof IHierarchyColumn))
                    break;

                count++;
            }

            return count;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Gets the value of the cell with the provided coordinates.
     *
     * @param row The row index.
     * @param column The column index.
     * @return The value of the cell.
     */
    public Object getValue(int row, int column)
    {
        DataColumn dataColumn = (DataColumn) getDataColumns().get(column);
        if (dataColumn.type == DashboardDataType.NUMBER && dataColumn.values != null)
        {
            double value = dataColumn.values[row];
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return null;
            }
            else
            {
                return NativeDataLayerUtility.toObject(value);
            }
        }
        else
        {
            return NativeDataLayerUtility.unwrapNull(dataColumn.labels[row]);
        }
    }

    /**
     * Truncates the instance of IDataTable if it has more than maxCells cells.
     *
     * @param maxCells The number of cells that a table can contain without being truncated.
     */
    public void truncateIfNeeded(int maxCells)
    {
        if (maxCells > 0 && maxCells < getColumnCount() * this.getRowCount())
        {
            int maxRows = maxCells / this.getColumnCount();

            for (int i = 0; i < this.getDataColumnCount(); i++)
            {
                DataColumn dataColumn = (DataColumn) this.getDataColumns().get(i);
                dataColumn.truncate(maxRows);
            }

            this.setRowCount(maxRows);
            this.setTotalsRow(false);
            this.setTruncated(true);
        }
    }

    
    
    
    /**
     * Formatting always goes through getCell, so overriding getCell changes this result too.
     */
    public String getFormattedValue(int row, int column)
    {
        return this.getCell(row, column).getFormattedValue();
    }

    /**
     * A stored cell is returned as is. Otherwise a new, unstored cell gets an empty string for
     * null, formatDecimal output for numbers, or toString for anything else.
     */
    public TableCell getCell(int row, int column)
    {
        DataColumn dataColumn = (DataColumn) getDataColumns().get(column);
        if (dataColumn.cells != null)
        {
            return (TableCell)dataColumn.cells[row];
        }
        else
        {
            TableCell cell = new TableCell();
            Object value = getValue(row, column);
            if (value == null)
            {
                cell.setFormattedValue("");
            }
            else if (NativeDataLayerUtility.isNumber(value))
            {
                cell.setFormattedValue(NativeDataLayerUtility.formatDecimal(NativeDataLayerUtility.toDouble(value), 0, 2));
            }
            else
            {
                cell.setFormattedValue(value.toString());
            }

            return cell;
        }
    }

    
	
	
	/**
	 * sortMapping and sortOrder are passed through to the implementation; DataTable returns a new
	 * table and leaves this one's data columns in place.
	 */
	public abstract IDataTable sortedTable(int[] sortMapping, int[] sortOrder);
}
