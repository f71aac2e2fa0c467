package com.bravolio.office_communication.cluster_management.core;

/**
 * Cluster state that outlives the cluster manager process. Nothing is persisted yet.
 */
public class PersistentClusterState
{
}
