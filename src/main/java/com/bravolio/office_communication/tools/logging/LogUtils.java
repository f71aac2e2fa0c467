package com.bravolio.office_communication.tools.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.bravolio.office_communication.tools.logging.v2.Logger;

import org.slf4j.LoggerFactory;

/**
 * Process wide helpers around the logging system of all cluster apps.
 */
public class LogUtils
{
    //-----------------------------------------------------------------------------
    /** system property read by logback-proxy-client.xml as root level. */
    public static final String PROP_ROOT_LEVEL = "log.level.root";

    /** system property read by the logback pattern as process id. */
    public static final String PROP_PID = "PID";

    //-----------------------------------------------------------------------------
    private LogUtils()
    {}

    //-----------------------------------------------------------------------------
    /** mutes everything below WARN until the log proxy client configures logging. */
    public static void disableLoggingBeforeStart()
        throws Exception
    {
        impl_rootLogger().setLevel(Level.WARN);
    }

    //-----------------------------------------------------------------------------
    public static void enablePIDLogging()
        throws Exception
    {
        System.setProperty(PROP_PID, Long.toString(ProcessHandle.current().pid()));
    }

    //-----------------------------------------------------------------------------
    /** stops the logback context on shutdown, so buffered appenders are flushed. */
    public static void enableAutoFlushOnShutdown()
        throws Exception
    {
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
            }
        });
    }

    //-----------------------------------------------------------------------------
    /** lets the configuration loaded by the log proxy client use DEBUG as root level. */
    public static void enableDebugLogging()
        throws Exception
    {
        System.setProperty(PROP_ROOT_LEVEL, Level.DEBUG.toString());
    }

    //-----------------------------------------------------------------------------
    /** logs the error through the given logger, or to stderr without one; never throws. */
    public static void logErrorQuietly(Logger LOG, Throwable aError)
    {
        try
        {
            if (LOG != null)
            {
                LOG.forLevel(ELogLevel.E_ERROR).withMessage(aError.getMessage()).withError(aError).log();
                return;
            }
        }
        catch (Throwable ex)
        {}

        if (aError != null)
            aError.printStackTrace();
    }

    //-----------------------------------------------------------------------------
    /** formats e.g. {a, b} and {1, 2} as " [a=1, b=2]". */
    public static String formatContextVariables(String[] lNames, Object[] lValues)
    {
        StringBuilder sString = new StringBuilder(" [");
        for (int i = 0; i < lNames.length; ++i)
        {
            if (i > 0)
                sString.append(", ");
            sString.append(lNames[i]).append("=").append(i < lValues.length ? lValues[i] : null);
        }
        return sString.append("]").toString();
    }

    //-----------------------------------------------------------------------------
    private static ch.qos.logback.classic.Logger impl_rootLogger()
    {
        return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }
}
