/*
 * Implements the Logger entry points by creating a root LogContext bound to this logger and
 * applying the first call to it. Subclasses supply only the level check and the actual write
 * through log.
 */
package com.bravolio.office_communication.tools.logging.v2;

import com.bravolio.office_communication.tools.logging.ELogLevel;

public abstract class LoggerBase implements Logger {
    
    @Override
    public LogContext withMessage(String sMessage) {
    	LogContext aRootContext = LogContext.create(this);
		aRootContext.withMessage(sMessage);
    	return aRootContext;
    }
    
    @Override
    public LogContext inCategory(String... lCategories) {
    	LogContext aRootContext = LogContext.create(this);
		aRootContext.inCategory(lCategories);
    	return aRootContext;
    }

 	@Override
	public LogContext forLevel(ELogLevel eLevel) {
		LogContext aRootContext = LogContext.create(this);
		// Unlike the other two entry points, this returns whatever forLevel on the root context
		// yields rather than the root context itself.
		LogContext aLevelContext = aRootContext.forLevel(eLevel);
		return aLevelContext;
	}

	public abstract boolean isActive(ELogLevel eLevel);
	protected abstract void log(ELogLevel eLevel, String sLog, Throwable aException);
}
