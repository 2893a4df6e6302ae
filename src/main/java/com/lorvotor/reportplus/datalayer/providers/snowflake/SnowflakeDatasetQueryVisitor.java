/*
 * Translates dataset expression function calls into Snowflake SQL fragments by overriding methods
 * of the base SQL visitor. Most methods first call processParameters to obtain the translated
 * argument texts and then concatenate them into SQL. Some return constant SQL, and others pass a
 * Snowflake function name or a prefix and suffix to base helpers. A null result marks a failed
 * translation. Some paths report that failure through the error block, but several return null
 * without adding an error of their own.
 */
package com.lorvotor.reportplus.datalayer.providers.snowflake;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFieldReferenceNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.expressions.date.ExprFunctionNodeDatediff;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class SnowflakeDatasetQueryVisitor extends BaseSqlDatasetQueryVisitor{

    public SnowflakeDatasetQueryVisitor(IDataLayerContext context)
    {
        super(context);
    }

    /**
     * A null parameter list from processParameters is passed straight back as null.
     */
    protected String visitFind(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);
        if(parameters == null)
            return null;
        int parametersSize = parameters.size();

        boolean ignoreFirstParameter = false;
        // With three parameters, the one at index 0 must be the literal text 1; it is then
        // dropped, because the CHARINDEX call built here takes no start argument.
        if (parametersSize == 3) {
            if (parameters.get(0) == null || !parameters.get(0).equals("1")) {
                errorBlock.invoke(new ReportPlusError("Invalid parameter for FIND, only 1 is supported for the start position"));
                return null;
            } else {
                ignoreFirstParameter = true;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CHARINDEX(");
        boolean first = true;
        // Parameters are written from the highest index down. For example, p0 = 1, p1 and p2 give
        // CHARINDEX(p2, p1), and two parameters p0 and p1 give CHARINDEX(p1, p0).
        for (int i = parametersSize - 1; i >= 0; i--) {
            if(i == 0 && ignoreFirstParameter){
                continue;
            }
            if (first){
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(parameters.get(i));
        }
        sb.append(")");

        return NativeDataLayerUtility.getStringFromBuilder(sb);
    }

    @Override
    protected String visitFieldReference(DatasetQueryFieldReferenceNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        // Double quotes make Snowflake match the column name exactly, including its case.
        return "\"" + node.getFieldName() + "\"";
    }

    @Override
    protected String visitLog10(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock)
    {
        // Reuses the general log translation, so one argument gets base 10, and a second argument
        // goes through the two-argument form.
        return this.visitLog(node, nodeStack, errorBlock);
    }

    @Override
    protected  String visitLog(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);
        int parametersSize = 0;
        if (parameters != null) {
            parametersSize = parameters.size();
        }
        // Counts outside one or two, or a null list, return null without reporting an error here.
        if(parametersSize == 0 || parametersSize > 2){
            return null;
        }

        // A single argument is treated as the value, with 10 as the base; both forms cast their
        // operands to numeric.
        if(parametersSize == 1)
            return "LOG(10, CAST(" + parameters.get(0) + " AS numeric))";

        return "LOG(CAST(" + parameters.get(0) + " AS numeric), CAST(" + parameters.get(1) + " AS numeric))";
    }

    @Override
    protected String visitNow(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        // Takes the current timestamp, converts it to UTC and drops the zone, giving a
        // timestamp_ntz.
        return "CONVERT_TIMEZONE('UTC', CURRENT_TIMESTAMP())::timestamp_ntz";
    }

    @Override
    protected String visitToday(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        // The extra cast to date drops the time of day, so the result is midnight of the current
        // UTC date.
        return "CONVERT_TIMEZONE('UTC', CURRENT_TIMESTAMP())::date::timestamp_ntz";
    }

    @Override
    protected String visitMonthName(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);

        if(parameters == null){
            return null;
        }

        int parametersSize = parameters.size();
        // A second argument is rejected through unsupportedFunctionWithName rather than ignored.
        if(parametersSize > 1){
            return this.unsupportedFunctionWithName("Monthname with locale parameter", errorBlock);
        }

        String dateParam = parameters.get(0);

        // The 'MMMM' format gives the full month name, and trim removes any surrounding blanks.
        return "trim(to_char("+dateParam+",'MMMM'))";
    }

    @Override
    protected String visitMonthShortName(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);
        if(parameters == null){
            return null;
        }

        int parametersSize = parameters.size();
        if(parametersSize > 1){
            return this.unsupportedFunctionWithName("Monthshortname with locale parameter", errorBlock);
        }

        String dateParam = parameters.get(0);

        // Same as the full month name, but the 'MON' format yields the abbreviated name.
        return "trim(to_char("+dateParam+",'MON'))";
    }

    @Override
    protected String visitDate(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);
        if(parameters == null){
            return null;
        }

        int parametersSize = parameters.size();
        // With no arguments, DATE behaves like TODAY.
        if(parametersSize == 0){
            return visitToday(node, nodeStack, errorBlock);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CAST(");
        int j = 0;
        // Builds one text value from the highest index down: the separator before the second and
        // third parts is '-', before the fourth it is a space, and later ones use ':'. Three
        // parameters p0, p1 and p2 give CAST(CAST(p2 AS TEXT) || '-' || CAST(p1 AS TEXT) || '-' ||
        // CAST(p0 AS TEXT) AS TIMESTAMP).
        for (int i = parametersSize - 1; i >= 0; i--) {
            if(j > 0) {
                sb.append(" || ");
                if(j < 3){
                    sb.append("'-'");
                } else if(j == 3){
                    sb.append("' '");
                } else {
                    sb.append("':'");
                }
                sb.append(" || ");
            }
            sb.append("CAST(");
            sb.append(parameters.get(i));
            sb.append(" AS TEXT)");
            j++;
        }

        // Missing parts are padded with fixed text so the string still parses as a timestamp. One
        // parameter holding 2020 becomes '2020-01-01', and five parameters get ':00' for the last
        // part; counts of three and six get no padding.
        if(parametersSize == 1){
            sb.append(" || ");
            sb.append("'-01-01'");
        }

        if(parametersSize == 2){
            sb.append(" || ");
            sb.append("'-01'");
        }

        if(parametersSize == 4){
            sb.append(" || ");
            sb.append("':00:00'");
        }

        if(parametersSize == 5){
            sb.append(" || ");
            sb.append("':00'");
        }

        sb.append(" AS TIMESTAMP)");

        return NativeDataLayerUtility.getStringFromBuilder(sb);
    }

    @Override
    protected String visitEmpty(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        return "NULL";
    }

    @Override
    protected String visitTime(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);
        if(parameters == null){
            return null;
        }

        int parametersSize = parameters.size();
        // With no arguments, TIME behaves like NOW, which returns a timestamp rather than a TIME.
        if(parametersSize == 0){
            return visitNow(node, nodeStack, errorBlock);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CAST(");
        int j = 0;
        // Parts join with ':' up to the third and with '.' after it. Three parameters p0, p1 and
        // p2 give p2 || ':' || p1 || ':' || p0, and a fourth part is appended after a dot.
        for (int i = parametersSize - 1; i >= 0; i--) {
            if(j > 0) {
                if(j < 3){
                    sb.append(" || ':' || ");
                } else {
                    sb.append(" || '.' || ");
                }

            }
            sb.append("CAST(");
            sb.append(parameters.get(i));
            sb.append(" AS TEXT)");
            j++;
        }

        // One part gets ':00:00' and two parts get ':00', so an input of 7 becomes '7:00:00'
        // before the cast to TIME.
        if(parametersSize == 1){
            sb.append(" || ");
            sb.append("':00:00'");
        }

        if(parametersSize == 2){
            sb.append(" || ");
            sb.append("':00'");
        }

        sb.append(" AS TIME)");

        return NativeDataLayerUtility.getStringFromBuilder(sb);
    }

    @Override
    protected String visitTrue(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        return "true";
    }

    @Override
    protected String visitFalse(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        return "false";
    }

    @Override
    protected String visitTrunc(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        return super.visitFunctionWithName(node, nodeStack, "TRUNC", errorBlock);
    }

    @Override
    protected String visitReplace(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        return this.visitFunctionWithName(node, nodeStack, "REPLACE", errorBlock);
    }

    @Override
    protected String visitYear(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        // Each date-part method places its translated argument between a date_part prefix naming
        // the unit and a closing parenthesis.
        return visitFunction(node, nodeStack, "date_part('year',", ",", ")", errorBlock);
    }

    @Override
    protected String visitQuarter(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        return visitFunction(node, nodeStack, "date_part('quarter',", ",", ")", errorBlock);
    }

    @Override
    protected String visitMonth(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        return visitFunction(node, nodeStack, "date_part('month',", ",", ")", errorBlock);
    }

    @Override
    protected String visitDay(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        return visitFunction(node, nodeStack, "date_part('day',", ",", ")", errorBlock);
    }

    @Override
    protected String visitHour(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        return visitFunction(node, nodeStack, "date_part('hour',", ",", ")", errorBlock);
    }

    @Override
    protected String visitMinute(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        return visitFunction(node, nodeStack, "date_part('minute',", ",", ")", errorBlock);
    }

    @Override
    protected String visitSecond(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        return visitFunction(node, nodeStack, "date_part('second',", ",", ")", errorBlock);
    }

    @Override
    protected String visitWeekDay(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        // the extract for this function uses dow (day of the week) which 0 based (starting on Sunday)
        return visitFunction(node, nodeStack, "date_part('dow', ", ",", ")+1", errorBlock);
    }

    @Override
    protected String visitWeekNum(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        return visitFunction(node, nodeStack, "date_part('week',", ",", ")", errorBlock);
    }

    @Override
    protected  String visitMod(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);
        int parametersSize = 0;
        if (parameters != null) {
            parametersSize = parameters.size();
        }
        // Any count other than two, or a null list, returns null without reporting an error here.
        if(parametersSize != 2){
            return null;
        }

        // The element at index 1 becomes the dividend and index 0 the divisor, and both are cast
        // to numeric.
        return "MOD(CAST(" + parameters.get(1) + " AS numeric), CAST(" + parameters.get(0) + " AS numeric))";
    }

    @Override
    protected String visitExp(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        return this.visitFunctionWithName(node, nodeStack, "EXP", errorBlock);
    }

    @Override
    protected String visitRand(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        // UNIFORM with float bounds and RANDOM() as the generator yields a fractional value
        // between 0 and 1.
        return "UNIFORM(0::float, 1::float, RANDOM())";
    }

    @Override
    protected String visitRandBetween(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);
        // Index 0 is used as the upper bound and index 1 as the lower. With max 10 and min 1, the
        // expression is FLOOR(1 + u * 10), so the fractional value u is scaled over ten integer
        // steps starting at 1.
        if(parameters !=null && parameters.size() == 2)
        {
            String maxValue = parameters.get(0);
            String minValue = parameters.get(1);
            return "FLOOR((" + minValue + ") + UNIFORM(0::float, 1::float, RANDOM()) * ((" + maxValue + ")-(" + minValue + ")+1))";
        }

        // A null list returns null without adding another error.
        if (parameters != null)
            errorBlock.invoke(new ReportPlusError("Invalid parameter count for RANDBETWEEN: " + parameters.size()));
        return null;
    }

    @Override
    protected String visitMid(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock)
    {
        return this.visitFunctionWithName(node, nodeStack, "SUBSTRING", errorBlock);
    }

    @Override
    protected  String visitEndOfMonth(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock) {
        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);
        int parametersSize = 0;
        if (parameters != null) {
            parametersSize = parameters.size();
        }
        // Exactly one argument is accepted; last_day returns the final day of that argument's
        // month.
        if(parametersSize != 1){
            errorBlock.invoke(new ReportPlusError("Wrong number of parameters for function EndOfMonth"));
            return null;
        }

        return "last_day(" + parameters.get(0) + ")";
    }

    @Override
    protected String visitDateDiff(DatasetQueryFunctionNode node, ArrayDeque nodeStack, DataLayerErrorBlock errorBlock){
        // the function has the following parameters (lapse, date1, date2)
        // the visitor pushes the nodes in inverse order to the stack, so lapse is always the latest
        Object lapseNode = nodeStack.peek();

        ArrayList<String> parameters = processParameters(node, nodeStack, errorBlock);
        int parametersSize = 0;
        if (parameters != null) {
            parametersSize = parameters.size();
        }
        if(parametersSize != 3){
            errorBlock.invoke(new ReportPlusError("Wrong number of parameters for function DateDiff"));
            return null;
        }


        String lapse;
        if(lapseNode instanceof DatasetQueryConstantNode && ((DatasetQueryConstantNode) lapseNode).getValue() instanceof  String){
            lapse = ((DatasetQueryConstantNode) lapseNode).getValue().toString();
        } else{
            // if it is not constant, then is a field, and the lapse is the name of the field (the same as the value of the first parameter)
            if(parameters.get(0) != null && parameters.get(0).length() > 0) {
                lapse = parameters.get(0);
            }
            else {
                errorBlock.invoke(new ReportPlusError("Only constant string values are supported for function DateDiff in lapse parameter"));
                return null;
            }
        }

        if(lapse == null){
            errorBlock.invoke(new ReportPlusError("Was not possible to obtain appropiate lapse"));
            return null;
        }

        // map the supported lapse codes to hour based DATEDIFF expressions
        final String u_lapse = lapse.toUpperCase();
        // Lapse codes are compared after upper-casing, so h and H are treated the same. Every
        // supported code is computed from a difference in hours.
        if (u_lapse.equals("H"))
            return "DATEDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ")";

        // D divides the hour count by 24 and floors it. For example, 50 hours gives FLOOR(50 / 24)
        // = 2 days.
        if (u_lapse.equals("D"))
            return "FLOOR(DATEDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ") / 24)";

        // DH keeps only the hours left after whole days, so 50 hours gives 50 % 24 = 2.
        if (u_lapse.equals("DH"))
            return "DATEDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ") % 24";

        // Any other code is reported with the error built by the shared DateDiff expression class,
        // and the method returns null.
        final ReportPlusError e = ExprFunctionNodeDatediff.getInvalidLapseError(lapse);
        errorBlock.invoke(e);

        return null;
    }
}
