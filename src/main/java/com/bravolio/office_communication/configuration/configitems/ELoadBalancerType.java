package com.bravolio.office_communication.configuration.configitems;

import org.apache.commons.lang3.StringUtils;

/**
 * Where calc engine requests are balanced: in the server by a Camel dynamic router, in the server
 * by a direct send, or embedded in the client.
 */
public enum ELoadBalancerType
{
    E_SERVER_DYNAMIC_ROUTER,
    E_SERVER_SIMPLE,
    E_CLIENT_EMBEDDED;

    public final static String STR_SERVER_DYNAMIC_ROUTER = "server-dynamic-router";
    public final static String STR_SERVER_SIMPLE         = "server-simple";
    public final static String STR_CLIENT_EMBEDDED       = "client-embedded";

    /**
     * Ignores case; null gives null, unknown text throws UnsupportedOperationException.
     */
    public static ELoadBalancerType fromString(String sType)
        throws Exception
    {
        if (sType == null)
            return null;
        if (StringUtils.equalsIgnoreCase(sType, STR_SERVER_DYNAMIC_ROUTER))
            return E_SERVER_DYNAMIC_ROUTER;
        if (StringUtils.equalsIgnoreCase(sType, STR_SERVER_SIMPLE))
            return E_SERVER_SIMPLE;
        if (StringUtils.equalsIgnoreCase(sType, STR_CLIENT_EMBEDDED))
            return E_CLIENT_EMBEDDED;
        throw new UnsupportedOperationException("no support for load balancer type '" + sType + "' implemented yet");
    }
}
