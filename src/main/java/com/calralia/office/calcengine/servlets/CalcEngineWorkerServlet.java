package com.calralia.office.calcengine.servlets;

import com.bravolio.office_communication.office.jms.messages.ECalcEngineResult;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.office_communication.office.calcengine.jni.CalcEngineNativeWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Jersey root resource of the HTTP calc engine worker (served under /calcengine). Every answer is
 * text/plain (UTF-8):
 * <ul>
 * <li>PUT    /documents/{handle}            : create a document; E_OK, or E_ERROR when the engine refuses.</li>
 * <li>DELETE /documents/{handle}            : destroy a document; E_OK, or E_ERROR when the engine refuses.</li>
 * <li>GET    /documents                     : the handles of all documents, comma separated.</li>
 * <li>POST   /documents/{handle}/operations : execute the operation in the request body; the engine's
 *                                            result text, or status 404 with E_UNKNOWN_HANDLE.</li>
 * <li>GET    /version                       : the engine's version text.</li>
 * </ul>
 * The native engine is used through CalcEngineNativeWrapper; with SIMULATION_MODE on, a small Java
 * simulation answers instead and the native library is never loaded.
 */
@Path("/")
@Produces(CalcEngineWorkerServlet.MEDIA_TYPE)
public class CalcEngineWorkerServlet
{
    //-------------------------------------------------------------------------
    private static final Log LOG = LogFactory.getLog(CalcEngineWorkerServlet.class);

    //-------------------------------------------------------------------------
    public static final String MEDIA_TYPE = "text/plain; charset=UTF-8";

    //-------------------------------------------------------------------------
    /** must be set before the first request : the engine is bound once. */
    public static boolean SIMULATION_MODE = false;

    //-------------------------------------------------------------------------
    @PUT
    @Path("documents/{handle}")
    public ECalcEngineResult createDocument(@PathParam("handle") String sHandle)
        throws Exception
    {
        boolean bOK = impl_getEngine().createDocument(sHandle);
        return impl_toResult(bOK);
    }

    //-------------------------------------------------------------------------
    @DELETE
    @Path("documents/{handle}")
    public ECalcEngineResult destroyDocument(@PathParam("handle") String sHandle)
        throws Exception
    {
        boolean bOK = impl_getEngine().destroyDocument(sHandle);
        return impl_toResult(bOK);
    }

    //-------------------------------------------------------------------------
    @GET
    @Path("documents")
    public String listDocuments()
        throws Exception
    {
        return StringUtils.defaultString(impl_getEngine().getHandleNames());
    }

    //-------------------------------------------------------------------------
    @POST
    @Path("documents/{handle}/operations")
    public Response executeOperation(@PathParam("handle") String sHandle   ,
                                                          String sOperation)
        throws Exception
    {
        String sResult = impl_getEngine().executeOperation(sHandle, sOperation);
        if (sResult == null)
            return Response.status(Response.Status.NOT_FOUND).entity(ECalcEngineResult.E_UNKNOWN_HANDLE).build();

        return Response.ok(sResult).build();
    }

    //-------------------------------------------------------------------------
    @GET
    @Path("version")
    public String getVersion()
        throws Exception
    {
        return impl_getEngine().getVersion();
    }

    //-------------------------------------------------------------------------
    private synchronized CalcEngineNativeWrapper impl_getEngine()
        throws Exception
    {
        if (m_aEngine != null)
            return m_aEngine;

        if (SIMULATION_MODE)
        {
            LOG.info("calc engine worker runs in SIMULATION mode : no native code is called.");
            m_aEngine = new CalcEngineSimulation();
        }
        else
        {
            LOG.info("calc engine worker runs on the native calc engine.");
            m_aEngine = new CalcEngineNativeWrapper();
        }

        return m_aEngine;
    }

    //-------------------------------------------------------------------------
    private static ECalcEngineResult impl_toResult(boolean bOK)
    {
        if (bOK)
            return ECalcEngineResult.E_OK;
        return ECalcEngineResult.E_ERROR;
    }

    //-------------------------------------------------------------------------
    /**
     * Java stand-in for the native engine: overrides every method this servlet calls, so the
     * native library (JCalcDocumentWrapper) is never touched. Keeps the open documents and the
     * number of operations executed on each.
     */
    private static class CalcEngineSimulation
        extends CalcEngineNativeWrapper
    {
        //---------------------------------------------------------------------
        public CalcEngineSimulation()
            throws Exception
        {
        }

        //---------------------------------------------------------------------
        @Override
        public synchronized boolean createDocument(String sHandle)
        {
            if (StringUtils.isEmpty(sHandle) || m_lDocuments.containsKey(sHandle))
                return false;

            m_lDocuments.put(sHandle, 0);
            return true;
        }

        //---------------------------------------------------------------------
        @Override
        public synchronized boolean destroyDocument(String sHandle)
        {
            return (m_lDocuments.remove(sHandle) != null);
        }

        //---------------------------------------------------------------------
        @Override
        public synchronized String executeOperation(String sHandle   ,
                                                    String sOperation)
        {
            Integer nOperations = m_lDocuments.get(sHandle);
            if (nOperations == null)
                return null;

            nOperations = nOperations + 1;
            m_lDocuments.put(sHandle, nOperations);

            String sJsonHandle = sHandle.replace("\\", "\\\\").replace("\"", "\\\"");
            return "{\"handle\":\"" + sJsonHandle + "\",\"operations\":" + nOperations + ",\"simulated\":true}";
        }

        //---------------------------------------------------------------------
        @Override
        public synchronized String getHandleNames()
        {
            return StringUtils.join(m_lDocuments.keySet(), ",");
        }

        //---------------------------------------------------------------------
        @Override
        public String getVersion()
        {
            return "calc engine simulation (Java)";
        }

        //---------------------------------------------------------------------
        private final Map<String, Integer> m_lDocuments = new LinkedHashMap<String, Integer>();
    }

    //-------------------------------------------------------------------------
    private CalcEngineNativeWrapper m_aEngine = null;
}
