/*
 * Holds fixed string labels for log entries, grouped as worker kinds, components, phases and
 * generic keys. The class has only public static final String fields and a private constructor, so
 * it is never instantiated and its values are read directly as compile-time constants. Changing a
 * value changes the text of every entry that uses it.
 */
package com.bravolio.office_communication.tools.logging.v2;

public class LogConst {
    /**
     * Private so that no instance of this constant holder can be created outside the class.
     */
    private LogConst() {
        ;
    }
    
    // Worker
    public static final String SPREADSHEET = "Spreadsheet";
    public static final String JMS = "JMS";
    public static final String REALTIME = "Realtime";
    
    // Components
    public static final String SERVER = "Server";
    public static final String CLIENT = "Client";
    public static final String WORKER = "Worker";
    public static final String ROUTING = "Routing";
    public static final String CACHE = "Cache";
    public static final String ERRORHANDLER = "ErrorHandler";
    public static final String PROXY = "Proxy";
    public static final String LOG = "Log";
    
    // Phase
    public static final String START = "Start";
    public static final String WAIT = "Wait";
    public static final String STOP = "Stop";
    public static final String END = "End";
    public static final String FAILED = "Failed";
    public static final String SHUTDOWN = "Shutdown";
    public static final String SHUTDOWN_HOOK = "Shutdown-Hook";
    public static final String CONFIGURE = "Configure";
    
    // Generic
    public static final String THIS = "This";
    public static final String ID = "Id";
    public static final String FILE_ID = "File-Id";
    public static final String DOC_HANDLE = "Doc-Handle";
    public static final String METHOD = "Method";
    public static final String ROUTE = "Route";
    public static final String CONTENT = "Content";
    public static final String ADDRESS = "Address";
    public static final String ERROR_CODE = "Error-Code";
    public static final String REGISTRY = "Registry";
}
