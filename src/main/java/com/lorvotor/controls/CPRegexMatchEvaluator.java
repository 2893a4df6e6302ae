/*
 * Callback that gives CPRegex.replace the replacement text for each match.
 */
package com.lorvotor.controls;

public interface CPRegexMatchEvaluator {
	public abstract String invoke(CPRegexMatch match);
}
