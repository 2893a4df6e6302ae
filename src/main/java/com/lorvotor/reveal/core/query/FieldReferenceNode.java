package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class FieldReferenceNode extends ExpressionNode {


    
	//region [field] fieldName

    private String _fieldName;
	private String setFieldName(String value) {
		_fieldName = value;
		return value;
	}

	public String getFieldName() {
		return _fieldName;
	}

	//endregion
	
	//region [field] tableAlias

    private String _tableAlias;
	private String setTableAlias(String value) {
		_tableAlias = value;
		return value;
	}

	public String getTableAlias() {
		return _tableAlias;
	}

	//endregion


	//region [constructor] FieldReferenceNode(String field)

	public FieldReferenceNode(String field) {
        // No table alias, so the full name is the bare field name.
        this(field, null);
    }

    //endregion

	//region [constructor] FieldReferenceNode(String field, String tableAlias)

	public FieldReferenceNode(String field, String tableAlias) {
        super();

        setFieldName(field);
        setTableAlias(tableAlias);
    }

	//endregion
	
	//region [protected method] queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
		// Leaf node; it has no children to replace.
		throw new RuntimeException("Invalid replacement element");
	}

	//endregion

	//region [public method] queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)

    @Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
	    // Holds no define references, so it never changes.
	    return this;
	}

	//endregion

	//region [public method] inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)

	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver) {
		String fullFieldName = getFullFieldName();
		// The resolver is given the qualified name, so it must resolve names in that form.
		return columnTypeResolver.invoke(fullFieldName);
	}

	//endregion

	//region [public method] String getFullFieldName()

	public String getFullFieldName() {
		// Example: alias "t" and field "Amount" give "t.Amount". With a null alias the result is
		// just "Amount".
		return getTableAlias() != null ? getTableAlias() + "." + getFieldName() : getFieldName();
	}

	//endregion
}
