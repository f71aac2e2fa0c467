package com.bravolio.office_communication.tools.persistence;

import com.bravolio.office_communication.tools.persistence.impl.HazelcastPersistence;

import org.apache.commons.lang3.Validate;

public class SimplePersistenceFactory
{
    private SimplePersistenceFactory() throws Exception
    {
    }
    
    /**
     * Each call builds a new instance for this scope; all instances share the process' cache
     * client connection.
     */
    public static ISimplePersistenceTransacted get(String sScope) throws Exception
    {
        HazelcastPersistence aPersist = new HazelcastPersistence();
        aPersist.setScope(sScope);
        return aPersist;
    }

    /**
     * Builds the named implementation (public no-arg constructor) for the scope given as pair
     * "persistence.scope", e.g. get(HazelcastPersistence.class.getName(), "persistence.scope", "x").
     * Each call builds a new instance.
     */
    public static ISimplePersistenceTransacted get(String    sImplClass     ,
                                                   String... lKeyValuePairs ) throws Exception
    {
        Validate.notEmpty(sImplClass, "Invalid parameter 'implClass'.");
        Validate.isTrue  (lKeyValuePairs == null || lKeyValuePairs.length % 2 == 0, "Key/value pairs expected, got an odd count of items.");

        String sScope = null;
        if (lKeyValuePairs != null)
        {
            for (int i=0; i<lKeyValuePairs.length; i+=2)
            {
                // The other pairs V3 passes (server.host/port/id/password, store.type) are the
                // same values HazelcastPersistence reads from CacheServerConfig itself, so they
                // are not applied here.
                if (PAIR_SCOPE.equals(lKeyValuePairs[i]))
                    sScope = lKeyValuePairs[i+1];
            }
        }

        Class<?> aImplClass = Class.forName(sImplClass);
        Validate.isTrue(ISimplePersistenceTransacted.class.isAssignableFrom(aImplClass), "Class '"+sImplClass+"' is no ISimplePersistenceTransacted.");

        ISimplePersistenceTransacted iPersist = (ISimplePersistenceTransacted) aImplClass.getConstructor().newInstance();

        if (iPersist instanceof HazelcastPersistence)
        {
            Validate.notEmpty(sScope, "Miss pair '"+PAIR_SCOPE+"' for "+sImplClass+".");
            ((HazelcastPersistence) iPersist).setScope(sScope);
        }
        else
        if (sScope != null)
            throw new UnsupportedOperationException("No way known to apply '"+PAIR_SCOPE+"' to "+sImplClass+".");

        return iPersist;
    }

    //-------------------------------------------
    private static final String PAIR_SCOPE = "persistence.scope";
}
