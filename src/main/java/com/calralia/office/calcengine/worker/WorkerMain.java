/*
 * Runs the calc engine worker as a standalone process. It sets up logging, parses the command
 * line, and starts an embedded Jetty server that hands every request under /calcengine to a Jersey
 * container holding one CalcEngineWorkerServlet. The calling thread blocks until the server stops.
 * Failures are mapped to distinct exit codes, so a launcher can tell a busy port from a bad
 * command line or any other error.
 */
package com.calralia.office.calcengine.worker;

import com.calralia.office.calcengine.client.impl.CalcEngineHttpEntityReader;
import com.calralia.office.calcengine.client.impl.CalcEngineHttpEntityWriter;
import com.calralia.office.calcengine.servlets.CalcEngineWorkerServlet;
import com.calralia.office.tools.logging.ELogFramework;
import com.calralia.office.tools.logging.LogFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WorkerMain
{
    private static final Log LOG = LogFactory.getLog(WorkerMain.class);

    //-------------------------------------------------------------------------
    public static void main(String[] lArgs)
    {
        // establish our favorite logging mode
        LogFactory.establishLog4JStdOutMode();
        LogFactory.establishJDKLog2Log4JMode();
        // Logging is configured before the Jetty bridge is registered and before anything is
        // logged, so the startup messages already go through the chosen framework.
        LogFactory.switchLogFramework(ELogFramework.E_STD);

        // redirect logging from jetty to common logging of this project
        JettyToApacheLoggingBridge.register();

        LOG.info("worker main ...");

        try
        {
            WorkerMain aWorker = new WorkerMain();
            // This returns only after the server has stopped, because impl_startFromCode ends in
            // Server.join.
            aWorker.impl_start(lArgs);

            LOG.info("worker finished normal ...");
        }
        catch(BindException exBind)
        {
            LOG.error("port already used ...", exBind);
            // Here we need a specific exit code ...
            System.exit(EXIT_PORT_IN_USE);
        }
        catch(Throwable ex)
        {
            LOG.error("worker finished unexpected ...", ex);
            System.exit(EXIT_GENERAL_ERROR);
        }

        // This is reached only when impl_start returned normally; every caught failure has already
        // exited with its own code.
        System.exit(EXIT_OK);
    }

    //-------------------------------------------------------------------------
    private void impl_start(String[] lArgs) throws Exception
    {
        WorkerCommandLine aCmdLine = new WorkerCommandLine();
        aCmdLine.parse(lArgs);

        // Check command line parameters.
        // If help is requested or a required argument is missing ...
        if (aCmdLine.needsHelp())
        {
            aCmdLine.printHelp();
            // The process exits here with EXIT_INVALID_CMDLINE instead of returning, so no server
            // is started.
            System.exit(EXIT_INVALID_CMDLINE);
        }

        String  sInterface      = aCmdLine.getInterface();
        int     nPort           = aCmdLine.getPort();
        // The static simulation flag is set below, before impl_startFromCode constructs the
        // servlet. It is only set when the option is given; otherwise its existing value stays.
        boolean bDoSimulation   = aCmdLine.isSimulationOn();

        // StringUtils.isEmpty covers both a null and an empty value, and the fallback binds to all
        // IPv4 interfaces.
        if (StringUtils.isEmpty(sInterface))
            sInterface = DEFAULT_INTERFACE;

        // setup simulation mode (if requested)
        if (bDoSimulation)
            CalcEngineWorkerServlet.SIMULATION_MODE = true;

        // and start worker mode ...
        impl_startFromCode(sInterface, nPort);
    }

    //-------------------------------------------------------------------------
    private void impl_startFromCode(String sInterface, int nPort) throws Exception
    {
        LOG.info("worker will listen on interface='"+sInterface+"', port="+nPort+" ...");
        Server             aServer    = new Server(new InetSocketAddress(sInterface, nPort));
        ServletContextHandler aHandler   = new ServletContextHandler();

        CalcEngineWorkerServlet aServlet   = new CalcEngineWorkerServlet();
        Application             aApp       = new DefaultResourceConfig();

        LOG.info("configure marshalling environment ...");
        Set<Class<?>> lClasses = aApp.getClasses();
        // Jersey instantiates the classes listed here itself, unlike the singleton added below,
        // which is used as the given instance.
        lClasses.add(CalcEngineHttpEntityWriter.class);
        lClasses.add(CalcEngineHttpEntityReader.class);

        LOG.info("worker register servlets ...");
        // Because the servlet is added as a singleton, Jersey serves all requests with this one
        // instance instead of creating its own.
        aApp.getSingletons().add(aServlet);
        ServletContainer aServletContainer = new ServletContainer (aApp);

        aHandler.setContextPath("/calcengine");
        aHandler.addServlet(new ServletHolder(aServletContainer), "/*");
        aServer.setHandler(aHandler);

        LOG.info("worker starts ...");
        try
        {
            aServer.start();
        }
        catch (IOException exIO)
        {
            // Jetty 9.4 wraps the BindException into "Failed to bind to ..." : unwrap it for main().
            if (exIO.getCause() instanceof BindException)
                throw (BindException) exIO.getCause();
            // Any other IOException is rethrown unchanged and ends in EXIT_GENERAL_ERROR.
            throw exIO;
        }
        LOG.info("worker started successfully ...");
        // This blocks the calling thread until the server stops, which keeps main from reaching
        // System.exit(EXIT_OK) while the worker is serving.
        aServer.join();
    }

    //-------------------------------------------------------------------------
    /** success. */
    public static final int EXIT_OK = 0;

    /** common(!) error code for every not expected case. */
    public static final int EXIT_GENERAL_ERROR = -1;

    /** command line use invalid. */
    public static final int EXIT_INVALID_CMDLINE = -2;

    /** can't bind to the specified port. */
    public static final int EXIT_PORT_IN_USE = -3;

    /** default interface where the worker should bind the listening port. */
    public static final String DEFAULT_INTERFACE = "0.0.0.0";
}
