/*
 * Base bean whose three annotated fields (class name, error code, error text) are read and written
 * by reflection in JMSMessageUtils. The body is an unannotated field that travels as the message
 * body. The constructor records the runtime class name, which the receiving side uses to rebuild a
 * bean of the same subclass.
 */
package com.bravolio.office_communication.jms.core.plain.beans;

import com.bravolio.office_communication.jms.core.plain.EErrorCode;

/**
 * Base of all JMS message beans: its annotated fields (type, error code, error text) travel as
 * message headers, the body as message body. See JMSMessageUtils.
 */
public class JMSMessageBean
{
    //-------------------------------------------------------------------------
    public static final String PROP_TYPE       = "ox_msg_type";
    public static final String PROP_ERROR_CODE = "ox_msg_error_code";
    public static final String PROP_ERROR_TEXT = "ox_msg_error_text";

    //-------------------------------------------------------------------------
    public JMSMessageBean() throws Exception
    {
        // getClass() is the runtime subclass, so a subclass bean sends its own name;
        // JMSMessageUtils later loads that class and calls its public no-argument constructor.
        setType(getClass());
    }

    //-------------------------------------------------------------------------
    public void setType(Class<? extends JMSMessageBean> aType) throws Exception
    {
        // Stores the name as Class.getName() returns it, which is the form Class.forName accepts
        // on the receiving side.
        m_sType = aType.getName();
    }

    //-------------------------------------------------------------------------
    /** checks the bean before it is sent or after it was received; accepts everything here. */
    public void validate() throws Exception
    {
    }

    //-------------------------------------------------------------------------
    public void setError(EErrorCode eCode, String sText) throws Exception
    {
        m_eErrorCode = eCode;
        m_sErrorText = sText;
    }

    //-------------------------------------------------------------------------
    public void setOK() throws Exception
    {
        // An OK state also clears any earlier error text.
        setError(EErrorCode.E_OK, null);
    }

    //-------------------------------------------------------------------------
    public void setBody(Object aBody) throws Exception
    {
        m_aBody = aBody;
    }

    //-------------------------------------------------------------------------
    public Object getBody() throws Exception
    {
        return m_aBody;
    }

    //-------------------------------------------------------------------------
    @Override
    public String toString()
    {
        // super.toString() is Object's class name and hash, followed by the three header fields;
        // the body is left out.
        return super.toString() + "[type=" + m_sType + ",error-code=" + m_eErrorCode + ",error-text=" + m_sErrorText + "]";
    }

    //-------------------------------------------------------------------------
    @JMSProperty(name = PROP_TYPE)
    private String m_sType = null;

    @JMSProperty(name = PROP_ERROR_CODE)
    private EErrorCode m_eErrorCode = null;

    @JMSProperty(name = PROP_ERROR_TEXT)
    private String m_sErrorText = null;

    /**
     * Has no annotation, so the header mapping skips it; JMSMessageUtils moves it separately as
     * the message body.
     */
    private Object m_aBody = null;
}
