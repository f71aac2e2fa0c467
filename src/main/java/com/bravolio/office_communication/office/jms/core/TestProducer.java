/*
 * Sends Camel messages through a ProducerTemplate that must first be given via setProducer.
 * produce wraps the message as the in message of a fresh DefaultExchange, which newExchange builds
 * on the template's CamelContext, then hands it to the template.
 */
package com.bravolio.office_communication.office.jms.core;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//=============================================================================
public class TestProducer
{
    //-------------------------------------------------------------------------
    private static final Logger LOG = LoggerFactory.getLogger(TestProducer.class);

    //-------------------------------------------------------------------------
    public TestProducer () throws Exception
    {
    }

    //-------------------------------------------------------------------------
    public Exchange newExchange () throws Exception
    {
        // Fails with "Miss producer template." until setProducer has stored a non-null template;
        // the context taken from it ties the new exchange to the same Camel instance.
        Validate.notNull(m_aProducer, "Miss producer template.");
        Exchange aExchange = new DefaultExchange(m_aProducer.getCamelContext());
        return aExchange;
    }

    //-------------------------------------------------------------------------
    public void produce(Message aMsg) throws Exception
    {
        Validate.notNull(m_aProducer, "Miss producer template.");
        Exchange aExchange = newExchange();
        aExchange.setIn(aMsg);
        // ProducerTemplate.send(Exchange) targets the template's default endpoint, so that
        // endpoint must be configured on the template.
        m_aProducer.send(aExchange);
    }

    //-------------------------------------------------------------------------
    public void setProducer (ProducerTemplate aProducer) throws Exception
    {
        m_aProducer = aProducer;
    }

    //-------------------------------------------------------------------------
    private ProducerTemplate m_aProducer = null;
}
