/*
 * Gives typed read access to the calc engine settings in package "/calcengine": queue names, a
 * request timeout, retry values, feature switches, load balancer choices and a restore path. Each
 * getter asks mem_Config for the lazily loaded IComplexConfiguration and calls get with a key, a
 * type and, in seven of the eleven getters that read a key, a fallback value. Two getters turn
 * text into enum values through ELoadBalancerMode.fromString and ELoadBalancerType.fromString, and
 * getRetryWaitInS derives seconds from getRetryWaitInMS. Only access() creates instances, because
 * the constructor is private.
 */
package com.bravolio.office_communication.configuration.configitems;

import com.bravolio.office_communication.configuration.ConfigAccess;
import com.bravolio.office_communication.tools.config.IComplexConfiguration;

//-------------------------------------------------------------------------------------------------
public class CalcEngineConfig
{
    //---------------------------------------------------------------------------
    public static final String CONFIG_PACKAGE                      = "/calcengine";
    /**
     * Keys are built from this prefix, for example "calcengine.retry.wait".
     */
    public static final String CFGKEY_PREFIX                       = "calcengine";

    /**
     * Resolves to "calcengine.queue.in" and is read by getInQueue with no fallback.
     */
    public static final String CFGKEY_QUEUE_CALCENGINE_IN          = CFGKEY_PREFIX + ".queue.in";
    /**
     * Resolves to "calcengine.queue.out", the counterpart read by getOutQueue.
     */
    public static final String CFGKEY_QUEUE_CALCENGINE_OUT         = CFGKEY_PREFIX + ".queue.out";
    /**
     * Resolves to "calcengine.enable.restore-documents"; getRestoreDocumentsPath reads a separate
     * key for the path.
     */
    public static final String CFGKEY_ENABLE_RESTORE_DOCUMENTS     = CFGKEY_PREFIX + ".enable.restore-documents";
    public static final String CFGKEY_RETRY_COUNT                  = CFGKEY_PREFIX + ".retry.count";
    public static final String CFGKEY_RETRY_WAIT                   = CFGKEY_PREFIX + ".retry.wait";
    /**
     * Read together with DEFAULT_REQUEST_TIMEOUT_IN_MS, so its value is taken as milliseconds.
     */
    public static final String CFGKEY_REQUEST_TIMEOUT              = CFGKEY_PREFIX + ".request.timeout";
    public static final String CFGKEY_ENABLE_TRANSACTIONS          = CFGKEY_PREFIX + ".enable.transactions";
    public static final String CFGKEY_ENABLE_SIMULATOR             = CFGKEY_PREFIX + ".enable.simulator";
    /**
     * The mode is stored as text and only becomes an ELoadBalancerMode in getLoadBalancerMode.
     */
    public static final String CFGKEY_LOAD_BALANCER_MODE           = CFGKEY_PREFIX + ".load-balancer.mode";
    /**
     * Like the mode, the type is stored as text and parsed by ELoadBalancerType.fromString.
     */
    public static final String CFGKEY_LOAD_BALANCER_TYPE           = CFGKEY_PREFIX + ".load-balancer.type";
    /**
     * Read with "" as the fallback, so callers test for an empty string rather than null.
     */
    public static final String CFGKEY_RESTORE_DOCUMENTS_PATH       = CFGKEY_PREFIX + ".restore-documents.path";

    //---------------------------------------------------------------------------
    public static final int DEFAULT_REQUEST_TIMEOUT_IN_MS   = 55000;
    
    /**
     * Used by getRetryCount when the key is absent.
     */
    public static final int DEFAULT_RETRY_COUNT             = 5;

    /**
     * Used by getRetryWaitInMS when the key is absent. It equals 5 s through getRetryWaitInS.
     */
    public static final int DEFAULT_RETRY_WAIT_IN_MS        = 5000;

    //---------------------------------------------------------------------------
    private CalcEngineConfig()
        throws Exception
    {}

    //---------------------------------------------------------------------------
    public static CalcEngineConfig access ()
        throws Exception
    {
        // No instance is shared. Each call gets its own configuration handle.
        CalcEngineConfig aConfig = new CalcEngineConfig();
        // Nothing is loaded here; the first getter call triggers mem_Config.
        return aConfig;
    }
    
