/*
 * Stores named nodes and directed edges, then orders the nodes so each follows the nodes its edges
 * point to, and detects cycles. Nodes sit in an insertion-ordered list and edges in a map from
 * source to a list of targets. Because addNode and addEdge are independent, an edge may name a
 * node that was never added. analyzeDependencies reads both structures through a working copy of
 * the edge lists.
 */
package com.lorvotor.reportplus.datalayer.engine.util;

import java.util.ArrayList;
import java.util.HashMap;

public class DirectedGraph {

	public DirectedGraph() {
		nodes = new ArrayList<String>();
		edges = new HashMap();
	}

	private ArrayList<String> nodes;

	public void addNode(String node) {
		nodes.add(node);
	}

	private HashMap edges;

	public void addEdge(String from, String to) {
		// Creates the target list on a source's first edge; a repeated edge is kept as a duplicate
		// entry.
		ArrayList<String> connectedNodes = edges.containsKey(from) ? (ArrayList<String>) edges.get(from) : null;
		if (connectedNodes == null) {
			connectedNodes = new ArrayList<String>();
			edges.put(from, connectedNodes);
		}
		connectedNodes.add(to);
	}

	public ArrayList<String> getDirectlyConnectedNodes(String node) {
		// Returns the stored list itself, or null when the node has no outgoing edges, so a caller
		// that changes the list changes the graph.
		return edges.containsKey(node) ? (ArrayList<String>) edges.get(node) : null;
	}

	// Orders nodes so that each comes after its dependencies; returns false when a cycle remains,
	// leaving the unresolved nodes in outputNodesInCycles.
	public boolean analyzeDependencies(ArrayList<String> outputSortedNodes, ArrayList<String> outputNodesInCycles) {
		ArrayList<String> sortedNodes = outputSortedNodes;
		ArrayList<String> unresolvedNodes = outputNodesInCycles;

		// Every node starts in the caller's cycle list and is removed once it resolves; neither
		// output is cleared first, so callers pass empty lists.
		for (String node : nodes) {
			unresolvedNodes.add(node);
		}

		// Working copy: removing resolved nodes from these lists leaves the graph's own edges
		// untouched.
		HashMap dependencies = new HashMap();

		for (String node : nodes) {
			ArrayList<String> connectedNodes = getDirectlyConnectedNodes(node);
			if (connectedNodes == null) {
				continue;
			}

			ArrayList<String> nodeDependencies = new ArrayList<String>();
			for (String n : connectedNodes) {
				nodeDependencies.add(n);
			}
			dependencies.put(node, nodeDependencies);
		}

		// Example: nodes A and B with edge A→B. The first pass resolves B, which has no targets,
		// and strips B from A's list; the second pass resolves A, so the sorted list is B, A. A
		// target that was never added as a node is never resolved, so its source stays unresolved
		// and the method returns false.
		while (unresolvedNodes.size() > 0) {
			ArrayList<String> resolvedNodes = new ArrayList<String>();

			for (String node : unresolvedNodes) {
				ArrayList<String> nodeDependencies = dependencies.containsKey(node)
						? (ArrayList<String>) dependencies.get(node) : null;
				if (nodeDependencies == null || nodeDependencies.size() == 0) {
					resolvedNodes.add(node);
					sortedNodes.add(node);
				}
			}

			if (resolvedNodes.size() == 0) {
				return false;
			}

			for (String resolvedNode : resolvedNodes) {
				for (String node : nodes) {
					ArrayList<String> nodeDependencies = dependencies.containsKey(node)
							? (ArrayList<String>) dependencies.get(node) : null;
					if (nodeDependencies != null) {
						nodeDependencies.remove(resolvedNode);
					}

					unresolvedNodes.remove(resolvedNode);
				}
			}
		}

		return true;
	}

}
