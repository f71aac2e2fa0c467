package com.calralia.office.tools.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Hands out the commons-logging logs of the calc engine worker and sets up where their output
 * goes: logback on stdout, with java.util.logging (e.g. Jersey) redirected into it.
 */
public class LogFactory
{
    //-------------------------------------------------------------------------
    /** pattern of the console output established by establishLog4JStdOutMode(). */
    public static final String STDOUT_PATTERN = "%d{HH:mm:ss.SSS} [%thread] %-5level %logger - %msg%n";

    //-------------------------------------------------------------------------
    public static Log getLog(Class<?> aClass)
    {
        return getLog(aClass.getName());
    }

    //-------------------------------------------------------------------------
    public static Log getLog(String sName)
    {
        if (m_eLogFramework == ELogFramework.E_STD)
            return org.apache.commons.logging.LogFactory.getLog(sName);

        throw new UnsupportedOperationException("no support for '" + m_eLogFramework + "' implemented yet");
    }

    //-------------------------------------------------------------------------
    /** logs of the given framework are handed out by every later getLog() call. */
    public static void switchLogFramework(ELogFramework eFramework)
    {
        Validate.notNull(eFramework, "No log framework given.");
        m_eLogFramework = eFramework;
    }

    //-------------------------------------------------------------------------
    /** replaces any logback configuration by one console appender on stdout, root level INFO. */
    public static void establishLog4JStdOutMode()
    {
        LoggerContext aContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        aContext.reset();

        PatternLayoutEncoder aEncoder = new PatternLayoutEncoder();
        aEncoder.setContext(aContext);
        aEncoder.setPattern(STDOUT_PATTERN);
        aEncoder.start();

        ConsoleAppender<ILoggingEvent> aAppender = new ConsoleAppender<ILoggingEvent>();
        aAppender.setContext(aContext);
        aAppender.setName("stdout");
        aAppender.setTarget("System.out");
        aAppender.setEncoder(aEncoder);
        aAppender.start();

        ch.qos.logback.classic.Logger aRoot = aContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        aRoot.setLevel(Level.INFO);
        aRoot.addAppender(aAppender);
    }

    //-------------------------------------------------------------------------
    /** routes java.util.logging into SLF4J instead of its own console handler. */
    public static void establishJDKLog2Log4JMode()
    {
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }

    //-------------------------------------------------------------------------
    private static volatile ELogFramework m_eLogFramework = ELogFramework.E_STD;
}
