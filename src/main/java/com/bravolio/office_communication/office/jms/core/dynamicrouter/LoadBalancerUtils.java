package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.v2.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LoadBalancerUtils {

	private LoadBalancerUtils() {
		// prevent instantiation ...
	}


	/**
	 * Hands out each endpoint once per round, and resets all marks when every one is used. lRBMap
	 * carries this state between calls and is mutated here.
	 */
	public static EndpointInfo balanceRoundRobin(DynamicMessageRouterRulesMap aMap, Map<String,Boolean> lRBMap, Logger LOG) throws Exception {

		// synchronize all endpoints to the round-robin map

		List<String> lEndpoints = aMap.listEndpointIDs();
		// Newly listed endpoints join unmarked. IDs that are no longer listed leave the state
		// map.
		lRBMap.keySet().retainAll(lEndpoints);
		for(String sEndpoint : lEndpoints)
			if(!lRBMap.containsKey(sEndpoint))
				lRBMap.put(sEndpoint, Boolean.FALSE);

		// select any endpoint with state map 'false'

		Iterator<Map.Entry<String,Boolean>> rRBs = lRBMap.entrySet().iterator();
		String sFallback = null;
		String sEndpoint = null;
		// Selection follows the state map's iteration order, and the fallback is the first key
		// seen.
		while(rRBs.hasNext()) {
			Map.Entry<String,Boolean> rRB = rRBs.next();
			String sEPID = rRB.getKey();
			Boolean bUsed = rRB.getValue();
			if(StringUtils.isEmpty(sFallback))
				sFallback = sEPID;
			if(!bUsed.booleanValue()) {
				sEndpoint = sEPID; break;
			}
		}

		// 1.) mark this endpoint as used (true)
		// 2.) determine the endpoint uri from storage map from the given state map

		if(!StringUtils.isEmpty(sEndpoint)) {
			lRBMap.put(sEndpoint, Boolean.TRUE);
			EndpointInfo aEP = aMap.getEndpointByID(sEndpoint);
			return aEP;
		}

		// reset all round-robin endpoint states now ...
		// in this case, all endpoints are stateful 'used'

		Iterator<String> rRBs4Reset = lRBMap.keySet().iterator();
		// Put on existing keys only replaces values, so iterating the key set while doing it does
		// not throw ConcurrentModificationException.
		while(rRBs4Reset.hasNext()) {
			String sRB4Reset = rRBs4Reset.next();
			lRBMap.put(sRB4Reset, Boolean.FALSE);
		}

		// and use a fallback one known endpoint now ...

		if(!StringUtils.isEmpty(sFallback)) {
			lRBMap.put(sFallback, Boolean.TRUE);
			EndpointInfo aEP = aMap.getEndpointByID(sFallback);
			return aEP;
		}

		// Reached only when the state map is empty.
		return null;
	}


	/**
	 * Ties on the lowest stick count go to the first entry in iteration order. An empty map gives
	 * null.
	 */
	public static EndpointInfo balanceFairStickiness(DynamicMessageRouterRulesMap aMap, Logger LOG) throws Exception {

		Map<String,Long> lEndpoints = aMap.listEndpointStickCounts();
		Iterator<Map.Entry<String,Long>> rEndpoints = lEndpoints.entrySet().iterator();
		String sEndpoint = null;
		long nMinCount = Long.MAX_VALUE;
		StringBuffer sTrace = new StringBuffer(256);

		// The trace text is built only while trace logging is active.
		if(LOG.isActive(ELogLevel.E_TRACE)) {
			sTrace.append("\n===============================================");
			sTrace.append("\nLB : ");
			sTrace.append("fair-stickiness");
			sTrace.append("\nEndpoint Statistics : ");
		}

		while(rEndpoints.hasNext()) {
			Map.Entry<String,Long> rEndpoint = rEndpoints.next();
			String sEPID = rEndpoint.getKey();
			Long nStickCount = rEndpoint.getValue();
			if(LOG.isActive(ELogLevel.E_TRACE)) {
				sTrace.append("\nep : ");
				sTrace.append(sEPID);
				sTrace.append(", stickiness=");
				sTrace.append(nStickCount);
			}
			if(StringUtils.isEmpty(sEndpoint))
				sEndpoint = sEPID;
			if(nStickCount < nMinCount) {
				nMinCount = nStickCount;
				sEndpoint = sEPID;
			}
		}

		if(LOG.isActive(ELogLevel.E_TRACE)) {
			sTrace.append("\nRouted Endpoint = '");
			sTrace.append(sEndpoint);
			sTrace.append("'\n");
			LOG.forLevel(ELogLevel.E_TRACE).withMessage(sTrace.toString()).log();
		}

		EndpointInfo aEndpoint = null;
		if(!StringUtils.isEmpty(sEndpoint))
			aEndpoint = aMap.getEndpointByID(sEndpoint);

		return aEndpoint;
	}
}
