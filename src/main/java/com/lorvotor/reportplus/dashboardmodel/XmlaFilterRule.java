/*
 * Abstract base for XMLA filter rules that holds no state, so its three constructors do nothing
 * beyond giving subclasses something to chain to.
 */
package com.lorvotor.reportplus.dashboardmodel;

import java.util.HashMap;

public abstract class XmlaFilterRule implements IJSONSerializable {
    protected XmlaFilterRule() {
    }

    protected XmlaFilterRule(XmlaFilterRule other) {
    }

    protected XmlaFilterRule(HashMap json) {
    }

    public abstract HashMap toJson();

    /**
     * Chooses XmlaNumberFilterRule or XmlaStringFilterRule from the "_type" key and returns null
     * for a missing or unknown type.
     */
    @SuppressWarnings("unchecked")
    public static XmlaFilterRule fromJson(HashMap json) {
        String instanceType = json.containsKey("_type") ? (String) json.get("_type") : null;
        if (instanceType == null) {
            return null;
        }
        if (instanceType.equals("XmlaNumberFilterRuleType")) {
            return new XmlaNumberFilterRule(json);
        }

        if (instanceType.equals("XmlaStringFilterRuleType")) {
            return new XmlaStringFilterRule(json);
        }

        return null;
    }
}
