/*
 * Imports HL7 admission, discharge and transfer messages from a directory of .hl7 files and passes
 * each parsed patient record to HL7Procedures.processHL7Message. initialize must run first: it
 * sets the plant and loads the shared resource bundle that the log helpers and the parser read.
 * doImport reads the directory path from the plant setting IMPDIRHL7 and creates the Done and
 * Error subfolders. It then parses each file through getHL7MessageFromSource into an inner
 * HL7Message, builds a ClientResident with HL7Message.getClient, and moves the file to Done or
 * Error. Every step and outcome is written to a log file under the processes log folder.
 */
package obvatia.bl.pwb;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.HL7Exception;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup its own instance, so plant and session are per import
 * run; res and nf0 are static and shared by all instances.
 */
@Service
@Scope("prototype")
public class HL7Interface implements MethodObject {
/**
 * Static and overwritten by each initialize call with the current session's language, so the
 * static showMessage and every HL7Message built here read the most recently loaded bundle.
 */
protected static ABSResourceBundle res;
/**
 * Every log entry written by addToLog ends with this carriage-return/line-feed pair.
 */
private static final String CRLF = "\r\n";  
private static final String CR = "\r";  
private static final String LF = "\n";
private static final String SPACE = " ";
private static final String TAB = "    ";
/**
 * Captured once when the bean is created; initialize reads the language from this session.
 */
private Session session = AppServer.getCurrentSession();
private Plant plant;
private static NumberFormat nf0;
private IPDPlant pdPlant;
/**
 * Compared after lower-casing both sides, so names ending in .HL7 or .Hl7 are also picked up.
 */
static final String importFileNameExtension = ".hl7";
static final String folderImportedOk = "Done";
static final String folderImportedError = "Error";

/**
 * Must be called before doImport, because doImport and the static log helpers read plant and res,
 * and getHL7MessageFromSource hands res to each HL7Message.
 */
public void initialize(Plant pl) throws ServerArchipelException {
            plant = pl;
            res = ABSResourceBundle.getBundle("HL7Interface_Res",
					ABSUtil.getLocale(session.getCurrentLanguage()
							.getCode()));
            pdPlant.loadInfo(plant);
            nf0 = NumberFormat.getInstance();
            nf0.setMinimumFractionDigits(0);
            nf0.setMaximumFractionDigits(0);
            nf0.setParseIntegerOnly(true);
            nf0.setGroupingUsed(false);
}

public void doImport() throws ServerArchipelException {
			
			FileWriter logProcessing = null;
			
			try {
				File logF = createLogFile("ImportHL7");
				// The second argument is true when the file already exists, so runs that start in
				// the same minute share one log name and append to it instead of overwriting it.
				logProcessing = new FileEncodingWriter(logF, logF.exists());
				String dirPath = "";
				
				try {
					// A failure while reading the setting is logged and treated like a missing
					// setting, so the run ends at the empty-path check below.
					dirPath = AppServer.getInstance().getStringSettingValue(plant, "IMPDIRHL7");
				} catch (Exception ex) {
		            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "IMPDIRHL7");
		            dirPath = null;
				}
				
				// A null path or one holding only blanks ends the run with a logged message; no
				// folders are created and no files are touched.
				if ((dirPath == null) || (dirPath.trim().equals(""))){
					showMessage(logProcessing, res.getString("msgNoImpDirectory"));
					closeLog(logProcessing);
					return;
				}
				else{
					
					try {
						ABSUtil.checkFolderExists(dirPath);
					} catch (FileNotFoundException fnfe) {
						showMessage(logProcessing, res.getString("msgImpDirectoryInvalid"));
						closeLog(logProcessing);
						return;
					}
					
					// Processed files are moved into Done or Error subfolders of the import
					// directory. Each folder is created if absent and then checked, and the run
					// stops if either one cannot be confirmed.
					String dirPathOk = dirPath + File.separator + folderImportedOk;
					HelperTools.makeFolder(dirPathOk);
					try {
						ABSUtil.checkFolderExists(dirPathOk);
					} catch (FileNotFoundException fnfe) {
						showMessage(logProcessing, res.getString("msgErrCreatingSubdirDone"));
						closeLog(logProcessing);
						return;
					}
					String dirPathError = dirPath + File.separator + folderImportedError;
					HelperTools.makeFolder(dirPathError);
					try {
						ABSUtil.checkFolderExists(dirPathError);
					} catch (FileNotFoundException fnfe) {
						showMessage(logProcessing, res.getString("msgErrCreatingSubdirError"));
						closeLog(logProcessing);
						return;
					}
					
					File folderWithExports = new File(dirPath);
					// Only regular files whose lower-cased name ends in the extension are kept;
					// subdirectories such as Done and Error are skipped because isFile is false
					// for them.
					File[] filesToProcess = folderWithExports.listFiles(new FileFilter() {
						public boolean accept(File pathname) {
							String fileName = pathname.getName().toLowerCase();
							boolean fileOk = (pathname.isFile() && 
									(fileName.endsWith(importFileNameExtension.toLowerCase())));
							return fileOk;
						}
					});
					showMessage(logProcessing, " ");
					showMessage(logProcessing, res.getString("logImportNameStarted"));
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
					String hlp = sdf.format(Calendar.getInstance().getTime());
					showMessage(logProcessing, res.getString("logImportDateTime") + " " + hlp);
					showMessage(logProcessing, res.getString("logImpDirectory") + " " + dirPath);
					showMessage(logProcessing, "");
						
					// listFiles returns null if the directory cannot be read; this case and an
					// empty array both log the same no-files message and end the run.
					if ((filesToProcess == null) || (filesToProcess.length == 0)){
						showMessage(logProcessing, res.getString("msgNoFilesToImport"));
						closeLog(logProcessing);
						return;
					}
					else {
						int totFilesOk = 0;
						int totFilesError = 0;
						
						// A single HL7Procedures bean handles every file in this run.
						HL7Procedures hl7Procedures = Main.getBean(HL7Procedures.class);
						HL7Message hl7Message;
						
						File dirOk = null;
						File fileOk = null;
						File dirErr = null;
						File fileErr = null;
		            	dirOk = new File(dirPathOk);
		            	dirErr = new File(dirPathError);
		            	File dest = null;
		            	
						// Files are handled one at a time. Only an HL7Exception is caught per
						// file, which sends that file to Error and moves on; any other exception
						// leaves the loop and skips the remaining files.
						for (int k = 0; k < filesToProcess.length; k++){
							showMessage(logProcessing, res.getString("msgProcessingFile") + " " + filesToProcess[k].getName());
							try {
								hl7Message = getHL7MessageFromSource(logProcessing, filesToProcess[k]);
								// A null result means the file had no non-blank line, or its first
								// line failed in a way that getHL7MessageFromSource passed to the
								// exception handler.
								if (hl7Message == null) {
									throw new HL7Exception(res.getString("msgInvalidHL7Message"));
								} else {
									ClientResident c = hl7Message.getClient();
									
									String eventType = hl7Message.getEventType();
									// getClient always sets a DepartmentRoom with a Department, so
									// this chain of getters has an object at each step; only the
									// values inside may be null.
									hl7Procedures.processHL7Message(eventType,
												        			c.getCustomer().getName(),
												        			c.getClientNumber(), 
												        			c.getDepartmentRoom().getDepartment().getLegacyDepartmentCode(),
												        			c.getDepartmentRoom().getRoomNumber(),
												        			c.getDeceseadDate(),
												        			c.getRemark(),
												        			c.getName(),
												        			c.getFirstName(),
												        			c.getSearchName(),
												        			c.getGender(),
												        			c.getPhoneNumber(),
												        			c.getDateActive(),
												        			c.getDateInactive(),
												        			c.getPresortNumber(),
												        			c.getBirthDate(),
												        			c.getAdminNumber());
									
				            		// The file keeps its name in the Done folder; the return value
				            		// of renameTo is not checked.
				            		dest = new File(dirOk, filesToProcess[k].getName());
				            		filesToProcess[k].renameTo(dest);
									
									totFilesOk++;
								}
								
							} catch(HL7Exception hex){
								showMessage(logProcessing, hex.getMessage());
								
			            		dest = new File(dirErr, filesToProcess[k].getName());
			            		filesToProcess[k].renameTo(dest);
								
								totFilesError++;
							}
							showMessage(logProcessing, " ");
							
							// sterg fisierul de pe disc
							filesToProcess[k].delete();
						}
						
						// Counts are per file, not per line: one file carries one message.
						showMessage(logProcessing, res.getString("msgImportedLinesOk") + " " + totFilesOk);
						showMessage(logProcessing, res.getString("msgImportedLinesError") + " " + totFilesError);
						return;
					}
				}
			}
			catch (ServerArchipelException | IOException ex) {
				// Ends the whole run on a setting, folder or log-writing failure; the finally
				// block below still closes the log.
				ExceptionHandlerServer.handle(ex);
				return;
			} finally{
	            // The early-return paths have already called closeLog, so this close can run on a
	            // writer that is already closed; any exception here is only logged.
	            try {
	            	if(logProcessing != null)
	            		logProcessing.close();
	            } catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
	            }
			}
	}

