/*
 * Feeds argument arrays to the parse() method of CmdLine and WorkerCommandLine, then checks what
 * each parser reports. needsHelp() must be set for no arguments, for --help, and when a required
 * option is missing. Cluster options must come back as given, or with defaults when absent.
 * Integer validation must throw only when no help is needed.
 */
package com.bravolio.office_communication.tools.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravolio.office_communication.office.jms.spreadsheet.context.cmdline.CmdLine;
import com.calralia.office.calcengine.worker.WorkerCommandLine;

import org.junit.Test;

/** Help instead of errors for --help and missing required options; verifyInt only otherwise. */
public class CommandLineBaseTest
{
    @Test
    public void missingRequiredOptionOrHelpAsksForHelp() throws Exception
    {
        CmdLine aNone = new CmdLine();
        aNone.parse(new String[0]);
        // With no arguments a required option is missing, so the parser asks for help instead of
        // throwing.
        assertTrue(aNone.needsHelp());

        CmdLine aHelp = new CmdLine();
        // --help asks for help even when --mode is given.
        aHelp.parse(new String[] { "--mode", "server", "--help" });
        assertTrue(aHelp.needsHelp());
    }

    @Test
    public void clusterOptionsAreReadAndAMissingUcridIsAFreshStableOne() throws Exception
    {
        CmdLine aGiven = new CmdLine();
        // The short -m form sets the mode just as --mode does, and --jmx and --debug are flags
        // that take no value.
        aGiven.parse(new String[] { "-m", "worker", "--ucrid", "w1", "--management-port", "8783", "--jmx", "--debug" });
        assertFalse(aGiven.needsHelp());
        assertEquals("worker", aGiven.getMode());
        assertEquals("w1", aGiven.getUCRID());
        assertTrue(aGiven.hasManagementPort());
        assertEquals(8783, aGiven.getManagementPort());
        assertTrue(aGiven.isJMXEnabled());
        assertTrue(aGiven.isDebugEnabled());

        CmdLine aDefault = new CmdLine();
        aDefault.parse(new String[] { "--mode", "server" });
        assertFalse(aDefault.hasManagementPort());
        assertFalse(aDefault.isJMXEnabled());
        // Without --ucrid a 36-character id is generated, and repeated getUCRID() calls return
        // that same id rather than a new one each time.
        assertEquals(36, aDefault.getUCRID().length());
        assertEquals(aDefault.getUCRID(), aDefault.getUCRID());
    }

    @Test
    public void verifyIntRunsOnlyWhenNoHelpIsNeeded() throws Exception
    {
        WorkerCommandLine aHelp = new WorkerCommandLine();
        // Only --interface is given, so a required option is missing: help is requested and no
        // validation exception is thrown.
        aHelp.parse(new String[] { "--interface", "127.0.0.1" });
        assertTrue(aHelp.needsHelp());

        try
        {
            // Port 0 needs no help, so validation runs and must reject the port with exactly this
            // message.
            new WorkerCommandLine().parse(new String[] { "--port", "0" });
            throw new AssertionError("port 0 accepted");
        }
        catch (IllegalArgumentException ex)
        {
            assertEquals("Port has to be > 0.", ex.getMessage());
        }
    }
}
