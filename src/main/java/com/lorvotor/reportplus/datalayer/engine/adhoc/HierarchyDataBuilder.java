/*
 * Turns an ad hoc hierarchy summarization into one flat table whose first column holds indented
 * hierarchy cells. The constructor builds a tree of builders that all share one SummarizationSpec.
 * A drill-down path becomes a chain of single-child builders, each filtering its own cloned
 * TabularDataSpec to the element chosen one level up, and each expanded element becomes a child
 * builder with its own query. buildData runs the query of the builder at the end of the chain
 * through the caller's getDataFunction, turns column 0 into HierarchyCell objects, runs the child
 * builders one after another and splices each child's rows under the matching parent row. The top
 * builder then gives column 0 a PivotAdhocColumn header and row descriptors before the table is
 * published through getData and the success handler.
 */
package com.lorvotor.reportplus.datalayer.engine.adhoc;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.Action__3;
import com.lorvotor.controls.Caster;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.AdHocExpandedElement;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardTimeRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.HierarchyCell;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.PivotAdhocColumn;
import com.lorvotor.reportplus.datalayer.PivotDimensionColumn;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RowDescriptor;
import com.lorvotor.reportplus.datalayer.TableCell;
import com.lorvotor.reportplus.datalayer.TableColumn;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.TabularQueryPlanner;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One node of the builder tree: a node either delegates to drillDownBuilder or owns a query plus
 * unmergedChildBuilders, never both.
 */
public class HierarchyDataBuilder {
	private IDataLayerContext context;
	private IDataLayerRequestContext requestContext; 
	/**
	 * The same instance is passed to every builder in the tree, and the level 0 builder may insert
	 * rows into it, so those changes are seen by all children.
	 */
	private SummarizationSpec originalSSpec;
	/**
	 * Index into originalSSpec rows: this builder summarizes by row level and filters by row level
	 * - 1.
	 */
	private int level;
	/**
	 * Null for the root and for drill-down builders; otherwise element i is the unique name chosen
	 * at hierarchy level i, as built in updateDataColumnWithHierarchyCells.
	 */
	private ArrayList<String> expandedElementPath;
	/**
	 * This builder's own query spec; every child receives a clone because its constructor sets
	 * filters on the fields of the spec it gets.
	 */
	private TabularDataSpec dataSpec;
	/**
	 * Children still to be spliced in; mergeData removes each one as it is merged, and the list
	 * stays null on drill-down builders.
	 */
	private ArrayList unmergedChildBuilders;
	private HierarchyDataBuilder drillDownBuilder;
	/**
	 * Set only by prepareDataTableAndInvokeHandler, so it stays null until buildData succeeds.
	 */
	private IDataTable _data;
	private IDataTable setData(IDataTable value) {
		_data = value;
		return value;
	}
	public IDataTable getData() {
		return _data;
	}
	/**
	 * A non-null value means a constructor returned early and the tree is incomplete; buildData
	 * relies on a complete tree.
	 */
	private ReportPlusError _initializationError;
	private ReportPlusError setInitializationError(ReportPlusError value) {
		_initializationError = value;
		return value;
	}
	public ReportPlusError getInitializationError() {
		return _initializationError;
	}
	/**
	 * Indentation depth below the drill-down target, e.g. level 3 with two drill-down levels gives
	 * 1; the target itself gives 0.
	 */
	private int getLevelAfterDrillDown() {
		return level - originalSSpec.getDrillDownLevelsCount();
	}
	
