package com.lorvotor.reportplus.dashboardmodel;

import java.util.HashMap;

// Implemented by classes that serialize to the dashboard model JSON format
public interface IJSONSerializable
{
	/**
	 * Returns the object's state as a HashMap keyed by JSON property name.
	 */
	HashMap toJson();
}
