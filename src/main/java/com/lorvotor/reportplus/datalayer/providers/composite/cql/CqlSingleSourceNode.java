/*
 * Base for single sources, which report isAtom and clone to this type.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

public abstract class CqlSingleSourceNode extends CqlNode {
    public abstract boolean isAtom();

    @Override
    public abstract CqlSingleSourceNode clone();
}
