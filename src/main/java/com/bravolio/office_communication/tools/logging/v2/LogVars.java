package com.bravolio.office_communication.tools.logging.v2;

import java.util.Map;

/**
 * Defines variables of a log entry lazily: defineVars is called only when the level the vars
 * belong to is active.
 */
public interface LogVars
{
    void defineVars(Map<String, Object> lVars) throws Exception;
}
