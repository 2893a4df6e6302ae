/*
 * Creates database utility objects by handing every request to NativeJdbcDbUtility, and reports
 * in-memory databases as supported.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;

import java.util.ArrayList;

/**
 * Factory class for creating IDbUtility instances
 *
 */
public class NativeDbUtilityFactoryBase
{
  public static IDbUtility getNewInstance(IDataLayerContext context, String path, boolean overwrite, ArrayList tables, final DataLayerErrorBlock handler)
  {
    return NativeJdbcDbUtility.getNewInstance(context, path, overwrite, tables, handler);
  }
  
  /**
   * Returns true regardless of the context passed.
   */
  public static boolean supportsInMemory(IDataLayerContext context)
  {
    return true;
  }
}
