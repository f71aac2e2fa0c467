/*
 * Runs a fixed set of configured applications as managed instances on this node and keeps them
 * alive. start() builds a registry of application groups from the node configuration, with up to
 * the maximum instance count per group. It then starts instances in ascending run-level order,
 * registers a shutdown hook and launches a watchdog thread that repeatedly restarts instances
 * which were started before but have died. handleMessage takes remote-control requests for those
 * groups, and stop() halts the watchdog, stops instances in descending run-level order and
 * releases threads blocked in waitForShutdown. Every state change is written to one shared
 * ClusterState and pushed to all registered listeners.
 */
package com.bravolio.office_communication.cluster_management.core.impl;

import com.bravolio.office_communication.cluster_management.core.ClusterState;
import com.bravolio.office_communication.cluster_management.core.EClusterState;
import com.bravolio.office_communication.cluster_management.core.IClusterManager;
import com.bravolio.office_communication.cluster_management.core.IClusterStateNotification;
import com.bravolio.office_communication.cluster_management.core.impl.messages.AppControlMessage;
import com.bravolio.office_communication.cluster_management.core.impl.messages.EAppOperation;
import com.bravolio.office_communication.cluster_management.core.impl.messages.EAppState;
import com.bravolio.office_communication.configuration.configitems.cluster_management.AppDescriptor;
import com.bravolio.office_communication.configuration.configitems.cluster_management.ClusterNodeConfig;
import com.bravolio.office_communication.configuration.configitems.cluster_management.EStartMode;
import com.bravolio.office_communication.configuration.configitems.cluster_management.WatchdogDescriptor;
import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageUtils;
import com.bravolio.office_communication.tools.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterManager
    implements IClusterManager
{

    /** Constants for using 'runOrder' in starter methods. */
    private static final boolean RUNORDER_ASCENDING = false;
    /**
     * These values are passed as the bReverseOrder flag of impl_listAppsByRunLevel, so ascending
     * is false and descending is true.
     */
    private static final boolean RUNORDER_DESCENDING = true;

    /** Defines if an application really must be started or restarted. */
    private static final int FIRST_START = 1;
    /**
     * RESTART makes impl_ensureAppsAreRunning touch only instances that were started at least once
     * and are no longer running. FIRST_START takes the start-mode path, which starts auto-mode
     * instances up to the minimum count.
     */
    private static final int RESTART = 2;

    /** Used only to store all registered application instances as a name group. */
    public static class AppGroup
    {
        /** Reference to the related application configuration. */
        public AppDescriptor aAppDescriptor = null;

        /** Points to all instances of this descripted application. */
        public List<SimpleApp> lInstances = null;
    }

    /** Compares 2 groups of application by its descriptor runlevel. */
    private class AppGroupRunLevelComparator implements Comparator<AppGroup>
    {
        /**
         * Orders groups by the run level of their descriptor: lower levels come first, and equal
         * levels count as equal. Any throwable, such as a NullPointerException from a group
         * without a descriptor, is rethrown wrapped in a RuntimeException, which Collections.sort
         * passes on to its caller.
         */
        @Override
        public int compare(AppGroup aGroup1, AppGroup aGroup2)
        {
            try
            {
                AppDescriptor aDesc1       = aGroup1.aAppDescriptor;
                AppDescriptor aDesc2       = aGroup2.aAppDescriptor;
                int           nRunLevel1   = aDesc1.getRunLevel();
                int           nRunLevel2   = aDesc2.getRunLevel();

                if (nRunLevel1 > nRunLevel2)
                    return 1;

                if (nRunLevel1 == nRunLevel2)
                    return 0;

                return -1;
            }
            catch(Throwable ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger (ClusterManager.class);

    //-------------------------------------------------------------------------
    public ClusterManager ()
        throws Exception
    {
    }

    //-------------------------------------------------------------------------
    @Override
    public void start ()
        throws Exception
    {
        LOG.info ("start ...");

        // The flag makes a second start a no-op. It is set only after the apps are ensured, so a
        // start that throws leaves the manager unstarted and the cluster state at E_STARTING.
        if (m_bStarted)
        {
            LOG.info ("... already started.");
            return;
        }

        impl_updateClusterState (EClusterState.E_STARTING);

        // A start after stop() waits on a new stop latch and reuses the instances defined before.
        if (mem_StopSync ().getCount () == 0)
            m_aStopSync = null;

        // The registry is filled only once. A start after stop() reuses the same instances, ids
        // and UCRIDs instead of defining duplicates.
        if (mem_AppRegistry ().isEmpty ())
            impl_defineApps ();
        // FIRST_START starts the auto-mode instances up to each group's minimum, one group after
        // another in ascending run-level order.
        impl_ensureAppsAreRunning (ClusterManager.FIRST_START);

        m_bStarted = true;

        impl_updateClusterState (EClusterState.E_RUNNING);
        // Each successful start adds one more hook. After the first hook has run stop(), the
        // others find m_bStarted false and return early.
        impl_registerShutdownHook ();
        // The watchdog is started last, so its first restart pass sees the instances that were
        // just started.
        impl_startWatchdog ();

        LOG.info ("started.");
    }

    //-------------------------------------------------------------------------
    @Override
    public void stop ()
        throws Exception
    {
        LOG.info ("stop ...");

        if (!m_bStarted)
        {
            LOG.info ("... already stopped.");
            return;
        }

        impl_updateClusterState (EClusterState.E_STOPPING);

        // The watchdog is halted before any app is stopped, so it cannot restart instances while
        // impl_shutdown is taking them down.
        impl_stopWatchdog ();
        // Stops all running instances and then counts down the stop latch. m_bStarted is cleared
        // only afterwards, so a concurrent start() still returns early during the shutdown.
        impl_shutdown ();
        m_bStarted = false;

        impl_updateClusterState (EClusterState.E_STOPPED);

        LOG.info ("stopped.");
    }

    //-------------------------------------------------------------------------
    @Override
    public void waitForShutdown ()
        throws Exception
    {
        // The latch is created with count 1 and released once by impl_notifyStop. Calls made after
        // that return immediately, until a new start() renews the latch.
        CountDownLatch aSyncPoint = mem_StopSync ();
        aSyncPoint.await ();
    }

    //-------------------------------------------------------------------------
    @Override
    public void addStateListener (IClusterStateNotification iListener)
        throws Exception
    {
        List<IClusterStateNotification> aRegistry = mem_StateListenerRegistry ();
        aRegistry.add (iListener);

        // notify about current state.
        impl_notifyListener (iListener, mem_State ());
    }

    //-------------------------------------------------------------------------
    public synchronized void handleMessage (Exchange aExchange)
        throws Exception
    {
        // parse the remote control message.
        Message           aRequest           = aExchange.getIn ();
        // The incoming Camel message is mapped back to a bean and cast. A message that maps to
        // another bean type fails here with ClassCastException.
        AppControlMessage aAppControlRequest = (AppControlMessage)JMSMessageUtils.mapMessageToBean (aRequest);

        String       sAppId = aAppControlRequest.getAppId        ();
        EAppOperation eOp   = aAppControlRequest.getAppOperation ();

        // are we responsible for this app ?
        Map<String, AppGroup> aRegistry = mem_AppRegistry ();

        // The request's app id is looked up among the groups defined on this node. An id this node
        // does not manage is logged and then ignored by the return below.
        AppGroup aAppGroup = aRegistry.get (sAppId);

        LOG.info (
                  new StringBuilder ("... handle remote control request")
                  .append (LogUtils.formatContextVariables (
                          new String[] { "appid", "operation" },
                          new Object [] { sAppId, eOp }
                          ))
                  .toString ()
                  );

        if (aAppGroup == null)
            return;

        AppDescriptor aAppConfig = aAppGroup.aAppDescriptor;

        // Is there any running instance ?
        List<SimpleApp> lInstances  = aAppGroup.lInstances;
        List<SimpleApp> lRunning    = new ArrayList<SimpleApp> ();
        List<SimpleApp> lNotRunning = new ArrayList<SimpleApp> ();
        // Splits the group's instances by isRunning, in list order. E_START uses both lists to
        // count the running instances and to choose the ones to start.
        impl_filterRunningInstances (lInstances, lRunning, lNotRunning);

        // E_START and E_NOTIFY_STATE are handled. Every other operation throws
        // UnsupportedOperationException back to the caller.
        if (eOp == EAppOperation.E_START)
            impl_startAppMinimum (aAppConfig, lRunning, lNotRunning);

        else if (eOp == EAppOperation.E_NOTIFY_STATE)
            impl_notifyAppState (lInstances, aAppControlRequest.getUCRID (), aAppControlRequest.getAppState ());

        else
            throw new UnsupportedOperationException ("no support for '"+eOp+"' implemented yet");
    }

    //-------------------------------------------------------------------------
    private void impl_startAppMinimum (AppDescriptor   aApp,
                                       List<SimpleApp> lRunning,
                                       List<SimpleApp> lNotRunning)
        throws Exception
    {
        // Starts only enough stopped instances to reach the minimum, capped by how many are
        // stopped. For example, with minimum 3, 1 running and 1 stopped, nMissing is 2 and is
        // capped to 1, so one instance is started. With 3 or more running, nothing is started.
        int nMin       = aApp.getMinInstances ();
        int nRunning   = lRunning.size ();
        int nMissing   = nMin - nRunning;
        int nReserve   = lNotRunning.size ();

        if (nRunning >= nMin)
            return;

        if (nMissing > nReserve)
            nMissing = nReserve;

        for (int i=0; i<nMissing; ++i)
        {
            SimpleApp aInstance = lNotRunning.get (i);
            impl_startApp (aInstance);
        }
    }

    //-------------------------------------------------------------------------
    private void impl_notifyAppState (List<SimpleApp> lInstances,
                                      String          sUCRID    ,
                                      EAppState       eState    )
        throws Exception
    {
        // The instance with that ucrid shows the reported state; unknown ucrids are ignored.
        for (SimpleApp aInstance : lInstances)
        {
            // The reported state text gets the instance's pid appended. The start count is not
            // changed, because this is only a status report.
            if (StringUtils.equals (aInstance.getUCRID (), sUCRID))
                impl_updateAppState (aInstance.getInstanceId (), eState+" [pid="+aInstance.getPid ()+"]", false);
        }
    }

    //-------------------------------------------------------------------------
    private void impl_filterRunningInstances (List<SimpleApp> lAll       ,
                                              List<SimpleApp> lRunning   ,
                                              List<SimpleApp> lNotRunning)
        throws Exception
    {
        for (SimpleApp aInst : lAll)
        {
            if (aInst.isRunning ())
                lRunning.add (aInst);
            else
                lNotRunning.add (aInst);
        }
    }

    //-------------------------------------------------------------------------
    private void impl_defineApps ()
        throws Exception
    {
        LOG.info ("define apps ...");

        ClusterNodeConfig aConfig = mem_Config ();

        Set<AppDescriptor>    lAppConfigs  = aConfig.accessAppConfig ();
        Map<String, AppGroup> aAppRegistry = mem_AppRegistry ();

        for (AppDescriptor aAppConfig : lAppConfigs)
        {
            String         sAppId           = aAppConfig.getId             ();
            // One instance is defined for each slot up to the maximum. How many of them actually
            // start is decided later by the minimum and the start mode.
            int            nInstances       = aAppConfig.getMaxInstances   ();
            AppGroup       aAppGroup        = aAppRegistry.get (sAppId);
            boolean        bIsJolokiaEnabled = aAppConfig.isJolokiaEnabled  ();
            int            nJolokiaPortMin  = aAppConfig.getJolokiaPortRangeMin ();
            int            nJolokiaPortMax  = aAppConfig.getJolokiaPortRangeMax ();
            // The port counter restarts at the range minimum for each app, and only instances of
            // that app advance it.
            int            nJolokiaPort     = nJolokiaPortMin;

            if (aAppGroup == null)
            {
                aAppGroup             = new AppGroup ();
                aAppGroup.aAppDescriptor = aAppConfig;
                aAppGroup.lInstances  = new ArrayList<SimpleApp> ();
                aAppRegistry.put (sAppId, aAppGroup);
            }

            for (int i=0; i<nInstances; ++i)
            {
                // Instance ids are the app id plus the slot index: app "a" with two instances
                // gives "a-inst-0" and "a-inst-1". The start counts in ClusterState are keyed by
                // these ids.
                String sInstId = sAppId+"-inst-"+i;
                // A fresh random UUID for each instance. E_NOTIFY_STATE requests name the instance
                // by this value.
                String sUCRID  = impl_newUCRID ();

                LOG.info (
                          new StringBuilder ("... define app")
                          .append (LogUtils.formatContextVariables (
                                  new String [] {"appid", "instance", "ucrid" },
                                  new Object [] {sAppId, i, sUCRID}
                                  ))
                          .toString ()
                          );

                SimpleApp aApp = new SimpleApp ();
                aApp.setUCRID        (sUCRID);
                aApp.setInstanceId   (sInstId);
                aApp.setDescriptor   (aAppConfig);

                // a) do we need a unique jolokia port ?
                if (bIsJolokiaEnabled)
                {
                    LOG.info (
                              new StringBuilder ("... enable jolokia")
                              .append (LogUtils.formatContextVariables (
                                      new String [] {"appid", "instance", "ucrid", "jolokia-port"},
                                      new Object [] {sAppId, i, sUCRID, nJolokiaPort}
                                      ))
                              .toString ()
                              );

                    // With range 8000..8001 and three instances, the instances get 8000 and 8001,
                    // and the third fails here with IllegalArgumentException. That aborts
                    // impl_defineApps and start(), while the groups and instances defined so far
                    // stay in the registry.
                    Validate.isTrue (
                                     nJolokiaPort <= nJolokiaPortMax,
                                     new StringBuilder ("Jolokia port out of range. Did you configured port range of app '")
                                     .append (sAppId)
                                     .append ("' right ?\nport-range-min=")
                                     .append (nJolokiaPortMin)
                                     .append (", port-range-max=")
                                     .append (nJolokiaPortMax)
                                     .append (", port=")
                                     .append (nJolokiaPort)
                                     .toString ()
                                     );

                    aApp.setJolokiaPort (nJolokiaPort);

                    nJolokiaPort++;
                }

                // The instance is added even if it is not jolokia-enabled. Every instance is first
                // announced as ready, so listeners see it before any start.
                aAppGroup.lInstances.add (aApp);

                // update cluster state
                impl_updateAppState (sInstId, "ready for start ...", false);
            }
        }

        LOG.info ("apps defined.");
    }

    //-------------------------------------------------------------------------
    /**
     * @param nStartMode
     *          to define if a simple startup or a restart of an app must be done.
     *          Because we run this method at non real startup of the daemon its
     *          behaviour must be different !
     *
     * @throws Exception
     */
    private synchronized void impl_ensureAppsAreRunning (int nStartMode)
        throws Exception
    {
        LOG.info ("ensure apps are running ...");

        // Lower run levels start first, so a group can rely on groups with a smaller run level
        // already being up.
        List<AppGroup> lInOrder = impl_listAppsByRunLevel (RUNORDER_ASCENDING);
        Iterator<AppGroup> rGroups = lInOrder.iterator ();
        while (rGroups.hasNext ())
        {
            try
            {
                AppGroup       aGroup      = rGroups.next ();
                AppDescriptor     aDesc       = aGroup.aAppDescriptor;
                List<SimpleApp>  lInstances  = aGroup.lInstances;
                // Read on each pass because RESTART mode decides on the start count stored there
                // for each instance id.
                ClusterState  aState      = mem_State ();
                int            nMin         = aDesc.getMinInstances ();
                // 1-based position of the instance in its group, including running instances. It
                // is compared with the minimum in auto mode.
                int            nInst        = 0;

                for (SimpleApp aInstance : lInstances)
                {
                    ++nInst;
                    String sId = aInstance.getInstanceId ();

                    LOG.info ("... is app running ?");
                    if (aInstance.isRunning ())
                    {
                        LOG.info (
                                  new StringBuilder ("... app already running")
                                  .append (LogUtils.formatContextVariables (
                                          new String [] {"id", "run-level", "start-mode", "start-count"},
                                          new Object [] {sId, aDesc.getRunLevel (), aDesc.getStartMode (), aInstance.getStartCount ()}
                                          ))
                                  .toString ()
                                  );
                        continue;
                    }

                    if (nStartMode == ClusterManager.RESTART)
                    {
                        // Instances that were never successfully started have count 0 and are left
                        // alone, so the watchdog only revives instances that once ran.
                        int nStartCount = aState.getAppStartCount (sId);

                        // App was not running on startup of the daemon itself ?
                        // Ignore it ...
                        if (nStartCount < 1)
                            continue;

                        // App was running but died ? Try restart it.
                        // Remark: No need to look for its instance count.
                        // That was done before - and live instances wouldn't be shutdown.
                        LOG.info ("... kill app");
                        // The instance is stopped before it is started again, so that it is
                        // cleaned up and its state passes through stopping/stopped.
                        impl_stopApp (aInstance);

                        LOG.info ("... restart app");
                        impl_startApp (aInstance);
                    }

                    else
                    {
                        LOG.info ("... is app start mode = auto ?");
                        if (aDesc.getStartMode () == EStartMode.E_AUTO)
                        {
                            // Only the first nMin positions are started. With minimum 2 and four
                            // defined instances, positions 1 and 2 start and positions 3 and 4 are
                            // skipped, even if an earlier position is already running.
                            if (nInst > nMin)
                            {
                                LOG.info ("... min amount of instances already started ! No further instances will be started.");
                                continue;
                            }

                            impl_startApp (aInstance);
                        }
                        else
                        {
                            LOG.info (
                                      new StringBuilder ("... app wont be started automatically - it's not configured so")
                                      .append (LogUtils.formatContextVariables (
                                              new String [] {"id", "run-level", "start-mode"},
                                              new Object [] {sId, aDesc.getRunLevel (), aDesc.getStartMode ()}
                                              ))
                                      .toString ()
                                      );
                        }
                    }
                }
            }
            // An error on one application group will not influence the others.
            // On the other side our watchdog wont be dead if something is wrong here.
            catch (Throwable ex)
                { LOG.error (ex.getMessage (), ex); }
        }

        LOG.info ("apps are running.");
    }

    //-------------------------------------------------------------------------
    private void impl_startApp (SimpleApp aApp)
        throws Exception
    {
        String        sId   = aApp.getInstanceId ();
        AppDescriptor aDesc = aApp.getDescriptor ();

        LOG.info (
               new StringBuilder ("... start app")
               .append (LogUtils.formatContextVariables (
                   new String []           {"id", "run-level", "start-mode", "start-count" },
                   new Object []           {sId , aDesc.getRunLevel (), aDesc.getStartMode (), aApp.getStartCount ()}
                   ))
               .toString ()
               );

        // The state is set before the start, so that a failing start leaves "starting ..." visible
        // to listeners.
        impl_updateAppState (sId, "starting ...", false);

        aApp.start ();

        // Only here is bCountStart true, so the start count grows only after aApp.start returned
        // without throwing. RESTART mode depends on that count.
        impl_updateAppState (sId, "started [pid="+aApp.getPid ()+"]", true );

        // Try to establish the jmx binding of the underlying application.
        // And if its an jmx enabled one.
        if (aDesc.isJmxEnabled ())
            impl_establishJmxBinding (aApp);

        LOG.info ("... OK");
    }

    //-------------------------------------------------------------------------
    private void impl_stopApp (SimpleApp aApp)
        throws Exception
    {
        String        sId   = aApp.getInstanceId ();
        AppDescriptor aDesc = aApp.getDescriptor ();

        LOG.info (
               new StringBuilder ("... stop app")
               .append (LogUtils.formatContextVariables (
                   new String [] {"id", "run-level"},
                   new Object [] {sId, aDesc.getRunLevel ()}
                   ))
               .toString ()
               );

        // Used only on the RESTART path, for an instance that reports not running, before that
        // instance is started again.
        impl_updateAppState (sId, "stopping [pid="+aApp.getPid ()+"] ...", false);

        aApp.stop ();

        impl_updateAppState (sId, "stopped", false);

        LOG.info ("... OK");
    }

    //-------------------------------------------------------------------------
    private void impl_stopApps ()
        throws Exception
    {
        LOG.info ("stop apps ...");

        // Higher run levels stop first, the reverse of the start order, so a group goes down
        // before the groups with lower run levels.
        List<AppGroup> lInOrder = impl_listAppsByRunLevel (RUNORDER_DESCENDING);

        Iterator<AppGroup> rGroups = lInOrder.iterator ();
        while (rGroups.hasNext ())
        {
            try
            {
                AppGroup      aGroup     = rGroups.next ();
                List<SimpleApp> lInstances = aGroup.lInstances;

                for (SimpleApp aInstance : lInstances)
                {
                    String sId = aInstance.getInstanceId ();

                    if (!aInstance.isRunning ())
                    {
                        LOG.info ("... app '"+sId+"' is already stopped");
                        continue;
                    }

                    LOG.info ("... stop app '"+sId+"'");

                    // The inner catch skips the "stopped" update for that instance, so its state
                    // stays "stopping ..." while the loop continues with the next instance.
                    impl_updateAppState (sId, "stopping ...", false);

                    // A failed stop must not leave the other instances of the group running.
                    try
                        { aInstance.stop (); }
                    catch (Throwable ex)
                        { ex.printStackTrace (); continue; }

                    impl_updateAppState (sId, "stopped", false);

                    LOG.info ("... OK");
                }
            }
            catch (Throwable ex)
                { ex.printStackTrace (); }
        }

        LOG.info ("apps stopped.");
    }

    //-------------------------------------------------------------------------
    /**
     * Hook for establishing the jmx binding of the underlying application.
     * Currently does nothing.
     *
     * @param aApp
     *
     * @throws Exception
     */
    private void impl_establishJmxBinding (SimpleApp aApp)
        throws Exception
    {
    }

    //-------------------------------------------------------------------------
    private List<AppGroup> impl_listAppsByRunLevel (boolean bReverseOrder)
        throws Exception
    {
        // The groups are copied into a new list, so sorting never reorders the registry. Groups
        // with equal run level keep the HashMap's iteration order, which is not defined.
        List<AppGroup> lOrderedApps = new ArrayList<AppGroup> (mem_AppRegistry ().values ());

        // Compare those returned apps by its run level increasingly.
        Comparator<AppGroup> aComparator = new AppGroupRunLevelComparator ();
        if (bReverseOrder)
            aComparator = Collections.reverseOrder (aComparator);

        Collections.sort (lOrderedApps, aComparator);

        return lOrderedApps;
    }

    //-------------------------------------------------------------------------
    private void impl_registerShutdownHook ()
        throws Exception
    {
        /*
          Remarks:
          Possible shutdown procedures:
                  kill -SIGTERM $PID
                  kill -SIGINT  $PID
                  CTRL+C
        */
        LOG.info ("register shutdown hook ...");

        final ClusterManager aNodeContext = this;
        // The JVM runs this thread on normal exit or on termination signals. Errors from stop()
        // are only logged, because a shutdown hook has no caller to report them to.
        Runtime.getRuntime ().addShutdownHook (
            new Thread ()
            {
                @Override
                public void run ()
                {
                    try
                        { aNodeContext.stop (); }
                    catch (Throwable ex)
                        { LOG.error (ex.getMessage (), ex); }
                }
            }
        );
    }

    //-------------------------------------------------------------------------
    private void impl_startWatchdog ()
        throws Exception
    {
        // At most one watchdog runs. A second start() while one is still set does not create
        // another.
        if (m_aWatchDog != null)
            return;

        WatchdogDescriptor aConfig         = mem_Config ().accessWatchdogConfig ();
        // The poll time is read once per watchdog start, so a changed configuration applies only
        // after stop and start.
        final int       nPollTimeInMS   = aConfig.getPollTimeInMS ();

        LOG.trace ("watchdog : start ...");

        m_aWatchDog = new Thread (
            new Runnable ()
            {
                @Override
                public void run ()
                {
                    try
                    {
                        // Each pass does a RESTART check and then waits the configured poll time.
                        // The loop ends when an exception escapes or impl_stopWatchdog cleared the
                        // field.
                        while (m_aWatchDog == Thread.currentThread ())
                        {
                            LOG.trace ("watchdog : ensure apps are running ...");
                            // This call and handleMessage are synchronized on the manager, so a
                            // watchdog pass and a remote request never work on the instances at
                            // the same time.
                            impl_ensureAppsAreRunning (ClusterManager.RESTART);

                            LOG.trace ("watchdog : sleep ["+nPollTimeInMS+"] ...");

                            // Waits on the Runnable's own monitor. Nothing in this class notifies
                            // it, so every wait runs for the full poll time or until interrupted.
                            synchronized (this)
                            {
                                wait (nPollTimeInMS);
                            }

                            LOG.trace ("watchdog : wake up ...");
                        }
                    }
                    catch (InterruptedException ex)
                        {}
                    catch (Throwable ex)
                        { LOG.error ("watchdog : died - reason was :\n"+ex.getMessage (), ex); }
                }
            }
        );
        m_aWatchDog.start ();
    }

    //-------------------------------------------------------------------------
    private void impl_stopWatchdog ()
        throws Exception
    {
        if (m_aWatchDog == null)
            return;

        try
        {
            Thread aWatchDog = m_aWatchDog;
            // The field is cleared before stopping, so a later start can create a new watchdog and
            // a repeated stop returns early. The watchdog ends its current pass before stop goes on.
            m_aWatchDog = null;
            aWatchDog.interrupt ();
            // join waits until the watchdog has left its loop, including a RESTART pass it is in
            // the middle of, which keeps it from restarting apps after stop goes on. Any error,
            // such as an InterruptedException during join, is swallowed so stop still proceeds.
            aWatchDog.join ();
        }
        catch (Throwable ex)
            {}
    }

    //-------------------------------------------------------------------------
    private void impl_shutdown ()
        throws Exception
    {
        LOG.info ("shutdown triggered ...");

        impl_stopApps  ();
        impl_notifyStop ();

        LOG.info ("... shutdown finished.");
    }

    //-------------------------------------------------------------------------
    private void impl_notifyStop ()
        throws Exception
    {
        CountDownLatch aSyncPoint = mem_StopSync ();
        // Releases every thread blocked in waitForShutdown. The latch stays at zero until start()
        // replaces it.
        aSyncPoint.countDown ();
    }

    //-------------------------------------------------------------------------
    private void impl_updateClusterState (EClusterState eState)
        throws Exception
    {
        ClusterState aState = mem_State ();
        aState.setClusterState (eState);
        // Listeners get the shared ClusterState object itself after each change, not a copy made
        // here.
        impl_notifyListener (aState);
    }

    //-------------------------------------------------------------------------
    private void impl_updateAppState (String sAppId    ,
                                      String sState    ,
                                      boolean bCountStart)
        throws Exception
    {
        ClusterState aState = mem_State ();
        aState.setAppState (sAppId, sState);

        // Only impl_startApp passes true. This keeps the count equal to the number of successful
        // starts of that instance id.
        if (bCountStart)
            aState.countAppStart (sAppId);

        impl_notifyListener (aState);
    }

    //-------------------------------------------------------------------------
    private void impl_notifyListener (ClusterState aState)
        throws Exception
    {
        List<IClusterStateNotification> aRegistry = mem_StateListenerRegistry ();
        // The CopyOnWriteArrayList lets this loop run while addStateListener adds a listener from
        // another thread. The new listener is simply not seen in the current pass.
        for (IClusterStateNotification iListener : aRegistry)
        {
            impl_notifyListener (iListener, aState);
        }
    }

    //-------------------------------------------------------------------------
    private void impl_notifyListener (IClusterStateNotification iListener,
                                      ClusterState              aState    )
    {
        try
        {
            LOG.trace ("notify listener ["+iListener+"] about state : ["+aState+"]...");
            // Any throwable from a listener is dropped, so one failing listener neither stops the
            // others from being notified nor breaks the state change that triggered it.
            iListener.notifyState (aState);
        }
        catch (Throwable ex)
            {}
    }

    //-------------------------------------------------------------------------
    private String impl_newUCRID ()
        throws Exception
    {
        String sUCRID = UUID.randomUUID ().toString ();
        return sUCRID;
    }

    //-------------------------------------------------------------------------
    private CountDownLatch mem_StopSync ()
        throws Exception
    {
        // The mem_* accessors create their member on first use and return the same object
        // afterwards (start() drops a released stop latch).
        if (m_aStopSync == null)
        {
            m_aStopSync = new CountDownLatch (1);
        }
        return m_aStopSync;
    }

    //-------------------------------------------------------------------------
    private ClusterNodeConfig mem_Config ()
        throws Exception
    {
        if (m_aConfig == null)
        {
            // The node configuration is fetched once through ClusterNodeConfig.access and reused
            // for both the app definitions and the watchdog settings.
            m_aConfig = ClusterNodeConfig.access ();
        }
        return m_aConfig;
    }

    //-------------------------------------------------------------------------
    private Map<String, AppGroup> mem_AppRegistry ()
        throws Exception
    {
        if (m_aAppRegistry == null)
        {
            m_aAppRegistry = new HashMap<String, AppGroup> ();
        }
        return m_aAppRegistry;
    }

    //-------------------------------------------------------------------------
    private List<IClusterStateNotification> mem_StateListenerRegistry ()
        throws Exception
    {
        if (m_aStateListenerRegistry == null)
        {
            m_aStateListenerRegistry = new CopyOnWriteArrayList<IClusterStateNotification> ();
        }
        return m_aStateListenerRegistry;
    }

    //-------------------------------------------------------------------------
    private ClusterState mem_State ()
        throws Exception
    {
        if (m_aState == null)
        {
            m_aState = new ClusterState ();
        }
        return m_aState;
    }

    //-------------------------------------------------------------------------
    /** Synchronization of the main thread with the final shutdown of this daemon.
     *  Will be released by all shutdown handlers of this daemon. */
    private CountDownLatch m_aStopSync = null;

    /** status of this daemon */
    private boolean m_bStarted = false;

    /** cfg of this daemon */
    private ClusterNodeConfig m_aConfig = null;

    /** stores all defined application instances. */
    private Map<String, AppGroup> m_aAppRegistry = null;

    /** listener for any cluster state notifications. */
    private List<IClusterStateNotification> m_aStateListenerRegistry = null;

    /** internal runtime state */
    private ClusterState m_aState = null;

    /** The watchdog for auto restarts of automatic configured apps. */
    private volatile Thread m_aWatchDog = null;
}
