package com.bravolio.office_communication.cluster_management.core;

/**
 * Listener for state changes of a cluster node.
 */
public interface IClusterStateNotification
{
    void notifyState(ClusterState aState) throws Exception;
}
