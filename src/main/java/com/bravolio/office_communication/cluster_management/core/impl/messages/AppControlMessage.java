/*
 * Carries a remote control request to the cluster manager as a JMS message bean. Its four fields
 * hold app id, operation, ucrid and reported app state, and @JMSProperty ties each one to a
 * property name under a single namespace. Every field starts null and is filled only by its
 * setter, so which ones a message carries depends on what the sender set. The constructor records
 * AppControlMessage as the bean's type.
 */
package com.bravolio.office_communication.cluster_management.core.impl.messages;

import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageBean;
import com.bravolio.office_communication.jms.core.plain.beans.JMSProperty;

/**
 * Remote control request to the cluster manager: an operation for an app (instance).
 */
public class AppControlMessage extends JMSMessageBean
{
    //-------------------------------------------------------------------------
    public final static String HEADER_NAMESPACE = "ox_msg_appcontrol";
    /**
     * With the namespace prefix the names become "ox_msg_appcontrol_app_id",
     * "ox_msg_appcontrol_operation", "ox_msg_appcontrol_ucrid" and "ox_msg_appcontrol_app_state".
     * Changing HEADER_NAMESPACE renames all four at once.
     */
    public final static String PROP_APP_ID      = HEADER_NAMESPACE + "_app_id";
    public final static String PROP_OPERATION   = HEADER_NAMESPACE + "_operation";
    public final static String PROP_UCRID       = HEADER_NAMESPACE + "_ucrid";
    public final static String PROP_APP_STATE   = HEADER_NAMESPACE + "_app_state";

    //-------------------------------------------------------------------------
    public AppControlMessage() throws Exception
    {
        super();
        setType(AppControlMessage.class);
    }

    //-------------------------------------------------------------------------
    public void setAppId(String sAppId) throws Exception
    {
        m_sAppId = sAppId;
    }

    public String getAppId() throws Exception
    {
        return m_sAppId;
    }

    //-------------------------------------------------------------------------
    public void setAppOperation(EAppOperation eOperation) throws Exception
    {
        m_eOperation = eOperation;
    }

    public EAppOperation getAppOperation() throws Exception
    {
        return m_eOperation;
    }

    //-------------------------------------------------------------------------
    public void setUCRID(String sUCRID) throws Exception
    {
        m_sUCRID = sUCRID;
    }

    public String getUCRID() throws Exception
    {
        return m_sUCRID;
    }

    //-------------------------------------------------------------------------
    public void setAppState(EAppState eState) throws Exception
    {
        m_eAppState = eState;
    }

    public EAppState getAppState() throws Exception
    {
        return m_eAppState;
    }

    //-------------------------------------------------------------------------
    @JMSProperty(name = PROP_APP_ID)
    private String m_sAppId = null;

    @JMSProperty(name = PROP_OPERATION)
    private EAppOperation m_eOperation = null;

    /**
     * The ucrid and app state fields match the extra arguments of
     * IClusterManagerRemoteControl.notifyAppState, where startApp and stopApp take only an app id.
     */
    @JMSProperty(name = PROP_UCRID)
    private String m_sUCRID = null;

    @JMSProperty(name = PROP_APP_STATE)
    private EAppState m_eAppState = null;
}
