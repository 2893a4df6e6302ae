/*
 * Translates dataset query expression nodes into MySQL SQL text by overriding the per-function
 * hooks of BaseSqlDatasetQueryVisitor. Hooks either hand a MySQL function name or delimiters to
 * the inherited visitFunction and visitFunctionWithName helpers, return a fixed literal, or call
 * processParameters and build the SQL string themselves from the returned argument strings. The
 * node stack and error block are passed through to those helpers; DateDiff and ApplyTimeZone peek
 * the stack before processParameters runs so they can inspect the raw first argument node. A null
 * return means no SQL was produced, in some cases after an error has been reported to the error
 * block.
 */
package com.lorvotor.reportplus.datalayer.providers.mysql;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryBinaryOperationNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFieldReferenceNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.expressions.date.ExprFunctionNodeDatediff;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class MySqlDatasetQueryVisitor extends BaseSqlDatasetQueryVisitor {

    public MySqlDatasetQueryVisitor(IDataLayerContext context) {
        super(context);
    }

    @Override
    protected String visitFieldReference(DatasetQueryFieldReferenceNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // Field names are wrapped in MySQL backtick identifier quotes and inserted exactly as
        // returned by getFieldName.
        return "`" + node.getFieldName()+ "`";
    }

    @Override
    protected String visitConcatenate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        return visitFunction(node, stack, "concat(", ",", ")", errorHandler);
    }

    @Override
    protected String visitNow(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        // Maps "now" to UTC_TIMESTAMP, so the value is the current UTC date and time, not the
        // server session's local time.
        return visitFunctionWithName(node, stack, "UTC_TIMESTAMP", errorHandler);
    }

    @Override
    protected String visitToday(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "UTC_DATE", errorHandler);
    }
    
    @Override
    protected String visitMonthName(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "MONTHNAME", errorHandler);
    }

    @Override
    protected String visitBinaryOperation(DatasetQueryBinaryOperationNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        if(node.getOperation().equals("&")){
            DatasetQueryFunctionNode functionNode = new DatasetQueryFunctionNode("concat", 2);
            // The "&" operator is rewritten as a fresh two-argument concat node passed to
            // visitFunction with the same stack. Every other operator goes to the base
            // implementation.
            return visitFunction(functionNode, stack, "concat(", ",", ")", errorHandler);
        }else {
            return super.visitBinaryOperation(node, stack, errorHandler);
        }
    }

    /**
     * Builds a date from its arguments by nesting MySQL calls. The last list entry becomes the
     * makedate year, and each earlier entry wraps the expression built so far.
     */
    protected String visitDate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);

        if (parameters == null) {
            return null;
        }

        String str = "";

        int parameterCount = parameters.size();

        // With no arguments the result is the current UTC date.
        if ( 0 == parameterCount )
        {
            str = "utc_date()";
            return str;
        }

        int  pos = 0;
        int  p;
        String arg;

        // parameters are visited in reverse order: year, month, day, hour, minute, second
        for (p = parameterCount - 1; p >= 0; p--) {

            arg = parameters.get(p);
            // Worked example with the list ["15","3","2024"]: pos 0 gives makedate(2024, 1); pos 1
            // gives date_add(makedate(2024, 1), interval (3-1) month); pos 2 wraps that in
            // date_add(..., interval (15-1) day), which yields 15 March 2024. The "-1" is needed
            // because makedate starts at the first day of January.
            switch (pos) {
            case 0:
                str = ("makedate(" + arg) + ", 1)";
                break;
            case 1:
                str = ("date_add(" + str) + ", interval (" + arg + "-1) month)";
                break;
            case 2:
                str = ("date_add(" + str) + ", interval (" + arg + "-1) day)";
                break;
            case 3:
                str = ("timestampadd(hour, " + arg + ", ") + str + ")";
                break;
            case 4:
                str = ("timestampadd(minute, " + arg + ", ") + str + ")";
                break;
            case 5:
                str = ("timestampadd(second, " + arg + ", ") + str + ")";
                break;
            // Entries past the sixth are ignored, but pos still advances.
            default:
                break;
            }
            pos++;
        }
        return str;
    }

    protected String visitWeekDay(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);

        // Returns null without reporting an error when there are no arguments.
        if (parameters == null || parameters.size() == 0) {
            return null;
        }

        String arg = parameters.get(0);
        
        // MySQL WEEKDAY counts Monday as 0 through Sunday as 6. This remaps the result so Sunday
        // is 1 and Monday through Saturday are 2 through 7. For example, a Wednesday (WEEKDAY 2)
        // gives 4.
        return "IF(WEEKDAY("+arg+")=6, 1, WEEKDAY("+arg+")+2)";
    }

    @Override
    protected String visitWeekNum(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "WEEKOFYEAR", errorHandler);
    }

    @Override
    protected String visitEmpty( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler ) {
        // Returns the SQL NULL literal without calling processParameters.
        return "NULL";
    }

    protected String visitTime( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        ArrayList<String> parameters = processParameters( node, stack, errorHandler );
        // A null parameter list is treated the same as an empty one. In both cases the method
        // returns null without reporting an error.
        int p = parameters == null ? 0 : parameters.size();

        if (p == 0) {
            return null;
        }
        String hour;
        String min;
        String sec;

        // The hour comes from the last entry, and missing minute or second entries default to 0.
        // For example, ["30","14"] gives MAKETIME(14, 30, 0).
        hour = parameters.get(p - 1);
        min = p > 1 ? parameters.get(p - 2) : "0";
        sec = p > 2 ? parameters.get(p - 3) : "0";

        return "MAKETIME(" + hour + ", " + min + ", " + sec + ")";
    }

    @Override
    protected String visitIf(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        return visitFunctionWithName(node, stack, "IF", errorHandler);
    }

    @Override
    protected String visitTrue(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        return "true";
    }

    @Override
    protected String visitFalse(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        return "false";
    }

    @Override
    protected String visitTrunc(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        // Appends ", 0)" so MySQL TRUNCATE keeps zero decimal places, cutting the value toward
        // zero.
        return super.visitFunction(node, stack, "TRUNCATE(", ",", ", 0)", errorHandler);
    }

    @Override
    protected String visitRandBetween(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // Uses the base class's RAND-based emulation, since the SQL is built from RAND rather than
        // a dedicated function.
        return randBetweenUsingRand(node, stack, errorHandler);
    }

    @Override
    protected String visitReplace(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "REPLACE", errorHandler);
    }

    @Override
    protected String visitYear( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "YEAR", errorHandler );
    }

    @Override
    protected String visitQuarter( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "QUARTER", errorHandler );
    }

    @Override
    protected String visitMonth( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "MONTH", errorHandler );
    }

    @Override
    protected String visitDay( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "DAY", errorHandler );
    }

    @Override
    protected String visitHour( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "HOUR", errorHandler );
    }

    @Override
    protected String visitMinute( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "MINUTE", errorHandler );
    }

    @Override
    protected String visitMod( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "MOD", errorHandler );
    }

    @Override
    protected String visitSecond( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "SECOND", errorHandler );
    }

    @Override
    protected String visitExp( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "EXP", errorHandler );
    }

    @Override
    protected String visitRand( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "RAND", errorHandler );
    }
    
    @Override
    protected String visitLog10( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        return visitFunctionWithName( node, stack, "LOG10", errorHandler );
    }

    @Override
    protected String visitLog( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler )
    {
        ArrayList<String> parameters = processParameters( node, stack, errorHandler );
        int p = parameters == null ? 0 : parameters.size();
        // Zero or more than two arguments return null without reporting an error.
        if ( 0 == p || 2 < p ) return null;
        // MySQL LOG takes the base first. A single argument is therefore given base 10, for
        // example LOG(10, x). With two arguments they are passed through in list order.
        if ( 1 == p ) 
            return "LOG(10, " + parameters.get( 0 ) + ")";
        else 
            return "LOG(" + parameters.get( 0 ) + ", " + parameters.get( 1 ) + ")";
    }
    
    @Override 
    protected String visitEndOfMonth(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        ArrayList<String> parameters = processParameters( node, stack, errorHandler );

        // Get number of parameters
        int p = parameters == null ? 0 : parameters.size();

        // Add error handling if there is not exactly one parameter
        if(p != 1){
            // Unlike Log, an argument count other than one is reported to the error block before
            // null is returned.
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function EndOfMonth"));
            return null;
        }

        // last_day yields the final calendar day of the month containing the argument.
        return "last_day(" + parameters.get(0) + ")";
    }

    @Override 
    protected String visitDateDiff( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler ) {
        // take first node parameter for later processing logic
        Object firstNode = stack.peek();

        ArrayList<String> parameters = processParameters( node, stack, errorHandler );

        // Get number of parameters
        int p = parameters == null ? 0 : parameters.size();

        // Exactly three arguments are required: lapse unit, and two date expressions.
        if(p != 3){
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function DateDiff"));
            return null;
        }

        String lapse;

        // if first node parameter is constant, take its raw value directly as it
        // is required to be a string one
        if(firstNode instanceof DatasetQueryConstantNode && (((DatasetQueryConstantNode) firstNode).getValue()) instanceof String){
            // A constant string lapse is used as its raw value, so for example "dh" becomes DH
            // after upper-casing below. It is not taken from the visited SQL form.
            lapse = ((DatasetQueryConstantNode) firstNode).getValue().toString();
        } else if (parameters.get(0) != null && parameters.get(0).length() > 0) {
            // Otherwise use the visited parameter if it is not empty
            lapse = parameters.get(0);
        }else {
            // Add error handling if lapse is neither a string constant nor a non-empty parameter
            errorHandler.invoke(new ReportPlusError("Only constant string values are supported for function DateDiff in lapse parameter"));
            return null;
        }

        if (lapse == null) {
            errorHandler.invoke(new ReportPlusError("Was not possible to obtain appropiate lapse"));
            return null;
        }

        // Matching ignores case. Only H, D and DH produce SQL, and any other value is reported
        // through ExprFunctionNodeDatediff's invalid lapse error.
        String lapseValue = lapse.toUpperCase();

        // TIMESTAMPDIFF(unit, start, end) returns end minus start. Here the third entry is the
        // start and the second is the end.
        if (lapseValue.equals("H")) {
            // hours
            return "TIMESTAMPDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ")";
        }
        if (lapseValue.equals("D")) {
            // days
            return "TIMESTAMPDIFF(day," + parameters.get(2) + "," + parameters.get(1) + ")";
        }
        // DH keeps only the hours left over after whole days. For example, a 50-hour difference
        // gives 50 % 24 = 2.
        if (lapseValue.equals("DH")) {
            // day+hours
            return "TIMESTAMPDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ") % 24";
        }

        // At this point all the valid cases were evaluated,
        // so the lapse value is invalid
        errorHandler.invoke(ExprFunctionNodeDatediff.getInvalidLapseError(lapse));
        return null;
    }

    @Override
    protected String visitApplyTimeZone( DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler ){
        // take first node parameter for later processing logic
        Object firstNode = stack.peek();

        ArrayList<String> parameters = processParameters( node, stack, errorHandler );

        // Get number of parameters
        int p = parameters == null ? 0 : parameters.size();

        // Exactly two arguments are required: the time zone and the datetime to convert.
        if(p != 2){
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function ApplyTimeZone"));
            return null;
        }

        String timeZone;

        // if first node parameter is constant, take its raw value directly as it
        // is required to be a string one
        if(firstNode instanceof DatasetQueryConstantNode && (((DatasetQueryConstantNode) firstNode).getValue()) instanceof String){
            // A constant zone is quoted as an SQL string literal with embedded single quotes
            // doubled. For example, O'X becomes 'O''X'.
            timeZone = "'" + ((DatasetQueryConstantNode) firstNode).getValue().toString().replace("'", "''") + "'";
        } else if (parameters.get(0) != null && parameters.get(0).length() > 0) {
            // Otherwise use the visited parameter if it is not empty
            timeZone = parameters.get(0);
        }else {
            // Add error handling if time zone is neither a string constant nor a non-empty parameter
            errorHandler.invoke(new ReportPlusError("Only constant string values are supported for function ApplyTimeZone in time zone parameter"));
            return null;
        }

        if (timeZone == null) {
            errorHandler.invoke(new ReportPlusError("Was not possible to obtain appropriate time zone"));
            return null;
        }

        // CONVERT_TZ treats the datetime as UTC and converts it to the requested zone. The
        // datetime comes from the second list entry.
        return "CONVERT_TZ("+parameters.get(1)+", 'UTC', "+timeZone+")";
    }
}
