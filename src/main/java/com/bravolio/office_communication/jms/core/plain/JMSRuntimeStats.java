/*
 * Keeps process wide counters in two static concurrent maps from endpoint ID to AtomicLong, one
 * for routed messages and one for sticky sessions. It also stamps Camel message headers with the
 * current time. Each count call increments the counter for its endpoint and returns the new total,
 * and the same ID is counted separately in the two maps.
 */
package com.bravolio.office_communication.jms.core.plain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.camel.Message;

/**
 * Process wide runtime statistics of the JMS routing: time stamps on messages and per endpoint
 * counters of routed messages and sticky sessions.
 */
public class JMSRuntimeStats
{
    //-------------------------------------------------------------------------
    private JMSRuntimeStats()
    {}

    //-------------------------------------------------------------------------
    /** stamps the header with the current time in epoch ms as decimal string. */
    public static void setTimeStampForHeader(Message aMessage, String sHeader)
        throws Exception
    {
        // The stamp is stored as a decimal string, so a reader has to parse it back to a long.
        aMessage.setHeader(sHeader, Long.toString(System.currentTimeMillis()));
    }

    //-------------------------------------------------------------------------
    public static long countStickySessionOnRoute(String sEndpointID)
        throws Exception
    {
        return impl_count(m_lStickySessions, sEndpointID);
    }

    //-------------------------------------------------------------------------
    public static long countMessagesOnRoute(String sEndpointID)
        throws Exception
    {
        return impl_count(m_lMessages, sEndpointID);
    }

    //-------------------------------------------------------------------------
    private static long impl_count(Map<String, AtomicLong> lCounters, String sEndpointID)
    {
        // computeIfAbsent creates the counter atomically on first use, so the first call for an
        // endpoint returns 1 and the second returns 2. ConcurrentHashMap rejects a null endpoint
        // ID with a NullPointerException.
        return lCounters.computeIfAbsent(sEndpointID, k -> new AtomicLong()).incrementAndGet();
    }

    //-------------------------------------------------------------------------
    private static final Map<String, AtomicLong> m_lStickySessions = new ConcurrentHashMap<String, AtomicLong>();

    private static final Map<String, AtomicLong> m_lMessages       = new ConcurrentHashMap<String, AtomicLong>();
}
