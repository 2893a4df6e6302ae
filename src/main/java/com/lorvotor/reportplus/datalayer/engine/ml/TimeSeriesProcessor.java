/*
 * Adds forecast or linear regression result columns to a data table and hands the new table to a
 * success handler. transformTimeSeries sends forecasting transformations to executeForecast.
 * transformLinearRegression first works out x/y column pairs from scatter or bubble chart
 * settings, then calls executeLinearRegression. Both run on the context's task executor and build
 * one ForecastResult per usable numeric column. createTableWithForecast then rebuilds every source
 * column, appends the forecast rows, and inserts Forecast, Lower and Upper columns right after
 * each column that has a result. Results and failures reach the caller only through the success
 * and error handlers.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

public class TimeSeriesProcessor extends BaseDataTableProcessor {
	/**
	 * Only ForecastingTransformation is handled. Any other subtype, or a null transformation
	 * (instanceof is false), is reported to errorHandler before this method returns.
	 */
	public com.lorvotor.reportplus.datalayer.api.TaskHandle transformTimeSeries(com.lorvotor.reportplus.datalayer.IDataLayerContext context, com.lorvotor.reportplus.datalayer.IDataLayerRequestContext requestContext, com.lorvotor.reportplus.datalayer.IDataTable table, com.lorvotor.reportplus.dashboardmodel.TimeSeriesTransformation transformation, com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock successHandler, com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler) {
		if (transformation instanceof com.lorvotor.reportplus.dashboardmodel.ForecastingTransformation)
			return this.executeForecast(context, requestContext, table, (com.lorvotor.reportplus.dashboardmodel.ForecastingTransformation)transformation, successHandler, errorHandler);

		errorHandler.invoke(new com.lorvotor.reportplus.datalayer.ReportPlusError("Time Series transformation not supported"));
		return new com.lorvotor.reportplus.datalayer.api.TaskHandle();
	}

	/**
	 * When the settings are not a scatter or bubble chart, inputs is null, so
	 * executeLinearRegression regresses each column against row position and may add forecast
	 * periods.
	 */
	public com.lorvotor.reportplus.datalayer.api.TaskHandle transformLinearRegression(com.lorvotor.reportplus.datalayer.IDataLayerContext context, com.lorvotor.reportplus.datalayer.IDataLayerRequestContext requestContext, com.lorvotor.reportplus.datalayer.IDataTable table, com.lorvotor.reportplus.dashboardmodel.LinearRegressionTransformation transformation, com.lorvotor.reportplus.dashboardmodel.VisualizationSettings vizSettings, com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock successHandler, com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler) {
		java.util.ArrayList inputs = TimeSeriesProcessor.getInputColumnsForLinearRegression(vizSettings, table);

		return this.executeLinearRegression(context, requestContext, table, transformation, inputs, successHandler, errorHandler);
	}

	/**
	 * Column 0 is skipped as the category column. Scatter charts group data columns in twos and
	 * bubble charts in threes, and the third column of a bubble group gets no input. Example,
	 * scatter with columns 0 to 4: i=1 gives (1,2), i=2 is skipped, i=3 gives (3,4), i=4 is
	 * skipped. Bubble with seven columns: i=1 gives (1,2) and i=4 gives (4,5). The scan stops at
	 * the first total column.
	 */
	private static java.util.ArrayList getInputColumnsForLinearRegression(com.lorvotor.reportplus.dashboardmodel.VisualizationSettings vizSettings, com.lorvotor.reportplus.datalayer.IDataTable table) {
		int columnCount = table.getColumnCount();
		if (vizSettings instanceof com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings) {
			com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings chartSettings = (com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings)vizSettings;
			if (chartSettings.getChartType() == com.lorvotor.reportplus.dashboardmodel.DashboardChartType.SCATTER
				|| chartSettings.getChartType() == com.lorvotor.reportplus.dashboardmodel.DashboardChartType.BUBBLE) {
				int groupSize = chartSettings.getChartType() == com.lorvotor.reportplus.dashboardmodel.DashboardChartType.SCATTER ? 2 : 3;
				java.util.ArrayList inputs = new java.util.ArrayList();
				for (int i = 1; i < columnCount; i++) {
					com.lorvotor.reportplus.datalayer.DataColumn dataColumn = table.getDataColumn(i);
					if (dataColumn.getIsTotalColumn()) {
						break;
					}
					
					// Each group starts where dataPos is a multiple of groupSize, giving one input
					// per group, with x in its first column and y in the next. It is empty when
					// there are fewer than three columns or column 1 is a total column.
					int dataPos = i - 1;
					if (dataPos % groupSize == 0) {
						// A trailing group with only an x column gets no input. For example, a
						// scatter table with four columns reaches i=3, but 4 is not less than 4.
						if (i + 1 < columnCount) { // get next m in the pairs
							inputs.add(new com.lorvotor.reportplus.datalayer.engine.ml.LinearRegressionInput(i, i + 1));
						}
						continue;
					}
				}
				return inputs;
			}
		}
		
		// A null result tells executeLinearRegression that there are no x/y pairs, so every data
		// column becomes a y series with no x column.
		return null;
	}
	
	/**
	 * XMLA hierarchy columns are judged by the DATE dimension type of their source element,
	 * because their column type alone is not checked here. All other columns are judged by their
	 * data type. An empty table counts as not date based.
	 */
	private static boolean isFirstColumnDateBased(com.lorvotor.reportplus.datalayer.IDataTable table) {
		if (table.getColumnCount() == 0) {
			return false;
		}
		com.lorvotor.reportplus.datalayer.TableColumn firstColumn = table.getColumn(0);
		if (firstColumn instanceof com.lorvotor.reportplus.datalayer.XmlaHierarchyColumn) {
			com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement sourceElement = ((com.lorvotor.reportplus.datalayer.XmlaHierarchyColumn)firstColumn).getSourceElement();
			return sourceElement != null && sourceElement.getDimensionType() == com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType.DATE;
		} else {
			return com.lorvotor.reportplus.datalayer.DashboardModelUtils.isDateBasedDataType(firstColumn.getType());
		}
	}

	/**
	 * When the early checks fail, the source table is passed to successHandler unchanged and
	 * synchronously, with no async work. A requested period count below 1 is raised to 1.
	 */
	private com.lorvotor.reportplus.datalayer.api.TaskHandle executeForecast(final com.lorvotor.reportplus.datalayer.IDataLayerContext context, final com.lorvotor.reportplus.datalayer.IDataLayerRequestContext requestContext, final com.lorvotor.reportplus.datalayer.IDataTable table, com.lorvotor.reportplus.dashboardmodel.ForecastingTransformation transformation, final com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock successHandler, com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler) {
		final com.lorvotor.reportplus.datalayer.api.TaskHandle task = new com.lorvotor.reportplus.datalayer.api.TaskHandle();
		final int seasonLength = transformation.getSeasonLength();
		if (seasonLength < 4 || !TimeSeriesProcessor.isFirstColumnDateBased(table)) {
			// the forecast needs a date based first column and a season length of at least four
			successHandler.invoke(table);
			return task;
		}

		final int periodsToForecast = Math.max(1, transformation.getPeriodsToForecast());
		context.getTaskExecutor().executeAsync(new com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock() {
			@Override
			public void invoke() {
				// The totals row is dropped from the count, so only rows 0 to valueCount-1 are
				// treated as history.
				int valueCount = table.getRowCount();
				if (table.hasTotalsRow())
					valueCount--;
	
				// At least two full seasons of history are required. For example, a season length
				// of 12 needs 24 data rows, otherwise the table is returned unchanged.
				if (valueCount < seasonLength * 2) {
					successHandler.invoke(table);
					return;
				}

				int columnCount = table.getColumnCount();

				java.util.ArrayList forecastResults = new java.util.ArrayList();

				// Column 0 holds the dates. Columns with no values array, and total columns, get
				// no forecast.
				for (int i = 1; i < columnCount; i++) {
					com.lorvotor.reportplus.datalayer.DataColumn dataColumn = table.getDataColumn(i);
					double[] values = dataColumn == null ? null : dataColumn.values;
					if (values == null || dataColumn.getIsTotalColumn())
						continue;

					// createTableWithForecast is later called with startPos = valueCount, so only
					// entries of result.data from index valueCount on become new rows. The entry
					// at valueCount-1 anchors the bounds.
					com.lorvotor.reportplus.datalayer.engine.ml.HWResult result = com.lorvotor.reportplus.datalayer.engine.ml.ForecastingETS.tripleExponentialSmoothing(values, valueCount, seasonLength, periodsToForecast);
					double[] forecast = result.data;
					// 1.96 standard deviations of the residuals gives the usual two-sided 95%
					// normal interval half-width. getForecastBound then corrects it for each
					// point.
					double boundDiff = 1.960000000000000 * result.residualsStdDev;
					double[] lowerBound = TimeSeriesProcessor.getForecastBound(forecast, boundDiff, valueCount, true);
					double[] upperBound = TimeSeriesProcessor.getForecastBound(forecast, boundDiff, valueCount, false);

					forecastResults.add(new com.lorvotor.reportplus.datalayer.engine.ml.ForecastResult(i, forecast, lowerBound, upperBound));
				}

				// Passing false keeps history rows in the forecast columns NaN except the last
				// actual value, so the forecast line starts at the last real point.
				successHandler.invoke(TimeSeriesProcessor.createTableWithForecast(context, requestContext, table, forecastResults, valueCount, false));
			}
		}, errorHandler);

		return task;
	}

	/**
	 * Tables with fewer than two data rows are returned unchanged through successHandler from the
	 * async block.
	 */
	private com.lorvotor.reportplus.datalayer.api.TaskHandle executeLinearRegression(final com.lorvotor.reportplus.datalayer.IDataLayerContext context, final com.lorvotor.reportplus.datalayer.IDataLayerRequestContext requestContext, final com.lorvotor.reportplus.datalayer.IDataTable table, final com.lorvotor.reportplus.dashboardmodel.LinearRegressionTransformation transformation, final java.util.ArrayList inputs, final com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock successHandler, com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler) {
		final com.lorvotor.reportplus.datalayer.api.TaskHandle task = new com.lorvotor.reportplus.datalayer.api.TaskHandle();
		context.getTaskExecutor().executeAsync(new com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock() {
			@Override
			public void invoke() {
				int valueCount = table.getRowCount();
				if (table.hasTotalsRow())
					valueCount--;

				if (valueCount < 2) {
					successHandler.invoke(table);
					return;
				}

				// periods are only forecast when there are no x/y inputs
				int periodsToForecast = inputs == null ? Math.max(0, transformation.getPeriodsToForecast()) : 0;

				// save the x value column index for sorting later
				int sortByColumnIndex = -1;

				int columnCount = table.getColumnCount();

				java.util.ArrayList forecastResults = new java.util.ArrayList();

				for (int i = 1; i < columnCount; i++) {
					// With no pairs, the x index is -1, meaning no x column. With pairs, only
					// columns that are the y of some pair get a result. Their x columns are still
					// copied as ordinary numeric columns.
					com.lorvotor.reportplus.datalayer.engine.ml.LinearRegressionInput input =
						inputs == null ? new com.lorvotor.reportplus.datalayer.engine.ml.LinearRegressionInput(-1, i) :
						TimeSeriesProcessor.getLinearRegressionInputForColumn(inputs, i);
					if (input == null)
						continue;

					com.lorvotor.reportplus.datalayer.DataColumn dataColumn = table.getDataColumn(i);
					double[] values = dataColumn == null ? null : dataColumn.values;
					if (values == null || dataColumn.getIsTotalColumn())
						continue;

					com.lorvotor.reportplus.datalayer.DataColumn xDataColumn = input.xValuesColumnIndex < 0 ? null : table.getDataColumn(input.xValuesColumnIndex);
					// The sort column is taken from the first input that reaches this point, even
					// if its values then fail validation. When inputs is null every x index is -1,
					// so no sort happens and row order is kept.
					if (sortByColumnIndex < 0) {
						// pick out the first x series for sorting
						sortByColumnIndex = input.xValuesColumnIndex;
					}

					double[] xValues = xDataColumn == null ? null : xDataColumn.values;
					// A series needs at least two rows where both x and y are non-NaN. With no x
					// column, x counts as 0 and only y is checked.
					if (!isValidRegressionInput(xValues, values, valueCount)) {
						continue;
					}

					// For x/y pairs periodsToForecast is 0, so the result spans only the existing
					// rows.
					com.lorvotor.reportplus.datalayer.engine.ml.LinearRegressionResult result = com.lorvotor.reportplus.datalayer.engine.ml.LinearRegressionSupport.linearRegression(xValues, values, valueCount, periodsToForecast);
					forecastResults.add(new com.lorvotor.reportplus.datalayer.engine.ml.ForecastResult(i, result.values, result.lowerValues, result.upperValues));
				}

				// Passing true fills every history row of the Forecast column with the fitted
				// value rather than NaN.
				com.lorvotor.reportplus.datalayer.IDataTable resultTable =
					TimeSeriesProcessor.createTableWithForecast(context, requestContext, table, forecastResults, valueCount, true);

				// The source index still points at the first x column in the result table.
				// Inserted forecast columns follow y columns, and every y column lies to the right
				// of that x column.
				if (sortByColumnIndex >= 0)
					resultTable = TimeSeriesProcessor.sortDataTableByColumn(resultTable, sortByColumnIndex, com.lorvotor.reportplus.dashboardmodel.DashboardSortingType.ASC);

				successHandler.invoke(resultTable);
			}
		}, errorHandler);

		return task;
	}

	/**
	 * Only the target column gets a sort direction; all others are Sort_None. sortOrder holds one
	 * key, the target column's index.
	 */
	private static com.lorvotor.reportplus.datalayer.IDataTable sortDataTableByColumn(com.lorvotor.reportplus.datalayer.IDataTable table, int columnIndex, com.lorvotor.reportplus.dashboardmodel.DashboardSortingType sorting) {
		int[] columnSorts = new int[table.getColumnCount()];
		int[] sortOrder = new int[1];
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (i != columnIndex) {
				columnSorts[i] = com.lorvotor.reportplus.datalayer.engine.Sorter.Sort_None;
			} else {
				columnSorts[i] = sorting == com.lorvotor.reportplus.dashboardmodel.DashboardSortingType.ASC ? com.lorvotor.reportplus.datalayer.engine.Sorter.Sort_Asc : com.lorvotor.reportplus.datalayer.engine.Sorter.Sort_Desc;
				sortOrder[0] = columnIndex;
			}
		}

		return table.sortedTable(columnSorts, sortOrder);
	}

	/**
	 * The scan stops as soon as two valid rows are found. Both arrays must hold at least
	 * valueCount entries, and a null yValues array is not handled here.
	 */
	private boolean isValidRegressionInput(double[] xValues, double[] yValues, int valueCount) {
		int validCount = 0;
		for (int i = 0; i < valueCount; i++) {
			double xValue = xValues == null ? 0 : xValues[i];
			double yValue = yValues[i];
			if (Double.isNaN(xValue) || Double.isNaN(yValue))
				continue;
			if (++validCount == 2)
				break;
		}

		return validCount == 2;
	}

	/**
	 * Returns the first pair whose y column matches, or null when the column is not a y of any
	 * pair.
	 */
	private static com.lorvotor.reportplus.datalayer.engine.ml.LinearRegressionInput getLinearRegressionInputForColumn(java.util.ArrayList inputs, int columnIndex) {
		int count = inputs.size();
		for (int i = 0; i < count; i++) {
			com.lorvotor.reportplus.datalayer.engine.ml.LinearRegressionInput input =
				(com.lorvotor.reportplus.datalayer.engine.ml.LinearRegressionInput)inputs.get(i);
			if (input.yValuesColumnIndex == columnIndex)
				return input;
		}

		return null;
	}

	/**
	 * With no results the source table is returned as is, totals row included. Otherwise the
	 * totals row is dropped and the new row count is srcRowCount + forecastLength - startPos.
	 * Example: 24 data rows, a forecast array of length 30 and startPos 24 give 30 rows. The first
	 * result's length is used for every column.
	 */
	private static com.lorvotor.reportplus.datalayer.IDataTable createTableWithForecast(com.lorvotor.reportplus.datalayer.IDataLayerContext context, com.lorvotor.reportplus.datalayer.IDataLayerRequestContext requestContext, com.lorvotor.reportplus.datalayer.IDataTable srcTable, java.util.ArrayList /* ForecastResult */ forecastResults, int startPos, boolean useForecastForOldValues) {
		if (forecastResults.size() == 0) {
			return srcTable;
		}

		int forecastLength = ((com.lorvotor.reportplus.datalayer.engine.ml.ForecastResult)forecastResults.get(0)).forecast.length;
		int srcRowCount = srcTable.getRowCount();
		if (srcTable.hasTotalsRow())
			--srcRowCount; // ignore totals row

		java.util.ArrayList newDataColumns = new java.util.ArrayList();
		java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableColumn> newColumns = new java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableColumn>();

		int forecastResultCount = forecastResults.size();
		int columnCount = srcTable.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			com.lorvotor.reportplus.datalayer.TableColumn column = srcTable.getColumn(i);
			// Every non-NUMBER column, including the date column, is copied as a category column.
			// Only column 0 gets generated labels for the forecast rows.
			if (column.getType() != com.lorvotor.reportplus.dashboardmodel.DashboardDataType.NUMBER) {
				addExistingCategoryColumn(context, newColumns, newDataColumns, srcTable, i, srcRowCount, startPos, forecastLength);
				continue;
			}

			addExistingNumericColumn(context, newColumns, newDataColumns, srcTable, i, srcRowCount, startPos, forecastLength);
			com.lorvotor.reportplus.datalayer.engine.ml.ForecastResult forecastResult = getForecastResultForColumn(forecastResults, i);
			if (forecastResult == null)
				continue;

			// With a single result the new columns are named Forecast, Lower and Upper. With
			// several results each gets a suffix, as in Forecast.<source column name>, so the
			// names stay distinct.
			String columnNameSuffix = forecastResultCount == 1 ? "" : "." + column.getName();
			addForecastColumn(context, newColumns, newDataColumns, srcTable, forecastResult, columnNameSuffix, srcRowCount, startPos, forecastLength, useForecastForOldValues);
		}

		// newColumns and newDataColumns are passed side by side, so every helper must append to
		// both in the same order. Truncation and transposed fields are carried over from the
		// source.
		return com.lorvotor.reportplus.datalayer.ClientDataTableFactory.createDataTableWithCells(context, requestContext,
			newColumns,
			newDataColumns,
			srcRowCount + forecastLength - startPos,
			false,
			srcTable.getTruncated(),
			srcTable.getTransposedFields());
	}

	private static com.lorvotor.reportplus.datalayer.engine.ml.ForecastResult getForecastResultForColumn(java.util.ArrayList forecastResults, int columnIndex) {
		int forecastResultCount = forecastResults.size();
		for (int i = 0; i < forecastResultCount; i++) {
			com.lorvotor.reportplus.datalayer.engine.ml.ForecastResult forecastResult = (com.lorvotor.reportplus.datalayer.engine.ml.ForecastResult)forecastResults.get(i);
			if (forecastResult.inputColumn == columnIndex)
				return forecastResult;
		}

		return null;
	}

	private static void addExistingNumericColumn(com.lorvotor.reportplus.datalayer.IDataLayerContext context, java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableColumn> newColumns, java.util.ArrayList newDataColumns, com.lorvotor.reportplus.datalayer.IDataTable srcTable, int columnIndex, int srcRowCount, int startPos, int forecastLength) {
		com.lorvotor.reportplus.datalayer.TableColumn srcColumn = srcTable.getColumn(columnIndex);
		com.lorvotor.reportplus.datalayer.DataColumn srcDataColumn = srcTable.getDataColumn(columnIndex);
		com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList srcDataList = new com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList();

		for (int r = 0; r < srcRowCount; r++) {
			srcDataList.add(com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.toDouble(srcTable.getValue(r, columnIndex)));
		}

		// for missing forecast values between startPos and forecastLength
		for (int f = startPos; f < forecastLength; f++) {
			srcDataList.add(Double.NaN);
		}

		newDataColumns.add(new com.lorvotor.reportplus.datalayer.DataColumn(
			new com.lorvotor.reportplus.datalayer.TableSchemaColumn(srcDataColumn.name, srcDataColumn.label, srcDataColumn.type),
			srcDataList.getBackingArray()));

		newColumns.add(srcColumn);
	}

	/**
	 * Example forecast case: srcRowCount 24, startPos 24, forecastLength 30. Rows 0 to 22 are NaN,
	 * row 23 is the actual value, and rows 24 to 29 are forecast[24] to forecast[29]. In the
	 * regression case, history rows hold forecast[r] instead.
	 */
	private static void addForecastColumn(com.lorvotor.reportplus.datalayer.IDataLayerContext context, java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableColumn> newColumns, java.util.ArrayList newDataColumns, com.lorvotor.reportplus.datalayer.IDataTable srcTable, com.lorvotor.reportplus.datalayer.engine.ml.ForecastResult forecastResult, String columnNameSuffix, int srcRowCount, int startPos, int forecastLength, boolean useForecastForOldValues) {
		int srcColumnIndex = forecastResult.inputColumn;
		double[] forecast = forecastResult.forecast;
		double[] forecastLower = forecastResult.lower;
		double[] forecastUpper = forecastResult.upper;

		com.lorvotor.reportplus.datalayer.TableColumn srcColumn = srcTable.getColumn(srcColumnIndex);
		com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList forecastDataList = new com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList();
		com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList forecastLowerDataList = new com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList();
		com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList forecastUpperDataList = new com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList();

		String forecastName = "Forecast" + columnNameSuffix;
		String forecastLabel = forecastName;
		String forecastLowerName = "Lower" + columnNameSuffix;
		String forecastLowerLabel = forecastLowerName;
		String forecastUpperName = "Upper" + columnNameSuffix;
		String forecastUpperLabel = forecastUpperName;

		// The Lower and Upper columns are built only when the result carries both arrays;
		// otherwise only the Forecast column is added.
		boolean loadBounds = forecastLower != null && forecastUpper != null;

		int lastRow = srcRowCount - 1;

		for (int r = 0; r < srcRowCount; r++) {
			double valueToAdd;
			// For history rows the bound lists copy the same value as the forecast list, so in
			// forecasting mode all three lines meet at the last actual point.
			if (r == lastRow && !useForecastForOldValues) {
				valueToAdd = com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.toDouble(srcTable.getValue(r, srcColumnIndex));
			} else if (useForecastForOldValues) {
				valueToAdd = forecast[r];
			} else {
				valueToAdd = Double.NaN;
			}
			forecastDataList.add(valueToAdd);

			if (loadBounds) {
				forecastLowerDataList.add(valueToAdd);
				forecastUpperDataList.add(valueToAdd);
			}

		}

		// srcRowCount equals startPos in both callers, so these appended values line up with the
		// rows padded by the other column helpers.
		for (int f = startPos; f < forecastLength; f++) {
			forecastDataList.add(forecast[f]);

			if (loadBounds) {
				forecastLowerDataList.add(forecastLower[f]);
				forecastUpperDataList.add(forecastUpper[f]);
			}
		}

		newDataColumns.add(new com.lorvotor.reportplus.datalayer.DataColumn(
			new com.lorvotor.reportplus.datalayer.TableSchemaColumn(forecastName, forecastLabel,
			com.lorvotor.reportplus.dashboardmodel.DashboardDataType.NUMBER), forecastDataList.getBackingArray()));
		// The Lower and Upper data columns are added in the same order as their TableColumns
		// below, which keeps the two lists aligned.
		if (loadBounds) {
			newDataColumns.add(new com.lorvotor.reportplus.datalayer.DataColumn(
				new com.lorvotor.reportplus.datalayer.TableSchemaColumn(forecastLowerName, forecastLowerLabel,
				com.lorvotor.reportplus.dashboardmodel.DashboardDataType.NUMBER), forecastLowerDataList.getBackingArray()));
			newDataColumns.add(new com.lorvotor.reportplus.datalayer.DataColumn(
				new com.lorvotor.reportplus.datalayer.TableSchemaColumn(forecastUpperName, forecastUpperLabel,
				com.lorvotor.reportplus.dashboardmodel.DashboardDataType.NUMBER), forecastUpperDataList.getBackingArray()));
		}

		newColumns.add(createResultNumericColumn(srcColumn, forecastName, forecastLabel, "FeatureForecastValue", srcColumn.getName()));
		if (loadBounds) {
			newColumns.add(createResultNumericColumn(srcColumn, forecastLowerName, forecastLowerLabel, "FeatureForecastLower", srcColumn.getName()));
			newColumns.add(createResultNumericColumn(srcColumn, forecastUpperName, forecastUpperLabel, "FeatureForecastUpper", srcColumn.getName()));
		}
	}

	/**
	 * Copies values and, when the source column has cells, the cells too. Forecast rows get a
	 * generated date only in column 0; other category columns get an empty string.
	 */
	private static void addExistingCategoryColumn(com.lorvotor.reportplus.datalayer.IDataLayerContext context, java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableColumn> newColumns, java.util.ArrayList newDataColumns, com.lorvotor.reportplus.datalayer.IDataTable srcTable, int columnIndex, int srcRowCount, int startPos, int forecastLength) {
		com.lorvotor.reportplus.datalayer.DataColumn categoryColumn = srcTable.getDataColumn(columnIndex);
		com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList categoryList = new com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList();
		// handle null cells[]
		com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList categoryCellsList = categoryColumn.cells == null ? null : new com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList();

		for (int r = 0; r < srcRowCount; r++) {
			categoryList.add(srcTable.getValue(r, columnIndex));
			if (categoryCellsList != null) {
				categoryCellsList.add(srcTable.getCell(r, columnIndex));
			}
		}

		// The first row's cell serves as the template for building hierarchy cells in the forecast
		// rows.
		Object refCell = categoryCellsList == null ? null : categoryCellsList.getBackingArray()[0];

		for (int f = startPos; f < forecastLength; f++) {
			com.lorvotor.reportplus.datalayer.TableCell forecastCell = columnIndex == 0 ? getForecastCell(context, srcTable, f) : null;
			categoryList.add(forecastCell == null ? "" : forecastCell.getValue());

			if (categoryCellsList != null) {

				// Hierarchy columns get a cell built from the template, with the generated or
				// empty value. Other columns take the generated cell or a new empty TableCell.
				if (refCell instanceof com.lorvotor.reportplus.datalayer.HierarchyCell) {
					com.lorvotor.reportplus.datalayer.HierarchyCell hCell = createNewHierarchyCell(
																						forecastCell == null ? "" : forecastCell.getValue(),
																						forecastCell == null ? "" : forecastCell.getFormattedValue(),
																						(com.lorvotor.reportplus.datalayer.HierarchyCell)refCell
																							);
					categoryCellsList.add(hCell);
				} else if (forecastCell != null)
	    			categoryCellsList.add(forecastCell);
	    		else
	    			categoryCellsList.add(new com.lorvotor.reportplus.datalayer.TableCell());
			}

		}

		com.lorvotor.reportplus.datalayer.DataColumn dataColumn = new com.lorvotor.reportplus.datalayer.DataColumn(
			new com.lorvotor.reportplus.datalayer.TableSchemaColumn(categoryColumn.name, categoryColumn.label, categoryColumn.type),
					categoryList.getBackingArray());

		newDataColumns.add(dataColumn);
		// Cells are set only when the source had them, so a source with null cells stays null here
		// too.
		if (categoryCellsList != null)
			dataColumn.cells = categoryCellsList.getBackingArray();

		newColumns.add(srcTable.getColumn(columnIndex));
	}

	/**
	 * A label is produced only when column 0 is a PivotAdhocColumn over a SummarizationDateField.
	 * The date is stepped forward from the last data row by position - lastDataRow units of the
	 * field's aggregation. Example: last data row 23, position 25, monthly aggregation gives two
	 * months later. Any other case returns null, giving an empty label.
	 */
	private static com.lorvotor.reportplus.datalayer.TableCell getForecastCell(com.lorvotor.reportplus.datalayer.IDataLayerContext context, com.lorvotor.reportplus.datalayer.IDataTable srcTable, int position) {
		com.lorvotor.reportplus.datalayer.TableColumn categoryColumn = srcTable.getColumn(0);
		if (categoryColumn instanceof com.lorvotor.reportplus.datalayer.PivotAdhocColumn) {
			com.lorvotor.reportplus.datalayer.PivotAdhocColumn pahColumn = (com.lorvotor.reportplus.datalayer.PivotAdhocColumn)categoryColumn;
			if (pahColumn.getDimensionField() instanceof com.lorvotor.reportplus.dashboardmodel.SummarizationDateField) {
				com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType agg = ((com.lorvotor.reportplus.dashboardmodel.SummarizationDateField)pahColumn.getDimensionField()).getDateAggregationType();
				com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec formatting = ((com.lorvotor.reportplus.dashboardmodel.SummarizationDateField)pahColumn.getDimensionField()).getDateFormatting();
				// Without explicit formatting on the field, the context's default for this column
				// type and aggregation is used.
				if (formatting == null) {
					formatting = context.getFormatting().getDefaultDateAggregationFormattingSpec(pahColumn.getType(), agg);
				}
		
				// The last data row sits one above the end when a totals row is present.
				int lastDataRow = srcTable.hasTotalsRow() ? srcTable.getRowCount() - 2 : srcTable.getRowCount() - 1;
				java.util.Calendar value = (java.util.Calendar)srcTable.getValue(lastDataRow, 0);
				// A null date gives no label, and the method falls through to return null.
				if (!com.lorvotor.controls.NativeNullableUtility.isNullDateTime(value)) {
					java.util.Calendar date = value;
					java.util.Calendar newDate = com.lorvotor.reportplus.datalayer.engine.NativeDateFilterUtility.addDateComponent(date, agg, position - lastDataRow);
			
					String fmtValue = context.getFormatting().formatAggregatedDate(newDate, categoryColumn.getType(), agg, formatting);
					com.lorvotor.reportplus.datalayer.TableCell cell = new com.lorvotor.reportplus.datalayer.TableCell(newDate, fmtValue);
					return cell;
				}
			}
		}
		return null;
	}

	/**
	 * Entries before the last actual point are NaN. The last actual point equals the forecast, so
	 * the band starts from it. Later points are offset by the corrected diff times sqrt(i/(i-1)),
	 * which shrinks toward 1 as i grows. For example, with valueCount 24, i=24 gives sqrt(24/23),
	 * about 1.0215. The caller guarantees valueCount is at least 8, so i-1 is never 0.
	 */
	private static double[] getForecastBound(double[] values, double boundDiff, int valueCount, boolean lower) {
		int totalValueCount = values.length;
		double[] result = new double[totalValueCount];
		double diff = lower ? -boundDiff : boundDiff;
		for (int i = 0; i < totalValueCount; i++) {
			if (i < valueCount - 1) {
				result[i] = Double.NaN;
			} else if (i == valueCount - 1) {
				result[i] = values[i];
			} else {
				result[i] = values[i] + getCorrectedDiff(diff, values[i]) * Math.sqrt((double)(i) / (double)(i - 1));
			}
		}

		return result;
	}

	// keeps the bound distance between 4% and 40% of the value
	private static double getCorrectedDiff(double diff, double value) {
		double absDiff = Math.abs(diff);
		double absValue = Math.abs(value);
		double min = absValue * 0.040000000000000;
		if (absDiff < min)
			return diff < 0 ? -min : min;
		double max = absValue * 0.400000000000000;
		if (absDiff > max)
			return diff < 0 ? -max : max;
		return diff;
	}
}
