/*
 * Supplies the current UTC moment and the current UTC day as Calendar values.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;

public interface IDateTimeService {

    public Calendar getUtcNow();

    public Calendar getUtcToday();
}
