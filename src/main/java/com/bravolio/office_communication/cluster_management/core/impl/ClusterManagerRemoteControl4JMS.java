/*
 * Sends remote-control requests to the cluster manager as one-way JMS messages. A JMSClientBase
 * for the "cluster-manager.remote-control" queue is created and started on the first send and
 * reused for every later request.
 */
package com.bravolio.office_communication.cluster_management.core.impl;

import com.bravolio.office_communication.jms.core.plain.JMSClientBase;
import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterManagerRemoteControl4JMS extends ClusterManagerRemoteControlBase
{

    private static final Logger LOG = LoggerFactory.getLogger (ClusterManagerRemoteControl4JMS.class);

    //-------------------------------------------------------------------------
    public ClusterManagerRemoteControl4JMS ()
        throws Exception
    {
    }

    //-------------------------------------------------------------------------
    @Override
    protected void send (JMSMessageBean aRequest)
        throws Exception
    {
        JMSClientBase aJMS = mem_JMS ();
        aJMS.sendAsynchronousNoResponse (aRequest);
    }

    //-------------------------------------------------------------------------
    private JMSClientBase mem_JMS  ()
        throws Exception
    {
        // The client is created and started on first use. The field is assigned only after start()
        // returned, so a client that fails to start is not kept and the next send tries again.
        if (m_aJMS == null)
        {
            JMSClientBase aJMS = new JMSClientBase ();
            // Requests go to the fixed queue "cluster-manager.remote-control". The receiving side
            // must listen on the same queue.
            aJMS.setFullQualifiedRequestQueue ("cluster-manager.remote-control");
            aJMS.start ();

            m_aJMS = aJMS;
        }
        return m_aJMS;
    }

    //-------------------------------------------------------------------------
    private JMSClientBase m_aJMS = null;
}
