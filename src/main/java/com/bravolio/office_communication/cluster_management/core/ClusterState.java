/*
 * Keeps a node's life cycle state plus two per-app maps, state text and start count. All of it
 * sits behind the object's monitor, so threads see consistent values. Both maps are TreeMaps, so
 * app ids come out sorted in listApps and toString.
 */
package com.bravolio.office_communication.cluster_management.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runtime state of a cluster node: its own state and per app instance a state text and a start
 * count. Thread-safe.
 */
public class ClusterState
{
    //-------------------------------------------------------------------------
    public synchronized void setClusterState(EClusterState eState)
    {
        m_eClusterState = eState;
    }

    //-------------------------------------------------------------------------
    public synchronized EClusterState getClusterState()
    {
        return m_eClusterState;
    }

    //-------------------------------------------------------------------------
    public synchronized void setAppState(String sAppId, String sState)
    {
        m_lAppStates.put(sAppId, sState);
    }

    //-------------------------------------------------------------------------
    public synchronized String getAppState(String sAppId)
    {
        return m_lAppStates.get(sAppId);
    }

    //-------------------------------------------------------------------------
    public synchronized void countAppStart(String sAppId)
    {
        // This is a reentrant call into getAppStartCount, so an app's first start goes from 0 to
        // 1.
        m_lAppStarts.put(sAppId, getAppStartCount(sAppId) + 1);
    }

    //-------------------------------------------------------------------------
    /** @return 0 for an app that was never started. */
    public synchronized int getAppStartCount(String sAppId)
    {
        Integer nCount = m_lAppStarts.get(sAppId);
        return (nCount == null) ? 0 : nCount.intValue();
    }

    //-------------------------------------------------------------------------
    /** @return a sorted copy of all known app ids. */
    public synchronized List<String> listApps()
    {
        // Only apps that have a state text are listed; an app counted with countAppStart but never
        // given setAppState is left out here and in toString. The returned list is a snapshot and
        // cannot be modified.
        return Collections.unmodifiableList(new ArrayList<String>(m_lAppStates.keySet()));
    }

    //-------------------------------------------------------------------------
    @Override
    public synchronized String toString()
    {
        StringBuilder sString = new StringBuilder(256);
        // Example output: "cluster-state=E_RUNNING, calc=running (starts=2)"; before
        // setClusterState is called, the state prints as "null".
        sString.append("cluster-state=").append(m_eClusterState);
        for (Map.Entry<String, String> aApp : m_lAppStates.entrySet())
        {
            sString.append(", ").append(aApp.getKey()).append("=").append(aApp.getValue())
                   .append(" (starts=").append(getAppStartCount(aApp.getKey())).append(")");
        }
        return sString.toString();
    }

    //-------------------------------------------------------------------------
    private EClusterState        m_eClusterState = null;
    private Map<String, String>  m_lAppStates    = new TreeMap<String, String>();
    private Map<String, Integer> m_lAppStarts    = new TreeMap<String, Integer>();
}
