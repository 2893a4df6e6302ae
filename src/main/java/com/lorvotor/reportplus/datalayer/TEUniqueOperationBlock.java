/*
 * Operation that receives a completion callback to report its outcome.
 */
package com.lorvotor.reportplus.datalayer;

@FunctionalInterface
public interface TEUniqueOperationBlock
{
    void invoke(TEUniqueOperationCompletionBlock completion);
}
