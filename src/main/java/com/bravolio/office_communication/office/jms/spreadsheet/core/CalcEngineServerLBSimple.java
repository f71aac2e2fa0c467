/*
 * Logging and timing hooks for the calc-engine server's router built on DynamicMessageRouterV2,
 * with the same steps as CalcEngineServerLBDR. preRoute stamps routing_started and logs method and
 * document handle. postRoute logs the chosen endpoint URI and stamps routing_finished.
 * routingFailed logs a warning with the body and rule registry and stamps routing_finished as
 * well. handleFailures answers a failed request with an E_GENERAL error response written to the
 * out message. The timestamps go into the header map passed in, so they travel with the message.
 */
package com.bravolio.office_communication.office.jms.spreadsheet.core;

import com.bravolio.office_communication.jms.core.plain.EErrorCode;
import com.bravolio.office_communication.jms.core.plain.beans.JMSMessageUtils;
import com.bravolio.office_communication.office.jms.core.dynamicrouter.DynamicMessageRouterV2;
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
public class CalcEngineServerLBSimple extends DynamicMessageRouterV2
{	
	//---------------------------------------------
    private static final Logger LOG=Slf4JLogger.create(CalcEngineServerLBSimple.class) ;
	
	//---------------------------------------------
    final public String APPID_CE_WORKER   = "calc-engine-worker" ;
   
	//---------------------------------------------
    public CalcEngineServerLBSimple() throws Exception
	{
		//---
    } 

    //---------------------------------------------  
    @Override
	protected void preRoute( Exchange aExchange, Map<String,Object> lHeader )  throws Exception 
	{
		// A final reference lets the anonymous LogVars classes read the headers.
		final Map<String,Object> lfinal_HEADER=lHeader ;
		// Epoch milliseconds as a decimal string, put before logging so the DEBUG dump includes
		// it.
		lHeader.put("jms_custom_performance_statmsg_routing_started",Long.toString(System.currentTimeMillis())) ;
		//---
	  	LOG.inCategory("Spreadsheet","Server","Routing")
    	   .withMessage("Start")
		   .forLevel(ELogLevel.E_INFO)		
	  	   .withVars(new LogVars()
            		 {
					 	 	public void defineVars(Map<String,Object> lVars)  throws Exception 
					 	 	{
					 	 		// Only method and document handle are logged at INFO; absent
					 	 		// headers appear as null.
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
		 	 		 		// DEBUG adds the full header map.
		 	 		 		lVars.putAll(lfinal_HEADER) ;
		 	 		 	}
	        	  }
			     )
	    .log() ;
    }

    //---------------------------------------------  
    @Override
    protected void postRoute( Exchange          aExchange    ,
                          Map<String,Object> lHeader      ,
                          String             sEndpointURI ,
                          boolean            bNewEndpointOnDemand
                        )  throws Exception
    {
        // Captured by the anonymous LogVars classes below.
        final String               sfinal_ENDPOINT_URI = sEndpointURI ;
		final Map<String,Object> lfinal_HEADER       = lHeader      ;
	  	// The finished stamp is written after this log call and is therefore absent from its
	  	// header dump.
	  	LOG.inCategory("Spreadsheet","Server","Routing")
    	   .withMessage("End")
		   .forLevel(ELogLevel.E_INFO)		
	  	   .withVars(new LogVars()
            		 {
					 	 	public void defineVars(Map<String,Object> lVars)  throws Exception 
					 	 	{
					 	 		lVars.put("Method", lfinal_HEADER.get("ox_msg_calcengine_method")) ;
			        		    lVars.put("Doc-Handle", lfinal_HEADER.get("ox_msg_calcengine_doc_handle")) ;
				        		// Route records the endpoint URI chosen for the message.
				        		lVars.put("Route", sfinal_ENDPOINT_URI) ;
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
		// Casts the inherited rule base to CalcEngineServerRules to reach dumpRules; any other
		// rule base type throws here, before logging, regardless of log level.
		CalcEngineServerRules aRulesDB=(CalcEngineServerRules)m_aRuleBase;
		final Map<String,Object> lfinal_HEADER=lHeader   ;
	  	// A failed route is logged at WARNING rather than INFO.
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
	            		// The body of the incoming message and a dump of the registered endpoints
	            		// record the registry state at the time of the failure.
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
					 	                    // The method is synchronized, so one router instance
					 	                    // handles one failure at a time; this log context
					 	                    // binds method and document handle from the headers
					 	                    // for both log lines.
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
			            			 	// Request headers and body as they arrived.
			            			 	lVars.putAll(aRequest.getHeaders()) ;
		        	 	                lVars.put("Content", aRequest.getBody()) ;
			            			 }
				              }
			         ) 
            .log();
        //---    
        CalcEngineMessageBean aCERequest = (CalcEngineMessageBean) JMSMessageUtils.mapMessageToBean(aRequest) ;
        // Maps the incoming message to a bean; the cast expects a CalcEngineMessageBean and throws
        // for any other bean type. The response bean is then built from that request.
        CalcEngineMessageBean aCEResponse = JMSMessageUtils.constructResponse4Request(aCERequest) ;
	    //---
        aCEResponse.setError(EErrorCode.E_GENERAL,"Routing failed.") ;
        // The response keeps the request's document handle and method, next to the general routing
        // error.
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
			            			 	// Logged after mapBeanToMessage, so this shows the out
			            			 	// message as filled from the response bean.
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
