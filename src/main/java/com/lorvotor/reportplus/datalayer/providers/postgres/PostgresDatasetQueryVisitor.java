/*
 * Translates dataset query expression nodes into PostgreSQL expression text by overriding the base
 * visitor's per-function hooks. Each hook usually calls processParameters to turn the node's
 * arguments, taken from the shared stack, into SQL strings, then splices them into a Postgres
 * template. A null return means the expression could not be translated, and many hooks also report
 * the reason through the error block. Several hooks read parameter indexes from the end: visitDate
 * emits the last entry first, and visitMod uses index 1 as the dividend. Current-time functions
 * work in UTC through timezone('utc', now()).
 */
package com.lorvotor.reportplus.datalayer.providers.postgres;

import com.lorvotor.controls.Caster;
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

/**
 * Postgres Dataset Query Visitor
 * 
 */

public class PostgresDatasetQueryVisitor extends BaseSqlDatasetQueryVisitor {
	 /**
	  * strpos is the Postgres function that returns a substring's position; the base visitor
	  * receives it as its second constructor argument.
	  */
	 public PostgresDatasetQueryVisitor(IDataLayerContext dataLayerContext) {
		 super(dataLayerContext, "strpos");
	    }
	
	@Override
	protected String visitFieldReference(DatasetQueryFieldReferenceNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
		// Field names are double-quoted so Postgres keeps their case and accepts reserved words as
		// names.
		return "\"" + node.getFieldName() + "\"";
	}
	
	@Override
	protected String visitLog10(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
		// Routes through visitLog, whose one-argument case already uses base 10.
		return visitLog(node, stack, errorHandler);
	}
	
	@Override
	protected String visitLog(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		int parameterCount = (parameters == null) ? 0 : parameters.size();
		// A null list, zero arguments or more than two arguments give null, with no error raised
		// here.
		if (parameterCount == 0 || parameterCount > 2)
			return null;

		// Operands are cast to numeric because the two-argument Postgres LOG works on numeric; one
		// argument x becomes LOG(10, CAST(x AS numeric)).
		if (parameterCount == 1)
			return "LOG(10, CAST(" + parameters.get(0) + " AS numeric))";

		// parameterCount==2
		return "LOG(CAST(" + parameters.get(0)
		+ " AS numeric), CAST(" + parameters.get(1)
		+ " AS numeric))";
	}
	
	@Override
	protected String visitNow(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
		// timezone('utc', now()) yields the current UTC time as a timestamp without zone, whatever
		// the session time zone is.
		return "timezone('utc', now())";
	}
	
	@Override
	protected String visitToday(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
		// Casting that UTC timestamp to date gives today's date in UTC, which can differ from the
		// session's local date near midnight.
		return "cast(timezone('utc', now()) as date)";
	}
	
	@Override
	protected String visitMonthName(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        ArrayList<String> parameters= processParameters(node, stack, errorHandler);
         if(parameters != null && parameters.size() == 1) {
        	 String param = parameters.get(0);
             // to_char pads month names to a fixed width, so trim removes the trailing spaces; any
             // argument count other than one gives null.
             return "trim(to_char("+param+",'Month'))";
         }
        
        return null;
    }
	
	@Override
	protected String visitMonthShortName(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
        ArrayList<String> parameters= processParameters(node, stack, errorHandler);
         if(parameters != null && parameters.size() == 1) {
        	 String param = parameters.get(0);
             // Returns the abbreviated month name, with the same one-argument rule and trimming as
             // visitMonthName.
             return "trim(to_char("+param+",'Mon'))";
         }
        
        return null;
    }
	
	@Override
	protected String getConcatenateOperator(){
		// Postgres uses the standard || operator for string concatenation.
		return "||";
	}
	
