package com.lorvotor.reportplus.datalayer.util;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;

/**
 * Shared data layer logger.
 */
public class RPLogger {

    public static final ILogger logger = LoggerFactory.getInstance().getLogger("RPLogger");

    public static void info(String message) {
        logger.info(message);
    }

    public static void warning(String message) {
        logger.warn(message);
    }

    public static void error(String message) {
        logger.error(message);
    }

    public static void error(String message, Throwable exc) {
        logger.error(message, exc);
    }
}
