package com.bravolio.office_communication.cluster_management.core;

import com.bravolio.office_communication.cluster_management.core.impl.ClusterManagerRemoteControl4JMS;

/**
 * Factory of remote controls for the cluster manager.
 */
public class ClusterManagerRemoteControl
{
    //-------------------------------------------------------------------------
    private ClusterManagerRemoteControl()
    {}

    //-------------------------------------------------------------------------
    /** @return a remote control talking plain JMS to the broker of the JMSEnv. */
    public static IClusterManagerRemoteControl getForJMSEnv()
        throws Exception
    {
        return new ClusterManagerRemoteControl4JMS();
    }
}
