/*
 * Converts a date/time format string into another format syntax by scanning it with four states: 0
 * idle, 1 inside a run of one specifier letter, 2 collecting unquoted literal text, 3 collecting
 * quoted text. A run of the same letter is sent with its length to transformSpecifier, which calls
 * one abstract getter per letter and tags the result DATE or TIME. Literal text goes to the
 * abstract transformText. Subclasses supply the target syntax, and transform returns the joined
 * output plus whether any TIME specifier appeared.
 */
package com.lorvotor.reveal.core.utils;

import com.lorvotor.controls.NativeStringUtility;

public abstract class DateFormatTransformer {
    public TransformResult transform(String format) {
        String currentFormat = "";
        // Scanner state: 0 idle, 1 specifier run, 2 unquoted text, 3 quoted text.
        int state = 0;
        char specifier = 0;
        int specifierLength = 0;
        char delimiter = 0;
        String text = null;
        boolean hasTimePart = false;
        int length = format.length();
        for (int i = 0; i < length; i++) {
            char current = NativeStringUtility.charAt(format, i);
            // Checked before any state handling, so a backslash is rejected even inside quoted
            // text.
            if (current == '\\') {
                throw new RuntimeException("Escape character '\\' is not supported. " + "Use a string delimited by single or double quotes instead.");
            }
            // Inside quotes every character, including specifier letters and the other quote mark,
            // is literal until the same quote mark that opened the text appears again; that
            // closing mark emits the text and returns to idle.
            if (state == 3) {
                if (current == delimiter) {
                    currentFormat += transformText(text);
                    state = 0;
                } else {
                    text += current;
                }
            } else if ((current == 'd') || (current == 'M') || (current == 'y') || (current == 'h') || (current == 'H') || (current == 'm') || (current == 's') || (current == 'F') || (current == 'f') || (current == 't') || (current == 'g')) {
                if ((state == 0) || (state == 2)) {
                    if (state == 2) {
                        currentFormat += transformText(text);
                    }
                    specifier = current;
                    specifierLength = 1;
                    state = 1;
                } else if (state == 1) {
                    // A repeated letter lengthens the run; a different specifier letter flushes
                    // the run and starts a new one, so "ddMM" yields the day getter with length 2
                    // followed by the month getter with length 2.
                    if (specifier == current) {
                        specifierLength++;
                    } else {
                        TransformSpecifierResult res = transformSpecifier(specifier, specifierLength);
                        if (res.specifierType == SpecifierType.TIME) {
                            hasTimePart = true;
                        }
                        currentFormat += res.transformedSpecifier;
                        specifier = current;
                        specifierLength = 1;
                    }
                }
            } else {
                // A pending specifier is emitted before any non-specifier character
                if (state == 1) {
                    TransformSpecifierResult res = transformSpecifier(specifier, specifierLength);
                    if (res.specifierType == SpecifierType.TIME) {
                        hasTimePart = true;
                    }
                    currentFormat += res.transformedSpecifier;
                }
                // An opening quote first flushes any pending unquoted text, so unquoted and quoted
                // text reach transformText as separate calls.
                if ((current == '\'') || (current == '\"')) {
                    if (state == 2) {
                        currentFormat += transformText(text);
                    }
                    state = 3;
                    delimiter = current;
                    text = "";
                } else if ((current == 'K') || (current == 'z') || (current == '%')) {
                    throw new RuntimeException("Unsupported in format string: " + current);
                } else if ((state == 0) || (state == 1)) {
                    state = 2;
                    text = current + "";
                } else {
                    text += current;
                }
            }
        }
        // Flushes whatever is pending at the end of input; an unterminated quote still emits its
        // text instead of failing.
        if (state == 1) {
            TransformSpecifierResult res = transformSpecifier(specifier, specifierLength);
            if (res.specifierType == SpecifierType.TIME) {
                hasTimePart = true;
            }
            currentFormat += res.transformedSpecifier;
        } else if (state == 2) {
            currentFormat += transformText(text);
        } else if (state == 3) {
            currentFormat += transformText(text);
        }
        return new TransformResult(currentFormat, hasTimePart);
    }

    /**
     * Receives literal text without its quote marks; a pair of adjacent quotes produces an empty
     * string.
     */
    protected abstract String transformText(String text);

    /**
     * The default branch cannot be reached from transform, because only the eleven listed letters
     * ever start a run; 'g' is tagged DATE.
     */
    private TransformSpecifierResult transformSpecifier(char specifier, int length) {
        switch (specifier) {
            case 'd':
                return new TransformSpecifierResult(getDaySpecifier(length), SpecifierType.DATE);
            case 'f':
                return new TransformSpecifierResult(getFractionalSecondsSpecifierWithTrailingZeroes(length), SpecifierType.TIME);
            case 'F':
                return new TransformSpecifierResult(getFractionalSecondsSpecifier(length), SpecifierType.TIME);
            case 'g':
                return new TransformSpecifierResult(getPeriodSpecifier(length), SpecifierType.DATE);
            case 'h':
                return new TransformSpecifierResult(get12HourClockSpecifier(length), SpecifierType.TIME);
            case 'H':
                return new TransformSpecifierResult(get24HourClockSpecifier(length), SpecifierType.TIME);
            case 'm':
                return new TransformSpecifierResult(getMinuteSpecifier(length), SpecifierType.TIME);
            case 'M':
                return new TransformSpecifierResult(getMonthSpecifier(length), SpecifierType.DATE);
            case 's':
                return new TransformSpecifierResult(getSecondSpecifier(length), SpecifierType.TIME);
            case 't':
                return new TransformSpecifierResult(getAmPmSpecifier(length), SpecifierType.TIME);
            case 'y':
                return new TransformSpecifierResult(getYearSpecifier(length), SpecifierType.DATE);
            default:
                throw new RuntimeException("Unsupported specifier: " + specifier);
        }
    }

    /**
     * Each getter receives the run length, always at least 1; for example, "yyyy" calls
     * getYearSpecifier(4).
     */
    protected abstract String getDaySpecifier(int length);

    protected abstract String getFractionalSecondsSpecifierWithTrailingZeroes(int length);

    protected abstract String getFractionalSecondsSpecifier(int length);

    protected abstract String getPeriodSpecifier(int length);

    protected abstract String get12HourClockSpecifier(int length);

    protected abstract String get24HourClockSpecifier(int length);

    protected abstract String getMinuteSpecifier(int length);

    protected abstract String getMonthSpecifier(int length);

    protected abstract String getSecondSpecifier(int length);

    protected abstract String getAmPmSpecifier(int length);

    protected abstract String getYearSpecifier(int length);
}
