package com.bravolio.office_communication.tools.config;

import java.util.List;

/**
 * Read access to one configuration package. Keys are dotted paths below the package root.
 */
public interface IComplexConfiguration
{
    /**
     * @return the value converted to the given type, or null if the key is missing.
     */
    public <T> T get(String sKey, Class<T> aType) throws Exception;

    /**
     * @return the value converted to the given type, or the default if the key is missing.
     */
    public <T> T get(String sKey, Class<T> aType, T aDefault) throws Exception;

    /**
     * @return every entry below the root in document order as "." + path + separator + value.
     */
    public List<String> getAllRecursive(String sSeparator) throws Exception;
}
