/*
 * Each getter looks up one "jms.server" key with a target type through mem_Config, which opens the
 * configuration on first use and keeps it for the instance. Interface, host, port, connection
 * factory and persistence directory are read without a fallback. The persistence flag and the two
 * garbage collection settings pass one: false, 0 and 60000. getPortAsString formats the result of
 * getPort. Because access() returns a fresh instance on each call, the loaded configuration is
 * shared only between getters of the same instance.
 */
package com.bravolio.office_communication.configuration.configitems;

import com.bravolio.office_communication.configuration.ConfigAccess;
import com.bravolio.office_communication.tools.config.IComplexConfiguration;

/**
 * Read access to the JMS server settings in package "/jms/server", with keys prefixed
 * "jms.server".
 */
public class JmsServerConfig
{
    //---------------------------------------------------------------------------
    public static final String CONFIG_PACKAGE           = "/jms/server";
    /**
     * Every key below is built from this prefix, so changing it renames them all; the package path
     * in CONFIG_PACKAGE is separate.
     */
    public static final String CFGKEY_PREFIX            = "jms.server";

    /**
     * Resolves to "jms.server.interface"; the host and port keys follow the same pattern.
     */
    public static final String CFGKEY_SERVER_INTERFACE  = CFGKEY_PREFIX + ".interface";
    public static final String CFGKEY_SERVER_HOST       = CFGKEY_PREFIX + ".host";
    /**
     * Resolves to "jms.server.port" and is read by getPort as an int.
     */
    public static final String CFGKEY_SERVER_PORT       = CFGKEY_PREFIX + ".port";
    /**
     * The resulting key is "jms.server.connection-factory".
     */
    public static final String CFGKEY_SERVER_CONNECTION_FACTORY  = CFGKEY_PREFIX + ".connection-factory";
    /**
     * Read by isPersistenceEnabled with a false fallback.
     */
    public static final String CFGKEY_PERSISTENCE_ENABLED        = CFGKEY_PREFIX + ".persistence.enabled";
    /**
     * Read by getPersistenceDirectory with no fallback.
     */
    public static final String CFGKEY_PERSISTENCE_DIR            = CFGKEY_PREFIX + ".persistence.dir";
    /**
     * Resolves to "jms.server.gc.frequency", read with 0 as the fallback.
     */
    public static final String CFGKEY_GC_FREQUENCY               = CFGKEY_PREFIX + ".gc.frequency";
    /**
     * Resolves to "jms.server.gc.inactive-timeout-before-gc", read with 60000 as the fallback.
     */
    public static final String CFGKEY_GC_INACTIVE_TIMEOUT        = CFGKEY_PREFIX + ".gc.inactive-timeout-before-gc";

    //---------------------------------------------------------------------------
    private JmsServerConfig()
        throws Exception
    {}

    //---------------------------------------------------------------------------
    public static JmsServerConfig access ()
        throws Exception
    {
        // The constructor is private, so this is the only way to get an instance; no configuration
        // is opened yet.
        JmsServerConfig aConfig = new JmsServerConfig();
        return aConfig;
    }

    //---------------------------------------------------------------------------
    public String getInterface()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_SERVER_INTERFACE, String.class);
    }

    //---------------------------------------------------------------------------
    public String getHost()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_SERVER_HOST, String.class);
    }

    /**
     * The value is unboxed with intValue(); getPortAsString calls this method, so both see the
     * same port.
     */
    public int getPort()
        throws Exception
    {
        // No default is passed for the port.
        return mem_Config ().get (CFGKEY_SERVER_PORT, int.class).intValue();
    }

    //---------------------------------------------------------------------------
    public String getPortAsString()
        throws Exception
    {
        // The port is turned into a decimal string, for example 61616 becomes "61616".
        return Integer.toString (getPort ());
    }

    //---------------------------------------------------------------------------
    public String getConnectionFactory()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_SERVER_CONNECTION_FACTORY, String.class);
    }
    
    //---------------------------------------------------------------------------
    public boolean isPersistenceEnabled()
        throws Exception
    {
        // Boolean.FALSE as fallback makes a missing key read as disabled.
        return mem_Config ().get (CFGKEY_PERSISTENCE_ENABLED, Boolean.class, Boolean.FALSE).booleanValue();
    }

    //---------------------------------------------------------------------------
    public String getPersistenceDirectory()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_PERSISTENCE_DIR, String.class);
    }

    //---------------------------------------------------------------------------
    /** period in ms between two purges of inactive destinations; 0 disables them. */
    public int getGCFrequency()
        throws Exception
    {
        // The fallback 0 means that a missing key gives the same value as an explicit 0.
        return mem_Config ().get (CFGKEY_GC_FREQUENCY, Integer.class, 0).intValue();
    }

    //---------------------------------------------------------------------------
    /** time in ms a destination must be inactive before it is purged. */
    public int getGCInactiveTimeoutBeforeGC()
        throws Exception
    {
        // The fallback 60000 ms equals 60 seconds of inactivity.
        return mem_Config ().get (CFGKEY_GC_INACTIVE_TIMEOUT, Integer.class, 60000).intValue();
    }

    //---------------------------------------------------------------------------
    final IComplexConfiguration mem_Config()
        throws Exception
    {
        // The configuration is loaded on first use and reused by all getters of this instance.
        if (m_iConfig == null)
        {
            // The field is set only after accessConfig returns, so a failing load leaves m_iConfig
            // null and the next getter tries again.
            m_iConfig = ConfigAccess.accessConfig(CONFIG_PACKAGE);
        }
        
        // Every later call returns this same handle without loading again.
        return m_iConfig;
    }
    
    //---------------------------------------------------------------------------
    private IComplexConfiguration m_iConfig = null;
}
