package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

/**
 * Points at a DefineNode object. It is rebound by position when a define list is rebuilt.
 */
public class DefineReferenceNode extends ExpressionNode {


    
	//region [field] referencedDefine

    private DefineNode _referencedDefine;
	private DefineNode setReferencedDefine(DefineNode value) {
		_referencedDefine = value;
		return value;
	}

	public DefineNode getReferencedDefine() {
		return _referencedDefine;
	}

	//endregion
	
	//region [constructor] DefineReferenceNode(DefineNode referencedDefine)

	public DefineReferenceNode(DefineNode referencedDefine) {
	    super();
		setReferencedDefine(referencedDefine);
	}
	
	//endregion

	//region [protected method] queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
		// The referenced define is not a replaceable child of this node.
		throw new RuntimeException("Unsupported");
	}

	//endregion

	//region [public method] queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)

	@Override
	public QueryNode  queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
		// Rebinding is by position. The define at the same index in newDefinesList replaces the
		// old one, and references to defines not in oldDefinesList are kept.
		int index = oldDefinesList.indexOf(getReferencedDefine());
		if (index >= 0) {
			return new DefineReferenceNode(newDefinesList.get(index));
		}
	    return this;
	}

	//endregion

	//region [public method] inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)

	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver) {
		// Takes the define's expression type directly rather than through
		// resolveChildExpressionType.
		return getReferencedDefine().getExpression().inferType(resolveChildExpressionType, columnTypeResolver);
	}

	//endregion
}
