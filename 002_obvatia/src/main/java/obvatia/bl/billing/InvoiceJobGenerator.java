/*
 * Runs scheduled invoice jobs one business unit at a time and then closes them. The public
 * generateInvoice creates that unit's log files and registers some of them for mailing in
 * filesPerBU. It then generates invoices through one of two generators, chosen by a property, and
 * adds up counts and totals. For non-simulation runs it also finalizes the invoices, builds
 * consolidated invoices, cleans up revenue invoices and exports PDFs on a background thread.
 * Afterwards, writeSummary writes and mails one summary log per job, and closeInvoiceJob mails the
 * registered logs and creates each job's next schedule. startTimestamp, folder, filesPerBU,
 * emailSetting and mailSender are instance state shared by these calls, so setStartTimestamp
 * should run before generateInvoice, and generateInvoice before closeInvoiceJob.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each bean lookup, so the run state held
 * in the fields (counters, folder, filesPerBU, cached email setting) is not shared between
 * separately obtained instances.
 */
@Service
@Scope("prototype")
public class InvoiceJobGenerator extends AbstractInvoiceGenerator_OldMechanism {
	
	
	public static final String SPACE = " ";  
	public static final String TAB = "\t";  
	public static final String POINTS = ":";  
	public static final String COMMA = ","; 
	
	/**
	 * Name part of the per-business-unit OK log. generateInvoice attaches that log to the business
	 * unit, and writeLogOkInvoiceJob later writes the start and end times, counts, amount and
	 * invoice number range into it.
	 */
	protected  String OK_PROCESSING_FILE_NAME 	     = "OK";
	/**
	 * Name part of the per-job summary logs that writeSummary creates and mails.
	 */
	public  static final String SUMMARY_FILE_NAME   = "Summary";
	
	/**
	 * Used in exportInvoices to export the appendixes of periodical and consolidated-child
	 * invoices.
	 */
	private   ApplicationAccessService    applicationAccessService;
	
	
    /**
     * Creates the follow-up schedules in closeInvoiceJob and sets the status of test runs in
     * updateStatus.
     */
    private    IPDInvoiceJobSchedule             pdInvoiceJobSchedule;
    /**
     * Reads the plant's email setting rows in getEmailSetting.
     */
    private    IPDEmailSetting				 pdEmailSetting;
    /**
     * Flags exported invoices as to be sent by email (true) or by fax (false) at the end of
     * exportInvoices.
     */
    private    IPDGenericInvoiceHeaderForExport  pdGenericInvoiceHeaderForExport;
    
    /**
     * Only the simulation branch of generateInvoice sets this, to 0, just before adding it to the
     * schedule's failed count.
     */
    public  int			 noOfInvoiceFailed	 = 0;
    /**
     * Running total on this instance. finalizeInvoice adds the number of debtor groups it
     * consolidated, and the full total is copied onto each business unit after finalization.
     */
    private int noOfChildInvoices=0;

    /**
     * Key is the business unit's email address, then "||", then the business unit's ID. The value
     * lists the log files to mail to that address. Repeated runs for the same unit append to the
     * same list, and closeInvoiceJob reads the map to send the logs.
     */
    protected Hashtable<String,ArrayList<ScheduledProcessLogFile>> filesPerBU= new Hashtable<String,ArrayList<ScheduledProcessLogFile>>();
    /**
     * Start time of the run. It goes into every log file name created by generateInvoice and into
     * the start line of the OK log, so it must be set through setStartTimestamp first.
     */
    private Timestamp startTimestamp;
    /**
     * One sender shared by sendLogs and sendSummary. getEmailSetting configures its server, port,
     * credentials and STARTTLS, and sendSummary switches on its debug mode for all later sends.
     */
    MailSender mailSender = new MailSender();
	/**
	 * Cached email setting. sendLogs loads it only while it is null, whereas sendSummary and
	 * getEmailSetting overwrite it on each call.
	 */
	EmailSetting emailSetting = null;
	
	/**
	 * Overwritten on each call to the public generateInvoice. It starts at -1 and is passed on to
	 * the log files and to finalization.
	 */
	public long absLogProcessJob_ID = -1;
	/**
	 * Directory of the processing log. generateInvoice derives it, and sendLogs uses it to rebuild
	 * the attachment paths from log names. It is empty until one of these sets it.
	 */
	private String folder ="";
	
	/**
	 * The pattern omits a zero fraction and keeps at most six fraction digits. With the HALF_UP
	 * mode set in initialize, 3.0 formats as "3" and 0.1234567 as "0.123457".
	 */
	DecimalFormat df = new DecimalFormat("###########.######");
	
	/**
	 * Runs after injection. It loads the invoice generator texts in the current session language.
	 * getEmailSetting later replaces res with another bundle, so texts looked up after that call
	 * come from that bundle.
	 */
	@PostConstruct
	private void initialize() throws ServerArchipelException {
		df.setRoundingMode(RoundingMode.HALF_UP);
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res",obvatia.util.ABSUtil.getLocale( session.getCurrentLanguage().getCode()));
	}
	
