/*
 * Expression node that truncates a date expression to a date part and always reports DATE_TIME as
 * its type. Both fields are set only in the constructor, so rewrites never change an existing
 * node. queryNodeByReplacing and queryNodeByReplacingDefines build a fresh DateTruncNode instead,
 * and that node also gets a new instance id from ExpressionNode.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;

import java.util.ArrayList;

public class DateTruncNode extends ExpressionNode {


    
	//region [field] datePart

    private DashboardDateAggregationType _datePart = DashboardDateAggregationType.__DEFAULT;
	private DashboardDateAggregationType setDatePart(DashboardDateAggregationType value) {
		_datePart = value;
		return value;
	}

	public DashboardDateAggregationType getDatePart() {
		return _datePart;
	}

	//endregion

	//region [field] dateExpression

    private ExpressionNode _dateExpression;
	private ExpressionNode setDateExpression(ExpressionNode value) {
		_dateExpression = value;
		return value;
	}

	public ExpressionNode getDateExpression() {
		return _dateExpression;
	}

	//endregion
	
	//region [constructor] DateTruncNode(DashboardDateAggregationType datePart, ExpressionNode dateExpression)

	public DateTruncNode(DashboardDateAggregationType datePart, ExpressionNode dateExpression) {
	    super();
		setDatePart(datePart);
		setDateExpression(dateExpression);
	}
	
	//endregion

	//region [protected method] queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
		// The comparison is by identity, so only the exact dateExpression object can be replaced.
		// Any other node, even an equal one, throws.
		if (getDateExpression() != oldNode) {
			throw new RuntimeException("Invalid replacement element");
        }
	    return new DateTruncNode(getDatePart(), (ExpressionNode)newNode);
	}

	//endregion

	//region [public method] queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)

	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
	    ExpressionNode newDateExpression = (ExpressionNode)getDateExpression().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
	    // Returning this when the child comes back unchanged keeps the node's identity. Parents
	    // such as FromNode use that identity to decide whether they must rebuild.
	    return (newDateExpression == getDateExpression() ?  this : new DateTruncNode(getDatePart(), newDateExpression));
	}

	//endregion

	//region [public method] inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)

	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver) {

        // The result depends neither on datePart nor on the child's type, so neither resolver is
        // consulted.
        return DashboardDataType.DATE_TIME;
	}

	//endregion
}
