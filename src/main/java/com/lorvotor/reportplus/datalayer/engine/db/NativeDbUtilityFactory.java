/*
 * Adds an in-memory variant to the base factory, passing SQLite's special ":memory:" path with
 * overwrite off so the database exists only in memory.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;

import java.util.ArrayList;

/**
 * Factory class for creating IDbUtility instances
 *
 */
public class NativeDbUtilityFactory extends NativeDbUtilityFactoryBase
{

  public static IDbUtility getNewInMemoryInstance(IDataLayerContext context, ArrayList tablesList,
      final DataLayerErrorBlock errorBlock) {
      return getNewInstance(context, ":memory:", false, tablesList, errorBlock);
  }
  
}
