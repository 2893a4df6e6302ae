/*
 * Event tracker whose only method is empty, so every registered event is dropped without any
 * effect.
 */
package com.lorvotor.reportplus.datalayer.engine.eventtracker;

import com.lorvotor.reportplus.datalayer.IEventTrackerService;

/**
 * Event tracker that records nothing.
 */
public class SkipEventTrackerService implements IEventTrackerService {

    @Override
    public void registerEventWithCategory(String category, String event, String label) {
    }
}
