/*
 * Picks the endpoint with the lowest stick count by delegating to
 * LoadBalancerUtils.balanceFairStickiness; on ties the first one in the map's iteration order
 * wins, and an empty map yields null.
 */
package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;

public class FairStickinessRouteBalancer implements IMessageRouteBalancer {

	private static final Logger LOG = Slf4JLogger.create(FairStickinessRouteBalancer.class);

	public FairStickinessRouteBalancer() throws Exception {
		super();
		LOG.forLevel(ELogLevel.E_INFO).withMessage("LB-Mode : fair-stickiness").log();
	}


	@Override
	public EndpointInfo getBalancedEndpoint(DynamicMessageRouterRulesMap aMap) throws Exception {
		return LoadBalancerUtils.balanceFairStickiness(aMap,LOG);
	}
}
