/*
 * Holds one routing target: its id, URI, use count, last and peak queue size, start time, and the
 * Camel endpoint and producer template bound to it. create stamps a new entry with the current
 * time and a zero use count. equals and hashCode rest on id, URI and alive-since date only, so
 * changing counts or queue size leaves an entry's place in hash-based collections unchanged, while
 * setId, setURI or setAliveSinceDate change it.
 */
package com.bravolio.office_communication.office.jms.core.dynamicrouter;

import java.io.Serializable;
import java.util.Date;

import org.apache.camel.Endpoint;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class EndpointInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public EndpointInfo() throws Exception {
		super();
	}


	public static EndpointInfo create(String sId, String sURI) throws Exception {
		EndpointInfo aInfo = new EndpointInfo();
		aInfo.m_sId = sId;
		aInfo.m_sURI = sURI;
		aInfo.m_nUseCount = 0;
		aInfo.m_aAliveSinceDate = new Date();
		return aInfo;
	}


	public String getId() throws Exception {
		 return m_sId;
	}


	public void setId(String sId) throws Exception {
		m_sId = sId;
	}


	public String getURI() throws Exception {
		return m_sURI;
	}


	public void setURI(String sURI) throws Exception {
		m_sURI = sURI;
	}


	public long getUseCount() throws Exception {
		return m_nUseCount;
	}


	public long incUseCount() throws Exception {
		// Refuses to step past Long.MAX_VALUE: Validate throws instead of letting the count wrap
		// to a negative value.
		Validate.isTrue(m_nUseCount < Long.MAX_VALUE,"Exceeds range [0...%l]",Long.MAX_VALUE);
		m_nUseCount += 1;
		return m_nUseCount;
	}


	public long decUseCount() throws Exception {
		// Stops at zero, so extra decrements leave the count at 0.
		if(m_nUseCount > 0) {
			m_nUseCount -= 1;
		}
		return m_nUseCount;
	}


	/**
	 * Negative input clamps to 0, keeping the count non-negative just as decUseCount does.
	 */
	public void setUseCount(long nCount) throws Exception {
		if(nCount < 0)
			m_nUseCount = 0;
		else
			m_nUseCount = nCount;
	}


	public void setQueueSize(long nSize) throws Exception {
		m_nQueueSize = nSize;
		// The peak only rises: sizes 5, 9, 3 leave queue size 3 and peak 9.
		if(m_nQueueSize >= m_nQueueSizePeek)
			m_nQueueSizePeek = m_nQueueSize;
	}


	public long getQueueSize() throws Exception {
		return m_nQueueSize;
	}


	public Date getAliveSinceDate() throws Exception {
		return m_aAliveSinceDate;
	}


	/**
	 * Milliseconds since the alive date, or 0 when no date is set; a date in the future gives a
	 * negative value.
	 */
	public long getUpTime() throws Exception {
		   if(m_aAliveSinceDate == null)
			return 0;
		   long nNow = new Date().getTime();
		   long nStart = m_aAliveSinceDate.getTime();
		   long nUpTime = nNow-nStart;
		   return nUpTime;
	}


	public void setAliveSinceDate(Date aDate) throws Exception {
		m_aAliveSinceDate = aDate;
	}


    public void setEndpoint(Endpoint aEndpoint) throws Exception {
		m_aEndpoint = aEndpoint;
	}


    public Endpoint getEndpoint() throws Exception {
		return m_aEndpoint;
	}


    public void setProducer(ProducerTemplate aProducer) throws Exception {
    	m_aProducer = aProducer;
	}


    public ProducerTemplate getProducer() throws Exception {
    	return m_aProducer;
	}


	@Override
	public String toString() {
		StringBuffer sString = new StringBuffer(256);
		sString.append(super.toString());
		sString.append("[id='");
		sString.append(m_sId);
		sString.append("', uri='");
		sString.append(m_sURI);
		sString.append("', use-count=");
		sString.append(m_nUseCount);
		sString.append("', queue-size=");
		sString.append(m_nQueueSize);
		sString.append("', queue-size-peek=");
		sString.append(m_nQueueSizePeek);
		sString.append(", alive-since=");
		sString.append(m_aAliveSinceDate);
		sString.append("]");
		return sString.toString();
	}


	@Override
	public boolean equals(Object aObject) {

		if(aObject == null)
			return false;

		if(!(aObject instanceof EndpointInfo))
			return false;

		EndpointInfo aCheck = (EndpointInfo)aObject;

		if(!StringUtils.equals(aCheck.m_sId,m_sId))
			return false;

		if(!StringUtils.equals(aCheck.m_sURI,m_sURI))
			return false;

		// Two null dates count as equal; one null and one set do not.
		if(m_aAliveSinceDate == null && aCheck.m_aAliveSinceDate != null)
			return false;

		if(m_aAliveSinceDate != null && aCheck.m_aAliveSinceDate == null)
			return false;

		if((m_aAliveSinceDate != null && aCheck.m_aAliveSinceDate != null) &&
		   (!aCheck.m_aAliveSinceDate.equals(m_aAliveSinceDate)))
			return false;

		return true;
	}


	@Override
	public int hashCode() {

		// Null fields are skipped, matching equals; with only id "a" the hash is 31*1 + 97 = 128.
		int nHash = 1;

		if(m_sId != null)
			nHash = 31 * nHash + m_sId.hashCode();

		if(m_sURI != null)
			nHash = 31 * nHash + m_sURI.hashCode();

		if(m_aAliveSinceDate != null)
			nHash = 31 * nHash + m_aAliveSinceDate.hashCode();

		return nHash;
	}


	private String m_sId = null;


	private String m_sURI = null;


	private long m_nUseCount = 0;


	private long m_nQueueSize = 0;


	private long m_nQueueSizePeek = 0;


	private Date m_aAliveSinceDate = null;


	/**
	 * Transient, so after deserialization the endpoint and producer are null and must be set
	 * again.
	 */
	private transient Endpoint m_aEndpoint = null;


	private transient ProducerTemplate m_aProducer = null;
}
