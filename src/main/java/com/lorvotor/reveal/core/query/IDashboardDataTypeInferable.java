/*
 * Contract for objects that compute a function node's result type from the node itself, a resolver
 * for child expressions and a resolver for column names.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

public interface IDashboardDataTypeInferable {

	public DashboardDataType inferType(FunctionNode node, Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver);
}
