/*
 * Turns a field id into the SQL that references that field, qualified with the main table alias.
 * It finds the field by id in the list it was given, then asks the provider for the qualified
 * reference. Each failure both calls the error block and returns null.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.ISqlFieldReferenceProducer;

import java.util.ArrayList;

public class JoinExpressionFieldReferenceProducer implements ISqlFieldReferenceProducer
{
	/**
	 * Searched by id on each call; the list is held as passed, so changes by the caller show
	 * through.
	 */
	private ArrayList<Field> allFields;
	private String mainTableAlias;
	private SqlBaseProvider sqlProvider;
	
	public JoinExpressionFieldReferenceProducer(ArrayList<Field> in_allFields, String in_mainTableAlias, SqlBaseProvider in_sqlProvider)
	{
		allFields = in_allFields;
		mainTableAlias = in_mainTableAlias;
		sqlProvider = in_sqlProvider;
	}

	@Override
	public Object fieldReferenceSql(String in_fieldId, DataLayerErrorBlock in_errorBlock)
	{
		Field field = DashboardModelUtils.getField(allFields, in_fieldId);
		
		if (field == null)
		{
			in_errorBlock.invoke(new ReportPlusError("Cannot generate sql for unknown field: " + in_fieldId));
			return null;
		}
		
		// The provider builds the reference text; a null result means it has no form for this
		// field.
		String sql = sqlProvider.qualifiedFieldReference(field, mainTableAlias);
		
		if (sql == null)
		{
			in_errorBlock.invoke(new ReportPlusError("Doesn't know how to generate a field reference sql for " + in_fieldId));
		}
		
		// Still returned after the error block runs, so the caller gets null in that case too.
		return sql;
	}

}
