package com.bravolio.office_communication.office.jms.spreadsheet.core;

import com.calralia.office_communication.office.calcengine.jni.CalcEngineNativeWrapper;
import com.bravolio.office_communication.configuration.configitems.CalcEngineConfig;
import com.bravolio.office_communication.jms.core.plain.EErrorCode;
import com.bravolio.office_communication.jms.core.plain.JMSRuntimeStats;
import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageUtils;
import com.bravolio.office_communication.office.jms.core.doc.DocumentCache;
import com.bravolio.office_communication.office.jms.core.dynamicrouter.EndpointInfo;
import com.bravolio.office_communication.office.jms.messages.CalcEngineMessageBean;
import com.bravolio.office_communication.office.jms.messages.ECalcEngineMethod;
import com.bravolio.office_communication.office.jms.messages.ECalcEngineResult;
import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.v2.LogContext;
import com.bravolio.office_communication.tools.logging.v2.LogVars;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelContextAware;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.context.Lifecycle;

/**
 * Handles calc engine requests arriving at the JMS endpoint of one worker.
 */
public class CalcEngineWorker implements Lifecycle, CamelContextAware {
    //=============================================
    private static final Logger LOG = Slf4JLogger.create(CalcEngineWorker.class);

    //=============================================
    public static final String SIMULATOR_OPERATION_PREFIX = "sop";
    /**
     * Only honoured while the simulator is on. Makes the handling thread block until the watchdog
     * halts the process.
     */
    public static final String SIMULATOR_OPERATION_4_HANGING_WORKER = SIMULATOR_OPERATION_PREFIX + ":hanging-worker";
    /**
     * Only honoured while the simulator is on. Halts the process with EXIT_CODE_4_SUICIDE.
     */
    public static final String SIMULATOR_OPERATION_4_CRASH_WORKER = SIMULATOR_OPERATION_PREFIX + ":crash-worker";

    /**
     * Passed to Runtime.halt(). POSIX keeps only the low 8 bits of an exit status, so the parent
     * process sees 255 here and 254 for EXIT_CODE_4_SUICIDE.
     */
    public static final int EXIT_CODE_4_ENDLESS_LOOP = -1;
    public static final int EXIT_CODE_4_SUICIDE = -2;

    /**
     * 15 * 1000 * 7.6 = 114000, so the default timeout is 114000 ms (114 s).
     */
    public static final int DEFAULT_REQUEST_TIMEOUT_IN_MS = (int)Math.round((15*1000*7.6));

    //=============================================
    // todo: make this readable from outside !
    public static final int LOG_FLUSH_TIME_IN_MS = 500;

    //=============================================
    /**
     * The calc engine native implementation ...
     */
    private CalcEngineNativeWrapper m_aImpl = null;

    /**
     * The camel context for message
     * transport ...
     */
    private CamelContext m_aCamelContext = null;

    /**
     * Define the its worker id ...
     */
    private String m_sUCRID = null;

    /**
     * This worker ...
     */
    private EndpointInfo m_aMe = null;

    /**
     * Its URI (camel absolute address)
     */
    private String m_sEndpointURI = null;

    /**
     * The calc engine server module ...
     */
    private CalcEngineServerRules m_aCEServerRules = null;

    /**
     * Own running state ...
     */
    private boolean m_bRunning = false;

    /**
     * The doc cache.
     */
    private DocumentCache m_aDocCache = null;

    /**
     * The timeout (in ms) after this worker kill itself
     * with a hanging message ...!
     */
    private int m_nRequestTimeout = DEFAULT_REQUEST_TIMEOUT_IN_MS;

    /**
     * holds its configuration ...
     */
    private CalcEngineConfig m_aConfig = null;

    /**
     * The shutdown hook; registered by the first start() only.
     */
    private Thread m_aShutdownHook = null;

    //=============================================
    /**
     * Init this instance. Needed by spring ...
     * 
     * @throws Exception
     */
    public CalcEngineWorker() throws Exception {
    }

