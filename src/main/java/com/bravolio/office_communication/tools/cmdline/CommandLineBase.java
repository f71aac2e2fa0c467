/*
 * Wraps an Apache Commons CLI option set. Subclasses register options after construction, parse()
 * reads the arguments and sets the help flag, and the getters then read the parsed values.
 * Required options are kept as a list of short names instead of being declared to the parser, and
 * a subclass check in verifyInt() runs only when no help is needed.
 */
package com.bravolio.office_communication.tools.cmdline;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Base of all command lines: options are added by subclasses, "-h/--help" is always known.
 */
public class CommandLineBase
{
    //-------------------------------------------------------------------------
    public static final String OPT_SHORT_HELP = "h";
    public static final String OPT_LONG_HELP  = "help";

    //-------------------------------------------------------------------------
    public CommandLineBase(String sAppName)
        throws Exception
    {
        m_sAppName = sAppName;
        // Every instance registers this, so -h and --help parse without a subclass adding them.
        m_aOptions.addOption(OPT_SHORT_HELP, OPT_LONG_HELP, false, "show this help");
    }

    //-------------------------------------------------------------------------
    public void addOption(String  sShort      ,
                          String  sLong       ,
                          boolean bHasArg     ,
                          boolean bRequired   ,
                          String  sDescription)
        throws Exception
    {
        // Required options are checked by parse() itself, so a missing one leads to the help.
        m_aOptions.addOption(new Option(sShort, sLong, bHasArg, sDescription));
        // Stored by short name, which is the name parse() later tests with hasOption.
        if (bRequired)
            m_lRequired.add(sShort);
    }

    //-------------------------------------------------------------------------
    public void parse(String[] lArgs)
        throws Exception
    {
        // DefaultParser throws ParseException on an unknown option or a missing option argument,
        // so parse() ends before the help flag is computed.
        m_aCmdLine   = new DefaultParser().parse(m_aOptions, lArgs);
        m_bNeedsHelp = m_aCmdLine.hasOption(OPT_SHORT_HELP);
        // Example: with -f required, an empty argument list sets the flag and verifyInt() is
        // skipped, while "-f x" leaves it clear unless -h is also given.
        for (String sRequired : m_lRequired)
            m_bNeedsHelp |= ! m_aCmdLine.hasOption(sRequired);

        if ( ! m_bNeedsHelp)
            verifyInt();
    }

    //-------------------------------------------------------------------------
    public boolean needsHelp()
        throws Exception
    {
        return m_bNeedsHelp;
    }

    //-------------------------------------------------------------------------
    public void printHelp()
        throws Exception
    {
        new HelpFormatter().printHelp(m_sAppName, m_aOptions, true);
    }

    //-------------------------------------------------------------------------
    public String getOptionValue(String sShort)
        throws Exception
    {
        // Both getters use the result of parse(), so calling them before parse() throws
        // NullPointerException; an option that was not given yields null here.
        return m_aCmdLine.getOptionValue(sShort);
    }

    //-------------------------------------------------------------------------
    public boolean hasOption(String sShort)
        throws Exception
    {
        return m_aCmdLine.hasOption(sShort);
    }

    //-------------------------------------------------------------------------
    /** hook for subclasses : called by parse() when no help is needed. */
    protected void verifyInt()
        throws Exception
    {
    }

    //-------------------------------------------------------------------------
    private final String  m_sAppName;
    private final Options m_aOptions   = new Options();
    private final List<String> m_lRequired = new ArrayList<String>();
    private CommandLine   m_aCmdLine   = null;
    private boolean       m_bNeedsHelp = false;
}
