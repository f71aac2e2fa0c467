/*
 * Carries one immutable key/value pair. It can only be created through define(), because the
 * constructor is private, and both parts are fixed at construction and read back through the
 * getters.
 */
package com.bravolio.office_communication.jms.core.camel;

/**
 * A key/value pair handed to an EmbeddedCamelContext; it resolves ${key} in the Spring XML.
 */
public class ContextVariable
{
    //-------------------------------------------------------------------------
    private ContextVariable(String sKey, String sValue)
    {
        m_sKey   = sKey;
        m_sValue = sValue;
    }

    //-------------------------------------------------------------------------
    public static ContextVariable define(String sKey, String sValue)
        throws Exception
    {
        // Passes both strings through unchanged with no check, so null or empty keys and values
        // are stored as given.
        return new ContextVariable(sKey, sValue);
    }

    //-------------------------------------------------------------------------
    public String getKey()
    {
        return m_sKey;
    }

    //-------------------------------------------------------------------------
    public String getValue()
    {
        return m_sValue;
    }

    //-------------------------------------------------------------------------
    @Override
    public String toString()
    {
        // Renders as key=value, e.g. define("port", "61616") prints port=61616; a null part prints
        // as the text null.
        return m_sKey + "=" + m_sValue;
    }

    //-------------------------------------------------------------------------
    private final String m_sKey;

    private final String m_sValue;
}
