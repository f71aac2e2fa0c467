/*
 * Holds the settings of one configured app as plain fields with setters and getters. SimpleApp
 * reads them to build a child's command line in this order: executable, JMX VM options for java
 * types, arguments, then the cluster options. The enabled checks derive from port values, where
 * zero or less means off, and the start mode is parsed from text when it is set. Nothing is
 * checked across fields, so min/max instances and the jolokia range are stored as given.
 */
package com.bravolio.office_communication.configuration.configitems.cluster_management;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of one app the cluster manager runs: instances, run level, start mode and the
 * command line that starts it. Equality is identity, so descriptors can sit in a HashSet while
 * they are filled.
 */
public class AppDescriptor
{
    //-------------------------------------------------------------------------
    /** type of an executable started as "java ..." ; gets JMX settings as VM arguments. */
    public static final String TYPE_JAVA = "java";

    //-------------------------------------------------------------------------
    public void setId(String sId) throws Exception
    {
        m_sId = sId;
    }

    public String getId() throws Exception
    {
        return m_sId;
    }

    //-------------------------------------------------------------------------
    public void setMinInstances(int nMin) throws Exception
    {
        m_nMinInstances = nMin;
    }

    public int getMinInstances() throws Exception
    {
        return m_nMinInstances;
    }

    //-------------------------------------------------------------------------
    public void setMaxInstances(int nMax) throws Exception
    {
        m_nMaxInstances = nMax;
    }

    public int getMaxInstances() throws Exception
    {
        return m_nMaxInstances;
    }

    //-------------------------------------------------------------------------
    public void setRunLevel(int nRunLevel) throws Exception
    {
        m_nRunLevel = nRunLevel;
    }

    public int getRunLevel() throws Exception
    {
        return m_nRunLevel;
    }

    //-------------------------------------------------------------------------
    public void setStartMode(String sStartMode) throws Exception
    {
        // Parsing happens here, so unknown text throws UnsupportedOperationException and the
        // previous mode stays in place. Null throws too, since StringUtils.equalsIgnoreCase
        // matches neither constant.
        m_eStartMode = EStartMode.fromString(sStartMode);
    }

    public EStartMode getStartMode() throws Exception
    {
        return m_eStartMode;
    }

    //-------------------------------------------------------------------------
    public void setClusterEnvAware(boolean bAware) throws Exception
    {
        m_bClusterEnvAware = bAware;
    }

    public boolean isClusterEnvAware() throws Exception
    {
        return m_bClusterEnvAware;
    }

    //-------------------------------------------------------------------------
    public void setType(String sType) throws Exception
    {
        m_sType = sType;
    }

    public String getType() throws Exception
    {
        return m_sType;
    }

    //-------------------------------------------------------------------------
    public void setExecutable(String sExecutable) throws Exception
    {
        m_sExecutable = sExecutable;
    }

    public String getExecutable() throws Exception
    {
        return m_sExecutable;
    }

    //-------------------------------------------------------------------------
    public void addArgument(String sArgument) throws Exception
    {
        // Order is kept, and SimpleApp passes the arguments to the child in this order.
        m_lArguments.add(sArgument);
    }

    public List<String> getArguments() throws Exception
    {
        // This returns a copy, so changing the returned list does not change the descriptor; add
        // entries through addArgument.
        return new ArrayList<String>(m_lArguments);
    }

    //-------------------------------------------------------------------------
    public void setJolokiaPortRangeMin(int nPort) throws Exception
    {
        m_nJolokiaPortRangeMin = nPort;
    }

    public int getJolokiaPortRangeMin() throws Exception
    {
        return m_nJolokiaPortRangeMin;
    }

    public void setJolokiaPortRangeMax(int nPort) throws Exception
    {
        m_nJolokiaPortRangeMax = nPort;
    }

    public int getJolokiaPortRangeMax() throws Exception
    {
        return m_nJolokiaPortRangeMax;
    }

    /** true if a jolokia port range is configured. */
    public boolean isJolokiaEnabled() throws Exception
    {
        // Only the minimum decides: a minimum of 8778 with a maximum of 0 counts as enabled, while
        // a maximum alone does not.
        return m_nJolokiaPortRangeMin > 0;
    }

    //-------------------------------------------------------------------------
    public void setJmxPort(int nPort) throws Exception
    {
        m_nJmxPort = nPort;
    }

    public int getJmxPort() throws Exception
    {
        return m_nJmxPort;
    }

    /** true if a jmx port is configured. */
    public boolean isJmxEnabled() throws Exception
    {
        // SimpleApp uses this both for the JMX VM options of java apps and for "--jmx" on
        // cluster-env-aware apps.
        return m_nJmxPort > 0;
    }

    //-------------------------------------------------------------------------
    @Override
    public String toString()
    {
        // super.toString is Object's class name and identity hash, which tells apart descriptors
        // that share an id.
        return super.toString() + "[id=" + m_sId + ", run-level=" + m_nRunLevel + ", start-mode=" + m_eStartMode
             + ", instances=" + m_nMinInstances + ".." + m_nMaxInstances + ", exe=" + m_sExecutable + " " + m_lArguments + "]";
    }

    //-------------------------------------------------------------------------
    private String       m_sId                  = null;
    private int          m_nMinInstances        = 0;
    private int          m_nMaxInstances        = 0;
    private int          m_nRunLevel            = 0;
    /**
     * The mode is auto until setStartMode is called.
     */
    private EStartMode   m_eStartMode           = EStartMode.E_AUTO;
    /**
     * When true, SimpleApp appends "--ucrid" plus, where they apply, the management port and
     * "--jmx".
     */
    private boolean      m_bClusterEnvAware     = false;
    private String       m_sType                = null;
    private String       m_sExecutable          = null;
    private List<String> m_lArguments           = new ArrayList<String>();
    private int          m_nJolokiaPortRangeMin = 0;
    private int          m_nJolokiaPortRangeMax = 0;
    private int          m_nJmxPort             = 0;
}
