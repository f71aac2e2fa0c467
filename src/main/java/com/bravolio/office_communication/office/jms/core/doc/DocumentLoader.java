package com.bravolio.office_communication.office.jms.core.doc;

import com.bravolio.office_communication.office.jms.core.ProducerBase;

//=============================================================================
public class DocumentLoader extends ProducerBase
{
    //-------------------------------------------------------------------------
    public DocumentLoader () throws Exception
    {
    }
}
