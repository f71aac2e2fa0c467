/*
 * Keeps the routing rules in three key/value subsets of this persisted bean: header value to
 * endpoint ID under "header", endpoint ID to EndpointInfo under "endpoint", and endpoint ID to a
 * Long stick count under "stick_counts". Routing lookups chain two of these: a header value gives
 * an endpoint ID, and that ID gives the EndpointInfo. Each subset is fetched from the bean on
 * first use and cached in a field for the life of the instance. All public methods are
 * synchronized on the instance, and every writer calls flush on each subset it changed before
 * returning.
 */
package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;
import com.bravolio.office_communication.tools.persistence.ISimplePersistenceTransacted;
import com.bravolio.office_communication.tools.persistence.SimplePersistenceBeanBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/***************************************************************************//**
 * 
 * This class is part of the reference jms implementation for the microservice
 * framework v2. We provide a first impl. of an dynamic camel based JMS
 * request broker. This class represents the rule base. It handles all routing
 * rules.
 * 
 * Its based on an persitence layer - e.g. a JavaBeanDB.
 * 
 *******************************************************************************/
public class DynamicMessageRouterRulesMap extends SimplePersistenceBeanBase
{
    //**********************************************************************
    public DynamicMessageRouterRulesMap()
        throws Exception
    {
        ;
    }

    //**********************************************************************
    public static DynamicMessageRouterRulesMap create(ISimplePersistenceTransacted iPersistenceLayer)
        throws Exception
    {
        // The subsets used by every other method come from this bean through getSubset, so the map
        // is bound to the given layer before it is handed out.
        DynamicMessageRouterRulesMap aMap = new DynamicMessageRouterRulesMap();
        aMap.bindToPersistenceLayer(iPersistenceLayer);
        return aMap;
    }

    //**********************************************************************
    public synchronized Set<String> listHeaderValues()
        throws Exception
    {
        // Copies the header keys into a fresh HashSet, so duplicates collapse, iteration order is
        // not kept, and the caller owns the set.
        Set<String>                 lHeader     = new HashSet<String>();
        SimplePersistenceBeanBase aHeaderMap = mem_HeaderValue2EndpointMap();
        lHeader.addAll(aHeaderMap.list());
        return lHeader;
    }

    //**********************************************************************
    public synchronized List<EndpointInfo> listEndpoints()
        throws Exception
    {
        List<EndpointInfo>          lEndpoints  = new ArrayList<EndpointInfo>();
        SimplePersistenceBeanBase aEndpointMap  = mem_EndpointMap();
        List<String>                lEndpointIDs= aEndpointMap.list();
        // IDs whose stored value is null are skipped, as are endpoints equal (by
        // EndpointInfo.equals) to one already collected; the contains check makes this quadratic
        // in the number of endpoints.
        for (String sEndpointID : lEndpointIDs)
        {
            EndpointInfo aEndpoint = aEndpointMap.get(sEndpointID);
            if (
                (aEndpoint == null) ||
                (lEndpoints.contains(aEndpoint))
               )
            {
                continue;
            }

            lEndpoints.add(aEndpoint);
        }
        return lEndpoints;
    }

    //**********************************************************************
    public synchronized List<String> listEndpointIDs()
        throws Exception
    {
        SimplePersistenceBeanBase aEndpointMap  = mem_EndpointMap();
        List<String>                lEndpointIDs= aEndpointMap.list();
        return lEndpointIDs;
    }

    //**********************************************************************
    public synchronized boolean containsHeaderValue(String sHeaderValue)
        throws Exception
    {
        // A null or empty header value answers false without touching storage.
        if (StringUtils.isEmpty(sHeaderValue))
            return false;

        // Builds the full header set on every call, so the cost grows with the number of mapped
        // headers.
        Set<String> lHeaderValues = listHeaderValues();
        boolean     bContains     = lHeaderValues.contains(sHeaderValue);
        return bContains;
    }

    //**********************************************************************
    public synchronized EndpointInfo getEndpoint4HeaderValue(String sHeaderValue)
        throws Exception
    {
        // A null or empty header value yields null without any lookup.
        if (StringUtils.isEmpty(sHeaderValue))
            return null;

        SimplePersistenceBeanBase aHeader2EndpointMap = mem_HeaderValue2EndpointMap();
        SimplePersistenceBeanBase aEndpointMap        = mem_EndpointMap();

        // If the header has no mapping, sEndpointID is null and is passed on to the endpoint
        // lookup as is.
        String       sEndpointID = aHeader2EndpointMap.get(sHeaderValue);
        EndpointInfo aEndpoint   = aEndpointMap.get(sEndpointID);
        return aEndpoint;
    }

