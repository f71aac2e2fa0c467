/*
 * Reads cluster node settings from the "/cluster" configuration package, which is fetched through
 * ConfigAccess on first use and cached in the instance. The key constants are built by
 * concatenation, so each key is its parent key plus a suffix. For example, the app id key resolves
 * to ".node.apps.app.id". accessWatchdogConfig reads a single int. accessAppConfig walks the flat
 * recursive "key=value" listing in order and turns it into app descriptors.
 */
package com.bravolio.office_communication.configuration.configitems.cluster_management;

import com.bravolio.office_communication.configuration.ConfigAccess;
import com.bravolio.office_communication.tools.config.IComplexConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ClusterNodeConfig {

	// ------------------------------------------
	//	static Content
	// ------------------------------------------
	
	public static final String CONFIG_PACKAGE = "/cluster";

	// ------------------------------------------
	//	nodes
	// ------------------------------------------
	
	public static final String CFGKEY_NODE_ROOT = ".node";

	/**
	 * Resolves to ".node.watchdog", so the poll-time key becomes ".node.watchdog.poll-time".
	 */
	public static final String CFGKEY_WATCHDOG_ROOT = CFGKEY_NODE_ROOT + ".watchdog";

	public static final String CFGKEY_WATCHDOG_POLLTIME = CFGKEY_WATCHDOG_ROOT + ".poll-time";
	
	// ------------------------------------------
	//	apps
	// ------------------------------------------

	public static final String CFGKEY_APPS_ROOT = CFGKEY_NODE_ROOT + ".apps";

	/**
	 * Resolves to ".node.apps.app". accessAppConfig uses it twice: as the prefix filter that every
	 * app key must pass, and, on an exact match, as the marker that starts a new descriptor.
	 */
	public static final String CFGKEY_APP_ROOT = CFGKEY_APPS_ROOT + ".app";

	public static final String CFGKEY_APP_ID = CFGKEY_APP_ROOT + ".id";

	public static final String CFGKEY_APP_MININST = CFGKEY_APP_ROOT + ".min-instances";

	public static final String CFGKEY_APP_MAXINST = CFGKEY_APP_ROOT + ".max-instances";

	public static final String CFGKEY_APP_RUNLEVEL = CFGKEY_APP_ROOT + ".run-level";

	public static final String CFGKEY_APP_STARTMODE = CFGKEY_APP_ROOT + ".start-mode";

	public static final String CFGKEY_APP_CLUSTERENV_AWARE = CFGKEY_APP_ROOT + ".cluster-env-aware";

	// ------------------------------------------
	//	executable
	// ------------------------------------------

	public static final String CFGKEY_EXE_ROOT = CFGKEY_APP_ROOT + ".executable";

	public static final String CFGKEY_EXE_TYPE = CFGKEY_EXE_ROOT + ".type";

	public static final String CFGKEY_EXE_BIN = CFGKEY_EXE_ROOT + ".exe";

	public static final String CFGKEY_ARGS_ROOT = CFGKEY_EXE_ROOT + ".arguments";

	/**
	 * The argument key may occur several times per app; each occurrence is appended, in listing
	 * order, to that app's arguments.
	 */
	public static final String CFGKEY_ARG = CFGKEY_ARGS_ROOT + ".argument";

	// ------------------------------------------
	//	management
	// ------------------------------------------

	public static final String CFGKEY_MANAGEMENT_ROOT = CFGKEY_APP_ROOT + ".management";

	public static final String CFGKEY_JOLOKIA_ROOT = CFGKEY_MANAGEMENT_ROOT + ".jolokia";

	/**
	 * The suffix holds two levels at once, giving
	 * ".node.apps.app.management.jolokia.port-range.port-min".
	 */
	public static final String CFGKEY_JOLOKIA_PORTRANGE_MIN = CFGKEY_JOLOKIA_ROOT + ".port-range.port-min";

	public static final String CFGKEY_JOLOKIA_PORTRANGE_MAX = CFGKEY_JOLOKIA_ROOT + ".port-range.port-max";
	
	public static final String CFGKEY_JMX_ROOT = CFGKEY_MANAGEMENT_ROOT + ".jmx";
	
	public static final String CFGKEY_JMX_PORT = CFGKEY_JMX_ROOT + ".port";

	// ------------------------------------------
	//	construction
	// ------------------------------------------

	public static ClusterNodeConfig access()
		throws Exception
	{
		// Each call returns a fresh instance with its own lazily loaded configuration, so
		// instances share no state.
		ClusterNodeConfig aConfig = new ClusterNodeConfig();
		return aConfig;
	}

	// ------------------------------------------
	//	public
	// ------------------------------------------
	
	public WatchdogDescriptor accessWatchdogConfig()
		throws Exception
	{
        // TODO lock
		WatchdogDescriptor aWatchdog = new WatchdogDescriptor();
		IComplexConfiguration iConfig = mem_Config();

		// Conversion of the stored value to int is left to IComplexConfiguration.get.
		aWatchdog.setPollTimeInS(iConfig.get(CFGKEY_WATCHDOG_POLLTIME, int.class));
		
		return aWatchdog;
	}

	/**
	 * Reads all app entries of the cluster configuration.
	 * Every app root key starts a new descriptor; the keys following it fill that descriptor.
	 * 
	 * @return the set of configured apps
	 */
	public Set<AppDescriptor> accessAppConfig()
		throws Exception
	{
			// TODO lock
		Set<AppDescriptor>   lApps   = new HashSet<AppDescriptor>();
		IComplexConfiguration iConfig = mem_Config();

		final String SEPARATOR = "=" ;
		// Each entry has the form key=value, and entries are processed strictly in list order,
		// because a child key belongs to the most recent root key seen.
		List<String> lAll = iConfig.getAllRecursive(SEPARATOR);
		AppDescriptor aApp = null;
		for (String sCfgNode : lAll)
		{
			// This prefix test is case-sensitive, while the key comparisons below ignore case.
			if ( ! StringUtils.startsWith(sCfgNode, CFGKEY_APP_ROOT))
			{
				continue;
			}
			
			// The split is at the first "=", so a value may contain "=" itself: "….argument=-Da=b"
			// gives the value "-Da=b". An entry without "=" yields the whole text as key and an
			// empty value.
			String sKey   = StringUtils.substringBefore(sCfgNode, SEPARATOR);
			String sValue = StringUtils.substringAfter (sCfgNode, SEPARATOR);
			
			// A child key listed before the first root key would reach aApp while it is still
			// null. Each root therefore has to come ahead of its children in the listing.
			if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_APP_ROOT))
			{
				aApp = new AppDescriptor();
				lApps.add(aApp);
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_APP_ID))
			{
				aApp.setId(sValue);
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_APP_MININST))
			{
				// parseInt throws NumberFormatException on an empty or non-numeric value, which
				// aborts the whole read.
				aApp.setMinInstances(Integer.parseInt(sValue));
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_APP_MAXINST))
			{
				aApp.setMaxInstances(Integer.parseInt(sValue));
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_APP_RUNLEVEL))
			{
				aApp.setRunLevel(Integer.parseInt(sValue));
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_APP_STARTMODE))
			{
				aApp.setStartMode(sValue);
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_APP_CLUSTERENV_AWARE))
			{
				// Any value other than "true", in any case, yields false.
				aApp.setClusterEnvAware(Boolean.parseBoolean(sValue));
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_EXE_TYPE))
			{
				aApp.setType(sValue);
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_EXE_BIN))
			{
				aApp.setExecutable(sValue);
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_ARG))
			{
				aApp.addArgument(sValue);
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_JOLOKIA_PORTRANGE_MIN))
			{
				aApp.setJolokiaPortRangeMin(Integer.parseInt(sValue));
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_JOLOKIA_PORTRANGE_MAX))
			{
				aApp.setJolokiaPortRangeMax(Integer.parseInt(sValue));
			}
			else if (StringUtils.equalsIgnoreCase(sKey, CFGKEY_JMX_PORT))
			{
				// Keys under the app root that match none of the branches are skipped without
				// effect.
				aApp.setJmxPort(Integer.parseInt(sValue));
			}
		}
		
		return lApps;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// TODO lock
		StringBuffer sString = new StringBuffer(256);
		// Starts with Object's class@hash text and then lists every configuration entry.
		sString.append(super.toString());
		// Any failure is swallowed so toString never throws; the text then ends wherever appending
		// stopped.
		try
		{
			sString.append(" [");
			List<String> lAll = mem_Config().getAllRecursive("=");
			for (String sItem : lAll)
			{
				sString.append(sItem);
				sString.append(", ");
			}
			sString.append("]");
		}
		catch(Throwable ex)
		{}
		return sString.toString();
	}

	// ------------------------------------------
	//	intern
	// ------------------------------------------
	
	private IComplexConfiguration mem_Config()
		throws Exception
	{
		// The first call loads the configuration, and later calls on this instance reuse it.
		if (m_iConfig == null)
		{
			// TODO may be its a good idea to create a specialized IComplexConfiguration implementation
			// which support handling for such CFG keys and frees the client from know and use the right CFG keys ?
			m_iConfig = ConfigAccess.accessConfig(CONFIG_PACKAGE);
		}
		return m_iConfig;
	}
	
	// ------------------------------------------
	//	intern
	// ------------------------------------------

	private IComplexConfiguration m_iConfig = null;
}
