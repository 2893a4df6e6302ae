/*
 * Join kinds each join-operator node reports to the join node after it.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

public enum CqlJoinType {
    INNER_JOIN,
    LEFT_JOIN,
    RIGHT_JOIN,
    FULL_OUTER_JOIN
}
