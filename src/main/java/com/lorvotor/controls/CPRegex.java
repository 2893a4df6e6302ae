package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPRegex {
	private final Pattern pattern;

	public CPRegex(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	/**
	 * All non-overlapping matches, in order, as CPRegexMatch objects.
	 */
	public ArrayList matches(String input) {
		ArrayList result = new ArrayList();
		Matcher m = pattern.matcher(input);
		while (m.find())
			result.add(new CPRegexMatch(m));
		return result;
	}

	/**
	 * Replaces every match with the text the evaluator returns for it.
	 */
	public String replace(String input, CPRegexMatchEvaluator evaluator) {
		Matcher m = pattern.matcher(input);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (m.find()) {
			sb.append(input, last, m.start());
			sb.append(evaluator.invoke(new CPRegexMatch(m)));
			last = m.end();
		}
		sb.append(input.substring(last));
		return sb.toString();
	}
}
