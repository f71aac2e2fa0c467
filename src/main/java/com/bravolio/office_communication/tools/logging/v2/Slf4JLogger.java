/*
 * Adapts the logger base to an SLF4J logger obtained per owner class through create, which is the
 * only way to build an instance because the constructor is private. isActive and log both
 * translate the project's six levels to SLF4J, which has no fatal level, so fatal maps to error in
 * both. log picks the variant with or without a throwable, and both methods are synchronized on
 * the instance.
 */
package com.bravolio.office_communication.tools.logging.v2;

import com.bravolio.office_communication.tools.logging.ELogLevel;

import org.slf4j.LoggerFactory;

public class Slf4JLogger extends LoggerBase 
{
    private Slf4JLogger() {}

    public static Slf4JLogger create(Class<?> aOwner)
    {
        Slf4JLogger aLog = new Slf4JLogger();
        // The delegate is assigned only here, so each instance logs under its owner class's name
        // in the SLF4J configuration.
        aLog.m_aLog = LoggerFactory.getLogger(aOwner);
        return aLog;
    }

	@Override
	public synchronized boolean isActive(ELogLevel eLevel)
	{
    	if(eLevel == ELogLevel.E_TRACE)
    		return m_aLog.isTraceEnabled();
    	
    	if(eLevel == ELogLevel.E_DEBUG)
    		return m_aLog.isDebugEnabled();
    	
        if(eLevel == ELogLevel.E_INFO)
            return m_aLog.isInfoEnabled();
    	
    	if(eLevel == ELogLevel.E_WARNING)
            return m_aLog.isWarnEnabled();
    	
    	if(eLevel == ELogLevel.E_ERROR)
            return m_aLog.isErrorEnabled();
    	
    	// Fatal has no SLF4J counterpart, so it is active whenever error is; for example, with the
    	// threshold at WARN both E_ERROR and E_FATAL return true.
    	if(eLevel == ELogLevel.E_FATAL)
    		return m_aLog.isErrorEnabled();

    	// unknown levels are never active
    	return false;
	}
	
    @Override
    protected synchronized void log(ELogLevel eLevel, String sLog, Throwable aException)
    {
    	// A null exception selects the two-argument variant, so SLF4J receives no throwable
    	// argument.
    	if(aException == null)
    		impl_log(eLevel, sLog);
    	else
    		impl_log(eLevel, sLog, aException);
    }
    
    /**
     * An unrecognized level, including null, falls through every comparison and throws, whereas
     * isActive returns false for the same level.
     */
    private void impl_log(ELogLevel eLevel, String sLog)
    {
    	if(eLevel == ELogLevel.E_FATAL)
    		m_aLog.error(sLog);
    	
    	else
        if(eLevel == ELogLevel.E_ERROR)
            m_aLog.error(sLog);
        
        else
        if(eLevel == ELogLevel.E_WARNING)
            m_aLog.warn(sLog);
        
        else
        if(eLevel == ELogLevel.E_INFO)
            m_aLog.info(sLog);
        
        else
        if(eLevel == ELogLevel.E_DEBUG)
            m_aLog.debug(sLog);
        
	    else
	    if(eLevel == ELogLevel.E_TRACE)
	        m_aLog.trace(sLog);
	    
	    else
    
    		throw new UnsupportedOperationException("No support for log level '"+eLevel+"'.");
    }
    
    private void impl_log(ELogLevel eLevel, String sLog, Throwable aException)
    {
        if(eLevel == ELogLevel.E_FATAL)
            m_aLog.error(sLog, aException);
        
        else
        if(eLevel == ELogLevel.E_ERROR)
            m_aLog.error(sLog, aException);
        
        else
        if(eLevel == ELogLevel.E_WARNING)
            m_aLog.warn(sLog, aException);
        
        else
        if(eLevel == ELogLevel.E_INFO)
            m_aLog.info(sLog, aException);
        
        else
        if(eLevel == ELogLevel.E_DEBUG)
            m_aLog.debug(sLog, aException);
        
        else
        if(eLevel == ELogLevel.E_TRACE)
            m_aLog.trace(sLog, aException);
        
        else
        
            throw new UnsupportedOperationException("No support for log level '"+eLevel+"'.");
    }
    
    private org.slf4j.Logger m_aLog = null;
}
