/*
 * Starts the spreadsheet calculation engine in either server or worker mode. It parses the command
 * line, starts a log-proxy client, reads the JMS, cache and calc-engine settings, validates them
 * and picks a Camel context resource by mode and load-balancer type. It then copies the settings
 * into the embedded Camel context as context variables and activates profiles. Only after that
 * does it start the context and report the process as started to the cluster manager, which it
 * looks up as a bean of the running context. The main thread then blocks in join(), and any
 * Throwable along the way ends the process with exit status 1.
 */
package com.bravolio.office_communication.office.jms.spreadsheet.context;

import com.bravolio.office_communication.cluster_management.core.ClusterContextConst;
import com.bravolio.office_communication.cluster_management.core.impl.ClusterManagerRemoteControl4Camel;
import com.bravolio.office_communication.cluster_management.core.impl.messages.EAppState;
import com.bravolio.office_communication.configuration.configitems.CacheServerConfig;
import com.bravolio.office_communication.configuration.configitems.CalcEngineConfig;
import com.bravolio.office_communication.configuration.configitems.ELoadBalancerMode;
import com.bravolio.office_communication.configuration.configitems.ELoadBalancerType;
import com.bravolio.office_communication.configuration.configitems.JmsServerConfig;
import com.bravolio.office_communication.configuration.configitems.LogProxyConfig;
import com.bravolio.office_communication.jms.core.camel.CamelUtils;
import com.bravolio.office_communication.jms.core.camel.ContextVariable;
import com.bravolio.office_communication.jms.core.camel.EmbeddedCamelContext;
import com.bravolio.office_communication.office.jms.spreadsheet.context.cmdline.CmdLine;
import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.LogProxyClient;
import com.bravolio.office_communication.tools.logging.LogUtils;
import com.bravolio.office_communication.tools.logging.v2.LogContext;
import com.bravolio.office_communication.tools.logging.v2.LogVars;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class Main {
    /**
     * The two accepted mode values; the given mode is lowercased before comparison, so "Server" or
     * "WORKER" also match.
     */
    public static final String MODE_SERVER = "server";
    public static final String MODE_WORKER = "worker";

    public static void main(String[] lArgs) {
        // Stays null until the log-proxy client has started and the logger is created, so a
        // failure before that point reaches logErrorQuietly with a null logger.
        Logger LOG = null;

        try {
            //
            // prepare a basic mechanism to disable a lot of log output until
            // the logging system is initialized right.
            //
            LogUtils.disableLoggingBeforeStart();

            //
            // parsing given command line parameter
            //
            CmdLine aCmdLine = new CmdLine();
            aCmdLine.parse(lArgs);

            // A help request returns before any logging, configuration or context work is done, so
            // the process ends normally without touching the cluster manager.
            if (aCmdLine.needsHelp()) {
                aCmdLine.printHelp();
                return;
            }

            // getting some important command line parameter

            String sMode = aCmdLine.getMode();
            String sUCRID = aCmdLine.getUCRID();

            // StringUtils.lowerCase returns null for a null mode, and that null then fails both
            // equals checks below and is rejected like any other unknown value.
            sMode = StringUtils.lowerCase(sMode);

            // check mode. Only server or worker are supported
            if (!StringUtils.equals(sMode, MODE_SERVER) && !StringUtils.equals(sMode, MODE_WORKER)) {
                // Thrown before the logger exists, so the catch block receives it with LOG still
                // null and exits with status 1.
                throw new IllegalArgumentException("Unsupported mode : " + sMode);
            }

            //
            // enable some specialized behaviour of our logging system
            //
            if (aCmdLine.isDebugEnabled()) {
                // Debug logging is switched on only when the command line asks for it, and before
                // the PID and auto-flush settings.
                LogUtils.enableDebugLogging();
            }
            LogUtils.enablePIDLogging();
            LogUtils.enableAutoFlushOnShutdown();

            //
            // create and start a client for our central log proxy server
            //
            LogProxyConfig aLogConf = LogProxyConfig.access();

            // The log-proxy client name follows the mode and matches the app id later reported to
            // the cluster manager for the same mode.
            LogProxyClient aLogClient = null;
            if (StringUtils.equals(sMode, MODE_SERVER)) {
                aLogClient = LogProxyClient.create("calcengine-server", sUCRID);
            } else {
                aLogClient = LogProxyClient.create("calcengine-worker", sUCRID);
            }

            aLogClient.setHost(aLogConf.getHost());
            aLogClient.setPort(aLogConf.getPort());
            aLogClient.start();

            //
            // create context (includes initialize configurable params with default values)
            //

            LOG = Slf4JLogger.create(Main.class);

            // The context variables and profiles defined further down are all applied to this
            // instance before it is started.
            EmbeddedCamelContext aContext = EmbeddedCamelContext.get();

            //
            // read external configuration for required values
            //
            JmsServerConfig aJmsServerCfg = JmsServerConfig.access();
            CacheServerConfig aCacheServerCfg = CacheServerConfig.access();
            CalcEngineConfig aCalcEngineCfg = CalcEngineConfig.access();

            final String sJmsHost = aJmsServerCfg.getHost();
            final String sJmsPort = aJmsServerCfg.getPortAsString();
            final String sJmsImpl = aJmsServerCfg.getConnectionFactory();

            final String sCacheHost = aCacheServerCfg.getHost();
            final String sCachePort = aCacheServerCfg.getPortAsString();
            final String sCacheId = aCacheServerCfg.getId();
            // This password is handed to the Camel context unchanged but appears only masked as
            // "****" in the debug log variables.
            final String sCachePassword = aCacheServerCfg.getPassword();
            final String sCacheStoreType = aCacheServerCfg.getStoreType();

            final String sCEInQueue = aCalcEngineCfg.getInQueue();
            final String sCEOutQueue = aCalcEngineCfg.getOutQueue();
            final int nCERetryCount = aCalcEngineCfg.getRetryCount();
            final int nCERetryWait = aCalcEngineCfg.getRetryWaitInMS();
            final boolean bEnableTransactions = aCalcEngineCfg.isTransactionsOn();
            // The load-balancer mode is reduced to its string form because context variables are
            // strings, while the type stays an enum so it can select the context resource below.
            final String sCELoadBalancerMode =  ELoadBalancerMode.toString(aCalcEngineCfg.getLoadBalancerMode());
            final ELoadBalancerType eCELoadBalancerType = aCalcEngineCfg.getLoadBalancerType();

            //
            // from here we can start logging ...
            //
            String sContextRes = null;
            String sAppId = null;
            String sLogCategory = null;

            // Server and worker differ in app id, log category and context resource; only the
            // server branch looks at the load-balancer type.
            if (StringUtils.equals(sMode, MODE_SERVER)) {
                sAppId = "calcengine-server";
                sLogCategory = "Server";

                // E_SERVER_DYNAMIC_ROUTER and E_CLIENT_EMBEDDED both load the dynamic-router
                // resource, while E_SERVER_SIMPLE loads the simple one.
                if (eCELoadBalancerType == ELoadBalancerType.E_SERVER_DYNAMIC_ROUTER) {
                    sContextRes = "/res/spreadsheet-server-context-lb-dr.xml";
                } else if (eCELoadBalancerType == ELoadBalancerType.E_SERVER_SIMPLE) {
                    sContextRes = "/res/spreadsheet-server-context-lb-simple.xml";
                } else if (eCELoadBalancerType == ELoadBalancerType.E_CLIENT_EMBEDDED) {
                    sContextRes = "/res/spreadsheet-server-context-lb-dr.xml";
                    // With client-embedded the server still starts, using the dynamic-router
                    // context, after only a warning.
                    LOG.inCategory("Spreadsheet", sLogCategory)
                    .forLevel(ELogLevel.E_WARNING).withMessage("Load balancer type 'client-embedded' do not need a standalone CE Server. Please configure your cluster setup right.").log();
                } else {
                    // Any other load-balancer type, including null since every comparison above
                    // then fails, aborts startup before validation or any context configuration.
                    throw new RuntimeException("No support for load balancer type '"+eCELoadBalancerType+"' implemented yet.");
                }
            } else {
                sAppId = "calcengine-worker";
                sLogCategory = "Worker";
                // Worker mode always uses the same resource whatever the load-balancer type; the
                // load-balancer mode string still reaches the context as a variable.
                sContextRes = "/res/spreadsheet-worker-context.xml";
            }

            // The debug variables come from an anonymous LogVars callback that reads the locals
            // captured above, which is why those locals are final.
            LogContext aLog = LOG.inCategory("Spreadsheet", sLogCategory)
                .forLevel(ELogLevel.E_DEBUG).withVars(new LogVars() {
                    @Override
                    public void defineVars(Map<String, Object> lVars) throws Exception {
                        lVars.put("UCRID", sUCRID);

                        lVars.put("jms.server.host",                        sJmsHost);
                        lVars.put("jms.server.port",                        sJmsPort);
                        lVars.put("jms.server.connection-factory",          sJmsImpl);

                        lVars.put("cache.server.host",                      sCacheHost);
                        lVars.put("cache.server.port",                      sCachePort);
                        lVars.put("cache.server.id",                        sCacheId);
                        // never write the password itself into the log
                        lVars.put("cache.server.password",                  "****");
                        lVars.put("cache.server.store.type",                sCacheStoreType);

                        lVars.put("calcengine.queue.in",                    sCEInQueue);
                        lVars.put("calcengine.queue.out",                   sCEOutQueue);
                        // Retry values go into the log variables as Integers, unlike the strings
                        // given to the context later.
                        lVars.put("calcengine.retry.count",                 nCERetryCount);
                        lVars.put("calcengine.retry.wait",                  nCERetryWait);
                    }
                });

            // Logged before validation, so "Configure" appears even when a missing entry then
            // aborts startup.
            aLog.forLevel(ELogLevel.E_INFO).withMessage("Configure").log();

            // Validate.notEmpty throws for null or empty values, and the catch block turns that
            // into exit status 1. The store type, retry values and load-balancer mode are not
            // checked here.
            Validate.notEmpty(sJmsHost, "Miss configuration entry 'jms.server.host'.");
            Validate.notEmpty(sJmsPort, "Miss configuration entry 'jms.server.port'.");
            Validate.notEmpty(sJmsImpl, "Miss configuration entry 'jms.server.connection-factory'.");

            Validate.notEmpty(sCacheHost, "Miss configuration entry 'cache.server.host'.");
            Validate.notEmpty(sCachePort, "Miss configuration entry 'cache.server.port'.");
            Validate.notEmpty(sCacheId, "Miss configuration entry 'cache.server.id'.");
            // Checks the real password, not the masked value shown in the log.
            Validate.notEmpty(sCachePassword, "Miss configuration entry 'cache.server.password'.");

            Validate.notEmpty(sCEInQueue, "Miss configuration entry 'calcengine.queue.in'.");
            Validate.notEmpty(sCEOutQueue, "Miss configuration entry 'calcengine.queue.out'.");

            //
            // basic configuration of embedded camel context and dependencies.
            //
            aContext.configure(CamelUtils.getAbsoluteResFileName(Main.class, sContextRes));

            //
            // transfer dynamic values to the camel context where it can be used e.g. inside some
            // camel configurations on right location.
            //
            ClusterContextConst.transferClusterEnvArgumentsFromCmdlineToContext(aCmdLine, aContext);

            // Keys match the entry names used in the validation messages and log variables, so the
            // Camel configuration can refer to them by those names.
            aContext.configure(ContextVariable.define("jms.server.host",                        sJmsHost));
            aContext.configure(ContextVariable.define("jms.server.port",                        sJmsPort));
            aContext.configure(ContextVariable.define("jms.server.connection-factory",          sJmsImpl));

            aContext.configure(ContextVariable.define("cache.server.host",                      sCacheHost));
            aContext.configure(ContextVariable.define("cache.server.port",                      sCachePort));
            aContext.configure(ContextVariable.define("cache.server.id",                        sCacheId));
            // The real, unmasked password is passed to the context here.
            aContext.configure(ContextVariable.define("cache.server.password",                  sCachePassword));
            aContext.configure(ContextVariable.define("cache.server.store.type",                sCacheStoreType));

            aContext.configure(ContextVariable.define("calcengine.queue.in",                    sCEInQueue));
            aContext.configure(ContextVariable.define("calcengine.queue.out",                   sCEOutQueue));
            // Numbers become strings for the context, so a retry count of 3 is defined as "3".
            aContext.configure(ContextVariable.define("calcengine.retry.count",                 Integer.toString(nCERetryCount)));
            aContext.configure(ContextVariable.define("calcengine.retry.wait",                  Integer.toString(nCERetryWait)));
            // Defined in both modes, although only server mode used the load-balancer type to
            // choose its resource.
            aContext.configure(ContextVariable.define("calcengine.load-balancer.mode",          sCELoadBalancerMode));

            // profile for transacted or standard JMS connections
            if (bEnableTransactions) {
                aLog.forLevel(ELogLevel.E_INFO).withMessage("init transacted JMS connection mode ...").log();
                // Exactly one of the two connection profiles is activated, chosen by
                // isTransactionsOn.
                aContext.activateProfiles("profile-connection-transacted");
            } else {
                aLog.forLevel(ELogLevel.E_INFO).withMessage("init standard JMS connection mode ...").log();
                aContext.activateProfiles("profile-connection-standard");
            }

            // check for optional administration port. If port is defined -> activate profile; it
            // will load all needed camel configuration
            if (aCmdLine.hasManagementPort()) {
                // With a management port, "jolokia.port" is defined before the profile that uses
                // it is activated; without one, neither happens.
                int nMgrPort = aCmdLine.getManagementPort();
                String sMgrPort = Integer.toString(nMgrPort);
                aContext.configure(ContextVariable.define("jolokia.port", sMgrPort));
                aContext.activateProfiles("profile-jolokia");
            }

            //Special for the Worker: Set document restore
            if (StringUtils.equals(sMode, MODE_WORKER)) {
                // Document-restore settings are read and defined only in worker mode, so a server
                // context gets no such variables.
                boolean bEnableRestoreDocuments = aCalcEngineCfg.isRestoreDocumentsEnabled();
                aContext.configure(ContextVariable.define("calcengine.restore-documents.enabled",  Boolean.toString(bEnableRestoreDocuments)));

                String sRestorePath = aCalcEngineCfg.getRestoreDocumentsPath();
                // The path is passed on as read, without the validation applied to the JMS and
                // cache entries.
                aContext.configure(ContextVariable.define("calcengine.restore-documents.path",  sRestorePath));
            }

            //
            // all configuration seems to be ready right now.
            // But not all configurable context variables are used inside camel context.
            // Some of them are registered as simple java beans. They will be fetched later during
            // runtime or shutdown etc. by using the camel context :-)
            //
            // Next step ... run context
            //
            aLog.forLevel(ELogLevel.E_INFO).withMessage("Start").log();
            // Started only once every variable and profile above is in place.
            aContext.start();

            //
            // trigger the cluster manager and tell him - this process is ready
            //
            aLog.forLevel(ELogLevel.E_INFO).withMessage("notify cluster-manager - process is ready to be used ...").log();
            // The cluster manager is looked up by bean name and type only after start().
            ClusterManagerRemoteControl4Camel aClusterManager = aContext.getBean("cluster-manager-remote-control", ClusterManagerRemoteControl4Camel.class);
            // sAppId is "calcengine-server" or "calcengine-worker", the same name the log-proxy
            // client was created with.
            aClusterManager.notifyAppState(sAppId, sUCRID, EAppState.E_STARTED);

            aLog.forLevel(ELogLevel.E_INFO).withMessage("Started").log();

            //
            // wait for terminating this process
            //
            aContext.join();
            // Reached only after join() returns; a failure there skips this and exits through the
            // catch block.
            aLog.forLevel(ELogLevel.E_INFO).withMessage("End").log();

        } catch (Throwable ex) {
            // Any Throwable, including an unsupported mode or a failed validation, is logged and
            // ends the process with status 1, together with whatever was already started.
            LogUtils.logErrorQuietly(LOG, ex);
            System.exit(1);
        }
    }
}
