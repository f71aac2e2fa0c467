package com.bravolio.office_communication.cluster_management.core;

/**
 * Life cycle state of a cluster node.
 */
public enum EClusterState
{
    E_STARTING,
    E_RUNNING,
    E_STOPPING,
    E_STOPPED
}
