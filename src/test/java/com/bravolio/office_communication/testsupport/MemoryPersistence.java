/*
 * Keeps two maps: set() only stages a value in m_lPending, and only commit() copies staged values
 * into m_lStore, which is all that get() and listKeys() read, so a value stays invisible until it
 * is committed. begin() and rollback() both throw staged writes away. Setting m_bFailNextCommit
 * makes the next commit throw once, leaving the store unchanged and the staged writes still
 * pending.
 */
package com.bravolio.office_communication.testsupport;

import com.bravolio.office_communication.tools.persistence.ISimplePersistenceTransacted;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An in-memory transactional persistence layer whose next commit can be made to fail. */
public class MemoryPersistence implements ISimplePersistenceTransacted
{
    @Override
    public List<String> listKeys()
    {
        // Returns a copy of the key set, so the caller can change the store while walking the
        // list.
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
        // Reads committed state only; a key that was set but not yet committed still gives null.
        // The unchecked cast means a wrong T shows up as a ClassCastException at the caller.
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
            // The flag is reset before throwing, so only one commit fails. The pending map is
            // kept, so a later commit or rollback decides what happens to those writes.
            m_bFailNextCommit = false;
            throw new IllegalStateException("commit failed");
        }
        for (Map.Entry<String, Serializable> aEntry : m_lPending.entrySet())
        {
            // A staged null deletes the key: set("a", null) followed by commit() removes "a" from
            // the store.
            if (aEntry.getValue() == null)
                m_lStore.remove(aEntry.getKey());
            else
                m_lStore.put(aEntry.getKey(), aEntry.getValue());
        }
        // Because the staged writes are cleared after they are applied, a second commit with no
        // new set() calls changes nothing.
        m_lPending.clear();
    }

    @Override
    public void rollback()
    {
        m_lPending.clear();
    }

    public final Map<String, Serializable> m_lStore   = new HashMap<String, Serializable>();
    public final Map<String, Serializable> m_lPending = new HashMap<String, Serializable>();
    public boolean m_bFailNextCommit = false;
}
