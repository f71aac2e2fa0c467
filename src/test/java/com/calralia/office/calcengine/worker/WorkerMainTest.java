/*
 * Starts WorkerMain in child JVMs, sends their merged output to one temp log file, and tracks each
 * Process so tearDown can kill it. Two tests run the same REST sequence under /calcengine
 * (document create, list, operations, delete, then version). One uses the native library path and
 * one uses --simulate without it, and the version text tells the two engines apart. A third test
 * checks the exit values for a missing port and a busy port. impl_call performs one HTTP request
 * and asserts its status, and impl_waitForPort polls until the worker answers or is found dead.
 */
package com.calralia.office.calcengine.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravolio.office_communication.testsupport.TestEnv;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Runs WorkerMain as a child JVM (as it runs in production: it ends itself with System.exit) and
 * talks to it over HTTP.
 */
public class WorkerMainTest
{
    //-------------------------------------------------------------------------
    @Test
    public void testNativeEngineOverHttp()
        throws Exception
    {
        int nPort = TestEnv.freePort();
        // true passes on the parent's java.library.path so the worker can load the native engine.
        impl_startWorker(true, "--port", String.valueOf(nPort));

        String sVersion = impl_exerciseWorker(nPort);
        // A version text containing "simulation" marks the simulated engine, so the native run
        // must not contain it.
        assertFalse("native engine expected : " + sVersion, sVersion.contains("simulation"));
    }

