package com.bravolio.office_communication.tools.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

//-----------------------------------------------
/**
 * A key/value view on a transacted persistence layer: writes stay pending until flush, which
 * hands them to the layer in one begin/commit. A bean made by getSubset shares the layer and keeps
 * its keys under "<own prefix>.<subset prefix>." (the root bean has no prefix).
 */
public class SimplePersistenceBeanBase
{
    //-------------------------------------------
    public SimplePersistenceBeanBase()
    {
    }

    //-------------------------------------------
    public synchronized void bindToPersistenceLayer(ISimplePersistenceTransacted iLayer) throws Exception
    {
        Validate.notNull(iLayer, "Invalid parameter 'layer'.");
        m_iLayer = iLayer;
        // Pending writes were meant for the former layer.
        m_lPending.clear();
    }

    //-------------------------------------------
    /**
     * A null value removes the key. Nothing reaches the layer before flush.
     */
    public synchronized <T extends Serializable> void set(String sKey, T aValue) throws Exception
    {
        Validate.notEmpty(sKey, "Invalid parameter 'key'.");
        m_lPending.put(sKey, aValue);
    }

    //-------------------------------------------
    /**
     * Pending writes win over the layer; a pending removal reads as null, as does a null key.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Serializable> T get(String sKey) throws Exception
    {
        if (sKey == null)
            return null;

        if (m_lPending.containsKey(sKey))
            return (T) m_lPending.get(sKey);

        ISimplePersistenceTransacted iLayer = mem_Layer();
        T                            aValue = iLayer.get(m_sPrefix + sKey);
        return aValue;
    }

    //-------------------------------------------
    /**
     * Writes all pending entries in one transaction of the layer. On failure the layer is rolled
     * back, the error is thrown again and the pending entries stay (see rollback).
     */
    public synchronized void flush() throws Exception
    {
        if (m_lPending.isEmpty())
            return;

        ISimplePersistenceTransacted iLayer = mem_Layer();

        // Beans sharing one layer must not interleave their begin/commit.
        synchronized (iLayer)
        {
            iLayer.begin();
            try
            {
                for (Map.Entry<String, Serializable> aEntry : m_lPending.entrySet())
                    iLayer.set(m_sPrefix + aEntry.getKey(), aEntry.getValue());
                iLayer.commit();
            }
            catch (final Exception ex)
            {
                try
                {
                    iLayer.rollback();
                }
                catch (final Exception exRollback)
                {
                    ex.addSuppressed(exRollback);
                }
                throw ex;
            }
        }

        m_lPending.clear();
    }

    //-------------------------------------------
    public synchronized void rollback() throws Exception
    {
        m_lPending.clear();
    }

    //-------------------------------------------
    /**
     * Own keys without prefix, e.g. "docs.abc.0" for the root bean and "x" for layer key
     * "header.x" in subset "header": the stored ones plus pending additions minus pending removals.
     */
    public synchronized List<String> list() throws Exception
    {
        List<String> lKeys = impl_listStoredKeys();

        for (Map.Entry<String, Serializable> aEntry : m_lPending.entrySet())
        {
            String sKey = aEntry.getKey();
            if (aEntry.getValue() == null)
                lKeys.remove(sKey);
            else
            if (! lKeys.contains(sKey))
                lKeys.add(sKey);
        }

        return lKeys;
    }

    //-------------------------------------------
    /**
     * Removes all own keys (subsets included) from the layer right away; pending writes are
     * dropped.
     */
    public synchronized void clear() throws Exception
    {
        m_lPending.clear();

        List<String> lKeys = impl_listStoredKeys();
        for (String sKey : lKeys)
            m_lPending.put(sKey, null);

        flush();
    }

    //-------------------------------------------
    /**
     * A new bean of the given class (public no-arg constructor) on the same layer, keeping its
     * keys under "<own prefix>.<prefix>.".
     */
    public synchronized <T extends SimplePersistenceBeanBase> T getSubset(String   sPrefix,
                                                                          Class<T> aType  ) throws Exception
    {
        Validate.notEmpty(sPrefix, "Invalid parameter 'prefix'.");
        Validate.notNull (aType  , "Invalid parameter 'type'."  );

        ISimplePersistenceTransacted iLayer  = mem_Layer();
        T                            aSubset = aType.getConstructor().newInstance();
        SimplePersistenceBeanBase    aBase   = aSubset;

        aBase.bindToPersistenceLayer(iLayer);
        aBase.m_sPrefix = m_sPrefix + sPrefix + ".";

        return aSubset;
    }

    //-------------------------------------------
    private List<String> impl_listStoredKeys() throws Exception
    {
        ISimplePersistenceTransacted iLayer = mem_Layer();
        List<String>                 lAll   = iLayer.listKeys();
        List<String>                 lOwn   = new ArrayList<String>();

        for (String sKey : lAll)
        {
            if (! StringUtils.startsWith(sKey, m_sPrefix))
                continue;
            lOwn.add(sKey.substring(m_sPrefix.length()));
        }

        return lOwn;
    }

    //-------------------------------------------
    private ISimplePersistenceTransacted mem_Layer() throws Exception
    {
        Validate.validState(m_iLayer != null, "No persistence layer bound. Call bindToPersistenceLayer() first.");
        return m_iLayer;
    }

    //-------------------------------------------
    private ISimplePersistenceTransacted   m_iLayer   = null;
    /**
     * Layer keys of this bean start with this prefix: "" for the root bean, "a.b." for subset b of
     * subset a.
     */
    private String                         m_sPrefix  = "";
    /**
     * Pending writes by own key in write order; a null value is a pending removal.
     */
    private Map<String, Serializable>      m_lPending = new LinkedHashMap<String, Serializable>();
}
