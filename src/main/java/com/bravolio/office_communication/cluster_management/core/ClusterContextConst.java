/*
 * Copies the cluster arguments of a parsed command line into an embedded Camel context as named
 * string variables, so routes can refer to "ucrid" and "jmx.enabled".
 */
package com.bravolio.office_communication.cluster_management.core;

import com.bravolio.office_communication.jms.core.camel.ContextVariable;
import com.bravolio.office_communication.jms.core.camel.EmbeddedCamelContext;

/**
 * Names of the context variables every cluster app defines from its command line.
 */
public class ClusterContextConst
{
    //-------------------------------------------------------------------------
    public static final String VAR_UCRID       = "ucrid";
    public static final String VAR_JMX_ENABLED = "jmx.enabled";

    //-------------------------------------------------------------------------
    private ClusterContextConst()
    {}

    //-------------------------------------------------------------------------
    public static void transferClusterEnvArgumentsFromCmdlineToContext(ClusterAppCmdLineBase aCmdLine,
                                                                       EmbeddedCamelContext  aContext)
        throws Exception
    {
        // getUCRID may generate a random id here; because the command line caches it, the context
        // holds the same id any other caller sees.
        aContext.configure(ContextVariable.define(VAR_UCRID      , aCmdLine.getUCRID()));
        // The flag is stored as the text "true" or "false".
        aContext.configure(ContextVariable.define(VAR_JMX_ENABLED, Boolean.toString(aCmdLine.isJMXEnabled())));
    }
}
