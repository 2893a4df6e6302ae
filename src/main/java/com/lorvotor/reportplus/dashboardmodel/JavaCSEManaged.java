package com.lorvotor.reportplus.dashboardmodel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member as shared with the managed side of the model.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JavaCSEManaged
{
}
