/*
 * Two static helpers, one copying a list into an array of a given element type and one testing a
 * collection for emptiness with null accepted.
 */
package com.bravolio.office_communication.tools.common;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;

/**
 * Small collection helpers.
 */
public class CollectionUtils
{
    //-------------------------------------------------------------------------
    private CollectionUtils()
    {}

    //-------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public static <T> T[] listToArray(List<T> lList, Class<T> aType)
        throws Exception
    {
        // The array is created with the exact size and the runtime element type, so toArray fills
        // it in place; e.g. three strings with String.class give a String[3].
        T[] lArray = (T[]) Array.newInstance(aType, lList.size());
        return lList.toArray(lArray);
    }

    //-------------------------------------------------------------------------
    public static boolean isEmpty(Collection<?> lCollection)
        throws Exception
    {
        // null counts as empty, so callers need no separate null check.
        return (lCollection == null) || lCollection.isEmpty();
    }
}
