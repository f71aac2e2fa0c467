/*
 * Shows a Swing window that mirrors the state of a cluster manager and lets the user stop it. Call
 * setManager before show, because building the UI registers a state listener on that manager. show
 * builds the window once: it creates the controls, places them at fixed pixel positions, then
 * wires the handlers. Each state notification updates the cluster-state label, enables the Stop
 * button only while the cluster is running, and renders an HTML table of the apps. Pressing Stop
 * forwards to the manager's stop method.
 */
package com.bravolio.office_communication.cluster_management.core.impl;

import com.bravolio.office_communication.cluster_management.core.ClusterState;
import com.bravolio.office_communication.cluster_management.core.EClusterState;
import com.bravolio.office_communication.cluster_management.core.IClusterManager;
import com.bravolio.office_communication.cluster_management.core.IClusterStateNotification;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the UI to present the current state of a cluster setup (means the cluster manager).
 * 
 */
public class ClusterManagerUI
{
    //---------------------------------------------------------------------------
    public ClusterManagerUI ()
        throws Exception
    {}

    //---------------------------------------------------------------------------
    public void setManager(IClusterManager iManager)
        throws Exception
    {
        // Keep this before show; impl_registerUIHandler dereferences this field without a null
        // check.
        m_iManager = iManager;
    }
    
    //---------------------------------------------------------------------------
    public void show()
        throws Exception
    {
        // Initialisation is idempotent, so calling show again only makes the existing frame
        // visible again.
        impl_initUI ();
        m_aWINMain.setVisible(true);
    }
    
    //---------------------------------------------------------------------------
    private void impl_initUI()
        throws Exception
    {
        // The frame doubles as the "already built" flag, so handlers are never registered twice.
        if (m_aWINMain != null)
            return;
        
        impl_createUI       ();
        impl_layoutUI       ();
        impl_registerUIHandler();
    }
    
    //---------------------------------------------------------------------------
    private void impl_createUI()
        throws Exception
    {
        JFrame aWINMain  = new JFrame();
        // A null layout means no layout manager moves the controls; every control needs explicit
        // bounds from impl_layoutUI or it stays at zero size.
        aWINMain.setLayout                  (null);
        aWINMain.setDefaultCloseOperation   (JFrame.EXIT_ON_CLOSE);
        
        // a button to stop the manager
        JButton aBTStop = new JButton();
        aBTStop.setText             ("Stop");
        aBTStop.setToolTipText      ("stop the node manager and all sub processes ...");
        // Starts disabled until a notification reports E_RUNNING.
        aBTStop.setEnabled          (false);
        
        // show the current cluster state
        JLabel aLBClusterState = new JLabel();
        aLBClusterState.setText         ("Cluster State : ...");
        aLBClusterState.setToolTipText  ("show the actual state of the cluster ...");
        
        // show the application states of all apps within the cluster
        JLabel aLBAppStates = new JLabel();
        aLBAppStates.setText                ("App States :\n ...");
        aLBAppStates.setToolTipText         ("show the actual state of all apps within the cluster ...");
        // Top-left alignment keeps the multi-row HTML table anchored in the tall label area.
        aLBAppStates.setHorizontalAlignment (SwingConstants.LEFT);
        aLBAppStates.setVerticalAlignment   (SwingConstants.TOP);
        
        // register components on main frame
        aWINMain.add (aBTStop);
        aWINMain.add (aLBClusterState);
        aWINMain.add (aLBAppStates);
        
        // register components on object member :-)
        m_aWINMain        = aWINMain;
        m_aBTStop         = aBTStop;
        m_aLBClusterState = aLBClusterState;
        m_aLBAppStates    = aLBAppStates;
    }
    
    //---------------------------------------------------------------------------
    private void impl_layoutUI()
        throws Exception
    {
        final int nWidth  = 800;
        final int nHeight = 600;
        
        m_aWINMain.setSize (nWidth, nHeight);
        
        // The labels span the frame width minus 25 px on each side: 800 - 50 = 750 wide. The rows
        // start at y = 5, 60 and 115, so each control sits 5 px below the previous one (5 + 50 + 5
        // = 60).
        impl_layoutControl (m_aBTStop        , 25,   5, 200, 50);
        impl_layoutControl (m_aLBClusterState, 25,  60, nWidth - 50,  50);
        impl_layoutControl (m_aLBAppStates   , 25, 115, nWidth - 50, 400);
    }

