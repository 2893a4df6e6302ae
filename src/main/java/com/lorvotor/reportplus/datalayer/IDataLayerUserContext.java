package com.lorvotor.reportplus.datalayer;

/* Interface to mark user contexts */
public interface IDataLayerUserContext {
}
