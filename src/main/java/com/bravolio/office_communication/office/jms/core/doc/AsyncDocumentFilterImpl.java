/*
 * Serves a document as a sequence of fixed in-memory text chunks, one per load call, while the
 * caller keeps the position in a string iterator that load reads and advances. The document name
 * is not consulted, and save is not supported.
 */
package com.bravolio.office_communication.office.jms.core.doc;

import java.io.Serializable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.mutable.Mutable;

//=============================================================================
public class AsyncDocumentFilterImpl implements IAsyncDocumentFilter
{
    //-------------------------------------------------------------------------
    public AsyncDocumentFilterImpl () throws Exception
    {
    }

    //-------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    public <CONTENT extends Serializable> void load (
        String            sDoc     ,
        Mutable<CONTENT>  aContent ,
        Mutable<String>   aIterator) throws Exception
    {
        String   sNext = aIterator.getValue();
        // A null or non-numeric iterator parses to 0, so a fresh iterator starts at the first
        // chunk.
        int      nNext = NumberUtils.toInt(sNext, 0);
        String[] lChunks = mem_DocChunks();
        
        // Past the last chunk both holders become null; with ten chunks, iterator "9" returns
        // "chunk-9" and stores "10", and the next call with "10" lands here.
        if (nNext >= lChunks.length)
        {
            aIterator.setValue(null);
            aContent .setValue(null);
            return;
        }
        
        String sChunk = lChunks[nNext];
        ++nNext ;

        aIterator.setValue(Integer.toString(nNext));
        ((Mutable<String>) aContent).setValue(sChunk);
    }

    //-------------------------------------------------------------------------
    @Override
    public void save (
        String sDoc ,
        Object sContent ,
        boolean bLast) throws Exception
    {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    //-------------------------------------------------------------------------
    private String[] mem_DocChunks ()  throws Exception
    {
        if (m_lDocChunks==null)
        {
            // Built once on first use with ten entries, "chunk-0" to "chunk-9", and reused by
            // every later load call.
            m_lDocChunks = new String[10];
            for (int i=0; i<10; ++i)
                m_lDocChunks[i] = "chunk-" + i;
        }
        return m_lDocChunks;
    }

    //-------------------------------------------------------------------------
    private String[] m_lDocChunks = null;
}
