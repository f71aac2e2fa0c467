/*
 * Configures and runs a single cache member, and when a folder is set it mirrors every map to
 * files. The setters only store fields, which impl_config reads when start builds the
 * configuration, so they must be called before start. start creates the member, then opens each
 * map found on disk so its stored entries load at once. stop shuts the member down, and the
 * lifecycle listener counts down the latch that join waits on. The store factory creates one
 * FileMapStore per map, which keeps each entry as one file named from a hash of its key.
 */
package com.bravolio.office_communication.tools.persistence.impl;

import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.ListenerConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;
import com.hazelcast.core.MapLoader;
import com.hazelcast.core.MapStore;
import com.hazelcast.core.MapStoreFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

//-----------------------------------------------
/**
 * The cache server: one Hazelcast 3 member on the configured interface and port, group id and
 * password, without multicast. With persistence enabled every map is written through to files
 * below a folder and loaded from there on start.
 */
public class HZServer
{
    //-------------------------------------------
    public HZServer() throws Exception
    {
    }

    //-------------------------------------------
    public synchronized void setInterface(String sInterface) throws Exception
    {
        m_sInterface = sInterface;
    }

    //-------------------------------------------
    public synchronized void setPort(int nPort) throws Exception
    {
        // Used as is: port auto increment is off, so no other port is tried when this one is busy.
        m_nPort = nPort;
    }

    //-------------------------------------------
    public synchronized void setId(String sId) throws Exception
    {
        // Group name; null keeps Hazelcast's default group name.
        m_sId = sId;
    }

    //-------------------------------------------
    public synchronized void setPassword(String sPassword) throws Exception
    {
        // Group password; null keeps Hazelcast's default.
        m_sPassword = sPassword;
    }

    //-------------------------------------------
    public synchronized void enablePersistence(String sDir) throws Exception
    {
        Validate.notEmpty(sDir, "Invalid parameter 'dir'.");
        // Resolved against the current working directory at this call, not at start.
        m_aPersistenceDir = new File(sDir).getAbsoluteFile();
    }

    //-------------------------------------------
    public synchronized void start() throws Exception
    {
        // stop does not reset m_aCore, so start is refused after a stop as well.
        Validate.validState(m_aCore == null, "Server already started.");

        // A new latch for this start; the listener built into the config counts it down on
        // SHUTDOWN.
        final CountDownLatch aShutdown = new CountDownLatch(1);
        Config               aConfig   = impl_config(aShutdown);

        m_aShutdown = aShutdown;
        m_aCore     = Hazelcast.newHazelcastInstance(aConfig);

        // EAGER maps load when they are created: create every persisted one now.
        if (m_aPersistenceDir != null)
        {
            // Each subfolder holds one map, named by encodeMapName. listFiles gives null when the
            // folder does not exist yet (nothing persisted) or cannot be read.
            File[] lMapDirs = m_aPersistenceDir.listFiles(File::isDirectory);
            if (lMapDirs != null)
            {
                // getMap creates the map, which triggers the EAGER load through its FileMapStore.
                for (File aMapDir : lMapDirs)
                    m_aCore.getMap(FileMapStore.decodeMapName(aMapDir.getName()));
            }
        }
    }

    //-------------------------------------------
    public synchronized void stop() throws Exception
    {
        // Never started, so there is nothing to shut down.
        if (m_aCore == null)
            return;

        // Shutdown fires SHUTDOWN on the lifecycle listener, which releases every thread waiting
        // in join.
        m_aCore.shutdown();
    }

    //-------------------------------------------
    /**
     * Blocks until the started member shut down; returns at once when it was never started.
     */
    public void join() throws Exception
    {
        CountDownLatch aShutdown = null;
        synchronized (this)
        {
            // The latch is read under the lock but awaited outside it, so the synchronized stop
            // can still run while a thread waits here.
            aShutdown = m_aShutdown;
        }

        // Null means start never got that far; join then returns at once.
        if (aShutdown != null)
            aShutdown.await();
    }

