/*
 * Runs the cluster manager against a JMS broker that is started once for the class. Most tests
 * embed it with startManager, which loads cluster-manager-context.xml into an EmbeddedCamelContext
 * and takes the "cluster-manager" bean; the SIGTERM test runs ClusterManagementMain in a child JVM
 * instead. Each test writes cluster.xml from app elements, and every app launches SleepingApp,
 * whose children append "start"/"stop" lines to apps.txt for lines, pid, ucrid and port to parse.
 * Start order is read from a ListAppender on the ClusterManager logger, and start counts and
 * states from the last ClusterState handed to the listener. tearDown detaches the appender, stops
 * manager and context, and kills any listed SleepingApp still running.
 */
package com.bravolio.office_communication.cluster_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravolio.office_communication.cluster_management.core.ClusterManagerRemoteControl;
import com.bravolio.office_communication.cluster_management.core.ClusterState;
import com.bravolio.office_communication.cluster_management.core.IClusterManagerRemoteControl;
import com.bravolio.office_communication.cluster_management.core.impl.ClusterManager;
import com.bravolio.office_communication.cluster_management.core.impl.messages.EAppState;
import com.bravolio.office_communication.configuration.configitems.JmsServerConfig;
import com.bravolio.office_communication.jms.core.camel.CamelUtils;
import com.bravolio.office_communication.jms.core.camel.ContextVariable;
import com.bravolio.office_communication.jms.core.camel.EmbeddedCamelContext;
import com.bravolio.office_communication.jms.core.plain.JMSEnv;
import com.bravolio.office_communication.testsupport.TestEnv;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The cluster manager as its main joins it (cluster-manager-context.xml in an EmbeddedCamelContext,
 * or ClusterManagementMain in a child JVM) running SleepingApp children; one test per job.
 */
public class ClusterManagerTest
{
    /**
     * Base of the jolokia port ranges; tests add fixed offsets (+1, +2, +10, +20) so the ranges of
     * apps in one cluster.xml do not overlap and each port can be asserted exactly.
     */
    private static final int JOLOKIA = 48700;

    /**
     * Per-test temporary directory, deleted in tearDown; m_aOut inside it is the apps.txt that
     * every SleepingApp child appends to.
     */
    private File                        m_aDir;
    private File                        m_aOut;
    /**
     * Set only after startManager succeeds, so tearDown stops only what was started;
     * contextStopReleasesJoinedThread clears it because it stops the context itself.
     */
    private EmbeddedCamelContext        m_aContext;
    private ClusterManager              m_aManager;
    /**
     * volatile because the state listener assigns it on the manager's side while the test thread
     * reads it inside waitUntil loops; it stays null until the first state arrives.
     */
    private volatile ClusterState       m_aState;
    private ListAppender<ILoggingEvent> m_aLog;

    @BeforeClass
    public static void startBroker() throws Exception
    {
        // JMSEnv is given the broker's host and port, which remoteControlOverJms uses through
        // ClusterManagerRemoteControl.getForJMSEnv.
        TestEnv.startJmsServer();
        JMSEnv.create().setServerIP("127.0.0.1");
        JMSEnv.create().setServerPort(TestEnv.JMS_PORT);
    }

