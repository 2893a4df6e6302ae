package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

/**
 * Depth-first walk over a query node tree that reports each node to the callback, before its
 * children by default or after them in post-order mode. The callback returns true to go on; once
 * it returns false, no further node is entered or reported.
 */
public class DFSVisitor extends QueryNodesVisitor {

	//region setCallback / getCallback
	private FoundNode _callback;
	private FoundNode setCallback(FoundNode value) {
		_callback = value;
		return value;
	}

	public FoundNode getCallback() {
		return _callback;
	}

	//endregion
	
	//region [field] postOrderTraversal

	private boolean postOrderTraversal;

	//endregion
	
	//region [field] path

	private ArrayList path = new ArrayList();

	//endregion
	
	//region [field] pathForCallback

	private ArrayList pathForCallback = new ArrayList();

	//endregion

	//region [constructor] DFSVisitor

	public DFSVisitor() {
        this(null, false);
	}

	public DFSVisitor(FoundNode callback, boolean postOrderTraversal) {
		setCallback(callback);
		this.postOrderTraversal = postOrderTraversal;
	}

	//endregion
	
	//region [class method] DFSVisitor visit(QueryNode node, FoundNode callback)

	public static void visit(QueryNode node, FoundNode callback) {
        visit(node, callback, false);
	}
	
	/**
	 * Each walk uses a new visitor, so the path and the stop flag never carry over from an earlier
	 * walk.
	 */
	public static void visit(QueryNode node, FoundNode callback, boolean postOrder) {
		DFSVisitor v = new DFSVisitor(callback, postOrder);
        v.found(node);
	}
	
	//endregion

	//region [protected method] visitAndOperation(AndOperationNode node)

	protected void visitAndOperation(AndOperationNode node) {
		for (ExpressionNode n : node.getOperands()) {
			found((QueryNode)n);
			// Checking after each child ends the loop as soon as a stop is raised anywhere in that
			// child's subtree, so later siblings are skipped.
			if (getStop()) {
				return;
			}
		}
	}

	//endregion

	//region [protected method] visitConstant(ConstantNode node)

	protected void visitConstant(ConstantNode node) {
	}

	//endregion

	//region [protected method] visitDefine(DefineNode node)

	protected void visitDefine(DefineNode node) {
		found(node.getExpression());
	}

	//endregion

	//region [protected method] visitDefineReference(DefineReferenceNode node)

	protected void visitDefineReference(DefineReferenceNode node) {
		// Following a reference walks into the referenced define, so a define's subtree is
		// reported once per reference as well as under its defines list.
		found(node.getReferencedDefine());
	}

	//endregion

	//region [protected method] visitDefinesList(DefinesListNode node)

	protected void visitDefinesList(DefinesListNode node) {
		for (DefineNode n : node.getList()) {
			found(n);
			if (getStop()) {
				return;
			}
		}
	}

	//endregion

	//region [protected method] visitFieldReference(FieldReferenceNode node)

	protected void visitFieldReference(FieldReferenceNode node) {
	}

	//endregion

	//region [protected method] visitFunction(FunctionNode node)

	protected void visitFunction(FunctionNode node) {
		for (ExpressionNode n : node.getParameters()) {
			found((QueryNode)n);
			if (getStop()) {
				return;
			}
		}
	}

	//endregion

	//region [protected method] visitIsNull(IsNullNode node)

	protected void visitIsNull(IsNullNode node) {
		internalVisitUnaryOperationNode(node);
	}

	//endregion

	//region [protected method] visitIsNotNull(IsNotNullNode node)

	protected void visitIsNotNull(IsNotNullNode node) {
		internalVisitUnaryOperationNode(node);
	}

	//endregion

	//region [protected method] visitNot(NotNode node)

	protected void visitNot(NotNode node) {
		internalVisitUnaryOperationNode(node);
	}

	//endregion

	//region [protected method] visitNumericBinaryOperation(NumericBinaryOperationNode node)

	protected void visitNumericBinaryOperation(NumericBinaryOperationNode node) {
		internalVisitBinaryOperationNode(node);
	}

	//endregion

	//region [protected method] visitNumericUnaryOperation(NumericUnaryOperationNode node)

	protected void visitNumericUnaryOperation(NumericUnaryOperationNode node) {
		internalVisitUnaryOperationNode(node);
	}

	//endregion

	//region [protected method] visitProjection(ProjectionNode node)

	protected void visitProjection(ProjectionNode node) {
		for (ExpressionNode n : node.getFieldList()) {
			found((QueryNode)n);
			if (getStop()) {
				return;
			}
		}
	}

	//endregion

	//region [protected method] visitFrom(FromNode node)

	protected void visitFrom(FromNode node) {
		ArrayList joinStatements = node.getJoinStatements();
		int count = joinStatements.size();

		for (int i = 0; i < count; i++) {
			found((QueryNode)joinStatements.get(i));
			if (getStop()) {
				return;
			}
		}
	}

