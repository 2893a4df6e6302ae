/*
 * Extends the push-style JSON event callbacks with accessors for the last container seen and two
 * maps of collected information.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.JsonPushEventHandler;

import java.util.HashMap;

public interface JSONPushEventHandlerWithInfo extends JsonPushEventHandler {
    
    Object getLastContainer();
    HashMap getCollectedInfo();
    HashMap getCollectedInfo2();
    
}
