/*
 * Checks the mapping between a calc engine message bean and a Camel message in both directions.
 * The first test fills a bean, writes it into the in-message of a fresh exchange, checks the
 * headers and body, reads a bean back and builds a response from it. The second shows that writing
 * a bean whose fields are unset clears headers already on the message.
 */
package com.bravolio.office_communication.jms.core.plain.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.bravolio.office_communication.jms.core.plain.EErrorCode;
import com.bravolio.office_communication.office.jms.messages.CalcEngineMessageBean;
import com.bravolio.office_communication.office.jms.messages.ECalcEngineMethod;
import com.bravolio.office_communication.office.jms.messages.ECalcEngineResult;

import org.apache.camel.Message;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.Test;

/** Beans travel as headers (enums by name) and body, and come back as beans of their class. */
public class JMSMessageUtilsTest
{
    @Test
    public void beanRoundTripsThroughACamelMessage() throws Exception
    {
        // The bean gets a handle, a method, an error code with text and an enum body, so one round
        // trip covers plain, enum, error and body fields.
        CalcEngineMessageBean aBean = new CalcEngineMessageBean();
        aBean.setDocHandle("doc-1");
        aBean.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
        aBean.setError(EErrorCode.E_CUSTOM, "miss document");
        aBean.setBody(ECalcEngineResult.E_UNKNOWN_HANDLE);

        // A fresh context and exchange give an empty message, so every header checked below was
        // written by the mapping.
        Message aMessage = new DefaultExchange(new DefaultCamelContext()).getIn();
        JMSMessageUtils.mapBeanToMessage(aBean, aMessage);

        assertEquals(CalcEngineMessageBean.class.getName(), aMessage.getHeader("ox_msg_type"));
        // Enum values travel as their names: the method and error code headers and the body are
        // plain strings, not enum objects.
        assertEquals("E_EXECUTE_OPERATION", aMessage.getHeader(CalcEngineMessageBean.PROP_METHOD));
        assertEquals("E_CUSTOM", aMessage.getHeader("ox_msg_error_code"));
        assertEquals("E_UNKNOWN_HANDLE", aMessage.getBody());

        CalcEngineMessageBean aBack = (CalcEngineMessageBean) JMSMessageUtils.mapMessageToBean(aMessage);
        assertEquals("doc-1", aBack.getDocHandle());
        assertEquals(ECalcEngineMethod.E_EXECUTE_OPERATION, aBack.getMethod());
        assertEquals("E_UNKNOWN_HANDLE", aBack.getBody());
        // Each toString is cut up to its last '[' before comparing, so only the text after it has
        // to match between the two beans.
        assertEquals(aBean.toString().replaceAll(".*\\[", ""), aBack.toString().replaceAll(".*\\[", ""));

        // The response is a new bean of the request's class and does not carry over the document
        // handle.
        CalcEngineMessageBean aResponse = JMSMessageUtils.constructResponse4Request(aBack);
        assertEquals(CalcEngineMessageBean.class, aResponse.getClass());
        assertNotSame(aBack, aResponse);
        assertNull(aResponse.getDocHandle());
    }

    @Test
    public void unsetFieldsRemoveTheirHeaders() throws Exception
    {
        Message aMessage = new DefaultExchange(new DefaultCamelContext()).getIn();
        // The header set beforehand must be removed by mapping a bean whose handle is null, not
        // left in place.
        aMessage.setHeader(CalcEngineMessageBean.PROP_DOCHANDLE, "stale");

        JMSMessageUtils.mapBeanToMessage(new CalcEngineMessageBean(), aMessage);

        assertNull(aMessage.getHeader(CalcEngineMessageBean.PROP_DOCHANDLE));
        // An absent method header reads back as null, not as some default enum value.
        assertNull(((CalcEngineMessageBean) JMSMessageUtils.mapMessageToBean(aMessage)).getMethod());
    }
}