// in acest fisier vin 1 sau mai multe segmente MSH-EVN-PID si altele, toate MSH vor fi pe o linie,
// toate EVN pe o alta linie si asa mai departe; fiecare camp este separat prin '|' si fiecare
// subcamp este separat prin '^'
public HL7Message getHL7MessageFromSource(FileWriter log, File importFile) throws HL7Exception, ServerArchipelException {
		
		// Returns null when the file has no non-blank line. Otherwise it returns an HL7Message fed
		// with each segment line in file order; segment order matters because each setter checks
		// which earlier segments it has already seen.
		HL7Message hl7Message = null;
		
		BufferedReader bufferedReader = null;
        String segment = "";

        try {
			
			// The file is decoded as UTF-8 whatever the platform default charset is.
			bufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(importFile.getAbsolutePath()),
					StandardCharsets.UTF_8));
				
			int crtLine = 0;
			
			String errMsg = "";
			
			// Each line is one segment. readLine splits on CR, LF or CRLF, so files using any of
			// these line ends are read the same way.
			while ((segment = bufferedReader.readLine()) != null) {
				
				// Lines holding only whitespace are skipped and not counted in crtLine.
				if (segment.trim().equalsIgnoreCase("")) { // linie vida, nu contine MSH/EVN/PID/...
					continue;
				}
				
				crtLine++;
				
				errMsg = "";
						
				// The message is created when the first non-blank line arrives, so a file of blank
				// lines gives null.
				if (hl7Message == null){
					hl7Message = new HL7Message(res);
				}

				try {
					hl7Message.setAndParseSegment(segment);
				}
				catch (HL7Exception he) {
					// Type 1 is thrown only for a segment whose prefix has no parser (for example
					// ZLI or other Z segments). Such lines are skipped and reading goes on.
					if (he.getExceptionType() == 1) { // pot fi linii de tip Zxx
						continue;
					}
					else {
						throw he;
					}
				}
				
			} // terminat fisier
		} catch (Exception ex) {
            // Any other exception, including a rethrown HL7Exception or an IOException, goes to
            // the handler and ends reading; the message built up to that point is still returned.
            ExceptionHandlerServer.handle(ex);
        }finally {
            try {
                if(bufferedReader != null)
                    bufferedReader.close();
            }
            catch(java.io.IOException ioe) {
                ExceptionHandlerServer.handleWithLogOnly(ioe, "");
            }
		}

		// The message is returned unvalidated; required segments and fields are checked later by
		// getClient.
		return hl7Message;
	}
	
	/**
	 * Throws IOException to its caller; showMessage is the wrapper that catches it.
	 */
	protected static void addToLog(FileWriter fw, String message)
			throws IOException {
		fw.write(message + CRLF);
	}

	/**
	 * Builds a name from the given prefix and the current time in the pattern yyyyMMdd_HHhmm plus
	 * .txt, inside a processes subfolder of the log folder. The subfolder is created if needed;
	 * the file itself is not created here.
	 */
	protected File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());
		fileName = fileName + "_" + logMask + ".txt";
		String folder = ABSFolders.getInstance().getLogFolder()
				+ File.separatorChar + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	/**
	 * A null writer is ignored, and a failure on close is only logged, so callers can return right
	 * after calling it.
	 */
	private void closeLog(FileWriter fw) {
		try {
			if (fw != null) {
				fw.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					res.getString("importProcessName"));
		}
	}

	/**
	 * Does nothing when the writer is null. A write failure is logged and swallowed, so logging
	 * never interrupts the import.
	 */
	protected static void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						res.getString("Cannot_write_to"));
			}
		}
	}

	
    //-- clasa interna pentru mesajele HL 7
public class HL7Message
{
    /**
     * The default separators are used when the one-argument constructor is chosen. Escape decoding
     * always uses the standard characters, whatever separators are set here.
     */
    private String fieldSeparator = "|";
    private String subfieldSeparator = "^";
    private ABSResourceBundle res;
    