    //=============================================
    /**
     * Set the camel context to be able to query the address registry
     * which contains our endpoints.
     * 
     * @param aContext
     *          points to the right camel context.
     *          It may not be <NULL>.
     */
    @Override
    public synchronized void setCamelContext(CamelContext aContext) {
        m_aCamelContext = aContext;
    }

    //---------------------------------------------
    /**
     * Return the camel context reference.
     * 
     * @return may <NULL> !
     */
    @Override
    public synchronized CamelContext getCamelContext() {
        return m_aCamelContext;
    }

    //---------------------------------------------
    /**
     * Set the UC REgistry ID for this worker ...
     * 
     * @param sUCRID
     *          it may not be empty.
     *
     * @throws Exception
     *          out of valid parameter range or the material exception.
     */
    public synchronized void setUcrid(String sUCRID) throws Exception {
        Validate.notEmpty(sUCRID, "Invalid parameter 'ucrid'.");
        m_sUCRID = sUCRID;
    }

    //---------------------------------------------
    /**
     * Return the UCRID for this doc worker ...
     * 
     * @return may <NULL> !
     * 
     * @throws Exception
     *          material exception
     */
    public synchronized String getUcrid() throws Exception {
        return m_sUCRID;
    }

    //---------------------------------------------
    /**
     * Connect this druid instance with its own jms endpoint
     * until sb else reconfigure it.
     * 
     * @param aEndpoint
     *          is absolute and unique camel endpoint
     *
     * @throws Exception
     *          out of valid parameter range or the material exception.
     */
    public synchronized void setEndpointURI(Endpoint aEndpoint) throws Exception {
        Validate.notNull(aEndpoint, "Invalid parameter 'endpoint'.");
        m_sEndpointURI = aEndpoint.getEndpointUri();
        Validate.notEmpty(m_sEndpointURI, "No URI defined for this endpoint?");
    }

    //---------------------------------------------
    /**
     * Set the server module instance, so we can call
     * registerWorker() and deregisterWorker().
     * 
     * @param aRules
     *          may <NULL> to  reset it
     * 
     * @throws Exception
     *          material exception
     */
    public synchronized void setCalcengineServerRules(CalcEngineServerRules aRules) throws Exception {
        m_aCEServerRules = aRules;
    }

    //---------------------------------------------
    /**
     * Set the optional doc cache ...
     *
     * @param aCache
     *      if <NULL> is given here caching capabilities will be disabled.
     */
    public synchronized void setDocumentCache( DocumentCache aCache ) throws Exception {
        m_aDocCache = aCache;
    }

    //---------------------------------------------
    /**
     * Set the worker timeout for a request.
     *
     * @param nTimeout
     *      must be a valid value within the range (0 .. Integer.MAX_VALUE].
     */
    public synchronized void setRequestTimeout( int nTimeout ) throws Exception {
        // Zero and negative values are rejected. The value is used as the await() limit in
        // milliseconds.
        Validate.isTrue(
                nTimeout > 0,
                "Invalid parameter 'timeout' Value [%d] out of range.",
                nTimeout );
        m_nRequestTimeout = nTimeout;
    }

