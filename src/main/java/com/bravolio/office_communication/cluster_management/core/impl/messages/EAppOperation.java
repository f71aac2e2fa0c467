package com.bravolio.office_communication.cluster_management.core.impl.messages;

/**
 * Operations of a remote control request to the cluster manager.
 */
public enum EAppOperation
{
    E_START,
    E_STOP,
    E_NOTIFY_STATE
}
