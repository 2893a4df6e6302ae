/*
 * Holds the attributes of a multidimensional model in one list, which the constructor creates
 * empty, and finds a dimension among them by id.
 */
package com.lorvotor.reveal.core.mdm;

import java.util.ArrayList;

@SuppressWarnings("all")
public class Cube {

	private ArrayList<Attribute> _attributes;
	public ArrayList<Attribute> setAttributes(ArrayList<Attribute> value) {
		return _attributes = value;
	}
	public ArrayList<Attribute> getAttributes() {
		return _attributes;
	}
	
	
	public Cube()
	{
		setAttributes(new ArrayList<Attribute>());
	}
	
	
	/**
	 * Scans in list order and returns the first Dimension whose id equals the argument; Measure
	 * entries are skipped, and null means no match.
	 */
	public Dimension getDimension(String id)
	{
		for (int i = 0; i < getAttributes().size(); i++)
		{
			Attribute attr = getAttributes().get(i);

			if (attr instanceof Dimension && attr.getId().equals(id))
			{
				Dimension dim = (Dimension) (attr instanceof Dimension ? attr : null);
				return dim;
			}
		}
		return null;
	}
	
}