    public static final String SEGMENT_PREFIX_MSH = "MSH";
    public static final String SEGMENT_PREFIX_EVN = "EVN";
    public static final String SEGMENT_PREFIX_PID = "PID";
    public static final String SEGMENT_PREFIX_ZPI = "ZPI";
    public static final String SEGMENT_PREFIX_PV1 = "PV1";
    public static final String SEGMENT_PREFIX_ZPV = "ZPV";
    public static final String SEGMENT_PREFIX_ZLI = "ZLI";
    
    public static final String EVENT_TYPE_A01 = "A01";
    public static final String EVENT_TYPE_A02 = "A02";
    public static final String EVENT_TYPE_A03 = "A03";
    public static final String EVENT_TYPE_A04 = "A04";
    public static final String EVENT_TYPE_A08 = "A08";
    public static final String EVENT_TYPE_A21 = "A21";
    public static final String EVENT_TYPE_A22 = "A22";
    public static final String EVENT_TYPE_A23 = "A23";
    
    private static final int NR_OF_ENCODED_CHARS = 5;
    
    /**
     * A non-null value records that a segment of that type has been seen; the setters use these
     * fields to enforce the order MSH, EVN, PID, then ZPI or PV1, then ZPV.
     */
    private String segmentMSH = null;
    private String segmentEVN = null;
    private String segmentPID = null;
    private String segmentZPI = null; 
    private String segmentPV1 = null;
    
    /**
     * Lazily computed values cached from the raw segment fields below. The getters fill them on
     * first use, and several recompute them on every call.
     */
    private String eventIDMsh, eventIDEvn; // identificatorul de tipul evenimentului
    private String customerName; // numele locatiei
    private long clientNumber; // numarul pacientului
    private String clientName; // numele complet al pacientului
    private String clientSearchName; // ?prima parte? din numele pacientului
    private String clientFirstName; // prenumele pacientului
    private byte clientGender; // sex pacient
    private String clientPhoneNumber; // numarul de telefon fix al pacientului
    private java.sql.Date clientDeceasedDate; //data decesului
    
    private java.sql.Date clientDateActive; // data in care pacientul a intrat in spital
	private String departmentNumberStr; //numarul sectiei
	private long departmentNumber; //numarul sectiei
	private String roomNumber; //numarul salii
	private java.sql.Date endDate; // data la care pacientul a parasit spitalul
	
	private String remark; // discharge disposition din H.L. 7
	
	private char[] MSH_encodingChars; // encoding characters
	
	private String MSH_eventType;
	private String EVN_eventType;
	
	/**
	 * Raw field values kept exactly as the setters cut them out of the segment text; they are
	 * decoded and split only in the getters.
	 */
	private String PID_patientInternalID;
	private String PID_patientAlternateID;
	private String PID_patientName;
	private Timestamp PID_patientDateOfBirth;
	private String PID_patientSex;
	private String PID_patientPhoneHome;
	
	private String PV1_patientAssignedLocation;
	private String PV1_dischargeDisposition;
	
	private String PV1_admitDateTimeStr;
	private Timestamp PV1_dischargeDateTime;
	
	private String ZPI_dateOfDeceaseStr;
	
	private String ZPV_currentUnit;
	private String ZPV_currentUnit_descriptionInstitution;
	
	/**
	 * Uses '|' between fields and '^' between subfields.
	 */
	public HL7Message(ABSResourceBundle res)
    {
		this(res, "|");
	}
    
    //-- constructor                                                     
    public HL7Message(ABSResourceBundle res, String fieldSeparator)
    {
    	this(res, fieldSeparator, "^");
    }
    
    //-- constructor
    public HL7Message(ABSResourceBundle res, String fieldSeparator, String subfieldSeparator) {
    	// A null bundle falls back to the default-locale HL7Interface_Res bundle, so the error
    	// messages can always be resolved.
    	this.res = res;
    	if (this.res == null) {
    		this.res = ABSResourceBundle.getBundle("HL7Interface_Res");
    	}
    	this.fieldSeparator = fieldSeparator;
        this.subfieldSeparator = subfieldSeparator;
        segmentMSH = null;
        segmentEVN = null;
        segmentPID = null;
        segmentZPI = null; 
        segmentPV1 = null;
    }
    
    //-- daca input contine secvente HL7 speciale le transforma in valori initiale
    private String decodeHL7String(String input) {
    	// Null and blank input are returned unchanged.
    	if ((input == null) || (input.trim().equalsIgnoreCase(""))) {
    		return input;
    	}
    	else {
    		String hlp1, hlp2;
    		String str = input;
    		String WW = "\\"; // escape character
    		int pos = str.indexOf(WW); // prima aparitie
    		int len = str.length();
    		// Handles each backslash from left to right. A three-character escape (backslash,
    		// letter, backslash) is replaced by one character, so "A\F\B" becomes "A|B" and
    		// "x\E\y" becomes "x\y".
    		while (pos >= 0){
    			len = str.length();
    			// The check needs two characters after the backslash; a backslash near the end of
    			// the string is left as it is.
    			if (pos + 2 < len ){ // trebuie mai sunt 2 caractere
    				hlp1 = str.substring(pos + 1, pos + 2); // urmatorul
    				hlp2 = str.substring(pos + 2, pos + 3); //  si ala mai urmatorul
    				// The letter match ignores case, and at most one of these branches can fire
    				// because each one tests a different letter.
    				if (WW.equalsIgnoreCase(hlp2) && (hlp1.equalsIgnoreCase("F"))) { // field separator
    					str = str.substring(0, pos) + "|" + str.substring(pos + 3, len);
    				}
    				if (WW.equalsIgnoreCase(hlp2) && (hlp1.equalsIgnoreCase("S"))) { // component separator, secondary
    					str = str.substring(0, pos) + "^" + str.substring(pos + 3, len);
    				}
    				if (WW.equalsIgnoreCase(hlp2) && (hlp1.equalsIgnoreCase("T"))) { // subcomponent separator
    					str = str.substring(0, pos) + "&" + str.substring(pos + 3, len);
    				}
    				if (WW.equalsIgnoreCase(hlp2) && (hlp1.equalsIgnoreCase("R"))) { // repetition separator
    					str = str.substring(0, pos) + "~" + str.substring(pos + 3, len);
    				}
    				if (WW.equalsIgnoreCase(hlp2) && (hlp1.equalsIgnoreCase("E"))) { // escape character
    					str = str.substring(0, pos) + WW + str.substring(pos + 3, len);
    				}
    			}
    			// The search restarts one past the current position, so a backslash produced by
    			// the \E\ escape is not read again as the start of a new escape.
    			pos = str.indexOf(WW, pos + 1);
    		}
    		
    		return str;
    	}
    }
    
