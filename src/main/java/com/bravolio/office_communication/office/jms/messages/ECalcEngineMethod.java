package com.bravolio.office_communication.office.jms.messages;

/**
 * {@link ECalcEngineMethod}
 *
 * Methods that can be invoked on the CalcEngine
 */
public enum ECalcEngineMethod {
    // perform operations
    E_CREATE_DOCUMENT,
    /**
     * Inserting a constant shifts the ordinal of every later one.
     */
    E_DESTROY_DOCUMENT,
    E_EXECUTE_OPERATION,

    // copy'n paste
    E_COPY,
    E_PASTE,

    // misc
    E_GET_VERSION

}