    //-------------------------------------------
    private Config impl_config(final CountDownLatch aShutdown) throws Exception
    {
        // Builds the whole member configuration from the fields; it is called only from start,
        // under its lock.
        Config aConfig = new Config();

            aConfig.setProperty("hazelcast.logging.type"          , "slf4j" ) ;
            // In 3.12 this also turns the version check off (its own property is deprecated).
            aConfig.setProperty("hazelcast.phone.home.enabled"    , "false" ) ;
            // The member adds no JVM shutdown hook of its own, so ending it is left to stop.
            aConfig.setProperty("hazelcast.shutdownhook.enabled"  , "false" ) ;

        GroupConfig aGroup = aConfig.getGroupConfig();
        // Both group settings fall back to Hazelcast's defaults when they were never set.
        if (m_sId != null)
            aGroup.setName(m_sId);
        if (m_sPassword != null)
            aGroup.setPassword(m_sPassword);

        NetworkConfig aNetwork = aConfig.getNetworkConfig();
        aNetwork.setPort              (m_nPort);
        aNetwork.setPortAutoIncrement (false  );

        // Hazelcast takes interfaces as IP addresses only.
        String sAddress = "127.0.0.1";
        if (! StringUtils.isEmpty(m_sInterface))
        {
            sAddress = InetAddress.getByName(m_sInterface).getHostAddress();
            // Interfaces enabled with bind.any off make the member bind only to this address.
            aNetwork.getInterfaces().setEnabled(true).addInterface(sAddress);
            aConfig.setProperty("hazelcast.socket.bind.any", "false");
        }

        JoinConfig aJoin = aNetwork.getJoin();
        aJoin.getMulticastConfig().setEnabled(false);
        aJoin.getAwsConfig      ().setEnabled(false);
        aJoin.getTcpIpConfig    ().setEnabled(true ).addMember(sAddress+":"+m_nPort);

        aConfig.addListenerConfig(new ListenerConfig(new LifecycleListener()
        {
            @Override
            public void stateChanged(LifecycleEvent aEvent)
            {
                // Only SHUTDOWN counts; SHUTTING_DOWN is ignored, so join returns once the member
                // is fully down.
                if (aEvent.getState() == LifecycleEvent.LifecycleState.SHUTDOWN)
                    aShutdown.countDown();
            }
        }));

        if (m_aPersistenceDir != null)
        {
            // Copied into a final local so that the anonymous factory can capture it.
            final File aDir = m_aPersistenceDir;
            MapStoreConfig aStore = new MapStoreConfig();
            aStore.setEnabled              (true                                 );
            aStore.setWriteDelaySeconds    (0                                    ); // write-through
            // EAGER loads all keys of a map when the map is created, which start relies on.
            aStore.setInitialLoadMode      (MapStoreConfig.InitialLoadMode.EAGER );
            aStore.setFactoryImplementation(new MapStoreFactory<Object, Object>()
            {
                @Override
                public MapLoader<Object, Object> newMapStore(String sMapName, Properties lProps)
                {
                    // Each map gets its own subfolder named by encodeMapName, e.g. map "a/b.c"
                    // uses folder "a%2Fb%2Ec"; the folder is created on the first store.
                    return new FileMapStore(new File(aDir, FileMapStore.encodeMapName(sMapName)));
                }
            });

            // The wildcard name "*" applies this store to every map.
            MapConfig aMaps = new MapConfig("*");
            aMaps.setMapStoreConfig(aStore);
            aConfig.addMapConfig(aMaps);
        }

        return aConfig;
    }

    //-------------------------------------------
    /**
     * Keeps the entries of one map in a folder, one file per entry: the Java serialized key and
     * value, named by the SHA-256 of the serialized key.
     */
    private static class FileMapStore implements MapStore<Object, Object>
    {
        //---------------------------------------
        public FileMapStore(File aDir)
        {
            m_aDir = aDir;
        }

        //---------------------------------------
        public static String encodeMapName(String sMapName)
        {
            // '.' escaped too, so no map name can become "." or "..".
            return URLEncoder.encode(sMapName, StandardCharsets.UTF_8).replace(".", "%2E");
        }

        //---------------------------------------
        public static String decodeMapName(String sDirName)
        {
            // Reverses encodeMapName, e.g. "a%2Fb%2Ec" back to "a/b.c", so start can open the map
            // a folder belongs to.
            return URLDecoder.decode(sDirName, StandardCharsets.UTF_8);
        }