    //---------------------------------------------
    @Override
    public synchronized void start() {
        // Lifecycle.start() declares no checked exceptions, so every failure is wrapped as a
        // RuntimeException.
        try {
            impl_start();
        } catch(Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    //---------------------------------------------
    @Override
    public synchronized void stop() {
        // Lifecycle.stop() declares no checked exceptions, so every failure is wrapped as a
        // RuntimeException.
        try {
            impl_stop();
        } catch(Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    //---------------------------------------------
    @Override
    public synchronized boolean isRunning() {
        return m_bRunning;
    }

    //---------------------------------------------
    /**
     * Implements handling of incoming jms messages for this
     * endpoint here.
     * Will be called via some automatically bound camel routes
     * of camel context, which may be managed from outside
     * via spring bean definition ...!
     * 
     * @param aExchange
     *          provides the channel for this message including some
     *          parsable headers and its body content (json encoded)
     * 
     * @throws Exception
     *          specify the exception, which happend during job execution
     *          and cant be handled inside this method directly.
     */
    public void handleMessage(final Exchange aExchange) throws Exception {
        // Inside the anonymous Runnable, "this" is the Runnable. The worker is kept here so the
        // job thread can lock it.
        final CalcEngineWorker aThis = this;

        // By the way: messages are handled using a new own thread!
        // Reason:
        // If we have a hanging worker we cant kill it from the outside - only from inside.
        // Means: We need a second thread at least (a detached one)
        // which check a maybe it too slow reply (which is represented here by a sync object)
        // and if no reply could be detected it has to kill the whole thread
        // and all its allocations ...
        // Means: A background thread is mandatory.
        // So - in the case we have our own internal background thread ...
        // we should use it for all handle operations matching to different clients.
        final CountDownLatch aSync = new CountDownLatch(1);

        // One new thread per message. If the job hangs, the thread outlives this call until the
        // process is halted.
        final Thread aAsyncJob = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locks on the worker, not on the Runnable. Handled messages therefore run one
                    // at a time and never overlap with the setters or with start() and stop(). The
                    // lazy creation in mem_Impl() and mem_Config() relies on this.
                    synchronized(aThis) {
                        impl_handleMessage(aExchange, aSync);
                    }
                } catch(Throwable ex) {
                    // An exception here, e.g. an unsupported method or a failing mapping in
                    // impl_handleMessage(), is logged and answered with an E_GENERAL error reply.
                    // The latch is counted down, so handleMessage() returns instead of halting
                    // the process after the request timeout.
                    LOG.forLevel(ELogLevel.E_ERROR)
                       .withError(ex)
                       .log();
                    try {
                        CalcEngineMessageBean aCEError = new CalcEngineMessageBean();
                        aCEError.setError(EErrorCode.E_GENERAL, ex.getMessage());
                        JMSMessageUtils.mapBeanToMessage(aCEError, aExchange.getOut());
                    } catch(Throwable exReply) {
                        LOG.forLevel(ELogLevel.E_ERROR)
                           .withError(exReply)
                           .log();
                    }
                    aSync.countDown();
                }
            }
        });
        aAsyncJob.start();
        // handleMessage() itself is not synchronized, so the calling thread waits here without
        // holding the worker monitor. await() returns false on timeout, while the job thread keeps
        // running until the halt below. The halt does not take the worker monitor either, which a
        // hanging job thread may still hold.
        boolean bFinished = aSync.await(m_nRequestTimeout, TimeUnit.MILLISECONDS);
        if (bFinished)
            return;

        impl_emergencyExit(
                EXIT_CODE_4_ENDLESS_LOOP,
                "Hanging worker detected !\nWorker will kill itself to force restart !");
    }

