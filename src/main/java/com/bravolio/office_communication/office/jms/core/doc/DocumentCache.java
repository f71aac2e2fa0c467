/*
 * Stores ordered text operations per document handle in a transacted key-value persistence bean,
 * numbering them with a per-handle counter. Keys are "docs.<handle>.<n>" for the n-th operation
 * and "meta.<handle>.sequence-number" for the highest n written so far, so readers walk 0..n to
 * rebuild the order. Writes and removals go out in one flush and are rolled back on failure. Every
 * public method is synchronized on the instance, so the counter's read-increment-write cannot
 * interleave within one process. setPersistenceLayer, directly or through create, must run before
 * entries are written or read.
 */
package com.bravolio.office_communication.office.jms.core.doc;

import com.bravolio.office_communication.tools.persistence.ISimplePersistenceTransacted;
import com.bravolio.office_communication.tools.persistence.SimplePersistenceBeanBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

//=============================================================================
public class DocumentCache
{
    //-------------------------------------------------------------------------
    public  static final String ROOT_META            = "meta";
    /**
     * Prefixes of the two key families; impl_cleanDanglingEntries sorts listed keys by these
     * prefixes.
     */
    public  static final String ROOT_DOCS            = "docs";
    public  static final String KEY_SEQUENCE_NUMBER  = "sequence-number";

    //-------------------------------------------------------------------------
    public DocumentCache () throws Exception
    {
    }
    
    //-------------------------------------------------------------------------
    public static synchronized DocumentCache create (ISimplePersistenceTransacted iPersistence) throws Exception
    {
        DocumentCache aCache = new DocumentCache ();
        aCache.setPersistenceLayer(iPersistence);
        return aCache;
    }

    //-------------------------------------------------------------------------
    public synchronized void clearCache () throws Exception
    {
        // Nothing to clear before a persistence layer is bound.
        if (m_aCache == null)
            return;
        
        m_aCache.clear();
    }

    //-------------------------------------------------------------------------
    public synchronized void setPersistenceLayer(ISimplePersistenceTransacted iPersistence) throws Exception
    {
        // Each call builds and binds a new bean, replacing any previous one.
        SimplePersistenceBeanBase aCache = new SimplePersistenceBeanBase ();
        aCache.bindToPersistenceLayer(iPersistence);
        m_aCache = aCache;
    }

    //-------------------------------------------------------------------------
    public synchronized void cacheDocOperation(
        String sDocHandle  ,
        String sOperations) throws Exception
    {
        // Guards against use before setPersistenceLayer or create has bound a bean.
        Validate.notNull(m_aCache, "Miss member 'cache'. Did you initialized this instance right ?");

        // A null or empty operation string returns before the counter is raised, so it takes no
        // sequence number.
        if (StringUtils.isEmpty(sOperations))
            return;

        try
        {
            // The counter is raised before the data is written, and both go out in the same flush;
            // on any failure rollback is called and the error is passed on to the caller.
            int nSequenceNumber = impl_getNextDocSequenceNumber(sDocHandle);
            // With handle "h1" and counter 2 this builds "docs.h1.2".
            String sDataKey = new StringBuilder()
                .append(ROOT_DOCS)
                .append("." )
                .append(sDocHandle)
                .append("." )
                .append(nSequenceNumber)
                .toString();

            m_aCache.set(sDataKey, sOperations);

            m_aCache.flush();
        }
        catch (final Throwable e)
        {
            m_aCache.rollback();
            throw e;
        }
    }
    
    //-------------------------------------------------------------------------
    public synchronized List<String> getCacheDocOperations (String sDocHandle) throws Exception
    {
        List<String> lOperations     = new ArrayList<String>();
        // Returns -1 when the handle has no counter, so the loop below is skipped and the list is
        // empty.
        int          nSequenceNumber = impl_getActDocSequenceNumber(sDocHandle);
        
        // For counter 2 the keys read are docs.<handle>.0, .1 and .2, in that order.
        for (int i=0; i<=nSequenceNumber; ++i)
        {
            String sDataKey = new StringBuilder()
                .append(ROOT_DOCS)
                .append("." )
                .append(sDocHandle)
                .append("." )
                .append(i)
                .toString();
        
            // Keys are read for every index 0..n, so a missing entry shows up as a null element
            // rather than shifting later ones.
            String sOperation = m_aCache.get(sDataKey);
            lOperations.add(sOperation);
        }
        
        return lOperations;
    }
    
