/*
 * Translates dataset query function nodes into SQL Server T-SQL text, with one protected visit
 * method per function overriding a hook of the base visitor. Most methods first call
 * processParameters to get the operands as already rendered SQL strings, then splice them into a
 * T-SQL template. A null parameter list, a wrong operand count or an unsupported value makes the
 * method return null, usually after reporting a ReportPlusError through the error block. Where
 * several operands are written in sequence, the loops walk the list from the highest index down,
 * so the element at the last index comes first in the SQL. ApplyTimeZone and DateDiff peek at the
 * node stack before processing parameters, so they can read a constant node's raw value as well as
 * its rendered text.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.controls.Caster;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.expressions.date.ExprFunctionNodeDatediff;

import java.util.ArrayDeque;
import java.util.ArrayList;

//Represents the visitor that traverses dataset queries in order to generate data provider specific queries
public class MsSqlDatasetQueryVisitor extends BaseSqlDatasetQueryVisitor {
    //Creates an instance of MsSqlDatasetQueryVisitor
    public MsSqlDatasetQueryVisitor(IDataLayerContext dataLayerContext) {
        super(dataLayerContext);
    }

    /**
     * The plus sign is SQL Server's string concatenation operator; visitConcatenate places it
     * between the wrapped operands.
     */
    protected String getConcatenateOperator() {
        return "+";
    }

    protected String visitConcatenate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        if (parameters == null) {
            return null;
        }
        int parameterCount = parameters.size();
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        // Walks from the last index down to 0, so with operands a and b at indices 0 and 1 the
        // output is (CAST(ISNULL(b, '') ...) + CAST(ISNULL(a, '') ...)); without ISNULL one NULL
        // column would make the whole sum NULL. An empty list yields "()".
        for (int p = parameterCount - 1; p >= 0; p--) {

            //return String to avoid null values
            builder.append("CAST(ISNULL(" + parameters.get(p) + ", '')  AS VARCHAR(MAX))");
            // The separator follows every operand except the one at index 0, which is written
            // last, so n operands get n-1 plus signs.
            if (p > 0) {
                builder.append(" " + getConcatenateOperator() + " ");
            }
        }
        builder.append(")");
        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }

    /**
     * Joins the operands with the operator through visitFunction, with no prefix or suffix, then
     * turns the result back into a predicate. For example, a and b with " AND " give (CASE WHEN a
     * AND b THEN 1 ELSE 0 END)=1, which can be nested inside another AND or OR.
     */
    private String visitBooleanLogic(DatasetQueryFunctionNode node, ArrayDeque stack, String operatorStr, DataLayerErrorBlock errorHandler) {
        //bool data type doesn't exist in SQL Server we need too use a bit and return 0, 1 to respect logic operators
        return "(CASE WHEN " + visitFunction(node, stack, "", operatorStr, "", errorHandler) + " THEN 1 ELSE 0 END)=1";
    }

    protected String visitAnd(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitBooleanLogic(node, stack, " AND ", errorHandler);
    }

    protected String visitOr(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitBooleanLogic(node, stack, " OR ", errorHandler);
    }

    protected String visitFind(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        if (parameters == null) {
            return null;
        }
        int parameterCount = parameters.size();
        boolean skipLastParameter = false; // when three parameters are passed check the third one that is intended to be used as start index it is only supported 1
        // The start position is checked as rendered SQL text, so only an operand rendered exactly
        // as 1 passes; an expression that evaluates to 1, or text such as 1.0, is reported and the
        // method returns null.
        if (parameterCount == 3) {
            if (parameters.get(0) == null || !parameters.get(0).equals("1")) {
                errorHandler.invoke(new ReportPlusError("Invalid parameter for FIND, only 1 is supported for the start position"));
                return null;
            } else {
                skipLastParameter = true;
            }

        }

        StringBuilder builder = new StringBuilder();
        builder.append("CHARINDEX(");
        boolean first = true;
        // Writes indices from last to 0 and drops index 0 when it held the start position. Three
        // operands [1, s, t] at indices 0 to 2 give CHARINDEX(t, s), and two operands give
        // CHARINDEX(get(1), get(0)).
        for (int p = parameterCount - 1; p >= 0; p--) {
            if (p != 0 || !skipLastParameter) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                builder.append(parameters.get(p));
            }
        }
        builder.append(")");
        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }

    protected String visitDate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        if (parameters == null) {
            return null;
        }
        int parameterCount = parameters.size();

        //builds a string of the form yyyy-MM-dd hh:mm:ss and casts it to DATETIME
        StringBuilder builder = new StringBuilder();
        builder.append("CAST(");
        // pos counts the operands already written and picks the separator placed before the next
        // one. Six operands render as year + '-' + month + '-' + day + ' ' + hour + ':' + minute +
        // ':' + second; three operands give only the date part, such as '2023-7-4', before the
        // cast.
        int pos = 0;
        for (int p = parameterCount - 1; p >= 0; p--) {
            if (pos > 0) {
                builder.append(" + ");
                //separator depends on the position
                if (pos < 3) {
                    builder.append("'-'");
                } else if (pos == 3) {
                    builder.append("' '");
                } else {
                    builder.append("':'");
                }

                builder.append(" + ");
            }
            builder.append("CONVERT(VARCHAR, ");
            builder.append(parameters.get(p));
            builder.append(")");
            pos++;
        }
        builder.append(" AS DATETIME)");
        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }

    /**
     * SQL Server has no boolean literal, so true and false are written as comparisons that are
     * always true or always false. They can stand wherever a predicate is expected.
     */
    protected String visitTrue(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return "1=1";
    }

    protected String visitFalse(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return "1=0";
    }

    protected String visitMonthName(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {

        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        if (parameters == null) {
            return null;
        }
        int parameterCount = parameters.size();

        // A second operand means a locale was given, which DATENAME cannot take, so it is reported
        // as unsupported. DATENAME returns the month name in the server session's language.
        if (parameterCount > 1) {
            return unsupportedFunctionWithName("Monthname with locale parameter", errorHandler);
        }

        return "DATENAME(month, " + parameters.get(0) + ")";
    }

    /**
     * SQL Server LEN ignores trailing spaces, so 'ab  ' yields 2.
     */
    protected String visitLen(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "LEN", errorHandler);
    }

    /**
     * Shared by quarter, hour, minute, second and millisecond. Only the operand at index 0 is
     * wrapped, and any further operands are ignored. datePart is inserted as raw SQL, so callers
     * pass only fixed unit keywords.
     */
    private String visitDatePart(String datePart, DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        if (parameters == null) {
            return null;
        }
        return "DATEPART(" + datePart + ", " + parameters.get(0) + ")";
    }

    protected String visitFiscalYear(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        if (parameters == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // Both values are SQL text, so the month comparison runs in the database for each row. The
        // result is a string label, not a number, so it cannot be used in arithmetic.
        String dateColumn = parameters.get(1);
        String fiscalStartMonth = parameters.get(0);
        builder.append("CASE");
        // A date whose month is on or after the fiscal start month belongs to the next fiscal
        // year. With a start month of 7, August 2023 gives 'FY 2024' and March 2023 gives 'FY
        // 2023'; with a start month of 1 the fiscal year is the calendar year.
        builder.append(" WHEN " + fiscalStartMonth + " > 1 AND MONTH(" + dateColumn + ") >= " + fiscalStartMonth + " THEN 'FY ' + CAST(YEAR(" + dateColumn + ") + 1 AS VARCHAR)");
        builder.append(" ELSE 'FY ' + CAST(YEAR(" + dateColumn + ") AS VARCHAR)");
        builder.append(" END");

        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }

    protected String visitYear(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "YEAR", errorHandler);
    }

    protected String visitQuarter(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitDatePart("QUARTER", node, stack, errorHandler);
    }

    protected String visitMinute(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitDatePart("MINUTE", node, stack, errorHandler);
    }

    protected String visitSecond(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitDatePart("SECOND", node, stack, errorHandler);
    }

    protected String visitMillisecond(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitDatePart("MILLISECOND", node, stack, errorHandler);
    }

    protected String visitHour(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitDatePart("HOUR", node, stack, errorHandler);
    }

    protected String visitTime(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        // A failed parameter step and an empty operand list both fold into a zero count and return
        // null, with no further error reported here.
        int paramCount = (parameters == null ? 0 : parameters.size());
        if (paramCount == 0) {
            return null;
        }
        // The hour sits at the last index; a missing minute or second falls back to the literal 0.
        String hour = parameters.get(paramCount - 1);
        String minute = (paramCount > 1 ? parameters.get(paramCount - 2) : "0");
        String second = (paramCount > 2 ? parameters.get(paramCount - 3) : "0");
        // RIGHT('0' + x, 2) pads string text to two characters, for example '7' becomes '07' and
        // '12' stays '12'. The assembled hh:mm:ss string is then cast to TIME.
        return "CAST(RIGHT('0' + " + hour + ", 2) + ':' + RIGHT('0' + " + minute + ", 2) + ':' + RIGHT('0' + " + second + ", 2) AS TIME)";
    }

    protected String visitMonth(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "MONTH", errorHandler);
    }

    protected String visitDay(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "DAY", errorHandler);
    }


    protected String visitReplace(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "REPLACE", errorHandler);
    }

    protected String visitMid(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "SUBSTRING", errorHandler);
    }

    protected String visitTrim(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // LTRIM followed by RTRIM strips both leading and trailing spaces, standing in for a
        // single trim call.
        return visitFunction(node, stack, "RTRIM(LTRIM(", ",", "))", errorHandler);
    }

    protected String visitEmpty(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // Maps to the SQL NULL literal without processing any operands.
        return "NULL";
    }

    protected String visitExp(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "EXP", errorHandler);
    }

    protected String visitLog10(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "LOG10", errorHandler);
    }

    /**
     * One operand gives a base-10 logarithm. Two use the change of base, with the value at index 1
     * and the base at index 0, so value 8 and base 2 give LOG(8)/LOG(2) = 3. Zero operands report
     * an error, and operands beyond two are ignored.
     */
    protected String visitLog(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        if (parameters == null) {
            return null;
        }
        if (parameters.size() == 1) {
            return "LOG10(" + parameters.get(0) + ")";
        } else if (parameters.size() > 1) {
            return "LOG(" + parameters.get(1) + ")/LOG(" + parameters.get(0) + ")";
        } else {
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function LOG"));
            return null;
        }
    }

    protected String visitTrunc(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // A non-zero third argument makes ROUND truncate instead of round, so 2.7 becomes 2 and
        // -2.7 becomes -2. The operands are joined with ", " ahead of the fixed ", 0, 1)" tail.
        return visitFunction(node, stack, "ROUND(", ", ", ", 0, 1)", errorHandler);
    }

    protected String visitMod(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        int parameterCount = (parameters == null ? 0 : parameters.size());
        // Any count other than two returns null without reporting an error here.
        if (parameterCount != 2) {
            return null;
        }
        // Index 1 is the dividend and index 0 the divisor, so 7 and 3 give CAST(7 AS NUMERIC) %
        // CAST(3 AS NUMERIC) = 1. The casts keep float operands away from %, which SQL Server
        // rejects for float.
        String modOp = "%";
        //both operands are cast to NUMERIC before applying the modulo operator
        return "CAST(" + parameters.get(1) + " AS NUMERIC) " + modOp + " CAST(" + parameters.get(0) + " AS NUMERIC)";
    }

    protected String visitRand(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "RAND", errorHandler);
    }

    protected String visitRandBetween(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return randBetweenUsingRand(node, stack, errorHandler);
    }

    protected String visitFormatDate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // Shares visitDateValue, which branches on the node's function name and emits FORMAT for
        // formatdate instead of CONVERT.
        return visitDateValue(node, stack, errorHandler);
    }


    protected String visitDateValue(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList constIndexes = new ArrayList<>();
        // Records the list index that is later read as the format: 0 for two operands and 1 for
        // three. The list is handed to processParameters. Other counts leave it empty and then
        // fail the count check below.
        if (node.getParameterCount() == 2) {
            //dateValue(date, format)
            constIndexes.add(0);
        } else if (node.getParameterCount() == 3) {
            //dateValue(locale, format, date)
            constIndexes.add(1);
        }
        ArrayList<String> parameters = processParameters(node, stack, errorHandler, constIndexes);
        int parameterCount = (parameters == null ? 0 : parameters.size());
        if (parameterCount < 2 || parameterCount > 3) {
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function " + node.getFunctionName()));
            return null;
        }
        String locale = "";
        String dateFormat;
        String dateValue;
        if (parameterCount == 3) {
            // A literal empty string for the locale becomes null. In the two-operand form the
            // locale stays "". Either way the FORMAT call below omits the locale argument.
            locale = (parameters.get(0).equals("''") ? null : parameters.get(0));
            dateFormat = parameters.get(1);
            dateValue = parameters.get(2);
        } else {
            dateFormat = parameters.get(0);
            dateValue = parameters.get(1);
        }

        String formatStyle = "1"; //default
        // Only datevalue needs a CONVERT style. Quotes are stripped from the rendered format and
        // the pattern must match a listed one exactly, including letter case, so 'yyyy-MM-dd'
        // gives style 23 and then CONVERT(DATETIME2, x, 23). An unlisted pattern is reported.
        // formatdate skips this table, so any format passes through.
        if (NativeStringUtility.toLowerInvariant(node.getFunctionName()).equals("datevalue")) {
            String paramFormat = NativeStringUtility.regexReplace(dateFormat, "'", "");
            if (paramFormat.equals("M/d/yy") || paramFormat.equals("MM/dd/yy")) {
                formatStyle = "1";
            } else if (paramFormat.equals("yy.mm.dd")) {
                formatStyle = "2";
            } else if (paramFormat.equals("dd/mm/yy")) {
                formatStyle = "3";
            } else if (paramFormat.equals("dd.mm.yy")) {
                formatStyle = "4";
            } else if (paramFormat.equals("dd-mm-yy")) {
                formatStyle = "5";
            } else if (paramFormat.equals("dd-MMM-yy")) {
                formatStyle = "6";
            } else if (paramFormat.equals("yy/MM/dd")) {
                formatStyle = "11";
            } else if (paramFormat.equals("MM/dd/yy HH:mm")) {
                formatStyle = "20";
            } else if (paramFormat.equals("yy/MM/dd HH:mm:ss.fff")) {
                formatStyle = "21";
            } else if (paramFormat.equals("M/d/yy h:mm:ss tt")) {
                formatStyle = "22";
            } else if (paramFormat.equals("yyyy-MM-dd")) {
                formatStyle = "23";
            } else if (paramFormat.equals("M/d/yyyy") || paramFormat.equals("MM/dd/yyyy")) {
                formatStyle = "101";
            } else if (paramFormat.equals("yyyy.mm.dd")) {
                formatStyle = "102";
            } else if (paramFormat.equals("dd/MM/yyyy")) {
                formatStyle = "103";
            } else if (paramFormat.equals("dd.mm.yyyy")) {
                formatStyle = "104";
            } else if (paramFormat.equals("dd-MM-yyyy")) {
                formatStyle = "105";
            } else if (paramFormat.equals("MM/dd/yyyy hh:mm tt")) {
                formatStyle = "109";
            } else if (paramFormat.equals("yyyy/MM/dd")) {
                formatStyle = "111";
            } else if (paramFormat.equals("yyyyMMdd")) {
                formatStyle = "112";
            } else if (paramFormat.equals("dd-MMM-yy h:mm:ss tt")) {
                formatStyle = "113";
            } else if (paramFormat.equals("yyyy-MM-dd HH:mm:ss")) {
                formatStyle = "120";
            } else if (paramFormat.equals("M/d/yyyy HH:mm:ss")) {
                formatStyle = "121";
            } else if (paramFormat.equals("yyyy-MM-ddThh:mm:ss.fffZ")) {
                formatStyle = "127";
            } else {
                errorHandler.invoke(new ReportPlusError("Unsupported date format in " + node.getFunctionName() + " function: " + dateFormat));
                return null;
            }
        }

        //generate the FORMAT sql function, Even if we are not going tu use if because needed style is not supported we
        //will keep this code for code reutilization
        String formatFunction = "FORMAT(" + dateValue + ", " + dateFormat;
        // The locale becomes FORMAT's third argument only when it is not blank, as in FORMAT(d,
        // 'dd/MM/yyyy', 'en-US').
        formatFunction += NativeStringUtility.isNullOrWhiteSpace(locale) ? ")" : ", " + locale + ")";

        //Determine the right method
        String result = null;
        // A function name other than datevalue or formatdate leaves result null, so the method
        // returns null without reporting an error.
        if (NativeStringUtility.toLowerInvariant(node.getFunctionName()).equals("datevalue")) {
            result = "CONVERT(DATETIME2, " + dateValue + ", " + formatStyle + ")";
        } else if (NativeStringUtility.toLowerInvariant(node.getFunctionName()).equals("formatdate")) {
            //formatDate is equivalent to Format for date values
            result = formatFunction;
        }
        return result;
    }

    protected String visitCurrentTimeZone(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        String result = null;
        // Reads the _userTimeZone global variable and maps it to a Windows time zone name, the
        // naming that SQL Server's AT TIME ZONE accepts, then quotes it as a SQL literal. A
        // missing variable or an unmapped zone is reported as an error.
        if (getGlobalVariables() != null && getGlobalVariables().containsKey("_userTimeZone")) {
            String windowsTimeZone = NativeDataLayerUtility.getWindowsTimeZone( Caster.dynamicCast(getGlobalVariables().get("_userTimeZone"), String.class) );
            if (windowsTimeZone != null) {
                result = "'" + windowsTimeZone + "'";
            }
        }
        if (result == null) {
            errorHandler.invoke(new ReportPlusError("Was not possible to obtain current time zone"));
            return null;
        }
        return result;
    }

    protected String visitApplyTimeZone(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // The peek must come before processParameters, so it sees the stack top as it stood before
        // the operands were processed. This lets a constant's raw string be mapped instead of its
        // rendered SQL.
        Object timeZoneNode = stack.peek();
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        int parameterCount = (parameters == null ? 0 : parameters.size());
        if (parameterCount != 2) {
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function ApplyTimeZone"));
            return null;
        }
        String timeZoneName = null;
        // A constant string is mapped to a Windows zone and quoted; an unmapped name leaves null
        // and is reported below. Any other non-empty operand at index 0 is used verbatim as SQL,
        // with no mapping.
        if (timeZoneNode instanceof DatasetQueryConstantNode && ((DatasetQueryConstantNode)timeZoneNode).getValue() instanceof String) {
            String windowsZone = NativeDataLayerUtility.getWindowsTimeZone(Caster.dynamicCast(((DatasetQueryConstantNode)timeZoneNode).getValue(), String.class));
            timeZoneName = (windowsZone != null ? "'" + windowsZone + "'" : null);
        } else if (parameters.get(0) != null && parameters.get(0).length() > 0) {
            timeZoneName = parameters.get(0);
        } else {
            errorHandler.invoke(new ReportPlusError("Only constant string values are supported for function ApplyTimeZone in time zone parameter"));
            return null;
        }
        if (timeZoneName == null) {
            errorHandler.invoke(new ReportPlusError("Was not possible to obtain appropiate time zone"));
            return null;
        }
        // AT TIME ZONE reads the datetime at index 1 as local time in that zone, and DATEPART(tz,
        // ...) yields its offset in minutes. SWITCHOFFSET then moves the value, taken as +00:00,
        // to that offset. For example, 12:00 with a -300 minute offset becomes 07:00, and the
        // final cast to datetime drops the offset.
        return " CAST( SWITCHOFFSET(" + parameters.get(1) + ", datepart(tz, " + parameters.get(1) + " at time zone " + timeZoneName + ")) as datetime ) ";
    }

    protected String visitEndOfMonth(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        int parameterCount = (parameters == null ? 0 : parameters.size());

        if (parameterCount != 1) {
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function EndOfMonth"));
            return null;
        }
        return "EOMONTH(" + parameters.get(0) + ")";
    }

    protected String visitDateDiff(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // Peeked before processParameters for the same reason as in ApplyTimeZone, so a constant
        // lapse can be read as its raw string, such as H, rather than its quoted SQL text.
        Object lapseNode = stack.peek();
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        int parameterCount = (parameters == null ? 0 : parameters.size());
        if (parameterCount != 3) {
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function DateDiff"));
            return null;
        }
        String lapseValue = null;
        if (lapseNode instanceof DatasetQueryConstantNode && ((DatasetQueryConstantNode) lapseNode).getValue() instanceof String) {
            lapseValue = ((DatasetQueryConstantNode) lapseNode).getValue().toString();
        } else if (parameters.get(0) != null && parameters.get(0).length() > 0) {
            lapseValue = parameters.get(0);
        } else {
            errorHandler.invoke(new ReportPlusError("Only constant string values are supported for function DateDiff in lapse parameter"));
            return null;
        }
        if (lapseValue == null) {
            errorHandler.invoke(new ReportPlusError("Was not possible to obtain appropiate lapse"));
            return null;
        }
        // The lapse is matched case-insensitively. Every branch counts hour boundaries from the
        // operand at index 2 to the one at index 1, positive when index 1 is later. D and DH split
        // that count by integer division and remainder, so 50 hours give D = 2 and DH = 2, and 47
        // hours give 1 and 23.
        String upperLapseValue = lapseValue.toUpperCase();
        if( upperLapseValue.equals("H") )
        {
            //hours traslated to SQL Server terms
            return "DATEDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ")";
        }
        else if(upperLapseValue.equals("D"))
        {
            //Days
            return "DATEDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ") / 24";
        }
        else if(upperLapseValue.equals("DH"))
        {
            //Leftover hours
            return "DATEDIFF(hour," + parameters.get(2) + "," + parameters.get(1) + ") % 24";
        }
        else{
            // Uses the error built by the DateDiff expression class, so an invalid lapse is
            // reported through that class's error instead of a message built here.
            errorHandler.invoke(ExprFunctionNodeDatediff.getInvalidLapseError(lapseValue));
            return null;
        }
    }
}
