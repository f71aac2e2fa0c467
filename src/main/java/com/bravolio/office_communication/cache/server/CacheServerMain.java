/*
 * Runs a cache server process from start to exit. It parses the command line and starts the log
 * proxy client, then configures an HZServer from CacheServerConfig and starts it. After a
 * successful start it registers a JVM shutdown hook that stops the server and tells the cluster
 * manager the app has started. The main thread then waits in join until the server ends.
 */
package com.bravolio.office_communication.cache.server;

import com.bravolio.office_communication.cache.server.cmdline.CacheServerCmdLine;
import com.bravolio.office_communication.cluster_management.core.ClusterManagerRemoteControl;
import com.bravolio.office_communication.cluster_management.core.IClusterManagerRemoteControl;
import com.bravolio.office_communication.cluster_management.core.impl.messages.EAppState;
import com.bravolio.office_communication.configuration.configitems.CacheServerConfig;
import com.bravolio.office_communication.configuration.configitems.JmsServerConfig;
import com.bravolio.office_communication.configuration.configitems.LogProxyConfig;
import com.bravolio.office_communication.jms.core.plain.JMSEnv;
import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.LogProxyClient;
import com.bravolio.office_communication.tools.logging.LogUtils;
import com.bravolio.office_communication.tools.logging.v2.LogContext;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;
import com.bravolio.office_communication.tools.persistence.impl.HZServer;

public class CacheServerMain  
{

    /**
     * starts the whole hazelcast server.
     */
    public static void main(String[] lArgs)
    {
        // LOG stays null until the logger is created, so a failure in an earlier step reaches the
        // catch with a null logger.
        Logger LOG = null;
        try
        {
            LogUtils.disableLoggingBeforeStart();

            CacheServerCmdLine aCmdLine = new CacheServerCmdLine();
            aCmdLine.parse(lArgs);
            
            // A help request prints usage and returns before logging, configuration or the server
            // are touched, so the process ends without status 1.
            if (aCmdLine.needsHelp()) {
                aCmdLine.printHelp();
                return;
            }

            // The UCRID is passed to both the log proxy client and the cluster-manager
            // notification below, next to the same app name "cache-server".
            String sUCRID = aCmdLine.getUCRID();

            LogUtils.enablePIDLogging();
            LogUtils.enableAutoFlushOnShutdown();

            LogProxyConfig     aLogConf         = LogProxyConfig.access();
            LogProxyClient     aLogClient       = LogProxyClient.create("cache-server", sUCRID);
                               aLogClient.setHost(aLogConf.getHost());
                               aLogClient.setPort(aLogConf.getPort());
                               aLogClient.start();

            LOG = Slf4JLogger.create(CacheServerMain.class);
            HZServer aServer = new HZServer();

            CacheServerConfig aConfig    = CacheServerConfig.access();
            String            sInterface = aConfig.getInterface();
            int               nPort      = aConfig.getPort()     ;
            String            sId        = aConfig.getId();
            String            sPassword  = aConfig.getPassword();

            JmsServerConfig aJMSCfg = JmsServerConfig.access();
            JMSEnv          aJMSEnv = JMSEnv.create();
                            aJMSEnv.setServerIP  (aJMSCfg.getHost());
                            aJMSEnv.setServerPort(aJMSCfg.getPort());

            LogContext aLog = LOG.inCategory("Cache", "Server")
                                 .setVar("Id"     , sId                     )
                                 .setVar("Address", sInterface + ":" + nPort)
                                 .setVar("UCRID"  , sUCRID                  );

            aLog.forLevel(ELogLevel.E_INFO).withMessage("Configure").log();

            // All settings, including the optional persistence directory, are applied before
            // start(), which is the point where the server uses them.
            aServer.setInterface(sInterface);
            aServer.setPort     (nPort      );
            aServer.setId       (sId        );
            aServer.setPassword (sPassword  );

            if (aConfig.isPersistenceEnabled())
                aServer.enablePersistence(aConfig.getPersistenceDir());

            aLog.forLevel(ELogLevel.E_INFO).withMessage("Start").log();
            aServer.start();
            aLog.forLevel(ELogLevel.E_INFO).withMessage("Started").log();

            // The hook is registered only after start() returns, so a failed start goes straight
            // to the catch and exit(1) without a hook.
            impl_registerShutdownHandler(aServer, aLog);

            aLog.forLevel(ELogLevel.E_INFO).withMessage("notify cluster-manager - process is ready to be used ...").log();

            // The cluster manager learns the process is ready only after the server has started
            // and the shutdown hook is in place.
            IClusterManagerRemoteControl aNotify = ClusterManagerRemoteControl.getForJMSEnv();
                                         aNotify.notifyAppState("cache-server", sUCRID, EAppState.E_STARTED);

            // Blocks the main thread until the server stops, so "End" is logged only after that.
            aServer.join();
            aLog.forLevel(ELogLevel.E_INFO).withMessage("End").log();
        }
        catch(Throwable ex)
        {
            // Any failure, including a parse error, is logged and ends the process with status 1,
            // so whoever started it sees the failure.
            LogUtils.logErrorQuietly(LOG, ex);
            System.exit(1);
        }
    }

    /**
     * registers a JVM shutdown hook which stops the given server.
     *
     * @throws Exception
     */
    private static void impl_registerShutdownHandler(final HZServer       aServer,
                                                     final LogContext     aLog   ) throws Exception
    {
        aLog.forLevel(ELogLevel.E_INFO).withMessage("register shutdown handler ...").log();

        // The hook runs when the JVM shuts down, including after System.exit; any Throwable from
        // logging or stopping is swallowed so the rest of the shutdown goes on.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run()
            {
                try
                {
                    aLog.forLevel(ELogLevel.E_INFO).withMessage("shutdown triggered ...").log();
                    aServer.stop();
                }
                catch(Throwable ex)
                {
                }
            }
        });
    }


}
