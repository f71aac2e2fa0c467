package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelContextAware;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangeProperty;
import org.apache.camel.Headers;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/***************************************************************************//**
 * 
 * This class is part of the reference jms implementation for the microservice
 * framework v2. We provide a first impl. of an dynamic camel based JMS
 * request broker. This class represents the dispatcher.
 * 
 * Attention: This dispatcher works only as "route definition bean" within the camel
 * context model. You can use it only within .routeBuilder method like :
 * 
 *      .dynamicRouter(method(new DynamicMessageRouterV1()))
 * 
 *******************************************************************************/
public class DynamicMessageRouterV1 implements CamelContextAware
{
    //**********************************************************************
    public DynamicMessageRouterV1()
        throws Exception
    {
        ;
    }

    //**********************************************************************
    public synchronized String route(Exchange aExchange, @Headers() Map<String, Object> lHeader, @ExchangeProperty(Exchange.SLIP_ENDPOINT) String sPreviousEndpointUri)
        throws Exception
    {
        // Camel's dynamic router calls this method again after every hop and stops once it returns
        // null. The exchange property CamelSlipEndpoint is set once a hop was taken, so each message gets exactly one
        // target. The method is synchronized, so messages pass one at a time per instance.
        if (!StringUtils.isEmpty(sPreviousEndpointUri))
            return null;

        preRoute(aExchange, lHeader);

        String sRouteHeader    = m_aRuleBase.getMessageHeader();
        // This is null when the message lacks the header, and it is passed to the rule base
        // unchanged.
        String sStickyRouteValue = (String)lHeader.get(sRouteHeader);

        EndpointInfo aEndpointInfo = m_aRuleBase.routeToEndpoint(sStickyRouteValue);
        String         sEndpointURI  = null;
        if (aEndpointInfo == null)
        {
            // The hook runs first. The configured failure endpoint is then returned, or the
            // message fails with an exception when none is set.
            routingFailed(aExchange, lHeader);
            if (!StringUtils.isEmpty(m_sFailureEndpoint))
                return m_sFailureEndpoint; // deliver dead listener. otherwise throw an error for this broken message.
            else
                throw new RoutingFailedException("routing of message failed ...");
        }

        sEndpointURI = aEndpointInfo.getURI();
        // With scope "activemq", "jms:queue:w" becomes "activemq:queue:w".
        sEndpointURI = impl_translateEndpointFromWorkerToOwnScope(sEndpointURI);

        Endpoint aEndpoint            = m_aContext.hasEndpoint(sEndpointURI);
        // This is true when the context has no endpoint under this URI yet. Camel resolves the
        // returned URI itself.
        boolean  bNewEndpointOnDemand = (aEndpoint == null);

        postRoute(aExchange, lHeader, sEndpointURI, bNewEndpointOnDemand);

        return sEndpointURI;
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
    public synchronized void setEndpoint4FailedRoutings(String sEndpoint)
        throws Exception
    {
        m_sFailureEndpoint = sEndpoint;
    }

    //**********************************************************************
    private String impl_translateEndpointFromWorkerToOwnScope(String sEndpointURIWorker)
        throws Exception
    {
        // The text before the first ':' is the worker scope. Only its leading occurrence is
        // replaced. A URI without ':' is replaced as a whole. A null own scope leaves the URI
        // unchanged.
        String sWorkerJMSScope = StringUtils.substringBefore(sEndpointURIWorker, ":");
        String sEndpointURIOwn = StringUtils.replaceOnce(sEndpointURIWorker, sWorkerJMSScope, m_sOwnJMSScope);
        return sEndpointURIOwn;
    }

    //**********************************************************************
    private/*non static*/ CamelContext          m_aContext         = null;
    protected/*non static*/ DynamicMessageRouterRules m_aRuleBase        = null;
    private/*non static*/ String                m_sOwnJMSScope     = null;
    private/*non static*/ String                m_sFailureEndpoint = null;
}
