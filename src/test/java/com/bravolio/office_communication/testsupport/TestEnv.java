package com.bravolio.office_communication.testsupport;

import com.bravolio.office_communication.cache.server.CacheServerMain;
import com.bravolio.office_communication.configuration.ConfigAccess;
import com.bravolio.office_communication.jms.server.JMSServerMain;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared test environment of one test JVM: a configuration root with free ports on this machine
 * (set as "config.path"), the JMS server and the cache server run in-process by their own mains,
 * and child JVMs for programs the code halts or that need their own configuration.
 */
public final class TestEnv
{
    public static final int JMS_PORT   = freePort();
    public static final int CACHE_PORT = freePort();
    public static final int LOG_PORT   = freePort();

    private static File    s_aConfigRoot = null;
    private static boolean s_bJmsStarted = false;
    private static boolean s_bCacheStarted = false;

    private TestEnv()
    {}

    /** the shared configuration root; created once and set as system property "config.path". */
    public static synchronized File configRoot() throws Exception
    {
        if (s_aConfigRoot == null)
        {
            s_aConfigRoot = newConfigRoot(calcEngineXml("server-dynamic-router", false, false, true, 55000, 0));
            System.setProperty(ConfigAccess.PROP_CONFIG_PATH, s_aConfigRoot.getAbsolutePath());
        }
        return s_aConfigRoot;
    }

    /** a new configuration root with the shared ports and the given calcengine.xml content. */
    public static File newConfigRoot(String sCalcEngineXml) throws Exception
    {
        File aRoot = Files.createTempDirectory("office-config").toFile();
        write(aRoot, "jms/server.xml", jmsServerXml(JMS_PORT, new File(aRoot, "jms-data")));
        write(aRoot, "cache/server.xml", "<server><interface>127.0.0.1</interface><host>127.0.0.1</host><port>" + CACHE_PORT + "</port>"
            + "<id>test-cache</id><password>test-secret</password></server>");
        write(aRoot, "log/proxy.xml", "<proxy><interface>127.0.0.1</interface><host>127.0.0.1</host><port>" + LOG_PORT + "</port></proxy>");
        write(aRoot, "calcengine.xml", sCalcEngineXml);
        return aRoot;
    }

    /** content of jms/server.xml for a broker on 127.0.0.1 and the given port. */
    public static String jmsServerXml(int nPort, File aDataDir)
    {
        return "<server><interface>127.0.0.1</interface><host>127.0.0.1</host><port>" + nPort + "</port>"
            + "<connection-factory>org.apache.activemq.ActiveMQConnectionFactory</connection-factory>"
            + "<persistence><enabled>false</enabled><dir>" + aDataDir + "</dir></persistence>"
            + "<gc><frequency>60000</frequency><inactive-timeout-before-gc>300000</inactive-timeout-before-gc></gc></server>";
    }

    /** content of calcengine.xml; retry wait is 200 ms. */
    public static String calcEngineXml(String sLBType, boolean bTransactions, boolean bSimulator, boolean bRestore, int nTimeoutMS, int nRetries)
    {
        return "<calcengine><queue><in>calcengine.queue.in</in><out>calcengine.queue.out</out></queue>"
            + "<enable><restore-documents>" + bRestore + "</restore-documents><transactions>" + bTransactions + "</transactions>"
            + "<simulator>" + bSimulator + "</simulator></enable>"
            + "<retry><count>" + nRetries + "</count><wait>200</wait></retry><request><timeout>" + nTimeoutMS + "</timeout></request>"
            + "<load-balancer><mode>round-robin</mode><type>" + sLBType + "</type></load-balancer></calcengine>";
    }

    public static void write(File aRoot, String sPath, String sContent) throws IOException
    {
        File aFile = new File(aRoot, sPath);
        aFile.getParentFile().mkdirs();
        Files.write(aFile.toPath(), sContent.getBytes(StandardCharsets.UTF_8));
    }

    /** runs JMSServerMain in this JVM (once) and waits until the broker listens. */
    public static synchronized void startJmsServer() throws Exception
    {
        configRoot();
        if (!s_bJmsStarted)
        {
            startDaemon("jms-server", () -> JMSServerMain.main(new String[] { "--ucrid", "test-jms" }));
            waitForPort(JMS_PORT, 60000);
            s_bJmsStarted = true;
        }
    }

    /** runs CacheServerMain in this JVM (once) and waits until the member listens. */
    public static synchronized void startCacheServer() throws Exception
    {
        startJmsServer();
        if (!s_bCacheStarted)
        {
            startDaemon("cache-server", () -> CacheServerMain.main(new String[] { "--ucrid", "test-cache" }));
            waitForPort(CACHE_PORT, 60000);
            s_bCacheStarted = true;
        }
    }

    /** starts a child JVM with the test class path, the native library path and the given config root. */
    public static Process startJava(File aConfigRoot, File aLog, String sMainClass, String... lArgs) throws IOException
    {
        List<String> lCommand = new ArrayList<String>();
        lCommand.add(System.getProperty("java.home") + "/bin/java");
        lCommand.add("-cp");
        lCommand.add(System.getProperty("java.class.path"));
        lCommand.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        lCommand.add("-D" + ConfigAccess.PROP_CONFIG_PATH + "=" + aConfigRoot.getAbsolutePath());
        lCommand.add(sMainClass);
        lCommand.addAll(Arrays.asList(lArgs));
        ProcessBuilder aBuilder = new ProcessBuilder(lCommand).redirectErrorStream(true);
        if (aLog != null)
            aBuilder.redirectOutput(aLog);
        return aBuilder.start();
    }

    /** waits until the file contains the text; fails after the timeout. */
    public static void waitForText(File aFile, String sText, long nTimeoutMS) throws Exception
    {
        long nEnd = System.currentTimeMillis() + nTimeoutMS;
        while (System.currentTimeMillis() < nEnd)
        {
            if (aFile.exists() && new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8).contains(sText))
                return;
            Thread.sleep(200);
        }
        throw new AssertionError("'" + sText + "' not found in " + aFile);
    }

    public static void waitForPort(int nPort, long nTimeoutMS) throws Exception
    {
        long nEnd = System.currentTimeMillis() + nTimeoutMS;
        while (System.currentTimeMillis() < nEnd)
        {
            try (Socket aSocket = new Socket("127.0.0.1", nPort))
            {
                return;
            }
            catch (IOException ex)
            {
                Thread.sleep(200);
            }
        }
        throw new AssertionError("nothing listens on port " + nPort);
    }

    public static int freePort()
    {
        try (ServerSocket aSocket = new ServerSocket(0))
        {
            return aSocket.getLocalPort();
        }
        catch (IOException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    private static void startDaemon(String sName, Runnable aMain)
    {
        Thread aThread = new Thread(aMain, sName);
        aThread.setDaemon(true);
        aThread.start();
    }
}
