/*
 * Holds the watchdog's poll interval, set in seconds and read back in milliseconds. It is 0 until
 * setPollTimeInS is called, and a setting of 30 is read back as 30000.
 */
package com.bravolio.office_communication.configuration.configitems.cluster_management;

/**
 * Settings of the cluster manager's watchdog.
 */
public class WatchdogDescriptor
{
    //-------------------------------------------------------------------------
    public void setPollTimeInS(int nPollTimeInS)
        throws Exception
    {
        m_nPollTimeInS = nPollTimeInS;
    }

    //-------------------------------------------------------------------------
    public int getPollTimeInMS()
        throws Exception
    {
        return m_nPollTimeInS * 1000;
    }

    //-------------------------------------------------------------------------
    private int m_nPollTimeInS = 0;
}
