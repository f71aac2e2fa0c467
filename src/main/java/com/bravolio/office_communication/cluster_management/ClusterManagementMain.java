package com.bravolio.office_communication.cluster_management;

import ch.qos.logback.classic.BasicConfigurator;

import com.bravolio.office_communication.configuration.ConfigAccess;
import com.bravolio.office_communication.configuration.configitems.JmsServerConfig;
import com.bravolio.office_communication.configuration.configitems.LogProxyConfig;
import com.bravolio.office_communication.jms.core.camel.CamelUtils;
import com.bravolio.office_communication.jms.core.camel.ContextVariable;
import com.bravolio.office_communication.jms.core.camel.EmbeddedCamelContext;
import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.LogProxyClient;
import com.bravolio.office_communication.tools.logging.LogUtils;
import com.bravolio.office_communication.tools.logging.v2.LogContext;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;

import org.apache.commons.lang3.Validate;

public class ClusterManagementMain
{
    //==========================================================================
    /**
     * Main class started by the Java VM directly; not meant to be instantiated.
     */
    private ClusterManagementMain ()
        throws Exception
    {
    }

    //==========================================================================
    /**
     * @param lArguments
     */
    public static void main(String[] lArguments)
    {
        // Gives logback a default setup before anything else runs, so output has somewhere to go
        // until the real logging is set up.
        BasicConfigurator.configureDefaultContext();

        // Stays null until the logger is created, so a failure before that reaches the catch block
        // with a null logger.
        Logger LOG = null;

        try
        {
            // a) Disable all "not properly setup logging system", till we read out the configuration
            //    and setup our logging system correctly.
            LogUtils.disableLoggingBeforeStart();

            // b) process cmd. line
            ClusterManagementCmdLine aCmdLine = new ClusterManagementCmdLine();
            aCmdLine.parse(lArguments);

            // Help is printed and the process exits before any log proxy connection or JMS setup
            // is attempted.
            if (aCmdLine.needsHelp())
            {
                aCmdLine.printHelp();
                return;
            }

            // the configuration root given on the command line is used by every later config access
            if (aCmdLine.getConfigPath() != null)
                System.setProperty(ConfigAccess.PROP_CONFIG_PATH, aCmdLine.getConfigPath());

            LogUtils.enablePIDLogging();

            // c) establish connection to the log proxy server.
            LogProxyConfig aLogConf = LogProxyConfig.access();
            LogProxyClient aLogClient = LogProxyClient.create("cluster-manager", "default");
            aLogClient.setHost(aLogConf.getHost());
            aLogClient.setPort(aLogConf.getPort());
            aLogClient.start();

            // d) From now we can use our logging system. But not earlier. Otherwhise we miss the first messages.
            //

            LOG = Slf4JLogger.create(ClusterManagementMain.class);
            LogContext aLog = LOG.inCategory("ClusterManager");

            EmbeddedCamelContext aContext = EmbeddedCamelContext.get();

            JmsServerConfig aJmsServerCfg = JmsServerConfig.access();
            String          sJmsHost      = aJmsServerCfg.getHost();
            String          sJmsPort      = aJmsServerCfg.getPortAsString();
            String          sJmsImpl      = aJmsServerCfg.getConnectionFactory();

            aLog.forLevel(ELogLevel.E_INFO).withMessage("Configure").log();

            // Validate.notEmpty throws on both null and empty values, and the catch block reports
            // the message naming the missing entry.
            Validate.notEmpty(sJmsHost, "Miss configuration entry 'jms.server.host'.");
            Validate.notEmpty(sJmsPort, "Miss configuration entry 'jms.server.port'.");
            Validate.notEmpty(sJmsImpl, "Miss configuration entry 'jms.server.connection-factory'.");

            aContext.enableShutdownHook(false);
            aContext.configure(CamelUtils.getAbsoluteResFileName(ClusterManagementMain.class, "/res/context/cluster-manager-context.xml"));
            aContext.configure(ContextVariable.define("jms.server.host"              , sJmsHost));
            aContext.configure(ContextVariable.define("jms.server.port"              , sJmsPort));
            aContext.configure(ContextVariable.define("jms.server.connection-factory", sJmsImpl));
            // Unlike the three JMS values, the inbound queue name is fixed here and not read from
            // configuration.
            aContext.configure(ContextVariable.define("office.cluster-manager.queue.in", "cluster-manager.remote-control"));

            // The profile must be activated before start() for its parts of the context to take
            // effect.
            if (aCmdLine.isUIEnabled())
                aContext.activateProfiles("profile-ui");

            aLog.forLevel(ELogLevel.E_INFO).withMessage("Start").log();
            aContext.start();

            // Blocks the main thread until the context ends, so "End" is logged only after
            // shutdown.
            aContext.join();
            aLog.forLevel(ELogLevel.E_INFO).withMessage("End").log();
        }
        catch(Throwable ex)
        {
            // Catches Throwable, so Errors too, and ends the process with status 1 instead of
            // letting them propagate.
            LogUtils.logErrorQuietly(LOG, ex);
            System.exit(1);
        }
    }
}