    //**********************************************************************
    public synchronized void registerEndpoint(EndpointInfo aEndpoint)
        throws Exception
    {
        // getId is called before updateEndpoint runs its notNull check, so a null endpoint fails
        // here with a NullPointerException instead of the validation message.
        String sEndpointId = aEndpoint.getId();
        LOG.forLevel(ELogLevel.E_INFO).withMessage("register endpoint '"+sEndpointId+"' ...").log();
        updateEndpoint(aEndpoint);

        SimplePersistenceBeanBase aStickMap  = mem_EPStickCounts();
        Long                        nStickCount = aStickMap.get(sEndpointId);
        // A count is only created when none exists, so registering an endpoint again replaces its
        // EndpointInfo but keeps its current stick count; a new endpoint starts at 0.
        if (nStickCount == null)
        {
            LOG.forLevel(ELogLevel.E_INFO).withMessage("register endpoint '"+sEndpointId+"' for sticky routing too ...").log();
            aStickMap.set(sEndpointId, new Long(0));
            aStickMap.flush();
        }
    }

    //**********************************************************************
    public synchronized void updateEndpoint(EndpointInfo aEndpoint)
        throws Exception
    {
        // Validate.notNull throws NullPointerException, and the notEmpty check below throws for a
        // null or empty ID.
        Validate.notNull(aEndpoint, "Invalid parameter 'endpoint'.");

        SimplePersistenceBeanBase aEndpointMap = mem_EndpointMap();

        String sEndpointId = aEndpoint.getId();
        Validate.notEmpty(sEndpointId, "Invalid endpoint ID for endpoint :"+aEndpoint);

        // Stored under its ID, replacing any earlier EndpointInfo with the same ID.
        aEndpointMap.set(aEndpoint.getId(), aEndpoint);
        aEndpointMap.flush();
    }

    //**********************************************************************
    public synchronized EndpointInfo getEndpointByID(String sID)
        throws Exception
    {
        SimplePersistenceBeanBase aEndpointMap = mem_EndpointMap();
        EndpointInfo                aEndpoint    = aEndpointMap.get(sID);
        return aEndpoint;
    }

    //**********************************************************************
    public synchronized void mapHeaderValue4Endpoint(String sHeaderValue, String sEndpointID)
        throws Exception
    {
        // Both arguments must be non-empty, and the endpoint must already be registered or
        // Validate.isTrue throws IllegalArgumentException; mapping a header again overwrites its
        // previous endpoint.
        Validate.notEmpty(sHeaderValue , "Invalid parameter 'headerValue'.");
        Validate.notEmpty(sEndpointID  , "Invalid parameter 'endpointID'."  );

        SimplePersistenceBeanBase aEndpointMap = mem_EndpointMap();
        Validate.isTrue(aEndpointMap.get(sEndpointID) != null, "Given endpoint not exists within this context. endpoint-id="+sEndpointID);

        SimplePersistenceBeanBase aHeader2EndpointMap = mem_HeaderValue2EndpointMap();
        aHeader2EndpointMap.set(sHeaderValue, sEndpointID);
        aHeader2EndpointMap.flush();
    }

    //**********************************************************************
    public synchronized void unmapHeaderValues(String... lHeaderValues)
        throws Exception
    {
        // A null array throws NullPointerException and an empty one IllegalArgumentException; the
        // single entries are not checked.
        Validate.notEmpty(lHeaderValues, "Invalid parameter 'headerValues'.");

        SimplePersistenceBeanBase aMapping = mem_HeaderValue2EndpointMap();
        for (String sHeaderValue : lHeaderValues)
            aMapping.set(sHeaderValue, null);
        aMapping.flush();
    }

    //**********************************************************************
    public synchronized void unmapEndpoint(String sEndpointID)
        throws Exception
    {
        // Runs header mappings, then the endpoint entry, then the stick count, each flushing on
        // its own; if a later step throws, the earlier removals stay in place.
        impl_unmapEndpointInHeaderValueMap(sEndpointID);
        impl_unmapEndpointInEndpointMap(sEndpointID);
        impl_unmapEndpointInStickCountMap(sEndpointID);
    }

    //**********************************************************************
    public synchronized long getStickCount4Endpoint(String sEPID)
        throws Exception
    {
        SimplePersistenceBeanBase lCounts = mem_EPStickCounts();
        // An endpoint with no stored count reports 0.
        Long                        nCount  = lCounts.get(sEPID);
        if (nCount == null)
            return 0L;
        return nCount.longValue();
    }

