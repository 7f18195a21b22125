/*
 * Runs SQL script files against an Oracle database with the sqlplus command-line tool and tracks
 * the outcome. For each script, executeScripts has rewriteCommandFileOracle write a command.file
 * in the scripts folder. That file wraps the script with logging and status bookkeeping in a
 * sqlscript table. executeScripts then starts sqlplus on it and moves a successful script into the
 * Completed folder; the first failure stops the run. getConversionScriptsToRun selects the
 * version-specific conversion scripts a caller can pass to executeScripts, and the last script
 * name, error code and log path are kept in fields for callers to read after a run.
 */
package obvatia.bl.session;

import obvatia.bl.IServerMgr;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.dal.session.DBToolSQLHelper;
import obvatia.exceptions.DBToolException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.FrameServer;
import obvatia.forms.MainUI;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.JABSProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;
import javax.swing.JOptionPane;

/*
 * Class for running script file for selected database
 */

public class UpdateDBTool {
	/**
	 * Also used as the schema prefix for the my_sperrorlog, sqlscript and Pack_Script objects
	 * named in the generated command file.
	 */
	private String dbUser = null;								//user for accessing selected database
	private String dbPassword = null;						//password for accessing selected database
	/**
	 * Folder holding the scripts; command.file and the type-4 temporary files are written here
	 * too.
	 */
	private File sqlScriptsDir = null;
	/**
	 * Stays null if the server manager lookup fails, and executeScripts then refuses to run.
	 */
	private String databaseHomeDir = null;			//database home directory
	/**
	 * Only the value "procedure", compared ignoring case, changes behaviour: it selects the
	 * wrapped type-4 command file for Script_ and deleteITables scripts, and it triggers the temp
	 * file cleanup after a run.
	 */
	private String dbUpdateType = null;					//type of db updating, e.g. procedure
	
	/**
	 * Result of the last executeScripts call, stored by setValues in its finally block: the last
	 * script attempted, its error code (0 on success) and, after a failure, its log path,
	 * otherwise an empty string.
	 */
	private String currentScriptName;
	private int currentErrorCode;
	private String currentLogName;

	IServerMgr serverMgr;                       //server manager
	protected DBToolSQLHelper dbToolSQLHelper;
	
	/**
	 * Picks the remote server manager when running against a remote server, else the local
	 * singleton. A failure to read the database home is only logged, so construction succeeds and
	 * the problem surfaces when executeScripts runs.
	 */
	public UpdateDBTool(String dbUser, String dbPassword, File sqlscripts, String updateType) throws RemoteException, NamingException{
		if (FrameServer.isRemoteServer())
			serverMgr = MainUI.getServerManager();
		else
			serverMgr = ServerMgr.getInstance();
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.sqlScriptsDir = sqlscripts;
		this.dbUpdateType = updateType;
		try{
			this.databaseHomeDir = serverMgr.getDatabaseHomeDir();	
		}
		catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		dbToolSQLHelper = Main.getBean(DBToolSQLHelper.class);
	}

	/**
	 * This function return temporary files that will be created for conversion preprocedures.
	 * These files are removed after the scripts have been executed
	 * @return arraylist of temp files
	 */
	
