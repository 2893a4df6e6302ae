package com.lorvotor.reportplus.dashboardmodel;

// Common contract for dashboard model objects: JSON serialization and cloning.
public interface IDashboardModelObject extends IJSONSerializable
{
	/**
	 * Returns Object, so callers cast to the concrete type.
	 */
	Object clone();
}
