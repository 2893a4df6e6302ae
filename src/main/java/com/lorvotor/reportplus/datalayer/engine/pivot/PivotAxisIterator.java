/*
 * Walks the leaves of a PivotAxisNode tree at depth levelCount from left to right, one leaf per
 * moveNext, and exposes each through currentNode. path[l] holds the child index chosen at level l.
 * Each step climbs until a parent has a later child, moves to that child, then descends through
 * first children.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

public class PivotAxisIterator
{
    private PivotAxisNode root;
    private int levelCount;
    private int[] path;
	private PivotAxisNode current;
	
	public PivotAxisIterator(PivotAxisNode rootNode, int levels)
	{
		root = rootNode;
		levelCount = levels;
		path = new int[levelCount];
		reset();
	}
	
	public void reset() 
	{
		for (int l = 0; l < levelCount; l++)
			path[0] = -1;
		current = null;
	}
	
	public boolean moveNext() 
	{
		// path[0] is -1 only before the first move, so every later step takes this branch.
		if (levelCount != 0 && path[0] >= 0) 
		{
			int level = levelCount - 1;
			
			// find a point in the path to migrate to
			while (current.parent != null) 
			{
				if (path[level] < current.parent.getChildCount() - 1) 
				{
					path[level] = path[level] + 1;
					current = current.parent.getChildAt(path[level]);
					break;
				}
				current = current.parent;
				level--;
			}
			
			// Reaching the root while climbing means no later leaf exists.
			if (current.parent == null)
				return false;
			
			// migrate down to the leaf
			level++;
			while (level < levelCount) {
				path[level] = 0;
				current = current.getChildAt(0);
				level++;
			}
			return true;
		} 
		else if (levelCount != 0 && root.getChildCount() != 0) 
		{
            current = root;
            
            for (int l = 0; l < levelCount; l++) {
                path[l] = 0;
                current = current.getChildAt(0);
            }
            return true;
        } 
		else 
		{
			// With no levels or a childless root, the root itself is returned once, and the next
			// call returns false.
			if (current == null)
				current = root;
			else
				current = null;
			
            return current != null;
        }
	}
	
	public PivotAxisNode currentNode() 
	{
		return current;
	}
}
