/*
 * Reads the cache server settings by joining CFGKEY_PREFIX with a suffix and handing that key,
 * together with the wanted Java type, to IComplexConfiguration.get through mem_Config. The store
 * type and persistence flag getters pass a third argument as a fallback, while the others pass
 * none and return whatever get yields. getPortAsString builds on getPort, so both read the same
 * key. The cached configuration handle is the only state an instance holds, so a caller can keep
 * one instance and call several getters on it without reloading.
 */
package com.bravolio.office_communication.configuration.configitems;

import com.bravolio.office_communication.configuration.ConfigAccess;
import com.bravolio.office_communication.tools.config.IComplexConfiguration;

/**
 * Read access to the cache server settings in package "/cache/server". Every access() call returns
 * a new instance with its own lazily loaded configuration.
 */
public class CacheServerConfig
{
    //---------------------------------------------------------------------------
    public static final String CONFIG_PACKAGE             = "/cache/server";
    /**
     * Keys are built from this prefix, for example "cache.server.port".
     */
    public static final String CFGKEY_PREFIX              = "cache.server";

    /**
     * Each key is the prefix plus a suffix, so this one resolves to "cache.server.interface";
     * changing CFGKEY_PREFIX renames all eight keys at once.
     */
    public static final String CFGKEY_SERVER_INTERFACE    = CFGKEY_PREFIX + ".interface";
    public static final String CFGKEY_SERVER_HOST         = CFGKEY_PREFIX + ".host";
    public static final String CFGKEY_SERVER_PORT         = CFGKEY_PREFIX + ".port";
    public static final String CFGKEY_SERVER_ID           = CFGKEY_PREFIX + ".id";
    public static final String CFGKEY_SERVER_PASSWORD     = CFGKEY_PREFIX + ".password";
    /**
     * Multi-part suffixes work the same way, giving "cache.server.store.type" here.
     */
    public static final String CFGKEY_STORE_TYPE          = CFGKEY_PREFIX + ".store.type";
    /**
     * Read by isPersistenceEnabled with a false fallback, while the directory under the next key
     * is read with none.
     */
    public static final String CFGKEY_PERSISTENCE_ENABLED = CFGKEY_PREFIX + ".persistence.enabled";
    public static final String CFGKEY_PERSISTENCE_DIR     = CFGKEY_PREFIX + ".persistence.dir";

    //---------------------------------------------------------------------------
    private CacheServerConfig()
        throws Exception
    {}

    //---------------------------------------------------------------------------
    public static CacheServerConfig access ()
        throws Exception
    {
        // The constructor is private, so this is the only way to get an instance; nothing is
        // loaded until the first getter runs.
        CacheServerConfig aConfig = new CacheServerConfig();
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
     * The port is read with int.class and unboxed with intValue(); getPortAsString relies on this
     * method rather than reading the key again.
     */
    public int getPort()
        throws Exception
    {
        // No default is passed here, unlike the numeric getters in CalcEngineConfig.
        return mem_Config ().get (CFGKEY_SERVER_PORT, int.class).intValue();
    }

    //---------------------------------------------------------------------------
    public String getPortAsString()
        throws Exception
    {
        // The port is turned into a decimal string, for example 8080 becomes "8080".
        return Integer.toString (getPort ());
    }

    //---------------------------------------------------------------------------
    public String getId()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_SERVER_ID, String.class);
    }

    //---------------------------------------------------------------------------
    public String getPassword()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_SERVER_PASSWORD, String.class);
    }
    
    //---------------------------------------------------------------------------
    /** optional; "" when absent. */
    public String getStoreType()
        throws Exception
    {
        // The third argument "" is the fallback handed to get.
        return mem_Config ().get (CFGKEY_STORE_TYPE, String.class, "");
    }

    //---------------------------------------------------------------------------
    public boolean isPersistenceEnabled()
        throws Exception
    {
        // Boolean.FALSE is passed as the fallback, so a missing key still gives booleanValue() a
        // value and reads as false.
        return mem_Config ().get (CFGKEY_PERSISTENCE_ENABLED, Boolean.class, Boolean.FALSE).booleanValue();
    }

    //---------------------------------------------------------------------------
    public String getPersistenceDir()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_PERSISTENCE_DIR, String.class);
    }

    //---------------------------------------------------------------------------
    final IComplexConfiguration mem_Config()
        throws Exception
    {
        // The configuration is loaded on the first getter call and reused by all later getters of
        // this instance.
        if (m_iConfig == null)
        {
            // The field is assigned only after accessConfig returns, so if that call throws,
            // m_iConfig stays null and the next getter tries to load again.
            m_iConfig = ConfigAccess.accessConfig(CONFIG_PACKAGE);
        }
        
        // Later calls skip the load and return this same handle.
        return m_iConfig;
    }
    
    //---------------------------------------------------------------------------
    private IComplexConfiguration m_iConfig = null;
}
