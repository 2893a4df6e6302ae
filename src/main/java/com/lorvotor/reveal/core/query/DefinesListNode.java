/*
 * Node wrapping an ordered list of DefineNode entries. General replacement through
 * queryNodeByReplacing and queryNodeByReplacingDefines is refused with an exception. The only
 * rewrite offered is defineNodeListByReplacingDefineNode, which returns a plain list rather than a
 * new node.
 */
package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

public class DefinesListNode extends QueryNode {


    
	//region [field] list

    private ArrayList<DefineNode> _list;
	private ArrayList<DefineNode> setList(ArrayList<DefineNode> value) {
		_list = value;
		return value;
	}

	public ArrayList<DefineNode> getList() {
		return _list;
	}

	//endregion
	
	//region [constructor] DefinesListNode(ArrayList<DefineNode> list)

	public DefinesListNode(ArrayList<DefineNode> list) {
	    super();
		setList(list);
	}
	
	//endregion

	//region [protected method] queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
		throw new RuntimeException("Unsupported");
	}

	//endregion

	//region [public method] defineNodeListByReplacingDefineNode(int oldDefineNodeIndex, DefineNode newDefineNode)

	public ArrayList<DefineNode> defineNodeListByReplacingDefineNode(int oldDefineNodeIndex, DefineNode newDefineNode) {
	    ArrayList<DefineNode> newList = new ArrayList<DefineNode>();
	    // Entries before the index are copied and the entry at the index becomes newDefineNode.
	    // Each later entry is rewritten against the old list and the partly built new list, so
	    // references to an earlier define follow its replacement. Example: [A, B, C] with index 1
	    // gives [A, B'], then C is rewritten so that a reference to B (old index 1) points to B'.
	    // An index outside 0..size-1 never adds newDefineNode.
	    for (int i = 0; i < getList().size(); i++) {
	        if (i < oldDefineNodeIndex) {
	            newList.add(getList().get(i));
			}
			else if (i == oldDefineNodeIndex){
	            newList.add(newDefineNode);
			}
			else {
	            DefineNode defineNodeI = getList().get(i);
	            DefineNode defineNodeIReplacement = (DefineNode)defineNodeI.queryNodeByReplacingDefines(getList(), newList);
	            newList.add(defineNodeIReplacement);
			}
		}

	    return newList;
	}

	//endregion

	//region [public method] queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)

    @Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
        throw new RuntimeException("Unexpected invocation to create node using defines in DefineListNode");
    }

	//endregion
}
