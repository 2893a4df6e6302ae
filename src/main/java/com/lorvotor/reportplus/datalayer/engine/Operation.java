/*
 * Tracks whether an operation is running and who waits on it; addWatcher wraps a success and an
 * error block in an OperationWatcher and appends it to a list that getWatchers hands out directly,
 * so callers can walk or change it.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ObjectBlock;

import java.util.ArrayList;

public class Operation {

    public Operation() {
        _watchers = new ArrayList();
    }

    public ArrayList getWatchers() {
        return _watchers;
    }

    /**
     * Returns the value just assigned, so the call can sit inside a condition.
     */
    public boolean setIsRunning(boolean value) {
        return _isRunning = value;
    }

    public boolean getIsRunning() {
        return _isRunning;
    }

    public OperationWatcher addWatcher(ObjectBlock successBlock, ObjectBlock errorBlock) {
        OperationWatcher w = new OperationWatcher(successBlock, errorBlock);
        _watchers.add(w);
        return w;
    }

    private ArrayList _watchers;
    private boolean _isRunning;
}
