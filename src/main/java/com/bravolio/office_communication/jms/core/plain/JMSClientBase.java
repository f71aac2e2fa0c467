/*
 * Sends message beans one way to a single queue over plain JMS. The queue name must be set before
 * start(), which builds a failover broker URL from the process wide JMSEnv and opens one
 * connection, session and producer that later sends reuse. sendAsynchronousNoResponse turns a bean
 * into a text message whose JMS properties come from JMSMessageUtils.mapBeanToHeaders. The setter,
 * start() and the send method are synchronized on the instance, so the session and producer are
 * used by one thread at a time.
 */
package com.bravolio.office_communication.jms.core.plain;

import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageBean;
import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageUtils;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang3.Validate;

/**
 * A plain JMS client (no Camel context) sending beans to one queue of the JMSEnv broker.
 */
public class JMSClientBase
{
    //-------------------------------------------------------------------------
    /** connect attempts (one per second at most) before start() gives up. */
    public static final int STARTUP_RECONNECT_ATTEMPTS = 60;

    //-------------------------------------------------------------------------
    public JMSClientBase()
        throws Exception
    {}

    //-------------------------------------------------------------------------
    public synchronized void setFullQualifiedRequestQueue(String sQueue)
        throws Exception
    {
        // Only start() reads this; once a connection exists start() returns early, so a later
        // change does not move the producer to another queue.
        m_sRequestQueue = sQueue;
    }

    //-------------------------------------------------------------------------
    public synchronized void start()
        throws Exception
    {
        // A null or empty queue name fails here, and this check runs even on an already started
        // client.
        Validate.notEmpty(m_sRequestQueue, "Miss request queue.");
        // A second start() on a started client does nothing and keeps the first connection.
        if (m_aConnection != null)
            return;

        // failover: a process started together with the JMS server waits until the broker listens.
        String     sURL        = "failover:(" + JMSEnv.create().getServerURL() + ")?startupMaxReconnectAttempts=" + STARTUP_RECONNECT_ATTEMPTS;
        Connection aConnection = new ActiveMQConnectionFactory(sURL).createConnection();
        try
        {
            aConnection.start();
            Session aSession = aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            m_aProducer      = aSession.createProducer(aSession.createQueue(m_sRequestQueue));
            // The fields are assigned only after connection start, session and producer all
            // succeeded, so a failed start leaves the client unstarted and a later start() can try
            // again.
            m_aSession       = aSession;
            m_aConnection    = aConnection;
        }
        catch (Exception ex)
        {
            // Closes the half opened connection before rethrowing, so a failed start leaves no
            // open connection behind.
            aConnection.close();
            throw ex;
        }
    }

    //-------------------------------------------------------------------------
    /** sends the bean as text message, its headers as JMS properties; no reply is awaited. */
    public synchronized void sendAsynchronousNoResponse(JMSMessageBean aBean)
        throws Exception
    {
        // Sending before a successful start() fails here.
        Validate.notNull(m_aSession, "Client not started.");

        Object      aBody = aBean.getBody();
        // A null body becomes a text message with null text; any other body is sent as its
        // toString().
        TextMessage aJMS  = m_aSession.createTextMessage(aBody == null ? null : aBody.toString());
        // mapBeanToHeaders first runs the bean's validate(), so a bean that fails validation is
        // not sent; enum fields arrive as their names.
        for (Map.Entry<String, Object> aHeader : JMSMessageUtils.mapBeanToHeaders(aBean).entrySet())
        {
            // Unset fields are left out rather than set as null properties.
            if (aHeader.getValue() != null)
                aJMS.setObjectProperty(aHeader.getKey(), aHeader.getValue());
        }

        m_aProducer.send(aJMS);
    }

    //-------------------------------------------------------------------------
    private String          m_sRequestQueue = null;
    private Connection      m_aConnection   = null;
    private Session         m_aSession      = null;
    private MessageProducer m_aProducer     = null;
}
