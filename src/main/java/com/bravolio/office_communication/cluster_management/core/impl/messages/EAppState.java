package com.bravolio.office_communication.cluster_management.core.impl.messages;

/**
 * States an app reports to the cluster manager.
 */
public enum EAppState
{
    E_STARTED
}
