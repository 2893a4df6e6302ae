/*
 * Expression node for a logical AND over a list of operands, always typed boolean. Replacement
 * never modifies the node: it builds a new AndOperationNode from an altered copy of the operand
 * list, or returns this when nothing changed.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

@SuppressWarnings("all")
public class AndOperationNode extends ExpressionNode {
	
	private ArrayList<ExpressionNode> _operands;
	private ArrayList<ExpressionNode> setOperands(ArrayList<ExpressionNode> value) {
		return _operands = value;
	}
	public ArrayList<ExpressionNode> getOperands() {
		return _operands;
	}
	
	
	public AndOperationNode(ArrayList<ExpressionNode> operands) {
		setOperands(operands);
	}
	
	
	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
		// Matches by reference, not equals, so only that exact instance is replaced; for operands
		// [a, b, c] and oldNode b the result holds [a, newNode, c]. newNode must be an
		// ExpressionNode for the cast, and an oldNode not among the operands throws.
		for(int i = 0; i < getOperands().size(); i++) {
			ExpressionNode field = getOperands().get(i);
			if(field == oldNode) {
				ArrayList<ExpressionNode> newFieldList = new ArrayList<ExpressionNode>();
				newFieldList.addAll(getOperands());
				newFieldList.remove(i);
				newFieldList.add(i, (ExpressionNode)newNode);
				return new AndOperationNode(newFieldList);
			}
		}
		throw new RuntimeException("Invalid replacement element");
	}
	
	
	
	@Override
    public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)
    {
		// Set when any operand comes back as a new instance, so an untouched tree keeps its
		// identity and callers can compare by reference.
		boolean changed = false;

        ArrayList<ExpressionNode> newOperandsList = new ArrayList<ExpressionNode>();

        for (int i = 0; i < getOperands().size(); i++)
        {
            ExpressionNode operand = getOperands().get(i);
			ExpressionNode newOperand = (ExpressionNode) operand.queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

            newOperandsList.add(newOperand);

            if (newOperand != operand)
			{
				changed = true;
			}
        }

        return changed ? new AndOperationNode(newOperandsList) : this;
    }

	
	
	@Override
	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)
	{
		return DashboardDataType.BOOLEAN1;
	}
}
