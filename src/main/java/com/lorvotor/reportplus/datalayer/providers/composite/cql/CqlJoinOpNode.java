package com.lorvotor.reportplus.datalayer.providers.composite.cql;

/**
 * Marker for the join operator; the join node that follows it reads its type.
 */
public abstract class CqlJoinOpNode extends CqlNode {
    public abstract CqlJoinType getJoinOpType();
}
