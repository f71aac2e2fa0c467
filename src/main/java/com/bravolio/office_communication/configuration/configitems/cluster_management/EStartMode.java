package com.bravolio.office_communication.configuration.configitems.cluster_management;

import org.apache.commons.lang3.StringUtils;

/**
 * Whether the cluster manager starts an app by itself (auto) or only on request (manual).
 */
public enum EStartMode
{
    E_AUTO,
    E_MANUAL;

    public final static String STR_AUTO   = "auto";
    public final static String STR_MANUAL = "manual";

    /**
     * Ignores case; unknown text throws UnsupportedOperationException.
     */
    public static EStartMode fromString(String sMode)
        throws Exception
    {
        if (StringUtils.equalsIgnoreCase(sMode, STR_AUTO))
            return E_AUTO;
        if (StringUtils.equalsIgnoreCase(sMode, STR_MANUAL))
            return E_MANUAL;
        throw new UnsupportedOperationException("no support for start mode '" + sMode + "' implemented yet");
    }
}
