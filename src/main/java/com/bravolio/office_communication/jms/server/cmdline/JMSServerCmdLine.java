/*
 * Sets up command-line handling for the process registered under the name "jms-server".
 */
package com.bravolio.office_communication.jms.server.cmdline;

import com.bravolio.office_communication.cluster_management.core.ClusterAppCmdLineBase;

public class JMSServerCmdLine extends ClusterAppCmdLineBase {

    public JMSServerCmdLine() throws Exception {
        super("jms-server");
	}
}