    // returneaza event type sub forma de string
    public String getEventType() {
    	// Decoding runs on every call, even when the cached value is returned.
    	return decodeHL7String(getEventIDMsh());
    }
    
    // returneaza event type sub forma de string
    private String getEventIDEvn() {
    	eventIDEvn = EVN_eventType;
    	return eventIDEvn;
    }

    // returneaza event type sub forma de string
    private String getEventIDMsh() {
    	// A blank cached value causes another parse, which gives the same result while
    	// MSH_eventType is unchanged.
    	if ((eventIDMsh != null) && (!eventIDMsh.trim().equalsIgnoreCase(""))){
    		return eventIDMsh;
    	}
    	else {
    		parseEventIDMsh();
    		return eventIDMsh;
    	}
    }
    
    // takes eventId as ADT^Axx -> Axx
    private void parseEventIDMsh() {
    	// Reset first, so a missing field or a missing "ADT" plus subfield-separator prefix leaves
    	// an empty event type, which getClient rejects.
    	eventIDMsh = "";
    	if ((MSH_eventType == null) || (MSH_eventType.trim().equalsIgnoreCase(""))){
    		return;
    	}
    	else {
    		// With the default separator this finds "ADT^"; for "ADT^A08" the three characters
    		// after it give "A08".
    		String str = "ADT" + subfieldSeparator;
    		int idx = MSH_eventType.indexOf(str);
    		if (idx < 0) {
    			return;
    		}
    		else {
    			// If fewer than three characters follow the prefix, the rest is taken, so "ADT^A0"
    			// gives "A0".
    			if ((idx + str.length() + 3) <=  MSH_eventType.length()){
    				eventIDMsh = MSH_eventType.substring(idx + str.length(), idx + str.length() + 3);
    			}
    			else{
    				eventIDMsh = MSH_eventType.substring(idx + str.length(), MSH_eventType.length());
    			}
    		}
    	}
    }
    
    // takes customer (location) name
    private String getCustomerName() {
    	// A value cached by an earlier call is returned without truncation or decoding.
    	if ((customerName != null) && (!customerName.trim().equalsIgnoreCase(""))){
    		return customerName;
    	}
    	else {
    		parseCustomerName();
    		// The trimmed name is cut to its first 40 characters before decoding.
    		if ((customerName != null) && (customerName.trim().length() > 40)){
    			customerName = customerName.trim().substring(0, 40);
    		}
    		
    		return decodeHL7String(customerName);
    	}
    }
    
    // returneaza clientNumber
    private long getClientNumber() {
    	// Zero is the "not found" value, so a parse that failed is tried again on the next call.
    	if (clientNumber > 0L){
    		return clientNumber;
    	}
    	else {
    		clientNumber = 0L;
    		// The number is the text before the first subfield separator, so "12345^^^X" gives
    		// 12345. A value that starts with the separator, or text that is not numeric, leaves
    		// 0.
    		if (PID_patientInternalID != null){
    			int idx = PID_patientInternalID.indexOf(subfieldSeparator);
    			if (idx != 0){
    				String s = (idx > 0) ? PID_patientInternalID.substring(0, idx) : PID_patientInternalID;
    				try {
						clientNumber = Long.parseLong(s);
					} 
					catch (NumberFormatException ex) {
						clientNumber = 0L;
					}
    			}
    		}
    		return clientNumber;
    	}
    }
    
    // returneaza clientName
    private String getClientName() {
    	// clientName, clientSearchName and clientFirstName come from one parseClientNames call, so
    	// each of these getters refills all three.
    	if ((clientName != null) && (!clientName.trim().equalsIgnoreCase(""))){ // exista numele
    		return clientName;
    	}
    	else {
    		parseClientNames();
    		return decodeHL7String(clientName);
    	}
    }
    
    // returneaza clientSearchName
    private String getClientSearchName() {
    	if ((clientSearchName != null) && (!clientSearchName.trim().equalsIgnoreCase(""))){
    		return clientSearchName;
    	}
    	else {
    		parseClientNames();
    		return decodeHL7String(clientSearchName);
    	}
    }
    
    // returneaza clientFirstName
    private String getClientFirstName() {
    	if ((clientFirstName != null) && (!clientFirstName.trim().equalsIgnoreCase(""))){
    		return clientFirstName;
    	}
    	else {
    		parseClientNames();
    		return decodeHL7String(clientFirstName);
    	}
    }
    
    // takes institution description (4th subfield of ZPV current unit) as customer (location) name
    private void parseCustomerName() {
    	// The result is null when there is no ZPV segment, or when its current-unit field has
    	// fewer than three subfield separators.
    	customerName = null;
    	if (ZPV_currentUnit == null){
    		return;
    	}
    	else {
    		ZPV_currentUnit_descriptionInstitution = null;
    		// Finds the first four separators in turn. The text between the third and fourth, or
    		// after the third when there is no fourth, is taken: "a^b^c^d^e" gives "d".
    		int idx = ZPV_currentUnit.indexOf(subfieldSeparator);
    		if (idx >= 0 ) {
    			int idx1 = ZPV_currentUnit.indexOf(subfieldSeparator, idx + 1);
    			if (idx1 >= 0) {
    				int idx2 = ZPV_currentUnit.indexOf(subfieldSeparator, idx1 + 1);
    				if (idx2 >= 0) {
    					int idx3 = ZPV_currentUnit.indexOf(subfieldSeparator, idx2 + 1);
    					if (idx3 >= 0) {
    						ZPV_currentUnit_descriptionInstitution = ZPV_currentUnit.substring(idx2 + 1, idx3);
    					}
    					else {
    						ZPV_currentUnit_descriptionInstitution = ZPV_currentUnit.substring(idx2 + 1, ZPV_currentUnit.length());
    					}
    					
    				}
    			}
    		}

    		customerName = ZPV_currentUnit_descriptionInstitution;
    	}
    }
    
    // takes clientName
    private void parseClientNames() {
    	// nume nastere^prenume
    	clientName = null;
    	clientSearchName = null;
    	clientFirstName = null;
    	if (PID_patientName == null){
    		return;
    	}
    	else {
    		String birthName = "";
    		String firstName = "";
    		// "Doe^John^X" gives birth name "Doe" and first name "John"; anything after the second
    		// subfield is dropped.
    		int idx = PID_patientName.indexOf(subfieldSeparator);
    		if (idx >= 0){
    			birthName = PID_patientName.substring(0, idx);
    			int idx1 = PID_patientName.indexOf(subfieldSeparator, idx + 1);
    			if (idx1 >= 0){
    				firstName = PID_patientName.substring(idx + 1, idx1);
    			}
    			else{
    				firstName = PID_patientName.substring(idx + 1, PID_patientName.length());
    			}
    		}
    		else {
    			// With no separator the whole trimmed value is the birth name and the first name
    			// is empty.
    			birthName = PID_patientName.trim();
    			firstName = "";
    		}
    		
    		// The full name is the birth name, a space and the first name, trimmed, so an empty
    		// first name leaves no trailing space.
    		clientName = birthName + " " + firstName;
    		clientName = clientName.trim();
    		clientSearchName = birthName;
    		clientFirstName = firstName;
    	}
    }
    
