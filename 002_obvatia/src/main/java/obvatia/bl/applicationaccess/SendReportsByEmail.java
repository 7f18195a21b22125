/*
 * Emails generated PDF reports for one plant and logs each outcome. The report type comes from the
 * subclass through getReportType: delivery notes (with correction tickets), consignment notes,
 * on-site scan lists or container usage. sendReportsByEmail reads the locale and the mail
 * settings, stopping with a logged error if any is missing, then loads the plant's single email
 * setting for the document type and asks the subclass for entities, either for the whole plant or
 * for given ids. Each entity gets its PDF path from getFileName, may have the PDF exported first,
 * and is checked. It is then either sent alone through sendOneEmail or collected into a customer
 * and contact person group that sendOneGrouppedEmail sends. After a successful send the subclass's
 * updateEmailStatusToSent marks the record before a commit, and the log file must exist before any
 * message is written.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Abstract base holding the whole send workflow; subclasses choose the document kind, supply the
 * entities and mark them as sent, while grouping is switched on through setGrouppingUsed before a
 * run.
 */
public abstract class SendReportsByEmail implements MethodObject {
    private static final String SPACE = " ";
    /**
     * Base names of the PDF files; getFileName adds the customer or route control folder, a note
     * or entity number and the .pdf extension.
     */
    private static final String REPORTFILENAME_DELIVERYNOTE = "DeliveryNote";
    private static final String REPORTFILENAME_CORRECTIONTICKET = "CorrectionTicket";
    private static final String REPORTFILENAME_CONSIGNMENTNOTE = "ConsignmentNote";
    private static final String REPORTFILENAME_ONSITESOILSCANLIST = "ReportOnsiteSoilScan";
    private static final String REPORTFILENAME_ORDERFORM = "OrderForm";
    private static final String REPORTFILENAME_CONTAINERUSAGE = "ReportContainerUsage";

    /* locale */
	private ABSResourceBundle res;

	/**
	 * Taken when the instance is built, so message locale follows the session that was current at
	 * construction, not at the time of the call.
	 */
	private Session session = AppServer.getCurrentSession();

	/**
	 * Created by createLogFile at the start of each run; write dereferences it, so createLogFile
	 * has to run before any writeMsg or writeError.
	 */
	ScheduledProcessLogFile log;

	/**
	 * When true, entities are sorted and one email goes to each customer and contact person pair;
	 * when false each entity gets its own email.
	 */
	private boolean grouppingUsed;

	/**
	 * The data access objects are only read in this class; pdEmailSetting is used on every run and
	 * the others as the report type requires.
	 */
	private IPDEmailSetting pdEmailSetting;
	private IPDPackingNote pdPackingNote;
	private IPDReportParam pdReportParam;
	private IPDLanguage pdLanguage;
	private IPDStop pdStop;
	private IPDRouteControl pdRouteControl;
	
	/**
	 * Built only after data was found, so sendOneEmail and the grouped send depend on a run that
	 * reached the entity loop.
	 */
	private MailSender mailSender = null;
	
    /**
     * Set only through the PlantProcess overload; when present, each stopping check sets status 3
     * on it and the end of the run may set 3 or 6 from the counters.
     */
    private PlantProcess plantProcess;

    protected HelperService helperService;

    /**
     * Drives file names, the export path setting, the email setting document type and the
     * translated labels used throughout the class.
     */
    protected enum ReportType {
    	DELIVERYNOTE, CONSIGNMENTNOTE,
    	ONSITESCANLIST, CONTAINERUSAGE
    }
    
    /**
     * Fixed for the whole instance; every switch in this class branches on its value.
     */
    protected abstract ReportType getReportType();
    /**
     * Entities waiting to be emailed for the plant, used when no id list is given; null or empty
     * ends the run with a nothing-found message.
     */
    protected abstract ArrayList<POEmailEntity> getDataToProcess(long plantID) throws Exception;
    /**
     * Entities for the ids passed by a client call; the list is handed through unchanged from
     * sendReportsByEmail.
     */
    protected abstract ArrayList<POEmailEntity> getDataToProcessFromClient(ArrayList persistentObjectIds) throws Exception;
    /**
     * Marks one record as emailed; it is called only after a successful send and is followed by
     * Transaction.commit, and a failure here is logged and counted as an error.
     */
    protected abstract void updateEmailStatusToSent(long entityId) throws Exception;

