/*
 * Hooks for the calc-engine server's dynamic router that log each routing step and stamp timing
 * headers on the request. preRoute writes a start timestamp into the header map and logs method
 * and document handle. postRoute logs the chosen endpoint and writes a finished timestamp.
 * routingFailed logs a warning with the message body and a dump of the rule base, and also writes
 * the finished timestamp, so either outcome closes the pair. handleFailures turns a request into
 * an error response on the exchange's out message. The header map is changed in place, so the
 * stamps stay with the message.
 */
package com.bravolio.office_communication.office.jms.spreadsheet.core;

import com.bravolio.office_communication.jms.core.plain.EErrorCode;
import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageUtils;
import com.bravolio.office_communication.office.jms.core.dynamicrouter.DynamicMessageRouterV1;
import com.bravolio.office_communication.office.jms.messages.CalcEngineMessageBean;
import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.v2.LogContext;
import com.bravolio.office_communication.tools.logging.v2.LogVars;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;

import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Headers;
import org.apache.camel.Message;

//===============================================
//===============================================
public class CalcEngineServerLBDR extends DynamicMessageRouterV1
{	
	//---------------------------------------------
    private static final Logger LOG=Slf4JLogger.create(CalcEngineServerLBDR.class) ;
	
	//---------------------------------------------
    final public String APPID_CE_WORKER   = "calc-engine-worker" ;
   
	//---------------------------------------------
    public CalcEngineServerLBDR() throws Exception
	{
		//---
    } 

    //---------------------------------------------  
    @Override
    protected void preRoute( Exchange aExchange, Map<String,Object> lHeader )  throws Exception 
	{
		// Final alias of the map so the anonymous LogVars classes below can capture it.
		final Map<String,Object> lfinal_HEADER=lHeader ;
		// Stored as a decimal string of epoch milliseconds; it is written before the log call, so
		// the DEBUG header dump below already shows it.
		lHeader.put("jms_custom_performance_statmsg_routing_started",Long.toString(System.currentTimeMillis())) ;
		//---
	  	LOG.inCategory("Spreadsheet","Server","Routing")
    	   .withMessage("Start")
		   .forLevel(ELogLevel.E_INFO)		
	  	   .withVars(new LogVars()
            		 {
					 	public void defineVars(Map<String,Object> lVars)  throws Exception 
					 	{
					 		// A header that is missing just yields a null value in the log.
					 		lVars.put("Method", lfinal_HEADER.get("ox_msg_calcengine_method")) ;
			        		lVars.put("Doc-Handle", lfinal_HEADER.get("ox_msg_calcengine_doc_handle")) ;
					 	}
	        	   }
			    )
        .forLevel(ELogLevel.E_DEBUG)
        .withVars(new LogVars()
            	  {
				 	 	public void defineVars(Map<String,Object> lVars)  throws Exception 
				 	 	{
				 	 		// At DEBUG level every header is logged, in addition to the two INFO
				 	 		// variables.
				 	 		lVars.putAll(lfinal_HEADER) ;
				 	 	}
	        	  }
			     )
	    .log() ;
    } 

    //---------------------------------------------  
    @Override
	protected void postRoute( Exchange          aExchange         ,
		                      Map<String,Object> lHeader           ,
		                      String             sEndpointURI      ,
		                      boolean            bNewEndpointOnDemand 
		                    )  throws Exception 
	{
		// Final copies for capture by the anonymous LogVars classes.
		final String               sfinal_ENDPOINT_URI      = sEndpointURI      ;
		final Map<String,Object> lfinal_HEADER            = lHeader   ;
	  	// Logs before writing the finished stamp, so that stamp is not part of this DEBUG dump.
	  	LOG.inCategory("Spreadsheet","Server","Routing")
    	   .withMessage("End")
		   .forLevel(ELogLevel.E_INFO)		
	  	   .withVars(new LogVars()
            		 {
					 	public void defineVars(Map<String,Object> lVars)  throws Exception 
					 	{
					 		lVars.put("Method", lfinal_HEADER.get("ox_msg_calcengine_method"));
			        		lVars.put("Doc-Handle", lfinal_HEADER.get("ox_msg_calcengine_doc_handle"));
					        // The endpoint URI the router picked for this message.
					        lVars.put("Route", sfinal_ENDPOINT_URI);
					 	}
	        	   }
			    )
        .forLevel(ELogLevel.E_DEBUG)
        .withVars(new LogVars()
            	  {
				 	 	public void defineVars(Map<String,Object> lVars)  throws Exception 
				 	 	{
				 	 		lVars.putAll(lfinal_HEADER) ;
				 	 	}
	        	  }
			     )
	    .log() ;
	    //---
	    lHeader.put("jms_custom_performance_statmsg_routing_finished",Long.toString(System.currentTimeMillis())) ;
    } 

