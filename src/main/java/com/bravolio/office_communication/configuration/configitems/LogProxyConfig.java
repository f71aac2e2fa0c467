/*
 * Reads the log proxy settings (interface, host and port) from the "/log/proxy" configuration
 * package and republishes them as JVM system properties. The configuration object is loaded lazily
 * per instance on first access and reused by every getter.
 */
package com.bravolio.office_communication.configuration.configitems;

import com.bravolio.office_communication.configuration.ConfigAccess;
import com.bravolio.office_communication.tools.config.IComplexConfiguration;

import org.apache.commons.lang.Validate;

//-------------------------------------------------------------------------------------------------
public class LogProxyConfig
{
    //---------------------------------------------------------------------------
    public static final String CONFIG_PACKAGE           = "/log/proxy";
    /**
     * The keys are built from this prefix. For example, CFGKEY_PROXY_HOST becomes
     * "log.proxy.host", the same name pushSettingsToLogEnvironment later uses for the system
     * property.
     */
    public static final String CFGKEY_PREFIX            = "log.proxy";

    public static final String CFGKEY_PROXY_INTERFACE   = CFGKEY_PREFIX + ".interface";
    public static final String CFGKEY_PROXY_HOST        = CFGKEY_PREFIX + ".host";
    public static final String CFGKEY_PROXY_PORT        = CFGKEY_PREFIX + ".port";

    //---------------------------------------------------------------------------
    private LogProxyConfig()
        throws Exception
    {}

    //---------------------------------------------------------------------------
    public static LogProxyConfig access ()
        throws Exception
    {
        // Each call returns a fresh instance, so each instance fetches its own configuration
        // object on first use.
        LogProxyConfig aConfig = new LogProxyConfig();
        return aConfig;
    }

    //---------------------------------------------------------------------------
    public String getInterface()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_PROXY_INTERFACE, String.class);
    }

    //---------------------------------------------------------------------------
    public String getHost()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_PROXY_HOST, String.class);
    }

    public int getPort()
        throws Exception
    {
        // The port is read as a number and unboxed, so callers always get a primitive int.
        return mem_Config ().get (CFGKEY_PROXY_PORT, int.class).intValue();
    }

    //---------------------------------------------------------------------------
    public String getPortAsString()
        throws Exception
    {
        // Converts the port to decimal text, e.g. 4560 becomes "4560", for use as a system
        // property value.
        return Integer.toString (getPort ());
    }

    //---------------------------------------------------------------------------
    /** Validates the proxy settings and publishes them as system properties. */
    public void pushSettingsToLogEnvironment()
        throws Exception
    {
        String sInterface = getInterface  ();
        String sPort      = getPortAsString ();
        String sHost      = getHost ();
        
        // Validate.notEmpty throws IllegalArgumentException with the given message when the value
        // is null or an empty string. No property is set unless all three checks pass.
        Validate.notEmpty(sInterface, "Miss setting 'interface'.");
        Validate.notEmpty(sPort     , "Miss setting 'port'.");
        Validate.notEmpty(sHost     , "Miss setting 'host'."); 
        
        // The property names equal the CFGKEY_* values, so readers of either source see the same
        // keys.
        System.setProperty ("log.proxy.interface", sInterface);
        System.setProperty ("log.proxy.port", sPort);
        System.setProperty ("log.proxy.host", sHost);
    }
    
    //---------------------------------------------------------------------------
    final IComplexConfiguration mem_Config()
        throws Exception
    {
        // The first call loads the package through ConfigAccess, and later calls on this instance
        // reuse the cached result.
        if (m_iConfig == null)
        {
            m_iConfig = ConfigAccess.accessConfig(CONFIG_PACKAGE);
        }
        
        return m_iConfig;
    }
    
    //---------------------------------------------------------------------------
    private IComplexConfiguration m_iConfig = null;
}
