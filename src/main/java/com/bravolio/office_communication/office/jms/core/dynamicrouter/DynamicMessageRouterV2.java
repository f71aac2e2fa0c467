package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelContextAware;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Headers;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.jms.JmsComponent;
import org.apache.camel.component.jms.JmsQueueEndpoint;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

/***************************************************************************//**
 * 
 * This class is part of the reference jms implementation for the microservice
 * framework v2. We provide a first impl. of an dynamic camel based JMS
 * request broker. This class represents the dispatcher.
 * 
 *******************************************************************************/
public class DynamicMessageRouterV2 implements CamelContextAware
{
    //**********************************************************************
    public DynamicMessageRouterV2()
        throws Exception
    {
        ;
    }

    //**********************************************************************
    public synchronized void route(Exchange aExchange, @Headers() Map<String, Object> lHeader)
        throws Exception
    {
        // Unlike V1, this sends the exchange itself and returns nothing. It is synchronized, so
        // messages pass one at a time per instance.
        preRoute(aExchange, lHeader);

        String sRouteHeader      = m_aRuleBase.getMessageHeader();
        String sStickyRouteValue = (String)lHeader.get(sRouteHeader);

        EndpointInfo aEndpointInfo = m_aRuleBase.routeToEndpoint(sStickyRouteValue);
        String          sEndpointURI  = null;

        if (aEndpointInfo == null)
        {
            routingFailed(aExchange, lHeader);

            // The failure producer receives the exchange; only without one the exception below is
            // thrown.
            if (m_aFailureEndpoint != null)
            {
                m_aFailureEndpoint.send(aExchange); // deliver dead listener. otherwise throw an error for this broken message.
                return;
            }

            throw new RoutingFailedException("routing of message failed ...");
        }

        sEndpointURI = aEndpointInfo.getURI();
        sEndpointURI = impl_translateEndpointFromWorkerToOwnScope(sEndpointURI);

        // This is true when the context has no endpoint under this URI. The endpoint actually used
        // is built through the JMS component.
        Endpoint aEndpoint            = m_aContext.hasEndpoint(sEndpointURI);
        boolean  bNewEndpointOnDemand = (aEndpoint == null);

        postRoute(aExchange, lHeader, sEndpointURI, bNewEndpointOnDemand);

        impl_routeToEndpoint(aExchange, aEndpointInfo);
    }

    //**********************************************************************
    private void impl_routeToEndpoint(Exchange aExchange, EndpointInfo aEPInfo)
        throws Exception
    {
        ProducerTemplate aProducer = aEPInfo.getProducer();
        // The producer and endpoint are built once per worker URI and cached in the EndpointInfo
        // and in this router: the EndpointInfo read from the rules map for a later message comes
        // without them (transient). Later messages reuse them, so a scope change after first use
        // does not reach that endpoint.
        if (aProducer == null)
            aProducer = m_lProducers.get(aEPInfo.getURI());
        if (aProducer == null)
        {
            String sEPUri = aEPInfo.getURI();
            sEPUri = impl_translateEndpointFromWorkerToOwnScope(sEPUri);

            // The endpoint comes from the configured JMS component, not from a lookup in the
            // context.
            Endpoint aEP = m_aJMSComponent.createEndpoint(sEPUri);
            // started like an endpoint of the context: a JMS endpoint runs the reply listener of an
            // InOut send only while it is started, otherwise the send waits for a reply queue in vain
            aEP.start();
            aProducer = m_aContext.createProducerTemplate();
            aProducer.setDefaultEndpoint(aEP);

            aEPInfo.setEndpoint(aEP        );
            aEPInfo.setProducer(aProducer  );
            m_lProducers.put(aEPInfo.getURI(), aProducer);
        }
        // This sends to the producer's default endpoint set above.
        aProducer.send(aExchange);
    }

