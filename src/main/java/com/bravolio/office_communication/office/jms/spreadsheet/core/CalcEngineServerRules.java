/*
 * Rule base for the calc-engine server router that adds logging around the inherited endpoint
 * registry. registerWorker and deregisterWorker each log a start line with the worker id, delegate
 * to registerEndpoint or deregisterEndpoint of the base class, then log OK with a DEBUG dump of
 * all rules. If the base call throws, the exception propagates and no OK line is written. The
 * routers cast their rule base to this class to dump it when routing fails.
 */
package com.bravolio.office_communication.office.jms.spreadsheet.core;

import com.bravolio.office_communication.office.jms.core.dynamicrouter.DynamicMessageRouterRules;
import com.bravolio.office_communication.office.jms.core.dynamicrouter.EndpointInfo;
import com.bravolio.office_communication.tools.logging.ELogLevel;
import com.bravolio.office_communication.tools.logging.v2.LogContext;
import com.bravolio.office_communication.tools.logging.v2.LogVars;
import com.bravolio.office_communication.tools.logging.v2.Logger;
import com.bravolio.office_communication.tools.logging.v2.Slf4JLogger;

import java.util.Map;

//===============================================
//===============================================
public class CalcEngineServerRules extends DynamicMessageRouterRules
{
    //---------------------------------------------
    private static final Logger LOG=Slf4JLogger.create(CalcEngineServerRules.class) ;
	
	//---------------------------------------------
    public CalcEngineServerRules() throws Exception
	{
        //---
    }

	//---------------------------------------------
    public void registerWorker(EndpointInfo aWorker) throws Exception 
	{
	  	// One log context carries the worker id into both the start and the OK line.
	  	LogContext aLog = LOG.inCategory("Spreadsheet","Server")
	  	                     .withVars(new LogVars()
            		                   {
					 	                    public void defineVars(Map<String,Object> lVars)  throws Exception 
					 	                    {
						 		                lVars.put("Id", aWorker.getId()) ;
					 	                    }
	        	                           }
			    ) ;
				//---
        aLog.forLevel(ELogLevel.E_INFO)
            .withMessage("register-worker ...")
            .log();
            //---
        super.registerEndpoint(aWorker);
        //---
        aLog.forLevel(ELogLevel.E_INFO)
            .withMessage("OK")
            .forLevel(ELogLevel.E_DEBUG)
		    .withVars(new LogVars(){
			            			 public void defineVars(Map<String,Object> lVars)  throws Exception 
			            			 {
				        	 	                // CalcEngineServerRules.this reaches the outer
				        	 	                // instance from inside the anonymous class; the dump
				        	 	                // follows the super call, so it shows the registry
				        	 	                // as it stands after registration.
				        	 	                lVars.put("Registry", CalcEngineServerRules.this.dumpRules()) ;
			            			 }
				              }
			         ) 
            .log();
    }

	//---------------------------------------------
    public void deregisterWorker(EndpointInfo aWorker) throws Exception 
	{
	  	// Same pattern as registerWorker, with the id logged before and after removal.
	  	LogContext aLog = LOG.inCategory("Spreadsheet","Server")
	  	                     .withVars(new LogVars()
            		                   {
					 	                    public void defineVars(Map<String,Object> lVars)  throws Exception 
					 	                    {
						 		                lVars.put("Id", aWorker.getId()) ;
					 	                    }
	        	                           }
			    ) ;
				//---
    	aLog.forLevel(ELogLevel.E_INFO)
            .withMessage("deregister-worker ...")
            .log();
            //---
        super.deregisterEndpoint(aWorker);
        //---
        aLog.forLevel(ELogLevel.E_INFO)
            .withMessage("OK")
            .forLevel(ELogLevel.E_DEBUG)
		    .withVars(new LogVars(){
			            			 public void defineVars(Map<String,Object> lVars)  throws Exception 
			            			 {
				        	 	                // The dump is taken after deregisterEndpoint
				        	 	                // returns, so it shows the registry as left by the
				        	 	                // removal.
				        	 	                lVars.put("Registry", CalcEngineServerRules.this.dumpRules()) ;
			            			 }
				              }
			         ) 
            .log();
    }

	//---------------------------------------------
}
//===============================================
