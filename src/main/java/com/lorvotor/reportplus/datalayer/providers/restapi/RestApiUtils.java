/*
 * Helpers for treating one date field as a set of aggregation fields. fieldNameToAggregation
 * builds the name-to-aggregation map, dateField finds the first field in a list that the map
 * knows, and dateAggregation turns a map value back into the enum.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.dashboardmodel.Field;

import java.util.ArrayList;
import java.util.HashMap;

public class RestApiUtils
{
	/**
	 * Keys are the bare date field name plus five suffixed names, and values are serialized
	 * aggregation types; for "created", "created.month" maps to MONTH while "created" itself maps
	 * to DAY, the same as "created.day".
	 */
	public static HashMap fieldNameToAggregation(String dateFieldName)
	{
		String prefix = dateFieldName + ".";
		HashMap<String, Object> fieldNameToAggregation = new HashMap<String, Object>();
		fieldNameToAggregation.put(prefix + "year", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.YEAR));
		fieldNameToAggregation.put(prefix + "semester", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.SEMESTER));
		fieldNameToAggregation.put(prefix + "quarter", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.QUARTER));
		fieldNameToAggregation.put(prefix + "month", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.MONTH));
		fieldNameToAggregation.put(prefix + "day", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.DAY));
		fieldNameToAggregation.put(dateFieldName, DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.DAY));
		return fieldNameToAggregation;
	}

	/**
	 * Returns the first matching field, so list order decides when several fields match, and
	 * returns null when none match.
	 */
	public static Field dateField(ArrayList<Field> fieldList, HashMap fieldNameToAggregation)
	{
		for (Field field : fieldList)
		{
			if (fieldNameToAggregation.containsKey(field.getFieldName()))
			{
				return field;
			}

		}

		return null;
	}

	/**
	 * Reads the serialized value stored under fieldName and deserializes it into the enum.
	 */
	public static DashboardDateAggregationType dateAggregation(HashMap fieldNameToAggregation, String fieldName)
	{
		return DashboardEnumDeserialization.readDateAggregationType((String) fieldNameToAggregation.get(fieldName));
	}
}
