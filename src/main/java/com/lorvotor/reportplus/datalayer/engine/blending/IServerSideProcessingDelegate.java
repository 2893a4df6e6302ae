/*
 * Callbacks that ServerSideProcessingTransformer drives to build one server-side query. It calls
 * them in a fixed order: the non-calculated selected fields, then the main table, then the
 * calculated expressions. Each joined table follows, with its join conditions and a closing call,
 * and getQuery then yields the query text. A false return from any boolean step makes the
 * transformer stop and return false.
 */
package com.lorvotor.reportplus.datalayer.engine.blending;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;

import java.util.ArrayList;
import java.util.HashMap;

public interface IServerSideProcessingDelegate
{

	void processSelectedFields(ArrayList<Field> list);

	boolean processMainTable(BaseDataSource dataSource, BaseDataSourceItem dataSourceItemtable, DataLayerErrorBlock onError);

	boolean processExpressions(ArrayList<Field> calculatedFieldsInJoin, ArrayList<Field> sortedCalcFields, ArrayList<Field> allFields, HashMap variables,
			DataLayerErrorBlock onError);

	boolean processJoinTable(BaseDataSource dataSource, BaseDataSourceItem table, String alias, DataLayerErrorBlock onError);

	void processJoinCondition(String leftFieldName, String rightFieldName);

	void processEndJoinTable();

	String getQuery();

}
