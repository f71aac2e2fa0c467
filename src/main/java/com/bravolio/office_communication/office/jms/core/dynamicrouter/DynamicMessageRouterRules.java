/*
 * Routes messages by a header value to registered endpoints kept in a
 * DynamicMessageRouterRulesMap. A value seen before goes to the endpoint already mapped for it; a
 * new value gets an endpoint from a balancer, and that pairing is stored so later messages with
 * the same value stick to it. The balancer is either set directly or created on first routing from
 * the load balancer mode, which defaults to round robin. Setters swap in new AtomicReference
 * holders under the instance lock, while endpoint registration and updates read the current map
 * without taking it. setRulesMap must run before any routing or registration call.
 */
package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import com.bravolio.office_communication.configuration.configitems.ELoadBalancerMode;
import com.bravolio.office_communication.jms.core.plain.JMSRuntimeStats;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.Validate;

//=============================================================================
/**
 * Map headerValues to Endpoints 
 * using a configurable balancing mechanism.
 * 
 * This class does not support a routing based on
 * the message body or any complex filter rules.
 * It uses a dynamic route table lookup mechanism
 * instead.
 */
public class DynamicMessageRouterRules
{
    //-------------------------------------------------------------------------
    /** [0 ... THRESHOLD_4_RESET_STICKINESS] is the range where 
     *  sticky session information of loadbalancer
     *  can be increased. <br>
     *  Reaching it stops routing of new mappings with an exception.
     */
    public static final long THRESHOLD_4_RESET_STICKINESS = Long.MAX_VALUE - 10;
    
    //-------------------------------------------------------------------------
    public DynamicMessageRouterRules() throws Exception
    {
    }
    
    //-------------------------------------------------------------------------
    public synchronized void setId(String sId) throws Exception
    {
        Validate.notEmpty(sId, "Invalid argument 'id'.");
        m_sId = new AtomicReference<String>(sId);
    }
    
    //-------------------------------------------------------------------------
    public synchronized void setMessageHeader(String sHeader) throws Exception
    {
        Validate.notEmpty(sHeader, "Invalid argument 'header'.");
        m_sHeader = new AtomicReference<String>(sHeader);
    }

    //-------------------------------------------------------------------------
    public String getMessageHeader() throws Exception
    {
        // setMessageHeader must have run first, since the holder field starts as null.
        return m_sHeader.get();
    }
    
    //-------------------------------------------------------------------------
    public synchronized void setRulesMap(DynamicMessageRouterRulesMap aMap) throws Exception
    {
        m_aMap = new AtomicReference<DynamicMessageRouterRulesMap>(aMap);
    }
    
    //-------------------------------------------------------------------------
    public synchronized void setRouteBalancer(IMessageRouteBalancer iBalancer) throws Exception
    {
        m_iRouteBalancer = new AtomicReference<IMessageRouteBalancer>(iBalancer);
    }
    
    //-------------------------------------------------------------------------
    public synchronized void setLoadBalancerMode(String sMode) throws Exception
    {
        // Changes the balancer only while none has been created or set; once mem_RouteBalancer has
        // cached one, a later mode change does not replace it.
        m_eLBMode = new AtomicReference<ELoadBalancerMode>(ELoadBalancerMode.fromString(sMode));
    }

    //-------------------------------------------------------------------------
    public void registerEndpoint(EndpointInfo aEndpoint) throws Exception
    {
        Validate.notNull(aEndpoint, "Invalid argument 'endPoint'.");
        // Runs without this object's lock and hands the endpoint straight to the current map.
        DynamicMessageRouterRulesMap aMap = m_aMap.get();
        aMap.registerEndpoint(aEndpoint);
    }

    //-------------------------------------------------------------------------
    public void deregisterEndpoint(EndpointInfo aEndpoint) throws Exception
    {
        Validate.notNull(aEndpoint, "Invalid argument 'endPoint'.");
        // Removal goes by id only, so any EndpointInfo carrying the same id unmaps the registered
        // one.
        deregisterEndpointByID(aEndpoint.getId());
    }

    //-------------------------------------------------------------------------
    public void deregisterEndpointByID(String sId) throws Exception
    {
        Validate.notEmpty(sId, "Invalid argument 'id'.");
        DynamicMessageRouterRulesMap aMap = m_aMap.get();
        aMap.unmapEndpoint(sId);
    }
    
    //-------------------------------------------------------------------------
    public synchronized EndpointInfo routeToEndpoint(String sHeaderValue) throws Exception
    {
        // The whole method holds the instance lock, so lookup, balancing and mapping of one header
        // value cannot interleave with another routeToEndpoint call.
        DynamicMessageRouterRulesMap aMap = m_aMap.get();
        
        boolean       bNewMapping = false;
        // A header value already mapped keeps its endpoint; only a miss goes to the balancer and
        // counts as a new mapping.
        EndpointInfo  aEndpoint   = aMap.getEndpoint4HeaderValue(sHeaderValue);
        
        if (aEndpoint == null)
        {
            aEndpoint = impl_getBalancedEndpoint();
            bNewMapping = true;
        }
        
        // With no existing mapping and no endpoint from the balancer, the call returns null and
        // counts nothing.
        if (aEndpoint == null)
            return null;

        if (bNewMapping)
        {
            String sEndpointID = aEndpoint.getId();

            // The mapping is stored before stickiness is raised, so later calls with this value
            // find it at the lookup above.
            aMap.mapHeaderValue4Endpoint(sHeaderValue, sEndpointID);
            
            // Each new mapping raises the endpoint's stick count by one; a count reaching
            // THRESHOLD_4_RESET_STICKINESS, which is Long.MAX_VALUE minus 10, ends the call with a
            // RuntimeException.
            long nStickiness = aMap.incStickCount4Endpoint(sEndpointID);
            if (nStickiness >= THRESHOLD_4_RESET_STICKINESS)
                throw new RuntimeException("Congratulation : Stickiness reached end of region [0..."+THRESHOLD_4_RESET_STICKINESS+"] ;-)");
            
            // Sticky sessions are counted per endpoint id only for new mappings, while the message
            // count below runs for every routed message.
            JMSRuntimeStats.countStickySessionOnRoute(sEndpointID);
        }

        JMSRuntimeStats.countMessagesOnRoute(aEndpoint.getId());
        return aEndpoint;
    }

