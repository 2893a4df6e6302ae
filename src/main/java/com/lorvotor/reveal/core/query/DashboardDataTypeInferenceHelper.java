/*
 * Infers the dashboard data type of an expression tree from the bottom up. getDashboardDataType
 * walks the tree with DFSVisitor in post-order, so each child the visitor reaches is handled
 * before its parent. Each expression node's type comes from its own inferType, which reads child
 * types already stored in typeForNode and resolves field names through the resolver given at
 * construction. The map belongs to the instance, so later calls on the same helper reuse earlier
 * results.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DashboardDataTypeInferenceHelper
{
    /**
     * Inferred types keyed by ExpressionNode instance id, stored through
     * NativeNullableUtility.wrapEnum. It is never cleared, so it grows with every distinct node
     * this helper sees.
     */
    private HashMap typeForNode = new HashMap();

    private Func__2<String, DashboardDataType> fieldTypeResolver;

    public DashboardDataTypeInferenceHelper(Func__2<String, DashboardDataType> fieldTypeResolver)
    {
        this.fieldTypeResolver = fieldTypeResolver;
    }

    public DashboardDataTypeInferenceHelper(final ArrayList<Field> allFields)
    {
        // Looks up a field name in allFields, in the form produced by
        // FieldReferenceNode.getFullFieldName (for example "alias.field" when an alias is set). An
        // unknown name throws, which aborts getDashboardDataType.
        this.fieldTypeResolver = new Func__2<String, DashboardDataType>() {
            public DashboardDataType invoke(String name) {
                Field f = DashboardModelUtils.getField(allFields, name);
                if (f == null) {
                    throw new RuntimeException("Field not found " + name);
                }

                return f.getFieldType();
            }
        };
    }

    /**
     * Returns the inferred data type for the {@link ExpressionNode} node
     * using the callback provided in the constructor to determine the node type of any referenced fields
     */
    public DashboardDataType getDashboardDataType(ExpressionNode exprNode)
    {
        DFSVisitor.visit(exprNode, new FoundNode() {
            public boolean invoke(ArrayList path, QueryNode tmpNode) {
                if (tmpNode instanceof ExpressionNode) {
                    ExpressionNode tmpExprNode = (ExpressionNode) tmpNode;

                    Object foundType = typeForNode.get(tmpExprNode.getInstanceId());
                    // Each node is inferred only once, when its key is still absent. Because the
                    // walk is post-order, children reached by the visitor already have entries by
                    // the time the child-type lookup below reads them.
                    if (NativeNullableUtility.isNull(foundType) && !typeForNode.containsKey(tmpExprNode.getInstanceId())) {
                        DashboardDataType dataType = tmpExprNode.inferType(new Func__2<ExpressionNode, DashboardDataType>() {
                            public DashboardDataType invoke(ExpressionNode childNode) {
                                return (DashboardDataType) NativeNullableUtility.unwrapNull(typeForNode.get(childNode.getInstanceId()));
                            }
                        }, fieldTypeResolver);
                        typeForNode.put(((ExpressionNode) tmpNode).getInstanceId(), NativeNullableUtility.wrapEnum(dataType));
                    }
                }

                // Always continue the traversal
                return true;
            }
        }, true);

        // Falls back to STRING1 when the stored type of the root counts as null.
        Object typeOrNull = typeForNode.get(exprNode.getInstanceId());
        return NativeNullableUtility.isNull(typeOrNull) ? DashboardDataType.STRING1 : (DashboardDataType) NativeNullableUtility.unwrapNull(typeOrNull);
    }
}