	@Override
    protected String visitDate(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters= processParameters(node, stack, errorHandler);
        if(parameters==null)
            return null;
        int parameterCount= parameters.size();
        // With no arguments the result is the current UTC timestamp, the same expression that
        // visitNow produces.
        if(parameterCount==0) {
            //Today
            return "timezone('utc', now())";
        }
        else {
            StringBuilder builder= new StringBuilder();
            builder.append("CAST(");
            int pos= 0;
            // Parameters are emitted from the last index down, so the last entry becomes the year.
            // pos counts emitted parts: a '-' goes before parts 1 and 2, a space before part 3 and
            // ':' after that. With entries d, m, y at indexes 0 to 2, the result is CAST(CAST(y AS
            // TEXT) || '-' || CAST(m AS TEXT) || '-' || CAST(d AS TEXT) AS TIMESTAMP).
            for(int p= parameterCount - 1; p >= 0 ; p--) {
                if(pos > 0) {
                    builder.append(" || ");
                    if(pos < 3) {
                        //${date||'-'||mon||'-'||day}
                        builder.append("'-'");
                    }
                    else if(pos == 3) {
                        //${date||'-'||mon||'-'||day||' '||hour||':'||min||':'||sec}
                        builder.append("' '");
                    }
                    else {
                        //${date||'-'||mon||'-'||day||' '||hour||':'||min||':'||sec}
                        builder.append("':'");
                    }
                    builder.append(" || ");
                }
                builder.append("CAST(");
                builder.append(parameters.get(p));
                builder.append(" AS TEXT)");
                pos++;
            }
            // Short lists are padded into a full literal: one part gets '-01-01', two parts get
            // '-01', four parts (up to the hour) get ':00:00' and five parts get ':00'; three and
            // six parts need nothing.
            if(parameterCount==1) {
                builder.append(" || '-01-01'");
            }
            if(parameterCount==2) {
                builder.append(" || '-01'");
            }
            if(parameterCount==4) {
                builder.append(" || ':00:00'");
            }
            if(parameterCount==5) {
                builder.append(" || ':00'");
            }
            builder.append(" AS TIMESTAMP)");
            return NativeDataLayerUtility.getStringFromBuilder(builder);
        }
        
    }

	@Override
    protected String visitWeekDay(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // date_part('dow') returns 0 for Sunday through 6 for Saturday, so adding 1 gives 1 to 7.
        return visitFunction(node, stack, "date_part('dow', ", ",", ")+1", errorHandler);
    }
	
	@Override
    protected String visitWeekNum(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunction(node, stack, "date_part('week',", ",", ")", errorHandler);
    }
	
	@Override
    protected String visitEmpty(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // Empty translates to the SQL NULL literal.
        return "NULL";
    }
	
	@Override
    protected String visitTime(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters= processParameters(node, stack, errorHandler);
        if(parameters==null)
            return null;
        int parameterCount= parameters.size();
        if(parameterCount==0) {
            //Now
            return "timezone('utc', now())";
        }
        else {
            StringBuilder builder= new StringBuilder();
            builder.append("CAST(");
            int pos= 0;
            // Uses the same reverse walk as visitDate: the last entry becomes the hour, ':' joins
            // parts 1 and 2, and '.' goes before a fourth part as the fraction. One part gets
            // ':00:00' and two parts get ':00', so an hour h alone yields CAST(CAST(h AS TEXT) ||
            // ':00:00' AS TIME).
            for(int p= parameterCount - 1; p >= 0 ; p--) {
                if(pos > 0) {
                    if(pos < 3) {
                        //${hour||':'||min||':'||sec}
                        builder.append(" || ':' || ");
                    }
                    else {
                        //${hour||':'||min||':'||sec||'.'||fraction}
                        builder.append(" || '.' || ");
                    }
                }
                builder.append("CAST(");
                builder.append(parameters.get(p));
                builder.append(" AS TEXT)");
                pos++;
            }
            if(parameterCount==1) {
                builder.append(" || ':00:00'");
            }
            if(parameterCount==2) {
                builder.append(" || ':00'");
            }
            builder.append(" AS TIME)");
            return NativeDataLayerUtility.getStringFromBuilder(builder);
        }
        
    }
	
	@Override
    protected String visitTrue(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return "true";
    }
	
	@Override
    protected String visitFalse(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return "false";
    }
	
	@Override
    protected String visitTrunc(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return super.visitFunctionWithName(node, stack, "TRUNC", errorHandler);
    }
	
