package com.lorvotor.reportplus.datalayer.providers.redshift;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.date.ExprFunctionNodeDatediff;
import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresDatasetQueryVisitor;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Postgres visitor with Redshift-specific SQL for date, logarithm, empty-check and DateDiff
 * functions.
 */
public class RedshiftDatasetQueryVisitor extends PostgresDatasetQueryVisitor {

    /**
     * Static and shared by all instances; it produces the literal that visitToday casts to date.
     */
    private static CPDateTimeFormatter dateFormatter = new CPDateTimeFormatter("yyyy-MM-dd");

    public RedshiftDatasetQueryVisitor(IDataLayerContext context) {
        super(context);
    }

    /**
     * Visits a DatasetQueryFunctionNode of type DatasetQueryFunctionNode.Now and generates corresponding query.
     * @param node a DatasetQueryFunctionNode of type DatasetQueryFunctionNode.Now
     * @param queryStack current query stack
     * @param errors error handler
     * @return an String with the query for DatasetQueryFunctionNode.Now
     */
    @Override
    protected String visitNow(DatasetQueryFunctionNode node, @SuppressWarnings("rawtypes") ArrayDeque queryStack, DataLayerErrorBlock errors) {
        // Redshift's sysdate, cast to timestamptz.
        return "sysdate::timestamptz";
    }

    /**
     * Visits a DatasetQueryFunctionNode of type DatasetQueryFunctionNode.Today and generates corresponding query.
     * @param node a DatasetQueryFunctionNode of type DatasetQueryFunctionNode.Today
     * @param queryStack current query stack
     * @param errors error handler
     * @return an String with the query for DatasetQueryFunctionNode.Today
     */
    @Override
    protected String visitToday(DatasetQueryFunctionNode node, @SuppressWarnings("rawtypes") ArrayDeque queryStack, DataLayerErrorBlock errors) {
        // Today comes from the context's UTC date, not the database clock. For example, 2024-03-05
        // becomes '2024-03-05'::date.
        return "'" + dateFormatter.format(_context.getDateTime().getUtcToday()) + "'::date";
    }

    /**
     * Visits a DatasetQueryFunctionNode of type DatasetQueryFunctionNode.Log10 and generates corresponding query.
     * @param node a DatasetQueryFunctionNode of type DatasetQueryFunctionNode.Log10
     * @param queryStack current query stack
     * @param errors error handler
     * @return an String with the query for DatasetQueryFunctionNode.Log10
     */
    @Override
    protected String visitLog10(DatasetQueryFunctionNode node, @SuppressWarnings("rawtypes") ArrayDeque queryStack, DataLayerErrorBlock errors) {
        // Casts the argument to real before taking LOG.
        return visitFunction(node, queryStack, "LOG(CAST(", ",", " AS real))", errors);
    }

    /**
     * Visits a DatasetQueryFunctionNode of type DatasetQueryFunctionNode.Log and generates corresponding query.
     * @param node a DatasetQueryFunctionNode of type DatasetQueryFunctionNode.Log
     * @param queryStack current query stack
     * @param errors error handler
     * @return an String with the query for DatasetQueryFunctionNode.Log
     */
    @Override
    protected String visitLog(DatasetQueryFunctionNode node, @SuppressWarnings("rawtypes") ArrayDeque queryStack, DataLayerErrorBlock errors) {
        // One argument gives LOG(x). Two arguments put the base first and the value last.
        ArrayList<String> parameters = processParameters(node, queryStack, errors);
        int parametersLength = parameters == null ? 0 : parameters.size();
        if (parametersLength < 1 || parametersLength > 2)
        {
            // Any other argument count, including none, yields null here without invoking errors.
            return null;
        }
        else
        {
            String param = parameters.get(parametersLength - 1);
            String str = "LOG(CAST(" + param + " AS real))";
            if (parametersLength == 2)
            {
                String logBase = parameters.get(0);
                // Change of base: base 2 and value 8 give LOG(8)/LOG(2) = 3.
                str = "(" + str + "/ LOG(CAST(" + logBase + " AS real)))";
            }
            return str;
        }
    }

    protected String isEmptyExpression(String parameter)
    {
        // Casting to VARCHAR lets the value be compared with ''.
        String redshiftConcatSafeExpression = "CAST(" + parameter + " AS VARCHAR)";
        //nullif returns null if both parameters are "equal". It's casting the column name to varchar, so the blank values will be casted to varchar as well
        return "NULLIF(" + redshiftConcatSafeExpression + ", '') IS NULL";
    }

    @Override
    protected String visitEndOfMonth(DatasetQueryFunctionNode node, @SuppressWarnings("rawtypes") ArrayDeque queryStack, DataLayerErrorBlock errors) {
        ArrayList<String> parameters = processParameters(node, queryStack, errors);
        int parametersLength = parameters == null ? 0 : parameters.size();
        if (parametersLength != 1)
        {
            errors.invoke(new ReportPlusError("Wrong number of parameters for function EndOfMonth"));
            return null;
        }

        String expr = parameters.get(0);
        // Returns the last calendar day of the month of the argument.
        return "last_day(" + expr + ")";
    }

    @Override
    protected String visitDateDiff(DatasetQueryFunctionNode node, @SuppressWarnings("rawtypes") ArrayDeque queryStack, DataLayerErrorBlock errors) {
        // Peeked before processParameters is called, so this is the node on top of the stack at
        // entry. It is used to read a constant lapse string directly.
        Object parm1Node = queryStack.peek();

        ArrayList<String> parameters = processParameters(node, queryStack, errors);
        int parametersLength = parameters == null ? 0 : parameters.size();
        if(parametersLength != 3){
            errors.invoke(new ReportPlusError("Wrong number of parameters for function DateDiff"));
            return null;
        }

        String lapse = null;
        // A constant string lapse is taken unquoted. Otherwise the rendered first parameter is
        // used as is.
        if (parm1Node instanceof DatasetQueryConstantNode && ((DatasetQueryConstantNode)parm1Node).getValue() instanceof String)
        {
            lapse = ((DatasetQueryConstantNode)parm1Node).getValue().toString();
        }
        else if (parameters.get(0) != null && parameters.get(0).length() > 0)
        {
            lapse = parameters.get(0);
        }
        else
        {
            errors.invoke(new ReportPlusError("Only constant string values are supported for function DateDiff in lapse parameter"));
            return null;
        }

        if (lapse == null)
        {
            errors.invoke(new ReportPlusError("Was not possible to obtain appropiate lapse"));
            return null;
        }


        // Upper-cased, so 'h', 'd' and 'dh' are accepted too.
        lapse = lapse.toUpperCase();
        if (lapse.equals("H"))
        {
            // Hours from the third argument to the second. The result is positive when the second
            // is later.
            return "DATEDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ")";
        }
        else if (lapse.equals("D"))
        {
            // Whole days counted as hours divided by 24. For example, 50 hours gives 2.
            return "DATEDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ") / 24";
        }
        else if (lapse.equals("DH"))
        {
            // Hours left over after whole days. For example, 50 hours gives 2.
            return "DATEDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ") % 24";
        }
        else
        {
            errors.invoke(ExprFunctionNodeDatediff.getInvalidLapseError(lapse));
            return null;
        }
    }

}