	/**
	 * Builds the whole subtree eagerly and stops at the first error, copying a child's error
	 * upward so the root reports it.
	 */
	public HierarchyDataBuilder(IDataLayerContext context, IDataLayerRequestContext requestContext, SummarizationSpec originalSSpec, TabularDataSpec baseDataSpec, int level, ArrayList<String> expandedElementPath) {
		this.context = context;
		this.requestContext = requestContext;
		this.originalSSpec = originalSSpec;
		this.level = level;
		this.expandedElementPath = expandedElementPath;
		this.dataSpec = baseDataSpec;

		// A date hierarchy stored as a single row (adHocFields null, 0 or 1) is expanded here into
		// one row per drill-down step, so the later checks see a deep enough hierarchy.
		if (this.level == 0 && this.originalSSpec.getIsDateHierarchy() && NativeDataLayerUtility.unwrapInt(this.originalSSpec.getAdHocFields(), 0) <= 1) {
			int drillDepth = this.originalSSpec.getDrillDownLevelsCount();
			SummarizationDateField summField = (SummarizationDateField)this.originalSSpec.getRows().get(0);
			Field field = DashboardModelUtils.getField(DashboardModelUtils.getActiveFields(this.dataSpec), summField.getFieldName());
			DashboardDateAggregationType agg = summField.getDateAggregationType();
			// Each pass takes the next finer aggregation after the previous one, e.g. with
			// drillDepth 2 rows 1 and 2 get next(agg) and next(next(agg)), with the default date
			// format for that aggregation.
			for (int i = 0; i < drillDepth; i++) {
				agg = DashboardModelUtils.getNextDateAggregation(field.getFieldType(), agg, (DateTimeFieldSettings)field.getSettings());
				SummarizationDateField newSummField = new SummarizationDateField(summField);
				newSummField.setDateAggregationType(agg);
				newSummField.setDrillDownElements(new ArrayList<String>());
				newSummField.setDateFormatting(context.getFormatting().getDefaultDateAggregationFormattingSpec(field.getFieldType(), agg));
				this.originalSSpec.getRows().add(i + 1, newSummField);
			}
			// Row 0 plus the drillDepth inserted rows, e.g. 3 for two drill-down steps.
			this.originalSSpec.setAdHocFields((drillDepth + 1));
		}
		// The drill-down count must stay below the hierarchy depth, e.g. three hierarchy rows
		// allow at most two drill-down levels.
		if (this.level == 0 && this.originalSSpec.getDrillDownLevelsCount() >= NativeNullableUtility.unwrapInt(this.originalSSpec.getAdHocFields())) {
			this.setInitializationError(new ReportPlusError("The drill down path is too long for this hierarchy."));
			return;
		}
		// The element chosen one level up comes from the expansion path for expansion children and
		// from the drill-down path for drill-down builders.
		String itemToFilter = null;
		if (this.level > 0) {
			if (this.expandedElementPath != null) {
				itemToFilter = this.expandedElementPath.get(this.level - 1);
			}
			else {
				itemToFilter = this.originalSSpec.drillDownElementAtLevel(this.level - 1);
			}
		}
		if (itemToFilter != null) {
			// The null marker used for empty axis values turns back into a null filter item.
			itemToFilter = itemToFilter.equals(AdHocUtility.nullAxisMarker) ? null : itemToFilter;
			SummarizationDimensionField specRow = this.originalSSpec.getRows().get(this.level - 1);
			Field filterField = DashboardModelUtils.getField(DashboardModelUtils.getActiveFields(this.dataSpec), specRow.getFieldName());
			// The filter goes on the field of row level - 1, the row whose value was chosen.
			if (this.originalSSpec.getIsDateHierarchy()) {
				this.addDateRangeFilterForItem((SummarizationDateField)specRow, filterField, itemToFilter);
			}
			else {
				HierarchyDataBuilder.addFilterForExpandedItem(this.context, filterField, itemToFilter);
			}
		}
		// While this level is still on the drill-down path, the builder runs no query itself and
		// only wraps the next level.
		boolean isDrillDownBuilder = this.originalSSpec.hasDrillDown(this.level);
		if (isDrillDownBuilder) {
			this.drillDownBuilder = new HierarchyDataBuilder(this.context, this.requestContext, this.originalSSpec, (TabularDataSpec)this.dataSpec.clone(), this.level + 1, null);
			if (this.drillDownBuilder.getInitializationError() != null) {
				this.setInitializationError(this.drillDownBuilder.getInitializationError());
				return;
			}
		}
		else {
			// The query keeps only the current hierarchy row plus the rows after the hierarchy;
			// e.g. rows [Region, Country, City, Product] with adHocFields 3 at level 1 become
			// [Country, Product].
			SummarizationDimensionField summarizationDimensionField = HierarchyDataBuilder.getClonedSummarizationField(this.originalSSpec.getRows().get(this.level));
			ArrayList<SummarizationDimensionField> resultRows = new ArrayList<SummarizationDimensionField>();
			resultRows.add(summarizationDimensionField);
			// A missing or zero hierarchy count still treats row 0 as the hierarchy.
			int hierarchyRowCount = NativeNullableUtility.unwrapInt(this.originalSSpec.getAdHocFields(), 0);
			if (hierarchyRowCount == 0) {
				hierarchyRowCount = 1;
			}
			for (int rowIndex = hierarchyRowCount; rowIndex < this.originalSSpec.getRows().size(); rowIndex++) {
				resultRows.add(HierarchyDataBuilder.getClonedSummarizationField(this.originalSSpec.getRows().get(rowIndex)));
			}
			// The spec no longer describes a hierarchy, so the query runs as a plain
			// summarization.
			this.dataSpec.getSummarizationSpec().setRows(resultRows);
			this.dataSpec.getSummarizationSpec().setAdHocFields(null);
			// Nested tables are spliced under a parent row, so without this their grand total row
			// would be inserted into the parent table as well.
			if (this.getLevelAfterDrillDown() > 0) {
				this.dataSpec.getSummarizationSpec().setHideGrandTotalRow(true);
			}
			this.unmergedChildBuilders = new ArrayList();
			// The expansions directly below this builder's position, taken from its own path or,
			// for the drill-down target, from the drill-down path.
			ArrayList<AdHocExpandedElement> expandedChildElements = this.dataSpec.getSummarizationSpec().getAdHocExpandedElementsUnder(this.expandedElementPath != null ? this.expandedElementPath : this.originalSSpec.getDrillDownPath());
			// Children would need row level + 1, e.g. with adHocFields 2 a level 1 builder cannot
			// have expanded children.
			if (expandedChildElements.size() > 0 && this.level + 1 >= NativeDataLayerUtility.unwrapInt(this.originalSSpec.getAdHocFields(), 1)) {
				this.setInitializationError(new ReportPlusError("An expansion path is larger than the depth of the hierarchy"));
				return;
			}
			for (int childIndex = 0; childIndex < expandedChildElements.size(); childIndex++) {
				// Each child filters its clone by element level of its path and may recurse into
				// further expansions.
				HierarchyDataBuilder childBuilder = new HierarchyDataBuilder(this.context, this.requestContext, this.originalSSpec, (TabularDataSpec)this.dataSpec.clone(), this.level + 1, expandedChildElements.get(childIndex).getPath());
				if (childBuilder.getInitializationError() != null) {
					this.setInitializationError(childBuilder.getInitializationError());
					return;
				}
				this.unmergedChildBuilders.add(childBuilder);
			}
		}
	}
	/**
	 * Gives each builder row copies so edits on one spec do not reach originalSSpec.
	 */
	private static SummarizationDimensionField getClonedSummarizationField(SummarizationDimensionField sf) {
		return (SummarizationDimensionField)(((IDashboardModelObject)(sf)).clone());
	}
	/**
	 * Replaces the field's filter with a range covering the whole period the item stands for at
	 * this row's aggregation, with the fiscal year start taken into account.
	 */
	private void addDateRangeFilterForItem(SummarizationDateField row, Field field, String itemToFilter) {
		DateHierarchyAxisItem parsedExpandedItem = new DateHierarchyAxisItem(itemToFilter, field.getFieldType(), FilterUtility.getFiscalYearStartMonth(field));
		field.setFilter(HierarchyDataBuilder.createDateTimeFilterForTimeFrame(field.getFieldType(), field.getFilter(), parsedExpandedItem.getTargetDateValue(), row.getDateAggregationType(), this.context, this.requestContext));
	}
	/**
	 * Builds a custom range filter for the period; a time field gets a TimeFilter that ignores any
	 * existing filter, while a date field keeps its existing date filter by merging it in.
	 */
	private static Filter createDateTimeFilterForTimeFrame(DashboardDataType dataType, Filter originalFilter, java.util.Calendar targetTimeFrame, DashboardDateAggregationType timeframeType, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
		Filter resultFilter;
		DateRange range = AdHocUtility.createDateTimeRangeForTimeFrame(targetTimeFrame, timeframeType);
		if (dataType == DashboardDataType.TIME) {
			TimeFilter timeFilter = new TimeFilter();
			timeFilter.setRuleType(DashboardTimeRuleType.CUSTOM_RANGE);
			timeFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
			timeFilter.setCustomTimeRange(range);
			resultFilter = timeFilter;
		}
		else {
			DateTimeFilter dateTimeFilter = new DateTimeFilter();
			dateTimeFilter.setRuleType(DashboardDateRuleType.CUSTOM_RANGE);
			dateTimeFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
			dateTimeFilter.setCustomDateRange(range);
			// The merge runs only when the cast yields a DateTimeFilter; its fiscal year start
			// month is copied back onto the merged result.
			DateTimeFilter originalDateTimeFilter = Caster.<DateTimeFilter>dynamicCast(originalFilter, DateTimeFilter.class);
			if (originalDateTimeFilter != null) {
				dateTimeFilter = (DateTimeFilter)TabularQueryPlanner.mergeDateFilters(dateTimeFilter, originalDateTimeFilter, dataLayerContext, requestContext);
				dateTimeFilter.setDateFiscalYearStartMonth(originalDateTimeFilter.getDateFiscalYearStartMonth());
			}
			resultFilter = dateTimeFilter;
		}
		return resultFilter;
	}
	/**
	 * Replaces any existing filter on the field with a single selected value; the name keeps the
	 * raw item text while the value is typed to the field.
	 */
	private static void addFilterForExpandedItem(IDataLayerContext ctx, Field field, String expandedItem) {
		field.setFilter(DashboardModelUtils.createDefaultFilter(field));
		field.getFilter().setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
		Object value = null;
		// Numbers are parsed from text, dates with the field's own date format; other field types
		// leave the value null.
		switch (field.getFieldType()) {
			case STRING1:
				value = expandedItem;
				break;
			case NUMBER:
				value = NativeDataLayerUtility.toDouble(expandedItem);
				break;
			case DATE:
			case TIME:
			case DATE_TIME:
				value = NativeDateUtility.parseString(expandedItem, HierarchyDataBuilder.getDateFormatting(ctx, field).getDateFormat());
				break;
		}
		FilterValue filterValue = new FilterValue();
		filterValue.setName(expandedItem);
		filterValue.setValue(value);
		ArrayList<FilterValue> selectedValues = new ArrayList<FilterValue>();
		selectedValues.add(filterValue);
		field.getFilter().setIsAdHocFilter(true);
		field.getFilter().setSelectedValues(selectedValues);
	}
	/**
	 * Prefers the field's date formatting and falls back to the context default for the field
	 * type.
	 */
	private static DateFormattingSpec getDateFormatting(IDataLayerContext context, Field field) {
		if (field.getFormatting() != null && field.getFormatting() instanceof DateFormattingSpec) {
			return (DateFormattingSpec)field.getFormatting();
		}
		return (DateFormattingSpec)context.getFormatting().getDefaultFormattingSpec(field.getFieldType());
	}
	/**
	 * Runs asynchronously and reports once through handler or errorHandler; the same handle is
	 * passed down the whole tree so one cancellation stops every level.
	 */
	public TaskHandle buildData(final Action__3<TabularDataSpec, Action__1<IDataTable>, DataLayerErrorBlock> getDataFunction, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler, TaskHandle externalHandle) {
		final TaskHandle handle = externalHandle != null ? externalHandle : new TaskHandle();
		if (drillDownBuilder != null) {
			// Keeps the drill-down builder referenced while its asynchronous work is pending, and
			// releases it in both callbacks.
			final AsyncObjectRetainer retainer = AsyncObjectRetainer.createRetainer();
			retainer.retainObject(drillDownBuilder);
			drillDownBuilder.buildData(getDataFunction, new DataLayerSuccessBlock() {
				@Override
				public void invoke() {
					retainer.stopRetainingObject(drillDownBuilder);
					// The data of the deepest builder becomes this builder's result; level 0 then
					// adds the header and descriptors.
					prepareDataTableAndInvokeHandler(drillDownBuilder.getData(), handler);
				}
			}, new DataLayerErrorBlock() {
				@Override
				public void invoke(ReportPlusError e) {
					retainer.stopRetainingObject(drillDownBuilder);
					errorHandler.invoke(e);
				}
			}, handle);
		}
		else {
			getDataFunction.invoke(dataSpec, new Action__1<IDataTable>() {
				public void invoke(final IDataTable tableData) {
					// A cancelled request drops the result without calling either handler.
					if (handle.getIsCancelled()) {
						return;
					}
					// Column 0 must hold HierarchyCell objects before merging, since mergeData
					// reads their unique names.
					updateDataColumnWithHierarchyCells(tableData);
					// Child queries run in sequence; the merge happens only after the last one
					// succeeds, and the first failure goes straight to errorHandler.
					if (unmergedChildBuilders.size() > 0) {
						executeBuilders(unmergedChildBuilders, 0, getDataFunction, new DataLayerSuccessBlock() {
							@Override
							public void invoke() {
								if (handle.getIsCancelled()) {
									return;
								}
								ClientDataTable merged = HierarchyDataBuilder.this.mergeData(tableData);
								prepareDataTableAndInvokeHandler(merged, handler);
							}
						}, errorHandler, handle);
					}
					else {
						prepareDataTableAndInvokeHandler(tableData, handler);
					}
				}
			}, new DataLayerErrorBlock() {
				@Override
				public void invoke(ReportPlusError e) {
					if (handle.getIsCancelled()) {
						return;
					}
					errorHandler.invoke(e);
				}
			});
		}
		return handle;
	}
	/**
	 * Only the top builder finishes the table; lower builders only store their data for the parent
	 * to merge.
	 */
	private void prepareDataTableAndInvokeHandler(IDataTable dataTable, DataLayerSuccessBlock handler) {
		if (level == 0) {
			// A merged table already has a PivotAdhocColumn, while an unmerged one still has its
			// PivotDimensionColumn header.
			if (!(dataTable.getColumn(0) instanceof PivotAdhocColumn)) {
				dataTable.getColumns().set(0, HierarchyDataBuilder.createAdHocColumn((PivotDimensionColumn)dataTable.getColumns().get(0), null));
			}
			HierarchyDataBuilder.createRowDescriptors(dataTable);
		}
		setData(dataTable);
		handler.invoke();
	}
	/**
	 * Gives each row the index of its top-level group and the row indices of its ancestors, taken
	 * from indentation. E.g. indentations 0,1,1,0 with distinct top names give groups 0,0,0,1 and
	 * parents [],[0],[0],[].
	 */
	private static void createRowDescriptors(IDataTable data) {
		if (data.getColumnCount() == 0) {
			return;
		}
		int rowCount = data.getRowCount();
		String prevUniqueName = null;
		int rootChildIndex = -1;
		//parentIndices.Count can be zero
		ArrayList parentIndices = new ArrayList();
		for (int i = 0; i < rowCount; i++) {
			HierarchyCell cell = (HierarchyCell)data.getCell(i, 0);
			// Indentation 0 is level 1; the stack size plus one is the level of the previous row.
			int level = cell.getIndentation() + 1;
			int currentLevel = parentIndices.size() + 1;
			// One step deeper means the previous row is the new parent.
			if (level > currentLevel) {
				parentIndices.add(i - 1);
			}
			else if (level < currentLevel) {
				// Never pops more than the stack holds while indentation is not negative, since
				// level is at least 1.
				HierarchyDataBuilder.removeLastN(parentIndices, currentLevel - level);
			}
			// A new group starts only when a top-level row's unique name differs from that of the
			// row just before it.
			if (level == 1 && !cell.getUniqueName().equals(prevUniqueName)) {
				rootChildIndex++;
			}
			cell.setRowDescriptor(new RowDescriptor(rootChildIndex, EngineUtility.toIntArray(parentIndices)));
			prevUniqueName = cell.getUniqueName();
		}
	}
	/**
	 * Pops n entries from the end of the list.
	 */
	private static void removeLastN(ArrayList parentIndices, int n) {
		for (int i = 0; i < n; i++) {
			parentIndices.remove(parentIndices.size() - 1);
		}
	}
	/**
	 * Builds a new table from this builder's rows and inserts each child's rows after the last
	 * parent row that matches it.
	 */
	private ClientDataTable mergeData(IDataTable dataTableOrig) {
		ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
		// The header label combines this level's column 0 with the first child's column 0 label.
		PivotAdhocColumn adHocColumn = HierarchyDataBuilder.createAdHocColumn((PivotDimensionColumn)dataTableOrig.getColumns().get(0), ((HierarchyDataBuilder)unmergedChildBuilders.get(0)).getData().getColumns().get(0));
		columns.add(adHocColumn);
		for (int i = 1; i < dataTableOrig.getColumnCount(); i++) {
			columns.add(dataTableOrig.getColumn(i));
		}
		ArrayList<DataColumn> newDataColumns = new ArrayList<DataColumn>();
		for (int column = 0; column < dataTableOrig.getColumnCount(); column++) {
			newDataColumns.add(dataTableOrig.getDataColumn(column));
		}
		int rowIndex = 0;
		HierarchyDataBuilder currentBuilder = null;
		String currentItem = null;
		String nextItem = null;
		// The table is rebuilt after each insertion so row counts and lookups see the rows added
		// so far.
		ClientDataTable dataTableTmp = new ClientDataTable(columns, newDataColumns, dataTableOrig.getRowCount(), dataTableOrig.hasTotalsRow());
		while (rowIndex < dataTableTmp.getRowCount()) {
			String prevItem = currentItem;
			// Because the query may also group by rows after the hierarchy, one hierarchy value
			// can span several consecutive rows; currentItem and nextItem track that run.
			currentItem = rowIndex == 0 ? dataTableTmp.getFormattedValue(rowIndex, 0) : nextItem;
			nextItem = dataTableTmp.getRowCount() > rowIndex + 1 ? dataTableTmp.getFormattedValue(rowIndex + 1, 0) : null;
			// The child builder is looked up only at the first row of a run.
			if (prevItem == null || !prevItem.equals(currentItem)) {
				HierarchyCell cell = (HierarchyCell)newDataColumns.get(0).cells[rowIndex];
				int currentBuilderIndex = HierarchyDataBuilder.getChildBuilderIndexForExpandedItem(cell.getUniqueName(), this.unmergedChildBuilders, this.level);
				currentBuilder = currentBuilderIndex != -1 ? (HierarchyDataBuilder)unmergedChildBuilders.get(currentBuilderIndex) : null;
				if (currentBuilder != null) {
					// Removing the builder makes each child merge at most once.
					unmergedChildBuilders.remove(currentBuilder);
					cell.setIsExpanded(true);
				}
			}
			// Child rows go after the last row of the run. E.g. rows A,A,B with a two-row child
			// for A: rowIndex becomes 2, the child is inserted at 2, rowIndex jumps to 4 and the
			// table grows to 5 rows.
			if (currentBuilder != null && (nextItem == null || !nextItem.equals(currentItem))) {
				int currentBuilderRowsCount = currentBuilder.getData().getRowCount();
				rowIndex++;
				for (int columnIndex = 0; columnIndex < dataTableTmp.getColumnCount(); columnIndex++) {
					DataColumn hostDataColumn = newDataColumns.get(columnIndex);
					DataColumn matchingChildColumn = HierarchyDataBuilder.findOrCreateMatchingChildColumn(dataTableTmp, columnIndex, currentBuilder.getData());
					newDataColumns.set(columnIndex, HierarchyDataBuilder.mergeDataColumns(hostDataColumn, matchingChildColumn, rowIndex, adHocColumn));
				}
				// Skips the inserted rows; nextItem was read before insertion and now refers to
				// the row at this index, so the next pass stays in step.
				rowIndex += currentBuilderRowsCount;
				dataTableTmp = new ClientDataTable(columns, newDataColumns, dataTableTmp.getRowCount() + currentBuilderRowsCount, dataTableTmp.hasTotalsRow());
				currentBuilder = null;
			}
			else {
				rowIndex++;
			}
		}
		return dataTableTmp;
	}
	/**
	 * Returns the index of the first child whose path element at this builder's level equals the
	 * cell's unique name, or -1 for none or a null list.
	 */
	private static int getChildBuilderIndexForExpandedItem(String uniqueName, ArrayList childBuilders, int level) {
		if (childBuilders == null) {
			return -1;
		}
		for (int index = 0; index < childBuilders.size(); index++) {
			// A child at level + 1 filters by its path element at index level, the same element
			// compared here.
			if (EngineUtility.objectsAreEqual(((HierarchyDataBuilder)childBuilders.get(index)).expandedElementPath.get(level), uniqueName)) {
				return index;
			}
		}
		return -1;
	}
	/**
	 * Builds the column 0 header; a child column adds its label after the delimiter unless the
	 * parent type is date based.
	 */
	private static PivotAdhocColumn createAdHocColumn(PivotDimensionColumn dataColumn, TableColumn childDataColumn) {
		PivotAdhocColumn adHocColumn = new PivotAdhocColumn();
		if (childDataColumn != null && !DashboardModelUtils.isDateBasedDataType(dataColumn.getType())) {
			adHocColumn.setLabel(dataColumn.getLabel() + EngineConstants.adHocHierarchyLabelDelimiter + childDataColumn.getLabel());
		}
		else {
			adHocColumn.setLabel(dataColumn.getLabel());
		}
		adHocColumn.setName(dataColumn.getName());
		adHocColumn.setSourceField(dataColumn.getSourceField());
		adHocColumn.setDimensionField(dataColumn.getDimensionField());
		// Mixed types between levels turn the header into a string column.
		adHocColumn.setType(childDataColumn != null && dataColumn.getType() != childDataColumn.getType() ? DashboardDataType.STRING1 : dataColumn.getType());
		return adHocColumn;
	}
	
