/*
 * Wraps the static native calculation-engine calls in an instance API that can be used as an
 * object. Most methods forward directly to JCalcDocumentWrapper, while getHandleList turns the
 * comma-separated handle string into a list.
 */
package com.calralia.office_communication.office.calcengine.jni;

import com.calralia.office.calcengine.JCalcDocumentWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CalcEngineNativeWrapper {

    /*-
	 *  Constructor
	 */

    public CalcEngineNativeWrapper() throws Exception {
    }

    /*-
	 *  Open API
	 */

    // - JNI --------------------------------------------------------------------

    public boolean createDocument(String sHandle) throws Exception {
        return JCalcDocumentWrapper.createDocument(sHandle);
    }

    public boolean destroyDocument(String sHandle) throws Exception {
        return JCalcDocumentWrapper.destroyDocument(sHandle);
    }

    public String executeOperation(String sHandle, String sOperation) throws Exception {
        return JCalcDocumentWrapper.executeOperation(sHandle, sOperation);
    }

    /**
     * Turns the native comma-separated handle string into a list and drops empty entries, so
     * "a,,b" becomes [a, b]. A null or empty string yields a new empty list.
     */
    public List<String> getHandleList() throws Exception {
        // define constants
        final String LIST_SEPERATOR = ",";
        final List<String> EMPTY_LIST = new ArrayList<>();

        // fetch list of all currently known document handles
        String sHandleList = JCalcDocumentWrapper.getAllHandles();
        if (StringUtils.isEmpty(sHandleList)) {
            return EMPTY_LIST;
        }

        // parse the comma separated handle list and create a correspond java List object for it
        List<String> lHandles = new ArrayList<>();
        // Preserve-all-tokens splitting keeps the empty pieces between adjacent commas, and the
        // loop below drops them.
        String[] lParsedHandles = StringUtils.splitByWholeSeparatorPreserveAllTokens(sHandleList, LIST_SEPERATOR);
        if (lParsedHandles == null) {
            return EMPTY_LIST;
        }

        for (String sParsedHandle : lParsedHandles) {
            if (!StringUtils.isEmpty(sParsedHandle)) {
                lHandles.add(sParsedHandle);
            }
        }

        // return generated list
        return lHandles;
    }

    /**
     * Returns the raw comma-separated string from the native side, with no splitting or filtering.
     */
    public String getHandleNames() throws Exception {
        return JCalcDocumentWrapper.getAllHandles();
    }

    public String getVersion() throws Exception {
        return JCalcDocumentWrapper.getVersion();
    }

    public void setLogLevel(int nLevel) throws Exception {
        JCalcDocumentWrapper.setLogLevel(nLevel);
    }
}