	private ArrayList getTempFilesToDelete() throws ServerArchipelException
	{
		File[] files;
		ArrayList scripts = new ArrayList();
		try{
			// Matches names starting with "script_" and ending in ".tmp", ignoring case, which
			// covers the temporary files created for Script_ scripts in rewriteCommandFileOracle.
			FilenameFilter ff = new FilenameFilter(){
				public boolean accept(File dir, String name)
				{
					if (name.toLowerCase().startsWith("script_".toLowerCase()) && name.toLowerCase().endsWith(".tmp")) 
						return true;
					else
						return false;
				}
			};

			// listFiles returns null when the path is not a readable directory; the list then
			// stays empty.
			files = sqlScriptsDir.listFiles(ff);

			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					scripts.add(files[i]);
				}				
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex, " ");
		}

		return scripts;
	}
	
	/**
	 * This function runs the given scripts for the database
	 * @param scriptsToRun script files
	 * @throws DBToolException 
	 */
	public void executeScripts(Object parentObj, List<File> scriptsToRun, JABSProgressBar progressBar, boolean disposeProgressBar) throws DBToolException {
		// These start empty so the finally block has values to record even when no script runs;
		// after the loop, scriptName holds the last script attempted.
		String scriptName = "";
		String logName = "";
		int errorCode = 0;	//0 - complete, otherwise failed
		String errMessage;
		
		//Get database home directory
		if (databaseHomeDir == null)
			throw new DBToolException("OracleHome must be defined in server.properties file!", "");
		
		try {
			// A null or empty list skips execution, but the temp cleanup still runs and an error
			// code of 0 is recorded.
			if (scriptsToRun != null && scriptsToRun.size()   > 0){
	      Iterator<File> it = scriptsToRun.iterator();
				// Cleared once the user agrees to continue past a failed move, so later move
				// failures are only logged.
				boolean reportError = true;
	      while (it.hasNext()){
	      	File currentScript= it.next();
      		scriptName = currentScript.getName();
	      	// Called outside the inner try. If writing the command file fails, the exception
	      	// reaches the outer catch, which sets error code 1 and skips the temp file cleanup
	      	// below.
	      	String[] command = executeScriptOracle(currentScript);	
	        if (progressBar != null)
		  	  progressBar.setTitle("Run script " + scriptName);
		
	        try{
	        	// This is the exit code of sqlplus. For every script type except Plsql_, the
	        	// command file makes a SQL error exit with its sqlcode. A nonzero value from the
	        	// after-script action also counts as a failure.
	        	errorCode = executeOneCommand(command);
	        	//the following actions will be done after every executed script
	        	errorCode += serverMgr.afterScriptExecutionAction(currentScript);
				if (progressBar != null)
						progressBar.increment();
	          if (progressBar != null)
							progressBar.repaint();
	
		        if (errorCode == 0){	//execution is completed

		        	// Moving the script into the Completed folder marks it as done. Any earlier
		        	// copy there is deleted first, because renameTo does not replace an existing
		        	// file on every platform.
		        	File script = new File(sqlScriptsDir + File.separator + scriptName);
		        	File renameToScript = new File(ABSFolders.getInstance().getSQLScriptsCompletedFolder() + scriptName);
							boolean b = false;
							if (renameToScript.exists())
		        		b = renameToScript.delete();
		        	b = script.renameTo(renameToScript);
		        	if (!b){		//Check the file moving to Completed folder
								errMessage = "Script " + script.getName() + " can't be moved to 'Completed' folder. Please check access rights!";
								serverMgr.addToLog(errMessage);
		        		if (reportError && progressBar != null){			//user choose 
		  				progressBar.setModal(false);  //during MsgBox it's not possible update progressbar
		        			// Yes keeps going and stops further prompts. No marks the script's
		        			// status as failed through dbToolSQLHelper and ends the loop, even
		        			// though sqlplus returned 0.
		        			if (JOptionPane.NO_OPTION != JOptionPane.showConfirmDialog(progressBar, errMessage + '\n' + "Do you want to continue ?",
										"", JOptionPane.YES_NO_OPTION)){
					  				progressBar.setModal(true);
		        				reportError = false;	//not to ask more about this error
		        			}
			  				else{
			  					progressBar.setModal(true);
			        		dbToolSQLHelper.updateScriptStatus(script.getName(), false);
			  					break;
			  				}
		        		}//if (reportError)
	        		}//if (!b)
		        }//if (errorCode == 0)
		        else{	//error occured during executing script
		        	// The first failing script ends the run and the remaining scripts are not
		        	// attempted; scriptName still names the failed script for the log path below.
		        	break;
		        }//else - error occured
	        }//try
	        catch (Exception ex){	//error while running the script
	        	try{
	        		serverMgr.handleWithLogOnly(ex, "Skipped running " + currentScript + " due to incorrect file name " + ex.getMessage());//write a message to server log file
	        	}
	        	catch(Exception x){
	        		ExceptionHandlerServer.handleWithLogOnly(x, "");
	        	}
	        	// Any exception while running a script counts as a failure and stops the loop.
	        	errorCode = 1;
	        	break;
	        }
	      }//while
  		}//if (scriptsToRun != null && scriptsToRun.size()   > 0)

			// Temporary wrapper files from type-4 command files are deleted here whether or not
			// the scripts succeeded; failed deletions are ignored.
			if (dbUpdateType.compareToIgnoreCase("procedure") == 0){ 			//clear temporary script files after executing preprocedures
				try{
					ArrayList tmpFiles = getTempFilesToDelete();
			   	Iterator it = tmpFiles.iterator();
			   	boolean b = false;
		    	while (it.hasNext())
		    	{
		    		b = ((File)it.next()).delete();
		    	}
				}
				catch(Exception x){
					ExceptionHandlerServer.handleWithLogOnly(x, "");
				}
			}
			if (errorCode != 0){
				// Swaps the last three characters for "log", so "Script_A.sql" becomes
				// "Script_A.log" in the log folder, matching the spool name used for the failed
				// script.
				logName = ABSFolders.getInstance().getSQLScriptsLogFolder() + scriptName.substring(0, scriptName.length() - 3) + "log";				
			}
		}

/***************************************************************************************************************************/
//									catch block
/**************************************************************************************************************************/
		catch (Exception ex)
		{
			// Failures outside the per-script handling, such as writing the command file, also end
			// as error code 1.
			errorCode = 1;
			try{
				serverMgr.addToLog("!!! Fail to run " + scriptName + "!" + '\n' + ex.getMessage());
			}
			catch(Exception x){
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		}	
		finally{
			// Runs on every path, so the getters always reflect this call; the progress bar is
			// closed only when the caller asks for it.
			setValues(scriptName, errorCode, logName);
	  	if (progressBar != null && disposeProgressBar)		//progressbar should be disposed
	  		progressBar.dispose();					//(the case of running all scripts)
		}
	}
/***************************************************************************************************************************/
//									end of Catch block
/**************************************************************************************************************************/

public String[] executeScriptOracle(File currentScript) throws Exception{
	
	// command.file is rewritten for each script, so the fixed path in the command below always
	// points sqlplus at the current script's wrapper.
	rewriteCommandFileOracle(currentScript);				//creation command.file for running script in sqlplus
	serverMgr.addToLog("... running "+currentScript.getPath());//write a message to server log file
	// one argument per element, so spaces in the folders do not split the command
	String[] command = {databaseHomeDir + File.separatorChar + "bin" + File.separatorChar + "sqlplus",
		dbUser + "/" + dbPassword + "@" + serverMgr.getDBConnectionURL(), "@" + sqlScriptsDir + File.separatorChar + "command.file"};
	// sqlplus from the database home's bin folder gets a user/password@connection login, then
	// @command.file, which makes it run that file.
	return command;
}

	/**
	 * Starts sqlplus and blocks until it exits, returning its exit code. Both output streams are
	 * drained into the server error log by separate threads so the process cannot stall on a full
	 * pipe.
	 */
	private int executeOneCommand (String[] command) throws Exception
	{
   	Runtime rt = Runtime.getRuntime();
   	Process process = null;

		process = rt.exec(command);

   	StreamGobbler errorGobbler = new StreamGobbler(ExceptionHandlerServer.getErrorLog(), process.getErrorStream());
		StreamGobbler outputGobbler = new StreamGobbler(ExceptionHandlerServer.getErrorLog(), process.getInputStream()); 
   
      // kick them off
    errorGobbler.start();
    outputGobbler.start();
		int ret = process.waitFor();
		return ret;
	}	
/**
 * This procedure writes command file for running script
 * @param script file
 * @throws ServerArchipelException 
 */

private void rewriteCommandFileOracle(File script) throws ServerArchipelException
{	
	// 25 slots fit the longest template, which has 24 lines for type 4; unused slots stay null and
	// are skipped when writing.
	String line[] = new String[25];		//define the array lenght = number of commands after defining the script
	String scriptName = script.getName();
	String abssoluteName = script.getAbsolutePath();
	File f = new File(sqlScriptsDir.getPath() + File.separatorChar + "command.file");
	OutputStream fileOutput = null;
	int scriptType = 1;		//type of the script: 1 - default, 2 - Plsql_ scripts, 3 - system settings scripts, 4 - scripts run through a procedure
	// Checks run in order and a later match wins. Under a "procedure" update, "Script_x.sql" and
	// "deleteITables.x.sql" become type 4; otherwise deleteITables scripts stay type 1.
	if (scriptName.startsWith("Plsql_"))
		scriptType = 2;
	if (scriptName.startsWith("System_Settings"))
		scriptType = 3;
	if ((scriptName.startsWith("Script_") || scriptName.startsWith("deleteITables")) && dbUpdateType.compareToIgnoreCase("procedure") == 0)
		scriptType = 4;

	int i = 0;

	// Deletes any previous log of the same name first, so the spooled output holds only this run.
	String logName = getNewLogFileName(ABSFolders.getInstance().getSQLScriptsLogFolder(), scriptName);

   try{
	   // Types 1 and 3 share one template. define off keeps & in scripts from being read as a
	   // substitution variable, error rows go to a freshly truncated my_sperrorlog, and any SQL
	   // error exits sqlplus with its code. A sqlscript row is set to 'N' (inserted, or updated on
	   // a duplicate name) and committed before the script runs, then set to 'Y', so a row left at
	   // 'N' marks a script that did not finish.
	   if (scriptType == 1 || scriptType == 3){
	   	line[i++] = "set echo on\r\n";
	   	line[i++] = "set define off\r\n";
	   	line[i++] = "set errorlogging on table " + dbUser + ".my_sperrorlog\r\n";
	   	line[i++] = "truncate table " + dbUser + ".my_sperrorlog;\r\n";
	  	line[i++] = "whenever sqlerror exit sql.sqlcode\r\n";
	   	line[i++] = "spool " + logName + "\r\n";
	   	line[i++] = "\r\ndeclare\r\n";
	   	line[i++] = "begin\r\n";
	   	line[i++] = "  insert into " + dbUser + ".sqlscript (scriptname, issuccessful, createddate) values ('" + scriptName + "', 'N', sysdate);\r\n";
	   	line[i++] = "exception when dup_val_on_index then \r\n";
	   	line[i++] = "  update " + dbUser + ".sqlscript set issuccessful = 'N', modifieddate = sysdate where scriptname = '" + scriptName + "';\r\n";
	   	line[i++] = "end;\r\n";
	   	line[i++] = "/\r\n";
	   	line[i++] = "commit;\r\n\r\n";
	   	line[i++] = "@\"" + abssoluteName + "\"\r\n";
	   	line[i++] = "\r\nupdate " + dbUser + ".sqlscript set issuccessful = 'Y' where scriptname = '" + scriptName + "';\r\n";
	   	line[i++] = "commit;\r\n";
	   	line[i++] = "set errorlogging off\r\n";
	   	line[i++] = "set define on\r\n";
	   	line[i++] = "set echo off\r\n";
	   	line[i++] = "spool off\r\n";
	   	line[i++] = "exit\r\n";
	   }
	   // Same bookkeeping as type 1, but without whenever sqlerror and without the commits, so
	   // sqlplus continues past a failing statement.
	   if (scriptType == 2){
	   	line[i++] = "set echo on\r\n";
	   	line[i++] = "set define off\r\n";
	   	line[i++] = "set errorlogging on table " + dbUser + ".my_sperrorlog\r\n";
	   	line[i++] = "truncate table " + dbUser + ".my_sperrorlog;\r\n";
	   	line[i++] = "spool " + logName + "\r\n";
	   	line[i++] = "\r\ndeclare\r\n";
	   	line[i++] = "begin\r\n";
	   	line[i++] = "  insert into " + dbUser + ".sqlscript (scriptname, issuccessful, createddate) values ('" + scriptName + "', 'N', sysdate);\r\n";
	   	line[i++] = "exception when dup_val_on_index then \r\n";
	   	line[i++] = "  update " + dbUser + ".sqlscript set issuccessful = 'N', modifieddate = sysdate where scriptname = '" + scriptName + "';\r\n";
	   	line[i++] = "end;\r\n";
	   	line[i++] = "/\r\n";
	   	line[i++] = "@\"" + abssoluteName + "\"\r\n";
	   	line[i++] = "\r\nupdate " + dbUser + ".sqlscript set issuccessful = 'Y' where scriptname = '" + scriptName + "';\r\n";
	   	line[i++] = "set errorlogging off\r\n";
	   	line[i++] = "set define on\r\n";
	   	line[i++] = "set echo off\r\n";
	   	line[i++] = "spool off\r\n";
	   	line[i++] = "exit\r\n";
	   	line[i++] = "\r\n";
	   	line[i++] = "\r\n";
	   	line[i++] = "\r\n";
	   }
	   // Copies the script into a temporary file that gathers its whole text into a CLOB c and
	   // passes it to Pack_Script.execScriptFile; the command file then runs that temporary file
	   // instead of the script.
	   if (scriptType == 4){

	   	BufferedReader in = null;
	  	BufferedWriter out = null;
	   	File tempFile;

	   	try{

	   		// The prefix keeps the name up to and including the dot before "sql": "Script_A.sql"
	   		// gives a file named like "Script_A.<digits>.tmp" in the scripts folder, which
	   		// getTempFilesToDelete later finds. A name without ".sql" gives an empty prefix, which
	   		// createTempFile rejects.
	   		tempFile = File.createTempFile(scriptName.substring(0, scriptName.indexOf(".sql") + 1), ".tmp", sqlScriptsDir);
	   		// Removes the file at JVM exit, in case executeScripts has not already deleted it.
	   		tempFile.deleteOnExit();

	   		Path path = Paths.get(abssoluteName);
	   		in = Files.newBufferedReader(path, Charset.defaultCharset());
		
	   		path = Paths.get(tempFile.getAbsolutePath());
	   		out = Files.newBufferedWriter(path, Charset.defaultCharset());

	   		String currentLine;
			
	   		out.write("declare\r\n" +
	   				"c clob := '';\r\n" +
	   				"begin\r\n");

	   		out.write("dbms_output.enable(100000);\r\n" +
	   				"c := c || \'");
	   		// Each line has its single quotes doubled to fit inside the PL/SQL literal, and lines
	   		// that are only "/" are dropped. A "--section break" line closes the current literal
	   		// and starts a new c := c || '...' piece, and the marker line itself is then copied
	   		// into that new piece.
	   		while ((currentLine = in.readLine()) != null){
	   			if (currentLine.contains("--section break"))
	   				out.write("';\r\n" +
				   				"c := c || \'");
	   			if (!currentLine.trim().equalsIgnoreCase("/"))
	   				out.write(currentLine.replaceAll("'", "''") + '\r' + '\n');
	   		}
	   		out.write("';\r\n");
	   		out.write(dbUser + ".Pack_Script.execScriptFile(c);\r\n" +
	   				"end;\r\n" +
	   				"/");
	   		line[i++] = "set echo on\r\n";
	   		line[i++] = "set define off\r\n";
	   		line[i++] = "set errorlogging on table " + dbUser + ".my_sperrorlog\r\n";
	   		line[i++] = "truncate table " + dbUser + ".my_sperrorlog;\r\n";
	   		line[i++] = "whenever sqlerror exit sql.sqlcode\r\n";
	   		line[i++] = "spool " + logName + "\r\n";
	   		line[i++] = "\r\ndeclare\r\n";
	   		line[i++] = "begin\r\n";
	   		line[i++] = "  insert into " + dbUser + ".sqlscript (scriptname, issuccessful, createddate) values ('" + scriptName + "', 'N', sysdate);\r\n";
	   		line[i++] = "exception when dup_val_on_index then \r\n";
	   		line[i++] = "  update " + dbUser + ".sqlscript set issuccessful = 'N', modifieddate = sysdate where scriptname = '" + scriptName + "';\r\n";
	   		line[i++] = "end;\r\n";
	   		line[i++] = "/\r\n";
	   		line[i++] = "commit;\r\n\r\n";
	   		// Server output uses the same 100000 size the wrapper passes to dbms_output.enable, so
	   		// the package's messages reach the spooled log.
	   		line[i++] = "set serveroutput on size 100000\r\n";
	   		line[i++] = "@\"" + tempFile.getAbsolutePath() + "\"\r\n";
	   		line[i++] = "\r\nset serveroutput off\r\n";
	   		line[i++] = "update " + dbUser + ".sqlscript set issuccessful = 'Y' where scriptname = '" + scriptName + "';\r\n";
	   		line[i++] = "commit;\r\n";
	   		line[i++] = "set errorlogging off\r\n";
	   		line[i++] = "set define on\r\n";
	   		line[i++] = "set echo off\r\n";
	   		line[i++] = "spool off\r\n";
	   		line[i++] = "exit\r\n";
	   	}
	   	catch (IOException x){
	   		// Only I/O errors here abort the command file with a ServerArchipelException; the
	   		// reader and writer are closed in finally either way.
	   		serverMgr.handleWithLogOnly(x, "Error while writing command file for script " + scriptName + "\n");
	   		throw new ServerArchipelException ("Error while writing command file!", x.getMessage());
	   	}
	   	finally{
	   		try{
	   			if (in != null) in.close();
	   			if (out != null) out.close();
	   		}
	   		catch(Exception ex){
	   			serverMgr.handleWithLogOnly(ex, "");
	   		}
	   	}
	   }
	   // The old command file is deleted and recreated; a creation failure is rethrown, which
	   // stops the current script.
	   boolean b = false;
	   b = f.delete();
	   try{
	   	b = f.createNewFile();
	   }
	   catch (Exception ex){
				throw new ServerArchipelException ("Command file can not be created: " + ex.getMessage(), ex.getMessage());			   
	   }
	   Path path = Paths.get(f.getAbsolutePath());
	   fileOutput = Files.newOutputStream(path);

	   // Lines are written in the default charset with CRLF endings, skipping the unused null
	   // slots.
	   for (i = 0;i < line.length; i++){
	   	if (line[i] != null){
	   		fileOutput.write(line[i].getBytes(Charset.defaultCharset()));
	   	}
	   }
	   fileOutput.flush();
    }
  	catch (IOException ex)
	  {
   	 	 // Write errors are passed to serverMgr.handle rather than thrown, so executeScriptOracle
   	 	 // still goes on to build the sqlplus command.
   	 	 try{
	   	      	 serverMgr.handle(ex);
   	 	 }
   	 	 catch(Exception x){
   	 		 ExceptionHandlerServer.handleWithLogOnly(x, "");
   	 	 }
	  }
	finally{
   		if (fileOutput != null)
	   		 try{
   				 fileOutput.close();
	   		 }
	   		 catch(Exception ex){
   	 		 try{
   	 			 serverMgr.handle(ex);
   	 		 }
   	 		 catch(Exception x){
   	 			 ExceptionHandlerServer.handleWithLogOnly(x, "");
	   		 }
   		 }
	}
}

/**
 * This function returns a log name for the given script and deletes an existing log file with that name
 * @param path - path to the current logfiles folder
 * @param scriptName - full name of the script file
 * @return full path to the new log file
 */
	private String getNewLogFileName(String path, String scriptName) throws DBToolException
	{
		// "My Script.sql" becomes "My_Script.log". A name without a dot makes substring throw.
		// path is joined without a separator, so it must end in one.
		String logName = scriptName.substring(0, scriptName.lastIndexOf(".")) + ".log";
		logName = logName.replace(' ', '_');

		File f = new File(path + logName);
		if (f.exists())
			if (!f.delete())
				throw new DBToolException("Existing log file " + f.getAbsolutePath() + " can't be deleted.\r\n" +
						"Please check access permissions!", "");

		return path + logName;
	}

/**
 * This function returns the conversion scripts found for the current server version
 * @return list of sql scripts
 * @throws ServerArchipelException 
 */

public List<File> getConversionScriptsToRun() throws ServerArchipelException 
{
    FilenameFilter ff;                          //filter for getting the list of files from the scripts folder
    File[] files;
    final String[] template;

    List<File> scripts= new ArrayList<File>();		//returned list of files

    try{
	    // Builds major.minor.micro, with minor and micro passed through ABSUtil.LeftPad with width
	    // 2 and '0'; only the Plsql_import_packages name uses it.
	    VersionDto serverVersion = serverMgr.getServerVer();
	   	String version = serverVersion.getMajor() + "." + ABSUtil.LeftPad(serverVersion.getMinor(), 2, '0') + "." + ABSUtil.LeftPad(serverVersion.getMicro(), 2, '0');
	   	String revisionNumberForScript = "";
	   	// The build hash is mapped to a revision number when ABSUtil.hashToRevision holds it;
	   	// otherwise the hash itself goes into the file names.
	   	if (ABSUtil.hashToRevision.get(serverVersion.getHash()) != null){
	   		revisionNumberForScript = ABSUtil.hashToRevision.get(serverVersion.getHash()).toString();
	   	}
	   	else{
	   		revisionNumberForScript = serverVersion.getHash();
	   	}
	   	
	   	// The names are searched in this order, which becomes the order of the returned list and
	   	// so the order executeScripts runs them: table deletion, empty database, then import
	   	// packages. Matching ignores case, and only the first hit for each name is kept.
	   	template = new String[] {"deleteITables." + revisionNumberForScript + ".sql", "EmptyITableDatabaseScript." + revisionNumberForScript + ".sql","Plsql_import_packages_" + version + "." + revisionNumberForScript + ".sql"};
	    ff = new FilenameFilter(){
	      public boolean accept(File dir, String name){
	        return name.equalsIgnoreCase(template[0]);
	      }
	    };
	    files = sqlScriptsDir.listFiles(ff);
	    if (files != null && files.length > 0){
	    	scripts.add(files[0]);
	    }

	    ff = new FilenameFilter(){
	      public boolean accept(File dir, String name){
	        return name.equalsIgnoreCase(template[1]);
	      }
	    };
	    files = sqlScriptsDir.listFiles(ff);
	    if (files != null && files.length > 0){
	    	scripts.add(files[0]);
	    }
    
	    ff = new FilenameFilter(){
	      public boolean accept(File dir, String name){
	        return name.equalsIgnoreCase(template[2]);
	      }
	    };
	    files = sqlScriptsDir.listFiles(ff);
	    if (files != null && files.length > 0){
	    	scripts.add(files[0]);
	    }
    
	    //report missing conversion scripts when only some of them were found
	    if (scripts.size() > 0  && scripts.size() < 3){
	      // Nothing is logged when none or all three were found; each missing name is logged with
	      // level 2.
	      for (int i = 0; i < template.length; i++){
	        File scriptChk = new File(sqlScriptsDir + File.separator + template[i]);
	        if (!scripts.contains(scriptChk))
	          ExceptionHandlerServer.addToLog(template[i] + " is missing.", 2);
		  }
		}
	}//try
		
	  catch (Exception ex)
	  {
	       		// Any failure is handled here, and the scripts found so far are still returned.
	       		ExceptionHandlerServer.handle(ex, " ");
	  }

		return scripts;
	}//getConversionScriptsToRun()

	/**
	 * Called only from the finally block of executeScripts.
	 */
	private void setValues(String scriptName, int errorCode, String logName){
		this.currentScriptName = scriptName;
		this.currentErrorCode = errorCode;
		this.currentLogName = logName;
	}

	/**
	 * These getters read what the last executeScripts call stored; before any run they return null
	 * and 0.
	 */
	public String getCurrentScriptName(){
		return this.currentScriptName;
	}
	public int getCurrentErrorCode(){
		return this.currentErrorCode;
	}
	public String getCurrentLogName(){
		return this.currentLogName;
	}
}