	/**
	 * Returns the child column for the parent column at the same index: column 0 always pairs with
	 * column 0, other columns match by name.
	 */
	private static DataColumn findOrCreateMatchingChildColumn(ClientDataTable parentData, int indexOfParentColumn, IDataTable childData) {
		if (indexOfParentColumn == 0) {
			return childData.getDataColumn(0);
		}
		TableColumn parentColumn = parentData.getColumns().get(indexOfParentColumn);
		for (int i = 1; i < childData.getColumns().size(); i++) {
			if (childData.getColumns().get(i).getName().equals(parentColumn.getName())) {
				return childData.getDataColumn(i);
			}
		}
		// No child column has that name, so an empty column of the parent's name, label and type
		// stands in for the child's rows.
		DataColumn parentDataColumnToComplyWith = parentData.getDataColumn(indexOfParentColumn);
		TableSchemaColumn newTableSchemaColumns = new TableSchemaColumn(parentDataColumnToComplyWith.name, parentDataColumnToComplyWith.label, parentDataColumnToComplyWith.type);
		DataColumn emptyColumn;
		int rowCount = childData.getRowCount();
		// A parent column with numeric values gets NaN values; otherwise it gets null labels.
		if (parentDataColumnToComplyWith.values != null) {
			double[] emptyValues = new double[childData.getRowCount()];
			for (int row = 0; row < rowCount; row++) {
				emptyValues[row] = Double.NaN;
			}
			emptyColumn = new DataColumn(newTableSchemaColumns, emptyValues);
		}
		else {
			Object[] emptyLabels = new Object[childData.getRowCount()];
			for (int row = 0; row < rowCount; row++) {
				emptyLabels[row] = NativeDataLayerUtility.wrapNull(null);
			}
			emptyColumn = new DataColumn(newTableSchemaColumns, emptyLabels);
		}
		fillEmptyCells(emptyColumn, rowCount);
		return emptyColumn;
	}
	/**
	 * Gives every row a cell: numeric columns get NaN with empty text, others get a default
	 * TableCell.
	 */
	private static void fillEmptyCells(DataColumn column, int rowCount) {
		Object[] cells = new Object[rowCount];
		if (column.values != null) {
			for (int row = 0; row < rowCount; row++) {
				TableCell cell = new TableCell(Double.valueOf(Double.NaN), "");
				cells[row] = cell;
			}
		}
		else {
			for (int row = 0; row < rowCount; row++) {
				cells[row] = new TableCell();
			}
		}
		column.cells = cells;
	}
	/**
	 * The host column is cloned before insertion, leaving the column it was given untouched.
	 */
	private static DataColumn mergeDataColumns(DataColumn hostColumn, DataColumn insertedColumn, int indexOfInsertion, PivotAdhocColumn adHocColumn) {
		hostColumn = hostColumn.clone();
		// With matching types the child's data is inserted as is at indexOfInsertion.
		if (hostColumn.type == insertedColumn.type) {
			hostColumn.insertDataOfDataColumnAtIndex(insertedColumn, indexOfInsertion);
			return hostColumn;
		}
		else {
			// With differing types both columns are converted to the header's type and take its
			// name and label, and the result is not a total column.
			DataColumn newHostColumn = hostColumn.clone();
			newHostColumn.type = adHocColumn.getType();
			newHostColumn.setIsTotalColumn(false);
			newHostColumn.name = adHocColumn.getName();
			newHostColumn.label = adHocColumn.getLabel();
			newHostColumn = transformColumnData(newHostColumn, hostColumn.type, adHocColumn.getType());
			DataColumn newInsertedColumn = transformColumnData(insertedColumn, insertedColumn.type, adHocColumn.getType());
			newHostColumn.insertDataOfDataColumnAtIndex(newInsertedColumn, indexOfInsertion);
			return newHostColumn;
		}
	}
	/**
	 * Converts a column to labels taken from each cell's formatted value and drops its numeric
	 * values; it changes the column passed in.
	 */
	private static DataColumn transformColumnData(DataColumn column, DashboardDataType fromType, DashboardDataType toType) {
		if (fromType == toType) {
			return column;
		}
		// The row count comes from cells, then values, then labels, whichever is present first.
		int rowsCount = -1;
		if (column.cells != null) {
			rowsCount = column.cells.length;
		}
		else if (column.values != null) {
			rowsCount = column.values.length;
		}
		else if (column.labels != null) {
			rowsCount = column.labels.length;
		}
		NativeDataLayerUtility.assertTrue(rowsCount >= 0, "InputColumn should have at least one of its cells, values or labels fields to be different than null");
		column.labels = new Object[rowsCount];
		for (int i = 0; i < rowsCount; i++) {
			column.labels[i] = ((TableCell)column.cells[i]).getFormattedValue();
		}
		column.values = null;
		return column;
	}
	/**
	 * Replaces column 0 cells with HierarchyCell objects whose unique names are the strings
	 * compared against expansion paths in mergeData and parsed back into filters by the
	 * constructor.
	 */
	private void updateDataColumnWithHierarchyCells(IDataTable dataTable) {
		int indentation = this.getLevelAfterDrillDown();
		int columnIndex = 0;
		int rowsCount = dataTable.getRowCount();
		DataColumn originalColumn = dataTable.getDataColumn(columnIndex);
		Object[] hCells = new Object[rowsCount];
		Field field = null;
		DashboardDateAggregationType dateAggregationType = DashboardDateAggregationType.DAY;
		int fiscalYearMonth = 0;
		// Date hierarchies need the field, aggregation and fiscal start month to build each cell's
		// unique name.
		if (this.originalSSpec.getIsDateHierarchy()) {
			SummarizationDimensionField summField = this.originalSSpec.getRows().get(this.level);
			field = DashboardModelUtils.getField(DashboardModelUtils.getActiveFields(this.dataSpec), summField.getFieldName());
			dateAggregationType = ((SummarizationDateField)summField).getDateAggregationType();
			fiscalYearMonth = FilterUtility.getFiscalYearStartMonth(field);
		}
		for (int i = 0; i < rowsCount; i++) {
			TableCell originalCell = dataTable.getCell(i, columnIndex);
			HierarchyCell finalCell = new HierarchyCell(originalCell.getValue(), null, originalCell.getFormattedValue());
			finalCell.setIndentation(indentation);
			if (this.originalSSpec.getIsDateHierarchy()) {
				// Calendar values get an axis item name built from field, aggregation and date;
				// other values fall back to their formatted text.
				finalCell.setUniqueName(originalCell.getValue() instanceof Calendar ? new DateHierarchyAxisItem(field.getFieldName(), field.getFieldType(), dateAggregationType, (Calendar)originalCell.getValue(), fiscalYearMonth).toString() : originalCell.getFormattedValue());
				finalCell.setHierarchyUniqueName(AdHocUtility.dateHierarchyUniqueName);
				finalCell.setLevelUniqueName(AdHocUtility.getDateLevelUniqueName(dateAggregationType));
			}
			else {
				// Doubles use a fixed decimal text; null or empty values use the null marker so
				// they can still be expanded.
				finalCell.setUniqueName(originalCell.getValue() instanceof Double ? NativeDataLayerUtility.formatDecimal(((Double)originalCell.getValue()).doubleValue(), 2, 2) : (originalCell.getValue() != null && !originalCell.getFormattedValue().equals("") ? originalCell.getFormattedValue() : AdHocUtility.nullAxisMarker));
				finalCell.setHierarchyUniqueName("__adhoc");
				// The level name joins the hierarchy name and indentation, e.g. "__adhoc:1".
				finalCell.setLevelUniqueName(finalCell.getHierarchyUniqueName() + ":" + indentation);
			}
			// Only the last row is marked total, and only when the table has a totals row.
			finalCell.setIsTotal((i + 1 == rowsCount) && dataTable.hasTotalsRow());
			hCells[i] = finalCell;
		}
		originalColumn.cells = hCells;
	}
	/**
	 * Runs builders from index onward one at a time, each starting from the success callback of
	 * the one before; index must be inside a non-empty list.
	 */
	private static void executeBuilders(final ArrayList builders, final int index, final Action__3<TabularDataSpec, Action__1<IDataTable>, DataLayerErrorBlock> getDataFunction, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler, TaskHandle currentTaskHandle) {
		final ArrayList capturedBuilders = builders;
		final int capturedIndex = index;
		final Action__3<TabularDataSpec, Action__1<IDataTable>, DataLayerErrorBlock> capturedGetDataFunction = getDataFunction;
		final DataLayerSuccessBlock capturedHandler = handler;
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		final TaskHandle capturedCurrentTaskHandle = currentTaskHandle;
		((HierarchyDataBuilder)capturedBuilders.get(capturedIndex)).buildData(capturedGetDataFunction, new DataLayerSuccessBlock() {
			@Override
			public void invoke() {
				if (capturedCurrentTaskHandle.getIsCancelled()) {
					return;
				}
				// After the last builder succeeds the handler runs once; a failure stops the chain
				// through capturedErrorHandler.
				if (capturedBuilders.size() > capturedIndex + 1)
				{
					executeBuilders(capturedBuilders, capturedIndex + 1, capturedGetDataFunction, capturedHandler, capturedErrorHandler, capturedCurrentTaskHandle);
				}
				else
				{
					capturedHandler.invoke();
				}
			}
		}, capturedErrorHandler, capturedCurrentTaskHandle);
	}
}
