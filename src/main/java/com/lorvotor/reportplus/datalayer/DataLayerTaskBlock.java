/*
 * Single-method callback that takes no arguments and hands a TaskHandle back to its caller.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface DataLayerTaskBlock {
    TaskHandle invoke();
}
