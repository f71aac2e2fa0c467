/*
 * Describes one operation on one document as a JMS message bean holding a document ID and an
 * EDocumentOperation, each bound to a namespaced JMS header name. newMessage builds and fills a
 * bean in one call. validate rejects a bean whose ID is null or empty or whose operation is null.
 * toString appends both values to the base class text.
 */
package com.bravolio.office_communication.office.jms.messages;

import com.bravolio.office_communication.jms.core.plain.beans.JMSHeader;
import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageBean;

import org.apache.commons.lang3.Validate;

/**
 * {@link DocumentMessageBean}
 *
 * JMS message describing an operation on a document.
 */
public class DocumentMessageBean extends JMSMessageBean {

    /* include namespace to avoid name collisions */
    public final static String HEADER_NAMESPACE = "ox_msg_document";
    public final static String HEADER_DOCUMENT_ID = HEADER_NAMESPACE + "_id";
    public final static String HEADER_DOCUMENT_OP = HEADER_NAMESPACE + "_op";

    /* constructor */
    public DocumentMessageBean() throws Exception {

    }

    /**
     * Passes values through without checks, so a null or empty ID only fails later, when validate
     * is called.
     */
    public static DocumentMessageBean newMessage(String sDocID, EDocumentOperation eOp) throws Exception {
        DocumentMessageBean aMsg = new DocumentMessageBean();

        aMsg.setDocumentID(sDocID);
        aMsg.setOperation(eOp);

        return aMsg;
    }

    @Override
    public void validate() throws Exception {
        // Validate.notEmpty throws NullPointerException for a null ID and IllegalArgumentException
        // for an empty one, and notNull throws NullPointerException for a null operation. validate
        // returns normally only when both fields are set.
        Validate.notEmpty(m_sDocID, "Invalid document id.");
        Validate.notNull(m_eOp, "Invalid document operation.");

    }

    /* getter / setter */

    public void setDocumentID(String sID) throws Exception {

        m_sDocID = sID;
    }

    public String getDocumentID() throws Exception {

        return m_sDocID;

    }

    // ---------------------------------------------------------------------------------------------

    public void setOperation(EDocumentOperation eOp) throws Exception {

        m_eOp = eOp;

    }

    public EDocumentOperation getOperation() throws Exception {

        return m_eOp;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String toString() {

        StringBuffer sStr = new StringBuffer(256);

        // The result is the base text followed by, for example, [doc-id=abc,op=E_CLOSE]; a field
        // that is still null prints as null.
        sStr.append(super.toString());

        sStr.append("[doc-id=");
        sStr.append(m_sDocID);
        sStr.append(",op=");
        sStr.append(m_eOp);
        sStr.append("]");

        return sStr.toString();
    }

    /* members */
    @JMSHeader(name = HEADER_DOCUMENT_ID)
    private String m_sDocID = null;

    @JMSHeader(name = HEADER_DOCUMENT_OP)
    private EDocumentOperation m_eOp = null;

}
