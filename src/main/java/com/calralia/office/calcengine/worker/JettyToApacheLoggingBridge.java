/*
 * Routes Jetty's internal logging into the project's commons-logging Log instances. register()
 * sets the system property Jetty reads to choose its logger class, so Jetty builds a root instance
 * of this class and asks it for named child loggers through newLogger. Each instance keeps one
 * name and one Log and forwards every call to that Log. Argument lists are flattened into the
 * message text rather than substituted.
 */
package com.calralia.office.calcengine.worker;

import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.logging.Log;
import org.eclipse.jetty.util.log.AbstractLogger;
import org.eclipse.jetty.util.log.Logger;

public class JettyToApacheLoggingBridge
    extends AbstractLogger
{
    //-------------------------------------------------------------------------
    public static void register()
    {
        // This must run before Jetty first sets up its logging, because the property is read at
        // that point; WorkerMain calls it before creating any Jetty object.
        System.setProperty("org.eclipse.jetty.util.log.class", JettyToApacheLoggingBridge.class.getName());
    }

    //-------------------------------------------------------------------------
    public void debug(Throwable aEx)
    {
        // Throwable-only calls pass the exception as the message object, so the Log implementation
        // decides how it is rendered.
        m_aLogImpl.debug(aEx);
    }

    //-------------------------------------------------------------------------
    public void debug(String sMsg, Object... lArgs)
    {
        // Jetty's {} placeholders are not filled in; see impl_formatMsgWithArgs for how the
        // arguments are appended instead.
        m_aLogImpl.debug(impl_formatMsgWithArgs(sMsg, lArgs));
    }

    //-------------------------------------------------------------------------
    public void debug(String sMsg, Throwable aEx)
    {
        m_aLogImpl.debug(sMsg, aEx);
    }

    //-------------------------------------------------------------------------
    public void ignore(Throwable aEx)
    {
    }

    //-------------------------------------------------------------------------
    public void info(Throwable aEx)
    {
        m_aLogImpl.info(aEx);
    }

    //-------------------------------------------------------------------------
    public void info(String sMsg, Object... lArgs)
    {
        m_aLogImpl.info(impl_formatMsgWithArgs(sMsg, lArgs));
    }

    //-------------------------------------------------------------------------
    public void info(String sMsg, Throwable aEx)
    {
        m_aLogImpl.info(sMsg, aEx);
    }

    //-------------------------------------------------------------------------
    public void warn(Throwable aEx)
    {
        m_aLogImpl.warn(aEx);
    }

    //-------------------------------------------------------------------------
    public void warn(String sMsg, Object... lArgs)
    {
        m_aLogImpl.warn(impl_formatMsgWithArgs(sMsg, lArgs));
    }

    //-------------------------------------------------------------------------
    public void warn(String aMsg, Throwable aEx)
    {
        m_aLogImpl.warn(aMsg, aEx);
    }

    //-------------------------------------------------------------------------
    public String getName()
    {
        return m_sName;
    }

    //-------------------------------------------------------------------------
    public boolean isDebugEnabled()
    {
        // The result reflects only the level of the underlying Log, because setDebugEnabled does
        // nothing and Jetty cannot switch debug output on or off itself.
        return m_aLogImpl.isDebugEnabled();
    }

    //-------------------------------------------------------------------------
    public void setDebugEnabled(boolean bEnabled)
    {
    }

    //-------------------------------------------------------------------------
    protected Logger newLogger(String sClass)
    {
        // Child loggers get their own name and Log here; the root instance (built by Jetty through
        // the no-arg constructor) keeps the ones of the field initializers.
        JettyToApacheLoggingBridge aBridge = new JettyToApacheLoggingBridge();

        aBridge.m_sName    = sClass;
        aBridge.m_aLogImpl = LogFactory.getLog(sClass);

        return aBridge;
    }

    //---------------------------------------
    private static String impl_formatMsgWithArgs(String sMsg, Object... lArgs)
    {
        // Each argument is appended after " : " instead of filling placeholders, e.g. ("Started
        // {}", 8080) gives "Started {} : 8080". A null argument prints as "null", and a null
        // argument array leaves the message as it is.
        StringBuffer sString = new StringBuffer(256);
        sString.append(sMsg);

        if (lArgs != null)
            for (Object aArg : lArgs)
            {
                String sArg = "null";
                if (aArg != null)
                    sArg = aArg.toString();
                sString.append(" : ");
                sString.append(sArg);
            }

        return sString.toString();
    }

    //-------------------------------------------------------------------------
    private String m_sName = JettyToApacheLoggingBridge.class.getName();

    //-------------------------------------------------------------------------
    private Log m_aLogImpl = LogFactory.getLog(m_sName);
}
