/*
 * Single-method callback that takes one untyped state object and returns a TaskHandle.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface DataLayerTaskObjectBlock {
    TaskHandle invoke(Object state);
}
