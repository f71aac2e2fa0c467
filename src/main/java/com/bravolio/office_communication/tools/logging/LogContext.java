/*
 * Holds one immutable id/value pair. It can only be created through build(), because the
 * constructor is private. Neither part is checked, so null values are stored as given.
 */
package com.bravolio.office_communication.tools.logging;

/**
 * One id/value pair of the context that ContextAwareLogHelp writes in front of its messages.
 */
public class LogContext
{
    //-----------------------------------------------------------------------------
    private LogContext(String sID, String sValue)
    {
        m_sID    = sID;
        m_sValue = sValue;
    }

    //-----------------------------------------------------------------------------
    public static LogContext build(String sID, String sValue)
        throws Exception
    {
        return new LogContext(sID, sValue);
    }

    //-----------------------------------------------------------------------------
    public String getID()
    {
        return m_sID;
    }

    //-----------------------------------------------------------------------------
    public String getValue()
    {
        return m_sValue;
    }

    //-----------------------------------------------------------------------------
    private final String m_sID;

    private final String m_sValue;
}
