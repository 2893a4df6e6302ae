/*
 * Records a named event under a category, along with an extra label string.
 */
package com.lorvotor.reportplus.datalayer;

public interface IEventTrackerService {

  public void registerEventWithCategory(String category, String event, String label);
}