    //---------------------------------------------
    private void impl_handleMessage(Exchange aExchange, CountDownLatch aSync) throws Exception {
        final Message aRequest = aExchange.getIn();
        JMSRuntimeStats.setTimeStampForHeader(aRequest, "jms_custom_performance_statmsg_handling_started");

        LOG.inCategory("Spreadsheet", "Worker")
           .withMessage("handle-message Start")
           .forLevel(ELogLevel.E_INFO)
           .withVars(new LogVars() {
               @Override
               public void defineVars(Map<String, Object> lVars) throws Exception {
                   lVars.put("Id", m_sUCRID);
                   lVars.put("Address", m_sEndpointURI);
                   lVars.put("Method", aRequest.getHeader("ox_msg_calcengine_method"));
                   lVars.put("Doc-Handle", aRequest.getHeader("ox_msg_calcengine_doc_handle"));
               }
           })
           .forLevel(ELogLevel.E_DEBUG)
           .withVars(new LogVars() {
               @Override
               public void defineVars(Map<String, Object> lVars) throws Exception {
                   lVars.putAll(aRequest.getHeaders());
                   lVars.put("Content", aRequest.getBody());
               }
           })
           .log();

        CalcEngineMessageBean aCERequest  = (CalcEngineMessageBean)JMSMessageUtils.mapMessageToBean(aRequest);
        CalcEngineMessageBean aCEResponse = JMSMessageUtils.constructResponse4Request(aCERequest);

        ECalcEngineMethod eMethod = aCERequest.getMethod();
        switch(eMethod) {
            case E_CREATE_DOCUMENT :
                 impl_createDocument(aCERequest, aCEResponse);
                 break;

            case E_DESTROY_DOCUMENT :
                 impl_destroyDocument(aCERequest, aCEResponse);
                 break;

            case E_EXECUTE_OPERATION :
                 impl_executeOperation(aCERequest, aCEResponse);
                 break;
            // cases here must match to values defined for ECalcEngineMethod
            default :
                 // An unmatched method leaves the latch closed. See the catch in handleMessage().
                 throw new UnsupportedOperationException("No support for '"+eMethod+"' implemented yet.");
        }

        // Dont expect that our calc engine calls support
        // that ... !
        aCEResponse.setDocHandle(aCERequest.getDocHandle());
        aCEResponse.setMethod   (aCERequest.getMethod   ());

        // The reply is written to the out message of the exchange.
        final Message aResponse = aExchange.getOut();
        JMSMessageUtils.mapBeanToMessage(aCEResponse, aResponse);

        LOG.inCategory("Spreadsheet", "Worker")
           .withMessage("handle-message End")
           .forLevel(ELogLevel.E_INFO)
           .withVars(new LogVars() {
               @Override
               public void defineVars(Map<String, Object> lVars) throws Exception {
                   lVars.put("Id", m_sUCRID);
                   lVars.put("Address", m_sEndpointURI);
                   lVars.put("Method", aResponse.getHeader("ox_msg_calcengine_method"));
                   lVars.put("Doc-Handle", aResponse.getHeader("ox_msg_calcengine_doc_handle"));
                   lVars.put("Error-Code", aResponse.getHeader("ox_msg_error_code"));
               }
           })
           .forLevel(ELogLevel.E_DEBUG)
           .withVars(new LogVars() {
               @Override
               public void defineVars(Map<String, Object> lVars) throws Exception {
                   lVars.putAll(aResponse.getHeaders());
                   lVars.put("Content", aResponse.getBody());
               }
           })
           .log();

        // The response is complete before the latch releases the caller, which then sends it.
        JMSRuntimeStats.setTimeStampForHeader(aResponse, "jms_custom_performance_statmsg_handling_finished");

        // TODO implement callback support
        if (aSync != null)
            aSync.countDown();
    }

    //---------------------------------------------
    /**
     * Initialize this worker by its zone rules.
     */
    private void impl_start() throws Exception {
        // reject multiple start() calls
        if (m_bRunning)
            return;

        Validate.notEmpty (m_sUCRID       , "Miss property 'ucrid'."        );
        Validate.notEmpty (m_sEndpointURI , "Miss property 'endpointURI'."  );
        // setCalcengineServerRules() accepts null, but start() rejects it.
        Validate.notNull  (m_aCEServerRules, "Miss property 'ceServerRules'.");

        LOG.inCategory("Spreadsheet", "Worker")
           .withMessage("Start")
           .forLevel(ELogLevel.E_INFO)
           .withVars(new LogVars() {
               @Override
               public void defineVars(Map<String, Object> lVars) throws Exception {
                   lVars.put("Id", m_sUCRID);
                   lVars.put("Address", m_sEndpointURI);
               }
           })
           .log();

        // Example: ucrid "7" gives the name "calcengine-worker-7".
        String       sMe = "calcengine-worker-" + m_sUCRID;
        EndpointInfo aMe = EndpointInfo.create(sMe, m_sEndpointURI);

        // Registration happens before the worker is marked as running. If registerWorker() throws,
        // m_bRunning stays false and start() can be called again.
        m_aCEServerRules.registerWorker(aMe);
        m_aMe     = aMe;
        m_bRunning = true;

        // Handle emergency shutdown of workers
        // in case the JVM gets shut down while this worker is running
        impl_handleEmergencyShutdown();
    }

