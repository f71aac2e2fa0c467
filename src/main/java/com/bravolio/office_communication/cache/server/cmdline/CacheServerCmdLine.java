/*
 * Command-line parser for the cache server that passes the app name "cache-server" to the shared
 * cluster-app parsing base.
 */
package com.bravolio.office_communication.cache.server.cmdline;

import com.bravolio.office_communication.cluster_management.core.ClusterAppCmdLineBase;

public class CacheServerCmdLine extends ClusterAppCmdLineBase
{

    /**
     * create new instance.
     * 
     * @throws Exception
     */
    public CacheServerCmdLine() throws Exception
    {
        super("cache-server");
    }

}