    // returneaza sexul pacientului
    private byte getClientGender() {
    	// The codes are 0 for unknown or empty, 1 for "M" and 2 for "F". The match is
    	// case-sensitive, so "m" gives 0.
    	clientGender = 0; // unknown
    	if ((PID_patientSex == null) || (PID_patientSex.trim().equalsIgnoreCase(""))){
    		return clientGender;
    	}
    	else {
    		if (PID_patientSex.equals("M")){
    			clientGender = 1;
    		}
    		if (PID_patientSex.equals("F")){
    			clientGender = 2;
    		}
    		return clientGender;
    	}
    }

    // returneaza numarul de telefon
    private String getClientPhoneNumber() {
    	// Recomputed on each call from the raw field, trimmed and then decoded; a missing field
    	// gives null.
    	clientPhoneNumber = null;
    	if (PID_patientPhoneHome != null){
    		clientPhoneNumber = PID_patientPhoneHome.trim();
    	}
    	return decodeHL7String(clientPhoneNumber);
    }
    
    // returneaza data decesului
    private java.sql.Date getClientDeceasedDate() throws ParseException {
    	// A ParseException from parseTimestamp reaches the caller. A deceased-date value whose
    	// length parseTimestamp does not handle gives null without an exception.
    	clientDeceasedDate = null;
    	if (ZPI_dateOfDeceaseStr != null){
    		Timestamp t = parseTimestamp(ZPI_dateOfDeceaseStr);
    		if (t != null) {
    			clientDeceasedDate = new java.sql.Date(t.getTime());
    		}
    	}
    	return clientDeceasedDate;
    }

    // returneaza data cand pacientul a intrat in clinica (asa cum e scris in interfata H.L.7)
    private java.sql.Date getClientDateActive() throws ParseException {
    	clientDeceasedDate = null;
    	// An admission value of unsupported length gives a null timestamp, and the field keeps
    	// whatever value it held before.
    	if (PV1_admitDateTimeStr != null){
    		Timestamp t = parseTimestamp(PV1_admitDateTimeStr);
    		if (t != null) {
    			clientDateActive = new java.sql.Date(t.getTime());
    		}
    	}
    	return clientDateActive;
    }

    // returneaza data nasterii
    private java.sql.Date getClientBirthDate() {
    	// The date of birth was already parsed in setSegmentPID; an unparsable value was stored as
    	// null there.
    	if (PID_patientDateOfBirth == null){
    		return null;
    	}
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(PID_patientDateOfBirth);
    	return new java.sql.Date(cal.getTimeInMillis());
    }

    // returneaza numarul sectiei in format String
    private String getDepartmentNumberStr() {
    	// Parses again on every call and resets departmentNumber and roomNumber as a side effect.
    	parseDepartmentNumberAndRoom();
    	return decodeHL7String(this.departmentNumberStr);
    }

    // returneaza numarul sectiei in format long
    private long getDepartmentNumber() {
    	// Zero means unset, so a non-numeric department code is parsed again on each call.
    	if (departmentNumber > 0L) {
    		return departmentNumber;
    	}
    	else {
    		parseDepartmentNumberAndRoom();
    		return departmentNumber;
    	}
    }

    // returneaza numarul salii
    private String getRoomNumber() {
    	if ((this.roomNumber != null) && (!this.roomNumber.trim().equalsIgnoreCase(""))) {
    		return roomNumber;
    	}
    	else {
    		parseDepartmentNumberAndRoom();
    		return decodeHL7String(this.roomNumber);
    	}
    }
    
    // takes clientDeparmentNumber and roomNumber
    private void parseDepartmentNumberAndRoom() {
    	// All three outputs are reset first, so a missing or blank location leaves the number 0
    	// and both strings null.
    	departmentNumber = 0L;
    	departmentNumberStr = null;
    	roomNumber = null;
    	if ((PV1_patientAssignedLocation == null) || (PV1_patientAssignedLocation.trim().equalsIgnoreCase(""))){
    		return;
    	}
    	else {
    		// Splits at the first subfield separator only: "04^12" gives department "04" (number
    		// 4) and room "12", while "04^12^B" gives room "12^B".
    		int idx = PV1_patientAssignedLocation.indexOf(subfieldSeparator);
    		String s1 = "";
    		String s2 = "";
    		if (idx >= 0) {
    			s1 = PV1_patientAssignedLocation.substring(0, idx);
    			if (idx + 1 <= PV1_patientAssignedLocation.length()) {
    				s2 = PV1_patientAssignedLocation.substring(idx + 1, PV1_patientAssignedLocation.length());
    			} else {
    				s2 = "";
    			}
    		} else {
    			s1 = PV1_patientAssignedLocation;
    			s2 = "";
    		}
    		departmentNumberStr = s1;
    		// The string form is kept for the department code even when it is not numeric; the
    		// numeric form then falls back to 0.
    		try {
    			departmentNumber = Long.parseLong(s1);
    		} catch (NumberFormatException ex) {
    			departmentNumber = 0L;
    		}
    		roomNumber = s2;
    	}
    }
    
    // returneaza data la care pacientul a parasit spitalul
    private java.sql.Date getEndDate() {
    	// Comes from the discharge timestamp parsed in setSegmentPV1; a missing or unparsable
    	// value gives null.
    	endDate = null;
    	if (PV1_dischargeDateTime != null){
    		endDate = new java.sql.Date(PV1_dischargeDateTime.getTime());
    	}
    	return endDate;
    }

    // returneaza remark-ul (discharge disposition din H.L.7)
    private String getClientRemark() {
    	// The discharge disposition is used as the client remark, decoded on each call.
    	remark = PV1_dischargeDisposition;
    	return decodeHL7String(remark);
    }

