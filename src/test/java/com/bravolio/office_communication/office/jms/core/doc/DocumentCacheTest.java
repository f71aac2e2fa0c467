/*
 * Checks the document cache on an in-memory persistence layer, which the tests also inspect
 * directly by key. Operations are cached per document handle, read back in insertion order and
 * removed per handle. A failing commit must throw to the caller and leave no gap, and removal also
 * clears stored operations whose counter is missing.
 */
package com.bravolio.office_communication.office.jms.core.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravolio.office_communication.testsupport.MemoryPersistence;

import java.util.Arrays;

import org.junit.Test;

/** DocumentCache on SimplePersistenceBeanBase: cached operations, replay order, removal, rollback. */
public class DocumentCacheTest
{
    @Test
    public void operationsAreReplayedInOrderAndRemovedPerDocument() throws Exception
    {
        MemoryPersistence   aLayer = new MemoryPersistence();
        DocumentCache aCache = DocumentCache.create(aLayer);

        aCache.cacheDocOperation("a", "op-1");
        aCache.cacheDocOperation("b", "op-x");
        aCache.cacheDocOperation("a", "op-2");
        // The empty operation is not stored and does not advance the counter: a ends with three
        // operations, numbered from zero, so its sequence number is 2.
        aCache.cacheDocOperation("a", "");
        aCache.cacheDocOperation("a", "op-3");

        assertEquals(Arrays.asList("op-1", "op-2", "op-3"), aCache.getCacheDocOperations("a"));
        assertEquals(Integer.valueOf(2), aLayer.get("meta.a.sequence-number"));

        aCache.removeDocFromCache("a");

        assertTrue(aCache.getCacheDocOperations("a").isEmpty());
        assertEquals(Arrays.asList("op-x"), aCache.getCacheDocOperations("b"));
        // Every key left after removal belongs to document b, so a's operations and its meta
        // entries are all gone.
        for (String sKey : aLayer.listKeys())
            assertTrue(sKey, sKey.contains(".b."));
    }

    @Test
    public void aFailedWriteIsRolledBackWithItsSequenceNumberAndReported() throws Exception
    {
        MemoryPersistence   aLayer = new MemoryPersistence();
        DocumentCache aCache = DocumentCache.create(aLayer);

        aCache.cacheDocOperation("a", "op-1");
        // The flag makes the next commit of the layer fail.
        aLayer.m_bFailNextCommit = true;
        try
        {
            aCache.cacheDocOperation("a", "lost");
            fail("a failed write must reach the caller");
        }
        catch (IllegalStateException ex)
        {
        }
        // op-2 directly follows op-1, so the failed write rolled back both its entry and its
        // sequence number.
        aCache.cacheDocOperation("a", "op-2");

        assertEquals(Arrays.asList("op-1", "op-2"), aCache.getCacheDocOperations("a"));
    }

    @Test
    public void danglingOperationsWithoutTheirCounterAreCleanedOnRemove() throws Exception
    {
        MemoryPersistence   aLayer = new MemoryPersistence();
        DocumentCache aCache = DocumentCache.create(aLayer);
        // An operation key is written straight into the store with no sequence number entry for
        // its document.
        aLayer.m_lStore.put("docs.orphan.0", "op");

        // Removing an unrelated handle still deletes the orphan, so cleanup is not limited to the
        // given document.
        aCache.removeDocFromCache("other");

        assertTrue(aLayer.listKeys().isEmpty());
    }
}