    //---------------------------------------------
    /**
     * Call it to shutdown this worker.
     * 
     * @throws Exception
     */
    private void impl_stop() throws Exception {
        if (!m_bRunning)
            return;

        LOG.inCategory("Spreadsheet", "Worker")
           .withMessage("Stop")
           .forLevel(ELogLevel.E_INFO)
           .withVars(new LogVars() {
               @Override
               public void defineVars(Map<String, Object> lVars) throws Exception {
                   lVars.put("Id", m_sUCRID);
                   lVars.put("Address", m_sEndpointURI);
               }
           })
           .log();

        // Deregisters the EndpointInfo that was registered by impl_start().
        m_aCEServerRules.deregisterWorker(m_aMe);
        m_bRunning = false;
    }

    //---------------------------------------------
    /**
     * Creates a new document for the requested handle,
     * unless the calc engine knows that handle already.
     */
    private void impl_createDocument(CalcEngineMessageBean aRequest, CalcEngineMessageBean aResponse) throws Exception {
        CalcEngineNativeWrapper aImpl = mem_Impl();

        String  sHandle = aRequest.getDocHandle();
        boolean bOK     = true;

        // A handle the calc engine already knows is reported as OK without creating anything, so
        // repeated create requests are harmless.
        if (!impl_isHandleKnown(sHandle))
            bOK = aImpl.createDocument(sHandle);

        if (!bOK)
            aResponse.setError(EErrorCode.E_GENERAL, "Calc engine method createDocument() returned FALSE.");
        else
            aResponse.setOK();
    }

    //---------------------------------------------
    /**
     * Destroys the document of the requested handle, if the calc engine
     * knows it, and removes that document from the cache.
     */
    private void impl_destroyDocument(CalcEngineMessageBean aRequest, CalcEngineMessageBean aResponse) throws Exception {
        CalcEngineNativeWrapper aImpl = mem_Impl();

        String  sHandle = aRequest.getDocHandle();
        boolean bOK     = true;

        // An unknown handle is reported as OK and its cache entry is still removed.
        if (impl_isHandleKnown(sHandle))
            bOK = aImpl.destroyDocument(sHandle);

        if (!bOK)
        {
            aResponse.setError(EErrorCode.E_GENERAL, "Calc engine method detroyDocument() returned FALSE.");
        }
        else
        {
            // Remove the document's cached operations too.
            impl_cleanCacheForDoc(sHandle);
            aResponse.setOK();
        }
    }

    //---------------------------------------------
    /**
     * Executes the operations of the request on the document
     * of the requested handle.
     */
    private void impl_executeOperation(CalcEngineMessageBean aRequest, CalcEngineMessageBean aResponse) throws Exception {
        CalcEngineNativeWrapper aImpl = mem_Impl();

        String sHandle     = aRequest.getDocHandle()     ;
        String lOperations = (String)aRequest.getBody();

        // Simulator support ...
        CalcEngineConfig aCfg = mem_Config();
        // The simulator is checked before the document is restored, so a simulator operation takes
        // effect even for an unknown handle.
        if (aCfg.isSimulatorOn())
        {
            LogContext aSimuLog = LOG
               .inCategory               ("Spreadsheet", "Simulator")
               .setVar                   ("Id"         , m_sUCRID  )
               .setVar                   ("Address"    , m_sEndpointURI  );

            aSimuLog
               .forLevel(ELogLevel.E_INFO)
               .withMessage("simulator check for operation ...")
               .log();

            if (impl_isSimulatorOp(lOperations, SIMULATOR_OPERATION_4_HANGING_WORKER))
            {
                aSimuLog
                   .forLevel(ELogLevel.E_INFO)
                   .withMessage("... simulate hanging worker")
                   .log();

                // block this thread for ever ... (but without eating CPU!)
                synchronized(this)
                {
                    // wait() releases the worker monitor that the job thread took in
                    // handleMessage(); the watchdog there halts the process after the timeout.
                    // Nothing in this class calls notify, so this thread only ends when the
                    // process is halted.
                    wait();
                }
            }
            // TODO: to make sure => crash means: this process of JVM will be killed !
            // That doesn't include that a new worker has to be started managed by our python parent !
            else
            if (impl_isSimulatorOp(lOperations, SIMULATOR_OPERATION_4_CRASH_WORKER))
            {
                aSimuLog
                   .forLevel(ELogLevel.E_INFO)
                   .withMessage("... simulate worker crash")
                   .log();

                // Halts from the job thread itself, so the watchdog in handleMessage() never
                // reaches its timeout.
                impl_emergencyExit(EXIT_CODE_4_SUICIDE, "worker crash triggered by simulator ...");
            }
        }

        // restore a dropped document
        if (!impl_isHandleKnown(sHandle))
        {
            // Restoring needs a document cache. Without one, a dropped document always ends in
            // E_UNKNOWN_HANDLE.
            boolean bRestored = impl_restoreDocument(sHandle);
            if (!bRestored)
            {
                aResponse.setError (EErrorCode.E_CUSTOM, "Calc engine method executeOperation() miss document.");
                // The E_UNKNOWN_HANDLE body lets the caller tell a lost document apart from a
                // general failure, which uses E_GENERAL without a body.
                aResponse.setBody  (ECalcEngineResult.E_UNKNOWN_HANDLE);
                return;
            }
        }

        String lResults = aImpl.executeOperation(sHandle, lOperations);
        // Null or empty results count as failure. Those operations are not cached.
        if (StringUtils.isEmpty(lResults))
        {
            aResponse.setError(EErrorCode.E_GENERAL, "Calc engine method executeOperation() returned empty results.");
            return;
        }

        // Operations are cached only after they produced results. A restore then replays only
        // operations that succeeded once, in their original order.
        impl_cacheDocument(sHandle, lOperations);
        aResponse.setBody (lResults);
        aResponse.setOK   (        );
    }

