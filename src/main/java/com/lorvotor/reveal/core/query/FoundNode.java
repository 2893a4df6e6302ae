package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

/**
 * Callback of DFSVisitor for each node visited, with the path of its parents. Returning false
 * stops the visit.
 */
public interface FoundNode {
	boolean invoke(ArrayList parentPath, QueryNode node);
}
