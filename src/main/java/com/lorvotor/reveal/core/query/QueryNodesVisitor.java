/*
 * Base for visitors over query trees: visit picks the typed visit method for a node by its runtime
 * type, and a stop flag lets a visitor end a traversal early. visit itself does not descend into
 * children. A subclass that walks the tree calls visit on each child from its own visit methods,
 * so the stop check applies at every node reached that way.
 */
package com.lorvotor.reveal.core.query;

public abstract class QueryNodesVisitor
{

	/**
	 * Starts false. Once set, every later visit call returns without dispatching.
	 */
	private boolean _stop;

	protected boolean setStop(boolean value)
	{
		_stop = value;
		return value;
	}

	protected boolean getStop()
	{
		return _stop;
	}

	protected QueryNodesVisitor()
	{
	}

	/**
	 * For subclasses to call from visit methods they do not support.
	 */
	protected static void throwNotImplementedException()
	{
		throw new RuntimeException("Not implemented");
	}

	public void visit(QueryNode node)
	{
		// Checked before dispatch, so setting stop inside a visit method skips every node visited
		// afterwards, remaining siblings included.
		if (this.getStop()) return;

		// Branches are tried in this order and the first instanceof match wins, so a node type
		// that extends another listed type must appear above it or it reaches the wrong method. A
		// null node, or one of no listed type, falls through to the final exception.
		if (node instanceof FieldReferenceNode)
			visitFieldReference((FieldReferenceNode)node);
		else if (node instanceof ConstantNode)
			visitConstant((ConstantNode)node);
		else if (node instanceof FunctionNode)
			visitFunction((FunctionNode)node);
		else if (node instanceof ProjectionNode)
			visitProjection((ProjectionNode)node);
		else if (node instanceof FromNode)
			visitFrom((FromNode)node);
		else if (node instanceof JoinStatementNode)
			visitJoinStatement((JoinStatementNode)node);
		else if (node instanceof SortSpecificationListNode)
			visitSortSpecificationList((SortSpecificationListNode)node);
		else if (node instanceof ValueInListNode)
			visitValueInList((ValueInListNode)node);
		else if (node instanceof IsNotNullNode)
			visitIsNotNull((IsNotNullNode)node);
		else if (node instanceof IsNullNode)
			visitIsNull((IsNullNode)node);
		else if (node instanceof SortSpecificationNode)
			visitSortSpecification((SortSpecificationNode)node);
		else if (node instanceof TableNode)
			visitTable((TableNode)node);
		else if (node instanceof AndOperationNode)
			visitAndOperation((AndOperationNode)node);
		else if (node instanceof ComparisonNode)
			visitComparisonNode((ComparisonNode)node);
		else if (node instanceof NumericBinaryOperationNode)
			visitNumericBinaryOperation((NumericBinaryOperationNode)node);
		else if (node instanceof NumericUnaryOperationNode)
			visitNumericUnaryOperation((NumericUnaryOperationNode)node);
		else if (node instanceof StringConcatNode)
			visitStringConcat((StringConcatNode)node);
		else if (node instanceof NotNode)
			visitNot((NotNode)node);
		else if (node instanceof DefinesListNode)
			visitDefinesList((DefinesListNode)node);
		else if (node instanceof DefineNode)
			visitDefine((DefineNode)node);
		else if (node instanceof DefineReferenceNode)
			visitDefineReference((DefineReferenceNode)node);
		else if (node instanceof SummarizationNode)
			visitSummarization((SummarizationNode)node);
		else if (node instanceof ScalarSubQueryNode)
			visitScalarSubQuery((ScalarSubQueryNode)node);
		else if (node instanceof TableSubQueryNode)
			visitTableSubQuery((TableSubQueryNode)node);
		else
			throw new RuntimeException("Unknown node type" + node);
	}

	/**
	 * There is one abstract hook for each branch in visit. Adding a node type needs both a new
	 * branch there and a new method here.
	 */
	protected abstract void visitDefineReference(DefineReferenceNode defineReferenceNode);

	protected abstract void visitDefine(DefineNode defineNode);
	protected abstract void visitDefinesList(DefinesListNode definesListNode);
	protected abstract void visitNot(NotNode notNode);
	protected abstract void visitStringConcat(StringConcatNode stringConcatNode);
	protected abstract void visitNumericUnaryOperation(NumericUnaryOperationNode numericUnaryOperationNode);
	protected abstract void visitNumericBinaryOperation(NumericBinaryOperationNode numericBinaryOperationNode);
	protected abstract void visitAndOperation(AndOperationNode andOperationNode);
	protected abstract void visitTable(TableNode tableNode);
	protected abstract void visitFunction(FunctionNode functionNode);
	protected abstract void visitConstant(ConstantNode constantNode);
	protected abstract void visitFieldReference(FieldReferenceNode fieldReferenceNode);
	protected abstract void visitComparisonNode(ComparisonNode comparisonNode);
	protected abstract void visitProjection(ProjectionNode projectionNode);
	protected abstract void visitFrom(FromNode fromNode);
	protected abstract void visitJoinStatement(JoinStatementNode joinStatementNode);
	protected abstract void visitValueInList(ValueInListNode valueInListNode);
	protected abstract void visitIsNull(IsNullNode isNullNode);
	protected abstract void visitIsNotNull(IsNotNullNode isNotNullNode);
	protected abstract void visitSortSpecification(SortSpecificationNode sortSpecificationNode);
	protected abstract void visitSortSpecificationList(SortSpecificationListNode sortSpecificationListNode);
	protected abstract void visitSummarization(SummarizationNode summarizationNode);
	protected abstract void visitTableSubQuery(TableSubQueryNode tableSubQueryNode);
	protected abstract void visitScalarSubQuery(ScalarSubQueryNode scalarSubQueryNode);

}
