/*
 * Key-value store contract: set stores a serializable value under a string key, get reads it back,
 * listKeys lists all keys.
 */
package com.bravolio.office_communication.tools.persistence;

import java.io.Serializable;
import java.util.List;

public interface ISimplePersistence
{
    public List<String> listKeys() throws Exception;
    
    public <T extends Serializable> void        set     (String sKey, T aValue) throws Exception;
    public <T extends Serializable> T           get     (String sKey          ) throws Exception;
}
