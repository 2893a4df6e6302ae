/*
 * Implements a binary operator node for a postfix expression run over a stack: both evaluation
 * methods pop the right operand first, then the left, and push one result back. evaluateResultType
 * infers a DashboardDataType from the operand types. evaluate computes the value, routing to
 * concatenation for "&", to date or time arithmetic when a Calendar or TimeValue is present, and
 * to double arithmetic otherwise. Dates and times are reduced to seconds since a reference time,
 * combined by evaluateNumberOperation, then converted back or scaled into days or milliseconds.
 * evaluateDatasetQueryNode appends an equivalent query node instead.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TimeValue;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryBinaryOperationNode;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;

public class ExprBinaryOperationNode extends ExprNode{



    /**
     * Operator symbol; only "&", "+", "-", "*", "/" and "^" have behaviour, and any other value
     * yields NaN on the numeric path. The setter returns the value it stores.
     */
    private String _operation;
    public String setOperation(String value) {
        _operation = value;
        return value;    
    }



    public String getOperation() {
        return _operation;    
    }



    
    public void evaluateResultType(ExprEvaluationContext context , ArrayDeque stack ){
        // The first pop is the right operand and the second the left, which is why the helpers
        // below receive (type2, type1) in left-to-right order.
        Object item1 = NativeDataLayerUtility.unwrapNull(stack.pop());
        Object item2 = NativeDataLayerUtility.unwrapNull(stack.pop());
        // A null operand type makes the result type null; a wrapped null is still pushed so the
        // stack gains exactly one entry for this operator.
        if(item1 == null ||  item2 == null) 
        {
            stack.push(NativeDataLayerUtility.wrapNull(null));
            return ;
        }
        
        // binary operations between Doubles are handled in the last else.
        if(getOperation().equals("&")) //string concatenation
        {
            // Concatenation is typed as a string whatever the operand types are.
            stack.push(DashboardDataType.STRING1);
        }
        else
        {
            DashboardDataType type1 =  (DashboardDataType)  item1;
            DashboardDataType type2 = (DashboardDataType) item2;
            
            // prepare type of result
            if(isDateOrDateTime(type1) || isDateOrDateTime(type2))
            {
                // Any date or datetime operand takes this branch before the time check, so a date
                // combined with a time is typed by the date rules.
                stack.push( evaluateDateOperationType(type2, type1) );
            }
            else if (type1 == DashboardDataType.TIME || type2 == DashboardDataType.TIME)
            {
                stack.push( evaluateTimeOperationType(type2, type1));
            }
            else //doubles or ints
            {
                stack.push( DashboardDataType.NUMBER );
            }
        }

    }






    /**
     * Unlike the type pass, operands are popped without unwrapping nulls, and only the
     * concatenation branch unwraps them; a Calendar outranks a TimeValue when both appear.
     */
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack)    {
        Object item1 = stack.pop();
        Object item2 = stack.pop();

        if (getOperation().equals("&")) {
            //string concatenation
            stack.push(EngineUtility.objectToString(NativeDataLayerUtility.unwrapNull(item2)) + EngineUtility.objectToString(NativeDataLayerUtility.unwrapNull(item1)));
        }
        else {
            if ((item1 instanceof Calendar) || (item2 instanceof Calendar)) {
                stack.push(evaluateDateOperation(item2, item1));
            }
            else if ((item1 instanceof TimeValue) || (item2 instanceof TimeValue)) {
                stack.push(evaluateTimeOperation(item2, item1));
            }
            else {
                stack.push(evaluateNumberOperation(item2, item1));
            }
        }
    }





    /**
     * Appends a query node carrying only the operator, in the same postfix position, and reports
     * success unconditionally.
     */
    public boolean evaluateDatasetQueryNode(ExprEvaluationContext context, ArrayList nodes){
        nodes.add(new DatasetQueryBinaryOperationNode(getOperation() ));
        return true;
    }
    public String getNodeDescription(){
        return getOperation() + " operator";
    }


    private Object evaluateNumberOperation(Object item1, Object item2) {
        if (getOperation().equals("+")) {
            return NativeDataLayerUtility.wrapDouble(NativeDataLayerUtility.toDouble(item1) + NativeDataLayerUtility.toDouble(item2));
        }
        else if (getOperation().equals("-")) {
            return NativeDataLayerUtility.wrapDouble(NativeDataLayerUtility.toDouble(item1) - NativeDataLayerUtility.toDouble(item2));
        }
        else if (getOperation().equals("*")) {
            return NativeDataLayerUtility.wrapDouble(NativeDataLayerUtility.toDouble(item1) * NativeDataLayerUtility.toDouble(item2));
        }
        else if (getOperation().equals("/")) {
            return NativeDataLayerUtility.wrapDouble(NativeDataLayerUtility.toDouble(item1) / NativeDataLayerUtility.toDouble(item2));
        }
        else if (getOperation().equals("^")) {
            return NativeDataLayerUtility.wrapDouble(Math.pow(NativeDataLayerUtility.toDouble(item1) , NativeDataLayerUtility.toDouble(item2)));
        }
        else {
            //unsupported operation
            return NativeDataLayerUtility.wrapDouble(Double.NaN);
        }
    }   
    
    /**
     * 86,400 seconds, converting between the seconds used for arithmetic and day counts.
     */
    private final static int DayInSeconds = 24 * 3600;


    /**
     * item1 is the left and item2 the right operand; each branch reduces both to seconds or to
     * strings before calling evaluateNumberOperation.
     */
    private Object evaluateDateOperation(Object item1, Object item2) {
        double resultInSeconds;
        if ((item1 instanceof TimeValue) && (item2 instanceof Calendar)) {
            //time and datetime: result in days
            double seconds1, seconds2;
            seconds1 = NativeExprUtility.getSecondsSinceReferenceTime(NativeDataLayerUtility.dateTimeFromTime((TimeValue) item1));
            seconds2 = NativeExprUtility.getSecondsSinceReferenceTime((Calendar) item2);
            Object result = evaluateNumberOperation(seconds1, seconds2);
            return NativeDataLayerUtility.wrapDouble(NativeDataLayerUtility.toDouble(result) / DayInSeconds);
        }
        else if ((item1 instanceof Calendar) && (item2 instanceof Calendar)) {
            //datetime and datetime: result in days
            double seconds1, seconds2;
            seconds1 = NativeExprUtility.getSecondsSinceReferenceTime((Calendar) item1);
            seconds2 = NativeExprUtility.getSecondsSinceReferenceTime((Calendar) item2);
            Object result = evaluateNumberOperation(seconds1, seconds2);
            // The difference in seconds is expressed in days, e.g. two datetimes 36 hours apart
            // subtracted give 129,600 / 86,400 = 1.5.
            return NativeDataLayerUtility.wrapDouble(NativeDataLayerUtility.toDouble(result) / DayInSeconds);
        }
        else if ((item1 instanceof String) || (item2 instanceof String)) {
            //datetime and string: the datetime is converted to string
            String str1, str2;
            if (item1 instanceof Calendar) {
                str1 = EngineUtility.objectToString((Calendar) item1);
                str2 = (String) item2;
            }
            else {
                str1 = (String) item1;
                str2 = EngineUtility.objectToString((Calendar) item2);
            }
            return evaluateNumberOperation(str1, str2);
        }
        else //number operations
        {
            // For + and -, a plain number counts as days and is scaled to seconds, so a date plus
            // 2 moves 172,800 seconds later; for *, / and ^ the number is used as is.
            boolean shouldMultiply = getOperation().equals("+") || getOperation().equals("-");
            double seconds1, seconds2;
            if (item1 instanceof Calendar)
                seconds1 = NativeExprUtility.getSecondsSinceReferenceTime((Calendar) item1);
            else
            {
                seconds1 = NativeDataLayerUtility.toDouble(item1);
                if (shouldMultiply)
                    seconds1 = seconds1 * DayInSeconds;
            }
            if (item2 instanceof Calendar)
                seconds2 = NativeExprUtility.getSecondsSinceReferenceTime((Calendar) item2);
            else
            {
                seconds2 = NativeDataLayerUtility.toDouble(item2);
                if (shouldMultiply)
                    seconds2 = seconds2 * DayInSeconds;
            }

            resultInSeconds = NativeDataLayerUtility.toDouble(evaluateNumberOperation( seconds1, seconds2 ));
            // NaN, as from an unsupported operator, becomes a null result; any other outcome is
            // read back as a date.
            if (Double.isNaN(resultInSeconds))
                return NativeDataLayerUtility.wrapNull(null);
            else
                return NativeExprUtility.getDateFromSecondsSinceReferenceTime(NativeDataLayerUtility.toDouble(resultInSeconds)); //+results will always be datetime
        }
    }


    /**
     * type1 is the left and type2 the right operand; date with date is typed as a number (a day
     * count), any other mix as a datetime.
     */
    private DashboardDataType evaluateDateOperationType(DashboardDataType type1, DashboardDataType type2) {
        if (isDateOrDateTime(type1) && isDateOrDateTime(type2)) {
            return DashboardDataType.NUMBER; //subtraction, return decimal value
        }
        else
            return DashboardDataType.DATE_TIME;
    }


    /**
     * item1 is the left and item2 the right operand; times are anchored to a datetime with
     * dateTimeFromTime before being read as seconds.
     */
    private Object evaluateTimeOperation(Object item1, Object item2) {
        if ((item1 instanceof TimeValue) && (item2 instanceof TimeValue)) {
            //time and time: result converted to milliseconds
            double seconds1, seconds2;
            seconds1 = NativeExprUtility.getSecondsSinceReferenceTime(NativeDataLayerUtility.dateTimeFromTime((TimeValue) item1));
            seconds2 = NativeExprUtility.getSecondsSinceReferenceTime(NativeDataLayerUtility.dateTimeFromTime((TimeValue) item2));
            Object result = evaluateNumberOperation(seconds1, seconds2);
            // Two times give a millisecond count, e.g. 10:00 minus 09:30 is 1,800 seconds, pushed
            // as 1,800,000.
            return NativeDataLayerUtility.wrapDouble( NativeDataLayerUtility.toDouble(result) * 1000);
        }
        else //number operations
        {
            // For + and -, a plain number counts as milliseconds and is turned into seconds, so a
            // time plus 60,000 moves one minute later; both variables hold seconds once converted.
            boolean shouldDivide = getOperation().equals("+") || getOperation().equals("-");
            double milliseconds1, milliseconds2;
            if (item1 instanceof TimeValue)
                milliseconds1 = NativeExprUtility.getSecondsSinceReferenceTime(NativeDataLayerUtility.dateTimeFromTime((TimeValue) item1));
            else
            {
                milliseconds1 = NativeDataLayerUtility.toDouble(item1);
                if (shouldDivide)
                    milliseconds1 = milliseconds1 / 1000;
            }
            if (item2 instanceof TimeValue)
                milliseconds2 = NativeExprUtility.getSecondsSinceReferenceTime(NativeDataLayerUtility.dateTimeFromTime((TimeValue) item2));
            else
            {
                milliseconds2 = NativeDataLayerUtility.toDouble(item2);
                if (shouldDivide)
                    milliseconds2 = milliseconds2 / 1000;
            }

            Object result = evaluateNumberOperation(milliseconds1, milliseconds2 );
            // A null or NaN outcome becomes a null result; otherwise the seconds become a datetime
            // and then a TimeValue through timeFromDateTime.
            if (NativeDataLayerUtility.isNull(result) || (result instanceof Double && Double.isNaN(((Double) result).doubleValue())))
                return NativeDataLayerUtility.wrapNull(null);
            else
                return NativeDataLayerUtility.timeFromDateTime(NativeExprUtility.getDateFromSecondsSinceReferenceTime(NativeDataLayerUtility.toDouble(result)));
        }
    }


    /**
     * Two times give a number (the millisecond count from evaluateTimeOperation); a time mixed
     * with a number stays a time.
     */
    private DashboardDataType evaluateTimeOperationType(DashboardDataType type1, DashboardDataType type2) {
        if (type1 == DashboardDataType.TIME && type2 == DashboardDataType.TIME)
            return DashboardDataType.NUMBER; //subtraction, return decimal value
        else
            return DashboardDataType.TIME;
    }

}
