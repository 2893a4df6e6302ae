/*
 * Splits join-condition field references, written as [Field] for the main table or Alias.[Field]
 * for a named table, into table alias and attribute, and collects calculated fields used as join
 * keys.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.AdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.JoinCondition;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;

import java.util.ArrayList;

public class DataBlendingModelUtils {
    public static String tableAliasFromJoinConditionField(String joinConditionField, String defaultAlias) {
        // Example: [Region] gives defaultAlias; Orders.[Id] gives Orders, the text before the
        // first dot.
        if (hasJoinConditionFieldImplicitMainTable(joinConditionField)) {
            return defaultAlias;
        }

        return NativeStringUtility.substring(joinConditionField, 0, NativeStringUtility.indexOf(joinConditionField, "."));
    }

    public static String removeBrackets(String fieldName) {
        return fieldName.replace("[", "").replace("]", "");
    }

    public static String attributeFromJoinConditionField(String joinConditionField) {
        String bracketedAttribute;
        if (hasJoinConditionFieldImplicitMainTable(joinConditionField)) {
            bracketedAttribute = joinConditionField;
        } else {
            int dotPosition = NativeStringUtility.indexOf(joinConditionField, ".");
            // Start is just past the dot and the third argument is the count of remaining
            // characters: Orders.[CustomerId] has its dot at 6 and length 19, so 12 characters
            // from 7 give [CustomerId], then CustomerId.
            bracketedAttribute = NativeStringUtility.substring(joinConditionField, dotPosition + 1, joinConditionField.length() - dotPosition - 1);
        }
        return removeBrackets(bracketedAttribute);
    }

    public static boolean hasJoinConditionFieldImplicitMainTable(String joinConditionField) {
        return joinConditionField.startsWith("[");
    }

    public static String attributeFromFieldName(String fieldName) {
        return CPStringUtility.substring(fieldName, NativeStringUtility.indexOf(fieldName, ".")+1);
    }

    /**
     * Looks up each left join field by bracket-free name among the spec's fields and keeps
     * calculated ones; a field used in several conditions is added once per condition.
     */
    public static ArrayList<Field> collectJoinCalculatedFields(TabularDataSpec tds) {
        ArrayList<Field> joinCalculatedFields = new ArrayList<Field>();
        for (AdditionalTable adT : tds.getAdditionalTables()) {
            for (JoinCondition jc : adT.getJoinConditions()) {
                String fieldName = removeBrackets(jc.getLeftFieldName());
                Field field = DashboardModelUtils.getField(tds.getFields(), fieldName);
                if (field.getIsCalculated()) {
                    joinCalculatedFields.add(field);
                }
            }
        }
        return joinCalculatedFields;
    }
}
