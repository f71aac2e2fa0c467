/*
 * Hosts a Spring ClassPathXmlApplicationContext built from XML config locations, for example a
 * Camel context, inside a Java application. Callers first collect config locations, placeholder
 * variables and profiles. start() then builds, refreshes and starts the Spring context, join()
 * blocks until stop() closes it, and getBean reads from it in between. The context counts as
 * running exactly while m_aSpringContext is non-null. Every public method is synchronized on the
 * instance, and that same monitor links join() with stop().
 */
package com.bravolio.office_communication.jms.core.camel;

import com.bravolio.office_communication.tools.common.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * A small wrapper for an embedded camel context.
 * Use this class to load existing spring XML of a camel context as
 * embedded component into your own Java application.
 *
 *
 */
public class EmbeddedCamelContext
{
    // ---------------------------------------------------------------
    //  Constants
    // ---------------------------------------------------------------

    /** logging support */
    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedCamelContext.class);

    // ---------------------------------------------------------------
    //  Construction
    // ---------------------------------------------------------------

    /**
     * Private; use the static member get() to create new instances.
     *
     * @throws Exception
     */
    private EmbeddedCamelContext()
        throws Exception
    {
    };

    /**
     * Creates a new context on every call; it does not work as a singleton.
     *
     * @return the new context
     * @throws Exception
     */
    public static synchronized EmbeddedCamelContext get()
        throws Exception
    {
    	// Each call constructs a new instance; nothing is cached or shared.
    	LOG.info("create new context ...");
        EmbeddedCamelContext aContext = new EmbeddedCamelContext();
    	LOG.info("... new context is : [" + aContext + "]");
       	return aContext;
    }

    // ---------------------------------------------------------------
    //  public functions
    // ---------------------------------------------------------------

    /**
     * @param lNewConfigs
     * @throws Exception
     */
    public synchronized void configure(final String... lNewConfigs)
    	throws Exception
    {
    	LOG.info("configure context : [" + lNewConfigs + "] ...");
    	// Validate.notEmpty throws NullPointerException for a null array and
    	// IllegalArgumentException for an empty one.
    	Validate.notEmpty(lNewConfigs, "Invalid argument 'configs'.");

    	// Locations are read only inside start(), so changing them after start() would have no
    	// effect.
    	if (impl_isRunning())
    	{
    		throw new RuntimeException("Method shouldnt be called. Context already running.");
    	}

    	LOG.info("... take over new config");
    	List<String> lConfigs = mem_Configs();
    	for (String sNewConfig : lNewConfigs)
    	{
    		// Duplicates are dropped while first-seen order is kept, and that order is the order
    		// handed to Spring.
    		if ( ! lConfigs.contains(sNewConfig))
    		{
    			lConfigs.add(sNewConfig);
    		}
    	}
    }

    /**
     * @param lNewVars
     * @throws Exception
     */
    public synchronized void configure(final ContextVariable... lNewVars)
    	throws Exception
    {
    	LOG.info("configure variables : [" + lNewVars + "] ...");
    	Validate.notEmpty(lNewVars, "Invalid argument 'vars'.");

    	if (impl_isRunning())
    	{
    		throw new RuntimeException("Method shouldnt be called. Context already running.");
    	}

    	LOG.info("... take over new variables");
    	Map <String, ContextVariable> lVars = mem_Vars();
    	for (ContextVariable aNewVar : lNewVars)
    	{
    		String sKey  = aNewVar.getKey();
    		// Variables are keyed by name, so a later value replaces an earlier one:
    		// configure(a=1) followed by configure(a=2) leaves 2.
    		lVars.put(sKey, aNewVar);
    	}
    }

    /**
     * @param lNewProfiles
     * @throws Exception
     */
    public synchronized void activateProfiles(final String... lNewProfiles)
    	throws Exception
    {
    	LOG.info("activate profiles : [" + lNewProfiles + "] ...");
    	Validate.notEmpty(lNewProfiles, "Invalid argument 'profiles'.");

    	// Unlike configure, this skips the running check. Profiles added while running apply only
    	// to a later start() after stop().
    	List<String> lProfiles = mem_Profiles();
    	for (String sProfile : lNewProfiles)
    	{
    		if ( ! lProfiles.contains(sProfile))
    		{
    			lProfiles.add(sProfile);
    		}
    	}
    }

    /**
     * @param bEnable
     *          false if the Spring shutdown hook must not be registered on start()
     *          (the owner then stops this context itself).
     */
    public synchronized void enableShutdownHook(boolean bEnable)
    	throws Exception
    {
    	// Defaults to true, as set on the field below.
    	m_bShutdownHookEnabled = bEnable;
    }

    /**
     * @throws Exception
     */
    public synchronized void start()
    	throws Exception
    {
    	LOG.info("start context ...");

    	if (impl_isRunning())
    	{
    		// Calling start() again while running is a no-op, so the settings of the first start
    		// stay in effect.
    		return;
    	}

    	// Reads the field directly. If configure was never called it is null, and Validate throws
    	// NullPointerException.
    	Validate.notEmpty(m_lConfigs, "Invalid configuration. Did you called configure() before?");

    	LOG.info("... prepare context");
    	String[]                  lConfigs        = CollectionUtils.listToArray(mem_Configs(), String.class);
    	Collection<ContextVariable>lVars           = mem_Vars().values();
    	// The false argument defers refresh, so post-processors and profiles can still be attached
    	// before beans are created.
    	ConfigurableApplicationContext  aContext	  = new ClassPathXmlApplicationContext(lConfigs, false);

    	if ( ! CollectionUtils.isEmpty(lVars))
    	{
	    	LOG.info("... found context variables");
	    	// This configurer replaces ${key} placeholders in the XML bean definitions with the
	    	// values collected below.
	    	PropertyPlaceholderConfigurer aConfig = new PropertyPlaceholderConfigurer ();
	    	Properties                    lProps  = new Properties                    ();
	    	LOG.info("... prepare context variable");
	    	for (ContextVariable aVar :	lVars)
	    	{
	    		LOG.info("... prepare context variable : " + aVar);
	    		String sKey	 = aVar.getKey   ();
	    		String sValue = aVar.getValue ();
	    		lProps.setProperty(sKey, sValue);
	    	}
	    	aConfig.setProperties(lProps);
	    	LOG.info("... set context variables");
	    	aContext.addBeanFactoryPostProcessor(aConfig);
    	}

    	String[] lProfiles = CollectionUtils.listToArray(mem_Profiles(), String.class);
    	// With no profiles given, the environment keeps Spring's default profile handling.
    	if (lProfiles.length > 0)
		{
			LOG.info("... define bean profiles : [" + lProfiles + "]");
			ConfigurableEnvironment aEnv = aContext.getEnvironment();
			aEnv.setActiveProfiles(lProfiles);
		}

    	// Loads the bean definitions and creates the singletons. If this throws, the field stays
    	// null, the context counts as not running, and start() can be retried.
    	aContext.refresh();

    	// Stored before aContext.start(). If that call throws, the wrapper already reports running
    	// and stop() will close the context.
    	m_aSpringContext = aContext;

    	LOG.info("... context starts now");
    	aContext.start();
    	LOG.info("... context started");

    	if (m_bShutdownHookEnabled)
    	{
    		LOG.info("... context register shutdown hook");
    		// Spring registers a JVM shutdown hook that closes the context when the JVM exits.
    		aContext.registerShutdownHook();
    	}
    	LOG.info("... context listen for shutdown now");
    }

    /**
     * @throws Exception
     */
    public synchronized void join()
    	throws Exception
    {
    	// Returns when stop() ran, at once when not running. wait() releases the instance lock, so
    	// another thread can call stop() meanwhile.
    	while (impl_isRunning())
    	{
    		// The loop re-checks after each wake-up, so a spurious wake-up cannot end join()
    		// early.
    		wait();
    	}
    }

    /**
     * @throws Exception
     */
    public synchronized void stop()
    	throws Exception
    {
    	LOG.info("stop context ...");

    	if ( ! impl_isRunning())
    	{
    		return;
    	}

    	ConfigurableApplicationContext aContext     = m_aSpringContext;
    	// Clearing the field and calling notifyAll() lets waiting join() calls see "not running".
    	// They resume only after this method releases the lock, that is, after close.
    	m_aSpringContext = null;
    	notifyAll();

    	LOG.info("... context stops now");
    	// Stops the lifecycle beans first, then close() destroys the beans and releases the
    	// context.
    	aContext.stop  ();
    	aContext.close ();
    	LOG.info("... context stopped");
    }

    /**
     * @throws Exception
     */
    public synchronized <T extends Object> T getBean(final String sID, final Class<T> aType)
    	throws Exception
    {
    	LOG.info("asked for bean : [id='" + sID + "', type='" + aType + "'] ...");
    	// When not running the field is null, so this call throws NullPointerException.
    	T aBean = m_aSpringContext.getBean(sID, aType);
    	LOG.info("... found : [bean='" + aBean + "'].");
    	return aBean;
    }

    // ---------------------------------------------------------------
    //  Member functions
    // ---------------------------------------------------------------

    /**
     * @return true if a spring context was started
     *
     * @throws Exception
     */
    private boolean impl_isRunning()
    	throws Exception
    {
    	LOG.info("check if context is running ...");
    	// Running means only that a Spring context object is stored; it is set in start() and
    	// cleared in stop().
    	boolean bRunning = (m_aSpringContext != null);
    	LOG.info("... " + (bRunning ? "is running" : "is not running"));
    	return bRunning;
    }

    private List<String> mem_Configs()
    	throws Exception
    {
    	// The collection fields are created on first access, so the configure methods and start()
    	// never see null through these accessors.
    	if (m_lConfigs == null)
    	{
    		m_lConfigs = new ArrayList<String>();
    	}
    	return m_lConfigs;
    }

    private Map<String, ContextVariable> mem_Vars()
    	throws Exception
    {
    	if (m_lVars == null)
    	{
    		m_lVars = new HashMap<String, ContextVariable>();
    	}
    	return m_lVars;
    }

    private List<String> mem_Profiles()
    	throws Exception
    {
    	if (m_lProfiles == null)
    	{
    		m_lProfiles = new ArrayList<String>();
    	}
    	return m_lProfiles;
    }

    // ---------------------------------------------------------------
    //  Member
    // ---------------------------------------------------------------

    private ConfigurableApplicationContext              m_aSpringContext = null;

    /**
     * Holds config locations in first-added order, without duplicates.
     */
    private List<String>                                m_lConfigs       = null;

    /**
     * Maps each variable key to its last configured variable.
     */
    private Map<String, ContextVariable> m_lVars          = null;

    /**
     * Holds profile names in first-added order, without duplicates.
     */
    private List<String>                                m_lProfiles      = null;

    /**
     * True makes start() register the JVM shutdown hook.
     */
    private boolean                                     m_bShutdownHookEnabled = true;
}
