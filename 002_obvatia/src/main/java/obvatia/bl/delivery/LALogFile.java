package obvatia.bl.delivery;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSFolders;
import obvatia.util.FileEncodingWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * This class is able to write messages in a file corresponding to the message import with linen assistant
 * where it is manage to write messages before (with ExceptionHandlerServer), and during the import
 * (with this class)
 */
public class LALogFile {
	
	/**
	 * Lines are always ended with CRLF, whatever the platform separator is.
	 */
	private static final String NEWLINE = "\r\n";
	
	public static final String TAB = "\t";

	private static final String DirNameLA = "LinenAssistant";
	public static final String FileNameImport = "Import_";
	public static final String FileNameExport = "Export_";
	
	/**
	 * The timestamp format is always as yyyyMMdd_hhmmss.
	 */
	protected final static SimpleDateFormat sdftLog = new SimpleDateFormat("yyyyMMdd_hhmmss");

	private static String formatLogStamp(Timestamp time) {
		synchronized (sdftLog) {
			return sdftLog.format(time);
		}
	}
	private OutputStreamWriter fileOutput = null;
	/**
	 * Only used for its pattern; the file name stamp above comes from sdftLog.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	
	protected ArrayList internetOrderCreated;
	
	public LALogFile(String plantCode,String mobileDeviceCode,String fileName,String msgStr) {
		createFile(plantCode,mobileDeviceCode,fileName,msgStr);
	}

	private void createFile(String plantCode,String mobileDeviceCode,String fileName,String msgStr) {
		String path = ABSFolders.getInstance().getLogFolder()+File.separatorChar+DirNameLA;
		File dir = new File(path);
		// Each level is created one at a time with mkdir, so a parent must exist before its child;
		// a failed mkdir is not checked and shows up later as the IOException below.
		if(!dir.isDirectory())
			dir.mkdir();
		path += File.separatorChar+plantCode;
		dir = new File(path);
		if(!dir.isDirectory())
			dir.mkdir();
		path = dir.getPath();
		path += File.separatorChar+mobileDeviceCode;
		dir = new File(path);
		if(!dir.isDirectory())
			dir.mkdir();
		path = dir.getPath();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		// The log file name is the given prefix plus the lower-precision sdftLog stamp, so two
		// loggers for the same plant and device created in the same second, or twelve hours apart,
		// resolve to the same path.
		path += File.separatorChar+fileName+formatLogStamp(currentTime)+".txt";
		try {
			// On failure fileOutput stays null, and every later write and closeFile call then
			// returns silently instead of throwing.
			fileOutput = new FileEncodingWriter(path);
			fileOutput.write(msgStr+" at "+formatLogStamp(currentTime));
			fileOutput.write(NEWLINE);
			fileOutput.flush();
		} catch (IOException e) {
			ExceptionHandlerServer.addToLogOnly("I/O exception when write in xml file "+FileNameImport+mobileDeviceCode+".txt");
		}
	}
	/**             
	 * <p>This function is use to close the file opened with the constructor</p>
	 * 
	 */
	public void closeFile() {
		if (fileOutput != null) {
			try {
				fileOutput.close();
			} 
			catch (IOException ioe) {
				ExceptionHandlerServer.handleWithLogOnly(ioe, "I/O exception when close file ");
			}
		}
	}
	/**             
	 * <p>This function is use to store the string entering in the parameter 
	 * with a carriage return during the connection.</p>
	 * 
	 */
	public void write(String strMsg) {
		// A null message is skipped rather than written as "null".
		if (fileOutput == null || strMsg == null) {
			return;
		}

		try {
			fileOutput.write(strMsg);
			fileOutput.write(NEWLINE);
			fileOutput.flush();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "I/O exception when write in file "+strMsg);
		}
	}
	/**
	 * <p>This function is use to store the string entering in the parameter 
	 * with a if there is an exception in parameter it is manage to write the
	 * stackTrace in the bloc note during the connection</p>
	 * 
	 */
	public void write(Exception exception,String strMsg) {
		if (fileOutput == null || strMsg == null) {
			return;
		}

		String strStackTrace = null;

		if (exception == null) {
			strStackTrace = "-no stack trace-";
		} else {
			// The buffer is only an initial capacity; ByteArrayOutputStream grows past it if the
			// trace is longer.
			int bufferSize = 1024 * 1024;
			ByteArrayOutputStream os = new ByteArrayOutputStream( bufferSize );
			// Auto-flush makes sure the whole trace is in the byte buffer before toString reads
			// it.
			PrintStream ps = new PrintStream( os, true );
			exception.printStackTrace( ps );
			strStackTrace = os.toString();
		}

		try {
			fileOutput.write(strMsg);
			fileOutput.write(NEWLINE);
			fileOutput.write( strStackTrace);
			fileOutput.write(NEWLINE);
			fileOutput.flush();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,  "I/O exception when write in file "+strMsg);
		}
	}
	public void setOrderList(ArrayList listOrder) {
		this.internetOrderCreated = listOrder;
	}
	public ArrayList getOrderList() {
		return this.internetOrderCreated;
	}
	
	/**
	 * Will save an xml string in &lt;logFolder&gt;/LinenAssistant/&lt;plantCode&gt;/&lt;timestamp&gt;/Import_&lt;mobileDeviceCode&gt;.txt
	 */
	public static void saveXMLIntoFiles(String plantCode, String mobileDeviceCode, String laXML) {
		// Empty or null XML produces no folder and no file.
		if(laXML==null || laXML.equals("")){
			return;
		}
		//  log folder -> LinenAssistant
		String path = ABSFolders.getInstance().getLogFolder()+File.separatorChar+DirNameLA;
		File dir = new File(path);
		if(!dir.isDirectory())
			dir.mkdir();
		//  LinenAssistant -> <plantCode>
		path += File.separatorChar+plantCode;
		dir = new File(path);
		if(!dir.isDirectory())
			dir.mkdir();
		path = dir.getPath();
		//create the directory with the current date. In this directory we will have the xml string
		// <plantCode> -> <timestamp>
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		// Each call gets its own timestamp folder, so separate imports keep separate copies unless
		// they fall within the same second.
		path += File.separatorChar+formatLogStamp(currentTime);
		dir = new File(path);
		if(!dir.isDirectory())
			dir.mkdir();
		path = dir.getPath();
		//save the XML file into this folder
		OutputStreamWriter fileOutputXML = null;
		try {
			fileOutputXML = new FileEncodingWriter(path+File.separatorChar+FileNameImport+mobileDeviceCode+".txt");
			fileOutputXML.write(laXML);
			fileOutputXML.write(NEWLINE);
			fileOutputXML.flush();
		} catch (IOException e) {
			ExceptionHandlerServer.addToLogOnly("I/O exception when write in xml file "+FileNameImport+mobileDeviceCode+".txt");
		}finally{
			// The writer is closed here whether or not writing succeeded, unlike the instance
			// logger, which stays open until closeFile.
			if(fileOutputXML != null){
				try {
					fileOutputXML.close();
				} catch (IOException ioe) {
					ExceptionHandlerServer.addToLogOnly("I/O exception when write in xml file "+FileNameImport+mobileDeviceCode+".txt");
				}
			}
		}
	}
}
