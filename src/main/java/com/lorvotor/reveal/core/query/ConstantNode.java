/*
 * Leaf expression node holding a literal value of any type. It has no children, so replacing a
 * child always throws and replacing defines returns the node itself; its type is inferred from the
 * value.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("all")
public class ConstantNode extends ExpressionNode {
	
	private Object _value;
	private Object setValue(Object value) {
		return _value = value;
	}
	public Object getValue() {
		return _value;
	}
	
	
	public ConstantNode(Object v) {
		setValue(v);
	}
	
	
	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
		throw new RuntimeException("Invalid replacement element");
	}
	
	
	
	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
		return this;
	}


	
	@Override
	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)
	{
		// Checked in order: a value NativeDataLayerUtility counts as a number gives NUMBER, a
		// Calendar gives DATE_TIME, and anything else falls to STRING1.
		if (NativeDataLayerUtility.isNumber(getValue()))
		{
			return DashboardDataType.NUMBER;
		}
		else if (getValue() instanceof Calendar)
		{
			return DashboardDataType.DATE_TIME;
		}
		else
		{
			return DashboardDataType.STRING1;
		}
	}

}
