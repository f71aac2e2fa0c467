/*
 * Turns each remote-control call into an AppControlMessage that carries the app id and an
 * EAppOperation. Each message is passed to the transport-specific send of a subclass, such as the
 * Camel and JMS variants. The receiving ClusterManager looks the message up by app id and acts on
 * the operation.
 */
package com.bravolio.office_communication.cluster_management.core.impl;

import com.bravolio.office_communication.cluster_management.core.IClusterManagerRemoteControl;
import com.bravolio.office_communication.cluster_management.core.PersistentClusterState;
import com.bravolio.office_communication.cluster_management.core.impl.messages.AppControlMessage;
import com.bravolio.office_communication.cluster_management.core.impl.messages.EAppOperation;
import com.bravolio.office_communication.cluster_management.core.impl.messages.EAppState;
import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClusterManagerRemoteControlBase implements IClusterManagerRemoteControl
{

    private static final Logger LOG = LoggerFactory.getLogger (ClusterManagerRemoteControlBase.class);

    //-------------------------------------------------------------------------
    public ClusterManagerRemoteControlBase ()
        throws Exception
    {
    }

    //-------------------------------------------------------------------------
    @Override
    public void startApp (String sAppId)
        throws Exception
    {
        AppControlMessage aMessage = new AppControlMessage ();
        aMessage.setAppId        (sAppId);
        aMessage.setAppOperation (EAppOperation.E_START);
        // The start request names only the app, not an instance. The receiver starts as many
        // stopped instances as are needed to reach that app's minimum count.
        send (aMessage);
    }

    //-------------------------------------------------------------------------
    @Override
    public void stopApp (String sAppId)
        throws Exception
    {
        AppControlMessage aMessage = new AppControlMessage ();
        aMessage.setAppId        (sAppId);
        aMessage.setAppOperation (EAppOperation.E_STOP);
        // The stop request is built like the start request and carries only the app id and E_STOP.
        send (aMessage);
    }

    //-------------------------------------------------------------------------
    @Override
    public int getAppInstanceCount (String sAppId)
        throws Exception
    {
        // Instance counts cannot be queried through this class, because every call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException ("not implemented yet");
    }

    //-------------------------------------------------------------------------
    @Override
    public void notifyAppState (String sAppId, String sUCRID, EAppState eState)
        throws Exception
    {
        // Sends an E_NOTIFY_STATE request for the app instance with the given ucrid.
        AppControlMessage aMessage = new AppControlMessage ();
        aMessage.setAppId        (sAppId);
        aMessage.setUCRID        (sUCRID);
        aMessage.setAppState     (eState);
        aMessage.setAppOperation (EAppOperation.E_NOTIFY_STATE);
        // The receiver matches sUCRID against its instances of sAppId. A request with an unknown
        // ucrid or app id changes nothing.
        send (aMessage);
    }

    //-------------------------------------------------------------------------
    protected abstract void send (JMSMessageBean aRequest)
        throws Exception;

    //-------------------------------------------------------------------------
    private PersistentClusterState m_aPersistentState = null;

}
