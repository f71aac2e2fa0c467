/*
 * Converts load balancer modes between the enum and the configuration texts "round-robin",
 * "fair-queue-size" and "fair-stickiness", with one static method for each direction.
 */
package com.bravolio.office_communication.configuration.configitems;

import org.apache.commons.lang3.StringUtils;

/**
 * How new (not yet sticky) routing values are spread over the registered endpoints.
 */
public enum ELoadBalancerMode
{
    E_ROUND_ROBIN,
    E_FAIR_QUEUE_SIZE,
    E_FAIR_STICKINESS;

    public final static String STR_ROUND_ROBIN     = "round-robin";
    public final static String STR_FAIR_QUEUE_SIZE = "fair-queue-size";
    public final static String STR_FAIR_STICKINESS = "fair-stickiness";

    /**
     * Ignores case; null gives null, unknown text throws UnsupportedOperationException.
     */
    public static ELoadBalancerMode fromString(String sMode)
        throws Exception
    {
        // An absent setting thus gives null, while misspelled text fails below.
        if (sMode == null)
            return null;
        if (StringUtils.equalsIgnoreCase(sMode, STR_ROUND_ROBIN))
            return E_ROUND_ROBIN;
        if (StringUtils.equalsIgnoreCase(sMode, STR_FAIR_QUEUE_SIZE))
            return E_FAIR_QUEUE_SIZE;
        if (StringUtils.equalsIgnoreCase(sMode, STR_FAIR_STICKINESS))
            return E_FAIR_STICKINESS;
        throw new UnsupportedOperationException("no support for load balancer mode '" + sMode + "' implemented yet");
    }

    /**
     * This is a static overload, not Enum.toString, so E_ROUND_ROBIN.toString() still returns
     * "E_ROUND_ROBIN". A null mode matches no branch and throws UnsupportedOperationException.
     */
    public static String toString(ELoadBalancerMode eMode)
        throws Exception
    {
        // fromString(toString(m)) returns m for each of the three modes.
        if (eMode == E_ROUND_ROBIN)
            return STR_ROUND_ROBIN;
        if (eMode == E_FAIR_QUEUE_SIZE)
            return STR_FAIR_QUEUE_SIZE;
        if (eMode == E_FAIR_STICKINESS)
            return STR_FAIR_STICKINESS;
        throw new UnsupportedOperationException("no support for load balancer mode '" + eMode + "' implemented yet");
    }
}