    //**********************************************************************
    private void impl_measureMessageTimes(Exchange aExchange, Map<String, Object> lHeader)
        throws Exception
    {
        StringBuffer sDump = new StringBuffer(256);

        long nNow = System.currentTimeMillis();

        // These are unboxed directly, so a missing header throws NullPointerException. Under JMS
        // an expiration of 0 means the message never expires, which makes the expire value
        // negative.
        long nExpiration = (Long)lHeader.get("JMSExpiration");
        long nTimestamp  = (Long)lHeader.get("JMSTimestamp" );

        // For example, now=10000 and timestamp=7500 give an age of 2500 ms.
        long nExpire = nExpiration - nNow;
        long nAge    = nNow - nTimestamp;

        String sExpiration = DateFormatUtils.format(nExpiration, "dd.MM.yyyy HH:mm:ss.S"     );
        String sTimestamp  = DateFormatUtils.format(nTimestamp , "dd.MM.yyyy HH:mm:ss.S"     );
        String sExpire     = DurationFormatUtils.formatDuration(nExpire  , "HH:mm:ss.S"     );
        String sAge        = DurationFormatUtils.formatDuration(nAge     , "HH:mm:ss.S"     );
        
        sDump.append("==============================================\n");
        sDump.append("expiration : "+nExpiration+" : "+sExpiration+"\n");
        sDump.append("timestamp  : "+nTimestamp+" : "+sTimestamp+"\n");
        sDump.append("expire in  : "+nExpire+" : "+sExpire+"\n");
        sDump.append("age        : "+nAge+" : "+sAge+"\n");
        System.err.println(sDump.toString());
    }

    //**********************************************************************
    private void impl_updateQueueSize(EndpointInfo aInfo, Endpoint aEndpoint)
        throws Exception
    {
        // Only queue endpoints report a size. Any other endpoint leaves the info untouched.
        if (aEndpoint == null)
            return;

        if (!(aEndpoint instanceof JmsQueueEndpoint))
            return;

        JmsQueueEndpoint aQueue     = (JmsQueueEndpoint)aEndpoint;
        long             nQueueSize = aQueue.getExchanges().size();
        aInfo.setQueueSize(nQueueSize);

        // The new size is persisted through the rule base.
        m_aRuleBase.updateEndpoint(aInfo);
    }

    //**********************************************************************
    protected void preRoute(Exchange aExchange, Map<String, Object> lHeader)
        throws Exception
    {
        //could be overwritten
    }

    //**********************************************************************
    protected void routingFailed(Exchange aExchange, Map<String, Object> lHeader)
        throws Exception
    {
        //could be overwritten
    }

    //**********************************************************************
    protected void postRoute(Exchange aExchange, Map<String, Object> lHeader, String sEndpointURI, boolean bNewEndpointOnDemand)
        throws Exception
    {
        //could be overwritten
    }

    //**********************************************************************
    @Override
    public synchronized void setCamelContext(CamelContext aContext)
    {
        m_aContext = aContext;
    }

    //**********************************************************************
    @Override
    public synchronized CamelContext getCamelContext()
    {
        return m_aContext;
    }

    //**********************************************************************
    public synchronized void setRuleBase(DynamicMessageRouterRules aRuleBase)
        throws Exception
    {
        Validate.notNull(aRuleBase, "Invalid argument 'ruleBase'.");
        m_aRuleBase = aRuleBase;
    }

    //**********************************************************************
    public synchronized void setCamelJMSScope(String sScope)
        throws Exception
    {
        Validate.notEmpty(sScope, "Invalid argument 'scope'.");
        m_sOwnJMSScope = sScope;
    }

    //**********************************************************************
    public synchronized void setEndpoint4FailedRoutings(ProducerTemplate aProducer)
        throws Exception
    {
        m_aFailureEndpoint = aProducer;
    }

    //**********************************************************************
    public synchronized void setJmsComponent(JmsComponent aComponent)
        throws Exception
    {
        m_aJMSComponent = aComponent;
    }

    //**********************************************************************
    private String impl_translateEndpointFromWorkerToOwnScope(String sEndpointURIWorker)
        throws Exception
    {
        // This follows the same rule as V1: only the leading occurrence of the text before the
        // first ':' is replaced. A null own scope leaves the URI unchanged.
        String sWorkerJMSScope = StringUtils.substringBefore(sEndpointURIWorker, ":");
        String sEndpointURIOwn = StringUtils.replaceOnce(sEndpointURIWorker, sWorkerJMSScope, m_sOwnJMSScope);
        return sEndpointURIOwn;
    }

    //**********************************************************************
    private/*non static*/ CamelContext          m_aContext         = null;
    protected/*non static*/ DynamicMessageRouterRules m_aRuleBase        = null;
    private/*non static*/ String                m_sOwnJMSScope     = null;
    private/*non static*/ ProducerTemplate      m_aFailureEndpoint = null;
    private/*non static*/ JmsComponent          m_aJMSComponent    = null;
    private/*non static*/ Map<String, ProducerTemplate> m_lProducers = new HashMap<String, ProducerTemplate>();
}
