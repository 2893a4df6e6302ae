/*
 * Turns filter values into literals for a Google Ads query string. Invalid or unsupported values
 * are reported through an optional error callback instead of thrown. serializeValue dispatches on
 * the dashboard data type and hands numbers and dates to the two public helpers.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;

import java.util.Calendar;

public class GoogleAdsValueSerializer
{
	private NativeSqlBaseDateTimeFormatter _dateTimeFormatter;
	
	public GoogleAdsValueSerializer()
	{
		_dateTimeFormatter = new NativeSqlBaseDateTimeFormatter(null, "yyyy-MM-dd", null);
	}
	
	/**
	 * Returns null for a null value, for every error case and for types without a case. Callers
	 * learn of errors only through errorHandler, when one is given.
	 */
	public String serializeValue(Object value, DashboardDataType type, DataLayerErrorBlock errorHandler)
	{
		String serializedValue = null;
		
		if(value != null)
		{
			switch(type)
			{
				case STRING1:
					// escape backslashes and quotes so the value stays a single query literal
					serializedValue = "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
					break;
				case NUMBER:
					double doubleValue = NativeDataLayerUtility.toDouble(value);
					// A value that does not convert to a number gives NaN, which is reported
					// instead of serialized.
					if(Double.isNaN(doubleValue))
						notifyError(errorHandler, "Invalid Numeric value: " + value);
					else
						serializedValue = serializeDoubleValue(doubleValue);
					break;
				case DATE:
				case DATE_TIME:
					// Only Calendar instances are accepted. Both date types are written as a
					// quoted yyyy-MM-dd date, so a DATE_TIME loses its time part.
					if(value instanceof Calendar)
						serializedValue = serializeDateValue((Calendar)value, false);
					else
						notifyError(errorHandler, "Invalid Date value: " + value);
					break;
				case TIME:
					notifyError(errorHandler, "Time values are not supported: " + value);
					break;
			}
		}
		
		return serializedValue;
	}
	
	public String serializeDoubleValue(double value)
	{
		return NativeDataLayerUtility.formatDecimal(value, 0, 4);
	}
	
	public String serializeDateValue(Calendar value, boolean localTimeZone)
	{
		return "'" + _dateTimeFormatter.formatDate(value) + "'";
	}
	
	private void notifyError(DataLayerErrorBlock errorHandler, String message)
	{
		if(errorHandler != null)
			errorHandler.invoke(new ReportPlusError(message));
	}
}
