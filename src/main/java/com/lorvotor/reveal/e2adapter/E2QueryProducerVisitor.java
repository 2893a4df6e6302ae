/*
 * Translates a dataset query expression into the ExpressionNode tree of the core query model. Each
 * visit method pops its operands from the stack and visits them, reads each operand's result from
 * the shared _lastNode, and then overwrites _lastNode with the node it builds, so the caller reads
 * the finished tree through getLastNode. Returning OK marks a node as translated; null is returned
 * for an operator this class does not map. Optional resolvers, set only by the second constructor,
 * replace plain field references and enable type-aware handling of + and -.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryAggregationNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryBinaryOperationNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFieldReferenceNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryUnaryOperationNode;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.expressions.aggregation.ExprAggregationFunctionNode;
import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.query.ComparisonNode;
import com.lorvotor.reveal.core.query.ComparisonOperator;
import com.lorvotor.reveal.core.query.ConstantNode;
import com.lorvotor.reveal.core.query.DashboardDataTypeInferenceHelper;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FieldReferenceNode;
import com.lorvotor.reveal.core.query.FromNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.query.NumericBinaryOperationNode;
import com.lorvotor.reveal.core.query.NumericOperator;
import com.lorvotor.reveal.core.query.NumericUnaryOperationNode;
import com.lorvotor.reveal.core.query.NumericUnaryOperator;
import com.lorvotor.reveal.core.query.ProjectionNode;
import com.lorvotor.reveal.core.query.ScalarSubQueryNode;
import com.lorvotor.reveal.core.query.StringConcatNode;
import com.lorvotor.reveal.core.query.TableNode;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class E2QueryProducerVisitor extends BaseSqlDatasetQueryVisitor {
    public E2QueryProducerVisitor(IDataLayerContext context) {
        super(context);
    }

    /**
     * With this constructor, field names go through fieldReferenceResolver and the operands of +
     * and - are typed through fieldTypeResolver; the one-argument constructor leaves both null.
     */
    public E2QueryProducerVisitor(IDataLayerContext context, Func__2<String, ExpressionNode> fieldReferenceResolver, Func__2<String, DashboardDataType> fieldTypeResolver) {
        this(context);
        this.fieldReferenceResolver = fieldReferenceResolver;
        typeInferenceHelper = new DashboardDataTypeInferenceHelper(fieldTypeResolver);
    }

    private DashboardDataTypeInferenceHelper typeInferenceHelper;

    private Func__2<String, ExpressionNode> fieldReferenceResolver;

    /**
     * A single result slot written by every visit; each nested visit overwrites it, so a caller
     * must read it immediately after visiting one operand and before visiting the next.
     */
    private ExpressionNode _lastNode;

    private ExpressionNode setLastNode(ExpressionNode value) {
        _lastNode = value;
        return value;
    }

    public ExpressionNode getLastNode() {
        return _lastNode;
    }

    private static final String OK = "ok";

    @Override
    protected String visitBinaryOperation(DatasetQueryBinaryOperationNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ExpressionNode right, left;
        // The right operand is on top of the stack and is popped first; reading them in the other
        // order would swap the operands of "-", "/", "^" and the ordered comparisons.
        visit(((DatasetQueryNode) stack.pop()), stack, errorHandler);
        right = getLastNode();
        visit(((DatasetQueryNode) stack.pop()), stack, errorHandler);
        left = getLastNode();
        String op = node.getOperation();
        // Alternate spellings ("==", "=>", "=<", "<>") map to the same comparison operators as
        // their usual forms.
        if (op.equals("=") || op.equals("==")) {
            setLastNode(new ComparisonNode(ComparisonOperator.EQUALS, left, right));
        } else if (op.equals(">")) {
            setLastNode(new ComparisonNode(ComparisonOperator.GREATER_THAN, left, right));
        } else if (op.equals("<")) {
            setLastNode(new ComparisonNode(ComparisonOperator.LESS_THAN, left, right));
        } else if (op.equals(">=") || op.equals("=>")) {
            setLastNode(new ComparisonNode(ComparisonOperator.GREATER_THAN_OR_EQUAL, left, right));
        } else if (op.equals("<=") || op.equals("=<")) {
            setLastNode(new ComparisonNode(ComparisonOperator.LESS_THAN_OR_EQUAL, left, right));
        } else if (op.equals("!=") || op.equals("<>")) {
            setLastNode(new ComparisonNode(ComparisonOperator.NOT_EQUALS, left, right));
        }
        else if (op.equals("-")) {
            // Plus and minus are handled by a helper that picks numeric or date arithmetic,
            // instead of always building a numeric node.
            visitAdditionOrSubtractionExpression(left, right, true);
        }
        else if (op.equals("+")) {
            visitAdditionOrSubtractionExpression(left, right, false);
        }
        else if (op.equals("^")) {
            setLastNode(new NumericBinaryOperationNode(NumericOperator.EXPONENTIATION, left, right));
        } else if (op.equals("*")) {
            setLastNode(new NumericBinaryOperationNode(NumericOperator.MULTIPLICATION, left, right));
        } else if (op.equals("/")) {
            setLastNode(new NumericBinaryOperationNode(NumericOperator.DIVISION, left, right));
        } else if (op.equals("&")) {
            setLastNode(new StringConcatNode(left, right));
        } else {
            // For an unmapped operator, _lastNode still holds the left operand, because the left
            // operand was visited last.
            return null;
        }
        return OK;
    }

    private void visitAdditionOrSubtractionExpression(ExpressionNode left, ExpressionNode right, boolean isSubtract) {
        // Without type information, plus and minus are always treated as numeric.
        if (this.typeInferenceHelper == null) {
            setLastNode(new NumericBinaryOperationNode(isSubtract ? NumericOperator.SUBTRACTION : NumericOperator.ADDITION, left, right));
        } else {
            DashboardDataType leftType = this.typeInferenceHelper.getDashboardDataType(left),
                    rightType = this.typeInferenceHelper.getDashboardDataType(right);
            if (leftType == DashboardDataType.NUMBER && rightType == DashboardDataType.NUMBER) {
                setLastNode(new NumericBinaryOperationNode(isSubtract ? NumericOperator.SUBTRACTION : NumericOperator.ADDITION, left, right));
            } else if (DashboardModelUtils.isDateOrDateTime(leftType) && rightType == DashboardDataType.NUMBER) {
                if (isSubtract) {
                    right = new NumericUnaryOperationNode(right, NumericUnaryOperator.MINUS);
                }
                setLastNode(new FunctionNode(Functions.DATEADD,
                        left,
                        new ConstantNode("day"),
                        right));
            } else if (!isSubtract && leftType == DashboardDataType.NUMBER && DashboardModelUtils.isDateOrDateTime(rightType)) {
                setLastNode(new FunctionNode(Functions.DATEADD,
                        right,
                        new ConstantNode("day"),
                        left));
            } else if (isSubtract && DashboardModelUtils.isDateOrDateTime(leftType) && DashboardModelUtils.isDateOrDateTime(rightType)) {
                // Date minus date passes the right operand as the first DATEDIFF argument and the
                // left as the second, so end - start becomes DATEDIFF(start, end, "TD").
                setLastNode(new FunctionNode(Functions.DATEDIFF,
                        right,
                        left,
                        new ConstantNode("TD")));
            } else {
                // Every other type pair, such as text with a number, throws.
                throw new RuntimeException("Cannot add/subtract when left operand is " + leftType + " and right is " + rightType);
            }
        }
    }

    @Override
    protected String visitFieldReference(DatasetQueryFieldReferenceNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        if (this.fieldReferenceResolver != null) {
            // The resolver's node is used as returned, so it may be any ExpressionNode, not only a
            // field reference.
            setLastNode(this.fieldReferenceResolver.invoke(node.getFieldName()));
        } else {
            setLastNode(new FieldReferenceNode(node.getFieldName()));
        }
        return OK;
    }

    @Override
    protected String visitAggregation(DatasetQueryAggregationNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ExpressionNode expr;
        // An aggregation has exactly one operand, which becomes the single parameter of a function
        // named after node.getFunction().
        visit(((DatasetQueryNode) stack.pop()), stack, errorHandler);
        expr = getLastNode();
        ArrayList<ExpressionNode> parameters = new ArrayList<ExpressionNode>();
        parameters.add(expr);
        setLastNode(new FunctionNode(node.getFunction(), parameters));
        return OK;
    }

    @Override
    protected String visitConstant(DatasetQueryConstantNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        setLastNode(new ConstantNode(node.getValue()));
        return OK;
    }

    @Override
    protected String visitUnaryOperation(DatasetQueryUnaryOperationNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ExpressionNode operand;
        visit(((DatasetQueryNode) stack.pop()), stack, errorHandler);
        operand = getLastNode();
        String op = node.getOperation();
        if (op.equals("-")) {
            setLastNode(new NumericUnaryOperationNode(operand, NumericUnaryOperator.MINUS));
        } else if (op.equals("+")) {
            setLastNode(new NumericUnaryOperationNode(operand, NumericUnaryOperator.PLUS));
        } else {
            // As with binary operators, an unmapped unary operator returns null and leaves the
            // operand as _lastNode.
            return null;
        }
        return OK;
    }

    @Override
    protected String visitFunction(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<ExpressionNode> parameters = new ArrayList<ExpressionNode>();
        // Parameters come off the stack last first, so inserting each at index 0 restores their
        // order: for f(a, b, c) the pops give c, b, a and the list ends as [a, b, c].
        for (int i = 0; i < node.getParameterCount(); i++) {
            visit(((DatasetQueryNode) stack.pop()), stack, errorHandler);
            parameters.add(0, getLastNode());
        }
        // An aggregate used inside an expression, recognised by its name prefix, becomes a scalar
        // subquery that projects that aggregate.
        if (ExprAggregationFunctionInExpressionNode.isAggFunctionInExpr(node.getFunctionName())) {
            String originalExprFunctionName = StringHelper.toUpperCaseInvariant(ExprAggregationFunctionInExpressionNode.removePrefix(node.getFunctionName()));
            // A name ending in IF is conditional: its first parameter is the condition, and the
            // value is 1 for a COUNT name or the second parameter otherwise, giving an aggregate
            // of IF(condition, value, null).
            boolean isCount = originalExprFunctionName.startsWith("COUNT"),
                    isConditional = originalExprFunctionName.endsWith("IF");
            ExpressionNode aggExprNode;
            if (isConditional) {
                aggExprNode = new FunctionNode(
                        Functions.IF,
                        parameters.get(0),
                        isCount ? new ConstantNode(1) : parameters.get(1),
                        new ConstantNode(null));
            } else {
                // A plain COUNT name drops its arguments and yields an aggregate with no
                // parameter; other plain names aggregate only their first parameter.
                aggExprNode = isCount ? null : parameters.get(0);
            }
            FunctionNode regularAgg = aggExprNode != null ?
                    new FunctionNode(
                            Functions.getAggregateFunction(ExprAggregationFunctionNode.getAggregation(StringHelper.toLowerCaseInvariant(originalExprFunctionName))),
                            aggExprNode
                    ) :
                    new FunctionNode(
                            Functions.getAggregateFunction(ExprAggregationFunctionNode.getAggregation(StringHelper.toLowerCaseInvariant(originalExprFunctionName)))
                    );
            // The subquery wraps a table node that has only a projection and an empty FromNode,
            // with every other clause null.
            setLastNode(new ScalarSubQueryNode(
                    new TableNode(
                            null,
                            new ProjectionNode(new ArrayList<ExpressionNode>() {{ add(regularAgg); }}),
                            new FromNode(),
                            null,
                            null,
                            null,
                            null
                    )
            ));
        } else {
            // Ordinary functions keep their parameters in order, with the name converted to upper
            // case in an invariant way.
            setLastNode(new FunctionNode(StringHelper.toUpperCaseInvariant(node.getFunctionName()), parameters));
        }
        return OK;
    }
}
