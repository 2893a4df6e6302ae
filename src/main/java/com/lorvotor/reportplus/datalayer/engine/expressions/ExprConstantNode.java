/*
 * Represents a literal operand that both passes push onto the stack unchanged, keeping a value and
 * a separate string form; the value decides whether the type pass reports NUMBER or STRING1.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class ExprConstantNode extends ExprNode{



    private String _stringValue;
    public String setStringValue(String value) {
        _stringValue = value;
        return value;    
    }



    public String getStringValue() {
        return _stringValue;    
    }



    private Object _value;



    public Object setValue(Object value) {
        _value = value;
        return value;    
    }



    public Object getValue() {
        return _value;    
    }



    
    /**
     * Anything isNumber rejects, text or otherwise, is typed STRING1.
     */
    public void evaluateResultType(ExprEvaluationContext context , ArrayDeque stack ){
        //determine value type
        if (NativeDataLayerUtility.isNumber(getValue()))
            stack.push(DashboardDataType.NUMBER);
        else
            stack.push(DashboardDataType.STRING1);
    }



    public void evaluate(ExprEvaluationContext context , ArrayDeque stack){            
        stack.push(getValue());
    }




    public String getNodeDescription(){
        return "constant: " + getValue();
    }


    /**
     * Both the string form and the value go into the query node, and success is reported
     * unconditionally.
     */
    public boolean evaluateDatasetQueryNode(ExprEvaluationContext context, ArrayList nodes){
        nodes.add(new DatasetQueryConstantNode(getStringValue(), getValue()));
        return true;
    }
}
