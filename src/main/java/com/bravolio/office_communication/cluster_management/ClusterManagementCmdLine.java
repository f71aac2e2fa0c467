/*
 * Defines the cluster manager's command-line options: a configuration path and a flag that forces
 * the UI, both registered when the object is built. Callers parse the arguments through the
 * inherited parser, then read the results with getConfigPath and isUIEnabled.
 */
package com.bravolio.office_communication.cluster_management;

import com.bravolio.office_communication.tools.cmdline.CommandLineBase;

public class ClusterManagementCmdLine extends CommandLineBase
{
    // =========================================================================
    /**
     * Used to pass the path root where configuration files exist.
     */
    public final static String OPT_SHORT_CONFIGPATH = "cp";

    // =========================================================================
    /**
     * @see {@link #OPT_SHORT_CONFIGPATH}
     */
    public final static String OPT_LONG_CONFIGPATH = "config-path";

    // =========================================================================
    /**
     * Used to force showing the UI of this application.
     */
    public final static String OPT_SHORT_SHOW_UI = "ui";

    // =========================================================================
    /**
     * @see {@link #OPT_SHORT_SHOW_UI}
     */
    public final static String OPT_LONG_SHOW_UI = "show-ui";

    // =========================================================================
    public ClusterManagementCmdLine() throws Exception
    {
        // The base class must be set up before impl_init registers options on it.
        super("cluster-manager");
        impl_init();
    }

    // =========================================================================
    private void impl_init() throws Exception
    {
        // getConfigPath reads this option's value, unlike the UI flag, which is only tested for
        // presence.
        addOption(OPT_SHORT_CONFIGPATH,
                  OPT_LONG_CONFIGPATH,
                  true,
                  false,
                  "define the path root where\nconfiguration files exists.");

        addOption(OPT_SHORT_SHOW_UI,
                  OPT_LONG_SHOW_UI,
                  false,
                  false,
                  "force showing of an UI\n");
    }

    //==========================================================================
    public String getConfigPath() throws Exception
    {
        // The option is looked up by its short name; the caller treats a null result as the path
        // not being given.
        return getOptionValue(OPT_SHORT_CONFIGPATH);
    }

    //==========================================================================
    public boolean isUIEnabled() throws Exception
    {
        // Presence of the flag alone turns the UI on; no value is read.
        return hasOption(OPT_SHORT_SHOW_UI);
    }
}
