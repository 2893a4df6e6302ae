package com.lorvotor.reportplus.datalayer;

/**
 * This service translates host names to another host names based on some logic, e.g. it could handle proxies.
 */
public interface IHostNameResolver {

  /**
   * Translates a new host name. It could return the same host name, if no translation is done.
   */
  String resolveHostName(String hostName);
}
