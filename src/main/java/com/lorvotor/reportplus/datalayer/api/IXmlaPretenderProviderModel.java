package com.lorvotor.reportplus.datalayer.api;

/**
 * @interface
 * @hideconstructor
 * @description
 * Lets you make use of built in XMLA features by pretending to be one of the supported providers.
*/
public interface IXmlaPretenderProviderModel {
	 /** Invoked to determine whether a field contains date data. Return true if the field name indicates date data, otherwise false. */
	boolean isDateField(String key);
 /** Invoked to determine whether a date filter is mandatory. */
 boolean getIsDateFilterMandatory();
 /** Determines whether measures are kept out of the default measure group. */
 boolean getDisableXmlaMeasuresDefaultGroup();
/// Invoked to allow the host to configure whether updating the widget definition of an existing
/// widget is allowed if the data source bound to that widget changes. Return <strong>true</strong> to
/// allow for updating the widget definition when a data source change is detected, otherwise
/// <strong>false</strong>.
boolean getAllowsUpdateWidgetWhenChangingDataSource();
}
