/*
 * Runs one CalcEngineNativeWrapper, loaded through java.library.path, through the document
 * lifecycle. It creates two handles, lists them, and runs operations that return a JSON summary.
 * It then destroys one handle and checks that the handle is gone from the list, from destroy, and
 * from execution.
 */
package com.calralia.office_communication.office.calcengine.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The calc engine through the native stand-in (stubs/calcengine, loaded from java.library.path). */
public class CalcEngineNativeWrapperTest
{
    @Test
    public void documentsAreCreatedListedExecutedAndDestroyed() throws Exception
    {
        CalcEngineNativeWrapper aEngine = new CalcEngineNativeWrapper();

        assertTrue(aEngine.createDocument("native-a"));
        assertTrue(aEngine.createDocument("native-b"));
        assertTrue(aEngine.getHandleList().containsAll(Arrays.asList("native-a", "native-b")));

        // "operations" counts calls per handle and "length" is the operation text's length:
        // "[1,2]" gives 5, and the empty string on the second call gives 0.
        assertEquals("{\"handle\":\"native-a\",\"operations\":1,\"length\":5}", aEngine.executeOperation("native-a", "[1,2]"));
        assertEquals("{\"handle\":\"native-a\",\"operations\":2,\"length\":0}", aEngine.executeOperation("native-a", ""));

        assertTrue(aEngine.destroyDocument("native-b"));
        // Destroying a handle twice returns false the second time, and an operation on a destroyed
        // handle returns null instead of throwing.
        assertFalse(aEngine.destroyDocument("native-b"));
        assertFalse(aEngine.getHandleList().contains("native-b"));
        assertNull(aEngine.executeOperation("native-b", "[1]"));
        assertTrue(aEngine.getVersion().contains("stand-in"));
    }
}