    //-------------------------------------------------------------------------
    public void updateEndpoint(EndpointInfo aEndpoint) throws Exception
    {
        DynamicMessageRouterRulesMap aMap = m_aMap.get();
        aMap.updateEndpoint(aEndpoint);
    }

    //-------------------------------------------------------------------------
    public String dumpRules() throws Exception
    {
        DynamicMessageRouterRulesMap aMap = m_aMap.get();
        // Without a map set the dump is "<empty>"; a map with no endpoints yields an empty string.
        if (aMap == null)
            return "<empty>";
        
        StringBuffer                           sDump     = new StringBuffer(256);
        Iterator<EndpointInfo>                 rEndpoints;
        
        rEndpoints = aMap.listEndpoints().iterator();
        while (rEndpoints.hasNext())
        {
            // Each endpoint is framed by "-----" lines, and a null entry in the list is printed as
            // "<null>" instead of its fields.
            sDump.append("\n-----");
            
            EndpointInfo  rEndpoint = rEndpoints.next();
            if (rEndpoint == null)
            {
                sDump.append("\n<null>");
            }
            else
            {
                sDump.append("\nendpoint-id         ="+rEndpoint.getId            ());
                sDump.append("\nendpoint-uri        ="+rEndpoint.getURI           ());
                sDump.append("\nendpoint-up-time    ="+rEndpoint.getUpTime        ());
                sDump.append("\nendpoint-use-count  ="+rEndpoint.getUseCount      ());
            }
            sDump.append("\n-----");
        }

        return sDump.toString();
    }
    
    //-------------------------------------------------------------------------
    private EndpointInfo impl_getBalancedEndpoint() throws Exception
    {
        IMessageRouteBalancer  iRouteBalancer = mem_RouteBalancer();
        DynamicMessageRouterRulesMap aMap     = m_aMap.get();
        // The balancer picks from the whole current map, and it is resolved under the lock in
        // mem_RouteBalancer.
        EndpointInfo           aEP            = iRouteBalancer.getBalancedEndpoint(aMap);
        return aEP;
    }

    //-------------------------------------------------------------------------
    private synchronized IMessageRouteBalancer mem_RouteBalancer () throws Exception
    {
        IMessageRouteBalancer iRouteBalancer = null;
        // A balancer set through setRouteBalancer wins; a null one set there still leads to
        // creation from the mode.
        if (m_iRouteBalancer != null)
            iRouteBalancer = m_iRouteBalancer.get();
        
        if (iRouteBalancer == null)
        {
            // E_ROUND_ROBIN, E_FAIR_QUEUE_SIZE and E_FAIR_STICKINESS each get their own balancer
            // class; any other mode, including null, throws UnsupportedOperationException.
            ELoadBalancerMode eLBMode = m_eLBMode.get();
            if (eLBMode == ELoadBalancerMode.E_ROUND_ROBIN)
            {
                iRouteBalancer = new RoundRobinRouteBalancer();
            }
            else
            if (eLBMode == ELoadBalancerMode.E_FAIR_QUEUE_SIZE)
            {
                iRouteBalancer =  new FairQueueSizeRouteBalancer();
            }
            else
            if (eLBMode == ELoadBalancerMode.E_FAIR_STICKINESS)
            {
                iRouteBalancer = new FairStickinessRouteBalancer();
            }
            else
                throw new UnsupportedOperationException("No support for LB-Mode '"+eLBMode+"'.");
            
            // Cached so every later route reuses this same instance instead of creating another.
            m_iRouteBalancer = new AtomicReference<IMessageRouteBalancer>(iRouteBalancer);
        }
        
        return iRouteBalancer;
    }

    //-------------------------------------------------------------------------
    // id of this rule set
    private AtomicReference<String> m_sId = null;

    //-------------------------------------------------------------------------
    // define the camel jms message header, which is
    // used to route our messages
    private AtomicReference<String> m_sHeader = null;
    
    //-------------------------------------------------------------------------
    // hold all informations about registered endpoints
    private AtomicReference<DynamicMessageRouterRulesMap> m_aMap = null;

    //-------------------------------------------------------------------------
    // balancer in use; created lazily from the load balancer mode if not set
    private AtomicReference<IMessageRouteBalancer> m_iRouteBalancer = null;

    //-------------------------------------------------------------------------
    private AtomicReference<ELoadBalancerMode> m_eLBMode = new AtomicReference<ELoadBalancerMode>(ELoadBalancerMode.E_ROUND_ROBIN);
}
