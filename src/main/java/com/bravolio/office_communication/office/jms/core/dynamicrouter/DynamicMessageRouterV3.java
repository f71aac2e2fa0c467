/*
 * Resolves a document handle to a queue name by asking a rule base for an endpoint and cutting the
 * queue part out of that endpoint's URI. create builds a ready router whose rule base keeps its
 * rules map in Hazelcast-backed persistence and balances in round-robin mode. route calls the
 * preRoute, routingFailed and postRoute hooks around the lookup so subclasses can act at each
 * step; here those hooks get null for the exchange and headers. The rule base and failure endpoint
 * sit in AtomicReference fields that the setters replace and the mem_ accessors read.
 */
package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import com.bravolio.office_communication.configuration.configitems.CacheServerConfig;
import com.bravolio.office_communication.configuration.configitems.ELoadBalancerMode;
import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;
import com.bravolio.office_communication.tools.persistence.ISimplePersistenceTransacted;
import com.bravolio.office_communication.tools.persistence.SimplePersistenceFactory;
import com.bravolio.office_communication.tools.persistence.impl.HazelcastPersistence;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class DynamicMessageRouterV3 {

	public DynamicMessageRouterV3() throws Exception {
	}


	/**
	 * Synchronized on the class, so concurrent callers build routers one at a time; each call
	 * reads CacheServerConfig again and returns a new router with its own rules map.
	 */
	public synchronized static DynamicMessageRouterV3 create() throws Exception {

		DynamicMessageRouterV3 aRouter = null;

		CacheServerConfig aCacheCfg = CacheServerConfig.access();
		String sStoreType = aCacheCfg.getStoreType();

		// Five key/value pairs fill ten slots, and a store type adds a sixth pair; the size must
		// match the pairs written below or trailing slots stay null.
		int nConfigItems = 10;
		if(!StringUtils.isEmpty(sStoreType))
			nConfigItems = 12;

		// persistence

		String[] lPersistCfg = new String[nConfigItems];

		int nCfgItem = 0;
		lPersistCfg[nCfgItem++] = "persistence.scope";
		lPersistCfg[nCfgItem++] = "ce-server-context";
		lPersistCfg[nCfgItem++] = "server.host";
		lPersistCfg[nCfgItem++] = aCacheCfg.getHost();
		lPersistCfg[nCfgItem++] = "server.port";
		lPersistCfg[nCfgItem++] = aCacheCfg.getPortAsString();
		lPersistCfg[nCfgItem++] = "server.id";
		lPersistCfg[nCfgItem++] = aCacheCfg.getId();
		lPersistCfg[nCfgItem++] = "server.password";
		lPersistCfg[nCfgItem++] = aCacheCfg.getPassword();
		if(!StringUtils.isEmpty(sStoreType)) {
			lPersistCfg[nCfgItem++] = "store.type";
			lPersistCfg[nCfgItem++] = sStoreType;
		}

		ISimplePersistenceTransacted iPersist = SimplePersistenceFactory.get(HazelcastPersistence.class.getName(),lPersistCfg);
		DynamicMessageRouterRulesMap aMap = new DynamicMessageRouterRulesMap();
		DynamicMessageRouterRules aRules = new DynamicMessageRouterRules();
		aRouter = new DynamicMessageRouterV3();

		// The map is bound to persistence before the rule base gets it; no failure endpoint is set
		// here, so a failed lookup throws.
		aMap.bindToPersistenceLayer(iPersist);
		aRules.setId("office-jms-spreadsheet-test-rule-base");
		aRules.setRulesMap(aMap);
		aRules.setLoadBalancerMode(ELoadBalancerMode.STR_ROUND_ROBIN);
		aRouter.setRuleBase(aRules);

		return aRouter;
	}


	public String route(String sDocHandle) throws Exception {

		preRoute(null,null);

		DynamicMessageRouterRules aRuleBase = mem_RuleBase();
		String sFailureEndpoint = mem_FailureEndpoint();
		EndpointInfo aEndpointInfo = aRuleBase.routeToEndpoint(sDocHandle);
		String sEndpointURI = null;

		// The failure endpoint is returned exactly as set, without the queue translation that
		// successful results get; only when it is null or empty does the call throw.
		if(aEndpointInfo == null) {
			routingFailed(null,null);
			if(!StringUtils.isEmpty(sFailureEndpoint))
				return sFailureEndpoint;
			// The rule dump is only built when trace logging is on.
			if(LOG.isActive(ELogLevel.E_TRACE))
				LOG.forLevel(ELogLevel.E_TRACE).withMessage(aRuleBase.dumpRules()).log();
			throw new RoutingFailedException("routing of message failed ...");
		}

		// Example: "jms:queue:docs?concurrent=2" becomes "docs"; a URI lacking "queue:" or a later
		// "?" yields null, which then goes to postRoute and is returned.
		sEndpointURI = aEndpointInfo.getURI();

		// translate the endpoint back from worker scope to own scope ...
		sEndpointURI = impl_translateEndpointFromWorkerToOwnScope(sEndpointURI);
		postRoute(null,null,sEndpointURI,false);

		return sEndpointURI;
	}


	protected void preRoute(Exchange aExchange, Map<String, Object> lHeader) throws Exception {
		// nop
		// override
	}


	protected void routingFailed(Exchange aExchange, Map<String, Object> lHeader) throws Exception {
		// nop
		// override
	}


	protected void postRoute(Exchange aExchange, Map<String, Object> lHeader, String sEndpointURI, boolean bNewEndpointOnDemand) throws Exception {
		// nop
		// override
	}


	/**
	 * Null is rejected by Validate; each call installs a new reference object rather than setting
	 * the value of the old one.
	 */
	public synchronized void setRuleBase(DynamicMessageRouterRules aRuleBase) throws Exception {
		Validate.notNull(aRuleBase,"Invalid argument 'ruleBase'.");
		m_aRuleBase = new AtomicReference<>(aRuleBase);
	}


	/**
	 * Null or empty turns the fallback off, so route throws when the rule base finds no endpoint.
	 */
	public synchronized void setEndpoint4FailedRoutings(String sEndpoint) throws Exception {
		m_sFailureEndpoint = new AtomicReference<>(sEndpoint);
	}


	/**
	 * Takes the text after the first "queue:" up to the next "?".
	 */
	private static String impl_translateEndpointFromWorkerToOwnScope(String sEndpointURIWorker) throws Exception {
		String sQueue = StringUtils.substringBetween(sEndpointURIWorker,"queue:","?");
		return sQueue;
	}


	/**
	 * Yields null until setRuleBase has been called.
	 */
	protected DynamicMessageRouterRules mem_RuleBase() throws Exception {
		if(m_aRuleBase == null) {
			synchronized(this) {
				if(m_aRuleBase == null)
					m_aRuleBase = new AtomicReference<>(null);
			}
		}
		return m_aRuleBase.get();
	}


	/**
	 * Yields null until a failure endpoint has been set.
	 */
	protected String mem_FailureEndpoint() throws Exception {
		if(m_sFailureEndpoint == null) {
			synchronized(this) {
				if(m_sFailureEndpoint == null)
					m_sFailureEndpoint = new AtomicReference<>(null);
			}
		}
		return m_sFailureEndpoint.get();
	}

	private static final Logger LOG = Slf4JLogger.create(DynamicMessageRouterV3.class);

	protected AtomicReference<DynamicMessageRouterRules> m_aRuleBase = null;

	private AtomicReference<String> m_sFailureEndpoint = null;
}