    //---------------------------------------------  
    @Override
	protected void routingFailed( Exchange aExchange, Map<String,Object> lHeader )  throws Exception 
	{
		// The rule base must be a CalcEngineServerRules; the cast runs before any logging, so
		// another rule type fails here even when DEBUG is off.
		CalcEngineServerRules aRulesDB=(CalcEngineServerRules)m_aRuleBase;
		final Map<String,Object> lfinal_HEADER=lHeader   ;
	  	// Logged at WARNING, one level above the INFO start and end lines of a successful route.
	  	LOG.inCategory("Spreadsheet","Server","Routing")
    	   .withMessage("Failed")
		   .forLevel(ELogLevel.E_WARNING)		
	  	   .withVars(new LogVars()
            		 {
					 	public void defineVars(Map<String,Object> lVars)  throws Exception 
					 	{
					 		lVars.put("Method", lfinal_HEADER.get("ox_msg_calcengine_method"));
			        		lVars.put("Doc-Handle", lfinal_HEADER.get("ox_msg_calcengine_doc_handle"));
					 	}
	        	   }
			    )
        .forLevel(ELogLevel.E_DEBUG)
        .withVars(new LogVars()
        	  {
		 	 		public void defineVars(Map<String,Object> lVars)  throws Exception 
		 	 		{
		 	 			lVars.putAll(lfinal_HEADER) ;
	            		// Adds the raw request body and the current rule registry, to show which
	            		// endpoints were known when routing failed.
	            		lVars.put("Content", aExchange.getIn().getBody()) ;
	            		lVars.put("Registry", aRulesDB.dumpRules()) ;
		 	 		}
	        	  }
			     )
	    .log() ;
	    //---
	    lHeader.put("jms_custom_performance_statmsg_routing_finished",Long.toString(System.currentTimeMillis())) ;
    } 

    //---------------------------------------------
    synchronized public void handleFailures( Exchange aExchange, 
    		                                 @Headers Map<String,Object> lHeader 
    		                               ) throws Exception 
	{
		//---
	  	LogContext aLog = LOG.inCategory("Spreadsheet","Server","Routing","ErrorHandler")
	  	                     .withVars(new LogVars()
            		                   {
					 	                    // Synchronized on the router instance, so concurrent
					 	                    // failures are answered one at a time; the shared log
					 	                    // context carries method and document handle from the
					 	                    // injected headers into both the Start and End lines.
					 	                    public void defineVars(Map<String,Object> lVars)  throws Exception 
					 	                    {
					 		                    lVars.put("Method", lHeader.get("ox_msg_calcengine_method"));
			        		                    lVars.put("Doc-Handle", lHeader.get("ox_msg_calcengine_doc_handle"));
					 	                    }
	        	                           }
			    ) ;
	    //---
        final Message aRequest=aExchange.getIn() ;
		//---
        aLog.forLevel(ELogLevel.E_INFO)
            .withMessage("Start")
            .forLevel(ELogLevel.E_DEBUG)
		    .withVars(new LogVars(){
			            			 public void defineVars(Map<String,Object> lVars)  throws Exception 
			            			 {
			            			 	// Logs the request as received: every header and its body.
			            			 	lVars.putAll(aRequest.getHeaders()) ;
		        	 	                lVars.put("Content", aRequest.getBody()) ;
			            			 }
				              }
			         ) 
            .log();
        //---    
        CalcEngineMessageBean aCERequest = (CalcEngineMessageBean) JMSMessageUtils.mapMessageToBean(aRequest) ;
        // The request is mapped to a bean and cast to CalcEngineMessageBean, so a message of any
        // other bean type throws here; the response bean is derived from the request.
        CalcEngineMessageBean aCEResponse = JMSMessageUtils.constructResponse4Request(aCERequest) ;
	    //---
        aCEResponse.setError(EErrorCode.E_GENERAL,"Routing failed.") ;
        // Copies document handle and method onto the response so it names the same document and
        // call as the request.
        aCEResponse.setDocHandle(aCERequest.getDocHandle()) ;
        aCEResponse.setMethod(aCERequest.getMethod()) ;
	    //---
        final Message aResponse=aExchange.getOut() ;
	    //---
        JMSMessageUtils.mapBeanToMessage(aCEResponse,aResponse) ;
        //---
        aLog.forLevel(ELogLevel.E_INFO)
            .withMessage("End")
            .forLevel(ELogLevel.E_DEBUG)
		    .withVars(new LogVars(){
			            			 public void defineVars(Map<String,Object> lVars)  throws Exception 
			            			 {
			            			 	// Logs the response after mapping, so these are the
			            			 	// headers and body actually placed on the out message.
			            			 	lVars.putAll(aResponse.getHeaders()) ;
		        	 	                lVars.put("Content", aResponse.getBody()) ;
			            			 }
				              }
			         ) 
            .log();
	} 

    //---------------------------------------------
}
//===============================================
