package com.bravolio.office_communication.tools.logging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * This class can be used to provide all time used "in context" logging capabilities.
 * The "context" means the id and value entries of the "LogContext" class.
 */
public class ContextAwareLogHelp
{
    /**
     * creates a new instance of this class.
     *
     * @param aLog
     *      the target log instance, where all logs have to be forwarded to (if allowed!).
     */
    public ContextAwareLogHelp(Log aLog)
        throws Exception
    {
        // Stored as given; toLog reads it for every level check, so a null log fails there on
        // first use.
        m_aLog = aLog;
    }

//-----------------------------------------------------------------------------
    /**
     * "starts" a new logging.
     *
     * @param eLevel
     *      defines the target log level (!) of this log session.
     *
     * @return
     *      <b>this</b> instance ... to support a convenient method chaining within the log stuff.
     */
    public ContextAwareLogHelp forLevel(ELogLevel eLevel)
        throws Exception
    {
        // The level is kept on the instance and applies to every later toLog call until forLevel
        // is called again.
        m_eLogLevel = eLevel;
        return this;
    }

//-----------------------------------------------------------------------------
    /**
     * adds some new context entry to the internal state of this log object.
     * Otherwise you can <dfn>leave</dfn> such context by using the method <dfn>leaveContext()</dfn>.
     *
     * @param sContextID
     *      id of the new context information.
     *
     * @param sContextValue
     *      corresponding value.
     *
     * @return
     *      <b>this</b> instance ... to support a convenient method chaining within the log stuff.
     */
    public ContextAwareLogHelp enterContext(String sContextID   ,
                                            String sContextValue)
        throws Exception
    {
        Map<String, LogContext> aContextSet = mem_ContextSet();

        LogContext aContext = LogContext.build(sContextID, sContextValue);
        // One entry per id: entering an id that is already present replaces its value instead of
        // adding a second entry.
        aContextSet.put(sContextID, aContext);
        return this;
    }

//-----------------------------------------------------------------------------
    /**
     * remove a context information from the internal state of this log object.
     * It was entered before by using the method <dfn>enterContext()</dfn>.
     *
     * @param sContextID
     *      context id, which should be leaved.
     *
     * @return
     *      <b>this</b> instance ... to support a convenient method chaining within the log stuff.
     */
    public ContextAwareLogHelp leaveContext(String sContextID)
        throws Exception
    {
        Map<String, LogContext> aContextSet = mem_ContextSet();
        
        // Leaving an id that was never entered changes nothing.
        aContextSet.remove(sContextID);
        return this;
    }

//-----------------------------------------------------------------------------
    /**
     * creates a log string based on the enterend context information and
     * the given message.
     * That string will be ready for further logging, depending on the
     * calculated target log level. If its turned off - which disables that
     * log level on target = this method will do nothing but return an empty string!
     *
     * @param lMessages
     *      all log strings, which already exists and should be used here.
     *
     * @return
     *      the log string or an empty string.
     */
    public String toLog(String... lMessages)
        throws Exception
    {
        // forLevel must have been called first; with no level set, the check throws instead of
        // returning false.
        if ( ! impl_isLogLevelActive())
            return "";

        StringBuffer sLog = new StringBuffer(256);

        // context
        {
            // HashMap gives no iteration order, so context entries may appear in any order, not in
            // the order they were entered.
            Iterator<LogContext> aContextSet = mem_ContextSet().values().iterator();

            boolean bAddSeparator = false;
            // With no context entered, the output still starts with "context[]".
            sLog.append("context[");
            while(aContextSet.hasNext())
            {
                if (bAddSeparator)
                    sLog.append(",");
                else
                    bAddSeparator = true;
                
                LogContext aContext = aContextSet.next();
                sLog.append(aContext.getID());
                sLog.append(":");
                sLog.append(aContext.getValue());
            }
            sLog.append("]");
        }

        // messages
        {
            // Calling toLog() with no arguments passes an empty array, not null, so the space is
            // still appended, giving "context[] ".
            if (lMessages != null)
            {
                sLog.append(" ");

                boolean bAddSeparator = false;
                for (String sMessage : lMessages)
                {
                    if (bAddSeparator)
                        sLog.append(",");
                    else
                        bAddSeparator = true;

                    // Entries are joined with commas and no spaces; with context user:42,
                    // toLog("a","b") gives "context[user:42] a,b". A null element is appended as
                    // "null".
                    sLog.append(sMessage);
                }
            }
        }

        return sLog.toString();
    }

//-----------------------------------------------------------------------------
    private boolean impl_isLogLevelActive()
        throws Exception
    {
        if (m_eLogLevel == ELogLevel.E_TRACE)
            return m_aLog.isTraceEnabled();
        if (m_eLogLevel == ELogLevel.E_DEBUG)
            return m_aLog.isDebugEnabled();
        if (m_eLogLevel == ELogLevel.E_INFO)
            return m_aLog.isInfoEnabled();
        if (m_eLogLevel == ELogLevel.E_WARNING)
            return m_aLog.isWarnEnabled();
        if (m_eLogLevel == ELogLevel.E_ERROR)
            return m_aLog.isErrorEnabled();

        // Any level not matched above, including null, ends here.
        throw new UnsupportedOperationException("No support for log level '"+m_eLogLevel+"' implemented yet.");
    }

//-----------------------------------------------------------------------------
    private Map<String, LogContext> mem_ContextSet()
        throws Exception
    {
        // The map is created on first use.
        if (m_aContextSet == null)
            m_aContextSet = new HashMap<String, LogContext>();
        return m_aContextSet;
    }

//-----------------------------------------------------------------------------
    private Log m_aLog = null;

    private ELogLevel m_eLogLevel = null;

    private Map<String, LogContext> m_aContextSet = null;
}
