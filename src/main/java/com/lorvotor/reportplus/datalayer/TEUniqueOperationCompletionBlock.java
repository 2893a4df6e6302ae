/*
 * Callback taking an operation's success flag and its result value.
 */
package com.lorvotor.reportplus.datalayer;

@FunctionalInterface
public interface TEUniqueOperationCompletionBlock
{
    void invoke(boolean success, Object value);
}
