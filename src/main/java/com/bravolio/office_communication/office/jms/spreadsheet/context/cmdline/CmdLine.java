/*
 * Describes the command line of the spreadsheet context: the constructor passes the context name
 * to the base class, then registers one mode option, whose value getMode later reads back by its
 * short key.
 */
package com.bravolio.office_communication.office.jms.spreadsheet.context.cmdline;

import com.bravolio.office_communication.cluster_management.core.ClusterAppCmdLineBase;

//===============================================
public class CmdLine extends ClusterAppCmdLineBase
{
	//---------------------------------------------
	public static final String OPT_SHORT_MODE = "m" ;	
	public static final String OPT_LONG_MODE = "mode" ;	
	
	//---------------------------------------------
    public CmdLine()  throws Exception
	{
        super( "spreadsheet-context" ) ;
		//---
        impl_init() ;
    }

	//---------------------------------------------
    private void impl_init() throws Exception 
	{
		//---
        addOption( OPT_SHORT_MODE, OPT_LONG_MODE, true, true, "define the mode of this context"+
    														  "\n"+
    														  "values : {server, worker}"
    	) ;
    }

	//---------------------------------------------
    public String getMode()  throws Exception 
	{
        // Returns the raw option text; server and worker are listed only in the help text, so no
        // value is checked here.
        return getOptionValue( OPT_SHORT_MODE ) ;
    }

    //---------------------------------------------
}
//===============================================
