/*
 * Lists the outcomes a calc engine call can report and converts them to and from their text form,
 * which is the constant's own name. fromString matches without regard to case and throws
 * UnsupportedOperationException for any other text, null included. toString maps each constant
 * back to its name and throws the same exception for null.
 */
package com.bravolio.office_communication.office.jms.messages;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link ECalcEngineResult}
 *
 * Possible operation results
 */
public enum ECalcEngineResult {

    // result of operation
    E_OK,
    E_ERROR,
    E_TIMEOUT,
    E_UNKNOWN_HANDLE;

    /**
     * Each string equals its constant's name, so toString(E_TIMEOUT) gives "E_TIMEOUT" and
     * fromString("e_timeout") gives E_TIMEOUT.
     */
    public final static String STR_OK = E_OK.name();
    public final static String STR_ERROR = E_ERROR.name();
    public final static String STR_TIMEOUT = E_TIMEOUT.name();
    public final static String STR_UNKNOWN_HANDLE = E_UNKNOWN_HANDLE.name();

    public static ECalcEngineResult fromString(String sResult) throws Exception {
        ECalcEngineResult eResult = null;

        // StringUtils.equalsIgnoreCase returns false when only one side is null, and the STR
        // constants are never null, so a null input falls through every branch to the throw.
        if (StringUtils.equalsIgnoreCase(sResult, STR_OK))
            eResult = E_OK;
        else if (StringUtils.equalsIgnoreCase(sResult, STR_ERROR))
            eResult = E_ERROR;
        else if (StringUtils.equalsIgnoreCase(sResult, STR_TIMEOUT))
            eResult = E_TIMEOUT;
        else if (StringUtils.equalsIgnoreCase(sResult, STR_UNKNOWN_HANDLE))
            eResult = E_UNKNOWN_HANDLE;
        else
            throw new UnsupportedOperationException("no support for '" + sResult + "' implemented yet");

        return eResult;
    }

    public static String toString(ECalcEngineResult eResult) throws Exception {
        String sResult = null;

        if (eResult == E_OK)
            sResult = STR_OK;
        else if (eResult == E_ERROR)
            sResult = STR_ERROR;
        else if (eResult == E_TIMEOUT)
            sResult = STR_TIMEOUT;
        else if (eResult == E_UNKNOWN_HANDLE)
            sResult = STR_UNKNOWN_HANDLE;
        else
            throw new UnsupportedOperationException("no support for '" + eResult + "' implemented yet");

        return sResult;

    }

}
