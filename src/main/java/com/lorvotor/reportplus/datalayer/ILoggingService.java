package com.lorvotor.reportplus.datalayer;

/**
 * Base interface for loggers
 */
public interface ILoggingService {
}