	//endregion

	//region [protected method] visitJoinStatement(JoinStatementNode node)

	protected void visitJoinStatement(JoinStatementNode node) {
		found(node.getCondition());
	}

	//endregion

	//region [protected method] visitComparisonNode(ComparisonNode node)

	protected void visitComparisonNode(ComparisonNode node) {
		internalVisitBinaryOperationNode(node);
	}

	//endregion

	//region [protected method] visitScalarSubQuery(ScalarSubQueryNode node)

	protected void visitScalarSubQuery(ScalarSubQueryNode node) {
		found(node.getQueryTableExpression());
	}

	//endregion

	//region [protected method] visitSortSpecification(SortSpecificationNode node)

	protected void visitSortSpecification(SortSpecificationNode node) {
		found(node.getSortKey());
	}

	//endregion

	//region [protected method] visitStringConcat(StringConcatNode node)

	protected void visitStringConcat(StringConcatNode node) {
		internalVisitBinaryOperationNode(node);
	}

	//endregion

	//region [protected method] visitSummarization(SummarizationNode node)

	protected void visitSummarization(SummarizationNode node) {
		internalVisitBaseTableExpression(node);

		found(node.getPostSummarizationCondition());
	}

	//endregion

	//region [protected method] visitTable(TableNode node)

	protected void visitTable(TableNode node) {
		internalVisitBaseTableExpression(node);
	}

	//endregion

	//region [private method] internalVisitBaseTableExpression(BaseTableNode node)

	private void internalVisitBaseTableExpression(BaseTableNode node) {

		// Order is defines, projection, search condition, sort list. Only the projection is
		// visited without a null check.
		if (node.getDefinesList() != null) {
			found(node.getDefinesList());
		}

		found(node.getProjection());

		if (node.getSearchCondition() != null) {
			found(node.getSearchCondition());
		}

		if (node.getSortSpecificationList() != null) {
			found(node.getSortSpecificationList());
		}
	}

	//endregion

	//region [protected method] visitSortSpecificationList(SortSpecificationListNode node)

	protected void visitSortSpecificationList(SortSpecificationListNode node) {
		for (SortSpecificationNode n: node.getSortSpecificationList()) {
			// Here the stop check comes before each child. The result matches the other loops
			// because found() also returns at once when stopped.
			if (getStop()) {
				return;
			}

			found((QueryNode)n);
		}
	}

	//endregion

	//region [protected method] visitTableSubQuery(TableSubQueryNode node)

	protected void visitTableSubQuery(TableSubQueryNode node) {
		found(node.getQueryTableExpression());
	}

	//endregion

	//region [protected method] visitValueInList(ValueInListNode node)

	protected void visitValueInList(ValueInListNode node) {
		found(node.getOperand());

		if (node.getValues() != null) {
			// Entries that are not query nodes are skipped. A null values list means the right
			// side is a subquery instead.
			for (int i = 0; i < node.getValues().size() && !getStop(); i++) {
				Object v = node.getValues().get(i);
				if (v instanceof QueryNode) {
					found((QueryNode)v);
				}
			}
		} else {
			found(node.getTableSubQuery());
		}
	}

	//endregion

	//region [private method] internalVisitUnaryOperationNode(UnaryOperationNode node)

	private void internalVisitUnaryOperationNode(UnaryOperationNode node) {
		found(node.getOperand());
	}

	//endregion

	//region [private method] internalVisitBinaryOperationNode(BinaryOperationNode node)

	private void internalVisitBinaryOperationNode(BinaryOperationNode node) {
		found(node.getLeftOperand());
		found(node.getRightOperand());
	}

	//endregion

	//region [private method] found(QueryNode node)

	private void found(QueryNode node) {
		// Once stopped, no node is entered or reported.
		if (getStop()) {
			return;
		}

		if (!postOrderTraversal) {
			// In pre-order the node has not been pushed yet. The path passed to the callback
			// therefore holds only ancestors, root first.
			setStop(invokeCallback(node));
		}

		// The node is on the path only while its children are visited.
		this.path.add(node);
		this.visit(node);
		
		this.path.remove(this.path.size() - 1);
		if (postOrderTraversal && !getStop()) {
			// In post-order the node has already been popped, so the path again holds ancestors
			// only.
			setStop(invokeCallback(node));
		}
	}

	/**
	 * The same list object is refilled on every call. A callback must copy the path if it keeps it
	 * past its own return.
	 */
	private boolean invokeCallback(QueryNode node) {
		this.pathForCallback.clear();
		for (int i = 0; i < this.path.size(); i++) {
			this.pathForCallback.add(this.path.get(i));
		}
		// The callback's "continue" result is inverted into the stop flag.
		return !getCallback().invoke(this.pathForCallback, node);
	}

	//endregion

}