    //---------------------------------------------
    /**
     * Caches uno operation for later redo
     * by using its doc handle as identifier for this cache.
     * 
     * @param sHandle
     *          its used as identifiy for its ordered list of operations.
     * 
     * @param sOperations
     *          a json encoded string with a list of uno instructions to be executed on bridge side.
     * 
     * @throws Exception
     *          material exception
     */
    private void impl_cacheDocument(String sHandle, final String sOperations) throws Exception {
        LogContext aLog = LOG
                .inCategory   ("Spreadsheet", "Worker")
                .withMessage  ("cache-operation")
                .setVar       ("Id"       , m_sUCRID)
                .setVar       ("Address"  , m_sEndpointURI)
                .setVar       ("Doc-Handle", sHandle );

        // Without a cache, operations are not recorded, and a dropped document cannot be restored
        // later.
        if (m_aDocCache == null)
            return;

        aLog
           .forLevel (ELogLevel.E_DEBUG)
           .withVars (new LogVars() {
               @Override
               public void defineVars(Map<String, Object> lVars) throws Exception {
                   lVars.put( "Id"       , m_sUCRID       );
                   lVars.put( "Address"  , m_sEndpointURI );
                   lVars.put( "Doc-Handle", sHandle         );
               }
           })
           .forLevel (ELogLevel.E_TRACE)
           .withVars (new LogVars() {
               @Override
               public void defineVars(Map<String, Object> lVars) throws Exception {
                   lVars.put("Content", sOperations);
               }
           })
           .log() ;

        m_aDocCache.cacheDocOperation(sHandle, sOperations);
    }

