/*
 * Infers a DashboardDataType for an expression tree by visiting its nodes with DFSVisitor and
 * caching each node's type by instance id. When a node's type is inferred, its children's types
 * are read back from that cache, and field names go to the supplied resolver. The root's cached
 * type is returned, or STRING1 when it is null.
 */
package com.lorvotor.reveal.engine;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reveal.core.query.DFSVisitor;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FoundNode;
import com.lorvotor.reveal.core.query.QueryNode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *   Used as a helper to infer the data type for its each expression node in an expression hierarchy.
 *             This will do post order (dfs) traversal and calculate the datatype.
 */
public class DashboardDataTypeInferenceHelper
{
	/**
	 * Shared across calls, so a node typed during an earlier call keeps its cached type and is not
	 * inferred again.
	 */
	private HashMap typeForNode = new HashMap();
	private Func__2<String, DashboardDataType> fieldTypeResolver;

	public DashboardDataTypeInferenceHelper(Func__2<String, DashboardDataType> fieldTypeResolver)
	{
		this.fieldTypeResolver = fieldTypeResolver;
	}

	public DashboardDataType getDashboardDataType(ExpressionNode exprNode)
	{
		DFSVisitor.visit(exprNode, new FoundNode()
		{
			public boolean invoke(ArrayList path, QueryNode tmpNode)
			{
				if (tmpNode instanceof ExpressionNode)
				{
					ExpressionNode tmpExprNode = (ExpressionNode)tmpNode;
					final Object foundType = typeForNode.get(tmpExprNode.getInstanceId());
					// The containsKey test keeps a node whose stored type is null from being
					// inferred a second time.
					if (NativeNullableUtility.isNull(foundType) && !typeForNode.containsKey(tmpExprNode.getInstanceId()))
					{
						DashboardDataType dataType = tmpExprNode.inferType(new Func__2<ExpressionNode, DashboardDataType>()
							{
								public DashboardDataType invoke(final ExpressionNode childNode)
								{
									// A child with no cached entry yields a null type here.
									return (DashboardDataType) NativeNullableUtility.unwrapNull(typeForNode.get(childNode.getInstanceId()));
								}


							}
						, fieldTypeResolver);
						typeForNode.put(((ExpressionNode)tmpNode).getInstanceId(), NativeNullableUtility.wrapEnum(dataType));
					}
				}
				return true;
			}


		}
		, true);
		Object typeOrNull = typeForNode.get(exprNode.getInstanceId());
		// A null or missing root type falls back to STRING1.
		return NativeNullableUtility.isNull(typeOrNull) ? DashboardDataType.STRING1 : (DashboardDataType) NativeNullableUtility.unwrapNull(typeOrNull);
	}
}
