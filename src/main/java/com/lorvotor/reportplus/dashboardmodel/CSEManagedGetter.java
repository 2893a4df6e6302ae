package com.lorvotor.reportplus.dashboardmodel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Gives the managed property name of an accessor.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CSEManagedGetter
{
    String value();
}
