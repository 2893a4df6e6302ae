package com.lorvotor.controls;

/**
 * Data type of a report parameter, as the Type element of a ReportParameter names it.
 */
public enum SSRSParameterTypeEnum {
	STRING, INTEGER, FLOAT, BOOLEAN, DATETIME;

	static SSRSParameterTypeEnum fromName(String name) {
		if ("Integer".equals(name))
			return INTEGER;
		if ("Float".equals(name))
			return FLOAT;
		if ("Boolean".equals(name))
			return BOOLEAN;
		if ("DateTime".equals(name))
			return DATETIME;
		return STRING;
	}
}
