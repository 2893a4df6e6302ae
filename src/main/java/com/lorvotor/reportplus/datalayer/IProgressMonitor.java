package com.lorvotor.reportplus.datalayer;

/**
 * Provides information about the current progress of a task.
 */
public interface IProgressMonitor {

  /**
   * Starts a named phase with its expected total.
   */
  void beginPhase(String phase, Number total);

  /**
   * Reports progress for the phase named as in beginPhase.
   */
  void progressInPhase(String phase, Number value);

  /**
   * Closes the phase started by beginPhase with the same name.
   */
  void endPhase(String phase);
}
