package com.bravolio.office_communication.office.jms.spreadsheet.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravolio.office_communication.office.jms.core.dynamicrouter.DynamicMessageRouterRulesMap;
import com.bravolio.office_communication.office.jms.core.dynamicrouter.DynamicMessageRouterV3;
import com.bravolio.office_communication.office.jms.core.dynamicrouter.EndpointInfo;
import com.bravolio.office_communication.office.jms.messages.CalcEngineMessageBean;
import com.bravolio.office_communication.testsupport.TestEnv;
import com.bravolio.office_communication.tools.persistence.impl.HazelcastPersistence;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The calc engine server and its workers as the programs run them: JMS and cache server in this JVM
 * (TestEnv), servers and workers as child JVMs of Main. The rules map lives in the shared cache
 * server for the whole class, so the tests run in name order and build on each other: the
 * dynamic-router server (retry count 0) runs from the start until test 5; workers w1 and w2 from
 * test 2 on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalcEngineClusterTest
{
    private static final String MAIN     = Main.class.getName();
    private static final String IN_QUEUE = "calcengine.queue.in";
    private static final String WORKER   = "calcengine-worker-";
    private static final long   START_TIMEOUT_MS = 90000;
    private static final long   REPLY_TIMEOUT_MS = 30000;

    private static final List<Process>        CHILDREN = new ArrayList<Process>();
    private static final Map<String, Process> WORKERS  = new HashMap<String, Process>();
    private static File                         s_aLogDir;
    private static Process                      s_aServer;
    private static Connection                   s_aConnection;
    private static Session                      s_aSession;
    private static DynamicMessageRouterRulesMap s_aRules;
    /** ucrid of the worker whose process held document "r1" (test 4), for test 6 */
    private static String                       s_sR1Ucrid;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestEnv.startCacheServer();
        Runtime.getRuntime().addShutdownHook(new Thread(CalcEngineClusterTest::killAll));
        s_aLogDir = Files.createTempDirectory("ce-cluster-test").toFile();
        // shared config: server-dynamic-router, standard connection, restore on, retry count 0
        s_aServer = start("server-dr", TestEnv.configRoot(), "--mode", "server");

        s_aConnection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + TestEnv.JMS_PORT).createConnection();
        s_aConnection.start();
        s_aSession = s_aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        HazelcastPersistence aPersistence = new HazelcastPersistence();
        aPersistence.setScope("ce-server-context");
        s_aRules = DynamicMessageRouterRulesMap.create(aPersistence);
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        killAll();
        if (s_aConnection != null)
            s_aConnection.close();
    }

    /** job: the server answers a request that finds no worker with E_GENERAL "Routing failed." */
    @Test
    public void test01_noWorkerRoutingFailed() throws Exception
    {
        waitStarted("server-dr");
        Message aReply = call(IN_QUEUE, "E_CREATE_DOCUMENT", "n1", "", REPLY_TIMEOUT_MS);
        assertError(aReply, "E_GENERAL");
        assertEquals("Routing failed.", aReply.getStringProperty("ox_msg_error_text"));
    }

    /** job: dynamic-router server, standard connection: create / execute / destroy, sticky, round robin */
    @Test
    public void test02_dynamicRouterServerStickyRoundRobin() throws Exception
    {
        startWorker("w1", TestEnv.configRoot(), false);
        startWorker("w2", TestEnv.configRoot(), true);
        waitStarted("w1");

        assertOK(call(IN_QUEUE, "E_CREATE_DOCUMENT", "d1", "", REPLY_TIMEOUT_MS));
        assertOK(call(IN_QUEUE, "E_CREATE_DOCUMENT", "d2", "", REPLY_TIMEOUT_MS));
        String sEP1 = endpointOf("d1");
        String sEP2 = endpointOf("d2");
        assertNotEquals("two new handles go to different workers", sEP1, sEP2);
        assertTrue(Arrays.asList(WORKER + "w1", WORKER + "w2").containsAll(Arrays.asList(sEP1, sEP2)));

        assertEquals("{\"handle\":\"d1\",\"operations\":1,\"length\":7}", assertOK(call(IN_QUEUE, "E_EXECUTE_OPERATION", "d1", "[\"op1\"]", REPLY_TIMEOUT_MS)));
        assertEquals(2, operations(assertOK(call(IN_QUEUE, "E_EXECUTE_OPERATION", "d1", "[\"op2\"]", REPLY_TIMEOUT_MS))));
        assertEquals(1, operations(assertOK(call(IN_QUEUE, "E_EXECUTE_OPERATION", "d2", "[\"op1\"]", REPLY_TIMEOUT_MS))));
        assertOK(call(IN_QUEUE, "E_DESTROY_DOCUMENT", "d1", "", REPLY_TIMEOUT_MS));
        assertEquals("the same handle stays with its worker", sEP1, endpointOf("d1"));
        assertEquals(sEP2, endpointOf("d2"));
        // only the worker the handle is mapped to has seen it
        String sOther1 = sEP1.equals(WORKER + "w1") ? "w2" : "w1";
        assertTrue(log(sEP1.substring(WORKER.length())).contains("Doc-Handle=d1}"));
        assertFalse(log(sOther1).contains("Doc-Handle=d1}"));
    }

    /** job: a worker registers its queue at start and deregisters it at stop (SIGTERM, shutdown hooks) */
    @Test
    public void test03_workerRegistersAndDeregisters() throws Exception
    {
        // no request is routed while w3 is registered, so no server's round robin ever sees it
        Process aW3 = startWorker("w3", TestEnv.configRoot(), true);
        assertTrue(s_aRules.listEndpointIDs().contains(WORKER + "w3"));
        aW3.destroy();
        assertTrue("worker did not stop", aW3.waitFor(60, TimeUnit.SECONDS));
        assertFalse(s_aRules.listEndpointIDs().contains(WORKER + "w3"));
        assertTrue(s_aRules.listEndpointIDs().containsAll(Arrays.asList(WORKER + "w1", WORKER + "w2")));
    }

    /** job: restore of lost documents from the document cache, and E_UNKNOWN_HANDLE without it */
    @Test
    public void test04_restoreLostDocument() throws Exception
    {
        assertOK(call(IN_QUEUE, "E_CREATE_DOCUMENT", "r1", "", REPLY_TIMEOUT_MS));
        assertOK(call(IN_QUEUE, "E_EXECUTE_OPERATION", "r1", "[\"op1\"]", REPLY_TIMEOUT_MS));
        assertEquals(2, operations(assertOK(call(IN_QUEUE, "E_EXECUTE_OPERATION", "r1", "[\"op2\"]", REPLY_TIMEOUT_MS))));
        s_sR1Ucrid = endpointOf("r1").substring(WORKER.length());

        // kill -9: the engine loses the document; restarted with restore-documents false
        killWorker(s_sR1Ucrid);
        File aNoRestore = TestEnv.newConfigRoot(TestEnv.calcEngineXml("server-dynamic-router", false, false, false, 55000, 0));
        startWorker(s_sR1Ucrid, aNoRestore, true);
        Message aReply = call(IN_QUEUE, "E_EXECUTE_OPERATION", "r1", "[\"op3\"]", REPLY_TIMEOUT_MS);
        assertError(aReply, "E_CUSTOM");
        assertEquals("E_UNKNOWN_HANDLE", body(aReply));

        // kill -9 again, restarted with restore-documents true: the cached operations are replayed first
        killWorker(s_sR1Ucrid);
        startWorker(s_sR1Ucrid, TestEnv.configRoot(), true);
        assertEquals(3, operations(assertOK(call(IN_QUEUE, "E_EXECUTE_OPERATION", "r1", "[\"op3\"]", REPLY_TIMEOUT_MS))));
    }

    /** job: server-simple load balancer with the transacted connection profile */
    @Test
    public void test05_simpleServerTransacted() throws Exception
    {
        s_aServer.destroy();
        assertTrue("server did not stop", s_aServer.waitFor(60, TimeUnit.SECONDS));
        File aSimple = TestEnv.newConfigRoot(TestEnv.calcEngineXml("server-simple", true, false, true, 55000, 0));
        s_aServer = start("server-simple", aSimple, "--mode", "server");
        waitStarted("server-simple");
        assertTrue(log("server-simple").contains("init transacted JMS connection mode"));

        assertOK(call(IN_QUEUE, "E_CREATE_DOCUMENT", "s1", "", REPLY_TIMEOUT_MS));
        assertEquals("{\"handle\":\"s1\",\"operations\":1,\"length\":5}", assertOK(call(IN_QUEUE, "E_EXECUTE_OPERATION", "s1", "[\"a\"]", REPLY_TIMEOUT_MS)));
        // the worker's producer is reused: further requests start no new reply listener threads
        int nThreads = new File("/proc/" + s_aServer.pid() + "/task").list().length;
        for (int i = 0; i < 5; i++)
            assertOK(call(IN_QUEUE, "E_EXECUTE_OPERATION", "s1", "[\"b\"]", REPLY_TIMEOUT_MS));
        int nGrowth = new File("/proc/" + s_aServer.pid() + "/task").list().length - nThreads;
        assertTrue("server threads grew by " + nGrowth, nGrowth < 10);
        assertOK(call(IN_QUEUE, "E_DESTROY_DOCUMENT", "s1", "", REPLY_TIMEOUT_MS));

        // while other callers come with their temporary reply queues, each request reaches the worker
        // once: its reply to the caller's new temporary queue is sent, not refused and redelivered
        Connection aOthers = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + TestEnv.JMS_PORT).createConnection();
        try
        {
            Session aOthersSession = aOthers.createSession(false, Session.AUTO_ACKNOWLEDGE);
            assertOK(call(IN_QUEUE, "E_CREATE_DOCUMENT", "t1", "", REPLY_TIMEOUT_MS));
            for (int nOp = 1; nOp <= 12; nOp++)
            {
                for (int i = 0; i < 300; i++)
                    aOthersSession.createTemporaryQueue();
                assertEquals(nOp, operations(assertOK(call(IN_QUEUE, "E_EXECUTE_OPERATION", "t1", "[\"c\"]", REPLY_TIMEOUT_MS))));
            }
        }
        finally
        {
            aOthers.close();
        }
    }

    /** job: client-embedded routing: V3 gives the queue of the worker the handle is mapped to */
    @Test
    public void test06_clientEmbeddedRouteV3() throws Exception
    {
        assertNotNull("needs test04", s_sR1Ucrid);
        assertEquals(WORKER + s_sR1Ucrid, DynamicMessageRouterV3.create().route("r1"));
    }

    /** job: Main's modes: a client-embedded server warns and starts; an unknown mode ends the process */
    @Test
    public void test07_mainModes() throws Exception
    {
        File aEmbedded = TestEnv.newConfigRoot(TestEnv.calcEngineXml("client-embedded", false, false, true, 55000, 0));
        Process aEmbeddedServer = start("server-embedded", aEmbedded, "--mode", "server");
        Process aBogus = start("bogus", TestEnv.configRoot(), "--mode", "bogus");
        try
        {
            waitStarted("server-embedded");
            assertTrue(log("server-embedded").contains("Load balancer type 'client-embedded' do not need a standalone CE Server"));
            assertTrue("process with unknown mode did not end", aBogus.waitFor(60, TimeUnit.SECONDS));
            assertTrue(log("bogus").contains("Unsupported mode"));
        }
        finally
        {
            aEmbeddedServer.destroy();
            aEmbeddedServer.waitFor(60, TimeUnit.SECONDS);
        }
    }

    /** job: simulator ops halt the worker: crash with 254 at once, hanging with 255 after the request timeout */
    @Test
    public void test08_simulatorHaltsWorker() throws Exception
    {
        File aSimulator = TestEnv.newConfigRoot(TestEnv.calcEngineXml("server-dynamic-router", false, true, true, 2000, 0));
        Process aCrash = startWorker("w8", aSimulator, false);
        Process aHang  = startWorker("w9", aSimulator, true);
        waitStarted("w8");
        try
        {
            // straight to the worker queues, so no round robin is involved
            call(WORKER + "w8", "E_EXECUTE_OPERATION", "x8", "[\"sop:crash-worker\"]", 0);
            assertTrue("crashing worker did not end", aCrash.waitFor(30, TimeUnit.SECONDS));
            assertEquals(254, aCrash.exitValue());

            long nStart = System.currentTimeMillis();
            call(WORKER + "w9", "E_EXECUTE_OPERATION", "x9", "[\"sop:hanging-worker\"]", 0);
            assertTrue("hanging worker did not end", aHang.waitFor(30, TimeUnit.SECONDS));
            assertEquals(255, aHang.exitValue());
            assertTrue("halted before the request timeout", System.currentTimeMillis() - nStart >= 2000);
        }
        finally
        {
            // halted workers never deregister themselves
            s_aRules.unmapEndpoint(WORKER + "w8");
            s_aRules.unmapEndpoint(WORKER + "w9");
        }
    }

    /** job: a request the worker fails on (a method it does not support) gets an E_GENERAL reply at once */
    @Test
    public void test09_failingRequestGetsErrorReply() throws Exception
    {
        Message aReply = call(WORKER + "w1", "E_GET_VERSION", "v1", "", REPLY_TIMEOUT_MS);
        assertError(aReply, "E_GENERAL");
        assertEquals("No support for 'E_GET_VERSION' implemented yet.", aReply.getStringProperty("ox_msg_error_text"));
        assertTrue("worker ended", WORKERS.get("w1").isAlive());
    }

    //---------------------------------------------
    private static Process start(String sName, File aConfigRoot, String... lArgs) throws Exception
    {
        File aLog = new File(s_aLogDir, sName + ".log");
        aLog.delete();
        Process aProcess = TestEnv.startJava(aConfigRoot, aLog, MAIN, lArgs);
        synchronized (CHILDREN)
        {
            CHILDREN.add(aProcess);
        }
        return aProcess;
    }

    /** starts worker ucrid (its log is "ucrid.log", replaced on a restart); waits for "Started" if asked */
    private static Process startWorker(String sUcrid, File aConfigRoot, boolean bWait) throws Exception
    {
        Process aWorker = start(sUcrid, aConfigRoot, "--mode", "worker", "--ucrid", sUcrid);
        WORKERS.put(sUcrid, aWorker);
        if (bWait)
            waitStarted(sUcrid);
        return aWorker;
    }

    private static void killWorker(String sUcrid) throws Exception
    {
        Process aWorker = WORKERS.remove(sUcrid);
        aWorker.destroyForcibly();
        assertTrue(aWorker.waitFor(30, TimeUnit.SECONDS));
    }

    private static void waitStarted(String sName) throws Exception
    {
        TestEnv.waitForText(new File(s_aLogDir, sName + ".log"), "Started", START_TIMEOUT_MS);
    }

    private static String log(String sName) throws Exception
    {
        return new String(Files.readAllBytes(new File(s_aLogDir, sName + ".log").toPath()), StandardCharsets.UTF_8);
    }

    private static void killAll()
    {
        synchronized (CHILDREN)
        {
            for (Process aProcess : CHILDREN)
                aProcess.destroyForcibly();
            CHILDREN.clear();
        }
    }

    /** sends a calc engine request with a temporary reply queue; waits for the reply unless the timeout is 0 */
    private static Message call(String sQueue, String sMethod, String sHandle, String sBody, long nTimeoutMS) throws Exception
    {
        TemporaryQueue aReplyQueue = s_aSession.createTemporaryQueue();
        MessageConsumer aConsumer = s_aSession.createConsumer(aReplyQueue);
        MessageProducer aProducer = s_aSession.createProducer(s_aSession.createQueue(sQueue));
        try
        {
            TextMessage aRequest = s_aSession.createTextMessage(sBody);
            aRequest.setStringProperty("ox_msg_type", CalcEngineMessageBean.class.getName());
            aRequest.setStringProperty(CalcEngineMessageBean.PROP_METHOD, sMethod);
            aRequest.setStringProperty(CalcEngineMessageBean.PROP_DOCHANDLE, sHandle);
            aRequest.setJMSReplyTo(aReplyQueue);
            aProducer.send(aRequest);
            return (nTimeoutMS > 0) ? aConsumer.receive(nTimeoutMS) : null;
        }
        finally
        {
            aProducer.close();
            aConsumer.close();
            aReplyQueue.delete();
        }
    }

    private static void assertError(Message aReply, String sErrorCode) throws Exception
    {
        assertNotNull("no reply", aReply);
        assertEquals(aReply.getStringProperty("ox_msg_error_text"), sErrorCode, aReply.getStringProperty("ox_msg_error_code"));
    }

    /** asserts E_OK and returns the body */
    private static String assertOK(Message aReply) throws Exception
    {
        assertError(aReply, "E_OK");
        return body(aReply);
    }

    /** the text body; a reply without a body arrives as a plain message */
    private static String body(Message aReply) throws Exception
    {
        return (aReply instanceof TextMessage) ? ((TextMessage) aReply).getText() : null;
    }

    private static int operations(String sResult)
    {
        java.util.regex.Matcher aMatch = java.util.regex.Pattern.compile("\"operations\":(\\d+)").matcher(sResult);
        assertTrue(sResult, aMatch.find());
        return Integer.parseInt(aMatch.group(1));
    }

    private static String endpointOf(String sHandle) throws Exception
    {
        EndpointInfo aEndpoint = s_aRules.getEndpoint4HeaderValue(sHandle);
        assertNotNull("handle not mapped: " + sHandle, aEndpoint);
        return aEndpoint.getId();
    }
}