    //**********************************************************************
    public synchronized long incStickCount4Endpoint(String sEPID)
        throws Exception
    {
        SimplePersistenceBeanBase lCounts = mem_EPStickCounts();
        Long                        nCount  = lCounts.get(sEPID);
        // A missing count starts at 1; a stored 4 becomes 5, is written back and flushed, and 5 is
        // returned.
        if (nCount == null)
            nCount = new Long(1);
        else
            nCount = nCount.longValue() + 1;
        lCounts.set(sEPID, nCount);
        lCounts.flush();
        return nCount.longValue();
    }

    //**********************************************************************
    public synchronized long setStickCount4Endpoint(String sEPID, long nCount)
        throws Exception
    {
        SimplePersistenceBeanBase lCounts = mem_EPStickCounts();
        // Overwrites the count without checking that the endpoint is registered.
        lCounts.set(sEPID, nCount);
        lCounts.flush();
        return nCount;
    }

    //**********************************************************************
    public synchronized Map<String, Long> listEndpointStickCounts()
        throws Exception
    {
        SimplePersistenceBeanBase lCounts = mem_EPStickCounts();
        // Returns a new HashMap, so changes to it never reach storage; a null stored count shows
        // as 0.
        Map<String, Long>           lClone  = new HashMap<String, Long> ();
        List<String>                lEPs    = lCounts.list();
        for (String sEP : lEPs)
        {
            Long nCount = lCounts.get(sEP);
            if (nCount == null)
                nCount = new Long(0);
            lClone.put(sEP, nCount);
        }
        return lClone;
    }

    //**********************************************************************
    private void impl_unmapEndpointInHeaderValueMap(String sEndpointID)
        throws Exception
    {
        SimplePersistenceBeanBase aMapping = mem_HeaderValue2EndpointMap();
        List<String>                lHeader  = aMapping.list();
        // Scans every header; StringUtils.equals is null-safe. Example: with a mapped to ep1 and b
        // to ep2, unmapping ep1 writes null for a and leaves b.
        for (String sHeader : lHeader)
        {
            String rEndpointID = aMapping.get(sHeader);
            if (!StringUtils.equals(rEndpointID, sEndpointID))
                continue;
            aMapping.set(sHeader, null);
        }
        // A single flush after the loop covers all cleared headers.
        aMapping.flush();
    }

    //**********************************************************************
    private void impl_unmapEndpointInEndpointMap(String sEndpointID)
        throws Exception
    {
        SimplePersistenceBeanBase aEndpointMap = mem_EndpointMap();
        aEndpointMap.set(sEndpointID, null);
        aEndpointMap.flush();
    }

    //**********************************************************************
    private void impl_unmapEndpointInStickCountMap(String sEndpointID)
        throws Exception
    {
        SimplePersistenceBeanBase aStickCountMap = mem_EPStickCounts();
        aStickCountMap.set(sEndpointID, null);
        aStickCountMap.flush();
    }

    //**********************************************************************
    private SimplePersistenceBeanBase mem_HeaderValue2EndpointMap()
        throws Exception
    {
        // The subset is fetched once and reused; these helpers are not synchronized themselves and
        // are reached only through the synchronized public methods.
        if (m_lHeaderValue2EndpointMap == null)
            m_lHeaderValue2EndpointMap = super.getSubset(PREFIX_HEADER, SimplePersistenceBeanBase.class);
        return m_lHeaderValue2EndpointMap;
    }

    //**********************************************************************
    private SimplePersistenceBeanBase mem_EndpointMap()
        throws Exception
    {
        if (m_lEndpointMap == null)
            m_lEndpointMap = super.getSubset(PREFIX_ENDPOINT, SimplePersistenceBeanBase.class);
        return m_lEndpointMap;
    }

    //**********************************************************************
    private SimplePersistenceBeanBase mem_EPStickCounts()
        throws Exception
    {
        if (m_lEPStickCounts == null)
            m_lEPStickCounts = super.getSubset(PREFIX_STICK_COUNTS, SimplePersistenceBeanBase.class);
        return m_lEPStickCounts;
    }

    //**********************************************************************
    private static final Logger LOG                       = Slf4JLogger.create(DynamicMessageRouterRulesMap.class);
    
    /**
     * These prefixes name the keyspaces inside the persisted bean; changing one makes the map read
     * and write a different set of stored entries.
     */
    public  static final String PREFIX_HEADER             = "header";
    public  static final String PREFIX_ENDPOINT           = "endpoint";
    public  static final String PREFIX_STICK_COUNTS       = "stick_counts";
    public  static final String PREFIX_USE_COUNTS         = "use_counts";

    /**
     * Stays null until the matching mem_ helper first runs.
     */
    private/*non static*/ SimplePersistenceBeanBase m_lHeaderValue2EndpointMap  = null;
    private/*non static*/ SimplePersistenceBeanBase m_lEndpointMap              = null;
    private/*non static*/ SimplePersistenceBeanBase m_lEPStickCounts            = null;
}