    //-------------------------------------------------------------------------
    public synchronized void removeDocFromCache (String sDocHandle)  throws Exception
    {
        try
        {
            int nSequenceNumber = impl_getActDocSequenceNumber(sDocHandle);

            for (int i=0; i<=nSequenceNumber; ++i)
            {
                String sDataKey = new StringBuilder()
                    .append(ROOT_DOCS)
                    .append("." )
                    .append(sDocHandle)
                    .append("." )
                    .append(i)
                    .toString();

                // Each data key 0..n is set to null, then the meta key, and all of it goes out in
                // the single flush below.
                m_aCache.set(sDataKey, null);
            }

            String sMetaKey = new StringBuilder()
                .append(ROOT_META)
                .append("." )
                .append(sDocHandle)
                .append("." )
                .append(KEY_SEQUENCE_NUMBER)
                .toString();

            m_aCache.set(sMetaKey, null);
            m_aCache.flush();
        }
        catch (final Throwable e)
        {
            m_aCache.rollback();
            throw e;
        }
        
        // Runs after the removal above succeeded, to drop data entries whose meta key no longer
        // exists.
        impl_cleanDanglingEntries();
    }

    //-------------------------------------------------------------------------
    private int impl_getActDocSequenceNumber (String sDocHandle) throws Exception
    {
        String  sMetaKey = new StringBuilder()
            .append(ROOT_META)
            .append("." )
            .append(sDocHandle)
            .append("." )
            .append(KEY_SEQUENCE_NUMBER)
            .toString();

        // A missing counter means no operation has been stored for this handle.
        Integer nSequenceNumber = m_aCache.get(sMetaKey);
        if (nSequenceNumber == null)
            nSequenceNumber = -1;

        return nSequenceNumber.intValue();
    }
    
    //-------------------------------------------------------------------------
    private int impl_getNextDocSequenceNumber (String sDocHandle) throws Exception
    {
        // TODO use distributed cluster sync in case
        // there will be more then one server node.
        
        String  sMetaKey = new StringBuilder()
            .append(ROOT_META)
            .append("." )
            .append(sDocHandle)
            .append("." )
            .append(KEY_SEQUENCE_NUMBER)
            .toString();

        // The first operation gets 0 and each later one gets the stored value plus 1; for example,
        // stored 4 gives 5.
        Integer nSequenceNumber = m_aCache.get(sMetaKey);
        if (nSequenceNumber == null)
            nSequenceNumber = 0;
        else
            nSequenceNumber = nSequenceNumber.intValue() + 1;
        
        // The raised counter is only set on the bean here; it is written out by the flush in
        // cacheDocOperation.
        m_aCache.set(sMetaKey, nSequenceNumber);
        return nSequenceNumber.intValue();
    }

    //-------------------------------------------------------------------------
    private void impl_cleanDanglingEntries () throws Exception
    {
        // Splits all listed keys into meta and data keys; keys with neither prefix are ignored.
        List<String> lAll = m_aCache.list();
        List<String> lMetas = new ArrayList<String>();
        List<String> lDocOps = new ArrayList<String>();
        
        for (String sEntry : lAll)
        {
            if (StringUtils.startsWith(sEntry, ROOT_META))
            {
                lMetas.add(sEntry);
            }
            else
            if (StringUtils.startsWith(sEntry, ROOT_DOCS))
            {
                lDocOps.add(sEntry);
            }
        }
        
        List<String> lDocOps4Remove = new ArrayList<String>();
        for (String sDocOp : lDocOps)
        {
            // Takes the handle as the text between "docs." and the next dot, so "docs.h1.3" gives
            // "h1", then checks whether "meta.h1.sequence-number" is among the listed keys.
            String sDocHandle = StringUtils.substringAfter(sDocOp, ROOT_DOCS+".");
            sDocHandle = StringUtils.substringBefore(sDocHandle, ".");

            String  sMetaKey = new StringBuilder()
                .append(ROOT_META)
                .append("." )
                .append(sDocHandle)
                .append("." )
                .append(KEY_SEQUENCE_NUMBER)
                .toString();

            if (! lMetas.contains(sMetaKey))
                lDocOps4Remove.add(sDocOp);
        }

        try
        {
            for (String sDocOp4Remove : lDocOps4Remove)
            {
                System.err.println("... remove dangling entry '"+sDocOp4Remove+"'");
                m_aCache.set(sDocOp4Remove, null);
            }

            m_aCache.flush();
        }
        catch (final Throwable e)
        {
            // A failure here is rolled back and not passed on, so removeDocFromCache still returns
            // normally once its own removal has succeeded.
            m_aCache.rollback();
        }
    }
    
    //-------------------------------------------------------------------------
    private SimplePersistenceBeanBase m_aCache = null;
}
