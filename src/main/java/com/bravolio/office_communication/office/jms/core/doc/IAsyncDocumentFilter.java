package com.bravolio.office_communication.office.jms.core.doc;

import java.io.Serializable;

import org.apache.commons.lang3.mutable.Mutable;

//=============================================================================
public interface IAsyncDocumentFilter
{
    //-------------------------------------------------------------------------
    public <CONTENT extends Serializable> void load (
            String           sDoc     ,
            Mutable<CONTENT> aContent ,
            Mutable<String>  aIterator) throws Exception;

    //-------------------------------------------------------------------------
    public void save (
        String sDoc,
        Object sContent,
        boolean bLast) throws Exception;
}
