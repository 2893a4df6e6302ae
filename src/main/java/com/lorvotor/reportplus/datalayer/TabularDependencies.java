/*
 * Groups three lists (simple fields, calculated fields and measures) as public mutable fields. The
 * constructor stores the given list references, so later changes to those lists show up here.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.MeasureColumnSpec;

import java.util.ArrayList;

public class TabularDependencies {
    public ArrayList<Field> simpleFields;
    public ArrayList<Field> calculatedFields;
    public ArrayList<MeasureColumnSpec> measures;

    public TabularDependencies(ArrayList<Field> simpleFields, ArrayList<Field> calculatedFields, ArrayList<MeasureColumnSpec> measures) {
        this.simpleFields = simpleFields;
        this.calculatedFields = calculatedFields;
        this.measures = measures;
    }
}
