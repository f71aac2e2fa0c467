package com.bravolio.office_communication.tools.persistence;

import com.bravolio.office_communication.tools.persistence.impl.HazelcastPersistence;

public class SimplePersistenceFactory
{
    private SimplePersistenceFactory() throws Exception
    {
    }
    
    /**
     * Each call builds a new instance with its own cache client connection for this scope.
     */
    public static ISimplePersistenceTransacted get(String sScope) throws Exception
    {
        HazelcastPersistence aPersist = new HazelcastPersistence();
        aPersist.setScope(sScope);
        return aPersist;
    }
}