	/**
	 * Entry point for one business unit of a schedule. It creates the unit's log files, attaches
	 * the OK log to the unit, registers files for mailing and delegates to the private overload.
	 * It returns true when that overload returns, even if it stopped early, and false when an
	 * exception was caught and logged. The opened logs are ended in the finally block.
	 */
	public boolean generateInvoice(InvoiceJobSchedule invoiceJobSched, InvoiceJobBusinessUnit ijbu,String invoiceJobLogDir, long absLogProcessJob_ID, boolean usePrevSQ, boolean settingStoreTestInvoiceJob) throws ServerArchipelException
	{
		BusinessUnit bu = ijbu.getBusinessUnit();
		this.absLogProcessJob_ID = absLogProcessJob_ID;
		
		File   fileLogProcessing = null;
		ScheduledProcessLogFile logProcessing = null;
		ScheduledProcessLogFile logMissingPrices = null; 
		ScheduledProcessLogFile logNotProcessedNotes = null; 
		ScheduledProcessLogFile logNotInvoicedActivities = null; 
		ScheduledProcessLogFile logOkProcessing = null;
		ScheduledProcessLogFile logNotClosedBatches = null; 
		ScheduledProcessLogFile logNotInvoicedCustomers = null; 

		try{

			// Plain File for the processing log. It is used only to work out the folder further
			// down, while the ScheduledProcessLogFile objects below receive the log text.
			fileLogProcessing =  createLogFileForInvoiceJob(invoiceJobLogDir,invoiceJobSched.getInvoiceJob().getCode(),PROCESSING_FILE_NAME, bu.getCode(),startTimestamp);
			logProcessing = createNewLogFileForInvoiceJob(invoiceJobLogDir,invoiceJobSched.getInvoiceJob().getCode(),PROCESSING_FILE_NAME, bu.getCode(),startTimestamp,absLogProcessJob_ID);
			logMissingPrices  = createNewLogFileForInvoiceJob(invoiceJobLogDir,invoiceJobSched.getInvoiceJob().getCode(),MISSING_PRICE_FILE_NAME, bu.getCode(),startTimestamp,absLogProcessJob_ID); 
			initLogMissingPricesInvoiceJob(logMissingPrices);
			logNotProcessedNotes  = createNewLogFileForInvoiceJob(invoiceJobLogDir,invoiceJobSched.getInvoiceJob().getCode(),NOT_PROCESSED_FILE_NAME, bu.getCode(),startTimestamp,absLogProcessJob_ID); 
			initLogNotProcessedNotes(logNotProcessedNotes);
			// hasPWBBasis comes from the base class. When it is false the not-closed-batches log
			// is never created and null is passed to the generators instead.
			if (hasPWBBasis){
				logNotClosedBatches  = createNewLogFileForInvoiceJob(invoiceJobLogDir,invoiceJobSched.getInvoiceJob().getCode(),NOT_CLOSED_BATCHES_FILE_NAME, bu.getCode(),startTimestamp,absLogProcessJob_ID);  
				initLogNotClosedBatches(logNotClosedBatches);
			}
			logOkProcessing   = createNewLogFileForInvoiceJob(invoiceJobLogDir,invoiceJobSched.getInvoiceJob().getCode(),OK_PROCESSING_FILE_NAME, bu.getCode(),startTimestamp,absLogProcessJob_ID);
			logNotInvoicedActivities = createNewLogFileForInvoiceJob(invoiceJobLogDir,invoiceJobSched.getInvoiceJob().getCode(),NOT_INVOICED_ACTIVITTIES_FILE_NAME, bu.getCode(),startTimestamp,absLogProcessJob_ID);  
			initLogNotProcessedNotes(logNotInvoicedActivities);
			logNotInvoicedCustomers = createNewLogFileForInvoiceJob(invoiceJobLogDir,invoiceJobSched.getInvoiceJob().getCode(),NOT_INVOICED_ACTIVITTIES_FILE_NAME, bu.getCode(),startTimestamp,absLogProcessJob_ID); 
			initLogNotInvoicedCustomers(logNotInvoicedCustomers);
			
			// Resets the base-class counters so this business unit's counts do not start from the
			// previous unit's values on the same instance.
			noOfMissingPrices = 0;
			noOfNotProcessedNotes = 0;
			noOfNotClosedBatches = 0;
			// Strips "<log name>.log" from the absolute path to leave the directory. For example,
			// a path ending in "/logs/J1_P.log" with log name "J1_P" gives a folder ending in
			// "/logs/".
			folder = fileLogProcessing.getAbsolutePath().replaceFirst(logProcessing.getLogFileName()+".log", "");
							
			ArrayList invoiceJobBusinessUnits = new ArrayList();							
			// Rebuilds the job's business-unit list and sets the OK log both on the matching entry
			// and on ijbu. ijbu may be a separate object with the same ID, and
			// writeLogOkInvoiceJob reads the log from ijbu.
			java.util.Iterator itInvoiceJobBusinessUnits = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
			while (itInvoiceJobBusinessUnits.hasNext()) {
				InvoiceJobBusinessUnit invoiceJobBusinessUnit = (InvoiceJobBusinessUnit) itInvoiceJobBusinessUnits.next();					
				if(ijbu.getID()== invoiceJobBusinessUnit.getID())
				{invoiceJobBusinessUnit.setFileLogOk(logOkProcessing); ijbu.setFileLogOk(logOkProcessing); }
				invoiceJobBusinessUnits.add(invoiceJobBusinessUnit);
			}
			invoiceJobSched.getInvoiceJob().setAllInvoiceJobBusinessUnits(invoiceJobBusinessUnits);
			
			
			// Only the missing-price, not-processed-notes and OK logs are mailed. The processing
			// and other logs are written but not registered.
			ArrayList<ScheduledProcessLogFile> logFiles = new ArrayList <ScheduledProcessLogFile>();
			logFiles.add(logMissingPrices);
			logFiles.add(logNotProcessedNotes);
			logFiles.add(logOkProcessing);
			String emailAddress = ijbu.getEmailAddress(); 
			ArrayList<ScheduledProcessLogFile> files = new ArrayList<ScheduledProcessLogFile> ();
			
			
			// Logs are registered when an email address exists and the run type matches the unit's
			// flag (type 0 with simulation run, type 1 with generation run), or always for type 2,
			// even without an address. Example: type 1, address set and isGenerationRun false
			// means nothing is registered.
			if ((emailAddress!=null && ((invoiceJobSched.getTypeRun()==0 && ijbu.isSimulationRun()) || 
					(invoiceJobSched.getTypeRun()==1 && ijbu.isGenerationRun())))
					|| (invoiceJobSched.getTypeRun()==2)) 
			{
				// Appends to any list already stored under the same key, so a business unit
				// processed several times on this instance collects all its files in one list.
				if(filesPerBU.containsKey(emailAddress+"||"+ijbu.getID()))
				{
					files = filesPerBU.get(emailAddress+"||"+ijbu.getID());					
				}else{
					 files = new ArrayList<ScheduledProcessLogFile>();}
				files.addAll(logFiles);
				filesPerBU.put(emailAddress+"||"+ijbu.getID(),files);
			}	
            // Exceptions thrown by the overload reach the catch below, so the method returns
            // false.
            generateInvoice(invoiceJobSched, ijbu, logProcessing, logMissingPrices,logNotProcessedNotes, usePrevSQ,settingStoreTestInvoiceJob, logNotInvoicedActivities,logNotClosedBatches,logNotInvoicedCustomers);
			
            return true;
			
		}catch(Exception ex){
			// Failures are only logged and turned into false; the caller decides what to do with
			// the failed unit.
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_"));
			return false;
		}finally{
			
			// Ends the log files opened above. A failure while closing is logged and does not
			// change the return value.
			try{
				if(logProcessing != null) logProcessing.end();
				if(logMissingPrices != null) logMissingPrices.end();
				if(logNotProcessedNotes != null) logNotProcessedNotes.end();
				if(logOkProcessing != null) logOkProcessing.end();
				if(logNotClosedBatches != null) logNotClosedBatches.end();
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));	
			}
		}		
	}
	/**
	 * Runs the generation pipeline for one business unit. It generates invoices, sums the amounts,
	 * links them to the schedule, finalizes them for non-simulation runs and starts the export. It
	 * also writes the counts, totals and number range onto ijbu and the schedule, then fills the
	 * OK log.
	 */
	private void generateInvoice(InvoiceJobSchedule invoiceJobSched, InvoiceJobBusinessUnit ijbu,
			ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices,
			ScheduledProcessLogFile logNotProcessedNotes, boolean usePrevSQ,boolean settingStoreTestInvoiceJob,ScheduledProcessLogFile logNotInvoicedActivities, ScheduledProcessLogFile logNotClosedBatches,ScheduledProcessLogFile logNotInvoicedCustomers) throws Exception {
		
		// invoiceCreated is a base-class field shared with removeRevenueInvoices, which reads it
		// later in this run.
		invoiceCreated = new ArrayList();

		// typeRun = 0 => TEST		
		boolean simulationJob=true;
		
		if(invoiceJobSched.getTypeRun()!=0) 
			simulationJob=false;
		
		
		// If the general data cannot be initialized, the method returns quietly and the public
		// caller still reports true.
		if (!initializeGeneralData(null, logProcessing,false)) return;
		// get parameters
		Cluster cluster													=	invoiceJobSched.getInvoiceJob().getCluster();
		// A cluster's invoice frequency takes precedence over the job's own frequency.
		InvoiceFrequency invFrequency									=	invoiceJobSched.getInvoiceJob().getCluster() != null ? 
																				invoiceJobSched.getInvoiceJob().getCluster().getInvoiceFrequency(): 
																				invoiceJobSched.getInvoiceJob().getInvoiceFrequency();
		java.sql.Date cutOffDate 										=	invoiceJobSched.getCutOffDate();
		Date fromDate													=	invoiceJobSched.getFromDate();
		Date toDate														=	invoiceJobSched.getToDate();
		Date invoiceDate												=	invoiceJobSched.getInvoiceDate();
		Date fromDateInAdvance											=	invoiceJobSched.getFromDateNextPeriod();
		Date toDateInAdvance											=	invoiceJobSched.getToDateNextPeriod();
		// Run type 2 turns on revenue invoices for generation, finalization, week statistics and
		// cleanup.
		boolean generateRevenueInvoices									=	invoiceJobSched.getTypeRun()==2;
		// The setting is read for the plant of the session's current business unit, not for ijbu's
		// business unit. Only the value 1 enables it.
		boolean closeActivitiesForPeriod								= 	(AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),  "CLOSEACTIVITIESFORPERIOD")==1);
		
		
		// Only when no cut-off date is scheduled and an in-advance period exists, the cut-off
		// defaults to the day before that period starts. For example, a period starting on the 1st
		// gives the last day of the previous month.
		if (cutOffDate == null && fromDateInAdvance != null)
			cutOffDate 													= 	getDefaultCutOffDate(invFrequency,fromDateInAdvance);
		
		
		try {
			
			// The properties are re-read on each call. A missing REDESIGN_EU counts as "YES", the
			// comparison ignores case, and any other value uses the older InvoiceGenerator path
			// below.
			if ("YES".equalsIgnoreCase(ServerMgr.getRefreshedPropertiesFile().getProperty("REDESIGN_EU","YES")))
			{
				// The DTO covers all customers and all clients over the range 0 to 999999999999
				// and carries the schedule's dates, cluster, frequency and run flags. No callback
				// object is set.
				InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
				
				dto.setCallbackobject(null);
				dto.setInvoiceBU(ijbu.getBusinessUnit());
				
				dto.setCluster(cluster);
				dto.setInvoiceFrequency(invFrequency);
				dto.setMinCustomerNo(0);
				dto.setMaxCustomerNo(999999999999L);	
				dto.setAllCustomers(true);
				
				dto.setCutOffDate(cutOffDate);
				dto.setInvoiceDate(invoiceDate);
				
				dto.setFromDate(fromDate);
				dto.setToDate(toDate);
				dto.setFromDateInAdvance(fromDateInAdvance);
				dto.setToDateInAdvance(toDateInAdvance);
				
				dto.setExcludeCustomersInCluster(invoiceJobSched.getInvoiceJob().isExcludeCustomersIncluster());
            
				
	            dto.setPwbCustomers(true);
	            dto.setPwbSelection(invoiceJobSched.getResidentialServices());
	            dto.setPwbClients(true);
	            dto.setMinClientNo(0);
	            dto.setMaxClientNo(999999999999L);
	            dto.setAllClients(true);
				
				dto.setSimulationJob(simulationJob);
				dto.setRunFromInvoiceJob(true);
				dto.setGenerateRevenueInvoices(generateRevenueInvoices);
			
				// A fresh generator bean is used for each call. The job's log files are handed
				// over before doGenerate so it writes into them, and the created invoices are read
				// from its entities afterwards.
				InvoiceGeneratorPeriodical invoiceGenerator = Main.getBean(InvoiceGeneratorPeriodical.class);
				invoiceGenerator.setLogFilesForInvoiceJob(logProcessing, logNotInvoicedActivities, logMissingPrices, logNotProcessedNotes, logNotClosedBatches, logNotInvoicedCustomers);
				invoiceGenerator.doGenerate(null, dto);
				
				invoiceCreated = (ArrayList)invoiceGenerator.getInvoiceEntities().getInvoiceCreated();
				
			}
			else
			{
				// Older path with positional arguments. The trailing comments name each argument,
				// so keep the order when changing the call.
				InvoiceGenerator ig = Main.getBean(InvoiceGenerator.class);
			
				invoiceCreated = ig.generateInvoices(
					-1,   // i_invoiceTypeID
					null,   // i_paymentMethod
					ijbu.getBusinessUnit(), 
					cluster, 
					invFrequency, 
					0,	
					999999999999L,		// max.allCustomers
					true,	
					cutOffDate, 
					fromDate, 
					toDate,
					invoiceDate, 
					invoiceJobSched.getInvoiceJob().isExcludeCustomersIncluster(), 
					fromDateInAdvance, 
					toDateInAdvance, 
					false, // correctionsOnly
					true,	// hasPWBBasis, 
					invoiceJobSched.getResidentialServices(), 	// p_residential_services
					true, 	// p_allCustomers
					0, 		// p_min_customer_no
					999999999999L, 	// p_max_customer_no
					true,	// nonResidentalCustomers
					false, 	// webOrders
					invoiceJobSched.isGenerateCreditInvoice(), 	// generateCreditInvoice
					false,
					false,	                           			// exportInvoice, 
					generateRevenueInvoices, 	// generateRevenueInvoices, 
					closeActivitiesForPeriod, 	// closeActivitiesForPeriod
					null, 	// costCenterActivity
					null, 	// costCenterList 
					null, 	// contractList 
					false,  // generateConsolidatedInvoice
					null, 	// i_separateRevenueType
					null, 	// i_excludeRevenueType
					null,   // i_onlySomeCustomers
					null,	// plantMissingPriceInfo
					null,	// i_userEmailList
					simulationJob, 
					logProcessing, 
					logNotInvoicedActivities,
					logMissingPrices, 
					logNotProcessedNotes, 
					logNotClosedBatches, 
					logNotInvoicedCustomers, 
					null);
			}
			
			showMessage(null, logProcessing,"All customers were processed for invoice creation !!! ");
			
			//see if to do batch update or not
			ArrayList invoiceHeadersID = new ArrayList();
			// Gross totals use the pre-billed amount and net totals use the amount excluding VAT,
			// both rounded to three decimals after summing. For example, 10.1234 + 5.0006 becomes
			// 15.124.
			double totalAmountExclVATforBU = 0.00;
			double totalAmountInclVATforBU = 0.00;
			
			if (invoiceCreated != null){
				for (int k = 0; k < invoiceCreated.size(); k++) {
					InvoiceHeader invoiceHeader = (InvoiceHeader) invoiceCreated.get(k);
					invoiceHeadersID.add(invoiceHeader.getID());
					totalAmountInclVATforBU += invoiceHeader.getPreBilledAmount();
					totalAmountExclVATforBU += invoiceHeader.getTotalAmountExclVAT();
				}
				showMessage(null, logProcessing,"Invoices Created : " +invoiceCreated.size());
				totalAmountInclVATforBU = ABSUtil.round(totalAmountInclVATforBU, 3);
				totalAmountExclVATforBU = ABSUtil.round(totalAmountExclVATforBU, 3);
			}
			
			try {
				// Invoices are tied to the schedule for real runs, or for test runs when test jobs
				// are stored. A failure here is only logged, so finalization still runs.
				if(invoiceJobSched.getTypeRun() != 0 || settingStoreTestInvoiceJob){
					if (invoiceHeadersID.size() > 0){
						pdInvoiceHeader.updateInvoiceJob(invoiceHeadersID,invoiceJobSched.getID());
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "INVOICEJOBSCHEDULE_ID can not be set to one invocieheader_id");
			}

			int noOfInvoiceCreated = 0;
			// Writes the count and totals onto the matching entry of the job's business-unit list,
			// because writeSummary reads the values from that list.
			if(invoiceCreated != null && invoiceCreated.size() > 0){
				noOfInvoiceCreated = invoiceCreated.size();
				ArrayList invoiceJobBusinessUnits = new ArrayList();							
				java.util.Iterator itInvoiceJobBusinessUnits = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
				while (itInvoiceJobBusinessUnits.hasNext()) {
					InvoiceJobBusinessUnit invoiceJobBusinessUnit = (InvoiceJobBusinessUnit) itInvoiceJobBusinessUnits.next();					
					if(ijbu.getID()== invoiceJobBusinessUnit.getID())
					{invoiceJobBusinessUnit.setNoOfInvoiceCreated(noOfInvoiceCreated);
					invoiceJobBusinessUnit.setTotalAmountInclVATforBU(totalAmountInclVATforBU);
					invoiceJobBusinessUnit.setTotalAmountExclVATforBU(totalAmountExclVATforBU);}
					invoiceJobBusinessUnits.add(invoiceJobBusinessUnit);
				}
				invoiceJobSched.getInvoiceJob().setAllInvoiceJobBusinessUnits(invoiceJobBusinessUnits);
			}
			
			// Steps from here on (finalization, consolidation, cleanup and export) run only for
			// non-simulation runs.
			if(invoiceJobSched.getTypeRun() != 0){
				//step3
				InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);

				if(invoiceCreated != null && invoiceCreated.size() > 0){

					ArrayList<InvoiceHeader> allFinalizedInvoices = new ArrayList<InvoiceHeader>();
					ArrayList finalizedNormalInvoices = null;							    	  
			    	try{		
			    		// Cluster and frequency IDs fall back to 0 when absent. The cut-off passed
			    		// is cutOffDate when a from date is scheduled, otherwise the next period's
			    		// start. The to date falls back to the next period's end.
			    		finalizedNormalInvoices = invoiceFinalization.finalizeInvoices(null,
			    																      invoiceCreated,					//p_invoices
			    																      invoiceJobSched.getInvoiceJob().getCluster() != null ?invoiceJobSched.getInvoiceJob().getCluster().getID() : 0,		//p_cluster_id, 
			    																      invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null ?invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID(): 0,		//p_invoiceFrequencyID, 
			    																      -1,				//p_payment_method
			    																      -1,				//p_user_id
			    																      invoiceJobSched.getFromDate() != null ? cutOffDate:invoiceJobSched.getFromDateNextPeriod(),//p_cutoffDate,												
			    																      true,				//p_generate_document,
			    																      false,			//p_auto_generate,
			    																      false,			//p_book_only_not_posted, 
			    																      true,				// p_diffCutoffDate 
			    																      invoiceJobSched.getToDate() != null ? invoiceJobSched.getToDate(): invoiceJobSched.getToDateNextPeriod(),// i_toDate, only for creditInvoices 
			    																	  true,				//p_status 
			    																	  false,			// p_creditInvoice 
			    																	  -1,				//i_axaptaPostingProfile
			    																	  -1,				//i_documentCodeID, 
			    																	  false,			//   p_excludeCustomersIncluster 
			    																	  false,			// p_weekStatistics, 
			    																	  simulationJob,
			    																	  true,				//p_export_after_finalize, 
			    																	  absLogProcessJob_ID,						// absLogProcessJob_ID,											
												    							      null,				  // i_period
												    							      generateRevenueInvoices,	  // finalizeRevenueInvoices
												    							      false,			  // reexp
												    							      false);

			    		// If finalization throws, the error is only logged and the list of
			    		// finalized invoices stays empty. Consolidated invoices are still added
			    		// below.
			    		if (finalizedNormalInvoices!=null) allFinalizedInvoices.addAll(finalizedNormalInvoices);
			    		
			    	  }  catch(Exception e) {
			    		ExceptionHandlerServer.handleWithLogOnly(e, "Finalizing invoice error ! ");
			    	  }
			    	  // Week statistics for the normal invoices are filled when the base class
			    	  // enables them or for revenue runs. An empty result only writes a message to
			    	  // the processing log.
			    	  if ( hasWeekStatistics || generateRevenueInvoices){
						   try {

							   if (finalizedNormalInvoices.size() > 0)
				   					 pdWeekStatistics.fillWeekStatistics(finalizedNormalInvoices,generateRevenueInvoices);
				   				else
				   					showMessage(null, logProcessing,"NO finalized normal invoices found to write to WEEKSTATISTICS! ");
							   
							   showMessage(null, logProcessing,"ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. END Time: ");

						   }catch(Exception ex){
							   showErrorMessage(null, logProcessing,"Error while filling WeekStatistics table" + ex.getMessage() + " " + " Check error log!");
							   ExceptionHandlerServer.handleWithLogOnly(ex, "Error while filling WeekStatistics table");
						   }
					   }
			    	  
				      // Consolidated invoices are built and finalized per debtor by
				      // finalizeInvoice, then joined with the normal ones for export and
				      // numbering.
				      ArrayList finalizedConsolidatedInvoices = finalizeInvoice(invoiceJobSched,ijbu,absLogProcessJob_ID);
				      allFinalizedInvoices.addAll(finalizedConsolidatedInvoices);
				      
				      if(invoiceJobSched.isExportRevenue()){
				    	  ExportRevenueInvoices exportRevenueInvoices= Main.getBean(ExportRevenueInvoices.class);
				    	  exportRevenueInvoices.exportInvoices(null, finalizedNormalInvoices,finalizedConsolidatedInvoices);
				      }
				      // Consolidated invoices go into week statistics only when the schedule asks
				      // for it, flagged as revenue when the run type is 2.
				      if(invoiceJobSched.isWeekStatistics()){
				       try {
							pdWeekStatistics.fillWeekStatistics(finalizedConsolidatedInvoices, invoiceJobSched.getTypeRun()==2);
							
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "Error while ExportWeekStatistics");
						}
				      }
				      // called through the proxy so the transactional settings apply
				      self(this).removeRevenueInvoices(invoiceJobSched, logProcessing, cluster, invoiceDate, generateRevenueInvoices, finalizedNormalInvoices);
				      
					  // The export runs on a new single-thread executor, so this method goes on to
					  // numbering and logging without waiting for the PDFs. Export errors are
					  // logged and then passed to the handler; if the handler itself fails, that
					  // failure is logged as well.
					  ExecutorService executorService = Executors.newSingleThreadExecutor();						  						  
					  executorService.execute(new Runnable() {
						@Override
						public void run() {
							
							try {
								exportInvoices(allFinalizedInvoices,ijbu);
							} catch (ServerArchipelException e) {
								try {
									ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage()+res.getString("ERROR")+" "+res.getString("Export_Invoices"));
									ExceptionHandlerServer.handle(e);
								
								} catch (ServerArchipelException e1) {
									ExceptionHandlerServer.handleWithLogOnly(e1,e.getMessage()+res.getString("ERROR")+" "+res.getString("Export_Invoices"));
								}
							} 							
						}
					});

						
					// The range the finalization numbered, also when it returns none of the
					// invoices (those neither printed nor exported).
					ijbu.setFirstInvNo(invoiceFinalization.getFirstInvNo());
					ijbu.setLastInvNo(invoiceFinalization.getLastInvNo());
					// Sorting by invoice number in ascending order makes the first and last
					// elements the lowest and highest numbers. These then replace the range taken
					// from finalization. Example: 105, 101, 103 gives first 101 and last 105.
					if (allFinalizedInvoices != null && allFinalizedInvoices.size() > 0){
						Collections.sort(allFinalizedInvoices, new Comparator<InvoiceHeader>(){
							@Override
							public int compare(InvoiceHeader o1, InvoiceHeader o2) {
								if(o1.getInvoiceNumber() == o2.getInvoiceNumber())
									return 0;
								else if (o1.getInvoiceNumber() > o2.getInvoiceNumber())
									return 1;
								else
									return -1;
							}});
						
						ijbu.setFirstInvNo(allFinalizedInvoices.get(0).getInvoiceNumber());
						ijbu.setLastInvNo(allFinalizedInvoices.get(allFinalizedInvoices.size()-1).getInvoiceNumber());
					}
					// The schedule's count is cumulative over all its business units, so each unit
					// adds its own count.
					invoiceJobSched.setInvoiceCreated(invoiceJobSched.getInvoiceCreated() + invoiceCreated.size());
				}
				// The child count is the running total of this instance, not only the count for
				// this unit.
				ijbu.setNoOfChildInvoices(noOfChildInvoices);
				ijbu.setNoOfInvoiceCreated(noOfInvoiceCreated);
			}else {
				if(invoiceCreated != null && invoiceCreated.size() > 0){
					// Simulation runs set no invoice numbers. The failed count added here is the 0
					// set just above.
					noOfInvoiceFailed = 0;					
					invoiceJobSched.setInvoiceCreated(invoiceJobSched.getInvoiceCreated() + invoiceCreated.size());
					invoiceJobSched.setInvoiceFailed(invoiceJobSched.getInvoiceFailed() + noOfInvoiceFailed);
					ijbu.setNoOfInvoiceCreated(invoiceCreated.size());
				}
			}
	    	// Totals are copied even when no invoices were created (both 0.0), then added to the
	    	// schedule's running totals.
	    	ijbu.setTotalAmountInclVATforBU(totalAmountInclVATforBU);
	    	ijbu.setTotalAmountExclVATforBU(totalAmountExclVATforBU);
			invoiceJobSched.setTotalValueInclVAT(invoiceJobSched.getTotalValueInclVAT() + ijbu.getTotalAmountInclVATforBU());
			invoiceJobSched.setTotalValueExclVAT(invoiceJobSched.getTotalValueExclVAT() + ijbu.getTotalAmountExclVATforBU());
	    	// Uses the OK log attached to ijbu by the public generateInvoice and ends it when
	    	// done.
	    	writeLogOkInvoiceJob(startTimestamp, ijbu);
			

		}
		catch(RuntimeException e){
			throw e;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
	}
	
	/**
	 * Runs in its own transaction that is committed independently of the caller's. It does nothing
	 * for non-revenue runs, and only cleans up when this run created invoices.
	 */
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeRevenueInvoices(InvoiceJobSchedule invoiceJobSched, ScheduledProcessLogFile logProcessing, Cluster cluster, Date invoiceDate,
			boolean generateRevenueInvoices, ArrayList finalizedNormalInvoices) throws ServerArchipelException {
		if (generateRevenueInvoices)
		{
			if(invoiceCreated != null && invoiceCreated.size() != 0) {
				
				// clean action 2 when normal invoices were finalized, otherwise 1
				int cleanActionType = finalizedNormalInvoices!=null && finalizedNormalInvoices.size()>0 ? 2 : 1;
				// Cleans up over the whole customer range 0 to 999999999999 for the cluster (ID 0
				// when none) and the job's frequency (ID -1 when none). It uses the invoice date
				// and the to date, falling back to the next period's end.
				Main.getBean(CleanupInvoices.class).cleanupInvoices(
		    																  null, 
		    																  cleanActionType, 
			    															  cluster != null ? cluster.getID() : 0,
			    															  invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null ?invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID(): -1,
			    															  0,
			    															  999999999999L,
			    															  -1,
			    															  -1,
			    															  invoiceDate,
			    															  invoiceJobSched.getToDate() != null ? invoiceJobSched.getToDate(): invoiceJobSched.getToDateNextPeriod(),
			    															  true,
			    															  true,
			    															  true,
			    															  invoiceJobSched.getResidentialServices(),
			    															  true,
			    															  true,
			    															  true,
			    															  0, 
			    															  999999999999L, 
			    															  true
			    															  );
				
			}else {
				  // Revenue run without created invoices: only a message is written to the
				  // processing log.
				  showMessage(null, logProcessing," 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");
			}
		}
	}
	
	/**
	 * Exports a PDF for each finalized invoice and, when the export produced a file, marks it for
	 * email or fax according to the customer's billing info. A failing invoice is logged and
	 * skipped; an error outside the per-invoice block stops the loop and is logged.
	 */
	protected void exportInvoices(ArrayList<InvoiceHeader> allFinalizedInvoices,InvoiceJobBusinessUnit ijbu) throws ServerArchipelException {
		  
		boolean filterOnCustomerLanguage = false;
		String  pdfExportPath    =  null;
		String  layout  		 =  null;
		ArrayList invoicesForEmail = new ArrayList();
		ArrayList invoicesForFax = new ArrayList();
	
		boolean sendInvoiceByEmail = false;
		boolean sendInvoiceByFax = false;
		
		boolean isConsolidated = false;
		String pdfInvoiceFileName = null;	
		
		pdfExportPath      = AppServer.getInstance().getStringSettingValue(ijbu.getBusinessUnit().getPlant(), "PDFEXPORTPATH"); 
        // Starts with the plant's language. A customer whose language has translated descriptions
        // switches it to that language.
        Language language                      =  pdLanguage.getLanguageCode(ijbu.getBusinessUnit().getPlant().getLanguage().getID());
  		
    	// An empty list exports nothing and changes no email or fax status.
    	if(allFinalizedInvoices.size() > 0) {
    		
    		SendReportsFromServer sendReportsFromServer = new SendReportsFromServer() ;
    		Iterator it=allFinalizedInvoices.iterator();
    		

    		try {
    			while (it.hasNext())
    			{
    				InvoiceHeader ih = (InvoiceHeader)it.next();

    				// Loads the customer data needed for printing and for choosing the send
    				// options.
    				Customer cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(ih);
    				if (cust.getCustomerBillingInfo()!=null)
    				{
    					sendInvoiceByEmail = cust.getCustomerBillingInfo().isSendInvoiceByEmail();
    					sendInvoiceByFax = cust.getCustomerBillingInfo().isSendInvoiceByFax();
    				}
    				if (cust.getLanguage().isTranslateDescription()){	 
    					language= cust.getLanguage();
    					filterOnCustomerLanguage = true;
    				}

    				// Consolidated handling needs billing info with the consolidated flag. Without
    				// billing info the invoice is exported as periodical.
    				isConsolidated = cust.getCustomerBillingInfo() != null && cust.getCustomerBillingInfo().isConsolidatedInvoice(); 
    				
    				pdfInvoiceFileName = null;
    				
    				try
    				{
    					//Create param id to be passed to the report
    					long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(ih.getID(), 0);    			
    					String sysSettingWeighingUnit      	  =  null;
    					sysSettingWeighingUnit    = AppServer.getInstance().getStringSettingValue(ijbu.getBusinessUnit().getPlant(), "WEIGHTUNIT");
    					if (isConsolidated){
    						// call function consolidated if is a main invoice
    						if (ih.getParentInvoiceHeaderID() == ih.getID()){
    							pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(ijbu.getBusinessUnit().getPlant(), ih , reportRunID, language.getCode());    							    						    							
    	    				}else{
    	    					pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoiceChild(ijbu.getBusinessUnit().getPlant(), ih , reportRunID, language.getCode());
    	    					applicationAccessService.exportInvoiceAppendixes(ijbu.getBusinessUnit().getPlant(),sendReportsFromServer, ih, language, filterOnCustomerLanguage, 0, sysSettingWeighingUnit);    			
    	    					
    	    				}   		
    					}else{
    						pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(ijbu.getBusinessUnit().getPlant(), ih , reportRunID, language.getCode(), false,null);
    						applicationAccessService.exportInvoiceAppendixes(ijbu.getBusinessUnit().getPlant(),sendReportsFromServer, ih, language, filterOnCustomerLanguage, 0, sysSettingWeighingUnit);    			
    					}
    				}
    				catch (Exception e )
    				{
    					ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrorExportInvoice") + " " + ih.getInvoiceNumber());
    				}

    				// A null file name means the export failed or returned nothing, so the invoice
    				// is neither marked for email nor for fax.
    				if (pdfInvoiceFileName != null){ 
    				// check send option
        				if (sendInvoiceByEmail){
        					invoicesForEmail.add(ih.getID());
        				}
        				if (sendInvoiceByFax){
        					invoicesForFax.add(ih.getID());
        				}
    				}
    			} 
    			allFinalizedInvoices = null;
    			// Status updates are done in bulk after the loop: true flags the email list and
    			// false flags the fax list.
    			if (invoicesForEmail != null && invoicesForEmail.size() > 0)
    				pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEmailFaxStatus(invoicesForEmail,true);
    			if (invoicesForFax != null && invoicesForFax.size() > 0)
    				pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEmailFaxStatus(invoicesForFax,false);
    		}catch (Exception e) {
    			ExceptionHandlerServer.handleWithLogOnly(e, "An error appeared wile exporting invoices!");
			}
    	}
		
	}

	/**
	 * Builds consolidated invoices for the schedule's invoices of this business unit. Headers are
	 * grouped per debtor when the debtor's billing info asks for consolidation, and each group
	 * goes through InvoiceConsolidatedGenerator. It returns the consolidated invoices produced;
	 * errors stop the processing and return what was collected up to then.
	 */
	public ArrayList finalizeInvoice(InvoiceJobSchedule invoiceJobSched, InvoiceJobBusinessUnit ijbu, long absLogProcessJobID) throws ServerArchipelException {

		ArrayList allFinalizedInvoices = new ArrayList();
		boolean hasAxaptaDK = false;
		try{
			// The AXAPTADK module is looked up for the plant of the session's current business
			// unit. A failure is passed to the handler and leaves the flag false.
			hasAxaptaDK = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "AXAPTADK");
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		
		try {
		   
		      ArrayList finalInvoices    = null;
		      // Reads the headers already linked to this schedule and business unit, which
		      // generateInvoice linked earlier.
		      ArrayList invoiceHeaders   = pdInvoiceHeader.getInvoiceHeadersForSchedule(invoiceJobSched.getID(), ijbu.getBusinessUnit().getID(),false);
		      ArrayList invoiceHeadersID = new  ArrayList();
		      Hashtable consolidateInvoices = new Hashtable();
		      
		      ArrayList invoiceFinalizeConsolidate = new ArrayList();
		      
		      for (int k = 0; k < invoiceHeaders.size(); k++) {
			
			  		//  Load the customer info for invoice generation
			  		InvoiceHeader ih        = (InvoiceHeader)invoiceHeaders.get(k);
			  		Customer customer = ih.getCustomer(); 
			  		pdCustomer.loadCustomerInfoForInvoice(customer);
			  		
			  		
			  		// if customer has billing info with consolidated
			  		if(customer.getDebtor().getCustomerBillingInfo() != null && customer.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()){
			  			// group the child invoices per debtor
				  			ArrayList invoiceChild = null;
				  			if(consolidateInvoices.containsKey(customer.getDebtor())){				  				
				  				invoiceChild = (ArrayList) consolidateInvoices.get(customer.getDebtor());
				  			}else{
				  				invoiceChild = new ArrayList();
				  			}				  			
				  			// The full header is loaded and given the already loaded customer
				  			// before it joins its debtor's group.
				  			pdInvoiceHeader.load(ih);
				  			ih.setCustomer(customer);
				  			invoiceChild.add(ih);
				  			consolidateInvoices.put(customer.getDebtor(),invoiceChild);
			  		}else{
				  		if(ih.getInvoiceBusinessUnit().getID() == ijbu.getBusinessUnit().getID()){
				  			invoiceHeadersID.add(((InvoiceHeader)invoiceHeaders.get(k)).getID());
				  		}
			  		}
				}		      
		      
		      // Hashtable enumeration order is not defined, so debtors may be consolidated in any
		      // order.
		      Enumeration debtors = consolidateInvoices.keys();
		      
			  // Adds the number of debtor groups to the running child count.
			  noOfChildInvoices += consolidateInvoices.size();
			  int index = 1;
		      while (debtors.hasMoreElements()) {
	
		    	Customer debtor = (Customer)debtors.nextElement();
		    	pdCustomer.loadInfo(debtor);
		    	pdCustomer.loadCustomerInfoForInvoice(debtor);
			    ArrayList childInvoices = (ArrayList)consolidateInvoices.get(debtor);
			    
			    // A new generator bean is used per debtor, and its line types are initialized
			    // before processCustomer uses them.
			    InvoiceConsolidatedGenerator invoiceFinalizeConsolid = Main.getBean(InvoiceConsolidatedGenerator.class);
			    invoiceFinalizeConsolid.initializeInvoiceLineTypes();
				
			    // Passes the schedule's invoice date, cluster and frequency (the cluster's
			    // frequency wins), no document stack, the debtor's child invoices, the revenue
			    // flag (run type 2), export revenue, the schedule ID and week statistics.
			    invoiceFinalizeConsolidate =  invoiceFinalizeConsolid.processCustomer(
						  null, 
						  debtor,   // dbCustomer
						  invoiceJobSched.getInvoiceDate(), 													// dbGenerationDate
						  invoiceJobSched.getInvoiceJob().getCluster(), 									// dbCluster
						  invoiceJobSched.getInvoiceJob().getCluster() != null ? 
								  invoiceJobSched.getInvoiceJob().getCluster().getInvoiceFrequency():
									  invoiceJobSched.getInvoiceJob().getInvoiceFrequency(),  			// dbInvoiceFrequency
						  false,   																			// bGenerateDocumentStack
						  childInvoices,
						  invoiceJobSched.getTypeRun() == 2,							  		  
						  invoiceJobSched.isExportRevenue(),
						  invoiceJobSched.getID(),
						  invoiceJobSched.isWeekStatistics());
			    if (invoiceFinalizeConsolidate != null) allFinalizedInvoices.addAll(invoiceFinalizeConsolidate);
	
			    if(invoiceFinalizeConsolidate != null && invoiceFinalizeConsolidate.size() > 0){
			    	
			    	try {
			    	// With the module present, each consolidated invoice is re-read for posting
			    	// and the first row found is exported. A failure is logged and does not stop
			    	// the other debtors.
			    	if(hasAxaptaDK){
						Iterator ith = invoiceFinalizeConsolidate.iterator();						
						while(ith.hasNext()){
							InvoiceHeader ih = (InvoiceHeader)ith.next();
							ArrayList ihList = pdInvoiceHeader.getExportResendPostingToAxapta(ih.getID());
							if(ihList != null && ihList.size() > 0){
								InvoiceHeader ihexp = (InvoiceHeader)ihList.get(0);				
								pdInvoiceHeader.export_AxaptaDK(ihexp);
							}				
						}
			    	}
			    	} catch (Exception e) {
			    		ExceptionHandlerServer.handleWithLogOnly(e,res.getString("ExportResendPostingToAxapta failed"));
					}
			    	
			    	// Updates the number range kept by the shared finalization object. The first
			    	// number is set only while it is still 0.
			    	if (invoiceFinalization != null) {
			    		if (index == 1 && invoiceFinalization.getFirstInvNo() == 0)
			    		{
			    			invoiceFinalization.setFirstInvNo(((InvoiceHeader)(invoiceFinalizeConsolidate.get(0))).getInvoiceNumber());
			    		}			    		
			    		invoiceFinalization.setLastInvNo(((InvoiceHeader)(invoiceFinalizeConsolidate.get(0))).getInvoiceNumber());
					}    			    	
			    }			
		      }

		 } catch (ServerArchipelException ex) {
		     ExceptionHandlerServer.handleWithLogOnly(ex, "Finalize Invoices from InvoiceJOB ");
		 } catch (Throwable e) {
			 // any other failure is ignored; the invoices finalized so far are returned
		 }
		return allFinalizedInvoices;
	}
	
	

	/**
	 * Appends the start and end times, the invoice count (plus the child count when above 0), the
	 * gross total and the first and last invoice numbers to the unit's OK log, then ends it. Does
	 * nothing when no OK log is attached.
	 */
	public void writeLogOkInvoiceJob(Timestamp startTimestamp,InvoiceJobBusinessUnit ijbu) throws IOException {
		
		IScheduledProcessLogFile logOkForBusinessUnit=null;
		try{
			
			logOkForBusinessUnit = ijbu.getFileLogOk();
			if (logOkForBusinessUnit != null){
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("Start_date") + " " + startTimestamp);				
				Timestamp endTimestamp = new Timestamp(System.currentTimeMillis());
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("End_date") + endTimestamp);
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("Number_of_invoices") + ": " +ijbu.getNoOfInvoiceCreated()
						+(ijbu.getNoOfChildInvoices()>0?" "+res.getString("Number_of_child_invoices") + ": " +ijbu.getNoOfChildInvoices():""));
				// Formatted with df, so a total of 1500.0 appears as "1500".
				addToLogForInvoiceJob(logOkForBusinessUnit,res.getString("total_amount_generated") + df.format(ijbu.getTotalAmountInclVATforBU()));
				addToLogForInvoiceJob(logOkForBusinessUnit,res.getString("first_inv_no") + ijbu.getFirstInvNo());
				addToLogForInvoiceJob(logOkForBusinessUnit,res.getString("last_inv_no") + ijbu.getLastInvNo());
			}
						  							
		} catch (Exception ex) {
		     ExceptionHandlerServer.handleWithLogOnly(ex, "Finalize Invoices from InvoiceJOB ");
		 }finally{
			  try {						
				    if(logOkForBusinessUnit != null) logOkForBusinessUnit.end();
				 } catch(Exception e) {
					 ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_closing_log"));	
				 } 
		     }
	}

	/**
	 * Writes one summary log per invoice job, listing count, failures and net and gross totals for
	 * every business unit of each schedule, and mails it to the job's summary address. With no
	 * jobs it writes a single "None_" log that is not mailed.
	 */
	public void writeSummary(Timestamp startTimestamp,Hashtable allInvoiceJobSchedForInvJob,String invoiceJobLogDir,long absLogProcessJobID) throws IOException {
		
		// The hour and minute are joined by a literal 'h'; the result is the start line of each
		// summary.
		SimpleDateFormat sdfLog = new SimpleDateFormat("dd-MM-yyyy HH'h'mm");		
		Hashtable summaryForInvJob = new Hashtable();
		Enumeration allInvJob = allInvoiceJobSchedForInvJob.keys(); 
		File fileLogSummary = null;
        ScheduledProcessLogFile logSummary = null;	
        String logMask = sdfLog.format(startTimestamp);
        if(allInvoiceJobSchedForInvJob.size() == 0){
        	logSummary = createNewLogFileForInvoiceJob(invoiceJobLogDir,"None_",SUMMARY_FILE_NAME, "",startTimestamp,absLogProcessJobID);
        	addToLogForInvoiceJob(logSummary, res.getString("Start_date")	+ " "   +logMask + "\n");
        	addToLogForInvoiceJob(logSummary, res.getString("No_invoice_job_defined"));      	
        }else{
        	while(allInvJob.hasMoreElements()){
        		InvoiceJob invoiceJob = (InvoiceJob)allInvJob.nextElement();
        		
        		// The File object is what gets attached to the email; the log object receives the
        		// text.
        		fileLogSummary = createLogFileForInvoiceJob(invoiceJobLogDir,invoiceJob.getCode(),SUMMARY_FILE_NAME, "",startTimestamp); 
        		logSummary = createNewLogFileForInvoiceJob(invoiceJobLogDir,invoiceJob.getCode(),SUMMARY_FILE_NAME, "",startTimestamp,absLogProcessJobID); 
        		
        		addToLogForInvoiceJob(logSummary, res.getString("Invoice_job")    + ": " +invoiceJob.getCode() + " " + invoiceJob.getDescription() );
        		addToLogForInvoiceJob(logSummary, res.getString("Start_date")	  + " "   +logMask + "\n");
        
        		
        		ArrayList allInvoiceJobSched = (ArrayList)allInvoiceJobSchedForInvJob.get(invoiceJob);
        		Iterator it = allInvoiceJobSched.iterator();       				
        		while (it.hasNext()) {
        			InvoiceJobSchedule invoiceJobSched = (InvoiceJobSchedule) it.next();
        			// Reads the business-unit list that generateInvoice filled with counts and
        			// totals.
        			ArrayList invoiceJobBusinessUnit = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits();
        			if (invoiceJobBusinessUnit != null)
        			{
        				
        				java.util.Iterator itIjBu = invoiceJobBusinessUnit.iterator();
        				while (itIjBu.hasNext()) {
        					addToLogForInvoiceJob(logSummary, "\n");
        					InvoiceJobBusinessUnit ijbu = (InvoiceJobBusinessUnit) itIjBu.next();
        					addToLogForInvoiceJob(logSummary, res.getString("Business_Unit") + ": " +ijbu.getBusinessUnit().getCode() + " "+ ijbu.getBusinessUnit().getDescription());
        					addToLogForInvoiceJob(logSummary, res.getString("Number_of_invoices") + ": " +ijbu.getNoOfInvoiceCreated());
        					addToLogForInvoiceJob(logSummary, res.getString("Number_of_invoices_failed") + " " + ijbu.getNoOfInvoiceFailed());
        					addToLogForInvoiceJob(logSummary,res.getString("total_amount_generated") +" "+ res.getString("excluding_VAT") + df.format(ijbu.getTotalAmountExclVATforBU())  +" "+ res.getString("including_VAT") + df.format(ijbu.getTotalAmountInclVATforBU()));
        					
        				}
        			}
        		}
        		
        		// The summary is ended before it is attached, so the written lines are in the file
        		// when it is mailed.
        		try {						
				    if(logSummary != null){logSummary.end();}
				 } catch(Exception e) {
					 ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_closing_log"));	
				 } 
        		String emailAddressSummary = invoiceJob.getEmailAddressSummary();
				ArrayList summaryfiles = null;
				// Files are grouped per summary address. After adding this job's file, every
				// address collected so far is mailed with its current list.
				if (summaryForInvJob.size() > 0 && emailAddressSummary!=null && summaryForInvJob.containsKey(emailAddressSummary))
					summaryfiles = (ArrayList)summaryForInvJob.get(emailAddressSummary);
				else
					summaryfiles = new ArrayList();
				if (summaryfiles != null)
					summaryfiles.add(fileLogSummary);

				if (emailAddressSummary!=null && summaryfiles != null){
					summaryForInvJob.put(emailAddressSummary, summaryfiles);
					Enumeration emailAddresses = summaryForInvJob.keys();
					try {
						while (emailAddresses.hasMoreElements()) {
							String emailAddress = (String)emailAddresses.nextElement();
							sendSummary(session.getCurrentBusinessUnit().getPlant(),emailAddress, (ArrayList)summaryForInvJob.get(emailAddress));							
						}   
					} catch (Exception ex) {
					     ExceptionHandlerServer.handleWithLogOnly(ex, "Send Summary from InvoiceJOB " + ex.getMessage());
					}				
				}else{
					// A job without a summary address is only logged and its summary is not
					// mailed.
					ExceptionHandlerServer.handleWithLogOnly(null, "No  emailAddressSummary from InvoiceJOB defined invoicejobID = "+invoiceJob.getID());
				}
        	}       	        	       	        				
        }
 	    
	}
	
	/**
	 * First mails each business unit's registered logs. Then, for each schedule, it logs a start
	 * line, creates the next schedule when auto-scheduling is on and the job is active, and
	 * updates the status. Any exception ends the whole method and is only logged.
	 */
	public void closeInvoiceJob(ArrayList invoiceJobSchedules,PlantProcess plantprocess,ScheduledProcessLogFile logProcessInvoiceJob, boolean settingStoreTestInvoiceJob) throws ServerArchipelException {
		
		try {
			
			ABSResourceBundle resInvoiceJob = ABSResourceBundle.getBundle("InvoiceJob_Res", session.getLocale());
			java.util.Iterator it1 = invoiceJobSchedules.iterator();
			while (it1.hasNext()) {
				InvoiceJobSchedule invoiceJobSchedule = (InvoiceJobSchedule) it1.next();				
				Iterator it2 = invoiceJobSchedule.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
				while(it2.hasNext()){
					InvoiceJobBusinessUnit ijbu = (InvoiceJobBusinessUnit) it2.next();
					//Send Process Logs per Business Unit
					if(filesPerBU.containsKey(ijbu.getEmailAddress()+"||"+ijbu.getID())){
						ArrayList<ScheduledProcessLogFile> files = filesPerBU.get(ijbu.getEmailAddress()+"||"+ijbu.getID());				
						sendLogs(ijbu.getBusinessUnit().getPlant(),ijbu.getEmailAddress(), files);
					}				
				}				
			}	
			// create the new jobs				
				
			java.util.Iterator it = invoiceJobSchedules.iterator();					
			while (it.hasNext()) {
				InvoiceJobSchedule invoiceJobSchedule = (InvoiceJobSchedule) it.next();
				logProcessInvoiceJob.addMessageLinePlusNewLine(resInvoiceJob.getString("titleInvoiceJob") + " " + invoiceJobSchedule.getInvoiceJob().getCode() + " " +  resInvoiceJob.getString("msgStep4") + " " + resInvoiceJob.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));	
				InvoiceFrequency invFreq = null;
				int jobDay = 0;
				// The job's frequency (the cluster's wins) is loaded here because type 3 jobs
				// compute their next period from it.
				InvoiceFrequency invoiceJobFreq = (invoiceJobSchedule.getInvoiceJob().getCluster() != null) ?
					       											    invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency():
					       											    invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency();
				//used to get dates for next period of waterwatt job														  
				pdInvoiceFrequency.load(invoiceJobFreq);
				
				// The run frequency follows the run type: simulation frequency for type 0,
				// generation frequency otherwise. Without one, no follow-up schedule is created.
				if (invoiceJobSchedule.getTypeRun() == 0)
					invFreq = invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency();
				else
					invFreq = invoiceJobSchedule.getInvoiceJob().getGenerationRunFrequency();	

				if (invFreq != null){
					pdInvoiceFrequency.load(invFreq);

					if (invoiceJobSchedule.getTypeRun() == 0)
						jobDay = invoiceJobSchedule.getInvoiceJob().getSimulationRunJobDay();
					else
						jobDay = invoiceJobSchedule.getInvoiceJob().getGenerationRunJobDay();
		
					if(invoiceJobSchedule.isAutoScheduleNextRun() && invoiceJobSchedule.getInvoiceJob().isActive()){
						InvoiceJobSchedule invoiceJobSchedule_New = new InvoiceJobSchedule();									
						//keep data from current schedule in new schedule
						invoiceJobSchedule_New.setInvoiceJob(invoiceJobSchedule.getInvoiceJob());
						// calculate the next processingdate							
						invoiceJobSchedule_New.setProcessingDate(getNextProcessingDate(invoiceJobSchedule.getProcessingDate(), jobDay,(int)invFreq.getID()));
	
						invoiceJobSchedule_New.setTypeRun(invoiceJobSchedule.getTypeRun());
						invoiceJobSchedule_New.setPriority(invoiceJobSchedule.getPriority());
						// The new schedule copies the run settings, gets status 1 and clears its
						// counters and timestamps further down.
						invoiceJobSchedule_New.setStatus((byte)1);    
						invoiceJobSchedule_New.setAutoScheduleNextRun(invoiceJobSchedule.isAutoScheduleNextRun());
						invoiceJobSchedule_New.setExportRevenue(invoiceJobSchedule.isExportRevenue());
						invoiceJobSchedule_New.setWeekStatistics(invoiceJobSchedule.isWeekStatistics());
						invoiceJobSchedule_New.setClientInvoices(invoiceJobSchedule.isClientInvoices());
						invoiceJobSchedule_New.setResidentialServices(invoiceJobSchedule.getResidentialServices());
	
						// The job's invoice type decides which dates carry over. Type 1 moves only
						// the cut-off, type 2 the from and to dates, and type 3 the next-period
						// dates with weeks in advance. Other types set no period dates.
						switch(invoiceJobSchedule.getInvoiceJob().getInvoiceType()){
								case 1:
									// The cut-off moves one step of the run frequency.
									invoiceJobSchedule_New.setCutOffDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getCutOffDate(),1));
									invoiceJobSchedule_New.setFromDate(null);
									invoiceJobSchedule_New.setToDate(null);
									invoiceJobSchedule_New.setFromDateNextPeriod(null);
									invoiceJobSchedule_New.setToDateNextPeriod(null);
									invoiceJobSchedule_New.setWeeksInAdvance((short)0);
									invoiceJobSchedule_New.setCorrections(false);
									invoiceJobSchedule_New.setGenerateCreditInvoice(false);
								break;
								case 2:
									invoiceJobSchedule_New.setCutOffDate(null);
									// The period moves ahead when test jobs are stored and the
									// job's frequency (or else the cluster's) equals the
									// simulation frequency, or when the old next period ended
									// before the new processing date. Otherwise the same period is
									// kept.
									if(settingStoreTestInvoiceJob &&
											((invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() != null && invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency().equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency())) 
													|| (invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() == null && 
														invoiceJobSchedule.getInvoiceJob().getCluster() != null && invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency() != null  && 
																			invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency().equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency())))){
										// The new period starts the day after the old end and ends
										// one run-frequency step after the old end.
										invoiceJobSchedule_New.setFromDate(ABSUtil.getDatePlusDays(invoiceJobSchedule.getToDate(),1));
										invoiceJobSchedule_New.setToDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getToDate(),1));
								}//check if ToDateNextPeriod is smaller than the new processing date
									else if(ABSUtil.compareSQLDates(invoiceJobSchedule.getToDateNextPeriod(), invoiceJobSchedule_New.getProcessingDate())<0){
										invoiceJobSchedule_New.setFromDate(ABSUtil.getDatePlusDays(invoiceJobSchedule.getToDate(),1));
										invoiceJobSchedule_New.setToDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getToDate(),1));
									}
									else{
									// take from this job schedule
										invoiceJobSchedule_New.setFromDate(invoiceJobSchedule.getFromDate());
										invoiceJobSchedule_New.setToDate(invoiceJobSchedule.getToDate());
									}
									invoiceJobSchedule_New.setFromDateNextPeriod(null);
									invoiceJobSchedule_New.setToDateNextPeriod(null);
									invoiceJobSchedule_New.setWeeksInAdvance((short)0);
									invoiceJobSchedule_New.setCorrections(false);
									invoiceJobSchedule_New.setGenerateCreditInvoice(false);
								break;
								case 3:
									invoiceJobSchedule_New.setCutOffDate(null);
									invoiceJobSchedule_New.setFromDate(null);
									invoiceJobSchedule_New.setToDate(null);
									if(settingStoreTestInvoiceJob &&((invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() != null && (invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency().equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency())))
												|| (invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() == null && 
													invoiceJobSchedule.getInvoiceJob().getCluster() != null && invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency() != null  && 
																		invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency().equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency())))){
										// Same choice as for type 2, but the next period is moved
										// with the job's own frequency through setNextDates.
										setNextDates(invoiceJobSchedule_New, invoiceJobFreq,invoiceJobSchedule.getToDateNextPeriod());
									}//check if ToDateNextPeriod is smaller than the new processing date
									else if(ABSUtil.compareSQLDates(invoiceJobSchedule.getToDateNextPeriod(), invoiceJobSchedule_New.getProcessingDate())<0){                      
										setNextDates(invoiceJobSchedule_New, invoiceJobFreq,invoiceJobSchedule.getToDateNextPeriod());
									}
									else{
								// take from this job schedule
										invoiceJobSchedule_New.setFromDateNextPeriod(invoiceJobSchedule.getFromDateNextPeriod());
										invoiceJobSchedule_New.setToDateNextPeriod(invoiceJobSchedule.getToDateNextPeriod());
									}
									// set noOfWeeksInAdvance
									invoiceJobSchedule_New.setWeeksInAdvance((short)getNoOfWeeksInBetween(invoiceJobSchedule_New));
									invoiceJobSchedule_New.setCorrections(invoiceJobSchedule.isCorrections());
									invoiceJobSchedule_New.setGenerateCreditInvoice(invoiceJobSchedule.isGenerateCreditInvoice());
								break;
								default:
								break;
						} // end switch
	
						// The invoice date moves one step of the run frequency for every invoice
						// type.
						invoiceJobSchedule_New.setInvoiceDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getInvoiceDate(), 1));
	
						invoiceJobSchedule_New.setStartTimestamp(null);
						invoiceJobSchedule_New.setEndTimestamp(null);
						invoiceJobSchedule_New.setInvoiceCreated(0);
						invoiceJobSchedule_New.setInvoiceFailed(0);
						invoiceJobSchedule_New.setTotalValueExclVAT(0);
						invoiceJobSchedule_New.setTotalValueInclVAT(0);
												
						pdInvoiceJobSchedule.create(invoiceJobSchedule_New);
					}} 
				// Runs for every schedule, including those that got no follow-up schedule.
				updateStatus(invoiceJobSchedule);
			}
			   						
			 
		 }catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Close InvoiceJob for InvoiceJOB ");
			}
	}
	
	/**
	 * Only test runs (type 0) are given status 5; other run types are left unchanged here.
	 */
	public void updateStatus(InvoiceJobSchedule invoiceJobSchedule) throws ServerArchipelException {
		
		if (invoiceJobSchedule.getTypeRun() == 0 )
			pdInvoiceJobSchedule.updateStatus(5L, invoiceJobSchedule.getID());
		
	}

	/**
	 * Mails the given log files to toEmail, with CC and BCC taken from the email setting. The
	 * files are found by name in folder. If any file is missing or unreadable, nothing is sent and
	 * the error is logged. The setting is loaded once and then reused.
	 */
	public void sendLogs(Plant plant, String toEmail, ArrayList filesToSend) throws ServerArchipelException {		
		try{
			if(emailSetting==null)
				emailSetting=getEmailSetting(plant);
			if (emailSetting == null){
				ExceptionHandlerServer.handleWithLogOnly(new Exception(),"Failed to get email settings of type DOC_INVOICE_JOB_CHECKLIST for plant_id =  "+plant.getID()+" ! Logs will not be sent!");
				return;
			}
				
			boolean error = false;
			ArrayList<String> listFilesToSend = new ArrayList<String> ();	
			String fileNameToSend="";
			for(int j=0; filesToSend != null && j < filesToSend.size();j++){				
				fileNameToSend = ((ScheduledProcessLogFile)filesToSend.get(j)).getLogFileName();
				// Paths are built as folder plus separator plus log name plus ".log", matching how
				// folder was derived in generateInvoice.
				File file = new File(folder+File.separatorChar+fileNameToSend+".log");
				if(file.exists() && file.canRead()){
					listFilesToSend.add(folder+File.separatorChar+fileNameToSend+".log");
				}else{
					error = true;
					break;
				}
			}
			if(error){
				throw new Exception(fileNameToSend +" doesn't exist or cannot be read!");
			}else{
				
				String [] to = EmailInvoicesProcess.getEmailAddresses(toEmail);
				String [] cc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToCC());
				String [] bcc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToBCC());
				String [] fileVector = null;		 		 			
				if(listFilesToSend.size() > 0 ) {
					fileVector = new String[listFilesToSend.size()];
					for (int i = 0; i < listFilesToSend.size(); i++) {
						fileVector[i]= listFilesToSend.get(i); 
					}
				}
				// A non-zero delay from the email setting pauses this thread for that many
				// milliseconds before sending.
				if(emailSetting.getDelay()!=0)
					Thread.sleep(emailSetting.getDelay());
			   	mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
				}			
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Send Logs from InvoiceJOB " + ex.getMessage());
		}	
	}

	/**
	 * Moves the processing date in two steps. It first adds the step tied to the frequency ID: for
	 * example 20 adds two weeks and 110 adds one month, while IDs without a case leave it
	 * unchanged. It then aligns the result to jobDay. A null date is returned unchanged.
	 */
	private Date getNextProcessingDate(Date currentDate, int jobDay, int invoiceFrequencyID ) {
		
		if (currentDate == null) return currentDate;
		
		Date newProcessingDate = currentDate;
		
		switch (invoiceFrequencyID){

			case 10 :
				newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,1);
				break;
			case 20 :
				newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,2);
				break;
			case 30 :
				newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,3);
				break;
			case 40 :
				newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,4);
				break;
			case 45 :
					// The number of weeks to add is how often the current weekday occurs in the
					// following month. If that weekday occurs four times in that month, four weeks
					// are added.
					Calendar cal = Calendar.getInstance();
					cal.setTime(currentDate);
					int day = cal.get(Calendar.DAY_OF_WEEK);
					Date monthPlus1 = ABSUtil.getDatePlusMonths(currentDate,1);
					int noOfDays = ABSUtil.getNoOfWeekdayOfMonth(monthPlus1, day);
					newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,noOfDays);
				break;
			case 50 :
				newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,8);
				break;
			case 60 :
				newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,12);
				break;
			case 65 :
				newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,16);
				break;	
			case 70 :
				newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,26);
				break;
			case 80 :
				newProcessingDate =  ABSUtil.getDatePlusWeeks(currentDate,52);
				break;
			case 105 :
				newProcessingDate =  ABSUtil.getDatePlusDays(currentDate,15);
				break;	
			case 110 :
				newProcessingDate =  ABSUtil.getDatePlusMonths(currentDate,1);
				break;
			case 111 :
						newProcessingDate =  ABSUtil.getDatePlusMonths(currentDate,1);
					break;
			case 115 :
				newProcessingDate =  ABSUtil.getDatePlusMonths(currentDate,1);
				break;
			case 120 : 
			case 121 :
				newProcessingDate =  ABSUtil.getDatePlusMonths(currentDate,2);
					break;
			case 130 : 
			case 131 :
				newProcessingDate =  ABSUtil.getDatePlusMonths(currentDate,3);
					break;
			case 140 : 
			case 141 :
				newProcessingDate =  ABSUtil.getDatePlusMonths(currentDate,4);
					break;
			case 160 : 
			case 161 :
				newProcessingDate =  ABSUtil.getDatePlusMonths(currentDate,6);
					break;
			case 170 : 
			case 171 :
				newProcessingDate =  ABSUtil.getDatePlusMonths(currentDate,12);
					break;
			
			default:
					break;
		}
		
		// jobDay 1 to 7 selects a weekday using Calendar numbering, which starts at Sunday as 1.
		// Example: jobDay 3 on a Monday (day 2) gives 4 > 2, so the date moves back one week.
		if(jobDay > 0 && jobDay < 8){  					// day of week
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);
			int day = cal.get(Calendar.DAY_OF_WEEK);
			// jobDay 7 moves the date a week ahead unless the current day is Sunday, then uses
			// jobDay 0, so the target passed below becomes 1.
			if(jobDay == 7){
				if(day > 1)
					newProcessingDate = ABSUtil.getDatePlusWeeks(newProcessingDate,1);
				jobDay = 0;
			}
			
			newProcessingDate = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(newProcessingDate), ABSUtil.getWeekNumber(newProcessingDate), jobDay + 1);
			if(jobDay + 1 > day)
				newProcessingDate = ABSUtil.getDatePlusWeeks(newProcessingDate,-1);
		}else if(jobDay > 7 && jobDay < 13){
			newProcessingDate = ABSUtil.getDateABSLastDayOfWeek(newProcessingDate);
			newProcessingDate = ABSUtil.getDatePlusDays(newProcessingDate,jobDay - 10);
			if(jobDay > 10 ) 
				newProcessingDate = ABSUtil.getDatePlusWeeks(newProcessingDate,-1);
		}else if(jobDay >= 100){
			// this is month + day of month										 
			newProcessingDate = ABSUtil.getLastMonthDate(ABSUtil.getYearNumber(newProcessingDate), ABSUtil.getMonthNumber(newProcessingDate) - 1);
			if(jobDay < 105){
				newProcessingDate = ABSUtil.getDatePlusDays(newProcessingDate,jobDay - 102);
				if(jobDay > 102)
					newProcessingDate = ABSUtil.getDatePlusMonths(newProcessingDate,-1);
			}else if(jobDay == 105){
				newProcessingDate = ABSUtil.getDatePlusDays(newProcessingDate,-7);										
			}else if(jobDay == 106){
				newProcessingDate = ABSUtil.getDatePlusDays(newProcessingDate,-14);										
			}			
		}
		return newProcessingDate;
	}
	
	/**
	 * Counts the weeks from the week of the next period's start to the week of the last week end
	 * before the next period's end. The week-year is used so that weeks crossing a year boundary
	 * are counted correctly.
	 */
	private int getNoOfWeeksInBetween(InvoiceJobSchedule invoiceJobSchedule) {
		int nextPeriodStartYear =  ABSUtil.getYearNumberOfWeek(invoiceJobSchedule.getFromDateNextPeriod());
		int nextPeriodStartWeek =  ABSUtil.getWeekNumber(invoiceJobSchedule.getFromDateNextPeriod());   		
		Date prevWeekend    = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceJobSchedule.getToDateNextPeriod());
		int nextPeriodEndYear = ABSUtil.getYearNumberOfWeek(prevWeekend);
		int nextPeriodEndWeek =  ABSUtil.getWeekNumber(prevWeekend);                          	
		int noOfWeeksInBetween =  ABSUtil.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, nextPeriodEndYear, nextPeriodEndWeek); 
		return noOfWeeksInBetween;
	}

	/**
	 * Must be set before the public generateInvoice, which puts this time into the log file names
	 * and the OK log.
	 */
	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	
	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}
	

	/**
	 * Mails summary files given as File objects to toEmail. The email setting is re-read on each
	 * call. A missing setting or file throws an exception without a message, which is logged, and
	 * nothing is sent. Debug mode stays on for the shared sender afterwards.
	 */
	public void sendSummary(Plant plant, String toEmail, ArrayList filesToSend) throws ServerArchipelException {		
		try{
			emailSetting=getEmailSetting(plant);
			if (emailSetting == null) throw new Exception();
				
			boolean error = false;
			ArrayList listFilesToSend = new ArrayList();
			for(int j=0; filesToSend != null && j < filesToSend.size();j++){
				String fileNameToSend = ((File)filesToSend.get(j)).getAbsolutePath();
				File file = new File(fileNameToSend);
				if(file.exists() && file.canRead()){
					listFilesToSend.add(fileNameToSend);
				}else{
					error = true;
					break;
				}
			}
			if(error){
				throw new Exception();
			}else{
				
				String [] to = EmailInvoicesProcess.getEmailAddresses(toEmail);
				String [] cc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToCC());
				String [] bcc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToBCC());
				String [] fileVector = null;		 		 			
				if(listFilesToSend.size() > 0 ) {
					fileVector = new String[listFilesToSend.size()];
					for (int i = 0; i < listFilesToSend.size(); i++) {
						fileVector[i]= (String)listFilesToSend.get(i); 
					}
				}
				
				mailSender.setDebug(true);
				   mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
				}
			
			
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Send Summary from InvoiceJOB " + ex.getMessage());
		}		
		
	}
	
	
	
	/**
	 * Configures mailSender from the plant's SMTP system settings and loads the plant's email
	 * setting row of document type 6. A missing server, user, password, or a port of 0 throws an
	 * exception with a message naming the setting. That exception is logged, and the method
	 * returns whatever emailSetting held before.
	 */
	public EmailSetting getEmailSetting(Plant plant) throws ServerArchipelException{
		try{
			// Replaces the shared res bundle, so texts looked up after this call come from this
			// bundle.
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());

			String          smtpServerName   	 = null;
			int          	mailPort         	 = 0;
			String			mailUserName	 	 = null;
			String			mailUserPass	 	 = null;
			boolean			emailViaSecureSMTPs  = false;  

			String systemSetting = 	"SMTPSERVERNAME";						
			String msg = res.getString("System_Setting") + " " + systemSetting + " " 
												         + res.getString("for_plant") 
												         + " " + plant.getCode() + " " + res.getString("not_defined_process");
			smtpServerName = AppServer.getInstance().getStringSettingValue(plant, systemSetting);
			if (smtpServerName == null) throw new Exception(msg);
			
			systemSetting = "MAILUSERNAME";						
			msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			mailUserName = AppServer.getInstance().getStringSettingValue(plant, systemSetting);
			if (mailUserName == null) throw new Exception(msg);

			systemSetting = "MAILUSERPASSWORD";						
			msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			mailUserPass = AppServer.getInstance().getStringSettingValue(plant, systemSetting);
			if (mailUserPass == null) throw new Exception(msg);

			systemSetting = "MAILPORT";												
			msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			mailPort = AppServer.getInstance().getIntSettingValue(plant, systemSetting);
			if (mailPort == 0) throw new Exception(msg);
			
			emailViaSecureSMTPs  = AppServer.getInstance().getBooleanSettingValue(plant,"EMAILVIASECURESMTPS");
			//Now get the email setting
			SelectionCriteria sc = new SelectionCriteria();      
			sc.addCondition("PLANT_ID", 1, plant.getID(), 9);      
			sc.addCondition("documentType", 1, 6L, 9);         
			ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);
			// No row or more than one row returns null, and mailSender is not configured in that
			// case.
			if(alEmailSettings == null || alEmailSettings.size() != 1) 
				return null;
			else
				emailSetting = (EmailSetting)alEmailSettings.get(0);

			mailSender.setSmtpServer(smtpServerName);
			mailSender.setMailPort(mailPort);
			mailSender.setUserName(mailUserName);
			mailSender.setPassword(mailUserPass);
			mailSender.setUseSTARTTLS(emailViaSecureSMTPs);

		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "getEmailSetting from InvoiceJOB " + ex.getMessage());
		}
		return emailSetting;
	}
	
	/**
	 * Returns null when there is no frequency. Otherwise it returns the day before the given date,
	 * using today when the date is null.
	 */
	private Date getDefaultCutOffDate(InvoiceFrequency invoiceFrequency,Date date){
		
		if(date == null) date = new Date(System.currentTimeMillis());
		if(invoiceFrequency == null) return null;
				
		return ABSUtil.getDatePlusDays(date,-1);
	}

	/**
	 * The map that generateInvoice fills and closeInvoiceJob reads to mail the logs.
	 */
	public Hashtable<String,ArrayList<ScheduledProcessLogFile>> getFilesPerBU() {
		return filesPerBU;
	}

	/**
	 * Replacing the map changes which registered logs closeInvoiceJob sends, and where
	 * generateInvoice adds new ones.
	 */
	public void setFilesPerBU(Hashtable<String,ArrayList<ScheduledProcessLogFile>> filesPerBU) {
		this.filesPerBU = filesPerBU;
	}

	/**
	 * Overrides the directory that sendLogs uses to find the log files.
	 */
	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getFolder() {
		return folder;
	}

	/**
	 * Starts the new next period the day after the old one ended and ends it one frequency step
	 * after the old end, moved to the end of that month for frequency number 110.
	 */
	private void setNextDates(InvoiceJobSchedule invoiceJobSchedule_New, InvoiceFrequency invoiceJobFreq, Date toDateNextPeriod) {
		invoiceJobSchedule_New.setFromDateNextPeriod(ABSUtil.getDatePlusDays(toDateNextPeriod,1));
		// frequency number 110 ends the next period on the last day of the month
		invoiceJobSchedule_New.setToDateNextPeriod(invoiceJobFreq.getInvoiceFrequencyNumber() == 110 ?
				ABSUtil.getDateLastDayOfMonth(invoiceJobFreq.getNextDateForFrequency(toDateNextPeriod,1)) :
				invoiceJobFreq.getNextDateForFrequency(toDateNextPeriod,1));
	}
}
