/*
 * Checks the routing rules that map a header value, the document handle, to one of the registered
 * endpoints, and the routers built on them. Each test creates fresh rules over a new in-memory
 * rules map, kept in a field so the test can read and set stick counts and endpoint data directly.
 * Known handles stay with their endpoint; new handles are assigned by the load balancer mode:
 * round robin, fewest mapped handles, or shortest queue. Further tests cover deregistration, the
 * empty case, the queue name under the JMS scope, and delivery to a failure producer.
 */
package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bravolio.office_communication.testsupport.MemoryPersistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.jms.JmsComponent;
import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.Test;

/** Routing rules: sticky per header value, new values balanced by the configured mode. */
public class DynamicMessageRouterRulesTest
{
    /**
     * Replaced on every call of rules(), so it always belongs to the rules object built last.
     */
    private DynamicMessageRouterRulesMap m_aMap = null;

    /**
     * Rules key on the doc handle header and get one JMS queue endpoint per id; setting the mode
     * here is where an unknown mode throws.
     */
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

    /**
     * Null means no endpoint was chosen for the handle.
     */
    private static String route(DynamicMessageRouterRules aRules, String sHandle) throws Exception
    {
        EndpointInfo aEndpoint = aRules.routeToEndpoint(sHandle);
        return (aEndpoint == null) ? null : aEndpoint.getId();
    }

    @Test
    public void handlesStickToTheirEndpointAndNewOnesGoRoundRobin() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("round-robin", "e1", "e2");

        // With two endpoints, h1 goes to one and h2 to the other; h1 again stays put without
        // advancing round robin, so h3 lands on the first endpoint, which then holds two handles.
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

        // Deregistering removes the endpoint and its handle mappings, so h1 is routed anew to the
        // remaining endpoint.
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

        // Each later new handle still gets an endpoint, so round robin never returns the removed
        // one.
        for (String sHandle : new String[] {"h2", "h3", "h4"})
            assertNotNull(sHandle, route(aRules, sHandle));
    }

    @Test
    public void fairStickinessPicksTheEndpointWithTheFewestHandles() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("fair-stickiness", "e1", "e2");
        // With e1 at 5 handles, both new handles go to e2, which stays below 5; raising e2 to 9
        // then makes e1 the endpoint with fewer.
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
        // The changed size is written back through updateEndpoint, so the rules see e1 with five
        // queued messages and pick e2.
        aBusy.setQueueSize(5);
        aRules.updateEndpoint(aBusy);

        assertEquals("e2", route(aRules, "h1"));
    }

    @Test
    public void withoutEndpointsNothingIsRoutedOrMapped() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("round-robin");

        assertNull(route(aRules, "h1"));
        // A handle that found no endpoint leaves no mapping behind.
        assertNull(m_aMap.getEndpoint4HeaderValue("h1"));
    }

    @Test
    public void routersKeepAQueueNameThatContainsTheScopeWord() throws Exception
    {
        DynamicMessageRouterRules aRules = rules("round-robin");
        // The queue name contains "jms", the same word as the URI scheme that the scope replaces.
        aRules.registerEndpoint(EndpointInfo.create("e1", "jms:queue:jms-worker"));
        CamelContext aContext = new DefaultCamelContext();
        final List<String> lRoutes = new ArrayList<String>();

        DynamicMessageRouterV1 aV1 = new DynamicMessageRouterV1();
        aV1.setCamelContext(aContext);
        aV1.setRuleBase(aRules);
        aV1.setCamelJMSScope("activemq");
        // V1 returns the target URI from route, so it can be recorded directly.
        lRoutes.add(aV1.route(null, header("h1"), null));

        // The override records the URI that V2 hands to postRoute after choosing the endpoint.
        DynamicMessageRouterV2 aV2 = new DynamicMessageRouterV2()
        {
            @Override
            protected void postRoute(Exchange aExchange, Map<String, Object> lHeader, String sEndpointURI, boolean bNew)
            {
                lRoutes.add(sEndpointURI);
            }
        };
        aV2.setCamelContext(aContext);
        aV2.setRuleBase(aRules);
        aV2.setCamelJMSScope("activemq");
        // An in-VM broker without persistence or JMX lets V2 send without an external broker.
        JmsComponent aJms = JmsComponent.jmsComponent(new ActiveMQConnectionFactory("vm://rules-test?broker.persistent=false&broker.useJmx=false"));
        aJms.setCamelContext(aContext);
        aV2.setJmsComponent(aJms);
        aContext.start();
        try
        {
            aV2.route(new DefaultExchange(aContext), header("h1"));
        }
        finally
        {
            aContext.stop();
        }
        // Both routers give the same URI: only the scheme is replaced by the scope, and the queue
        // name keeps its "jms".
        assertEquals(Arrays.asList("activemq:queue:jms-worker", "activemq:queue:jms-worker"), lRoutes);
    }

    @Test
    public void withAFailureProducerTheSimpleRouterDeliversThereWithoutFailing() throws Exception
    {
        CamelContext aContext = new DefaultCamelContext();
        aContext.start();
        try
        {
            ProducerTemplate aDead = aContext.createProducerTemplate();
            aDead.setDefaultEndpointUri("mock:dead");
            DynamicMessageRouterV2 aV2 = new DynamicMessageRouterV2();
            aV2.setCamelContext(aContext);
            // Rules without endpoints make routing fail, so the exchange must go to the failure
            // producer.
            aV2.setRuleBase(rules("round-robin"));
            aV2.setEndpoint4FailedRoutings(aDead);

            aV2.route(new DefaultExchange(aContext), header("h1"));

            // Exactly one exchange reached the mock endpoint, and route returned without throwing.
            assertEquals(1, aContext.getEndpoint("mock:dead", MockEndpoint.class).getReceivedCounter());
        }
        finally
        {
            aContext.stop();
        }
    }

    private static Map<String, Object> header(String sHandle)
    {
        return Collections.<String, Object>singletonMap("ox_msg_calcengine_doc_handle", sHandle);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void anUnknownModeIsRejected() throws Exception
    {
        // Setting the mode "random" inside rules() throws before any endpoint is registered.
        rules("random");
    }
}
