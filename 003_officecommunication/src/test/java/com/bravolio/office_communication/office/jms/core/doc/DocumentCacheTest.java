package com.bravolio.office_communication.office.jms.core.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravolio.office_communication.tools.persistence.ISimplePersistenceTransacted;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** DocumentCache on SimplePersistenceBeanBase: cached operations, replay order, removal, rollback. */
public class DocumentCacheTest
{
    /** an in-memory transactional layer whose next commit can be made to fail. */
    private static class MemoryLayer implements ISimplePersistenceTransacted
    {
        @Override
        public List<String> listKeys()
        {
            return new ArrayList<String>(m_lStore.keySet());
        }

        @Override
        public <T extends Serializable> void set(String sKey, T aValue)
        {
            m_lPending.put(sKey, aValue);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Serializable> T get(String sKey)
        {
            return (T) m_lStore.get(sKey);
        }

        @Override
        public void begin()
        {
            m_lPending.clear();
        }

        @Override
        public void commit()
        {
            if (m_bFailNextCommit)
            {
                m_bFailNextCommit = false;
                throw new IllegalStateException("commit failed");
            }
            for (Map.Entry<String, Serializable> aEntry : m_lPending.entrySet())
            {
                if (aEntry.getValue() == null)
                    m_lStore.remove(aEntry.getKey());
                else
                    m_lStore.put(aEntry.getKey(), aEntry.getValue());
            }
            m_lPending.clear();
        }

        @Override
        public void rollback()
        {
            m_lPending.clear();
        }

        final Map<String, Serializable> m_lStore   = new HashMap<String, Serializable>();
        final Map<String, Serializable> m_lPending = new HashMap<String, Serializable>();
        boolean m_bFailNextCommit = false;
    }

    @Test
    public void operationsAreReplayedInOrderAndRemovedPerDocument() throws Exception
    {
        MemoryLayer   aLayer = new MemoryLayer();
        DocumentCache aCache = DocumentCache.create(aLayer);

        aCache.cacheDocOperation("a", "op-1");
        aCache.cacheDocOperation("b", "op-x");
        aCache.cacheDocOperation("a", "op-2");
        aCache.cacheDocOperation("a", "");
        aCache.cacheDocOperation("a", "op-3");

        assertEquals(Arrays.asList("op-1", "op-2", "op-3"), aCache.getCacheDocOperations("a"));
        assertEquals(Integer.valueOf(2), aLayer.get("meta.a.sequence-number"));

        aCache.removeDocFromCache("a");

        assertTrue(aCache.getCacheDocOperations("a").isEmpty());
        assertEquals(Arrays.asList("op-x"), aCache.getCacheDocOperations("b"));
        for (String sKey : aLayer.listKeys())
            assertTrue(sKey, sKey.contains(".b."));
    }

    @Test
    public void aFailedWriteIsRolledBackWithItsSequenceNumber() throws Exception
    {
        MemoryLayer   aLayer = new MemoryLayer();
        DocumentCache aCache = DocumentCache.create(aLayer);

        aCache.cacheDocOperation("a", "op-1");
        aLayer.m_bFailNextCommit = true;
        aCache.cacheDocOperation("a", "lost");
        aCache.cacheDocOperation("a", "op-2");

        assertEquals(Arrays.asList("op-1", "op-2"), aCache.getCacheDocOperations("a"));
    }

    @Test
    public void danglingOperationsWithoutTheirCounterAreCleanedOnRemove() throws Exception
    {
        MemoryLayer   aLayer = new MemoryLayer();
        DocumentCache aCache = DocumentCache.create(aLayer);
        aLayer.m_lStore.put("docs.orphan.0", "op");

        aCache.removeDocFromCache("other");

        assertTrue(aLayer.listKeys().isEmpty());
    }
}
