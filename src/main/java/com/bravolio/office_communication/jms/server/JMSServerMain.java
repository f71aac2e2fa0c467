package com.bravolio.office_communication.jms.server;

import com.bravolio.office_communication.cluster_management.core.impl.ClusterManagerRemoteControl4Camel;
import com.bravolio.office_communication.cluster_management.core.impl.messages.EAppState;
import com.bravolio.office_communication.configuration.configitems.JmsServerConfig;
import com.bravolio.office_communication.configuration.configitems.LogProxyConfig;
import com.bravolio.office_communication.jms.core.camel.CamelUtils;
import com.bravolio.office_communication.jms.core.camel.ContextVariable;
import com.bravolio.office_communication.jms.core.camel.EmbeddedCamelContext;
import com.bravolio.office_communication.jms.server.cmdline.JMSServerCmdLine;
import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.LogProxyClient;
import com.bravolio.office_communication.tools.logging.LogUtils;
import com.bravolio.office_communication.tools.logging.v2.LogContext;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;

import org.apache.commons.lang3.Validate;

public class JMSServerMain {

    /**
     * The startup order matters. Logging stays muted until the log proxy client is running. The
     * configuration is read and checked before the context is configured and started. The cluster
     * manager is told about the process only after start() returns. main then blocks in join().
     */
    public static void main(String[] lArgs) {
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
            JMSServerCmdLine aCmdLine = new JMSServerCmdLine();
            aCmdLine.parse(lArgs);

            // Help ends the process before any logging, configuration or context is set up.
            if (aCmdLine.needsHelp()) {
                aCmdLine.printHelp();
                return;
            }

            // getting some important command line parameter
            String sUCRID = aCmdLine.getUCRID();
            boolean bJMXEnabled = aCmdLine.isJMXEnabled();

            //
            // enable some specialized behaviour of our logging system
            //
            LogUtils.enablePIDLogging();
            LogUtils.enableAutoFlushOnShutdown();

            //
            // create and start a client for our central log proxy server
            //
            LogProxyConfig aLogConf = LogProxyConfig.access();

            // "jms-server" is the same app id that is later reported to the cluster manager.
            LogProxyClient aLogClient = LogProxyClient.create("jms-server", sUCRID);
            aLogClient.setHost(aLogConf.getHost());
            aLogClient.setPort(aLogConf.getPort());
            aLogClient.start();

            //
            // create context (includes initialize configurable params with default values)
            //
            EmbeddedCamelContext aContext = EmbeddedCamelContext.get();

            //
            // read external configuration for required values
            //
            JmsServerConfig iConfig = JmsServerConfig.access();
            String sInterface = iConfig.getInterface();
            String sPort = iConfig.getPortAsString();
            String sConFactory = iConfig.getConnectionFactory();
            boolean bPersistenceEnabled = iConfig.isPersistenceEnabled();
            String sPersistenceDir = iConfig.getPersistenceDirectory();
            int nGCFrequency = iConfig.getGCFrequency();
            int nGCInactiveTimeoutBeforeGC = iConfig.getGCInactiveTimeoutBeforeGC();

            //
            // from here we can start logging ...
            //
            LOG = Slf4JLogger.create(JMSServerMain.class);
            LogContext aLog = LOG.inCategory("JMS", "Server")
                .setVar("Address", sInterface + ":" + sPort)
                .setVar("UCRID", sUCRID);

            aLog.forLevel(ELogLevel.E_INFO).withMessage("Configure").log();

            // These checks run after the "Configure" log line, so a missing entry fails here and
            // only after the values were already logged.
            Validate.notEmpty(sInterface, "Miss configuration entry 'jms.server.interface'.");
            Validate.notEmpty(sConFactory, "Miss configuration entry 'jms.server.connection-factory'.");
            Validate.notEmpty(sPort, "Miss configuration entry 'jms.server.port'.");

            // Only null is rejected here, so an empty persistence directory passes.
            Validate.notNull(sPersistenceDir, "Miss configuration entry 'jms.server.persistence.dir'.");

            //
            // basic configuration of embedded camel context and dependencies.
            //
            aContext.configure(CamelUtils.getAbsoluteResFileName(JMSServerMain.class, "/res/context/jms-server.xml"));

            //
            // transfer dynamic values to the camel context where it can be used e.g. inside some
            // camel configurations on right location.
            //
            aContext.configure(ContextVariable.define("jmx.enabled", Boolean.toString(bJMXEnabled)));
            // Every context variable is defined before start(); the number and boolean values are
            // passed as their string form.
            aContext.configure(ContextVariable.define("jms.server.interface", sInterface));
            aContext.configure(ContextVariable.define("jms.server.port", sPort));
            aContext.configure(ContextVariable.define("jms.server.connection-factory", sConFactory));
            aContext.configure(ContextVariable.define("jms.server.persistence.enabled", Boolean.toString(bPersistenceEnabled)));
            aContext.configure(ContextVariable.define("jms.server.persistence.dir", sPersistenceDir));
            aContext.configure(ContextVariable.define("jms.server.gc.frequency", Integer.toString(nGCFrequency)));
            aContext.configure(ContextVariable.define("jms.server.gc.inactive-timeout-before-gc", Integer.toString(nGCInactiveTimeoutBeforeGC)));

            // check for optional administration port. If port is defined -> activate profile; it
            // will load all needed camel configuration
            if (aCmdLine.hasManagementPort()) {
                int nMgrPort = aCmdLine.getManagementPort();
                String sMgrPort = Integer.toString(nMgrPort);
                aContext.configure(ContextVariable.define("jolokia.port", sMgrPort));
                aContext.activateProfiles("profile-jolokia");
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
            aContext.start();

            //
            // trigger the cluster manager and tell him - this process is ready
            //
            aLog.forLevel(ELogLevel.E_INFO).withMessage("notify cluster-manager - process is ready to be used ...").log();
            ClusterManagerRemoteControl4Camel aClusterManager = aContext.getBean("cluster-manager-remote-control", ClusterManagerRemoteControl4Camel.class);
            // This is sent only after start() succeeded. A failure before this point means the
            // cluster manager is never told about the process.
            aClusterManager.notifyAppState("jms-server", sUCRID, EAppState.E_STARTED);

            aLog.forLevel(ELogLevel.E_INFO).withMessage("Started").log();

            //
            // wait for terminating this process
            //
            aContext.join();
            aLog.forLevel(ELogLevel.E_INFO).withMessage("End").log();

        } catch (Throwable ex) {
            // Any Throwable, including failed validation, is logged and ends the process with
            // status 1, together with whatever was already started.
            LogUtils.logErrorQuietly(LOG, ex);
            System.exit(1);
        }
    }
}
