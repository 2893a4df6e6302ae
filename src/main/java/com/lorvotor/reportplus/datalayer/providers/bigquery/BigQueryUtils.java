package com.lorvotor.reportplus.datalayer.providers.bigquery;

public class BigQueryUtils {

	/**
	 * A field name as a quoted BigQuery identifier: `name`. Back-slashes and back ticks in the name
	 * are escaped with a back-slash, so a`b gives `a\`b`.
	 */
	public static String sanitisedField(String fieldName) {
		return "`" + fieldName.replace("\\", "\\\\").replace("`", "\\`") + "`";
	}
}
