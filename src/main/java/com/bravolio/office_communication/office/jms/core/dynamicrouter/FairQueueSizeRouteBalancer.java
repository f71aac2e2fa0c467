package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;

import java.util.List;

/**
 * Picks the endpoint with the smallest queue size. A rotating one-message bonus breaks ties
 * between equally loaded endpoints.
 */
public class FairQueueSizeRouteBalancer implements IMessageRouteBalancer {

	private static final Logger LOG = Slf4JLogger.create(FairQueueSizeRouteBalancer.class);

	public FairQueueSizeRouteBalancer() throws Exception {
		super();
		LOG.forLevel(ELogLevel.E_INFO).withMessage("LB-Mode : fair-queue-size").log();
	}


	@Override
	public EndpointInfo getBalancedEndpoint(DynamicMessageRouterRulesMap aMap) throws Exception {

		EndpointInfo aEndpoint4RoundRobin = null;
		EndpointInfo aEndpoint4QueueSize = null;
		EndpointInfo aEndpoint4Fallback = null;
		List<EndpointInfo> lEndpoints = aMap.listEndpoints();
		int nEndpointCount = lEndpoints.size();
		int nEndpoint = 0;
		long nMinQueueSize = Long.MAX_VALUE;

		// The rotating index advances on every call and wraps to 0. It is per-instance state
		// without synchronization.
		if(m_nActEndpoint >= nEndpointCount - 1)
			m_nActEndpoint = 0;
		else
			m_nActEndpoint += 1;

		// prefer the rotating endpoint by counting its queue size one lower
		for(EndpointInfo aCheck : lEndpoints) {
			if(aEndpoint4Fallback == null)
				aEndpoint4Fallback = aCheck;
			long nQueueSize = aCheck.getQueueSize();
			// With sizes [3, 3, 5] and index 1, the effective sizes are [3, 2, 5], so the second
			// endpoint wins the tie.
			if(nEndpoint == m_nActEndpoint) {
				aEndpoint4RoundRobin = aCheck;
				nQueueSize -= 1;
			}
			// Strict less-than, so among equal effective sizes the earliest in list order wins. An
			// empty list returns null.
			if(nQueueSize < nMinQueueSize) {
				nMinQueueSize = nQueueSize;
				aEndpoint4QueueSize = aCheck;
			}
			nEndpoint++;
		}

		// choose the endpoint with the lowest queue size ...
		if(aEndpoint4QueueSize != null)
			return aEndpoint4QueueSize;

		// otherwise use a rotating endpoint ...
		if(aEndpoint4RoundRobin != null)
			return aEndpoint4RoundRobin;

		// and finally, if nothing is left, use the first known (!) endpoint ...
		return aEndpoint4Fallback;
	}


	private int m_nActEndpoint = 0;
}
