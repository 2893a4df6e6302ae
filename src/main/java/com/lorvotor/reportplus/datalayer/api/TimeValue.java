/*
 * Mutable time of day held in four public int fields. The constructor sets them without range
 * checks, and callers may change them later.
 */
package com.lorvotor.reportplus.datalayer.api;

/**
 * A time of day without a date.
 */
public class TimeValue {

    public int hour;
    public int minute;
    public int second;
    public int millisecond;

    public TimeValue(int hour, int minute, int second, int millisecond) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }
}
