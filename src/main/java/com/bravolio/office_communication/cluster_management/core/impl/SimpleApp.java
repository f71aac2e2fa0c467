/*
 * Runs one configured app as a child process. The caller fills in descriptor, ucrid, instance id
 * and an optional jolokia port; start then builds the command line from them, launches it with the
 * parent's standard streams and counts the start. stop asks the process to end and force-kills it
 * if it outlives the timeout. Every public method locks the instance, so a stop that is waiting
 * also blocks isRunning, getPid and the setters until it returns.
 */
package com.bravolio.office_communication.cluster_management.core.impl;

import com.bravolio.office_communication.configuration.configitems.cluster_management.AppDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance of a configured app, run as child process of the cluster manager.
 */
public class SimpleApp
{
    //-------------------------------------------------------------------------
    private static final Logger LOG = LoggerFactory.getLogger (SimpleApp.class);

    /** time a stopped process gets to end before it is killed. */
    private static final long STOP_TIMEOUT_IN_MS = 30000;

    //-------------------------------------------------------------------------
    public synchronized void setUCRID (String sUCRID) throws Exception
    {
        m_sUCRID = sUCRID;
    }

    public synchronized String getUCRID () throws Exception
    {
        return m_sUCRID;
    }

    //-------------------------------------------------------------------------
    public synchronized void setInstanceId (String sId) throws Exception
    {
        m_sInstanceId = sId;
    }

    public synchronized String getInstanceId () throws Exception
    {
        return m_sInstanceId;
    }

    //-------------------------------------------------------------------------
    public synchronized void setDescriptor (AppDescriptor aDescriptor) throws Exception
    {
        m_aDescriptor = aDescriptor;
    }

    public synchronized AppDescriptor getDescriptor () throws Exception
    {
        return m_aDescriptor;
    }

    //-------------------------------------------------------------------------
    public synchronized void setJolokiaPort (int nPort) throws Exception
    {
        // A value of zero or less means no "--management-port" is passed to the child.
        m_nJolokiaPort = nPort;
    }

    //-------------------------------------------------------------------------
    /** starts the executable of the descriptor as child process and counts the start. */
    public synchronized void start () throws Exception
    {
        List<String> lCommand = impl_buildCommand ();
        LOG.info ("start process : " + lCommand);

        // inheritIO connects the child's stdin, stdout and stderr to this process. Each call
        // replaces the held Process, so stop, isRunning and getPid refer to the most recent start.
        m_aProcess = new ProcessBuilder (lCommand).inheritIO ().start ();
        // The count rises only after ProcessBuilder.start has returned, so a launch that throws is
        // not counted.
        m_nStartCount++;
    }

    //-------------------------------------------------------------------------
    /** ends the process and waits for it. */
    public synchronized void stop () throws Exception
    {
        if (m_aProcess == null)
            return;

        // destroy requests a normal termination; at most 30000 ms pass before destroyForcibly,
        // followed by an unbounded wait for the forced end.
        m_aProcess.destroy ();
        if ( ! m_aProcess.waitFor (STOP_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS))
        {
            m_aProcess.destroyForcibly ();
            // The Process object is kept after stop, so isRunning turns false while getPid still
            // returns the old pid.
            m_aProcess.waitFor ();
        }
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isRunning () throws Exception
    {
        return (m_aProcess != null) && m_aProcess.isAlive ();
    }

    //-------------------------------------------------------------------------
    /** @return the pid of the last started process, -1 if never started. */
    public synchronized long getPid () throws Exception
    {
        return (m_aProcess == null) ? -1 : m_aProcess.pid ();
    }

    //-------------------------------------------------------------------------
    public synchronized int getStartCount () throws Exception
    {
        return m_nStartCount;
    }

    //-------------------------------------------------------------------------
    private List<String> impl_buildCommand () throws Exception
    {
        List<String> lCommand = new ArrayList<String> ();
        lCommand.add (m_aDescriptor.getExecutable ());

        // JMX system properties go right after the executable and before the descriptor's
        // arguments, so for "java -jar app.jar" they land in front of "-jar", where the JVM reads
        // them. The type check ignores case.
        if (StringUtils.equalsIgnoreCase (m_aDescriptor.getType (), AppDescriptor.TYPE_JAVA) && m_aDescriptor.isJmxEnabled ())
        {
            lCommand.add ("-Dcom.sun.management.jmxremote.port=" + m_aDescriptor.getJmxPort ());
            lCommand.add ("-Dcom.sun.management.jmxremote.authenticate=false");
            lCommand.add ("-Dcom.sun.management.jmxremote.ssl=false");
        }

        lCommand.addAll (m_aDescriptor.getArguments ());

        // Example: executable "java", jmx port 9010, arguments ["-jar", "app.jar"], ucrid "u1" and
        // jolokia port 8778 give java, the three -Dcom.sun.management.jmxremote options, -jar,
        // app.jar, --ucrid, u1, --management-port, 8778, --jmx.
        if (m_aDescriptor.isClusterEnvAware ())
        {
            lCommand.add ("--ucrid");
            // For cluster-env-aware apps, setUCRID must be called before start, because
            // ProcessBuilder.start throws NullPointerException on a null element.
            lCommand.add (m_sUCRID);
            if (m_nJolokiaPort > 0)
            {
                lCommand.add ("--management-port");
                lCommand.add (Integer.toString (m_nJolokiaPort));
            }
            if (m_aDescriptor.isJmxEnabled ())
                lCommand.add ("--jmx");
        }
        return lCommand;
    }

    //-------------------------------------------------------------------------
    private String        m_sUCRID       = null;
    private String        m_sInstanceId  = null;
    private AppDescriptor m_aDescriptor  = null;
    private int           m_nJolokiaPort = 0;
    private Process       m_aProcess     = null;
    private int           m_nStartCount  = 0;
}
