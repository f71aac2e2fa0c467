/*
 * Runs the process-wide Logback context as a client of a log proxy, driven by the host, port, app
 * id and ucrid held here. start copies those values under the lock, resets the context SLF4J
 * returns, puts them in as context properties, loads the bundled XML configuration and starts the
 * context. stop stops that context and releases any thread blocked in join. The latch in
 * m_aRunSync marks the started state and guards start and stop against running twice.
 */
package com.bravolio.office_communication.tools.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.IOUtils;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;

public class LogProxyClient
{
    /** creates a new instance of this class.
     *
     */
    public LogProxyClient()
        throws Exception
    {
    }

//-----------------------------------------------------------------------------
    /** creates a client which also hands app id and ucrid to the logging configuration. */
    public static LogProxyClient create(String sAppId, String sUCRID)
        throws Exception
    {
        LogProxyClient aClient = new LogProxyClient();
        aClient.m_sAppId = sAppId;
        aClient.m_sUCRID = sUCRID;
        return aClient;
    }

//-----------------------------------------------------------------------------
    public synchronized void setHost(String sHost)
        throws Exception
    {
        // start copies this value under the lock, so a change only affects the next start.
        m_sHost = sHost;
    }

//-----------------------------------------------------------------------------
    public synchronized void setPort(int nPort)
        throws Exception
    {
        m_nPort = nPort;
    }

//-----------------------------------------------------------------------------
    public void start()
        throws Exception
    {
        String sHost = null;
        String sPort = null;
        String sAppId = null;
        String sUCRID = null;

        synchronized(this)
        {
            // The latch is created before configuring, so a second concurrent start returns here
            // instead of reconfiguring.
            if (m_aRunSync != null)
                return;

            m_aRunSync = new CountDownLatch(1);
            sHost      = m_sHost;
            // An unset port becomes the text "0".
            sPort      = Integer.toString(m_nPort);
            sAppId     = m_sAppId;
            sUCRID     = m_sUCRID;
        }

        // The cast only succeeds when SLF4J is bound to Logback.
        LoggerContext      aContext      = (LoggerContext )LoggerFactory.getILoggerFactory();
        JoranConfigurator  aConfigurator = new JoranConfigurator();

        // reset the logger context and pass host/port to the configuration
        aContext.reset();
        // Logback keeps context properties for ${...} substitution, so the configuration can refer
        // to these keys.
        aContext.putProperty("log.proxy.host", sHost);
        aContext.putProperty("log.proxy.port", sPort);
        aContext.putProperty("app.id", sAppId);
        aContext.putProperty("app.ucrid", sUCRID);
        
        aConfigurator.setContext(aContext);

        // configure the singleton logger context from the bundled configuration
        InputStream aConfigStream = null;
        try
        {
            // "classpath:" is no URL protocol; Spring's resource loader resolves it.
            aConfigStream = new DefaultResourceLoader().getResource(LOGCONF_URL).getInputStream();
            aConfigurator.doConfigure(aConfigStream);
        }
        catch (Exception ex)
        {
            // A failed start leaves this client stopped, so join returns and start may run again.
            stop();
            throw ex;
        }
        finally
        {
            // Runs on success and on failure; closeQuietly also accepts the null left when opening
            // the resource threw.
            IOUtils.closeQuietly(aConfigStream);
        }

        System.out.println("LogProxyClient.start : start ...\n[\nhost=" + sHost + ",\nport=" + sPort + "\n]");
        aContext.start();
        System.out.println("LogProxyClient.start : running ...\n[\nhost=" + sHost + ",\nport=" + sPort + "\n]");

        // The context is published only after it started, so a stop during configuring finds none
        // and skips aContext.stop().
        synchronized(this)
        {
            m_aContext      = aContext  ;
            m_aConfigurator = aConfigurator;
        }
    }

//-----------------------------------------------------------------------------
    public void stop()
        throws Exception
    {
        CountDownLatch aSync    = null;
        LoggerContext  aContext = null;

        synchronized(this)
        {
            if (m_aRunSync == null)
                return;

            // Taking and clearing the latch under the lock lets exactly one stop call count it
            // down; later calls return at the null check.
            aSync           = m_aRunSync      ;
            m_aRunSync      = null            ;
            aContext        = m_aContext      ;
            m_aContext      = null            ;
            m_aConfigurator = null            ;
        }

        // No context yet when start failed.
        if (aContext != null)
            aContext.stop();
        // Counting down from one releases every thread waiting in join at once.
        aSync.countDown();
    }

//-----------------------------------------------------------------------------
    public void join()
        throws Exception
    {
        CountDownLatch aSync = null;

        synchronized(this)
        {
            if (m_aRunSync == null)
                return;

            aSync = m_aRunSync;
        }

        // Waits outside the lock so stop can still acquire it and release this latch.
        aSync.await();
    }

//-----------------------------------------------------------------------------
    private String m_sHost = null;

    private int m_nPort = 0;

    private String m_sAppId = null;

    private String m_sUCRID = null;

    /**
     * Non-null from the start of start until stop, whether or not configuring succeeded.
     */
    private CountDownLatch m_aRunSync = null;

    private LoggerContext m_aContext = null;

    private JoranConfigurator m_aConfigurator = null;

//-----------------------------------------------------------------------------
    public static final String LOGCONF_URL = "classpath:/com/bravolio/office_communication/tools/logging/res/logback-proxy-client.xml";
}
