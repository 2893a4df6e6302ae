/*
 * Holds a fixed pair of success and error callbacks for an Operation; the setters are private and
 * only the constructor calls them, so neither block can change after creation.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ObjectBlock;

public class OperationWatcher {
    public OperationWatcher(ObjectBlock successBlock, ObjectBlock errorBlock) {
        setSuccessBlock(successBlock);
        setErrorBlock(errorBlock);
    }

    private ObjectBlock setSuccessBlock(ObjectBlock value) {
        return _successBlock = value;
    }

    public ObjectBlock getSuccessBlock() {
        return _successBlock;
    }

    private ObjectBlock setErrorBlock(ObjectBlock value) {
        return _errorBlock = value;
    }

    public ObjectBlock getErrorBlock() {
        return _errorBlock;
    }

    private ObjectBlock _successBlock;
    private ObjectBlock _errorBlock;
}
