package com.bravolio.office_communication.tools.logging.v2;

import com.bravolio.office_communication.tools.logging.ELogLevel;

/**
 * Interface of a logger.
 * 
 * Each method starts a new {@link LogContext} which is used to build up the log entry.
 */
public interface Logger  
{
    /** 
     * Add the log message.
     * 
     * @param sMessage the log message.
     * @return a {@link LogContext}.
     **/
    LogContext withMessage(String sMessage);
    
    /**
     * Categorizes the log entry to search for these entries more easily.
     * @param lCategories one or more categories to add this log entry to.
     */
    LogContext inCategory(String... lCategories);

    /**
     * Start creating the log entry with the required log level.
     * @param eLogLevel the log level of the log entry
     */
    LogContext forLevel(ELogLevel eLogLevel);

    /**
     * @return true if entries of the given level are written.
     */
    boolean isActive(ELogLevel eLogLevel);
}
