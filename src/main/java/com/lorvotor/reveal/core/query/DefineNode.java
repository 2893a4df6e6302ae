package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

/**
 * Binds a name to an expression. References to it point at this node object, not at the name.
 */
public class DefineNode extends QueryNode {
	
	//region [field] name

    private String _name;
	private String setName(String value) {
		_name = value;
		return value;
	}

	public String getName() {
		return _name;
	}

	//endregion
	
	//region [field] expression

	private ExpressionNode _expression;
	private ExpressionNode setExpression(ExpressionNode value) {
		_expression = value;
		return value;
	}

	public ExpressionNode getExpression() {
		return _expression;
	}

	//endregion

	//region [constructor] DefineNode(String name, ExpressionNode expression)

    public DefineNode(String name, ExpressionNode expression) {
		super();
		setName(name);
		setExpression(expression);
    }

	//endregion

	//region [protected method] queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
		// The expression is the only replaceable child, matched by identity.
		if (getExpression() != oldNode) {
			throw new RuntimeException("Invalid replacement element");
        }
		return new DefineNode(getName(), (ExpressionNode)newNode);
	}

	//endregion
	
	//region [public method] queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
		ExpressionNode newExpression = (ExpressionNode)getExpression().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
		// Keeping the same object when nothing changed matters because define references are
		// matched against define lists by object.
		return newExpression == getExpression() ? this : new DefineNode(getName(), newExpression);
	}

	//endregion
}
