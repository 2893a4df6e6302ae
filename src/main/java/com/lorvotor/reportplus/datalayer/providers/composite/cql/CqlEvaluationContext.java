package com.lorvotor.reportplus.datalayer.providers.composite.cql;

/**
 * Context handed to each node's evaluate. CQL nodes need no state from it.
 */
public class CqlEvaluationContext {

    public CqlEvaluationContext() {
    }
}
