/*
 * Holds the broker address for the whole process in one lazily created instance. Callers fetch it
 * with create() and set IP and port, and clients such as JMSClientBase read the URL when they
 * connect.
 */
package com.bravolio.office_communication.jms.core.plain;

/**
 * The process wide JMS environment: where the JMS server (broker) of this process is found.
 */
public class JMSEnv
{
    //-------------------------------------------------------------------------
    private JMSEnv()
    {}

    //-------------------------------------------------------------------------
    public static synchronized JMSEnv create()
        throws Exception
    {
        // create() is synchronized on the class, so concurrent first calls still build only one
        // instance.
        if (m_aInstance == null)
            m_aInstance = new JMSEnv();
        return m_aInstance;
    }

    //-------------------------------------------------------------------------
    public synchronized void setServerIP(String sIP)
        throws Exception
    {
        m_sServerIP = sIP;
    }

    //-------------------------------------------------------------------------
    public synchronized void setServerPort(int nPort)
        throws Exception
    {
        m_nServerPort = nPort;
    }

    //-------------------------------------------------------------------------
    /** @return the broker URL, e.g. "tcp://127.0.0.1:61616". */
    public synchronized String getServerURL()
        throws Exception
    {
        return "tcp://" + m_sServerIP + ":" + m_nServerPort;
    }

    //-------------------------------------------------------------------------
    private static JMSEnv m_aInstance = null;

    private String m_sServerIP = null;

    private int m_nServerPort = 0;
}
