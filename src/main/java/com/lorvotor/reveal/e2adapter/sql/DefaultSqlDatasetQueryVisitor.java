/*
 * Renders dataset query nodes as SQL text for one SqlDialect by overriding
 * BaseSqlDatasetQueryVisitor's hooks for functions, string constants and field references. A
 * function's upper-cased name selects its dialect mapping: a String entry renames it, a generator
 * entry also gets a core FunctionNode rebuilt from a stack copy, AND and OR use the base logic,
 * and any other name is reported as unsupported.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFieldReferenceNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.sql.ISqlExpressionGenerator;
import com.lorvotor.reveal.core.sql.SqlDialect;
import com.lorvotor.reveal.e2adapter.E2QueryProducerVisitor;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Builds SQL expressions for the default Reveal SQL connector.
 */
public class DefaultSqlDatasetQueryVisitor extends BaseSqlDatasetQueryVisitor
{
    private SqlDialect sqlDialect;

    public DefaultSqlDatasetQueryVisitor(IDataLayerContext context, SqlDialect sqlDialect)
    {
        super(context);
        this.sqlDialect = sqlDialect;
    }

    protected String visitFunction(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
    {
        // Upper-casing first means the map lookup and the AND/OR tests below treat 'and', 'And'
        // and 'AND' alike.
        String functionName = StringHelper.toUpperCaseInvariant(node.getFunctionName());
        Object functionMapping = this.sqlDialect.getFunctions().get(functionName);
        if (functionMapping instanceof String)
            return visitFunctionWithName(node, stack, (String)functionMapping, errorHandler);

        if (functionMapping instanceof ISqlExpressionGenerator)
        {
            // The copy is taken before processParameters so that the second visitor below reads
            // the stack as it stood before the parameters were processed.
            ArrayDeque stackCopy = NativeDataLayerUtility.cloneStack(stack);
            ArrayList<String> parameters = processParameters(node, stack, errorHandler);
            // A null parameter list ends this function with null instead of calling the generator.
            if (parameters == null)
                return null;

            // wrap the DatasetQueryFunctionNode to an equivalent FunctionNode that the generator understands.
            // Peek the expressions from the stack.
            E2QueryProducerVisitor nvis = new E2QueryProducerVisitor(super._context);
            nvis.visit(node, stackCopy, errorHandler);

            // reverse the order of the processed parameters before passing them to the generator.
            DefaultSqlDatasetQueryVisitor.reverse(parameters);
            FunctionNode funcNode = (FunctionNode)nvis.getLastNode();
            return ((ISqlExpressionGenerator)functionMapping).generateExpression(funcNode, parameters, funcNode.getParameters(), new Func__2<ExpressionNode, DashboardDataType>() {

                        public DashboardDataType invoke(ExpressionNode n) {
                            // A generator that asks for a parameter's data type gets a
                            // RuntimeException here, so only generators that never infer types
                            // work through this path.
                            throw new RuntimeException("Inference helper unavailable");
                        }
                        });
        }

        // in this case, functionName is always upper-case
        if (functionName.equals("AND"))
            return super.visitAnd(node, stack, errorHandler);

        if (functionName.equals("OR"))
            return super.visitOr(node, stack, errorHandler);

        return unsupportedFunction(node, errorHandler);
    }

    /** Spark SQL reads '' as two literals, not a quote; quotes and backslashes take a backslash. */
    protected String visitConstantString(String s)
    {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: it's becomes 'it\'s' and a\b becomes 'a\\b'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    protected String visitFieldReference(DatasetQueryFieldReferenceNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler)
    {
        return EngineUtility.delimitSqlIdentifier(node.getFieldName(), this.sqlDialect.getIdentifierDelimiter());
    }

    private static void reverse(ArrayList<String> list)
    {
        // Swaps from both ends toward the middle size/2 times: a three-item list swaps only
        // indices 0 and 2, and empty or one-item lists are left unchanged.
        for (int i = 0; i < list.size() / 2; i++)
        {
            String tmp = list.get(i);
            list.set(i, list.get(list.size() - 1 - i));
            list.set(list.size() - 1 - i, tmp);
        }
    }
}
