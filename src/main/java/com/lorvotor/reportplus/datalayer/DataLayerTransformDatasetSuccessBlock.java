/*
 * Single-method callback that receives one untyped object and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerTransformDatasetSuccessBlock {
    void invoke(Object ds);
}
