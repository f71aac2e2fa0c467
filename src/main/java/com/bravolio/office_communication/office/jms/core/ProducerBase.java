package com.bravolio.office_communication.office.jms.core;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.Validate;

//=============================================================================
/**
 * Can be used as base class for any java object, which wish to use
 * an internal camel producer
 */
public class ProducerBase
{
    //-------------------------------------------------------------------------
    public ProducerBase () throws Exception
    {
    }

    //-------------------------------------------------------------------------
    public void setProducer (ProducerTemplate aProducer) throws Exception
    {
        // Null is rejected so subclasses can use m_aProducer once set; until setProducer runs the
        // field stays null.
        Validate.notNull(aProducer, "Invalid argument 'producer'.");
        m_aProducer = aProducer;
    }

    //-------------------------------------------------------------------------
    /** internal camel producer, set from outside. */
    protected ProducerTemplate m_aProducer = null;
}
