/*
 * Converts between JMSMessageBean objects and Camel messages by reflection over fields annotated
 * with JMSProperty or JMSHeader. On the sending side, mapBeanToHeaders validates the bean and
 * collects a header name to value map. mapBeanToMessage copies that map onto a Camel message, and
 * JMSClientBase uses it for JMS properties. On the receiving side, the code reads the class name
 * header, builds that class by its no-argument constructor, fills the annotated fields from the
 * headers and validates the result.
 */
package com.bravolio.office_communication.jms.core.plain.beans;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.camel.Message;
import org.apache.commons.lang3.Validate;

/**
 * Maps JMSMessageBeans to Camel messages and back: every annotated field of the bean's class
 * hierarchy is a header (enums by name), the body is the message body.
 */
public class JMSMessageUtils
{
    //-------------------------------------------------------------------------
    private JMSMessageUtils()
    {}

    //-------------------------------------------------------------------------
    public static void mapBeanToMessage(JMSMessageBean aBean, Message aMessage)
        throws Exception
    {
        for (Map.Entry<String, Object> aHeader : mapBeanToHeaders(aBean).entrySet())
        {
            // A null value removes the header, so a reused message keeps no stale value from an
            // earlier bean.
            if (aHeader.getValue() == null)
                aMessage.removeHeader(aHeader.getKey());
            else
                aMessage.setHeader(aHeader.getKey(), aHeader.getValue());
        }

        // An enum body is sent as its name; any other body is set as is.
        aMessage.setBody(impl_toHeaderValue(aBean.getBody()));
    }

    //-------------------------------------------------------------------------
    /** validates the bean and returns its annotated fields by header name (null when unset). */
    public static Map<String, Object> mapBeanToHeaders(JMSMessageBean aBean)
        throws Exception
    {
        aBean.validate();

        Map<String, Object> lHeaders = new LinkedHashMap<String, Object>();
        // Walks from the runtime class up to, but not including, Object, so subclass fields are
        // put first. If a superclass field uses the same header name, its value replaces the
        // subclass value while the key keeps its first position.
        for (Class<?> aClass = aBean.getClass(); aClass != Object.class; aClass = aClass.getSuperclass())
        {
            for (Field aField : aClass.getDeclaredFields())
            {
                String sName = impl_getHeaderName(aField);
                if (sName == null)
                    continue;

                // Needed because the bean fields are private.
                aField.setAccessible(true);
                lHeaders.put(sName, impl_toHeaderValue(aField.get(aBean)));
            }
        }
        return lHeaders;
    }

    //-------------------------------------------------------------------------
    public static JMSMessageBean mapMessageToBean(Message aMessage)
        throws Exception
    {
        String sType = aMessage.getHeader(JMSMessageBean.PROP_TYPE, String.class);
        Validate.notEmpty(sType, "Miss header '" + JMSMessageBean.PROP_TYPE + "'.");

        // Loads whatever class the header names; a class that is not a JMSMessageBean fails the
        // cast with ClassCastException, and one without a public no-argument constructor fails in
        // getConstructor.
        Class<?>       aType = Class.forName(sType);
        JMSMessageBean aBean = (JMSMessageBean) aType.getConstructor().newInstance();

        for (Class<?> aClass = aType; aClass != Object.class; aClass = aClass.getSuperclass())
        {
            for (Field aField : aClass.getDeclaredFields())
            {
                String sName = impl_getHeaderName(aField);
                // Fields whose header is absent keep the values the constructor set, e.g. m_sType
                // stays the new bean's own class name.
                if ((sName == null) || (aMessage.getHeader(sName) == null))
                    continue;

                aField.setAccessible(true);
                aField.set(aBean, impl_fromHeaderValue(aMessage, sName, aField.getType()));
            }
        }

        // The body is copied unchanged, so an enum body that was sent as its name arrives as that
        // string.
        aBean.setBody(aMessage.getBody());
        // Validation runs after all fields and the body are set, so a subclass can check them
        // together.
        aBean.validate();
        return aBean;
    }

    //-------------------------------------------------------------------------
    /** @return a new bean of the request's class. */
    @SuppressWarnings("unchecked")
    public static <T extends JMSMessageBean> T constructResponse4Request(T aRequest)
        throws Exception
    {
        // Only the class is taken over; no header or body value is copied from the request.
        return (T) aRequest.getClass().getConstructor().newInstance();
    }

    //-------------------------------------------------------------------------
    private static String impl_getHeaderName(Field aField)
    {
        // JMSProperty is checked first, so a field carrying both annotations uses the JMSProperty
        // name.
        JMSProperty aProperty = aField.getAnnotation(JMSProperty.class);
        if (aProperty != null)
            return aProperty.name();

        JMSHeader aHeader = aField.getAnnotation(JMSHeader.class);
        if (aHeader != null)
            return aHeader.name();

        return null;
    }

    //-------------------------------------------------------------------------
    private static Object impl_toHeaderValue(Object aValue)
    {
        if (aValue instanceof Enum)
            return ((Enum<?>) aValue).name();
        return aValue;
    }

    //-------------------------------------------------------------------------
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object impl_fromHeaderValue(Message aMessage, String sName, Class<?> aType)
    {
        // Enums are read as a string and resolved by name, the inverse of impl_toHeaderValue, and
        // an unknown name throws IllegalArgumentException. Other types rely on Camel's header type
        // conversion.
        if (aType.isEnum())
            return Enum.valueOf((Class<Enum>) aType, aMessage.getHeader(sName, String.class));
        return aMessage.getHeader(sName, aType);
    }
}
