/*
 * Filter rule that pairs a DashboardStringRuleType with a text value, with copy and JSON-map
 * constructors and a toJson that writes the pair back. The rule type is read through
 * DashboardEnumDeserialization and written through DashboardEnumSerialization, so the enum
 * survives a round trip.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class XmlaStringFilterRule extends XmlaFilterRule  implements IDashboardModelObject {

    /**
     * Starts as __DEFAULT, but every constructor here replaces it: the no-argument one with NONE,
     * and the others with the copied or loaded value.
     */
    private DashboardStringRuleType _ruleType = DashboardStringRuleType.__DEFAULT;

    public DashboardStringRuleType setRuleType( DashboardStringRuleType value ) {
        _ruleType = value;
        return value;
    }

    /**
    Rule type.
    *@category Properties
    */
    public DashboardStringRuleType getRuleType() {
        return _ruleType;
    }

    private String _value;

    public String setValue( String value ) {
        _value = value;
        return value;
    }

    /**
    Rule value.
    *@category Properties
    */
    public String getValue() {
        return _value;
    }


    /**
    *Property
    * @skip
    */
    public XmlaStringFilterRule(){

        super();


        setRuleType(DashboardStringRuleType.NONE);
    }

    /**
    *Property
    * @skip
    */
    public XmlaStringFilterRule( XmlaStringFilterRule other ) {

        super(other);

        setRuleType(other.getRuleType());
        setValue(other.getValue());
    }

    public XmlaStringFilterRule( HashMap json ) {

        super(json);

        setRuleType(DashboardEnumDeserialization.readStringRuleType(JsonUtility.loadString( json ,  "RuleType" )));
        setValue(JsonUtility.loadString( json , "Value" ));
    }

    public Object clone(){
        return new XmlaStringFilterRule(this);
    }


    public HashMap toJson() {

        HashMap json = new HashMap();

        // The map is built from scratch with no base toJson call, so it holds only the class-name
        // tag plus RuleType and Value.
        JsonUtility.saveObject( json , "_type" , JsonUtility.getClassTypeName( this ) );

        JsonUtility.saveObject( json , "RuleType" , DashboardEnumSerialization.writeStringRuleType( getRuleType() ));
        JsonUtility.saveObject( json , "Value" , getValue() );

        return json;
    }


}