    //---------------------------------------------
    /**
     * Its used in case our calc engine has dropped a document.
     * Then we can try a restore of that one by applying
     * the operations cached for it ...
     * 
     * @param sHandle
     *          its used as identifiy for its ordered list of operations.
     * 
     * @return <TRUE> if that was success. Otherwise <FALSE>.
     * 
     * @throws Exception
     *          material exception, which is not handled here directly.
     */
    private boolean impl_restoreDocument(final String sHandle) throws Exception {
        LogContext aLog = LOG
                .inCategory   ("Spreadsheet", "Worker")
                .withMessage  ("restore-document")
                .setVar       ("Id"       , m_sUCRID)
                .setVar       ("Address"  , m_sEndpointURI)
                .setVar       ("Doc-Handle", sHandle );

        try
        {
            if (m_aDocCache == null)
                return false;

            aLog.forLevel(ELogLevel.E_DEBUG).withMessage("Start").log();
            CalcEngineNativeWrapper aImpl = mem_Impl();

            aLog.forLevel(ELogLevel.E_DEBUG).withMessage("create doc new").log();
            // The document is rebuilt under the same handle before the cached operations are
            // applied.
            if (!aImpl.createDocument(sHandle))
            {
                aLog.forLevel(ELogLevel.E_ERROR).withMessage("Failed").log();
                return false;
            }

            aLog.forLevel(ELogLevel.E_DEBUG).withMessage("apply operations").log();
            // An empty cached list still yields a freshly created, empty document and a result of
            // true.
            List<String> lOperations = m_aDocCache.getCacheDocOperations(sHandle);
            // Counts operations only for the log messages, starting at 0.
            int          nOp         = 0;
            for (final String sOperation : lOperations)
            {
                aLog
                   .forLevel(ELogLevel.E_DEBUG).withMessage("apply operation " + nOp + " ...")
                   .forLevel(ELogLevel.E_TRACE).setVar("Content", sOperation)
                   .log()
                   ;
                ++nOp;

                String lResults = aImpl.executeOperation(sHandle, sOperation);
                if (StringUtils.isEmpty(lResults))
                {
                    aLog.forLevel(ELogLevel.E_ERROR).withMessage("Failed").log();
                    aLog.forLevel(ELogLevel.E_DEBUG).withMessage("destroy doc").log();
                    // Destroys the partly rebuilt document so its handle is unknown again. The
                    // next request then restarts the restore from the full cached list instead of
                    // working on a half-replayed state.
                    aImpl.destroyDocument(sHandle);
                    return false;
                }
            }

            aLog.forLevel(ELogLevel.E_DEBUG).withMessage("End").log();
            return true;
        }
        catch(Throwable ex)
        {
            aLog
                .forLevel  (ELogLevel.E_ERROR)
                .withMessage ("Failed")
                .withError   (ex)
                .log();
        }

        // Reached only after a caught Throwable. Every regular path returns inside the try block.
        // As for a failed operation above, a partly rebuilt document is destroyed.
        if (m_aImpl != null)
            m_aImpl.destroyDocument(sHandle);
        return false;
    }

    //---------------------------------------------
    /**
     * called usually by destroyDocument().
     * It try to remove it from the cache, if possible
     * by using that ones handle.
     * 
     * @param sHandle
     *          the used identifier for that cache.
     * 
     * @throws Exception
     *          material exception
     */
    private void impl_cleanCacheForDoc(String sHandle) throws Exception {
        LogContext aLog = LOG
                .inCategory   ("Spreadsheet", "Worker")
                .withMessage  ("clean-doc-cache")
                .setVar       ("Id"       , m_sUCRID)
                .setVar       ("Address"  , m_sEndpointURI)
                .setVar       ("Doc-Handle", sHandle );

        if (m_aDocCache == null)
            return;

        aLog.forLevel(ELogLevel.E_DEBUG).withMessage("clean cache for document ...").log();
        m_aDocCache.removeDocFromCache(sHandle);
    }

    //---------------------------------------------
    /**
     * Say if a document was already created and its handle is
     * registered as well known on calc engine.
     *
     * @param sHandle
     *          the handle, which must be checked
     *
     * @return <TRUE> if the given handle match to an open document
     *         <FALSE> otherwise.
     */
    private boolean impl_isHandleKnown(String sHandle) throws Exception {
        CalcEngineNativeWrapper aImpl    = mem_Impl();
        // The native handle list is queried on every call, so each create, destroy or execute
        // request asks the calc engine again.
        List<String>            lHandles = aImpl.getHandleList();
        boolean                 bIsKnown = lHandles.contains(sHandle);
        return bIsKnown;
    }

    //---------------------------------------------
    /**
     * Registers a shutdown hook, which stops this worker
     * when the JVM shuts down.
     */
    private void impl_handleEmergencyShutdown() throws Exception {
        // A worker started again after stop() keeps its first hook.
        if (m_aShutdownHook != null)
            return;

        m_aShutdownHook = new Thread(){
                    @Override
                    public void run(){
                        impl_emergencyShutdown();
                    }
                };
        Runtime.getRuntime().addShutdownHook(m_aShutdownHook);
    }

