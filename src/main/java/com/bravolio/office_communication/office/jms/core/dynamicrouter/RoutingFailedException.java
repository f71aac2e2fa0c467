/*
 * Checked exception that route throws when no endpoint is found and no failure endpoint is set.
 */
package com.bravolio.office_communication.office.jms.core.dynamicrouter;

public class RoutingFailedException extends Exception {

	private static final long serialVersionUID = 1L;


	public RoutingFailedException() {
		super();
	}


	public RoutingFailedException(String sMessage) {
		super(sMessage);
	}


	public RoutingFailedException(String sMessage, Throwable aReason) {
		super(sMessage,aReason);
	}
}