    //---------------------------------------------------------------------------
    private void impl_layoutControl(JComponent aControl,
                                    int        nX      ,
                                    int        nY      )
        throws Exception
    {
        // Passing 0 for both sizes makes the main overload fall back to the control's preferred
        // size.
        impl_layoutControl (aControl, nX, nY, 0, 0);
    }
    
    //---------------------------------------------------------------------------
    private void impl_layoutControl(JComponent aControl,
                                    int        nX      ,
                                    int        nY      ,
                                    int        nWidth  ,
                                    int        nHeight )
        throws Exception
    {
        // Offsets are shifted by the frame insets so coordinates count from inside the border and
        // title bar. For example, a left inset of 8 puts the Stop button at x = 33.
        Insets    aMainInsets   = m_aWINMain.getInsets     ();
        Dimension aControlSize  = null;
        
        // Both sizes must be positive to be used. A zero or negative value in either one discards
        // both in favour of the preferred size.
        if (
            (nWidth > 0) &&
            (nHeight> 0)
           )
            aControlSize = new Dimension (nWidth, nHeight);
        else
            aControlSize = aControl.getPreferredSize ();
        
        aControl.setBounds (
                                aMainInsets.left + nX, 
                                aMainInsets.top  + nY, 
                                aControlSize.width   , 
                                aControlSize.height  );
    }

    //---------------------------------------------------------------------------
    private void impl_registerUIHandler()
        throws Exception
    {
        // Incoming cluster states are routed straight to impl_updateClusterState.
        m_iManager.addStateListener(new IClusterStateNotification() {
            @Override
            public void notifyState(ClusterState aState) throws Exception {
                impl_updateClusterState(aState);
            }
        });
        
        // actionPerformed cannot throw checked exceptions, so impl_stop converts failures itself.
        m_aBTStop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                impl_stop(); 
            }
        });
    }
    
    //---------------------------------------------------------------------------
    private void impl_updateClusterState(ClusterState aState)
        throws Exception
    {
        EClusterState eState = aState.getClusterState ();
        // A state without an enum value leaves the previous label text in place.
        if (eState != null)
            m_aLBClusterState.setText ("Cluster State : "+eState);
        
        // A null state falls into the else branch, so the button is disabled.
        if (eState == EClusterState.E_RUNNING)
            m_aBTStop.setEnabled (true);
        else
            m_aBTStop.setEnabled (false);
        
        impl_showAppStates (aState);
    }
    
    //---------------------------------------------------------------------------
    private void impl_showAppStates(ClusterState aState)
        throws Exception
    {
        StringBuffer sAppStates = new StringBuffer (256);
        
        Iterator<String> lApps    = aState.listApps ().iterator ();
        boolean          bAppStatesAvailable = false;
        
        // The HTML prefix makes JLabel render markup, which lets the apps appear as a table with
        // one row per app.
        sAppStates.append ("<html>App States<br/>");
        sAppStates.append ("<table border='0'>");
        
        while (lApps.hasNext ())
        {
            String sApp     = lApps.next          ();
            String sState   = aState.getAppState   (sApp);
            Integer nStartCount = aState.getAppStartCount (sApp);
            
            // Each row holds the app name, its state and its start count, for example "web |
            // RUNNING | 3". Null values are appended as the text "null".
            sAppStates.append ("<tr><td>"+sApp+"</td><td>"+sState+"</td><td>"+nStartCount+"</td></tr>");
            
            bAppStatesAvailable = true;
        }
        
        sAppStates.append ("</table>");
        sAppStates.append ("</html>");
        
        // With no apps listed, the label keeps its earlier content instead of showing an empty
        // table.
        if (bAppStatesAvailable)
            m_aLBAppStates.setText (sAppStates.toString());
    }

    //---------------------------------------------------------------------------
    private void impl_stop()
    {
        // Any Throwable from stop is rethrown wrapped in a RuntimeException, so it propagates out
        // of the button's action handler.
        try
        {
            if (m_iManager != null)
                m_iManager.stop ();
        }
        catch(Throwable ex)
            { throw new RuntimeException(ex); }
    }
    
    //---------------------------------------------------------------------------
    private IClusterManager m_iManager  = null;
    
    //---------------------------------------------------------------------------
    private JFrame  m_aWINMain          = null;
    /**
     * Written only by impl_createUI; until show has run, this and the other UI fields stay null.
     */
    private JButton m_aBTStop         = null;
    private JLabel  m_aLBClusterState = null;
    private JLabel  m_aLBAppStates    = null;
    
    //---------------------------------------------------------------------------
    private static final Logger LOG = LoggerFactory.getLogger(ClusterManagerUI.class);
}