    //---------------------------------------------
    /**
     * Exit from running worker in a save manner.
     * This method could be triggered from some
     * registered shutdown hooks ...
     */
    private void impl_emergencyShutdown() {
        try
        {
            LOG
               .inCategory("Spreadsheet", "Worker" )
               .withMessage("Shutdown-Hook")
               .forLevel(ELogLevel.E_INFO)
               .withVars(new LogVars() {
                   @Override
                   public void defineVars(Map<String, Object> lVars) throws Exception {
                       lVars.put("Id"     , m_sUCRID  );
                       lVars.put("Address", m_sEndpointURI );
                   }
               })
               .log();
            // stop() is synchronized. The hook therefore waits until a message currently being
            // handled releases the worker monitor, and only then deregisters.
            stop();
        }
        catch(Throwable ex)
        {}
    }

    //---------------------------------------------
    /**
     * Call it to stop this worker implementation on a non
     * thread save manner.
     * 
     * @param nExitCode
     *          one of the EXIT_CODE_4_XXX constants
     * 
     * @param sMessage
     *          is written to log as reason for this brut force exit ...
     * 
     * @throws Exception
     *          specify any cant be handled exception.
     */
    private void impl_emergencyExit(int nExitCode, String sMessage) throws Exception {
        LOG.inCategory("Spreadsheet", "Worker")
           .withMessage(sMessage)
           .forLevel(ELogLevel.E_ERROR)
           .setVar("Id"        , m_sUCRID)
           .setVar("Address"   , m_sEndpointURI)
           .setVar("Error-Code", nExitCode)
           .log();

        // Runtime.halt() skips shutdown hooks, so the hook from impl_handleEmergencyShutdown()
        // never runs here. The worker is not deregistered from the server rules, and the process
        // ends at once even while other threads, including a hanging job thread, are still alive.
        Runtime.getRuntime().halt(nExitCode);
    }

    //---------------------------------------------
    /**
     * Say if the given operation string contains a simulator
     * operation. Such op may influence some further behaviour
     * of this handled message. E.g. to simulate a hanging worker
     * and so on ...
     * 
     * @param sAllOps
     *          the given (full json encoded string) with a list of operations.
     *          It will be searched for the given simulator command.
     * 
     * @param sSimuOp
     *          the searched simulator operation.
     *          Right now two ops are only known to simulate:
     *          - sop:hanging-worker
     *          - sop:crash-worker
     * 
     * @return true if this simulator op was found inside the given ops list.
     * 
     * @throws Exception
     *          material exception
     */
    private static boolean impl_isSimulatorOp(String sAllOps, String sSimuOp) throws Exception {
        // The simulator op must appear as a quoted JSON string. Example: for "sop:crash-worker"
        // the search text is "\"sop:crash-worker\"", matched case-insensitively. A null operation
        // string gives false.
        String  sSimuOpSearch = "\"" + sSimuOp + "\"";
        boolean bIs           = StringUtils.containsIgnoreCase(sAllOps, sSimuOpSearch);
        return  bIs;
    }

    //---------------------------------------------
    /**
     * Returns the single used member instance of native CE implementation ...
     * It is created lazily on first use.
     * 
     * @return the internal singleton instance for uno calc engine support.
     * 
     * @throws Exception
     *          material exception
     */
    private CalcEngineNativeWrapper mem_Impl() throws Exception {
        // Created on first use and reused for all documents. This is not synchronized itself and
        // relies on callers holding the worker monitor.
        if (m_aImpl == null)
            m_aImpl = new CalcEngineNativeWrapper();
        return m_aImpl;
    }

    //---------------------------------------------
    /**
     * Returns access to the used configuration of this worker instance ...
     * That one will support the simulator too.
     * 
     * @return the internal used configuration and simulator instance.
     * 
     * @throws Exception
     *          material exception.
     */
    private CalcEngineConfig mem_Config() throws Exception {
        // Fetched once through CalcEngineConfig.access() and kept for later calls.
        if (m_aConfig == null)
            m_aConfig = CalcEngineConfig.access();
        return m_aConfig;
    }
}