    @Before
    public void setUp() throws Exception
    {
        m_aDir = Files.createTempDirectory("cluster-test").toFile();
        m_aOut = new File(m_aDir, "apps.txt");
        // the order in which the manager spawns instances is only visible in its log ("... start app [id=...")
        m_aLog = new ListAppender<ILoggingEvent>();
        m_aLog.start();
        ch.qos.logback.classic.Logger aLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ClusterManager.class);
        // INFO is set explicitly so the "... start app" messages reach the list appender whatever
        // level the configuration sets.
        aLogger.setLevel(Level.INFO);
        aLogger.addAppender(m_aLog);
    }

    @After
    public void tearDown() throws Exception
    {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ClusterManager.class)).detachAppender(m_aLog);
        // Both stay null when startManager failed or was never called, as in the SIGTERM and
        // port-range tests.
        if (m_aManager != null)
            m_aManager.stop();
        if (m_aContext != null)
            m_aContext.stop();
        // Each started pid is killed only if that process still runs SleepingApp, so a pid the
        // system has since given to another process is left alone.
        for (String sLine : lines("start "))   // never leave a child behind
            ProcessHandle.of(pid(sLine)).filter(p -> p.info().commandLine().orElse("").contains("SleepingApp"))
                         .ifPresent(ProcessHandle::destroyForcibly);
        FileUtils.deleteQuietly(m_aDir);
    }

    /** Job 1: run-level order up to min instances, cluster env arguments, manual app stays down. */
    @Test
    public void startsAppsInRunLevelOrderUpToMinInstances() throws Exception
    {
        // Apps are listed out of run-level order (lvl-two first) so the expected order can only
        // come from sorting by run level. The manual app shares level 1 but must not start, and
        // lvl-two has min 2, max 3 and three ports.
        startManager(TestEnv.configRoot(),
                     app("lvl-two", 2, "auto", 2, 3, true, JOLOKIA, JOLOKIA + 2),
                     app("lvl-one", 1, "auto", 1, 1, true, JOLOKIA + 10, JOLOKIA + 10),
                     app("lvl-three", 3, "auto", 1, 1, false, 0, 0),
                     app("manual", 1, "manual", 1, 1, true, JOLOKIA + 20, JOLOKIA + 20));

        // Level 1 lvl-one, then both min instances of level 2 lvl-two, then level 3; manual-inst-0
        // is absent although it is at level 1.
        assertEquals(Arrays.asList("lvl-one-inst-0", "lvl-two-inst-0", "lvl-two-inst-1", "lvl-three-inst-0"), startedByLog());
        waitUntil(() -> lines("start ").size() == 4, "4 instances up");

        String sOne = lines("start lvl-one ").get(0);
        // A cluster-env-aware app gets a --ucrid argument of 36 hex digits and dashes, the shape
        // of a UUID string.
        assertTrue(sOne, ucrid(sOne).matches("[0-9a-f-]{36}"));
        assertEquals(sOne, JOLOKIA + 10, port(sOne));
        // The two lvl-two instances take the first two ports of JOLOKIA..JOLOKIA+2; sorting keeps
        // the check independent of which child wrote its line first.
        List<Integer> lPorts = lines("start lvl-two ").stream().map(ClusterManagerTest::port).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(JOLOKIA, JOLOKIA + 1), lPorts);
        String sThree = lines("start lvl-three ").get(0);
        // lvl-three is not cluster-env-aware, so neither a --ucrid nor a --management-port
        // argument may appear, even though it has no port range anyway.
        assertFalse(sThree, sThree.contains("--ucrid") || sThree.contains("--management-port"));

        // two watchdog passes later: nothing restarted, the manual app and the spare instance still down
        Thread.sleep(2500);
        // Every instance is still at start count 1, so no watchdog pass restarted it;
        // lvl-two-inst-2 stays at 0 because only min instances are started.
        for (String sInst : Arrays.asList("lvl-one-inst-0", "lvl-two-inst-0", "lvl-two-inst-1", "lvl-three-inst-0"))
            assertEquals(sInst, 1, m_aState.getAppStartCount(sInst));
        assertEquals(0, m_aState.getAppStartCount("lvl-two-inst-2"));
        assertEquals(0, m_aState.getAppStartCount("manual-inst-0"));
        assertTrue(lines("start manual ").isEmpty());
        assertEquals(4, lines("start ").size());
    }

    /** Job 2: the watchdog restarts an instance killed from outside, same ucrid and port, count grows. */
    @Test
    public void watchdogRestartsKilledInstance() throws Exception
    {
        startManager(TestEnv.configRoot(), app("dog", 1, "auto", 1, 1, true, JOLOKIA, JOLOKIA));
        waitUntil(() -> lines("start dog ").size() == 1, "dog up");
        assertEquals(1, m_aState.getAppStartCount("dog-inst-0"));
        String sFirst = lines("start dog ").get(0);
        // The manager's state string carries pid=<pid>; matching it to the pid in the child's own
        // start line ties the manager's view to the real process.
        assertTrue(m_aState.getAppState("dog-inst-0"), m_aState.getAppState("dog-inst-0").contains("pid=" + pid(sFirst)));

        // The process is killed from outside the manager, so the watchdog has to notice the dead
        // child on its own; the count of 2 is awaited before the second start line.
        ProcessHandle.of(pid(sFirst)).get().destroyForcibly();
        waitUntil(() -> m_aState.getAppStartCount("dog-inst-0") == 2, "restart counted");
        waitUntil(() -> lines("start dog ").size() == 2, "dog up again");
        String sSecond = lines("start dog ").get(1);
        assertNotEquals(pid(sFirst), pid(sSecond));
        // Only the pid changes on restart; the ucrid stays, and the one-port range
        // JOLOKIA..JOLOKIA gives the same port again.
        assertEquals(ucrid(sFirst), ucrid(sSecond));
        assertEquals(JOLOKIA, port(sSecond));
        assertTrue(m_aState.getAppState("dog-inst-0"), m_aState.getAppState("dog-inst-0").contains("pid=" + pid(sSecond)));
    }

    /** Job 3: startApp over JMS brings a manual app up to min instances; notifyAppState shows as its state. */
    @Test
    public void remoteControlOverJms() throws Exception
    {
        startManager(TestEnv.configRoot(), app("man", 1, "manual", 1, 2, true, JOLOKIA, JOLOKIA + 1));
        // Start mode manual: nothing is started with the manager, so the count is 0.
        assertEquals(0, m_aState.getAppStartCount("man-inst-0"));

        IClusterManagerRemoteControl iRemote = ClusterManagerRemoteControl.getForJMSEnv();
        // The command goes over JMS to the queue that startManager defines as
        // office.cluster-manager.queue.in.
        iRemote.startApp("man");
        waitUntil(() -> lines("start man ").size() == 1, "man started remotely");
        String sUCRID = ucrid(lines("start man ").get(0));

        // The app is already at its min of 1, so this second startApp must not add an instance
        // although max is 2.
        iRemote.startApp("man");   // already at min: no second instance
        iRemote.notifyAppState("man", sUCRID, EAppState.E_STARTED);
        // String.valueOf turns a state that is still null into "null", so the loop keeps polling
        // instead of throwing; the expected state string begins with the enum name.
        waitUntil(() -> String.valueOf(m_aState.getAppState("man-inst-0")).startsWith("E_STARTED"), "state E_STARTED");
        assertEquals(1, m_aState.getAppStartCount("man-inst-0"));
        assertEquals(0, m_aState.getAppStartCount("man-inst-1"));
        assertEquals(1, lines("start man ").size());
    }

    /** Job 4: SIGTERM on ClusterManagementMain stops all apps in reverse run-level order and ends it. */
    @Test
    public void sigtermStopsAppsInReverseOrder() throws Exception
    {
        File aRoot = new File(m_aDir, "config");
        // The fresh config root is moved below m_aDir so tearDown deletes it along with the rest.
        FileUtils.moveDirectory(TestEnv.newConfigRoot(TestEnv.calcEngineXml("server-simple", false, false, false, 55000, 0)), aRoot);
        // Again out of order: first at level 1, second at level 2 with two instances, third at
        // level 3.
        writeCluster(aRoot, app("first", 1, "auto", 1, 1, true, JOLOKIA, JOLOKIA),
                     app("third", 3, "auto", 1, 1, false, 0, 0),
                     app("second", 2, "auto", 2, 2, true, JOLOKIA + 1, JOLOKIA + 2));
        File    aLog     = new File(m_aDir, "manager.log");
        // The manager runs in its own JVM so destroy(), which asks the process to end normally
        // (SIGTERM on Unix), exercises ClusterManagementMain's own shutdown.
        Process aManager = TestEnv.startJava(aRoot, aLog, ClusterManagementMain.class.getName(), "--config-path", aRoot.getAbsolutePath());
        try
        {
            // The child's log path goes into the timeout message, so a failed start can be traced
            // there.
            waitUntil(() -> lines("start ").size() == 4, "4 instances up (log " + aLog + ")");
            Thread.sleep(500);
            aManager.destroy();
            assertTrue("manager ended", aManager.waitFor(60, TimeUnit.SECONDS));
        }
        finally
        {
            aManager.destroyForcibly();
        }
        // Stop lines read "stop <id> pid=<pid> t=<ms>"; splitting at spaces gives the app id at
        // index 1.
        List<String> lStops = lines("stop ").stream().map(s -> s.split(" ")[1]).collect(Collectors.toList());
        // Reverse run-level order: third (3), both second instances (2), then first (1).
        assertEquals(Arrays.asList("third", "second", "second", "first"), lStops);
        // ProcessHandle.of is empty for a process that no longer exists, which counts as not
        // alive.
        for (String sLine : lines("start "))
            assertFalse(sLine, ProcessHandle.of(pid(sLine)).map(ProcessHandle::isAlive).orElse(false));
    }

    /** Job 5: more max instances than jolokia ports: the start fails and starts nothing. */
    @Test
    public void jolokiaPortRangeExhaustedFailsStart() throws Exception
    {
        try
        {
            // ports wants up to 3 instances but its range JOLOKIA..JOLOKIA+1 holds only 2 ports.
            startManager(TestEnv.configRoot(), app("ok", 1, "auto", 1, 1, false, 0, 0),
                         app("ports", 2, "auto", 1, 3, true, JOLOKIA, JOLOKIA + 1));
            fail("start must fail");
        }
        catch (Exception ex)
        {
            String sMessages = "";
            // The cause chain is joined because the expected text may sit in a wrapped cause
            // rather than the top exception.
            for (Throwable aCause = ex; aCause != null; aCause = aCause.getCause())
                sMessages += aCause.getMessage() + "\n";
            assertTrue(sMessages, sMessages.contains("Jolokia port out of range") && sMessages.contains("'ports'"));
        }
        // Not even ok, at the lower run level 1, was started and no apps.txt exists, so the port
        // check fails the start before any child is launched.
        assertTrue(startedByLog().isEmpty());
        assertFalse(m_aOut.exists());
    }

    /** Job 6: stop() ends the watchdog without an error, and nothing is started after it. */
    @Test
    public void stopEndsWatchdogQuietly() throws Exception
    {
        startManager(TestEnv.configRoot(), app("calm", 1, "auto", 1, 1, false, 0, 0));
        waitUntil(() -> lines("start calm ").size() == 1, "calm up");
        m_aManager.stop();
        // After stop the sleep spans watchdog polls; calm must have no second start line and no
        // ERROR event may have been logged.
        Thread.sleep(2500);   // two watchdog polls
        assertEquals(1, lines("start calm ").size());
        // The list is copied first because the appender may still add events from other threads
        // while it is iterated.
        for (ILoggingEvent aEvent : new ArrayList<ILoggingEvent>(m_aLog.list))
            assertFalse(aEvent.getFormattedMessage(), aEvent.getLevel() == Level.ERROR);
    }

    /** Job 7: a thread joined on the manager's context is released by stop() from another thread. */
    @Test
    public void contextStopReleasesJoinedThread() throws Exception
    {
        startManager(TestEnv.configRoot(), app("joined", 1, "auto", 1, 1, false, 0, 0));
        EmbeddedCamelContext aContext = m_aContext;
        // Cleared so tearDown does not stop this context a second time.
        m_aContext = null;   // stopped here, not in tearDown
        // Exceptions are ignored; only whether the threads end matters. Daemon threads do not keep
        // the JVM alive if they hang.
        Thread aJoined = new Thread(() -> { try { aContext.join(); } catch (Exception ex) {} });
        aJoined.setDaemon(true);
        aJoined.start();
        // Gives the joined thread time to block in join before stop is called.
        Thread.sleep(500);
        Thread aStop = new Thread(() -> { try { aContext.stop(); } catch (Exception ex) {} });
        aStop.setDaemon(true);
        aStop.start();
        // stop may take up to 30 seconds, then the joined thread has 5 more to be released.
        aStop.join(30000);
        aJoined.join(5000);
        assertFalse("stop blocked", aStop.isAlive());
        assertFalse("join not released", aJoined.isAlive());
    }

    // ------------------------------------------------------------------ helpers

    /** writes cluster.xml and starts the context the way ClusterManagementMain does. */
    private void startManager(File aRoot, String... lApps) throws Exception
    {
        // cluster.xml is written before the context starts, since the port-range test expects the
        // start itself to fail on its content.
        writeCluster(aRoot, lApps);
        JmsServerConfig      aJms     = JmsServerConfig.access();
        EmbeddedCamelContext aContext = EmbeddedCamelContext.get();
        aContext.enableShutdownHook(false);
        aContext.configure(CamelUtils.getAbsoluteResFileName(ClusterManagementMain.class, "/res/context/cluster-manager-context.xml"));
        aContext.configure(ContextVariable.define("jms.server.host", aJms.getHost()));
        aContext.configure(ContextVariable.define("jms.server.port", aJms.getPortAsString()));
        aContext.configure(ContextVariable.define("jms.server.connection-factory", aJms.getConnectionFactory()));
        // Input queue of the manager; ClusterManagerRemoteControl's commands in
        // remoteControlOverJms are expected to arrive there.
        aContext.configure(ContextVariable.define("office.cluster-manager.queue.in", "cluster-manager.remote-control"));
        aContext.start();
        m_aContext = aContext;
        m_aManager = aContext.getBean("cluster-manager", ClusterManager.class);
        // Each state the manager reports replaces m_aState; earlier states are not kept.
        m_aManager.addStateListener(aState -> m_aState = aState);
    }

    private void writeCluster(File aRoot, String... lApps) throws Exception
    {
        // One node, a watchdog poll-time of 1 and the given app elements joined in the order
        // passed.
        TestEnv.write(aRoot, "cluster.xml", "<cluster><node><watchdog><poll-time>1</poll-time></watchdog><apps>"
            + String.join("", lApps) + "</apps></node></cluster>");
    }

    /** an app running SleepingApp with output file and label. */
    private String app(String sId, int nRunLevel, String sMode, int nMin, int nMax, boolean bAware, int nPortMin, int nPortMax)
    {
        // Child command line: this JVM's class path, SleepingApp, the output file and the app id
        // as label; & and < are escaped because each value becomes XML text.
        String sArgs = Arrays.asList("-cp", System.getProperty("java.class.path"), SleepingApp.class.getName(), m_aOut.getAbsolutePath(), sId)
            .stream().map(s -> "<argument>" + s.replace("&", "&amp;").replace("<", "&lt;") + "</argument>").collect(Collectors.joining());
        return "<app><id>" + sId + "</id><min-instances>" + nMin + "</min-instances><max-instances>" + nMax + "</max-instances>"
            + "<run-level>" + nRunLevel + "</run-level><start-mode>" + sMode + "</start-mode><cluster-env-aware>" + bAware + "</cluster-env-aware>"
            + "<executable><type>java</type><exe>" + System.getProperty("java.home") + "/bin/java</exe><arguments>" + sArgs + "</arguments></executable>"
            + (nPortMin > 0 ? "<management><jolokia><port-range><port-min>" + nPortMin + "</port-min><port-max>" + nPortMax
                + "</port-max></port-range></jolokia></management>" : "")
            + "</app>";
    }

    /** instance ids in the order the manager started them. */
    private List<String> startedByLog()
    {
        List<String> lIds = new ArrayList<String>();
        for (ILoggingEvent aEvent : new ArrayList<ILoggingEvent>(m_aLog.list))
        {
            // Captures the id up to the first comma or ']': "... start app [id=lvl-one-inst-0,
            // ..." gives lvl-one-inst-0.
            Matcher aMatch = Pattern.compile("^\\.\\.\\. start app \\[id=([^,\\]]+)").matcher(aEvent.getFormattedMessage());
            if (aMatch.find())
                lIds.add(aMatch.group(1));
        }
        return lIds;
    }

    private List<String> lines(String sPrefix)
    {
        try
        {
            // No file yet means no child has written, which counts as no lines.
            if (!m_aOut.exists())
                return new ArrayList<String>();
            // Prefixes end with a space, so "start man " matches the man app's lines but not
            // "start manual ...".
            return Files.readAllLines(m_aOut.toPath(), StandardCharsets.UTF_8).stream()
                .filter(s -> s.startsWith(sPrefix)).collect(Collectors.toList());
        }
        catch (Exception ex)
        {
            // Wraps the checked exception so lines can be used inside Callable conditions and
            // stream lambdas.
            throw new IllegalStateException(ex);
        }
    }

    private static long pid(String sLine)
    {
        return Long.parseLong(find(sLine, "pid=(\\d+)"));
    }

    private static String ucrid(String sLine)
    {
        // The ucrid is the whitespace-free token after --ucrid.
        return find(sLine, "--ucrid (\\S+)");
    }

    private static int port(String sLine)
    {
        return Integer.parseInt(find(sLine, "--management-port (\\d+)"));
    }

    private static String find(String sLine, String sRegex)
    {
        Matcher aMatch = Pattern.compile(sRegex).matcher(sLine);
        // A missing match fails the test with the pattern and the line instead of an
        // IllegalStateException from group.
        assertTrue(sRegex + " in " + sLine, aMatch.find());
        return aMatch.group(1);
    }

    private static void waitUntil(Callable<Boolean> aCondition, String sWhat) throws Exception
    {
        // Polls every 100 ms and fails once 30 seconds have passed with the condition still false.
        long nEnd = System.currentTimeMillis() + 30000;
        while (!aCondition.call())
        {
            if (System.currentTimeMillis() > nEnd)
                fail("timeout waiting for: " + sWhat);
            Thread.sleep(100);
        }
    }
}
