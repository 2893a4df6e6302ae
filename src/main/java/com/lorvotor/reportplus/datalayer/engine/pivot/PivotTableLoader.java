/*
 * Streams source rows into a PivotTableBuilder. prepare creates one PivotDataRow over the schema
 * and returns it for the source to fill, and each appendRow passes that same row object to the
 * builder and counts it. The loader builds no dataset, stats or secondary loaders itself.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

public class PivotTableLoader implements IDataLoader {
    private SummarizationSpec summarization;
    /**
     * One row object is reused for every appended row; prepare must run before appendRow, or the
     * builder receives null.
     */
    private PivotDataRow row;
    private PivotTableBuilder builder;
    private int rowCount;

    public PivotTableLoader(PivotTableBuilder pivotBuilder, SummarizationSpec spec) {
        this.summarization = spec;
        this.builder = pivotBuilder;
    }

    @Override
    public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorHandler) {
        this.row = new PivotDataRow(schema);
        return row;
    }

    @Override
    public boolean appendRow(DataLayerErrorBlock errorHandler) {
        builder.addRow(row);
        // getRowCount reports this count of rows handed to the builder.
        rowCount++;

        return true;
    }

    @Override
    public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler) { return true; }

    @Override
    public void flush() {}

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public IDataset getDataset() {
        // Results live in the builder, so no dataset comes from here.
        return null;
    }

    @Override
    public DatasetStats getDatasetStats() {
        // N/A for this
        return null;
    }

    @Override
    public IDataLoader createSecondaryLoader() {
        // N/A for this
        return null;
    }

    @Override
    public boolean supportsSecondaryLoaders() {
        // N/A for this
        return false;
    }

    @Override
    public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {

    }

    @Override
    public IDataRow getPreparedRow() {
        return this.row;
    }
}
