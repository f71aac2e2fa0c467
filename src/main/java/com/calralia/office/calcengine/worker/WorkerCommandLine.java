/*
 * Declares the worker's three command-line options (port, interface and simulate) on the shared
 * command-line parser and reads their values back as typed results.
 */
package com.calralia.office.calcengine.worker;

import com.bravolio.office_communication.tools.cmdline.CommandLineBase;

import org.apache.commons.lang.Validate;

public class WorkerCommandLine
    extends CommandLineBase
{
    public static final String OPT_SHORT_PORT      = "p";
    public static final String OPT_LONG_PORT	 = "port";
    public static final String OPT_SHORT_INTERFACE  = "i";
    public static final String OPT_LONG_INTERFACE = "interface";
    public static final String OPT_SHORT_SIMULATE = "s";
    public static final String OPT_LONG_SIMULATE = "simulate";

    //-------------------------------------------------------------------------
    public WorkerCommandLine()
        throws Exception
    {
        super("calc-engine-worker");

        addOption(OPT_SHORT_PORT     	, OPT_LONG_PORT      , true , true , "port used for incoming connections.");
        addOption(OPT_SHORT_INTERFACE   , OPT_LONG_INTERFACE , true , false, "network interface used for incoming connections." +
        																	 "Default is 0.0.0.0 for local and remote connections.");
        addOption(OPT_SHORT_SIMULATE   , OPT_LONG_SIMULATE , false , false, "enable special simulation mode." +
        																	"In those mode no C++ code is called!" +
        																	"All operation will be simulated." +
        																	"Not thought for real production mode.");
    }

    //-------------------------------------------------------------------------
    protected void verifyInt()
        throws Exception
    {
        // Rejects zero and negative ports; a non-numeric value has already failed inside getPort's
        // Integer.parseInt before this check runs.
        int nPort = getPort();
        Validate.isTrue(nPort > 0, "Port has to be > 0.");
    }

    //-------------------------------------------------------------------------
    public int getPort()
        throws Exception
    {
        String sPort    = getOptionValue(OPT_SHORT_PORT);
        // Integer.parseInt throws NumberFormatException for text such as "80a" or a value beyond
        // int range, so callers get an exception rather than a default.
        int    nPort    = Integer.parseInt(sPort);

        return nPort;
    }

    public String getInterface()
        throws Exception
    {
        // The value is returned as given; WorkerMain replaces a null or empty result with
        // DEFAULT_INTERFACE.
        String sInterface = getOptionValue(OPT_SHORT_INTERFACE);
        return sInterface;
    }
    
    public boolean isSimulationOn()
        throws Exception
    {
        // Simulation is switched on by the option's presence alone; the option carries no value.
        boolean bIsSimulationOn = hasOption(OPT_SHORT_SIMULATE);
        return bIsSimulationOn;
    }
}