    // dispatches the segment to its parser by prefix; unknown prefixes throw exception type 1
    public void setAndParseSegment(String segment) throws HL7Exception
    {
    	// A null or blank segment throws an exception of the default type, which the file reader
    	// does not skip.
    	if ((segment == null) || (segment.trim().equalsIgnoreCase(""))){
    		throw new HL7Exception(res.getString("msgEmptySegment"));
    	}
    	else {
	    	// Prefixes are matched case-sensitively at the very start of the line, so a line with
	    	// leading spaces matches no prefix and takes the type 1 branch.
	    	if (segment.startsWith(SEGMENT_PREFIX_MSH)) {
	    		setSegmentMSH(segment);
	    	}
	    	else {
	    		if (segment.startsWith(SEGMENT_PREFIX_EVN)) {
	    			setSegmentEVN(segment);
	    		}
	    		else {
	    			if (segment.startsWith(SEGMENT_PREFIX_PID)) {
	    				setSegmentPID(segment);
	    			}
	    			else {
	    				if (segment.startsWith(SEGMENT_PREFIX_ZPI)) {
	    					setSegmentZPI(segment);
	    				}
	    				else {
	    					if (segment.startsWith(SEGMENT_PREFIX_PV1)) {
	    						setSegmentPV1(segment);
	    					}
	    					else {
	    						if (segment.startsWith(SEGMENT_PREFIX_ZPV)) {
	    							setSegmentZPV(segment);
	    						} 
	    						else {
	    							// Type 1 marks an unhandled segment type, which
	    							// getHL7MessageFromSource skips.
	    							throw new HL7Exception(res.getString("msgInvalidSegmentType") + " " + segment, 1);
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
    	}
    }
    
    // sets segmentMSH ; output parsed
    // MSH format : 
    // MSH|^~\&|<app>|<facility>|<app>|<facility>|<datetime>||ADT^A08|<control id>||2.4||||
    private void setSegmentMSH(String segment) throws HL7Exception
    {
		// A later MSH line in the same file replaces the stored segment and overwrites the fields
		// it sets.
		segmentMSH = segment;
		// Separators are returned as tokens so that empty fields can be counted.
		StringTokenizer st = new StringTokenizer(segment, "" + fieldSeparator, true);
		int col = 0; // field column
		String hlp = ""; // one token
		// A separator directly after another separator stands for an empty field and moves the
		// column on. The segment name is column 1, so for segments other than MSH column n holds
		// HL7 field n-1.
		boolean prevWasSeparator = false; // to hadle empty fields
		while (st.hasMoreTokens()) {
			hlp = st.nextToken();
			// The comparison turns the separator into a string, so this counting assumes a
			// one-character separator.
			if (hlp.equalsIgnoreCase("" + fieldSeparator)){
				if (prevWasSeparator){ // empty field
					col++;
				}
				prevWasSeparator = true; 
				continue;
			}
			prevWasSeparator = false;
			col++;
        	switch (col)
        	{
		        // In MSH the first '|' is itself field MSH-1, so column 2 holds the encoding
		        // characters as MSH-2 and column 9 holds MSH-9.
		        case 2: // encoding characters
		        	if ((hlp == null) || (hlp.trim().equalsIgnoreCase(""))) {
		        		MSH_encodingChars = null;
		        	}
		        	else {
		        		MSH_encodingChars = new char[hlp.length()];
		        		hlp.getChars(0, hlp.length(), MSH_encodingChars, 0);
		        	}
		        	break;
		        // Traced on "MSH|^~\&|a|b|c|d|t||ADT^A08": the empty field after t is column 8, so
		        // "ADT^A08" is column 9.
		        case 9: // event type
		        	MSH_eventType = hlp;
		        	break;
        	}
		} // siruri de tokens 
    }
	                       
    // sets segmentEVN ; output parsed
    // EVN format : EVN|A08||200510041559||F|50510041559
    private void setSegmentEVN(String segment) throws HL7Exception
    {
    	segmentEVN = segment;
    	// The segment is stored before the order check, so a rejected EVN still marks EVN as seen.
    	if (segmentMSH == null) {
    		throw new HL7Exception(res.getString("msgEVNnoMSH"));
    	}
    		
		StringTokenizer st = new StringTokenizer(segment, "" + fieldSeparator, true);
		int col = 0; // field column
		String hlp = ""; // one token
		boolean prevWasSeparator = false; // to hadle empty fields
		while (st.hasMoreTokens()) {
			hlp = st.nextToken();
			if (hlp.equalsIgnoreCase("" + fieldSeparator)){
				if (prevWasSeparator){ // empty field
					col++;
				}
				prevWasSeparator = true; 
				continue;
			}
			
			prevWasSeparator = false;
			
			col++;
			
        	switch (col)
        	{
		        // Column 2 is EVN-1. The value is stored but not read by getEventType, which uses
		        // MSH-9.
		        case 2: // event type
		        	EVN_eventType = hlp;
					break;
        	}
			
		} // siruri de tokens 
    }
	
	// sets segmentPID ; output parsed
    // PID format : 
    // PID|||<id pacient>||<nume>^<prenume>||<data nasterii>|F|
    private void setSegmentPID(String segment) throws HL7Exception
    {
    	segmentPID = segment;
    	// PID must come after both MSH and EVN; the segment is recorded even when this check
    	// fails.
    	if ((segmentMSH == null) || (segmentEVN == null)){
    		throw new HL7Exception(res.getString("msgPIDnoMSHandEVN"));
    	}
    	
		StringTokenizer st = new StringTokenizer(segment, "" + fieldSeparator, true);
		int col = 0; // field column
		String hlp = ""; // one token
		boolean prevWasSeparator = false; // to hadle empty fields
		while (st.hasMoreTokens()) {
			hlp = st.nextToken();
			if (hlp.equalsIgnoreCase("" + fieldSeparator)){
				if (prevWasSeparator){ // empty field
					col++;
				}
				prevWasSeparator = true; 
				continue;
			}
			prevWasSeparator = false;
			col++;
			
        	switch (col)
        	{
        		// Columns 4, 5, 6, 8, 9 and 14 hold PID-3, PID-4, PID-5, PID-7, PID-8 and PID-13.
        		case 4 :
        			PID_patientInternalID = hlp;
        			break;
        		case 5 :
        			PID_patientAlternateID = hlp;
        			break;
		        case 6 :
		        	PID_patientName = hlp;
					break;
		        // A date of birth that cannot be parsed is stored as null and does not reject the
		        // file.
		        case 8 :
		        	try {
						PID_patientDateOfBirth = parseTimestamp(hlp);
					} catch (ParseException pe) {
						PID_patientDateOfBirth = null;
					}
					break;
		        case 9: // sex pacient
		        	PID_patientSex = hlp;
		        	break;
		        // This is the whole field; later repeats or components are not split off here.
		        case 14: // nr telefon
		        	PID_patientPhoneHome = hlp;
		        	break;
        	}
		} 
    }
	
    // sets segmentZPI ; output parsed
    // ZPI format : 
    // ZPI||||||||||20100804||
    private void setSegmentZPI(String segment) throws HL7Exception
    {
    	segmentZPI = segment;
    	// ZPI must follow MSH, EVN and PID. Column 12 holds ZPI-11, which is read as the date of
    	// death.
    	if ((segmentMSH == null) || (segmentEVN == null) || (segmentPID == null)) {
    		throw new HL7Exception(res.getString("msgZPInoMSHorEVNorPID"));
    	}
    	
		StringTokenizer st = new StringTokenizer(segment, "" + fieldSeparator, true);
		int col = 0; // field column
		String hlp = ""; // one token
		boolean prevWasSeparator = false; // to hadle empty fields
		while (st.hasMoreTokens()) {
			hlp = st.nextToken();
			if (hlp.equalsIgnoreCase("" + fieldSeparator)){
				if (prevWasSeparator){ // empty field
					col++;
				}
				prevWasSeparator = true; 
				continue;
			}
			prevWasSeparator = false;
			col++;
			
        	switch (col)
        	{
		        case 12 : // data decesului
		        	ZPI_dateOfDeceaseStr = hlp;
					break;
        	}
		} 
    }
	
	// sets segmentPV1 ; output parsed
    // PV1 format : 
    // PV1|||04||||||||||||||||||||||||||||||||||||50908200003|200110172037|200110191200|
    private void setSegmentPV1(String segment) throws HL7Exception
    {
    	// de aici se preiau numarul sectiei departamentRoom.roomNumber SI 
    	// data la care pacientul a parasit spitalul
    	segmentPV1 = segment;
		// PV1 has the same ordering rule as ZPI: it must follow MSH, EVN and PID.
		if ((segmentMSH == null) || (segmentEVN == null) || (segmentPID == null)){
    		throw new HL7Exception(res.getString("msgPV1noMSHorEVNorPID"));
    	}

		StringTokenizer st = new StringTokenizer(segment, "" + fieldSeparator, true);
		int col = 0; // field column
		String hlp = ""; // one token
		boolean prevWasSeparator = false; // to hadle empty fields
		while (st.hasMoreTokens()) {
			hlp = st.nextToken();
			if (hlp.equalsIgnoreCase("" + fieldSeparator)){
				if (prevWasSeparator){ // empty field
					col++;
				}
				prevWasSeparator = true; 
				continue;
			}
			prevWasSeparator = false;
			col++;
			
        	switch (col)
        	{
        		// Column 4 is PV1-3, in the form department^room, and is split by
        		// parseDepartmentNumberAndRoom.
        		case 4: // patient assigned location
        			PV1_patientAssignedLocation = hlp;
        			break;
        		// Columns 37, 45 and 46 hold PV1-36, PV1-44 and PV1-45.
        		case 37: // discharge disposition
        			PV1_dischargeDisposition = hlp;
					break;
        		case 45: // date time of admission
        			PV1_admitDateTimeStr = hlp;
					break;
		        // An unparsable discharge time becomes null here; for A03 and A21 events getClient
		        // then rejects the message.
		        case 46 : // date/time of discharge
		        	try {
						PV1_dischargeDateTime = parseTimestamp(hlp);
					} catch (ParseException pe) {
						PV1_dischargeDateTime = null;
					}
					break;
        	}
		} 
    }
    
	// sets segmentZPV ; output parsed
    // ZPV format : 
    // ZPV||||||||^^<descriere institutie>^...
    private void setSegmentZPV(String segment) throws HL7Exception
    {
    	// Unlike the other setters, the segment text is not recorded, and the check also requires
    	// PV1.
    	if ((segmentMSH == null) || (segmentEVN == null) || (segmentPID == null) || (segmentPV1 == null)){
    		throw new HL7Exception("Trying to parse ZPV segment before MSH/EVN/PID/PV1 segments!");
    	}

		StringTokenizer st = new StringTokenizer(segment, "" + fieldSeparator, true);
		int col = 0; // field column
		String hlp = ""; // one token
		boolean prevWasSeparator = false; // to hadle empty fields
		while (st.hasMoreTokens()) {
			hlp = st.nextToken();
			if (hlp.equalsIgnoreCase("" + fieldSeparator)){
				if (prevWasSeparator){ // empty field
					col++;
				}
				prevWasSeparator = true; 
				continue;
			}
			prevWasSeparator = false;
			col++;
			
        	switch (col)
        	{
        		// Column 8 is ZPV-7, from which parseCustomerName takes the institution
        		// description.
        		case 8: // current unit 
        			ZPV_currentUnit = hlp;
    		}
		}
    }
    
    // get Client
    public ClientResident getClient() throws HL7Exception {
        String errMsg = "";
        
		// Builds the record step by step and throws an HL7Exception at the first failed check, so
		// one message reports one error.
		ClientResident c = new ClientResident();
		// MSH, EVN and PID are required for every event type; ZPI, PV1 and ZPV only matter for the
		// checks below that use them.
		if ((segmentMSH == null) || (segmentEVN == null) || (segmentPID == null)) {
			errMsg = res.getString("msgUnableToProcess");
			throw new HL7Exception(errMsg);
		}
		Customer cust = new Customer();
		
		String custName = getCustomerName(); // customer name
		cust.setName(custName);
	
		// The cached field is tested after the getter has filled it, so a missing or non-numeric
		// patient ID rejects the file.
		long clNumber = getClientNumber(); // client number
		if (clientNumber == 0){
			errMsg = res.getString("msgClientNotNumeric") + " " + 
				res.getString("msgFileNotImported"); 
			throw new HL7Exception(errMsg);
		}
		
		String clName = getClientName();
		String clFirstName = getClientFirstName();
		String clSearchName = getClientSearchName();

	    // Event type rules: A01 and A04 need a name; A03 needs a ZPI segment and a discharge date;
	    // A21 needs a discharge date; every event except A03 needs a department code.
	    String event = getEventType(); // event type
		if ((event == null) || (event.trim().equalsIgnoreCase(""))) {
			errMsg = res.getString("msgNoEventType");
			throw new HL7Exception(errMsg);
		}
		else {
			// The full name is checked only for null or empty, while the search name is also
			// checked after trimming.
			if (((event.equalsIgnoreCase(EVENT_TYPE_A01) || (event.equalsIgnoreCase(EVENT_TYPE_A04)))) &&
				((clName == null || clName.equalsIgnoreCase("") || clSearchName == null || clSearchName.trim().equalsIgnoreCase("")))) {
				errMsg = res.getString("msgClientName") + " " + res.getString("msgFileNotImported");
				throw new HL7Exception(errMsg);
			}
		}
		byte clGender = getClientGender();
		String clPhoneNumber = getClientPhoneNumber();
	    // Values are cut to their maximum lengths of 40 for the name, 24 for the first name, 20
	    // for the search name and 15 for the phone number.
	    if (clName != null) {
	    	if (clName.length() > 40) { // 40 e lungimea registrului
	    		clName = clName.substring(0, 40);
	    	}
	    }
	    if (clFirstName != null) {
	    	if (clFirstName.length() > 24) { // 24 e lungimea registrului
	    		clFirstName = clFirstName.substring(0, 24);
	    	}
	    }
	    if (clSearchName != null) {
	    	if (clSearchName.length() > 20) { // 20 e lungimea registrului
	    		clSearchName = clSearchName.substring(0, 20);
	    	}
	    }
	    if (clPhoneNumber != null) {
	    	if (clPhoneNumber.length() > 15) { // 15 e lungimea registrului
	    		clPhoneNumber = clPhoneNumber.substring(0, 15);
	    	}
	    }
	    
		java.sql.Date clDeceasedDate = null;
		// For A03, a date of death in an unsupported length gives null and is accepted, while one
		// that fails to parse rejects the file.
		if (event.equalsIgnoreCase(EVENT_TYPE_A03)){
			if ((segmentZPI == null) || (segmentZPI.trim().equalsIgnoreCase(""))) {
				errMsg = res.getString("msgA03noZPI") + " " + res.getString("msgFileNotImported");
				throw new HL7Exception(errMsg);
			}
			else {
				try {
					clDeceasedDate = getClientDeceasedDate();
				} 
				catch (ParseException pe) {
					errMsg = res.getString("msgDeceaseDate") + " " + res.getString("msgFileNotImported");
					throw new HL7Exception(errMsg);
				}
			}
		}
		
		String legacyDepartmentCode = getDepartmentNumberStr();
		// An A03 message may have no department code; the Department then carries a null code.
		if (!event.equalsIgnoreCase(EVENT_TYPE_A03)) {
			if (legacyDepartmentCode == null || "".equals(legacyDepartmentCode.trim())) {
				errMsg = res.getString("msgLegacyDepartmentCodeNotFilled") + " " + res.getString("msgFileNotImported");
				throw new HL7Exception(errMsg);
			}
		}
		String clRoomNumber = getRoomNumber(); 
		
		Department dep = new Department(); // bussiness delegate
		dep.setLegacyDepartmentCode(legacyDepartmentCode);
		DepartmentRoom dRoom = new DepartmentRoom(); // bussiness delegate
		dRoom.setRoomNumber(clRoomNumber);
		dRoom.setDepartment(dep);
		
		String clRemark = getClientRemark(); // remark
		
		java.sql.Date clEndDate = getEndDate();
		// For other event types a missing discharge date is allowed, and the default inactive date
		// is kept.
		if ((clEndDate == null) && ((event.equalsIgnoreCase(EVENT_TYPE_A03)) || (event.equalsIgnoreCase(EVENT_TYPE_A21)))){
			errMsg = res.getString("msgNoDischargeDate") + " " + res.getString("msgFileNotImported");
			throw new HL7Exception(errMsg);
		}
		
		java.sql.Date clDateActive = null;
		// An admission value that fails to parse rejects the file; a missing admission value
		// leaves the date null.
		try {
			clDateActive = getClientDateActive();
		} 
		catch (ParseException pe) {
			errMsg = res.getString("msgDateActive") + " " + res.getString("msgFileNotImported");
			throw new HL7Exception(errMsg);
		}
		c.setDateActive(clDateActive);
		
		c.setBirthDate(getClientBirthDate());
		c.setAdminNumber(PID_patientAlternateID);
		c.setCustomer(cust);
		c.setClientNumber(clNumber);
		c.setName(clName);
		c.setFirstName(clFirstName);
		c.setSearchName(clSearchName);
		c.setGender(clGender);
		c.setPhoneNumber(clPhoneNumber);
		// The ABS maximum date is the default end of activity; a discharge date, when present,
		// replaces it below.
		c.setDateInactive(ABSUtil.getABSMaxDate());
		c.setPresortNumber(0);
		if (clDeceasedDate != null) {
			c.setDeceseadDate(clDeceasedDate);
		}
		c.setDepartmentRoom(dRoom);
		c.setRemark(clRemark);
		
		// The discharge date, when present, becomes the client's inactive date.
		if (clEndDate != null) {
			c.setDateInactive(clEndDate);
		}

		return c;
    }
  
} // end of inner class HL7Message

    /*
     * Parses an HL7 timestamp of 8, 12, 14 or 19 characters
     * (yyyyMMdd[HHmm[ss[.SSSS]]]); text after '^' is ignored when choosing
     * the format. Returns null for empty input or any other length.
     */
    private Timestamp parseTimestamp(String s) throws ParseException {
    	SimpleDateFormat timestampFormat = null;
    	// Null or blank input gives null without trying to parse.
    	if ((s == null) || (s.trim().equalsIgnoreCase(""))) {
    		return null;
    	} else {
    		String tStr = s;
    		// Only the part before '^' sets the length, so an 8-character date followed by "^..."
    		// still takes the eight-character pattern.
    		int idx = s.indexOf("^");
    		if (idx >= 0 ) {
    			tStr = s.substring(0,  idx);
    		}
    		
    		// Lengths 8, 12, 14 and 19 map to day, minute, second and fractional-second patterns.
    		// Any other length gives null rather than an exception.
    		switch(tStr.length()) {
	    		case 8 :
		    		timestampFormat = new SimpleDateFormat("yyyyMMdd");
					break;
	    		case 12 :
		    		timestampFormat = new SimpleDateFormat("yyyyMMddHHmm");
					break;
	    		case 14 :
		    		timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					break;
	    		case 19 :
		    		timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSSS");
					break;
	    		default :
	    			timestampFormat = null;
	    			break;
    		}
    		
    		Date d = null;
    		Timestamp t = null;
    		if (timestampFormat != null) {
	    		// The whole string is parsed; parse(String) reads from the start and ignores
	    		// trailing text such as a '^' suffix, and throws ParseException if the start does
	    		// not fit the pattern.
	    		d = timestampFormat.parse(s);
	    		Calendar c = Calendar.getInstance();
	    		c.setTime(d);
	    		t = new Timestamp (c.getTimeInMillis());
    		}
    		
    		return t;
    	}
    }
    
}
