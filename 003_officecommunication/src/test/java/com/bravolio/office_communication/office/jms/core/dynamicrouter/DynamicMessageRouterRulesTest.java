package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bravolio.office_communication.testsupport.MemoryPersistence;

import org.junit.Test;

/** Routing rules: sticky per header value, new values balanced by the configured mode. */
public class DynamicMessageRouterRulesTest
{
    private DynamicMessageRouterRulesMap m_aMap = null;

    private DynamicMessageRouterRules rules(String sMode, String... lEndpointIds) throws Exception
    {
        m_aMap = DynamicMessageRouterRulesMap.create(new MemoryPersistence());
        DynamicMessageRouterRules aRules = new DynamicMessageRouterRules();
        aRules.setId("test-rules");
        aRules.setMessageHeader("ox_msg_calcengine_doc_handle");
        aRules.setRulesMap(m_aMap);
        aRules.setLoadBalancerMode(sMode);
        for (String sId : lEndpointIds)
            aRules.registerEndpoint(EndpointInfo.create(sId, "jms:queue:" + sId + "?concurrentConsumers=1"));
        return aRules;
    }

    private static String route(DynamicMessageRouterRules aRules, String sHandle) throws Exception
    {
        EndpointInfo aEndpoint = aRules.routeToEndpoint(sHandle);
        return (aEndpoint == null) ? null : aEndpoint.getId();
    }

    @Test
    public void handlesStickToTheirEndpointAndNewOnesGoRoundRobin() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("round-robin", "e1", "e2");

        String sFirst = route(aRules, "h1");
        assertNotEquals(sFirst, route(aRules, "h2"));
        assertEquals(sFirst, route(aRules, "h1"));
        assertEquals(sFirst, route(aRules, "h3"));
        assertEquals(2L, m_aMap.getStickCount4Endpoint(sFirst));
    }

    @Test
    public void deregisteringAnEndpointDropsItsStickyHandles() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("round-robin", "e1", "e2");
        String sFirst = route(aRules, "h1");

        aRules.deregisterEndpointByID(sFirst);

        assertNotEquals(sFirst, route(aRules, "h1"));
        assertNull(m_aMap.getEndpointByID(sFirst));
    }

    @Test
    public void roundRobinForgetsADeregisteredEndpoint() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("round-robin", "e1", "e2");
        String sFirst = route(aRules, "h1");
        aRules.deregisterEndpointByID(sFirst);

        for (String sHandle : new String[] {"h2", "h3", "h4"})
            assertNotNull(sHandle, route(aRules, sHandle));
    }

    @Test
    public void fairStickinessPicksTheEndpointWithTheFewestHandles() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("fair-stickiness", "e1", "e2");
        m_aMap.setStickCount4Endpoint("e1", 5);

        assertEquals("e2", route(aRules, "h1"));
        assertEquals("e2", route(aRules, "h2"));
        m_aMap.setStickCount4Endpoint("e2", 9);
        assertEquals("e1", route(aRules, "h3"));
    }

    @Test
    public void fairQueueSizePicksTheShortestQueue() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("fair-queue-size", "e1", "e2");
        EndpointInfo aBusy = m_aMap.getEndpointByID("e1");
        aBusy.setQueueSize(5);
        aRules.updateEndpoint(aBusy);

        assertEquals("e2", route(aRules, "h1"));
    }

    @Test
    public void withoutEndpointsNothingIsRoutedOrMapped() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("round-robin");

        assertNull(route(aRules, "h1"));
        assertNull(m_aMap.getEndpoint4HeaderValue("h1"));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void anUnknownModeIsRejected() throws Exception
    {
        rules("random");
    }
}