        //---------------------------------------
        @Override
        public synchronized void store(Object aKey, Object aValue)
        {
            try
            {
                // The map folder may not exist before the first entry; the call does nothing when
                // it does.
                Files.createDirectories(m_aDir.toPath());

                File aFile = impl_file(aKey);
                // Written to a .tmp file first and then moved over the entry file atomically, so
                // the entry file never holds half a write; loadAllKeys skips .tmp files that are
                // left over.
                File aTemp = new File(m_aDir, aFile.getName()+".tmp");
                try (OutputStream aOut = Files.newOutputStream(aTemp.toPath());
                     ObjectOutputStream aObjOut = new ObjectOutputStream(aOut))
                {
                    // The key is stored with the value, because loadAllKeys rebuilds the keys from
                    // the files alone and the file name is only a hash.
                    aObjOut.writeObject(aKey  );
                    aObjOut.writeObject(aValue);
                }
                Files.move(aTemp.toPath(), aFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (final Exception ex)
            {
                // Wrapped unchecked because MapStore methods declare no checked exceptions.
                throw new RuntimeException("Could not store key '"+aKey+"' in '"+m_aDir+"'.", ex);
            }
        }

        //---------------------------------------
        @Override
        public void storeAll(Map<Object, Object> lEntries)
        {
            // One store per entry, each under its own lock, so a failure midway leaves the earlier
            // entries written.
            for (Map.Entry<Object, Object> aEntry : lEntries.entrySet())
                store(aEntry.getKey(), aEntry.getValue());
        }

        //---------------------------------------
        @Override
        public synchronized void delete(Object aKey)
        {
            try
            {
                // A missing file is no error: deleting a key that was never stored succeeds.
                Files.deleteIfExists(impl_file(aKey).toPath());
            }
            catch (final Exception ex)
            {
                throw new RuntimeException("Could not delete key '"+aKey+"' in '"+m_aDir+"'.", ex);
            }
        }

        //---------------------------------------
        @Override
        public void deleteAll(Collection<Object> lKeys)
        {
            for (Object aKey : lKeys)
                delete(aKey);
        }

        //---------------------------------------
        @Override
        public synchronized Object load(Object aKey)
        {
            try
            {
                File aFile = impl_file(aKey);
                // No file means the key is absent, and null reports that.
                if (! aFile.isFile())
                    return null;
                // Index 1 is the value; index 0 holds the key.
                return impl_read(aFile)[1];
            }
            catch (final Exception ex)
            {
                throw new RuntimeException("Could not load key '"+aKey+"' from '"+m_aDir+"'.", ex);
            }
        }

        //---------------------------------------
        @Override
        public Map<Object, Object> loadAll(Collection<Object> lKeys)
        {
            // Keys without a file are left out of the result rather than mapped to null.
            Map<Object, Object> lEntries = new HashMap<Object, Object>();
            for (Object aKey : lKeys)
            {
                Object aValue = load(aKey);
                if (aValue != null)
                    lEntries.put(aKey, aValue);
            }
            return lEntries;
        }

        //---------------------------------------
        @Override
        public synchronized Iterable<Object> loadAllKeys()
        {
            List<Object> lKeys  = new ArrayList<Object>();
            // Only complete entry files count; leftover .tmp files from an interrupted store are
            // skipped.
            File[]       lFiles = m_aDir.listFiles((aFile) -> aFile.isFile() && ! aFile.getName().endsWith(".tmp"));
            // Null when the map folder does not exist yet, i.e. nothing was stored.
            if (lFiles == null)
                return lKeys;

            try
            {
                // Each file is deserialized completely to get its key, and one unreadable file
                // fails the whole listing.
                for (File aFile : lFiles)
                    lKeys.add(impl_read(aFile)[0]);
            }
            catch (final Exception ex)
            {
                throw new RuntimeException("Could not list keys in '"+m_aDir+"'.", ex);
            }
            return lKeys;
        }

        //---------------------------------------
        private File impl_file(Object aKey) throws Exception
        {
            // The hash is taken over the key's Java serialization, so only keys that serialize to
            // the same bytes reach the same file.
            ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
            try (ObjectOutputStream aObjOut = new ObjectOutputStream(aBytes))
            {
                aObjOut.writeObject(aKey);
            }

            byte[]        lHash = MessageDigest.getInstance("SHA-256").digest(aBytes.toByteArray());
            StringBuilder sName = new StringBuilder();
            // 32 hash bytes give a 64-character lowercase hex name; %02x on a negative byte gives
            // its unsigned form, e.g. -1 becomes "ff".
            for (byte nByte : lHash)
                sName.append(String.format("%02x", nByte));

            return new File(m_aDir, sName.toString());
        }

        //---------------------------------------
        private static Object[] impl_read(File aFile) throws Exception
        {
            try (InputStream aIn = Files.newInputStream(aFile.toPath());
                 ObjectInputStream aObjIn = new ObjectInputStream(aIn))
            {
                // Read in the order store writes them: key first, then value.
                Object aKey   = aObjIn.readObject();
                Object aValue = aObjIn.readObject();
                return new Object[] { aKey, aValue };
            }
        }

        //---------------------------------------
        private final File m_aDir;
    }

    //-------------------------------------------
    private String             m_sInterface      = null;
    /**
     * Port used when setPort is never called.
     */
    private int                m_nPort           = 5701;
    private String             m_sId             = null;
    private String             m_sPassword       = null;
    /**
     * Null while persistence is off.
     */
    private File               m_aPersistenceDir = null;
    /**
     * Set by start and left set after stop.
     */
    private HazelcastInstance  m_aCore           = null;
    /**
     * Counted down when the member shut down; null before start.
     */
    private CountDownLatch     m_aShutdown       = null;
}
