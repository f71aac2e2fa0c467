/*
 * Stores serializable values in a Hazelcast distributed map whose name is the scope, reached
 * through one client connection shared across the process. setScope records the map name and opens
 * the shared client if needed; listKeys, set and get then look the map up on each call. Between
 * begin and commit or rollback, set writes through a per-instance transaction context, while get
 * and listKeys read the plain map. Instance methods lock on the object and client creation locks
 * on the class, so only one thread at a time can create or replace the shared client.
 */
package com.bravolio.office_communication.tools.persistence.impl;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.core.BaseMap;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionOptions;
import com.bravolio.office_communication.configuration.configitems.CacheServerConfig;
import com.bravolio.office_communication.tools.persistence.ISimplePersistenceTransacted;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

//-----------------------------------------------
public class HazelcastPersistence implements ISimplePersistenceTransacted
{
    //-------------------------------------------
    public HazelcastPersistence() throws Exception
    {
    }
    
    //-------------------------------------------
    public void setScope(String sScope) throws Exception
    {
        // The scope is the map name every later lookup uses, so this must be called before any
        // other method.
        m_sScope = sScope;
        // Opening the client here makes a connection failure surface at setup rather than on the
        // first read or write.
        mem_Core()               ; // create core if not yet existing
    }
    
    //-------------------------------------------
    /* @interface ISimplePersistence */
    @Override
    public synchronized List<String> listKeys() throws Exception
    {
        HazelcastInstance  aCore    = mem_Core()                  ;
        // Hazelcast creates a named map empty on first access, so a scope never written yields an
        // empty list.
        IMap<Object,Object> aStore   = aCore.getMap(m_sScope)     ;
        Iterator<Object   > rKeys    = aStore.keySet().iterator() ;
        List<String        > lKeys    = new Vector<String>()       ;
        
        while (rKeys.hasNext())
        {
            Object aKey = rKeys.next();
            // Any non-string key aborts the whole listing with an exception instead of being
            // skipped.
            if (! (aKey instanceof String))
                throw new UnsupportedOperationException("Key '"+aKey+"' is not a string.");
            lKeys.add( (String)aKey );
        }
        
        return lKeys;
    }
    
    //-------------------------------------------
    /* @interface ISimplePersistence */
    @Override
    public synchronized <T extends Serializable> void set(String sKey, T aValue) throws Exception
    {
        HazelcastInstance  aCore  = mem_Core()                ;
        // Between begin and commit/rollback the writes go to the transaction's view of the map.
        BaseMap<Object,Object> aStore = (m_aTransaction != null) ? m_aTransaction.getMap(m_sScope) : aCore.getMap(m_sScope);

        // A null value deletes the key instead of storing it, so a later get returns null, the
        // same as for a key never set.
        if (aValue == null)
           aStore.remove(sKey);
        else
           aStore.put(sKey, aValue);
    }

    //-------------------------------------------
    /* @interface ISimplePersistence */
    @Override
    public synchronized <T extends Serializable> T get(String sKey) throws Exception
    {
        HazelcastInstance  aCore  = mem_Core()              ;
        IMap<Object,Object> aStore = aCore.getMap(m_sScope) ;

        Object aValue = null                                ;
        // The containsKey check makes a missing key yield null.
        if (aStore.containsKey(sKey))
            aValue = aStore.get(sKey);

        // The cast is unchecked, so a wrong expected type shows up only as a ClassCastException
        // where the caller assigns the result.
        return (T)aValue;
    }

    //-------------------------------------------
    /* @interface ISimplePersistenceTransacted */
    @Override
    public synchronized void begin() throws Exception
    {
        // A second begin while a transaction is open is ignored, so its writes join the open
        // transaction and the first commit or rollback ends it.
        if (m_aTransaction != null)
            // nested transactions are not supported
            return;
        
        HazelcastInstance   aCore        = mem_Core()                                                                                                 ;
        TransactionOptions  aOption      = new TransactionOptions()                                                                                   ;
                            aOption      = aOption.setTransactionType(TransactionOptions.TransactionType.LOCAL)                                        ;
        // The context comes from the shared client but belongs to this instance alone; other
        // instances on the same scope write outside it.
        TransactionContext  aTransaction = aCore.newTransactionContext(aOption)                                                                       ;
                            aTransaction.beginTransaction()                                                                                           ;

        // Stored only after beginTransaction succeeds, so a failure there leaves the instance with
        // no open transaction.
        m_aTransaction = aTransaction;
    }

