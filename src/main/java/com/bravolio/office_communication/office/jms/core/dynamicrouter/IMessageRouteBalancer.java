/*
 * Strategy contract: choose one endpoint from the rules map per call.
 */
package com.bravolio.office_communication.office.jms.core.dynamicrouter;

public interface IMessageRouteBalancer {


	public EndpointInfo getBalancedEndpoint(DynamicMessageRouterRulesMap aMap) throws Exception;
   }
