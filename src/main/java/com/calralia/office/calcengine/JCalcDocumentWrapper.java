/*
 * Exposes a native calculation engine to Java through static JNI methods. When the class is first
 * loaded, its static block appends a fixed directory to the class loader's user library paths and
 * then loads the native library, so every native call depends on that load succeeding.
 */
package com.calralia.office.calcengine;

import java.lang.reflect.Field;
import java.util.Arrays;

public class JCalcDocumentWrapper {

    /*-
	 *  Constants
	 */

    public static final String LIBRARY_PATH = "/opt/calcengine/lib";
    public static final String LIBRARY_NAME = "calcengine-api";

    /**
     * The path patch must run before loadLibrary so the library can be found in LIBRARY_PATH.
     */
    static
    {
        // force load library
        impl_patchLDLibraryPathIfPossible();
    	System.loadLibrary(LIBRARY_NAME);
    }

    /*-
	 *  public API
	 */

    // - JNI --------------------------------------------------------------------

    public static native boolean createDocument(String sHandle);

    public static native boolean destroyDocument(String sHandle);

    public static native String executeOperation(String sHandle, String sOperation);

    public static native String getVersion();

    public static native String getAllHandles();

    public static native void setLogLevel(int nLevel);

    // - private helper ---------------------------------------------------------

    private static void impl_patchLDLibraryPathIfPossible()
    {
       try
       {
           // Reflectively reads the user library path array of ClassLoader, copies it with one
           // extra slot and stores LIBRARY_PATH in that last slot; any exception is swallowed and
           // loading falls back to the default paths.
           Field aField = ClassLoader.class.getDeclaredField("usr_paths");
           if (aField==null)
               return;

           aField.setAccessible(true);

           String[] lOldPaths           = (String[])aField.get(null);
           String[] lNewPaths           = Arrays.copyOf(lOldPaths, lOldPaths.length+1);
           lNewPaths[lNewPaths.length-1] = LIBRARY_PATH;

           aField.set(null, lNewPaths);
       }
       catch(Exception ex)
       {
       }
   }
}
