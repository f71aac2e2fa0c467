package com.calralia.office.tools.logging;

/**
 * Log frameworks the logs of {@link LogFactory} can be bound to.
 */
public enum ELogFramework
{
    /** commons-logging as found on the class path (spring-jcl : SLF4J : logback). */
    E_STD
}
