/*
 * Holds one pending step of the blending walk. The right side is the table to visit, with its
 * column and spec; the left side is the spec and column it is joined from. It also records the
 * step's depth from the base table. Each setter returns the value it stores.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;

public class SqlDataSpecBlendingBuilderVisitData
{
    /**
     * 0 for the base table and 1 for its direct neighbours.
     */
    private int _depth;
    /**
     * null only for the seed entry, which is why visiting it adds no join.
     */
    private TabularDataSpec _leftDataSpec;
    private String _leftColumn;
    /**
     * Set up front for the seed entry; for related tables it is built from their metadata when
     * they are visited.
     */
    private TabularDataSpec _rightDataSpec;
    private String _rightColumn;
    private String _rightTableName;


    public int setDepth(int value)
    {
        return _depth = value;
    }

    public int getDepth()
    {
        return _depth;
    }


    public TabularDataSpec setLeftDataSpec(TabularDataSpec value)
    {
        return _leftDataSpec = value;
    }

    public TabularDataSpec getLeftDataSpec()
    {
        return _leftDataSpec;
    }


    public String setLeftColumn(String value)
    {
        return _leftColumn = value;
    }

    public String getLeftColumn()
    {
        return _leftColumn;
    }


    public TabularDataSpec setRightDataSpec(TabularDataSpec value)
    {
        return _rightDataSpec = value;
    }

    public TabularDataSpec getRightDataSpec()
    {
        return _rightDataSpec;
    }


    public String setRightColumn(String value)
    {
        return _rightColumn = value;
    }

    public String getRightColumn()
    {
        return _rightColumn;
    }


    public String setRightTableName(String value)
    {
        return _rightTableName = value;
    }

    public String getRightTableName()
    {
        return _rightTableName;
    }

}