    //---------------------------------------------------------------------------
    public String getInQueue()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_QUEUE_CALCENGINE_IN, String.class);
    }

    //---------------------------------------------------------------------------
    public String getOutQueue()
        throws Exception
    {
        return mem_Config ().get (CFGKEY_QUEUE_CALCENGINE_OUT, String.class);
    }

    //---------------------------------------------------------------------------
    public boolean isRestoreDocumentsEnabled()
        throws Exception
    {
        // No default is passed here, unlike the three numeric settings below.
        return mem_Config ().get (CFGKEY_ENABLE_RESTORE_DOCUMENTS, Boolean.class).booleanValue();
    }

    //---------------------------------------------------------------------------
    public int getRequestTimeoutInMS()
        throws Exception
    {
        // Falls back to 55000 ms when the key is absent.
        return mem_Config ().get (CFGKEY_REQUEST_TIMEOUT, Integer.class, DEFAULT_REQUEST_TIMEOUT_IN_MS).intValue();
    }

    //---------------------------------------------------------------------------
    public int getRetryCount()
        throws Exception
    {
        // DEFAULT_RETRY_COUNT, 5, is handed to get as the fallback and the boxed result is unboxed
        // with intValue().
        return mem_Config ().get (CFGKEY_RETRY_COUNT, Integer.class, DEFAULT_RETRY_COUNT).intValue();
    }

    //---------------------------------------------------------------------------
    public int getRetryWaitInMS()
        throws Exception
    {
        // DEFAULT_RETRY_WAIT_IN_MS, 5000, is the fallback; getRetryWaitInS reads through this
        // method, so both share one value.
        return mem_Config ().get (CFGKEY_RETRY_WAIT, Integer.class, DEFAULT_RETRY_WAIT_IN_MS).intValue();
    }

    //---------------------------------------------------------------------------
    public int getRetryWaitInS()
        throws Exception
    {
        int nWaitInMS = getRetryWaitInMS();
        // Integer division truncates. For example, 5000 gives 5, 1500 gives 1 and any value below
        // 1000 gives 0.
        return (nWaitInMS / 1000);
    }

    //---------------------------------------------------------------------------
    public boolean isTransactionsOn()
        throws Exception
    {
        // Boolean.FALSE as fallback means transactions read as off when the key is missing.
        return mem_Config ().get (CFGKEY_ENABLE_TRANSACTIONS, Boolean.class, Boolean.FALSE).booleanValue();
    }

    //---------------------------------------------------------------------------
    public boolean isSimulatorOn()
        throws Exception
    {
        // Same pattern as isTransactionsOn, so the simulator reads as off when the key is missing.
        return mem_Config ().get (CFGKEY_ENABLE_SIMULATOR, Boolean.class, Boolean.FALSE).booleanValue();
    }

    //---------------------------------------------------------------------------
    /** round robin when absent, the default of DynamicMessageRouterRules. */
    public ELoadBalancerMode getLoadBalancerMode()
        throws Exception
    {
        // The fallback is the enum's own string constant rather than an enum value, so the absent
        // case and the configured case both pass through fromString.
        String sMode = mem_Config ().get (CFGKEY_LOAD_BALANCER_MODE, String.class, ELoadBalancerMode.STR_ROUND_ROBIN);
        // How unknown mode strings are handled is decided by fromString, not here.
        return ELoadBalancerMode.fromString(sMode);
    }

    //---------------------------------------------------------------------------
    /** null when absent. */
    public ELoadBalancerType getLoadBalancerType()
        throws Exception
    {
        // No fallback is passed, and the raw result of get goes straight into fromString.
        return ELoadBalancerType.fromString(mem_Config ().get (CFGKEY_LOAD_BALANCER_TYPE, String.class));
    }

    //---------------------------------------------------------------------------
    /** optional; "" when absent. */
    public String getRestoreDocumentsPath()
        throws Exception
    {
        // The fallback "" keeps this getter from handing back null for a missing key.
        return mem_Config ().get (CFGKEY_RESTORE_DOCUMENTS_PATH, String.class, "");
    }

    //---------------------------------------------------------------------------
    final IComplexConfiguration mem_Config()
        throws Exception
    {
        // The configuration is loaded once per instance, on the first getter call.
        if (m_iConfig == null)
            m_iConfig = ConfigAccess.accessConfig(CONFIG_PACKAGE);
        
        // If accessConfig threw, m_iConfig is still null here on no path, because the exception
        // leaves before this line and the next call retries the load.
        return m_iConfig;
    }
    
    //---------------------------------------------------------------------------
    private IComplexConfiguration m_iConfig = null;
}
