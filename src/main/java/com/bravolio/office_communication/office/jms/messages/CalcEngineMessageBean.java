/*
 * Carries a calc engine request or response as a JMS message bean whose only extra data are a
 * document handle and an ECalcEngineMethod. Each is held in a field whose annotation gives its
 * namespaced JMS property name. Callers construct the bean, then fill both values through plain
 * setters.
 */
package com.bravolio.office_communication.office.jms.messages;

import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageBean;
import com.bravolio.office_communication.jms.core.plain.beans.JMSProperty;

/**
 * {@link CalcEngineMessageBean}
 *
 * JMS request/response messages for calc engine service.
 */
public class CalcEngineMessageBean extends JMSMessageBean {

    // no extra headers needed - all are transported by JMS properties

    /* include namespace to avoid name collisions */
    public final static String HEADER_NAMESPACE = "ox_msg_calcengine";

    /* extra properties */
    public final static String PROP_DOCHANDLE = HEADER_NAMESPACE + "_doc_handle";
    /**
     * Both names share the ox_msg_calcengine prefix, giving for example ox_msg_calcengine_method,
     * so they stay distinct from the ox_msg_document names of DocumentMessageBean.
     */
    public final static String PROP_METHOD = HEADER_NAMESPACE + "_method";

    /* constructor */
    public CalcEngineMessageBean() throws Exception {
        super();

        // Tags the bean with its own class through the inherited setType, after super() has run.
        this.setType(CalcEngineMessageBean.class);

    }

    /* getter/setter */
    public void setDocHandle(String sHandle) throws Exception {

        // Both setters store values unchecked, so null is accepted, and null is also where both
        // fields start.
        m_sDocHandle = sHandle;
    }

    public String getDocHandle() throws Exception {

        return m_sDocHandle;
    }

    // ---------------------------------------------------------------------------

    public void setMethod(ECalcEngineMethod eMethod) throws Exception {

        m_eMethod = eMethod;
    }

    public ECalcEngineMethod getMethod() throws Exception {

        return m_eMethod;
    }

    // ---------------------------------------------------------------------------

    /* members */

    @JMSProperty(name = PROP_DOCHANDLE)
    private String m_sDocHandle = null;

    @JMSProperty(name = PROP_METHOD)
    private ECalcEngineMethod m_eMethod = null;

}
