/*
 * Pairs a join source node with an integer join position, both set in the constructor and
 * afterwards changed only through setters that return the value they store.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

public class JoinSourceData {
    private CqlJoinSourceNode _joinSource;
    private int _joinPosition;

    public CqlJoinSourceNode setJoinSource(CqlJoinSourceNode value) {
        this._joinSource = value;
        return value;
    }

    public CqlJoinSourceNode getJoinSource() {
        return this._joinSource;
    }

    public int setJoinPosition(int value) {
        this._joinPosition = value;
        return value;
    }

    public int getJoinPosition() {
        return this._joinPosition;
    }

    public JoinSourceData(CqlJoinSourceNode joinSource, int joinPosition) {
        this.setJoinSource(joinSource);
        this.setJoinPosition(joinPosition);
    }
}
