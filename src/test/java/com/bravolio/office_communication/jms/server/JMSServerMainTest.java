/*
 * Runs the JMS server and the cache server as separate Java processes on a generated configuration
 * root and checks them from outside through their logs, HTTP and JMS. The first test waits for log
 * text from each process, probes the jolokia endpoint, passes a message through the broker and
 * expects two started notifications on the cluster manager's control queue, one per server. The
 * second starts the server with an incomplete configuration and expects it to log the missing
 * entry and exit. Processes are destroyed in finally blocks so a failed assertion does not leave
 * them running.
 */
package com.bravolio.office_communication.jms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravolio.office_communication.cache.server.CacheServerMain;
import com.bravolio.office_communication.cluster_management.core.impl.messages.AppControlMessage;
import com.bravolio.office_communication.testsupport.TestEnv;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/** JMSServerMain and CacheServerMain as the programs run: own broker with jolokia, own cache member, notifications. */
public class JMSServerMainTest
{
    @Test
    public void brokerServesClientsAndBothServersNotifyTheClusterManager() throws Exception
    {
        // Ports are picked at run time, so the test does not depend on any fixed port being free.
        int  nJmsPort = TestEnv.freePort();
        File aRoot    = TestEnv.newConfigRoot(TestEnv.calcEngineXml("server-dynamic-router", false, false, true, 55000, 0));
        // The JMS server file gets the broker port the client connects to later; the cache server
        // file gets its own free port.
        TestEnv.write(aRoot, "jms/server.xml", TestEnv.jmsServerXml(nJmsPort, new File(aRoot, "jms-data")));
        TestEnv.write(aRoot, "cache/server.xml", "<server><interface>127.0.0.1</interface><host>127.0.0.1</host><port>"
            + TestEnv.freePort() + "</port><id>own</id><password>own</password></server>");

        File    aJmsLog   = new File(aRoot, "jms.log");
        File    aCacheLog = new File(aRoot, "cache.log");
        int     nJolokia  = TestEnv.freePort();
        // The ucrid jms-1 is what assertNotification expects for the jms-server app; the
        // management port is the one probed for jolokia.
        Process aJms      = TestEnv.startJava(aRoot, aJmsLog, JMSServerMain.class.getName(), "--ucrid", "jms-1", "--management-port", Integer.toString(nJolokia));
        Process aCache    = null;
        try
        {
            // Waiting for "Started" orders the steps: the jolokia probe and the cache server start
            // only happen after the broker reports it is up.
            TestEnv.waitForText(aJmsLog, "Started", 60000);
            HttpURLConnection aJolokia = (HttpURLConnection) new URL("http://127.0.0.1:" + nJolokia + "/jolokia/version").openConnection();
            assertEquals(200, aJolokia.getResponseCode());
            aCache = TestEnv.startJava(aRoot, aCacheLog, CacheServerMain.class.getName(), "--ucrid", "cache-1");
            // The cache server counts as ready once it logs that it notifies the cluster manager.
            TestEnv.waitForText(aCacheLog, "notify cluster-manager", 60000);

            Connection aConnection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + nJmsPort).createConnection();
            try
            {
                aConnection.start();
                Session aSession = aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);

                Queue aQueue = aSession.createQueue("test.echo");
                aSession.createProducer(aQueue).send(aSession.createTextMessage("hello"));
                // Sending and receiving on the same queue, getting "hello" back within 10 seconds
                // shows the broker accepts and delivers client messages.
                assertEquals("hello", ((TextMessage) aSession.createConsumer(aQueue).receive(10000)).getText());

                MessageConsumer aControl = aSession.createConsumer(aSession.createQueue("cluster-manager.remote-control"));
                // Two notifications are expected, one from each server; their order is not fixed,
                // which is why assertNotification tells them apart by app id.
                assertNotification(aControl.receive(30000));
                assertNotification(aControl.receive(30000));
            }
            finally
            {
                aConnection.close();
            }
        }
        finally
        {
            // aCache is still null when a step before its start failed.
            if (aCache != null)
                aCache.destroy();
            aJms.destroy();
            // destroy asks the process to end; waitFor checks that it does within 30 seconds.
            assertTrue(aJms.waitFor(30, TimeUnit.SECONDS));
        }
    }

    private static void assertNotification(Message aMessage) throws Exception
    {
        // A missing message fails with a clear text before any property is read from it.
        assertNotNull("no notification", aMessage);
        assertEquals("E_NOTIFY_STATE", aMessage.getStringProperty(AppControlMessage.PROP_OPERATION));
        assertEquals("E_STARTED", aMessage.getStringProperty(AppControlMessage.PROP_APP_STATE));
        String sApp = aMessage.getStringProperty(AppControlMessage.PROP_APP_ID);
        // jms-server must carry ucrid jms-1; any other app id is taken as the cache server and
        // must carry cache-1.
        assertEquals(sApp.equals("jms-server") ? "jms-1" : "cache-1", aMessage.getStringProperty(AppControlMessage.PROP_UCRID));
    }

    @Test
    public void aMissingConfigurationEntryEndsTheServerWithTheCodesMessage() throws Exception
    {
        // A bare calc engine file and a server.xml without an interface element leave
        // jms.server.interface unset.
        File aRoot = TestEnv.newConfigRoot("<calcengine/>");
        TestEnv.write(aRoot, "jms/server.xml", "<server><host>127.0.0.1</host><port>" + TestEnv.freePort() + "</port></server>");
        File aLog = new File(aRoot, "jms.log");

        Process aJms = TestEnv.startJava(aRoot, aLog, JMSServerMain.class.getName());
        try
        {
            TestEnv.waitForText(aLog, "Miss configuration entry 'jms.server.interface'.", 60000);
            // waitFor returns true only if the process ended by itself within 30 seconds, which
            // shows the missing entry stops the server.
            assertTrue("still running", aJms.waitFor(30, TimeUnit.SECONDS));
        }
        finally
        {
            // destroyForcibly only has an effect if the process is still running after a failed
            // check.
            aJms.destroyForcibly();
        }
    }
}
