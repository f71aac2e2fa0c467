/*
 * Starts logback's SimpleSocketServer on a free port with its own LoggerContext, whose root logger
 * feeds a ListAppender. It then points a LogProxyClient at that port and logs through SLF4J until
 * the event arrives. The received event must carry the message, plus the app id and ucrid as the
 * context properties "app.id" and "app.ucrid".
 */
package com.bravolio.office_communication.tools.logging;

import static org.junit.Assert.assertEquals;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.net.SimpleSocketServer;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.bravolio.office_communication.testsupport.TestEnv;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/** Events of a process reach the log proxy (logback's SimpleSocketServer) with app id and ucrid. */
public class LogProxyClientTest
{
    @Test
    public void aLoggingEventReachesTheSocketServer() throws Exception
    {
        // A separate LoggerContext for the server keeps the events it replays apart from the test
        // JVM's own logger setup.
        LoggerContext               aServerContext = new LoggerContext();
        ListAppender<ILoggingEvent> aReceived      = new ListAppender<ILoggingEvent>();
        aReceived.setContext(aServerContext);
        aReceived.start();
        aServerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).addAppender(aReceived);

        int                nPort   = TestEnv.freePort();
        SimpleSocketServer aServer = new SimpleSocketServer(aServerContext, nPort);
        aServer.start();
        try
        {
            // Waiting for the port keeps the client from starting before the server socket
            // listens.
            TestEnv.waitForPort(nPort, 10000);
            LogProxyClient aClient = LogProxyClient.create("test-app", "ucrid-1");
            aClient.setHost("127.0.0.1");
            aClient.setPort(nPort);
            aClient.start();

            // Logs again every 200 ms until the event is found or 20 s have passed, so the time
            // the client needs to connect does not matter.
            long nEnd = System.currentTimeMillis() + 20000;
            while (impl_find(aReceived) == null && System.currentTimeMillis() < nEnd)
            {
                LoggerFactory.getLogger(LogProxyClientTest.class).info("hello proxy");
                Thread.sleep(200);
            }

            ILoggingEvent aEvent = impl_find(aReceived);
            assertEquals("hello proxy", aEvent.getFormattedMessage());
            assertEquals("test-app", aEvent.getLoggerContextVO().getPropertyMap().get("app.id"));
            assertEquals("ucrid-1", aEvent.getLoggerContextVO().getPropertyMap().get("app.ucrid"));
        }
        finally
        {
            // Closing the server in finally frees the port even when an assertion fails.
            aServer.close();
        }
    }

    private static ILoggingEvent impl_find(ListAppender<ILoggingEvent> aReceived)
    {
        // ListAppender adds to its list under the appender's own lock (AppenderBase.doAppend is
        // synchronized), so locking the same object keeps the scan from overlapping a
        // server-thread append.
        synchronized (aReceived)
        {
            for (ILoggingEvent aEvent : aReceived.list)
                if ("hello proxy".equals(aEvent.getFormattedMessage()))
                    return aEvent;
        }
        return null;
    }
}
