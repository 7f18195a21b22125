/*
 * Configures log4j from a properties file and has log4j watch that file for changes. The file is
 * checked first and the result is logged, but configuration goes ahead either way. The log folder
 * is a separate static value with a setter and a getter.
 */
package obvatia;

import obvatia.exceptions.ExceptionHandlerServer;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

/**
 * Initialize log properties and watch changes in the configuration file
 */
public class InitLogger {
	
	private static String logFolder=null;
	/**
	 * Milliseconds between checks of the file for changes: 30000 means every 30 seconds.
	 */
	private static long MODIFICATION_CHECK_DELAY=30000L;

	public static void initLogger( String fileName){		
		checkLogPropertiesFile(fileName);			
		PropertyConfigurator.configureAndWatch(fileName,MODIFICATION_CHECK_DELAY);
	}
	
	public static void setLogFolder( String folderName ){
		logFolder = folderName;
	}
	
	public static String getLogFolder(){
		return( logFolder );
	}
	
	public static void checkLogPropertiesFile(String fileName){
		File f = new File(fileName);
		if((f.exists()) && f.canRead()){			
			ExceptionHandlerServer.addToLogOnly("Set log configuration file " + fileName, 2);
		}else{
			ExceptionHandlerServer.addToLogOnly("Log configuration file (" + fileName + ") not found!", 2);			
		}
	}
}
