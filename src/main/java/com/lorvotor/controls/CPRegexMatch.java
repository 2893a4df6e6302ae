package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.regex.MatchResult;

public class CPRegexMatch {
	private final String value;
	private final ArrayList groups = new ArrayList();

	CPRegexMatch(MatchResult match) {
		this.value = match.group();
		for (int i = 0; i <= match.groupCount(); i++)
			groups.add(new CPRegexGroup(match.group(i)));
	}

	public String getValue() {
		return value;
	}

	/**
	 * Group 0 is the whole match; a group that did not take part has a null value.
	 */
	public ArrayList getGroups() {
		return groups;
	}
}