    //-------------------------------------------------------------------------
    @Test
    public void testSimulationOverHttpWithoutNativeLibrary()
        throws Exception
    {
        int nPort = TestEnv.freePort();
        // No library path is passed, so --simulate must let the worker run without loading any
        // native library.
        impl_startWorker(false, "--port", String.valueOf(nPort), "--simulate");

        String sVersion = impl_exerciseWorker(nPort);
        assertTrue("simulation expected : " + sVersion, sVersion.contains("simulation"));

        // Jetty logs through JettyToApacheLoggingBridge (logback pattern, not Jetty's StdErrLog),
        // and Jersey's java.util.logging output arrives there too.
        String sLog = new String(Files.readAllBytes(m_aLogFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(sLog, sLog.contains("JettyToApacheLoggingBridge - Logging initialized"));
        assertTrue(sLog, sLog.contains("INFO  org.eclipse.jetty.server.Server - "));
        assertTrue(sLog, sLog.contains("INFO  com.sun.jersey.server.impl.application.WebApplicationImpl - Initiating Jersey"));
    }

    //-------------------------------------------------------------------------
    @Test
    public void testExitCodes()
        throws Exception
    {
        // no --port : help and EXIT_INVALID_CMDLINE (-2)
        Process aWorker = impl_startWorker(false, "--simulate");
        // exitValue() reports the exit status as an unsigned byte, so System.exit(-2) is read as
        // 256 - 2 = 254.
        assertEquals(254, impl_waitForExit(aWorker));
        String sLog = new String(Files.readAllBytes(m_aLogFile.toPath()), StandardCharsets.UTF_8);
        // The usage text lands in the log because stderr is merged into stdout there.
        assertTrue(sLog, sLog.contains("usage: calc-engine-worker"));

        // busy port : EXIT_PORT_IN_USE (-3)
        try (ServerSocket aBusy = new ServerSocket(0))
        {
            // aBusy stays open while the worker starts, so its port is taken; -3 is read as 253.
            // This start overwrites the same log file.
            aWorker = impl_startWorker(false, "--port", String.valueOf(aBusy.getLocalPort()), "--simulate");
            assertEquals(253, impl_waitForExit(aWorker));
        }
    }

    //-------------------------------------------------------------------------
    @After
    public void tearDown()
        throws Exception
    {
        for (Process aWorker : m_lWorkers)
        {
            // The worker only ends on its own through System.exit, so it is killed here, with up
            // to 10 s for it to go away before its log is deleted.
            aWorker.destroyForcibly();
            aWorker.waitFor(10, TimeUnit.SECONDS);
        }
        m_lWorkers.clear();

        // One log file is shared by every worker started in a test and is deleted after they are
        // gone.
        if (m_aLogFile != null)
            m_aLogFile.delete();
    }

    //-------------------------------------------------------------------------
    /** runs every resource once; returns the version text. */
    private String impl_exerciseWorker(int nPort)
        throws Exception
    {
        String sBase = "http://127.0.0.1:" + nPort + "/calcengine";
        // /version is polled first because the worker's HTTP server comes up some time after the
        // process starts.
        impl_waitForPort(sBase + "/version");

        assertEquals("E_OK"   , impl_call(200, "PUT", sBase + "/documents/doc-1", null));
        assertEquals("E_OK"   , impl_call(200, "PUT", sBase + "/documents/doc-2", null));
        // The list body is comma-separated in no fixed order, so it is compared as a set.
        assertEquals(new HashSet<String>(Arrays.asList("doc-1", "doc-2")),
                     new HashSet<String>(Arrays.asList(impl_call(200, "GET", sBase + "/documents", null).split(","))));

        // "operations" counts calls per handle, so the second call on doc-1 returns 2.
        String sResult = impl_call(200, "POST", sBase + "/documents/doc-1/operations", "{\"op\":\"set\",\"cell\":\"A1\"}");
        assertTrue(sResult, sResult.contains("\"handle\":\"doc-1\"") && sResult.contains("\"operations\":1"));
        sResult = impl_call(200, "POST", sBase + "/documents/doc-1/operations", "{\"op\":\"get\",\"cell\":\"A1\"}");
        assertTrue(sResult, sResult.contains("\"operations\":2"));
        // An unknown handle gives status 404 with the error code as the body, which impl_call
        // reads from the error stream.
        assertEquals("E_UNKNOWN_HANDLE", impl_call(404, "POST", sBase + "/documents/unknown/operations", "op"));

        assertEquals("E_OK"   , impl_call(200, "DELETE", sBase + "/documents/doc-1", null));
        // Deleting the same handle twice still gives 200, but the body says "E_ERROR".
        assertEquals("E_ERROR", impl_call(200, "DELETE", sBase + "/documents/doc-1", null));
        // Only doc-2 remains, so the body is a single name with no comma.
        assertEquals("doc-2"  , impl_call(200, "GET"   , sBase + "/documents", null));

        String sVersion = impl_call(200, "GET", sBase + "/version", null);
        assertFalse(sVersion.isEmpty());
        return sVersion;
    }

    //-------------------------------------------------------------------------
    private Process impl_startWorker(boolean   bWithLibraryPath,
                                     String... lArgs           )
        throws Exception
    {
        List<String> lCommand = new ArrayList<String>();
        // The java binary comes from the running JVM's java.home, so the child uses the same
        // runtime.
        lCommand.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        lCommand.add("-cp");
        lCommand.add(System.getProperty("java.class.path"));
        if (bWithLibraryPath)
            lCommand.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        lCommand.add(WorkerMain.class.getName());
        lCommand.addAll(Arrays.asList(lArgs));

        // Created on the first start of a test and reused by later starts in that test.
        if (m_aLogFile == null)
            m_aLogFile = File.createTempFile("worker-main-test", ".log");

        Process aWorker = new ProcessBuilder(lCommand).redirectErrorStream(true).redirectOutput(m_aLogFile).start();
        m_lWorkers.add(aWorker);
        return aWorker;
    }

    //-------------------------------------------------------------------------
    private int impl_waitForExit(Process aWorker)
        throws Exception
    {
        // waitFor with a timeout returns false if the process still runs, so a hanging worker
        // fails the test after 60 s instead of blocking it.
        assertTrue("worker did not exit", aWorker.waitFor(60, TimeUnit.SECONDS));
        return aWorker.exitValue();
    }

    //-------------------------------------------------------------------------
    private void impl_waitForPort(String sUrl)
        throws Exception
    {
        long nEnd = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < nEnd)
        {
            // A dead worker fails at once, showing its log, instead of using up the whole 60 s.
            for (Process aWorker : m_lWorkers)
                if ( ! aWorker.isAlive())
                    fail("worker died : " + new String(Files.readAllBytes(m_aLogFile.toPath()), StandardCharsets.UTF_8));
            try
            {
                // A refused connection is an IOException and is retried after 200 ms. A status
                // mismatch is an AssertionError, which is not caught and fails at once.
                impl_call(200, "GET", sUrl, null);
                return;
            }
            catch (java.io.IOException ex)
            {
                Thread.sleep(200);
            }
        }
        fail("worker does not answer on " + sUrl);
    }

    //-------------------------------------------------------------------------
    private static String impl_call(int    nExpectedStatus,
                                    String sMethod        ,
                                    String sUrl           ,
                                    String sBody          )
        throws Exception
    {
        HttpURLConnection aConnection = (HttpURLConnection) new URL(sUrl).openConnection();
        aConnection.setRequestMethod(sMethod);
        aConnection.setConnectTimeout(5000);
        aConnection.setReadTimeout(10000);
        if (sBody != null)
        {
            aConnection.setDoOutput(true);
            aConnection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            try (OutputStream aOut = aConnection.getOutputStream())
            {
                aOut.write(sBody.getBytes(StandardCharsets.UTF_8));
            }
        }

        int nStatus = aConnection.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so those
        // bodies come from getErrorStream. That can be null when there is no body, which is read
        // as "".
        try (InputStream aIn = (nStatus >= 400) ? aConnection.getErrorStream() : aConnection.getInputStream())
        {
            String sResponse = (aIn == null) ? "" : IOUtils.toString(aIn, StandardCharsets.UTF_8);
            // The status is checked after the body is read, so a failure message shows the
            // response text.
            assertEquals(sMethod + " " + sUrl + " : " + sResponse, nExpectedStatus, nStatus);
            return sResponse;
        }
        finally
        {
            aConnection.disconnect();
        }
    }

    //-------------------------------------------------------------------------
    private final List<Process> m_lWorkers = new ArrayList<Process>();

    //-------------------------------------------------------------------------
    private File m_aLogFile = null;
}