    //-------------------------------------------
    /* @interface ISimplePersistenceTransacted */
    @Override
    public synchronized void commit() throws Exception
    {
        // Without an open transaction the writes already went straight to the map, so there is
        // nothing to commit.
        if (m_aTransaction == null)
            return;
            
        m_aTransaction.commitTransaction();
        // Cleared only after a successful commit; if commitTransaction throws, the context stays
        // set and rollback can still be called.
        m_aTransaction = null;
    }

    //-------------------------------------------
    /* @interface ISimplePersistenceTransacted */
    @Override
    public synchronized void rollback() throws Exception
    {
        // No-op without an open transaction; writes made outside one are already in the map and
        // are not undone here.
        if (m_aTransaction == null)
            return;
            
        m_aTransaction.rollbackTransaction();
        m_aTransaction = null;
    }

    //-------------------------------------------
    private HazelcastInstance mem_Core() throws Exception
    {
        // Created once per process and shared by every instance; a client that was shut down is
        // replaced.
        synchronized (HazelcastPersistence.class)
        {
            // A client that has been shut down reports not running and is replaced by a new one
            // built from the current configuration.
            if (s_aCore == null || ! s_aCore.getLifecycleService().isRunning())
            {
                ClientConfig aConfig    = impl_configClientStatic();
                s_aCore                 = HazelcastClient.newHazelcastClient(aConfig) ;
            }

            return s_aCore;
        }
    }

    //-------------------------------------------
    private ClientConfig impl_configClientStatic() throws Exception
    {
        // client is configured manually with the cache server's address and credentials
        ClientConfig aConfig = new ClientConfig()                     ;

            // JMX, the version check and the shutdown hook are turned off, logging goes to SLF4J,
            // and the client executor gets 20 threads.
            aConfig.setProperty("hazelcast.jmx"                       , "false" ) ;
            aConfig.setProperty("hazelcast.jmx.detailed"              , "false" ) ;
            aConfig.setProperty("hazelcast.logging.type"              , "slf4j" ) ;
            aConfig.setProperty("hazelcast.version.check.enabled"     , "false" ) ;
            aConfig.setProperty("hazelcast.prefer.ipv4.stack"         , "true"  ) ;
            aConfig.setProperty("hazelcast.executor.client.thread.count", "20"  ) ;
            // With the hook off, the client is not shut down automatically when the JVM exits.
            aConfig.setProperty("hazelcast.shutdownhook.enabled" , "false" ) ;

        ClientNetworkConfig           aNetwork = aConfig.getNetworkConfig() ;
        GroupConfig                   aGroup   = aConfig.getGroupConfig()   ;

        // These settings are read each time a client is built, so changed values take effect only
        // when the shared client is replaced.
        CacheServerConfig             aCfg            = CacheServerConfig.access()                  ;
        String                        sServerHost     = aCfg.getHost()                              ;
        int                           nServerPort     = aCfg.getPort()                              ;
        // For example, host "cache" and port 4000 give the address "cache:4000".
        String                        sServerAddress  = sServerHost+":"+nServerPort                 ;
        String                        sServerId       = aCfg.getId()                                ;
        String                        sServerPassword = aCfg.getPassword()                          ;

        aNetwork.addAddress(sServerAddress)                   ;
        // The id and password become the group name and password the client presents to the
        // cluster.
        aGroup.setName                      (sServerId      ) ;
        aGroup.setPassword                  (sServerPassword) ;

        return aConfig;
    }
    
    //-------------------------------------------
    private static HazelcastInstance s_aCore   = null;
    /**
     * Open transaction of this instance, non-null only between begin and commit or rollback; set
     * checks it to choose the transactional map.
     */
    private TransactionContext m_aTransaction  = null;
    private String             m_sScope        = null;
}
