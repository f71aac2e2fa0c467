/*
 * Answers a Camel exchange by reading its in message body as a String and setting an out message
 * whose body quotes that text. Exchanges that are not DefaultExchange instances are left
 * untouched.
 */
package com.bravolio.office_communication.office.jms.core;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//=============================================================================
public class TestConsumer
{
    //-------------------------------------------------------------------------
    private static final Logger LOG = LoggerFactory.getLogger(TestConsumer.class);

    //-------------------------------------------------------------------------
    public void consumeMessage (Exchange aMsg) throws Exception
    {
        if ( ! (aMsg instanceof DefaultExchange))
            return;
        
        // TODO replace me with a real implementation ...
        
        DefaultExchange aExchange = (DefaultExchange) aMsg;
        Message         aRequest  = aExchange.getIn ();
        Message         aResponse = aExchange.getOut();
        
        // A body that is not a String fails here with ClassCastException; a null body appears as
        // "null" in the reply.
        String sMsg = (String) aRequest.getBody();

        aResponse.setBody("I forward this message to our client : '"+sMsg+"'.");
        aExchange.setOut(aResponse);
    }
}
