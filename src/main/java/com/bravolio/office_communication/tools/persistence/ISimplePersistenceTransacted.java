package com.bravolio.office_communication.tools.persistence;

/**
 * A simple persistence layer whose writes can be grouped into one transaction:
 * begin, then any number of set calls, then commit or rollback.
 */
public interface ISimplePersistenceTransacted extends ISimplePersistence
{
    public void begin   () throws Exception;
    public void commit  () throws Exception;
    public void rollback() throws Exception;
}