    /**
     * The log name comes from getLogFileName and the current time; a job ID of -1 and destination
     * 1 are what a run without a job passes.
     */
    protected void createLogFile(long absLogProcessJobID, int systemSettingLogDestination) throws ServerArchipelException {
        log = new ScheduledProcessLogFile(getLogFileName(), ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),
                absLogProcessJobID, systemSettingLogDestination);
    }
    
    
    /**
     * Remembers the process so statuses can be set on it, then runs for the process's plant.
     */
    public void sendReportsByEmail(PlantProcess plantProcess, 
            AbsLogProcessJob absLogProcessJob) throws Exception {
        this.plantProcess = plantProcess;
        sendReportsByEmail(plantProcess.getPlant(), absLogProcessJob);
    }
    /**
     * Passing null for the ids makes the run load the data for the whole plant.
     */
    public void sendReportsByEmail(Plant plant, 
									AbsLogProcessJob absLogProcessJob) throws Exception {
    	sendReportsByEmail(plant, absLogProcessJob, null);
    }

    /**
     * Returns full file name of the report file for one record
     */ 
    private String getFileName(String pdfExportPath, POEmailEntity entity) {
    	// The first switch picks the base name, the second builds the path; export path /exp,
    	// customer 1234, note 567 and a delivery note of origin 1 give
    	// /exp/1234/DeliveryNote_567.pdf where the separator is a slash.
    	String fileName = null;
    	switch (getReportType()) {
    	case DELIVERYNOTE:
    		// origin 3 is a correction ticket
    		if (entity.getPnOrigin() == 3) {
    			fileName = REPORTFILENAME_CORRECTIONTICKET; 
    		} else {
    			fileName = REPORTFILENAME_DELIVERYNOTE;
    		}
    		break;
    	case CONSIGNMENTNOTE:
    		fileName = REPORTFILENAME_CONSIGNMENTNOTE;
    		break;
    	case ONSITESCANLIST:
    		fileName = REPORTFILENAME_ONSITESOILSCANLIST;
    		break;
    	case CONTAINERUSAGE:
    		fileName = REPORTFILENAME_CONTAINERUSAGE;
    		break;
    	} // end - switch
        switch (getReportType()) {
        case DELIVERYNOTE:
        case CONSIGNMENTNOTE:
        	fileName = pdfExportPath + File.separator + entity.getCustomerNumber() + 
			  		     File.separator + fileName + "_" + entity.getNoteNumber() + ".pdf";
        	break;
        case ONSITESCANLIST:
        	// The on-site scan list name carries no note number.
        	fileName = pdfExportPath + File.separator + 
        			entity.getCustomerNumber() + File.separator + fileName + ".pdf";
        	break;
        // Route control 88 and entity ID 42 give /exp/88/ReportContainerUsage_42.pdf.
        case CONTAINERUSAGE:
        	// Route control ID is used as folder
        	fileName = pdfExportPath + File.separator + entity.getRouteControlID() + 
			  		     File.separator + fileName + "_" + entity.getID() + ".pdf";
        	break;
        } // end - switch
        return fileName;
    } // end - getFileName

    /**
     * Email reports
     * <p>
     * If called from process, data is loaded for the plant, otherwise it will be loaded from the
     * given persistent object ids
     * @param plant
     * @param absLogProcessJob
     * @param persistentObjectId
     * @throws Exception
     */
    public void sendReportsByEmail(Plant plant,
            AbsLogProcessJob absLogProcessJob, ArrayList persistentObjectId) throws Exception {
        // Defaults used when no job is given; with a job the destination becomes 2 if the job also
        // writes to a file, otherwise 0.
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;
        String msg = null;
    	int noOfLinesRead = 0;
        int noOfLinesProcessed = 0;
        int noOfErrors = 0;

        // Any exception below rolls back and logs msgErrorSendingEmails, while the early returns
        // for bad settings leave the method at once and skip the footer and the final status
        // block.
        try {

            // Read locale
            res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());

    		// Create log file
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
                systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
            }
    		// Must happen before the first writeError, since every message goes to this log.
    		createLogFile(absLogProcessJobID, systemSettingLogDestination);
    		
    		// Suffix appended to each settings error that stops the run.
    		String msgProcessWillBeStopped = res.getString("msgProcessWillBeStopped1") + 
    										 SPACE +
    										 getTranslatedDocumentName(true) +
    										 SPACE +
    										 res.getString("msgProcessWillBeStopped2");

    		
			// ****************************************************************************
			// Read and check system settings
    		// ****************************************************************************
			int mailPort;
			try {
			  // A failing mail API check stops the run; mailPort is preset to 0 so it has a value
			  // on every path that reaches the port lookup.
			  AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
			  mailPort = 0;
			} catch (Exception e) {
				msg = res.getString("Invalid_module") + " " + "ABSMailAPI.jar" + " " +
					  res.getString("have_been_found") + " " + AppServer.getInstance().getServerVersion() + ".";
				writeError(msg + msgProcessWillBeStopped);
            	if (plantProcess != null) {
            		plantProcess.setStatus(3);
            	}
				return;
			} // end - try catch
			try {
				// An unreadable setting counts as 0, and 0 is treated as no port configured.
				mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				mailPort = 0;
			}
			if (mailPort == 0) {
				writeError(res.getString("msgNoMailPort") + " " + "MAILPORT" + "." +
						   SPACE +
						   msgProcessWillBeStopped);
            	if (plantProcess != null) {
            		plantProcess.setStatus(3);
            	}
				return;
			} // end - if

			String mailUserName = null;
			try {
				mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
			} catch (Exception e) {
			    ExceptionHandlerServer.handleWithLogOnly(e, "");
                mailUserName = null;
			} // end - try catch
			// A missing name and the placeholder value user both stop the run; the password check
			// treats - and the server check treats mail.com the same way.
			if (mailUserName == null || "user".equalsIgnoreCase(mailUserName)) {
				writeError(res.getString("msgNoMailUserName") + " " + "MAILUSERNAME" + "." + 
						   SPACE +
						   msgProcessWillBeStopped);
            	if (plantProcess != null) {
            		plantProcess.setStatus(3);
            	}
				return;
			} // end - if
			String mailUserPass = null;
			try {
				mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
			} catch (Exception e) {
			    ExceptionHandlerServer.handleWithLogOnly(e, "");
                mailUserPass = null;
			} // end - try catch 
			if (mailUserPass == null || "-".equalsIgnoreCase(mailUserPass)) {
				writeError(res.getString("msgNoMailPassword") + " " + "MAILUSERPASSWORD" + "." + 
						   SPACE +
						   msgProcessWillBeStopped);
            	if (plantProcess != null) {
            		plantProcess.setStatus(3);
            	}
				return;
			} // end - if

			String smtpServerName = null;
			try {
				smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
			} catch (Exception e) {
			    ExceptionHandlerServer.handleWithLogOnly(e, "");
                smtpServerName = null;
			} // end - try catch
			if (smtpServerName == null || "mail.com".equalsIgnoreCase(smtpServerName)) {
				writeError(res.getString("msgNoSmtpServerName") + " " + "SMTPSERVERNAME" + "." + 
						   SPACE +
						   msgProcessWillBeStopped);
            	if (plantProcess != null) {
            		plantProcess.setStatus(3);
            	}
				return;
			} // end - if

			// This lookup has no try of its own, so an exception here goes to the outer catch.
			boolean emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");

			
            String pdfExportPath = null;
            // Container usage reports use their own export directory setting; every other type
            // uses PDFEXPORTPATH.
            String ssNameForPdfExportPath = (getReportType() == ReportType.CONTAINERUSAGE ?
            		"EXPORTDIRCNTUSAGERPT" : 
            			"PDFEXPORTPATH");
			try {
				pdfExportPath = AppServer.getInstance().getStringSettingValue(plant, ssNameForPdfExportPath);
			} catch (Exception e) {
			    ExceptionHandlerServer.handleWithLogOnly(e, "");
                pdfExportPath = null;
			} // end - try catch
            // The path must name an existing directory; a null or unreadable setting fails the
            // same way as a wrong path.
            boolean folderExists = false;
            if (pdfExportPath != null) {
                File f = new File(pdfExportPath);
                folderExists = (f.exists() && f.isDirectory());
            }
			if (!folderExists) {
				writeError(res.getString("msgInvalidPdfExportPath1") + SPACE + 
								ssNameForPdfExportPath + SPACE +
                                res.getString("msgInvalidPdfExportPath2") + SPACE +
								msgProcessWillBeStopped);
				if (plantProcess != null) {
				    plantProcess.setStatus(3);
				}
				return;
			} //end - if
			
			// ****************************************************************************
			// Read email settings
    		// ****************************************************************************
			int docType;
			// Document type for the plant's email setting; delivery and consignment notes share 9,
			// and the value 9 later also requires allowEmail on each entity.
			switch (getReportType()) {
	    	case DELIVERYNOTE:
	    	case CONSIGNMENTNOTE:
	    		docType = 9;
	    		break;
	    	case ONSITESCANLIST:
	    		docType = 13;
	    		break;
	    	case CONTAINERUSAGE:
	    		docType = 20;
	    		break;
	    	default:
	    		docType = 0;
			} // end - switch 
			SelectionCriteria sc = new SelectionCriteria();
    		sc.addCondition("PLANT_ID", 1, plant.getID(), 9);
    		sc.addCondition("documentType", 1, docType, 9);

			ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);
			// Exactly one matching setting is required; none or several stop the run with status
			// 3.
			if (alEmailSettings == null ||  alEmailSettings.size() != 1) {
				writeError(res.getString("msgNoEmailSettings1") + SPACE +
							docType + SPACE +
						    res.getString("msgNoEmailSettings2") + SPACE +
							   plant.getCode() + "." + SPACE +
							   msgProcessWillBeStopped);
				if (plantProcess != null) {
				    plantProcess.setStatus(3);
				}
				return;
			} // end - if 
			EmailSetting emailSetting = (EmailSetting)alEmailSettings.get(0);
			
			// **********************************************************************
    		// Find data to process
    		// **********************************************************************
			ArrayList<POEmailEntity> data = null;
			// Null ids means a run for the whole plant; otherwise only the given records are
			// handled.
			if (persistentObjectId == null) {
				data = getDataToProcess(plant.getID());
			} else {
				data = getDataToProcessFromClient(persistentObjectId);
			} // end - if
			// Nothing to send writes a message and returns without footer or status change.
			if (data == null || data.size() == 0) {
				msg = res.getString("No") + SPACE + 
					  getTranslatedDocumentName(true) + SPACE +
					  res.getString("nothingFound"); 
			    writeMsg(msg);
			    return;
			} else {
				boolean debug = false;
				try {
					// Any nonzero DEBUG_LEVEL turns on mail debug output; a failed lookup leaves
					// it off.
					debug = (AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
				} catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
				mailSender = new MailSender();
				mailSender.setDebug(debug);
				
				// when run as a process, check the report server connection
				if (persistentObjectId == null) {
					// Only plant-wide runs test the report server, and a failed test is only
					// logged; the loop still runs on PDFs already on disk or on the exports
					// attempted below.
					SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
					sendReportsFromServer.initialize(pdfExportPath, 0);
					// to check server connection
					boolean connectionOk = sendReportsFromServer.testConnection();
		            if (!connectionOk) {
		            	msg = res.getString("msgNoReportServerFound");
		    			writeError(msg);
		            }
				}

				POEmailEntity entity = null;
				String fileName = null;
				
				// ONLY if order forms need to be attached
				String orderFormName = null;
				
				File pdfFile = null;
				// ONLY if order forms need to be attached
				File pdfOrderForm = null;
				
				EmailFixedInfo emailFixedInfo = new EmailFixedInfo(smtpServerName, mailPort, mailUserName, mailUserPass,
																   pdfExportPath, emailViaSecureSMTPs);
				// -999 marks that no group has started; the first entity that passes every check
				// sets both keys.
				long prevCustomerNumber = -999;
				long prevContactPersonNumber = -999;

				// Entities that will be sent grouped to some customer-contact person
				ArrayList<POEmailEntity> entitiesToZip = new ArrayList<POEmailEntity>();
				
				// Sorting places each customer and contact pair next to each other, which the
				// grouping below needs because it closes a group whenever either key changes.
				if (grouppingUsed){
					// Sort by customer number, contact person number
					Collections.sort(data, new MyEntityComparator());
				} // end - if 
				for (Iterator<POEmailEntity> it = data.iterator(); it.hasNext();) {
					entity = it.next();
	
					noOfLinesRead++;
					String hasNotBeenSentMessage = "";
					// Only delivery and consignment notes get a trailing not-sent sentence; for
					// other types it stays empty.
					fileName = getFileName(pdfExportPath, entity);
					switch (getReportType()) {
				    	case DELIVERYNOTE:
				    	case CONSIGNMENTNOTE:
				    		hasNotBeenSentMessage = getTranslatedDocumentName(false, entity.getPnOrigin()) + 
					  		  SPACE + res.getString("withNumber") + SPACE + entity.getNoteNumber() +
							  SPACE + res.getString("hasNotBeenSent");
				    		break;
				    	default:
				    	    break;
					} // end - switch 
					
					// ok only goes from true to false in the checks below, each failing check
					// writing its own error line.
					boolean ok = true;
					pdfFile = new File(fileName);
					String fName = pdfFile.getName();
					if (ok) {
						// A missing delivery note PDF is exported once before the readability
						// check; export errors are handled inside, leave the file missing and are
						// then reported by that check.
						if (getReportType() == ReportType.DELIVERYNOTE) {
		   					if (!pdfFile.exists() || !pdfFile.isFile() || !pdfFile.canRead()) {
		   				        PackingNote pn = new PackingNote(entity.getID()); 
		   				        pdPackingNote.load(pn);
		   				        exportDeliveryNote(pn, plant, pdfExportPath, pdfFile);
		   					}
						} // end - if
						// Container usage entities without allowEmail are exported here; entities
						// with it are not exported and must already be on disk to pass the next
						// check.
						if (getReportType() == ReportType.CONTAINERUSAGE && !entity.isAllowEmail()) {
							exportContainerUsage(entity, pdfExportPath, fileName, pdfFile);
						} // end - if
						
						
						if (!pdfFile.exists() || !pdfFile.isFile() || !pdfFile.canRead()) {
		    				msg = res.getString("noPdfFile") + SPACE +
		    					entity.getCustomerNumber() + " " +
		    					entity.getCustomerName() + getAdditionalInfo(entity) + "." + SPACE +
		    				    hasNotBeenSentMessage;
		    				writeError(msg);
		    				ok = false;
						}
					}

					// The order form path mirrors the consignment note path with OrderForm as base
					// name; it is attached only if that file exists.
					if (ok && getReportType() == ReportType.CONSIGNMENTNOTE) {
						orderFormName = pdfExportPath + File.separator + 
								entity.getCustomerNumber() + File.separator + 
						  		     REPORTFILENAME_ORDERFORM + "_" + 
						  		     entity.getNoteNumber() + ".pdf";
						pdfOrderForm = new File(orderFormName);
					} // end - if
					
					// For delivery and consignment notes the entity must allow email; container
					// usage uses the same flag only to decide on export.
					if (ok && docType == 9 && !entity.isAllowEmail()) {
						msg = res.getString("noLevelFor") + " " + 
							  getTranslatedDocumentName(false, entity.getPnOrigin()) + " " +
							  res.getString("msgSetupEmail") + " " +
								entity.getCustomerNumber() + " " +
								entity.getCustomerName() + "." + SPACE +
								hasNotBeenSentMessage;
						writeError(msg);
						ok = false;
					} // end - if
					
					// A null or blank address fails; a contact person number above -999 means a
					// contact exists without an address, otherwise the customer has no contact
					// person.
					if (ok && 
						(entity.getToEmailAddress() == null || 
						 "".equals(entity.getToEmailAddress().trim())) ) {
						if (entity.getContactPersonNumber() > - 999) {
							msg = res.getString("msgNoEmailForContactPerson") + " " +
								    entity.getContactPersonNumber() +  " " +
								    entity.getContactPersonName() + " " +
								    res.getString("ofCustomer");    
						} else {
							msg = res.getString("msgNoContactPerson");
						} // end - if
						msg += " " +
								entity.getCustomerNumber() + " " +
								entity.getCustomerName() + getAdditionalInfo(entity) + "." + SPACE +
								hasNotBeenSentMessage;
						writeError(msg);
						ok = false;
					} // end - if
					// The attachment list is built even for entities that failed, but only used
					// when ok.
					String[] fileVector = null;
					if (getReportType() == ReportType.CONSIGNMENTNOTE && pdfOrderForm != null && pdfOrderForm.exists()) {
						fileVector = new String[2];
						fileVector[0] = pdfFile.getAbsolutePath();
						fileVector[1] = pdfOrderForm.getAbsolutePath();
					} else {
						fileVector = new String[1];
						fileVector[0] = pdfFile.getAbsolutePath();
					} // end - if
					
					// Without grouping each entity is sent, marked and committed on its own, so a
					// later failure cannot undo earlier sends.
					if (!grouppingUsed) {
						if (ok) {
							ok = sendOneEmail(emailFixedInfo, emailSetting, entity, fileVector, fName);
						} // end - if
						
						// If email is sent successfully, status of the document is updated
						if (ok) {
							try {
							    updateEmailStatusToSent(entity.getID());
								Transaction.commit();
							} catch (Exception e) {
								ExceptionHandlerServer.handleWithLogOnly(e, "");
								// Only document type 9 builds a specific message here; for other
								// types msg keeps the text it last held in this run.
								if (docType == 9) {
									msg = res.getString("msgErrorUpdatingStatus") + " " + 
							  	  	 	  getTranslatedDocumentName(false, entity.getPnOrigin()) + " " +
							  		  	  res.getString("withNumber") + " " + entity.getNoteNumber() + "!";
								}
								writeError(msg + " " + e.getMessage());
								ok = false;
							} // end - try catch
						} // end - if
					} else { // grouppingUsed
						// Entities that failed a check never join a group, and an entity counts as
						// processed once it passes the checks, whatever the later grouped send
						// returns.
						if (ok){ // sending zipped files
							if (prevCustomerNumber == - 999){
								prevCustomerNumber = entity.getCustomerNumber();
								prevContactPersonNumber = entity.getContactPersonNumber();
							}					
							if ((entity.getCustomerNumber() == prevCustomerNumber) &&
								(entity.getContactPersonNumber() == prevContactPersonNumber)){
								entitiesToZip.add(entity);
							} else {
								// A changed key closes the previous group: it is sent, and on
								// success sendOneGrouppedEmail removes its entries from that list.
								sendOneGrouppedEmail(emailFixedInfo, emailSetting, entitiesToZip);
								// start a new list and add current entity
								entitiesToZip = new ArrayList<POEmailEntity>();
								entitiesToZip.add(entity);
								prevCustomerNumber = entity.getCustomerNumber();
								prevContactPersonNumber = entity.getContactPersonNumber();
							}
						} // END IF no errors
					} // end - if
					
					// Each entity read is counted exactly once, either as processed or as an
					// error.
					if (ok) {
						noOfLinesProcessed++;
					} else {
						noOfErrors++;
					} // end - if
					
					entity = null;
					// Processed entities are removed, so the list returned by the subclass empties
					// as the loop advances.
					it.remove();
				} // end for loop
	
				// Sends the last group, which the loop never sends because no later key change
				// follows it.
				if (entitiesToZip.size() > 0) {				
					sendOneGrouppedEmail(emailFixedInfo, emailSetting, entitiesToZip);
					// just to make it again first time of the loop
					prevCustomerNumber = - 999;
					prevContactPersonNumber = - 999;
				}	
			} // end - if
			
			writeFooter(noOfLinesRead, noOfLinesProcessed, noOfErrors);
        } catch (Exception ex) {
			// Rollback discards only uncommitted work of the current entity; earlier commits stay.
			Transaction.rollback();
			msg = res != null ? res.getString("msgErrorSendingEmails") : "";
            ExceptionHandlerServer.handleWithLogOnly(ex, msg);
			writeError(msg + (ex.getMessage() != null ? " " + ex.getMessage() + " " : ""));
        }
        // Status is set only when something was read and at least one entity failed: all failed
        // gives 3, a mix gives 6, and a run without errors leaves the status unchanged.
        if (plantProcess != null && noOfLinesRead != 0) {
        	if (noOfErrors > 0) {
		        if (noOfLinesProcessed == 0) {
		        	plantProcess.setStatus(3);
		        } else {
		        	plantProcess.setStatus(6);
		        }
        	}
        }
    } // end - sendReportsByEmail

    /**
     * Includes some additional info that needs the be included in the msg
     * @param entity
     * @return
     * @throws ServerArchipelException 
     */
    public String getAdditionalInfo(POEmailEntity entity) throws ServerArchipelException {
    	// Only container usage adds text, so messages name the stop printed after the andStop
    	// label and, when the route control loads, its route number and driving date as
    	// dd-MM-yyyy.
    	switch (getReportType()) {
    	case CONTAINERUSAGE:
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    		RouteControl routeControl = pdRouteControl.loadRouteControlMinInfo(entity.getRouteControlID());
    		String stopMsg =  " " + res.getString("andStop") + " " + 
					entity.getNoteNumber() +
				      (routeControl != null ?  ", " + 
	                  res.getString("route") + " " + routeControl.getRoute().getRouteNumber() +
	                  ", " +
	                  res.getString("date") + " " + 
					      sdf.format(routeControl.getDrivingDate()) : "");
    		return stopMsg;
		default:
			return "";
    	}
    } // end - getAdditionalInfo
    
    /**
     * Returns datetime string in this format: 2017-5-10_11-10
     * @return
     */
    private static final String getTimeStr() {
    	// Fields are not zero-padded: month 5, day 10 at 11:05 gives year-5-10_11-5, so two calls
    	// in the same minute return the same text.
    	Calendar cal = Calendar.getInstance();
    	int monthNr = 1 + cal.get(Calendar.MONTH);
    	return cal.get(Calendar.YEAR) + "-" + monthNr + "-" + cal.get(Calendar.DAY_OF_MONTH) + 
    			"_" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE); 
    } // end - getTimeStr
    
    /**
     * If only one file in the list, sends original as email, otherwise creates and sends zip package (locations stored in @entities)
     * Returns true is successful
     */
    private boolean sendOneGrouppedEmail(EmailFixedInfo emailFixedInfo, EmailSetting emailSetting, ArrayList<POEmailEntity> entities) throws Exception {
        // A null or empty group sends nothing and returns false.
        if (entities == null || entities.size() == 0){
        	return false;
        }
		POEmailEntity firstEntity = entities.get(0);
		String msg = "";
		boolean ok = true;
		String orderFormName = "";
		File pdfFile = null;
		File pdfOrderForm = null;
		String fileName = "";
		POEmailEntity entity = null;
		
		// The zip is named after the first entity's customer number and the current minute and
		// placed in that customer's folder, e.g. customer 1234 gives export/1234/1234_time.zip.
		String zipFileName = firstEntity.getCustomerNumber() + "_" + getTimeStr() + ".zip";
		String zipFile = emailFixedInfo.getPdfExportPath() + File.separator + firstEntity.getCustomerNumber() + 
				  		     File.separator + zipFileName;
		ArrayList<String> files = new ArrayList<String>();
		try { 
			Iterator<POEmailEntity> it = entities.iterator();
			while (it.hasNext()) {
				entity = it.next();
		
				// ONLY if order forms need to be attached
				if (ok && getReportType() == ReportType.CONSIGNMENTNOTE) {
					orderFormName = emailFixedInfo.getPdfExportPath() + File.separator + 
									entity.getCustomerNumber() + File.separator + 
									REPORTFILENAME_ORDERFORM + "_" + 
									entity.getNoteNumber() + ".pdf";
					pdfOrderForm = new File(orderFormName);
				} // end - if
				
				// Paths are rebuilt with getFileName, so they match the ones the main loop
				// checked.
				fileName = getFileName(emailFixedInfo.getPdfExportPath(), entity);
				pdfFile = new File(fileName);
	    		
				if (getReportType() == ReportType.CONSIGNMENTNOTE && pdfOrderForm != null && pdfOrderForm.exists()) {
					files.add(pdfFile.getAbsolutePath());
					files.add(pdfOrderForm.getAbsolutePath());
				} else {
					files.add(pdfFile.getAbsolutePath());
				} // end - if
				
			} // end while loop
			
			// After file addition loop
			if (files.size() == 1 ) {
				// only one file
				zipFile = files.get(0);
			} else {
				// Two or more paths, such as a consignment note with its order form, are packed
				// into the zip.
				ABSUtil.packToZip(files, zipFile, false);
			} // end - if
			
			String[] fileVector = new String[1];
			fileVector[0] = zipFile;
			
			// Recipient and logged customer come from the last entity of the loop, which shares
			// customer and contact person with the others when the sorted main loop built the
			// list; the attachment label is zipFileName even when a single PDF is sent.
			ok = sendOneEmail(emailFixedInfo, emailSetting, entity, fileVector, zipFileName);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			msg = zipFileName + " " + res.getString("msgCouldNotBeSentTo") + " " +
				  firstEntity.getCustomerNumber() + " " +
				  firstEntity.getCustomerName() + " (" + firstEntity.getToEmailAddress() + ")";
			writeError(msg + " " + e.getMessage());
			ok = false;
		} finally {
			// in finally methods are always called, even though if return statement is called before
			File f = new File(zipFile);
			if (ok || files.size() != 1) {
				f.delete();
			}
			// Source PDFs are deleted only after a successful zipped send.
			if (ok && files.size() > 1){
				files.forEach(x -> new File(x).delete());;
			}
		} // end - try catch finally
		if (!ok) {
			return false;
		}
		
		// Status of the documents is updated
		try { 
			// Each entity is marked and removed from the caller's list and all marks share one
			// commit; msg is only set on a send failure, so here the error line carries just the
			// exception text.
			Iterator<POEmailEntity> it = entities.iterator();
			while (it.hasNext()){
				entity = it.next();
				updateEmailStatusToSent(entity.getID());
				it.remove();
			} // end - while loop
			Transaction.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			writeError(msg + " " + e.getMessage());
			ok = false;
		} // end - try catch
		
		return ok;
		
    } // end - sendGrouppedEmail
    
    /**
     * Exports the delivery note (or correction ticket) report to a pdf file
     * @param pn
     * @param plant
     * @param exportPath
     * @param pdfFile
     */
    private void exportDeliveryNote(PackingNote pn, 
    		                        Plant plant, 
    		                        String exportPath, 
    		                        File pdfFile) throws ServerArchipelException {
        // The customer's language is tried first, then a second lookup; with neither found
        // languageCode stays null and String.valueOf turns it into the text null in the
        // parameters.
        try {
            // Language for the customer
            Language l = pdLanguage.getLanguageForCustomer(pn.getCustomer().getID());
            String languageCode = null;
            if (l != null) {
	                languageCode = l.getCode();
	            } else {
	                l = pdLanguage.getLanguageCode(pn.getCustomer().getID());
	                if (l != null) {
	                    languageCode = l.getCode();
	                }
	            }

            ReportEngineNew ren = null;
            ReportParam rp = null;
            ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
            // origin 3 is a correction ticket
            if (pn.getOrigin() == 3) {
            	ren = new ReportEngineNew("CorrectionTicket.rpt");
				rp = new ReportParam(pn.getNoteNumber());
            } else {
            	ren = new ReportEngineNew("DeliveryNote.rpt");
				// Delivery notes pass the language and the fixed values N and 0; correction
				// tickets pass only the note number.
				rp = new ReportParam(pn.getNoteNumber(), 1, String.valueOf(languageCode));
	            rp.setStringValue1("N");
		    	rp.setNumber1Value(0);
            } // end - if
			parameters.add(rp);
			
			// Parameters are stored first, and the returned id is handed to the report as
			// PARAM_REPORT_RUN_ID.
			long reportRunID = pdReportParam.createReportParams(parameters);
			
			long pnNumber = pn.getNoteNumber();
			long custNumber = pn.getCustomer().getNumber();
			
			ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(pnNumber, 4, custNumber));
			ren.setParameter("{?REPRINT}", String.valueOf(false));
			ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));

			// Report server host and port are taken from the server manager on every export before
			// connecting.
			PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
			PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
			ren.setPdfExportPath(exportPath);
			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
			// Success is judged by the file appearing at the path getFileName built; only then is
			// EMAILSTATUS of the packing note set to 1 and committed.
			if (pdfFile.exists() && pdfFile.isFile() && pdfFile.canRead()) {
                pdPackingNote.updateColumn("PACKINGNOTE", "EMAILSTATUS", pn.getID(), 
 							Integer.valueOf(1));
				Transaction.commit();
			}
		} catch (Exception e) {
			// Errors are rolled back and handled here, not thrown, so the caller only sees a
			// missing file.
			Transaction.rollback();
			ExceptionHandler.handle(e);
		} // end - try catch
    } // end - exportDeliveryNote
    
    /**
     * Exports the container usage report to a pdf file
     * @param entity
     * @param exportPath
     * @param fileName
     * @param pdfFile
     */
    private void exportContainerUsage(POEmailEntity entity, 
    		                          String exportPath, 
    		                          String fileName, 
    		                          File pdfFile) throws ServerArchipelException {
        try {
            ReportEngineNew ren = null;
            String languageCodeToUse = null;
            //Check language
			Language language = pdLanguage.getLanguageForCustomer(entity.getCustomerID());
			if (language != null) {
				languageCodeToUse = language.getCode();
			} // end - if 
			
	    	ren = new ReportEngineNew("ReportContainerUsage.rpt");
			ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(entity.getID(), 4,
								                               entity.getRouteControlID()));
			ren.setParameter("{?REPRINT}", String.valueOf(false));
			ren.setParameter("{?PARAM_STOP_ID}", String.valueOf(entity.getID()));
			if (languageCodeToUse != null) { 
		    	ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
		    	ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCodeToUse));
			}
	    	
			PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
			PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
			
			ren.setPdfExportPath(exportPath);
			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
			// When the PDF exists, the stop is updated with its file name and the route control
			// with false, both in one commit.
			if (pdfFile.exists() && pdfFile.isFile() && pdfFile.canRead()) {
				pdStop.updateStopForPDFCntUsageReportGeneration(entity.getID(), fileName);
				pdRouteControl.updateEmailCNTUsageRpt(entity.getRouteControlID(), false);
				Transaction.commit();
			} // end - if 
		} catch (Exception e) {
			Transaction.rollback();
			ExceptionHandler.handle(e);
		} // end - try catch
    } // end - exportContainerUsage
    
    /**
     * Send email
     * Return true if success
     * @param emailFixedInfo
     * @param emailSetting
     * @param entity
     * @param fileVector
     * @param fName
     * @return
     * @throws Exception
     */
    private boolean sendOneEmail(EmailFixedInfo emailFixedInfo, 
    		EmailSetting emailSetting,
    		POEmailEntity entity,
    		String[] fileVector,
    		String fName) throws Exception
    {
		String msg = "";
		boolean ok = true;
		try {
			// The shared sender is reconfigured from the fixed info on each call.
			mailSender.setSmtpServer(emailFixedInfo.getSmtpServerName());
			mailSender.setMailPort(emailFixedInfo.getMailPort());
			mailSender.setUserName(emailFixedInfo.getMailUserName());
			mailSender.setPassword(emailFixedInfo.getMailUserPass());
			mailSender.setUseSTARTTLS(emailFixedInfo.isEmailViaSecureSMTPs());
			
			// Address strings become arrays through EmailInvoicesProcess.getEmailAddresses; to
			// comes from the entity, cc and bcc from the plant's email setting.
			String[] to = EmailInvoicesProcess.getEmailAddresses(entity.getToEmailAddress());
			String[] cc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToCC());
			String[] bcc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToBCC());
			// A nonzero delay pauses this thread before each email, in milliseconds as
			// Thread.sleep takes them.
			if (emailSetting.getDelay() != 0) {
					Thread.sleep(emailSetting.getDelay());
			} // end - if
				
			mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), 
					emailSetting.getSubject(), emailSetting.getBody(), fileVector);
				
			msg = fName + ' ' + res.getString("sentSuccessfully") + ' ' + 
				  entity.getCustomerNumber() + ' ' + entity.getCustomerName() +
				  " " + '(' + entity.getToEmailAddress() + ')';
			writeMsg(msg);
		} catch (Exception e) {
			// Any send error, including an interrupted delay, is logged and returned as false
			// instead of thrown.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			msg = fName + ' ' + res.getString("msgCouldNotBeSentTo") + ' ' +
	    		  entity.getCustomerNumber() + ' ' + entity.getCustomerName() +
	    		  ' ' + '(' + entity.getToEmailAddress() + ')';
			writeError(msg + ' ' + e.getMessage());
			ok = false;
		} // end - try catch
		return ok;
    } // end - sendOneEmail
    
    /**
     * Only delivery and consignment notes have a log name; other types give an empty one.
     */
    private String getLogFileName() {
    	String logFileName = "";
    	switch (getReportType()) {
    	case DELIVERYNOTE:
    		logFileName = "BatchEmailDeliveryNotes";
    		break;
    	case CONSIGNMENTNOTE:
    		logFileName = "BatchEmailConsignmentNotes";
    		break;
    	} // end - switch
    	return logFileName;
    } // end - getLogFileName

    /**
     * -1 is never 3, so labels asked for without an origin use the delivery note wording for that
     * type.
     */
    private String getTranslatedDocumentName(boolean plural) {
    	return getTranslatedDocumentName(plural, -1);
    } // end - getTranslatedDocumentName
    
    /**
     * On-site scan lists have no case here and yield an empty string.
     */
    private String getTranslatedDocumentName(boolean plural, int pnOrigin) {
    	switch (getReportType()) {
    	case DELIVERYNOTE:
    		// origin 3 is a correction ticket
    		if (pnOrigin == 3) {
        		return (plural ? res.getString("corrTickets") : res.getString("corrTicket")); 
    		}
    		return (plural ? res.getString("delNotes") : res.getString("delNote"));
    	case CONSIGNMENTNOTE:
    		return (plural ? res.getString("consNotes") : res.getString("consNote"));
    	case CONTAINERUSAGE:
    		return (plural ? res.getString("containerUsageRpts") : res.getString("containerUsageRpt"));
    	} // end - switch
    	return "";
    } // end - getTranslatedDocumentName

    /**
     * With nothing read only a nothing-found line is written after the blank line.
     */
    private void writeFooter(int noOfLinesRead, int noOfLinesProcessed, int noOfErrors) throws Exception {
		String msg1;
		String msg2;
		String msg3;
        writeMsg(" ");
        if (noOfLinesRead == 0) {
            writeMsg(res.getString("msgNothing1") + " " +
                    getTranslatedDocumentName(true) + " " + res.getString("msgNothing2")); 
            return;
        } // end - if
        
        msg1 = res.getString("noOf") + " " + 
        	   getTranslatedDocumentName(true) + " " +
        	   res.getString("msgRead") + ":";
       	msg2 = res.getString("noOf") + " " +
       		 getTranslatedDocumentName(true) + " " + 
       		 res.getString("msgProcessedOk") + ":";
       	msg3 = res.getString("noOf") + " " +
       		getTranslatedDocumentName(true) + " " + 
       		res.getString("msgNotProcessed") + ":";
       	// Each count gets a pad width of maxLength minus its label length plus 10, so every line
       	// reaches the same total; labels of 20, 25 and 22 characters give widths 15, 10 and 13.
       	int maxLength = msg1.length();
        if (msg2.length() > maxLength) {
        	maxLength = msg2.length();
        }
    	if (msg3.length() > maxLength) {
        	maxLength = msg3.length();
        }
        writeMsg(msg1 + " " + 
                ABSUtil.LeftPad(noOfLinesRead + "", maxLength - msg1.length() + 10));
        writeMsg(msg2 + " " + 
                ABSUtil.LeftPad(noOfLinesProcessed + "", maxLength - msg2.length() + 10));
        writeMsg(msg3 + " " + 
                ABSUtil.LeftPad(noOfErrors + "", maxLength - msg3.length() + 10));
    } //end - writeFooter
    
    
    /**
     * Writes error in log file
     * 
     * @param msg - message to be written
     */
	protected void writeError(String msg) throws Exception {
    	// Errors are written with severity 3 and messages with 1; write passes the value to the
    	// log unchanged.
    	write(msg, 3);
    } // end - writeError

    /**
     * Writes message in log file
     * 
     * @param msg -
     *            message to be written
     */
    protected void writeMsg(String msg) throws Exception {
    	write(msg, 1);
    } // end - writeMsg

    /**
     * Writes in log file
     * 
     * @param msg
     *            message to be written
     * @param severity
     *            severity of the event
     */
    protected void write(String msg, int severity) throws Exception {
        // A logging failure is handled here and not rethrown, so it never stops the send loop.
        try {
            log.addMessageLine(msg, severity, true);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    } // end - write
	
    /**
     * Must be set before sendReportsByEmail; it decides both the sort and the send path.
     */
    public void setGrouppingUsed(boolean grouppingUsed) {
		this.grouppingUsed = grouppingUsed;
	}

	public boolean isGrouppingUsed() {
		return grouppingUsed;
	}

	
	/**
	 * Stores basic info for email sending that does not change during the execution 
	 */
	private static final class EmailFixedInfo {
		/**
		 * Values read once from the plant settings at the start of a run and passed to every send.
		 */
		private String smtpServerName; 
		private int mailPort;
		private String mailUserName;
		private String mailUserPass;
		private String pdfExportPath;
		private boolean emailViaSecureSMTPs;
		
		public EmailFixedInfo(String smtpServerName, int mailPort, String mailUserName,
				String mailUserPass, String pdfExportPath, boolean emailViaSecureSMTPs) {
			this.smtpServerName = smtpServerName;
			this.mailPort = mailPort;
			this.mailUserName = mailUserName;
			this.mailUserPass = mailUserPass;
			this.pdfExportPath = pdfExportPath;
			this.emailViaSecureSMTPs = emailViaSecureSMTPs;
		}

		public void setSmtpServerName(String smtpServerName) {
			this.smtpServerName = smtpServerName;
		}

		public String getSmtpServerName() {
			return smtpServerName;
		}

		public void setMailPort(int mailPort) {
			this.mailPort = mailPort;
		}

		public int getMailPort() {
			return mailPort;
		}

		public void setMailUserName(String mailUserName) {
			this.mailUserName = mailUserName;
		}

		public String getMailUserName() {
			return mailUserName;
		}

		public void setMailUserPass(String mailUserPass) {
			this.mailUserPass = mailUserPass;
		}

		public String getMailUserPass() {
			return mailUserPass;
		}

		public void setPdfExportPath(String pdfExportPath) {
			this.pdfExportPath = pdfExportPath;
		}

		public String getPdfExportPath() {
			return pdfExportPath;
		}

		public boolean isEmailViaSecureSMTPs() {
			return emailViaSecureSMTPs;
		}

		public void setEmailViaSecureSMTPs(boolean emailViaSecureSMTPs) {
			this.emailViaSecureSMTPs = emailViaSecureSMTPs;
		}
	} // end - EmailFixedInfo
	
	
	/**
	 * Orders by customer number, then contact person number, with nulls after non-nulls;
	 * Collections.sort is stable, so entities of one pair keep the order they were loaded in.
	 */
	public static final class MyEntityComparator implements Comparator<POEmailEntity> {
		@Override
		public int compare(POEmailEntity o1, POEmailEntity o2) {
	        if (o1 != null && o2 == null){
	        	return -1;				
	        }	
	        if (o1 == null && o2 != null){
	        	return 1;				
	        }
	        if (o1 == null && o2 == null){
	        	return 0;				
	        }
	        // compare customerNumber 
	        if (o1.getCustomerNumber() < o2.getCustomerNumber()){
	        	return -1;				
	        }
	        if (o1.getCustomerNumber() > o2.getCustomerNumber()){
	        	return 1;				
	        } // end - if
	        // compare contactPersonNumber
	        if (o1.getContactPersonNumber() < o2.getContactPersonNumber()){
	        	return -1;				
	        }
	        if (o1.getContactPersonNumber() > o2.getContactPersonNumber()){
	        	return 1;				
	        } // end - if
	        return 0; // equal customer number and contact person		
		}
	} // end - MyEntityComparator
	
	/**
	 * One record to email; noteNumber is what the messages print as note or stop number, while
	 * routeControlID and customerID are not set by the constructor and stay 0 until their setters
	 * run.
	 */
	public static final class POEmailEntity {
		private long ID;
		private long customerNumber;
		private long noteNumber;
		private String toEmailAddress;
		private String customerName;
		private long contactPersonNumber;
		private String contactPersonName;
		private boolean allowEmail;
		private int pnOrigin; // needed when delivery notes are handled
		private long routeControlID;
		private long customerID;
		
		public POEmailEntity(
				long ID,
				long noteNumber,
				long customerNumber,
				String customerName,
				long contactPersonNumber,
				String contactPersonName,
				String toEmailAddress, 
				boolean allowEmail, 
				int pnOrigin) {
			this.ID = ID;
			this.noteNumber = noteNumber;
			this.customerNumber = customerNumber;
			this.customerName = customerName;
			this.contactPersonNumber = contactPersonNumber;
			this.contactPersonName = contactPersonName;
			this.toEmailAddress = toEmailAddress;
			this.allowEmail = allowEmail;
			this.pnOrigin = pnOrigin;
		} // end - Entity

		public void setCustomerNumber(long customerNumber) {
			this.customerNumber = customerNumber;
		}

		public long getCustomerNumber() {
			return customerNumber;
		}
		
		public void setNoteNumber(long noteNumber) {
			this.noteNumber = noteNumber;
		}

		public long getNoteNumber() {
			return noteNumber;
		}

		public void setID(long ID) {
			this.ID = ID;
		}

		public long getID() {
			return ID;
		}

		public void setToEmailAddresses(String toEmailAddress) {
			this.toEmailAddress = toEmailAddress;
		}

		public String getToEmailAddress() {
			return toEmailAddress;
		}

		public void setCustomerName(String customerName) {
			this.customerName = customerName;
		}

		public String getCustomerName() {
			return customerName;
		}

		public void setContactPersonNumber(long contactPersonNumber) {
			this.contactPersonNumber = contactPersonNumber;
		}

		public long getContactPersonNumber() {
			return contactPersonNumber;
		}

		public void setContactPersonName(String contactPersonName) {
			this.contactPersonName = contactPersonName;
		}

		public String getContactPersonName() {
			return contactPersonName;
		}

		public void setAllowEmail(boolean allowEmail) {
			this.allowEmail = allowEmail;
		}

		public boolean isAllowEmail() {
			return allowEmail;
		}

		public void setPnOrigin(int pnOrigin) {
			this.pnOrigin = pnOrigin;
		}

		public int getPnOrigin() {
			return pnOrigin;
		}

		public long getRouteControlID() {
			return routeControlID;
		}

		public void setRouteControlID(long routeControlID) {
			this.routeControlID = routeControlID;
		}

		public long getCustomerID() {
			return customerID;
		}

		public void setCustomerID(long customerID) {
			this.customerID = customerID;
		}		
	} // end - POEmailEntity 

} // end class
