package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

/**
 * Base for typed expressions. Each instance carries a generated id, which
 * DashboardDataTypeInferenceHelper uses as its cache key.
 */
public abstract class ExpressionNode extends QueryNode {
    
	//region [field] instanceId

    private String _instanceId;
	private String setInstanceId(String value) {
		_instanceId = value;
		return value;
	}

	public String getInstanceId() {
		return _instanceId;
	}
	
	//endregion

	//region [constructor] ExpressionNode

	public ExpressionNode() {
	    super();

		// Every new node, including copies made by replacement, gets a fresh id. Cached types
		// therefore never carry over to the copy.
		setInstanceId(NativeStringUtility.generateUID());
	}

    //endregion
	
	//region [public static method] ArrayList<ExpressionNode> nodeList(ExpressionNode n1)

	public static ArrayList<ExpressionNode> nodeList(ExpressionNode n1) {
		ArrayList<ExpressionNode> list = new ArrayList<ExpressionNode>();
		list.add(n1);
		return list;
	}

    //endregion
	
	//region [public static method] ArrayList<ExpressionNode> nodeList(ExpressionNode n1, ExpressionNode n2)

	public static ArrayList<ExpressionNode> nodeList(ExpressionNode n1, ExpressionNode n2) {
		ArrayList<ExpressionNode> list = new ArrayList<ExpressionNode>();
		list.add(n1);
		list.add(n2);
		return list;
	}

	//endregion
	
	//region [public static method] ArrayList<ExpressionNode> nodeList(ExpressionNode n1, ExpressionNode n2, ExpressionNode n3)

	public static ArrayList<ExpressionNode> nodeList(ExpressionNode n1, ExpressionNode n2, ExpressionNode n3) {
		ArrayList<ExpressionNode> list = new ArrayList<ExpressionNode>();
		list.add(n1);
		list.add(n2);
		list.add(n3);
		return list;
	}

	// endregion
	
	//region [public method] hasAggregateFunction

 	class AggregateFlag {
		public boolean found;
	}

	public boolean hasAggregateFunction() {
		final AggregateFlag flag = new AggregateFlag();
		flag.found = false;

		DFSVisitor.visit(this, new FoundNode() { public boolean invoke(ArrayList parentPath, QueryNode node) {
			if (node instanceof FunctionNode && ((FunctionNode)node).getIsAggregateFunction()) {
				flag.found = true;
				// Returning false stops the walk at the first aggregate function found.
				return false;
			}

			return true;
		}});

		return flag.found;
	}

	//endregion

	//region [public method] DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)

	public abstract DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver);
	
	//endregion
}
