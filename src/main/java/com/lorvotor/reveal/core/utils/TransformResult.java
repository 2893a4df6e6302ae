/*
 * Result of transform: the converted format text and whether any TIME specifier occurred.
 */
package com.lorvotor.reveal.core.utils;

public class TransformResult {
    public String transformedFormat;
    public boolean hasTimePart;

    public TransformResult(String transformedFormatParam, boolean hasTimePartParam) {
        transformedFormat = transformedFormatParam;
        hasTimePart = hasTimePartParam;
    }
}
