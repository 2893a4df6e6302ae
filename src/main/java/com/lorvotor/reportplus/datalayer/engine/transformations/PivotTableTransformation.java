/*
 * Turns a tabular dataset into pivot-table rows for the request's summarization spec. transform
 * first copies an in-memory dataset into a database loader and re-enters itself. It then asks the
 * dataset's query generator for summarization queries, or for a plain filters query when
 * aggregation happens in memory. The main query runs first, and the optional total-row,
 * total-column and grand-total-cell queries are chained one after another into a
 * PivotTableDbResults. The shared PivotTableBuilder then pivots those results in memory, or they
 * are read directly; either way, row-dimension date labels are formatted before the table is
 * wrapped in an InMemoryDataset for the success handler.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.controls.Action__1;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IFormattingService;
import com.lorvotor.reportplus.datalayer.IInMemoryDataset;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.SummarizationQueries;
import com.lorvotor.reportplus.datalayer.TableCell;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.InMemoryDataset;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;
import com.lorvotor.reportplus.datalayer.engine.pivot.PivotTableBuilder;
import com.lorvotor.reportplus.datalayer.engine.pivot.PivotTableDbResults;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PivotTableTransformation implements IDatasetTransformation
{
	/**
	 * Filter fields used by both query paths: they go to generateSummarizationQueries and to
	 * generateFiltersQuery.
	 */
	private ArrayList<Field> _filters;
	/**
	 * Returns the value it stores, so the call can be used as an expression.
	 */
	public ArrayList<Field> setFilters(ArrayList<Field> value)
	{
		_filters = value;
		return value;
	}
	public ArrayList<Field> getFilters()
	{
		return _filters;
	}

	/**
	 * Fields requested from the plain filters query, which is used only when no summarization
	 * queries exist.
	 */
	private ArrayList<Field> _requiredFields;
	public ArrayList<Field> setRequiredFields(ArrayList<Field> value)
	{
		_requiredFields = value;
		return value;
	}
	public ArrayList<Field> getRequiredFields()
	{
		return _requiredFields;
	}

	/**
	 * One builder per transformation object, reused across transform calls; each call changes its
	 * values-filtered flag and configuration, so overlapping calls on the same instance share that
	 * state.
	 */
	private PivotTableBuilder builder = new PivotTableBuilder();

	@Override
	public String getTransformationName()
	{
		return "PivotTableTransformation";
	}

	/**
	 * Raw list handed to builder.configure on the in-memory path;
	 * buildPivotTableFromAggregatedResults passes null in its place.
	 */
	private ArrayList _nonAggregatableMeasures;

	public ArrayList setNonAggregatableMeasures(ArrayList value)
	{
		_nonAggregatableMeasures = value;
		return value;
	}
	public ArrayList getNonAggregatableMeasures()
	{
		return _nonAggregatableMeasures;
	}

	/**
	 * Bundles the call arguments and the two path flags so the anonymous callbacks can reach them
	 * after the asynchronous steps complete; the flags are set before the queries run and read
	 * when their results arrive.
	 */
	class TransformState
	{
		public IDbDataset dbDataset;
		public IDataLoader dbLoader;
		public boolean needsMemoryBuilding;
		public boolean alreadyAggregated;
		public IDataLayerContext context;
		public TabularDataServiceRequest request;
		public TransformDataset transformDataset;
		public DataLayerTransformDatasetSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	@Override
	public TaskHandle transform(IDataLayerContext context, TabularDataServiceRequest request, TransformDataset transformDataset, DataLayerTransformDatasetSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		TransformState state = new TransformState();
		state.context = context;
		state.request = request;
		state.transformDataset = transformDataset;
		state.handler = handler;
		state.errorHandler = errorHandler;

		state.dbDataset = null;

		// An in-memory dataset cannot run generated queries, so its data is copied into a new
		// loader from the context's dataset. The loader's dataset then replaces it in
		// transformDataset and transform is called again with the same arguments. The handle
		// returned here is a fresh one created after the copy was started.
		if (state.transformDataset.getDataset().isMemoryDataset())
		{
			state.dbLoader = state.context.getDataset().getNewDataLoader(false, false, state.request.getRequestContext().getUserContext());

			IInMemoryDataset dataset = (IInMemoryDataset)state.transformDataset.getDataset();

			dataset.copyToLoader(state.context, state.request.getRequestContext(), state.dbLoader, new DataLayerSuccessBlock()
			{
				public void invoke()
				{
					state.dbDataset = (IDbDataset)state.dbLoader.getDataset();
					state.transformDataset.setDataset(state.dbDataset);
					PivotTableTransformation.this.transform(state.context, state.request, state.transformDataset, state.handler, state.errorHandler);
				}
			}, state.errorHandler);

			return new TaskHandle();
		}
		else
		{
			state.dbDataset = (IDbDataset)state.transformDataset.getDataset();
		}

		IQueryGenerator queryGenerator = state.dbDataset.getQueryGenerator();

		SummarizationSpec summarization = state.request.getDataSpec().getSummarizationSpec();

		boolean forceTotalColumn = false;

		// Column dimensions combined with sorting or filtering on values force a total column. For
		// example, one column dimension plus a value filter gives true, while a spec with no
		// column dimensions never forces it.
		if (summarization.getColumns().size() > 0 && (summarization.hasSortingInValues() || summarization.hasFilteringInValues()))
		{
			forceTotalColumn = true;
		}

		SummarizationQueries summarizationQueries;

		// Aggregating in memory skips query generation entirely; the null queries select the
		// filters-query path below.
		if (state.request.getAggregateInMemory())
		{
			summarizationQueries = null;
		}
		else
		{
			summarizationQueries = queryGenerator.generateSummarizationQueries((WidgetContext)state.request.getRequestContext(), state.request.getDataSpec(), getFilters(), forceTotalColumn, state.context);

			// A generator error is reported through the error handler and no query runs. A null
			// result from the generator instead falls through to the in-memory path.
			if (summarizationQueries != null && summarizationQueries.getError() != null)
			{
				state.errorHandler.invoke(summarizationQueries.getError());

				return new TaskHandle(); 
			}
		}

		state.needsMemoryBuilding = false;
		state.alreadyAggregated = false;

		IQuery singleQuery = null;

		// Without summarization queries the query returns filtered raw rows, which must be
		// aggregated by the builder, so memory building is required.
		if (summarizationQueries == null)
		{
			state.alreadyAggregated = false;
			state.needsMemoryBuilding = true;
			singleQuery = queryGenerator.generateFiltersQuery(getRequiredFields(), getFilters(), state.context, state.request.getRequestContext());
		}
		else
		{
			state.alreadyAggregated = true;
			// Aggregated query results still need the in-memory builder when any of these holds:
			// post filters are missing, there are column dimensions, rows sort descending, grand
			// totals are requested, post-calculated values exist, or some value field is hidden.
			// For example, a rows-only spec with ascending sort and none of the other features is
			// read straight from the query.
			state.needsMemoryBuilding = summarizationQueries.getPostFiltersMissing() || summarization.getColumns().size() > 0 || state.request.getDataSpec().hasDescendingSortingInRows() || summarization.hasGrandTotals() || summarization.hasPostCalculatedValues() || DashboardModelUtils.hasHiddenValueFields(summarization.getValues());
		}
		// The summarization query applies the value filters itself unless they are missing or the
		// spec has column dimensions; filtering again in memory would narrow an average twice.
		builder.setValuesFilteredByQuery(summarizationQueries != null && !summarizationQueries.getPostFiltersMissing() && summarization.getColumns().size() == 0);

		// The success block receives a PivotTableDbResults only after the main query and every
		// total query have finished.
		runSummarizationQueries(state.context, state.request.getRequestContext(), summarization, state.dbDataset, summarizationQueries, singleQuery, new DataLayerObjectSuccessBlock()
		{
			public void invoke(Object result)
			{
				PivotTableDbResults dbResults = (PivotTableDbResults)result;
				IDataset pivotDataset = dbResults.getDataset();

			    if (state.needsMemoryBuilding)
			    {
					// When configure returns false, this callback calls neither handler itself;
					// configure is given the error handler.
					if (builder.configure(state.context, state.request.getRequestContext().getUserContext(), state.request.getDataSpec(), DatasetMetadata.getSchemaFromDatasetFields(pivotDataset.getMetadata().getFields()), state.alreadyAggregated, getNonAggregatableMeasures(), state.errorHandler, state.request.getRequestContext().getUserLanguage()))
					{
						builder.buildPivotTable(state.context, state.request.getRequestContext(), dbResults, new DataLayerInMemoryTableSuccessBlock()
						{
							public void invoke(InMemoryDataTable dataTable)
							{
								// Date labels are formatted and the table is wrapped before the
								// transform dataset is passed on.
								state.transformDataset.setDataset(createResultDataset(state.context, state.request.getDataSpec(), dataTable));

								state.handler.invoke(state.transformDataset);
							}
						}, state.errorHandler);
					}
			    }
			    else
			    {
			        // no in-memory pivot needed, read the query results directly
			        int colCount = pivotDataset.getMetadata().getFields().size();
			        // A missing maxCells unwraps to 0, and zero columns also yield 0, which keeps
			        // the division below from running on a zero count. Example: maxCells 1000 and
			        // 5 columns give 2000 cells after doubling, hence 400 rows.
			        int maxCells = (colCount == 0) ? 0 : NativeDataLayerUtility.unwrapInt(state.request.getMaxCells(), 0);
			        // allow twice the requested number of cells
			        maxCells *= 2;
			        int maxRowsByMaxCells = (colCount == 0) ? 0 : maxCells / colCount;

			        pivotDataset.getTabularData(state.context, state.request.getRequestContext(), maxRowsByMaxCells, 
			        		new DataLayerInMemoryTableSuccessBlock()
			        {
			        	public void invoke(InMemoryDataTable dataTable)
			        	{
			        		state.transformDataset.setDataset(createResultDataset(state.context, state.request.getDataSpec(), dataTable));

			        		state.handler.invoke(state.transformDataset);
			        	}
			        }, state.errorHandler);
			    }
			}
		}, state.errorHandler);

		return new TaskHandle();
	}
	
	/**
	 * Formats the date cells in place, then wraps the table's columns, row count and totals-row
	 * flag.
	 */
	private static InMemoryDataset createResultDataset(IDataLayerContext context, TabularDataSpec dataSpec, InMemoryDataTable table)
	{
		PivotTableTransformation.preparePivotTableDateTimeCells(context, dataSpec, table);

		return new InMemoryDataset(table.getDataColumns(), table.getRowCount(), table.getHasTotalsRow());
	}

	/**
	 * For each row dimension summarized as a date on a DATE, DATE_TIME or TIME field, this fills
	 * the matching column's cells with TableCell pairs of raw label and formatted text. Other
	 * dimensions keep their cells unchanged. A spec with no row dimensions leaves the table as it
	 * is.
	 */
	public static void preparePivotTableDateTimeCells(IDataLayerContext context, TabularDataSpec dataSpec, InMemoryDataTable table)
	{
		int rowCount = table.getRowCount();
		IFormattingService formatter = context.getFormatting();
		SummarizationSpec summarization = dataSpec.getSummarizationSpec();
		// Field definitions are looked up in the transposed field list when the spec is
		// transposed.
		ArrayList<Field> activeFields = dataSpec.getIsTransposed() ? dataSpec.getTransposedFields() : dataSpec.getFields();

		if (!DashboardModelUtils.isEmptySummarizationFieldsArray(summarization.getRows()))
		{
			// With more than one ad hoc field, the first adhocFields dimensions are skipped and
			// later dimension c maps to column c - adhocFields + 1; for example, with 3 ad hoc
			// fields, dimension 3 maps to column 1. With zero or one ad hoc field, dimension c
			// maps to column c.
			int adhocFields = DashboardModelUtils.getAdhocFieldCount(summarization);
			boolean adhocEnabled = adhocFields > 1;
			int startCol = adhocEnabled ? adhocFields : 0;
			int dimColumns = summarization.getRows().size();

			for (int c = startCol; c < dimColumns; c++)
			{
				SummarizationDimensionField sf = summarization.getRows().get(c);
				Field field = DashboardModelUtils.getField(activeFields, sf.getFieldName());

				DashboardDataType fieldType = field.getFieldType();

				// Only date summarizations over date-like field types get formatted cells; a date
				// summarization on any other type is left as is.
				if (sf instanceof SummarizationDateField && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME || fieldType == DashboardDataType.TIME))
				{
					SummarizationDateField sdf = (SummarizationDateField)sf;
					DashboardDateAggregationType aggregation = sdf.getDateAggregationType();

					int columnIndex = adhocEnabled ? (c - adhocFields + 1) : c;
					DataColumn dataColumn = table.getDataColumn(columnIndex);
					Object[] labels = dataColumn.labels;
					ObjectArrayBackedList cellList = new ObjectArrayBackedList();

					for (int r = 0; r < rowCount; r++)
					{
						Object value = labels[r];
						String formattedValue;

						if (value instanceof Calendar)
						{
							Calendar dateValue = (Calendar)value;			        

							// Fiscal formatting applies only when the field has a valid fiscal
							// start month and the aggregation is year, semester or quarter. Other
							// aggregations such as month go through the regular aggregated-date
							// formatter.
							if (FilterUtility.fieldHasValidFiscalYearStartMonth(field) && (aggregation == DashboardDateAggregationType.YEAR || aggregation == DashboardDateAggregationType.SEMESTER || aggregation == DashboardDateAggregationType.QUARTER))
							{
								int fiscalYearStartMonth = ((DateTimeFieldSettings)field.getSettings()).getDateFiscalYearStartMonth();

								int fyValue = NativeExprUtility.getFiscalYear(dateValue, fiscalYearStartMonth);

								// The fiscal year is computed once and shared by all three labels;
								// semester and quarter are computed from the same start month.
								if (aggregation == DashboardDateAggregationType.YEAR)
								{
									formattedValue = formatter.formatFiscalYear(fyValue);
								}
								else if (aggregation == DashboardDateAggregationType.SEMESTER)
								{
									int fsValue = NativeExprUtility.getFiscalSemester(dateValue, fiscalYearStartMonth);
									formattedValue = formatter.formatFiscalSemester(fyValue, fsValue);
								}
								else
								{
									int fqValue = NativeExprUtility.getFiscalQuarter(dateValue, fiscalYearStartMonth);
									formattedValue = formatter.formatFiscalQuarter(fyValue, fqValue);
								}
							}
							else
							{
								formattedValue = formatter.formatAggregatedDate(dateValue, field.getFieldType(), aggregation, EngineUtility.getDateAggregationFormattingSpec(context, sdf.getDateFormatting(), field.getFieldType(), aggregation));
								}
						}
						else
						{
							// Non-calendar labels become empty text when null and their toString
							// otherwise.
							formattedValue = NativeDataLayerUtility.isNull(value) ? "" : value.toString(); 
						}

						cellList.add(new TableCell(value, formattedValue));
					}

					// Only cells are replaced; labels keep the raw values, which the new cells
					// also hold.
					dataColumn.cells = cellList.getBackingArray();
				}
			}
		}
	}

	/**
	 * Runs either the single filters query or the summarization query. Without summarization
	 * queries, the results carry only the dataset. Otherwise the totals attached to the query
	 * result are copied in and the total queries are chained before the handler runs. The captured
	 * locals exist so the anonymous callback can use them.
	 */
	private static void runSummarizationQueries(IDataLayerContext context, IDataLayerRequestContext requestContext, SummarizationSpec summarization, IDbDataset dbDataset, SummarizationQueries queries, IQuery singleQuery, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
	    IDataLayerContext capturedContext = context;
	    IDataLayerRequestContext capturedRequestContext = requestContext;
	    SummarizationSpec capturedSummarization = summarization;
	    IDbDataset capturedDbDataset = dbDataset;
	    SummarizationQueries capturedQueries = queries;
	    DataLayerObjectSuccessBlock capturedHandler = handler;
	    DataLayerErrorBlock capturedErrorHandler = errorHandler;

	    IQuery dsQuery = (capturedQueries == null) ? singleQuery : capturedQueries.getSummarizationQuery();

	    capturedDbDataset.runQuery(capturedContext, capturedRequestContext, dsQuery, new DataLayerTransformDatasetSuccessBlock() 
	    {
	    	public void invoke(Object ds)
	    	{
		        PivotTableDbResults results = new PivotTableDbResults();
		        TransformDataset tds = (TransformDataset)ds;

		        results.setDataset(tds.getDataset());

		        if (capturedQueries == null)
		        {
		            capturedHandler.invoke(results);
		        }
		        else
		        {
		            results.copyTotals(tds.getTotalResults());

		            runTotalQueries(capturedContext, capturedRequestContext, capturedSummarization, capturedDbDataset, capturedQueries.getTotalRowQuery(), capturedQueries.getTotalColumnQuery(), capturedQueries.getGrandTotalCellsQuery(), results, capturedHandler, capturedErrorHandler);
		        }
	    	}
	    }, capturedErrorHandler);
	}

	/**
	 * Runs only the first non-null query among total row, total column and grand-total cells, then
	 * calls itself with that query replaced by null. This keeps the queries strictly sequential
	 * and calls the handler exactly once, after the last one. For example, with only column and
	 * cells queries, it runs the column query, recurses with (null, null, cells), runs the cells
	 * query, then invokes the handler.
	 */
	private static void runTotalQueries(IDataLayerContext context, IDataLayerRequestContext requestContext, SummarizationSpec summarization, IDbDataset dbDataset, IQuery totalRowQuery, IQuery totalColQuery, IQuery totalCellsQuery, PivotTableDbResults results, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
	    IDataLayerContext capturedContext = context;
	    IDataLayerRequestContext capturedRequestContext = requestContext;
	    SummarizationSpec capturedSummarization = summarization;
	    IDbDataset capturedDbDataset = dbDataset;
	    IQuery capturedTotalColQuery = totalColQuery;
	    IQuery capturedTotalCellsQuery = totalCellsQuery;
	    PivotTableDbResults capturedResults = results;
	    DataLayerObjectSuccessBlock capturedHandler = handler;
	    DataLayerErrorBlock capturedErrorHandler = errorHandler;

	    if (totalRowQuery != null)
	    {
	        capturedDbDataset.runQuery(capturedContext, capturedRequestContext, totalRowQuery, new DataLayerTransformDatasetSuccessBlock()
	        {
	        	public void invoke(Object ds)
	        	{
	            	IDataset dataset = ((TransformDataset)ds).getDataset();

	            	// The key for each total-row entry is built from the first columns().size()
	            	// columns of the result.
	            	loadTotalDictionary(capturedContext, capturedRequestContext, dataset, capturedSummarization.getColumns().size(), new DataLayerObjectSuccessBlock()
	            	{
	            		public void invoke(Object result)
	            		{
	            			// The total-column and cells queries are still pending, so the
	            			// recursion carries them forward with the row query cleared.
	            			capturedResults.setTotalRowResult((HashMap)result);
	            			runTotalQueries(capturedContext, capturedRequestContext, capturedSummarization, capturedDbDataset, null, capturedTotalColQuery, capturedTotalCellsQuery, capturedResults, capturedHandler, capturedErrorHandler);
	            		}
	            	}, capturedErrorHandler);
	           	}
	        }, capturedErrorHandler);
	    }
	    else if (capturedTotalColQuery != null)
	    {
	        capturedDbDataset.runQuery(capturedContext, capturedRequestContext, capturedTotalColQuery, new DataLayerTransformDatasetSuccessBlock() 
	        {
	        	public void invoke(Object ds)
	        	{
	            	IDataset dataset = ((TransformDataset)ds).getDataset();

	            	// Total-column entries are keyed by as many leading columns as there are row
	            	// dimensions.
	            	loadTotalDictionary(capturedContext, capturedRequestContext, dataset, capturedSummarization.getRows().size(), new DataLayerObjectSuccessBlock() 
	            	{
	            		public void invoke(Object result)
	            		{
	            			capturedResults.setTotalColumnResult((HashMap)result);
	            			runTotalQueries(capturedContext, capturedRequestContext, capturedSummarization, capturedDbDataset, null, null, capturedTotalCellsQuery, capturedResults, capturedHandler, capturedErrorHandler);
	            		}
	            	}, capturedErrorHandler);
	            }
	        }, capturedErrorHandler);
	    }
	    else if (capturedTotalCellsQuery != null)
	    {
	        capturedDbDataset.runQuery(capturedContext, capturedRequestContext, capturedTotalCellsQuery, new DataLayerTransformDatasetSuccessBlock()
	        {
	        	public void invoke(Object ds)
	        	{
	        		IDataset dataset = ((TransformDataset)ds).getDataset();

	        		loadTotalList(capturedContext, capturedRequestContext, dataset, new DataLayerObjectSuccessBlock()
	        		{
	        			public void invoke(Object result)
	        			{
	        				// This is null when the cells query returned no rows; the handler is
	        				// still invoked with the collected results.
	        				capturedResults.setGrandTotalCellsResult((ArrayList)result);
	        				capturedHandler.invoke(capturedResults);
	        			}
	        		}, capturedErrorHandler);
	            	
	            }
	        }, capturedErrorHandler);
	    }
	    else
	    {
	        // Reached when no total queries are left, including when all three were null from the
	        // start.
	        capturedHandler.invoke(capturedResults);
	    }
	}

	/**
	 * Loads the whole result with a row limit of 0 and converts it into a key-to-values map whose
	 * key comes from the first dimensionCount columns.
	 */
	public static void loadTotalDictionary(IDataLayerContext context, IDataLayerRequestContext requestContext, IDataset dataset, int dimensionCount, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{		
		final int capturedDimensionCount = dimensionCount;

		final DataLayerObjectSuccessBlock capturedHandler = handler;

		dataset.getTabularData(context, requestContext, 0, new DataLayerInMemoryTableSuccessBlock()
		{
			public void invoke(InMemoryDataTable table)
			{
				capturedHandler.invoke(buildDictionary(table, capturedDimensionCount));
			}
		}, errorHandler);
	}

	/**
	 * Loads the result with a row limit of 0 and hands back the first row's numeric values, or
	 * null when the table is empty.
	 */
	public static void loadTotalList(IDataLayerContext context, IDataLayerRequestContext requestContext, IDataset dataset, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final DataLayerObjectSuccessBlock capturedHandler = handler;			

		dataset.getTabularData(context, requestContext, 0, new DataLayerInMemoryTableSuccessBlock()
		{
			public void invoke(InMemoryDataTable table)
			{
				capturedHandler.invoke(buildTotalCells(table));
			}
		}, errorHandler);
	}

	/**
	 * Each row becomes one entry. The key joins the first dimensionCount cells, each wrapped in
	 * brackets, and the value is an ArrayList of the remaining columns' doubles. For example, with
	 * two dimensions labelled East and West, the key is [East][West]. Rows with the same key
	 * overwrite earlier ones.
	 */
	private static HashMap buildDictionary(InMemoryDataTable table, int dimensionCount)
	{
		HashMap dictionary = new HashMap();

		int rowCount = table.getRowCount();
		// Every column after the dimension columns is treated as a value column and read through
		// its values array.
		int valueCount = table.getColumnCount() - dimensionCount;

		for (int r = 0; r < rowCount; r++)
		{
			StringBuilder keyBuilder = new StringBuilder();

			for (int c = 0; c < dimensionCount; c++)
			{
				keyBuilder.append("[");
				keyBuilder.append(valueToString((DataColumn)table.getDataColumns().get(c), r)); 
				keyBuilder.append("]");
			}

			ArrayList valueList = new ArrayList();
			
			for (int v = 0; v < valueCount; v++)
			{
		    	double value = ((DataColumn)table.getDataColumns().get(dimensionCount + v)).values[r];
		    	valueList.add(value);
		    }
		    
		    dictionary.put(NativeDataLayerUtility.getStringFromBuilder(keyBuilder), valueList);					        
		}

		return dictionary;
	}

	/**
	 * Reads only row 0, one double per column, so it expects a single grand-total row; an empty
	 * table gives null instead of an empty list.
	 */
	private static ArrayList buildTotalCells(InMemoryDataTable table)
	{
		if (table.getRowCount() == 0)
		{
			return null;
		}

		ArrayList list = new ArrayList();

		int columnCount = table.getColumnCount();

		for (int c = 0; c < columnCount; c++)
		{
			list.add(table.getDataColumn(c).values[0]);
		}

		return list;
	}

	/**
	 * Numeric columns, meaning those with a values array, are formatted with formatDecimal using 0
	 * to 2 decimal places. Label columns use PivotTableBuilder.valueToString, so dictionary keys
	 * are produced by the same conversion the builder class exposes.
	 */
	private static String valueToString(DataColumn column, int row)
	{
		if (column.values != null)
		{
			return NativeDataLayerUtility.formatDecimal(column.values[row], 0, 2);
		}
		else
		{
			Object o = column.labels[row];

			return com.lorvotor.reportplus.datalayer.engine.pivot.PivotTableBuilder.valueToString(o);
		}
	}

	/**
	 * Builds a pivot table from results that are already aggregated, using a fresh builder rather
	 * than a shared one, with no non-aggregatable measures. When configure returns false it
	 * returns without calling the handler. It hands back the raw pivot table without the date-cell
	 * formatting that createResultDataset applies.
	 */
	public static void buildPivotTableFromAggregatedResults(IDataLayerContext dataLayerContext, RequestContext requestContext, TabularDataSpec tds, PivotTableDbResults dbResults, Action__1<InMemoryDataTable> handler, DataLayerErrorBlock errorHandler)
	{
		final Action__1<InMemoryDataTable> capturedHandler = handler;

		PivotTableBuilder builder = new PivotTableBuilder();

		if (!builder.configure(dataLayerContext, requestContext.getUserContext(), tds, DatasetMetadata.getSchemaFromDatasetFields(dbResults.getDataset().getMetadata().getFields()), true, null, errorHandler, requestContext.getUserLanguage()))
		{
			return;
		}

		builder.buildPivotTable(dataLayerContext, requestContext, dbResults, new DataLayerInMemoryTableSuccessBlock()
		{
			public void invoke(InMemoryDataTable pivotDataTable)
			{
				capturedHandler.invoke(pivotDataTable);
			}
		}, errorHandler);
	}
}
