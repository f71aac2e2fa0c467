package com.bravolio.office_communication.tools.logging;

/**
 * Log levels, ordered from the most verbose to the least verbose one.
 */
public enum ELogLevel
{
    E_TRACE,
    E_DEBUG,
    E_INFO,
    E_WARNING,
    E_ERROR,
    E_FATAL
}
