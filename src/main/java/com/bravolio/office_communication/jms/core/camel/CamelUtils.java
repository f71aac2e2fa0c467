package com.bravolio.office_communication.jms.core.camel;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for locating Camel/Spring resources.
 */
public class CamelUtils
{
    //-------------------------------------------------------------------------
    private CamelUtils()
    {}

    //-------------------------------------------------------------------------
    /**
     * Resolves a resource relative to the package of the given class, e.g. (JMSServerMain.class,
     * "/res/context/jms-server.xml") gives
     * "classpath:/com/bravolio/office_communication/jms/server/res/context/jms-server.xml".
     */
    public static String getAbsoluteResFileName(Class<?> aOwner, String sRelativeName)
        throws Exception
    {
        String sPackagePath = StringUtils.replace(aOwner.getPackage().getName(), ".", "/");
        return "classpath:/" + sPackagePath + "/" + StringUtils.removeStart(sRelativeName, "/");
    }
}
