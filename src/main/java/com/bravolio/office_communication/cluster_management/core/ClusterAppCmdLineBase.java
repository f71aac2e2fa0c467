/*
 * Defines the options shared by every app the cluster manager launches and reads them back as
 * typed values. The constructor adds four options to whatever the base command line sets up for
 * the app id, and the getters query the parsed result. The long names match what SimpleApp appends
 * when it launches a cluster-env-aware child ("--ucrid", "--management-port", "--jmx"), so a child
 * parses exactly what its manager passed. The ucrid is resolved once and cached, so every later
 * reader sees the same value.
 */
package com.bravolio.office_communication.cluster_management.core;

import com.bravolio.office_communication.tools.cmdline.CommandLineBase;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Command line of every app the cluster manager starts: ucrid, jmx, management port and debug.
 */
public class ClusterAppCmdLineBase extends CommandLineBase
{
    //-------------------------------------------------------------------------
    public static final String OPT_SHORT_UCRID           = "u";
    public static final String OPT_LONG_UCRID            = "ucrid";
    public static final String OPT_SHORT_JMX             = "x";
    public static final String OPT_LONG_JMX              = "jmx";
    public static final String OPT_SHORT_MANAGEMENT_PORT = "mp";
    public static final String OPT_LONG_MANAGEMENT_PORT  = "management-port";
    public static final String OPT_SHORT_DEBUG           = "d";
    public static final String OPT_LONG_DEBUG            = "debug";

    //-------------------------------------------------------------------------
    public ClusterAppCmdLineBase(String sAppId)
        throws Exception
    {
        super(sAppId);
        // Of the four options, only ucrid and management-port are read with getOptionValue; jmx
        // and debug are plain flags checked with hasOption.
        addOption(OPT_SHORT_UCRID          , OPT_LONG_UCRID          , true , false, "unique id of this process within the cluster registry.");
        addOption(OPT_SHORT_JMX            , OPT_LONG_JMX            , false, false, "enable JMX.");
        addOption(OPT_SHORT_MANAGEMENT_PORT, OPT_LONG_MANAGEMENT_PORT, true , false, "port of the management (jolokia) agent.");
        addOption(OPT_SHORT_DEBUG          , OPT_LONG_DEBUG          , false, false, "enable debug logging.");
    }

    //-------------------------------------------------------------------------
    /** @return the given ucrid, or a fresh random one (stable for this instance) when absent. */
    public synchronized String getUCRID()
        throws Exception
    {
        // The lazy init is synchronized, so two threads calling this first at the same moment
        // still get one id. A missing or empty "--ucrid" value yields one random UUID that is kept
        // for the lifetime of this instance.
        if (m_sUCRID == null)
        {
            m_sUCRID = getOptionValue(OPT_SHORT_UCRID);
            if (StringUtils.isEmpty(m_sUCRID))
                m_sUCRID = UUID.randomUUID().toString();
        }
        return m_sUCRID;
    }

    //-------------------------------------------------------------------------
    public boolean isJMXEnabled()
        throws Exception
    {
        return hasOption(OPT_SHORT_JMX);
    }

    //-------------------------------------------------------------------------
    public boolean hasManagementPort()
        throws Exception
    {
        return hasOption(OPT_SHORT_MANAGEMENT_PORT);
    }

    //-------------------------------------------------------------------------
    public int getManagementPort()
        throws Exception
    {
        // Integer.parseInt throws NumberFormatException when the option is absent (null) or not
        // numeric, so call hasManagementPort first.
        return Integer.parseInt(getOptionValue(OPT_SHORT_MANAGEMENT_PORT));
    }

    //-------------------------------------------------------------------------
    public boolean isDebugEnabled()
        throws Exception
    {
        return hasOption(OPT_SHORT_DEBUG);
    }

    //-------------------------------------------------------------------------
    private String m_sUCRID = null;
}
