package com.bravolio.office_communication.cluster_management.core;

/**
 * Starts, watches and stops all apps of one cluster node.
 */
public interface IClusterManager
{
    void start() throws Exception;

    void stop() throws Exception;

    /** blocks until the manager was stopped. */
    void waitForShutdown() throws Exception;

    /** registers the listener and notifies it about the current state at once. */
    void addStateListener(IClusterStateNotification iListener) throws Exception;
}
