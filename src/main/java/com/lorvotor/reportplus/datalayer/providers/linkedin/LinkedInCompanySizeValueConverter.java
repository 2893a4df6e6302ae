/*
 * Turns underscore-separated company-size codes into readable employee counts; non-strings and
 * codes of other shapes pass through unchanged.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.HashMap;

public class LinkedInCompanySizeValueConverter  implements ValueConverter, IConfigurationObjectFactory {

	@Override
	public Object create(HashMap json) {
		return new LinkedInCompanySizeValueConverter();
	}

	@Override
	public Object convert(Object v) {
		if (!(v instanceof String))
			return v;
		String sv = (String)v;
		// For example, "A_1" gives "1 employee", "A_11_TO_50" gives "11-50 employees", and
		// "A_10001_OR_MORE" gives "10001+ employees". Only the second and fourth parts are read.
		String[] comps = NativeStringUtility.split(sv, "_");
		
		if (comps.length == 2 && comps[1].equals("1"))
			return "1 employee";
		else if (comps.length == 4) {
			return (comps[3].equals("MORE")) ? comps[1] + "+ employees" : comps[1]  + "-"  + comps[3] + " employees";
		}
				
		return v;
	}

}
