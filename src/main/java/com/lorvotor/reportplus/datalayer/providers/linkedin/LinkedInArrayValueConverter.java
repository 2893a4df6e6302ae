/*
 * Joins the toString values of a list's elements with commas, and also serves as its own
 * configuration factory.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkedInArrayValueConverter implements ValueConverter, IConfigurationObjectFactory {

	@Override
	public Object convert(Object v) {
		// v must be an ArrayList. For example, [1, 2, 3] gives "1,2,3", and an empty list gives
		// "".
		ArrayList values = (ArrayList)v;
		String result = "";
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i).toString();
			if (result.length() == 0) {
				result = value;
			} else {
				result = result + "," + value;
			}
		}

		return result;
	}
	
	public LinkedInArrayValueConverter() {
		
	}
	
	/**
	 * The json argument is ignored; every instance behaves the same.
	 */
	public LinkedInArrayValueConverter(HashMap json) {
		
	}

	@Override
	public Object create(HashMap json) {
		return new LinkedInArrayValueConverter(json);
	}

}
