/*
 * Tests the cache server from the client side. Three tests start the shared server through TestEnv
 * and work with persistence objects from SimplePersistenceFactory. One test runs an HZServer with
 * file persistence, stops it, and starts a second one on the same directory and port. The last
 * test launches CacheServerMain in a child JVM on a port that is already taken. The persistence
 * test builds its servers with startServer and reaches them with connect, so both helpers must
 * agree on interface, group name and password.
 */
package com.bravolio.office_communication.cache.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravolio.office_communication.testsupport.TestEnv;
import com.bravolio.office_communication.tools.persistence.ISimplePersistenceTransacted;
import com.bravolio.office_communication.tools.persistence.SimplePersistenceFactory;
import com.bravolio.office_communication.tools.persistence.impl.HZServer;
import com.bravolio.office_communication.tools.persistence.impl.HazelcastPersistence;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The cache server as CacheServerMain runs it, its exit status on a failed start, and HZServer's file persistence across a restart. */
public class CacheServerTest
{
    @Test
    public void clientSetsListsAndGetsThroughTheStartedCacheServer() throws Exception
    {
        TestEnv.startCacheServer();

        // The factory gets the implementation class name plus one key/value pair that sets the
        // scope to "cache-test"; keys written here are expected to stay inside that scope.
        ISimplePersistenceTransacted iClient = SimplePersistenceFactory.get(HazelcastPersistence.class.getName(), "persistence.scope", "cache-test");
        iClient.set("key-1", "value-1");
        iClient.set("key-2", Long.valueOf(2));
        // Setting null is expected to remove key-2 rather than store a null: afterwards get
        // returns null and listKeys holds only key-1, so the size is 1, not 2.
        iClient.set("key-2", null);

        assertEquals("value-1", iClient.get("key-1"));
        assertEquals(null, iClient.get("key-2"));
        assertEquals(1, iClient.listKeys().size());

        // A second scope on the same server is expected to be empty even though key-1 was just
        // written, so scopes keep their keys apart.
        ISimplePersistenceTransacted iOtherScope = SimplePersistenceFactory.get(HazelcastPersistence.class.getName(), "persistence.scope", "cache-test-2");
        assertTrue(iOtherScope.listKeys().isEmpty());
    }

    @Test
    public void rollbackUndoesTheWritesOfTheTransaction() throws Exception
    {
        TestEnv.startCacheServer();

        // Only a scope name is passed here; after begin, set and rollback the key must read as
        // null, so the write did not outlive the transaction.
        ISimplePersistenceTransacted iClient = SimplePersistenceFactory.get("cache-test-tx");
        iClient.begin();
        iClient.set("key-1", "value-1");
        iClient.rollback();

        assertNull(iClient.get("key-1"));
    }

    @Test
    public void factoryInstancesShareOneCacheClient() throws Exception
    {
        TestEnv.startCacheServer();

        SimplePersistenceFactory.get("cache-test-a");
        // The count is taken after the first factory call, which may itself create the client; the
        // second call, with explicit class and another scope, must not add a client.
        int nClients = HazelcastClient.getAllHazelcastClients().size();
        SimplePersistenceFactory.get(HazelcastPersistence.class.getName(), "persistence.scope", "cache-test-b");
        assertEquals(nClients, HazelcastClient.getAllHazelcastClients().size());
    }

    @Test
    public void persistedValuesSurviveARestart() throws Exception
    {
        // Both server runs call enablePersistence on this fresh directory, and the first server is
        // stopped and joined before the second starts, so the value read later comes from what the
        // first run stored there.
        File aDir  = Files.createTempDirectory("hz-store").toFile();
        // One port for both runs, so connect reaches the restarted server at the same address.
        int  nPort = TestEnv.freePort();

        HZServer aServer = startServer(aDir, nPort);
        HazelcastInstance aClient = connect(nPort);
        aClient.getMap("docs").put("doc-1", "op-1");
        // The client goes first, then the server is stopped and joined, so the first server has
        // ended before the second one opens the same port and directory.
        aClient.shutdown();
        aServer.stop();
        aServer.join();

        HZServer aRestarted = startServer(aDir, nPort);
        HazelcastInstance aNewClient = connect(nPort);
        // The restarted server and its client are shut down even when the assertion fails; the
        // first pair was already shut down above.
        try
        {
            assertEquals("op-1", aNewClient.getMap("docs").get("doc-1"));
        }
        finally
        {
            aNewClient.shutdown();
            aRestarted.stop();
        }
    }

    @Test
    public void aBusyPortEndsTheServerWithAnErrorStatus() throws Exception
    {
        try (ServerSocket aBusy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
        {
            File aRoot = TestEnv.newConfigRoot("<calcengine/>");
            // The cache/server.xml package points the server at the busy port; id and password
            // only need to be present, since no client connects.
            TestEnv.write(aRoot, "cache/server.xml", "<server><interface>127.0.0.1</interface><host>127.0.0.1</host><port>"
                + aBusy.getLocalPort() + "</port><id>busy</id><password>busy</password></server>");
            Process aCache = TestEnv.startJava(aRoot, new File(aRoot, "cache.log"), CacheServerMain.class.getName());
            try
            {
                // waitFor returns false if the child is still alive after 60 seconds, which would
                // mean it kept running despite the busy port; exit value 1 is the expected error
                // status.
                assertTrue("still running", aCache.waitFor(60, TimeUnit.SECONDS));
                assertEquals(1, aCache.exitValue());
            }
            finally
            {
                // Kills the child if the wait above timed out.
                aCache.destroyForcibly();
            }
        }
    }

    private static HZServer startServer(File aDir, int nPort) throws Exception
    {
        HZServer aServer = new HZServer();
        aServer.setInterface("127.0.0.1");
        aServer.setPort(nPort);
        aServer.setId("persist");
        aServer.setPassword("persist");
        aServer.enablePersistence(aDir.getAbsolutePath());
        aServer.start();
        return aServer;
    }

    private static HazelcastInstance connect(int nPort)
    {
        ClientConfig aConfig = new ClientConfig();
        // Group name and password must equal the id and password set in startServer, or the client
        // does not join that server's group.
        aConfig.getGroupConfig().setName("persist").setPassword("persist");
        aConfig.getNetworkConfig().addAddress("127.0.0.1:" + nPort);
        return HazelcastClient.newHazelcastClient(aConfig);
    }
}
