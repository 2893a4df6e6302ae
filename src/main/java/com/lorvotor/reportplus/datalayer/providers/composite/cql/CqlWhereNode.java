/*
 * Keeps a list of table attribute nodes under the is-null conditions name. Evaluate leaves the
 * shared stack untouched, and clone copies each attribute node deeply.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class CqlWhereNode extends CqlNode {
    private ArrayList _isNullConditionsAttributes;

    public ArrayList setIsNullConditionsAttributes(ArrayList value) {
        this._isNullConditionsAttributes = value;
        return value;
    }

    public ArrayList getIsNullConditionsAttributes() {
        return this._isNullConditionsAttributes;
    }

    /**
     * Starting with an empty list keeps the getter and clone from meeting null.
     */
    public CqlWhereNode() {
        setIsNullConditionsAttributes(new ArrayList<CqlTableAttributeNode>());
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {

    }

    @Override
    public CqlWhereNode clone() {
        CqlWhereNode clon = new CqlWhereNode();
        // The new list replaces the one the constructor made, so the clone shares no list or
        // attribute node with the original.
        clon.setIsNullConditionsAttributes(new ArrayList<CqlTableAttributeNode>());
        for (int i = 0; i < getIsNullConditionsAttributes().size(); i++) {
            CqlTableAttributeNode attr = (CqlTableAttributeNode) getIsNullConditionsAttributes().get(i);
            clon.getIsNullConditionsAttributes().add(attr.clone());
        }

        return clon;
    }
}
