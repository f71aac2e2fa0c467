package com.bravolio.office_communication.office.jms.messages;

/**
 * {@link EDocumentOperation}
 *
 * Operations that can be performed on a document.
 */
public enum EDocumentOperation {

    /**
     * DocumentMessageBean.validate() rejects a null operation.
     */
    E_NEW,
    E_NEW_FROM_TEMPLATE,
    E_NEW_FROM_FILE,
    E_LOAD_CHUNK,
    E_LOAD_FINISHED,
    E_CLOSE

}