	@Override
	protected String visitRandBetween(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
         if(parameters != null && parameters.size() == 2) {
        	 String to = parameters.get(0);
        	 String from = parameters.get(1);

             // from is index 1 and to is index 0. RANDOM() lies in [0, 1), so FLOOR gives values
             // from from up to and including to, e.g. from 1 and to 5 give 1 to 5.
             return "FLOOR((" + from + ") + RANDOM() * ((" + to + ")-(" + from + ")+1))";
         }
        
        // A null list returns null with no further error; only a wrong argument count is reported
        // here.
        if (parameters != null)
            errorHandler.invoke(new ReportPlusError("Invalid parameter count for RANDBETWEEN: " + parameters.size()));
        return null;
    }
	
    @Override
    protected String visitReplace(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        return visitFunctionWithName(node, stack, "REPLACE", errorHandler);
    }
    
	@Override
    protected String visitYear(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunction(node, stack, "date_part('year',", ",", ")", errorHandler);
    }
	
	@Override
    protected String visitQuarter(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunction(node, stack, "date_part('quarter',", ",", ")", errorHandler);
    }
	
	@Override
    protected String visitMonth(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunction(node, stack, "date_part('month',", ",", ")", errorHandler);
    }
	
	@Override
    protected String visitDay(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunction(node, stack, "date_part('day',", ",", ")", errorHandler);
    }
	
	@Override
    protected String visitHour(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunction(node, stack, "date_part('hour',", ",", ")", errorHandler);
    }
	
	@Override
    protected String visitMinute(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunction(node, stack, "date_part('minute',", ",", ")", errorHandler);
    }
	
	@Override
	protected String visitMod(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
		ArrayList<String> parameters = processParameters(node, stack, errorHandler);
		int parameterCount = (parameters == null) ? 0 : parameters.size();
		if (parameterCount != 2)
			return null;

		// Index 1 is the dividend and index 0 the divisor, and both are cast to numeric; any count
		// other than two gives null without an error.
		return "MOD(CAST(" + parameters.get(1)
	 		+ " AS numeric), CAST(" + parameters.get(0)
	 		+ " AS numeric))";
	}
	

	@Override
    protected String visitSecond(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		return visitFunction(node, stack, "date_part('second',", ",", ")", errorHandler);
    }
	
	@Override
	protected String visitExp(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
		return visitFunctionWithName(node, stack, "EXP", errorHandler);
	}
	
	@Override
	protected String visitRand(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
		// Postgres RANDOM() returns a double in the range [0, 1).
		return visitFunctionWithName(node, stack, "RANDOM", errorHandler);
	}
	@Override
	protected String visitMid(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler){
		return visitFunctionWithName(node, stack, "SUBSTRING", errorHandler);
	}
	
	@Override
    protected String visitApplyTimeZone(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        // The top stack node is inspected before processParameters consumes it, so a constant
        // string zone name can be quoted directly instead of using its translated SQL form.
        Object timezoneOrDiffNode = stack.peek();
        
        ArrayList<String> parameters = processParameters(node, stack, errorHandler);
        int parameterCount = parameters == null ? 0 : parameters.size();
        if (parameterCount != 2) {
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function ApplyTimeZone"));
            return null;
        }

        String tzName;
        if (timezoneOrDiffNode instanceof DatasetQueryConstantNode && ((DatasetQueryConstantNode) timezoneOrDiffNode).getValue() instanceof String) {
            // quotes are doubled so the name stays a single SQL string literal
            tzName = "'" + ((DatasetQueryConstantNode) timezoneOrDiffNode).getValue().toString().replace("'", "''") + "'";
        } else if (parameters.get(0) != null && parameters.get(0).length() > 0) {
        	// Otherwise any non-empty translated first parameter, such as a field reference, is
        	// used as the zone expression as it stands.
        	tzName = parameters.get(0);
        } else {
            errorHandler.invoke(new ReportPlusError("Only constant string values are supported for function ApplyTimeZone in time zone parameter"));
            return null;
        }


        if(tzName==null) {
            errorHandler.invoke(new ReportPlusError("Was not possible to obtain appropiate time zone"));
            return null;
        }
        
        // The value is first read as a UTC timestamp and then shown in the named zone; for zone
        // 'Europe/Paris' this gives x::timestamp AT TIME ZONE 'UTC' AT TIME ZONE 'Europe/Paris'.
        return parameters.get(1) + "::timestamp AT TIME ZONE 'UTC' AT TIME ZONE " + tzName;
    }
	
