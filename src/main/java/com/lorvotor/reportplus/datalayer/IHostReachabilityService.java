package com.lorvotor.reportplus.datalayer;

/**
 * Once an request fails with a internet connectivity issue it will be tracked if a work has started for a particular host.
 */
public interface IHostReachabilityService {

  /**
   * Checks if this host is constantly not reachable.
   */
  boolean isUnreachable(String hostName);

  /**
   * Creates a new error for non-reachable host.
   */
  ReportPlusError createConnectionFailedError(String hostName, Exception exception);
}
