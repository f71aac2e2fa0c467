package com.bravolio.office_communication.cluster_management.core;

import com.bravolio.office_communication.cluster_management.core.impl.messages.EAppState;

/**
 * Requests sent to the cluster manager from other processes.
 */
public interface IClusterManagerRemoteControl
{
    void startApp(String sAppId) throws Exception;

    void stopApp(String sAppId) throws Exception;

    int getAppInstanceCount(String sAppId) throws Exception;

    /** tells the manager the state of the app instance with the given ucrid. */
    void notifyAppState(String sAppId, String sUCRID, EAppState eState) throws Exception;
}