	@Override
    protected String visitCurrentTimeZone(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
		 String tzName=null;
       // The zone comes from the _userTimeZone global variable. A missing variable, or a cast
       // result of null, leaves tzName null, and that case is reported as an error.
       if (getGlobalVariables() != null && getGlobalVariables().containsKey("_userTimeZone")) {
            String userTz = Caster.dynamicCast(getGlobalVariables().get("_userTimeZone"), String.class);
           if (userTz!=null){
                // quotes are doubled so the name stays a single SQL string literal
                tzName="'"+userTz.replace("'", "''")+"'";
            } 
        }
		 
		 if(tzName==null) {
	            errorHandler.invoke(new ReportPlusError("Was not possible to obtain current time zone"));
	            return null;
	        }
		return tzName;
    
	}
	
    protected String visitEndOfMonth(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        
        ArrayList<String> parameters= processParameters(node, stack, errorHandler);
        int parameterCount= parameters==null ? 0 : parameters.size();
        if(parameterCount != 1) {
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function EndOfMonth"));
            return null;
        }
     
        // date_trunc moves to the first day of the month, and the interval adds one month minus
        // one day, so any day in February lands on that month's last day, the 28th or 29th.
        return "(date_trunc('month',  "+parameters.get(0)+") + interval '1 month - 1 day')";
    }
	
	@Override
    protected String visitDateDiff(DatasetQueryFunctionNode node, ArrayDeque stack, DataLayerErrorBlock errorHandler) {
        
        // As in visitApplyTimeZone, the top stack node is read before processing, so a constant
        // lapse string can be taken literally rather than as SQL text.
        Object lapseNode = stack.peek();
        
        ArrayList<String> parameters= processParameters(node, stack, errorHandler);
        int parameterCount= parameters==null ? 0 : parameters.size();
        if(parameterCount != 3) {
            errorHandler.invoke(new ReportPlusError("Wrong number of parameters for function DateDiff"));
            return null;
        }
        
        String lapse;
        if (lapseNode instanceof DatasetQueryConstantNode && ((DatasetQueryConstantNode) lapseNode).getValue() instanceof String) {
            lapse = ((DatasetQueryConstantNode) lapseNode).getValue().toString();
       
        } else if (parameters.get(0) != null && parameters.get(0).length() > 0) {
        	lapse = parameters.get(0);
        } else {
            errorHandler.invoke(new ReportPlusError("Only constant string values are supported for function DateDiff in lapse parameter"));
            return null;
        }


        if(lapse==null) {
            errorHandler.invoke(new ReportPlusError("Was not possible to obtain appropiate lapse"));
            return null;
        }
     
        // Lapse codes are matched case-insensitively, and the result is parameters.get(1) minus
        // parameters.get(2). For timestamps 2 days 3 hours apart, D yields 2, DH yields the
        // leftover 3 hours and H yields 2 * 24 + 3 = 51. Only the day and hour fields of the
        // interval are read, so minutes are not counted.
        String lapseUpper = lapse.toUpperCase();
        if(lapseUpper.equals("DH")){
            return "extract (h from ("+parameters.get(1)+"::timestamp - "+parameters.get(2)+"::timestamp))";
        }else if(lapseUpper.equals("D")){
         
            return "extract (d from ("+parameters.get(1)+"::timestamp - "+parameters.get(2)+"::timestamp))";
        }else if(lapseUpper.equals("H")){
     
            return "extract (d from ("+parameters.get(1)+"::timestamp - "+parameters.get(2)+"::timestamp)) * 24"
                 +"+ extract (h from ("+parameters.get(1)+"::timestamp - "+parameters.get(2)+"::timestamp))";
        }
        // Any other lapse code is reported through ExprFunctionNodeDatediff's invalid-lapse error.
        errorHandler.invoke(ExprFunctionNodeDatediff.getInvalidLapseError(lapse));
        return null;
    }
}
