/*
 * Rotates through endpoints by keeping an id-to-used map in this instance and handing it to
 * LoadBalancerUtils.balanceRoundRobin, which marks each pick and clears all marks once every
 * endpoint has been used.
 */
package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;

import java.util.HashMap;
import java.util.Map;

public class RoundRobinRouteBalancer implements IMessageRouteBalancer {

	private static final Logger LOG = Slf4JLogger.create(RoundRobinRouteBalancer.class);

	public RoundRobinRouteBalancer() throws Exception {
		super();
		LOG.forLevel(ELogLevel.E_INFO).withMessage("LB-Mode : round-robin").log();
	}


	@Override
	public EndpointInfo getBalancedEndpoint(DynamicMessageRouterRulesMap aMap) throws Exception {
		return LoadBalancerUtils.balanceRoundRobin(aMap, mem_RBMap(), LOG);
	}


	/**
	 * Created on first use and then kept, so the marks survive between calls.
	 */
	private Map<String,Boolean> mem_RBMap() throws Exception {
		if(m_lRBMap == null)
			m_lRBMap = new HashMap<>();
		return m_lRBMap;
	}


	private Map<String,Boolean> m_lRBMap = null;
}
