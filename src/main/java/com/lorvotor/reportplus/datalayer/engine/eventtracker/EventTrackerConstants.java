/*
 * Declares two public static, non-final string fields that pair an event category with an action
 * label.
 */
package com.lorvotor.reportplus.datalayer.engine.eventtracker;

public class EventTrackerConstants{



    public static String categoryDataLayer = "DataLayer";
    public static String actionProviderAccessed = "Provider Accessed";



    
         public EventTrackerConstants() {
        
    }
}
