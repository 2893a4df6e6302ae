/*
 * Holds the join statements of a query's FROM part in a raw list, whose entries are cast to
 * JoinStatementNode wherever they are read. Rewrites return new FromNode objects built on copied
 * lists and leave the receiver's list untouched.
 */
package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

public class FromNode extends QueryNode {
    //region [public static field] MAIN_TABLE_ALIAS

    public static String MAIN_TABLE_ALIAS = "MainTable";

    //endregion
	
	//region [field] joinStatements

	private ArrayList _joinStatements;
	private ArrayList setJoinStatements(ArrayList value) {
		_joinStatements = value;
		return value;
	}

	public ArrayList getJoinStatements() {
		return _joinStatements;
	}
	
	//endregion

	//region [constructor] FromNode()

	public FromNode() {

		this(new ArrayList());
	}
	
	//endregion
	
	//region [constructor] FromNode(ArrayList joinStatements)

	public FromNode(ArrayList joinStatements) {
	    super();
	    // The list is stored as given, not copied.
	    setJoinStatements(joinStatements);
	}
	
	//endregion

	//region [protected method] queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)

    @Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
	    for (int i = 0; i < getJoinStatements().size(); i++) {
			JoinStatementNode joinStatement = (JoinStatementNode)getJoinStatements().get(i);

			// Joins are matched by reference, and only the first occurrence is replaced. Removing
			// and then inserting at i keeps every other join in its position.
			if (joinStatement == oldNode) {
				ArrayList newJoinStatements = new ArrayList();
				newJoinStatements.addAll(getJoinStatements());
				newJoinStatements.remove(i);
				newJoinStatements.add(i, (JoinStatementNode)newNode);

				return new FromNode(newJoinStatements);
			}
        }

		// Reached when oldNode is not one of the join statements, including when the list is
		// empty.
		throw new RuntimeException("Invalid replacement element");
	}

	//endregion

	//region [public method] queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)

    @Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
	    boolean changed = false;

	    ArrayList newJoinStatements = new ArrayList();
	    for (int i = 0; i < getJoinStatements().size(); i++) {
			JoinStatementNode joinStatement = (JoinStatementNode)getJoinStatements().get(i);
			JoinStatementNode newJoinStatement = (JoinStatementNode)joinStatement.queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
			newJoinStatements.add(newJoinStatement);
			if (newJoinStatement != joinStatement) changed = true;
        }
	    // Changes are detected by reference. When no join was rewritten, including when the list
	    // is empty, the same instance is returned.
	    return (changed ? new FromNode(newJoinStatements) : this);
	}

	//endregion
}
