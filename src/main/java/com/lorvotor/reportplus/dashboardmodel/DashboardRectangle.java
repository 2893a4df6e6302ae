/*
 * Holds four doubles and copies them through a copy constructor, clone, or a JSON map keyed X, Y,
 * Width and Height. The map constructor falls back to 0.0 for each missing key, so an empty map
 * gives a zero-size rectangle at the origin.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/**
 * A rectangle given by its origin and size, such as the zoomed area of a scatter map.
 */
public class DashboardRectangle implements IDashboardModelObject
{
	private double _x;
	public double setX(double value) { return _x = value; }
	public double getX() { return _x; }

	private double _y;
	public double setY(double value) { return _y = value; }
	public double getY() { return _y; }

	private double _width;
	public double setWidth(double value) { return _width = value; }
	public double getWidth() { return _width; }

	private double _height;
	public double setHeight(double value) { return _height = value; }
	public double getHeight() { return _height; }

	public DashboardRectangle()
	{
	}

	/**
	 * Copies field by field, so other must not be null.
	 */
	public DashboardRectangle(DashboardRectangle other)
	{
		setX(other.getX());
		setY(other.getY());
		setWidth(other.getWidth());
		setHeight(other.getHeight());
	}

	public DashboardRectangle(HashMap json)
	{
		setX(JsonUtility.loadDouble(json, "X", 0.0));
		setY(JsonUtility.loadDouble(json, "Y", 0.0));
		setWidth(JsonUtility.loadDouble(json, "Width", 0.0));
		setHeight(JsonUtility.loadDouble(json, "Height", 0.0));
	}

	/**
	 * Builds a new rectangle through the copy constructor instead of calling Object.clone, so no
	 * Cloneable is needed.
	 */
	public Object clone()
	{
		return new DashboardRectangle(this);
	}

	/**
	 * Writes the same four keys the map constructor reads, so the output loads back into an equal
	 * rectangle.
	 */
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveDouble(json, "X", getX());
		JsonUtility.saveDouble(json, "Y", getY());
		JsonUtility.saveDouble(json, "Width", getWidth());
		JsonUtility.saveDouble(json, "Height", getHeight());
		return json;
	}
}
