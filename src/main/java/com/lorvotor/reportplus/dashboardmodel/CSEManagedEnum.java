package com.lorvotor.reportplus.dashboardmodel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives the managed name of an enum constant.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CSEManagedEnum
{
    String value();
}
