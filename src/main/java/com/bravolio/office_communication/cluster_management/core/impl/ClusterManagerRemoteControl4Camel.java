/*
 * Sends remote-control requests to the cluster manager through Camel. Each request bean from the
 * base class is mapped into a fresh Camel message inside a new exchange bound to the injected
 * CamelContext. The exchange is then sent through the ProducerTemplate set by setControlChannel.
 * That setter must have been called before any request is sent.
 */
package com.bravolio.office_communication.cluster_management.core.impl;

import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageBean;
import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageUtils;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.impl.DefaultMessage;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ClusterManagerRemoteControl4Camel extends ClusterManagerRemoteControlBase
{

    private static final Logger LOG = LoggerFactory.getLogger (ClusterManagerRemoteControl4Camel.class);

    //-------------------------------------------------------------------------
    public ClusterManagerRemoteControl4Camel ()
        throws Exception
    {
    }

    //-------------------------------------------------------------------------
    @Override
    protected void send (JMSMessageBean aBean)
        throws Exception
    {
        // The exchange cannot be sent without the control channel set through setControlChannel,
        // so a missing channel fails early with NullPointerException.
        Validate.notNull (m_aControlChannel, "Missing member 'controlChannel'.");

        Message aCamelMessage = new DefaultMessage ();
        // A new exchange per request, so concurrent sends share no message state.
        Exchange aExchange    = new DefaultExchange (m_aCamelContext);

        // Bound to the exchange first, so the message knows the CamelContext its headers need.
        aExchange.setIn (aCamelMessage);

        JMSMessageUtils.mapBeanToMessage (aBean, aCamelMessage);

        // ProducerTemplate.send(Exchange) delivers to the template's default endpoint, so the
        // route target is set where the template is configured.
        m_aControlChannel.send (aExchange);
    }

    //-------------------------------------------------------------------------
    /**
     * @param aChannel
     *          set by DI.
     *
     * @throws Exception
     */
    public void setControlChannel (ProducerTemplate aChannel)
        throws Exception
    {
        // A null channel is rejected here, so send only has to guard against the setter never
        // having been called.
        Validate.notNull (aChannel, "Invalid argument 'controlChannel'.");
        m_aControlChannel = aChannel;
    }

    //-------------------------------------------------------------------------
    @Autowired
    private CamelContext m_aCamelContext = null;

    private ProducerTemplate m_aControlChannel = null;

}
