package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 * The interface describes a node in a JSON tree. A node can have zero to many children.
 */
public interface IJSONTreeNode {

	/**
	 * One node serialized as a map.
	 */
	HashMap toJson();
}
