package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
	
	private IPDRouteControl pdRouteControl;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDSoilTicket pdSoilTicket;
	private IPDPlant pdPlant;
	private IPDPackingNote pdPackingNote;
	private IPDCreditCardTransaction pdCreditCardTransaction;
	private IPDClientInvoiceHeader pdClientInvoiceHeader;
	
	/**
	 * SimpleDateFormat is not thread-safe; this shared static instance is used from
	 * logCustomerActivitiesNotInvoced, so concurrent calls can corrupt the formatted name. Pattern
	 * gives names such as 20240131_14h05.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	
	/**
	 * Builds a MailSender from the plant's system settings. Each required setting is checked in
	 * turn and the first missing one aborts with a localized message naming that setting and the
	 * plant code.
	 */
	public MailSender getMailSender(long plantID) throws Exception{
		Plant plant = new Plant(plantID);
		pdPlant.load(plant);
		MailSender mailSender = new MailSender();
		String smtpServerName = null;
		int mailPort = 0;
		String mailUserName = null;
		String mailUserPass = null;
		boolean emailViaSecureSMTPs = false; 
    	ABSResourceBundle bundle = getResourceBundle("SendInvoice_Res");
		// The message is built before each lookup so the exception text names exactly the setting
		// that failed.
		String msg = bundle.getString("System_Setting") + " " + "SMTPSERVERNAME" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
        
    	smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
        if (smtpServerName == null){
        	throw new Exception(msg);
        }
       
        msg = bundle.getString("System_Setting") + " " + "MAILUSERNAME" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
    	mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
        if (mailUserName == null){
        	throw new Exception(msg);
        }
        
        msg = bundle.getString("System_Setting") + " " + "MAILUSERPASSWORD" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
    	mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
        if (mailUserPass == null){
        	throw new Exception(msg);
        }
        
        msg = bundle.getString("System_Setting") + " " + "MAILPORT" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
    	mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
        // A port of 0 is treated as "not defined", so a configured value of 0 is rejected the same
        // way as a missing one.
        if (mailPort == 0){
        	throw new Exception(msg);
        }
        
        // Not validated: EMAILVIASECURESMTPS is optional and only switches STARTTLS on or off.
        emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");
        
        mailSender.setSmtpServer(smtpServerName);
        mailSender.setMailPort(mailPort);
        mailSender.setUserName(mailUserName);
        mailSender.setPassword(mailUserPass);
        mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
        
        return mailSender;
	}
	
	/**
	 * Dispatches on the appendix CSV type: 30 is the invoice export, 36 the client export, 37 the
	 * costs-per-wearer export. Type 37 runs only when the WEARERINVOICECATEGORY module is present;
	 * any other type does nothing.
	 */
	public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals, int appendixCsvType) throws ServerArchipelException {
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
		if (appendixCsvType == 30)
			exportInvoiceAppendixToCSV.prepareInvoiceExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
		else if (appendixCsvType == 36)
			exportInvoiceAppendixToCSV.prepareClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
		else if (AppServer.getInstance().hasModule("WEARERINVOICECATEGORY") && appendixCsvType == 37)
			exportInvoiceAppendixToCSV.prepareCostsPerWearerCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
	}
	
	/**
	 * Resolves the CREDITCARDTRANSACTION_ID from the AR transaction ID first, then loads the
	 * transaction details for that ID.
	 */
	public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException{
		long id = HelperService.getIDByCode("CREDITCARDTRANSACTION", "ARTRANSACTION_ID", "CREDITCARDTRANSACTION_ID", Long.valueOf(arTransactionID));
		CreditCardTransaction obj = new CreditCardTransaction(id);
		pdCreditCardTransaction.loadInfo(obj);
		return obj;
	}
	
	/**
	 * Imports route controls uploaded from a PDA. Each route control is committed on its own, so a
	 * failure part way keeps every earlier import. Returns the imported route controls, or null on
	 * error or cancellation.
	 */
	public ArrayList uploadRouteControlsFromPocketPC(CallbackObject pl, Employee employee, ArrayList  routeControls, ArrayList safety, String directory, String configVersion,
			ArrayList garmentFlagsPerCust, ArrayList garmToReplacePerCust, ArrayList invTransPerCust, ArrayList invTransContractPerCust, RALogFile log, String plantCode, String pdaCode) throws ServerArchipelException{
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null)
			proxyPL = new ProxyCallbackProgressListener(pl);
		try{
			if (proxyPL != null)
				proxyPL.startProcess();
				  
			// The log file is created here only when there is a progress listener, the config
			// version is 12 or higher, and no log was passed in. configVersion must parse as a
			// double, or the catch block below returns null.
			if (proxyPL != null){
				proxyPL.setNoOfUnitsBar(routeControls.size());
				double vers = Double.parseDouble(configVersion);
				if ( vers >= 12d){
					if (log == null){
						RouteAssistantWebServices ra = Main.getBean(RouteAssistantWebServices.class);
						ra.initPD();
						log = ra.createLogFile(getSession().getCurrentBusinessUnit().getPlant(), ""+employee.getPDANumber(), "Create log files for active Aync", getSession(), "RouteAssistant", "Upload from PDA");
						// The plant code is taken from the session only when the log is created
						// here; otherwise the caller's value is kept.
						plantCode =  getSession().getCurrentBusinessUnit().getPlant().getCode();
					}
				}
			}	
			RouteControl rcimported = null;
			Iterator it = routeControls.iterator();
			ArrayList<RouteControl> result = new ArrayList<RouteControl>();
			while (it.hasNext()){
			  RouteControlXML routeControl = (RouteControlXML) it.next();					  
			  rcimported = importRouteControl(proxyPL, routeControl, safety, configVersion, garmentFlagsPerCust, garmToReplacePerCust, invTransPerCust, invTransContractPerCust, directory, log, plantCode, pdaCode);					
			  if (rcimported != null)
				  result.add(rcimported);
			  // Commits after every route control, including those where importRouteControl
			  // returns null.
			  Transaction.commit();
			  if (proxyPL != null){
				  proxyPL.incrementBar();					 
			  }				  
		    }					
		    return result;
		}catch(ProcessCancelledException pce){
			//do nothing				
		}catch(Exception ex){ 
			if (proxyPL != null)
		    	 proxyPL.setErrorMessage(ex.getMessage());	
			writeInLog(log, ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}finally{
			// Runs on success, error and cancellation alike, so the END line is always written and
			// the log is closed. writeInLog and log.close are reached with a null log when none
			// was passed in and none was created.
			Timestamp today = new Timestamp(System.currentTimeMillis()); 
			SimpleDateFormat sdftLog = new SimpleDateFormat("MM-dd-yyyy"); 
			writeInLog(log, "END import " + sdftLog.format(today), 1);
			if (proxyPL != null)
			  	proxyPL.endProcess(getSession());
			if (log != null){
				log.close();
			}
		}
		return null;
	}
	
	/**
	 * Add "Customer activities (number, name, activity type, cutoff date) not invoiced in this run" to the Application log
	 * for each customer activity not invoiced.
	 * 
	 * @param custActiv
	 *            - List of not invoiced Customer activities (within this run)
	 */
	public void logCustomerActivitiesNotInvoced(ArrayList<CustomerActivities> custActiv) {
		long absLogProcessJobID = -1L;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
		// Fixed at 1, so the branch below that creates an AbsLogProcessJob never runs and
		// absLogProcessJobID stays -1.
		int settingLogDestination = 1;
		
		String folder = null;
		// Log files go to an INVOICE subfolder of the configured log folder, or to a relative
		// INVOICE folder when none is configured.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
		} else {
			folder = "INVOICE";
		}

		if (settingLogDestination > -1 && settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainInvoices");			
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		try {
			ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile("NotInvoicedCustomerActivities", sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination, folder);

			if (!custActiv.isEmpty()) {
				// An IOException on one entry is logged and the loop goes on with the remaining
				// activities.
				custActiv.forEach(x -> {
					try {
						String msg = "Customer: " + x.getCustomer().getNumber() + " | " + x.getCustomer().getName()
								+ "; Activity code: " + x.getActivity().getCode() + "; CutOffDate: "
								+ x.getCutOffDate().toString();

						addToLog(proxyPL, logProcessing, msg, 1);

					} catch (IOException e1) {
						ExceptionHandlerServer.addToLog(e1.getMessage());
					}
				});
			}

		} catch (ServerArchipelException e) {
			e.printStackTrace();
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

	}
	/**
     * Report messages in appLog
     * 
     * @param proxyPL ProxyCallback ProgressListener to report into client
     * @param fw  scheduled log file
     * @param message
     * @param priority
     * @throws java.io.IOException
     */
    private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority) throws IOException{
      try{
    	  if (proxyPL != null)
    	    proxyPL.setMessage(message);    	   
          fw.addMessageLine(message, priority, true);          
      }catch(ServerArchipelException ex){
    	  ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
    }	
    
    /**
     * This method updates the passed invoice headers with the passed RouteControl. Also, when the routecontrol is seleted
     * then the subsequent stop will also be set.
     */
    
    	protected ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc, boolean checkInvoiceDate, boolean assignRoute)
    			throws ServerArchipelException {
    		ArrayList returnInfo = new ArrayList();
    		boolean END_PROCESS = false;
    		final String EMPTY = "";

    		if (invoiceHeaders == null) {
    			returnInfo.add(EMPTY);
    			returnInfo.add(Boolean.valueOf(END_PROCESS));
    			return returnInfo;
    		}

    		long statusIdSettled = AppServer.getInstance().getStatusID("IN", "2",
    				getSession().getLocale());

    		Iterator it = invoiceHeaders.iterator();
    		String errorMsgToShow = null;
    		boolean isFirstIH = true;

    		while (it.hasNext()) {
    			InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
    			pdInvoiceHeader.load(invoiceHeader);

				// Route availability is checked only once, against the customer and invoice type
				// of the first header. If no route control matches the route and driving date, the
				// whole batch is rejected before any header is updated.
				if (isFirstIH) {
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("drivingDate", 1, rc.getDrivingDate(), 9);
					ArrayList ar = pdRouteControl.getAllRouteControlsForSpecialOrders(sc, invoiceHeader.getCustomer().getID(),
							rc.getRoute().getID(), assignRoute, assignRoute ? (invoiceHeader.getInvoiceType() == 2) : false);
					if (ar == null || ar.size() == 0) {
						String errorMsg = null;
						errorMsg = getResourceBundle().getString("msgErrorRoute2");
						returnInfo.add(errorMsg);
						returnInfo.add(Boolean.valueOf(END_PROCESS));
						return returnInfo;
					}
					isFirstIH = false;
				}

    			Stop stop = null;
    			long packingNoteID = 0;
    			boolean isSpecialOrder = false;
    			try {
					// Origin 5 marks a special-order packing note; a nonzero ID switches the stop
					// lookup to special-order mode.
					packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
					if (packingNoteID != 0)
						isSpecialOrder = true;
    			} catch (Exception e) {
    				// ignored: treated as no packing note for this invoice header
    			}
    			
				if (checkInvoiceDate)
					stop = billingService.getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, null, invoiceHeader.getInvoiceDate(), isSpecialOrder);
				else
					stop = billingService.getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, isSpecialOrder);
				

    			String errorMsg = null;
    			if (invoiceHeader.getStatus().getID() == statusIdSettled) {
					errorMsg = getResourceBundle().getString("msgInvoice")
							+ " "
							+ invoiceHeader.getInvoiceNumber()
							+ " "
							+ "is already settled. "
							+ getResourceBundle().getString(
									"msgBilling10") + ". ";
    			}
    			// A stop status error replaces the settled-invoice message, so only one reason is
    			// reported for each invoice.
    			if (stop != null) {
    				if (stop.getStatus() == 1) {
    					errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " "
    							+ getResourceBundle().getString("msgNotAssigned") + " " + getResourceBundle().getString("msgBilling10")
    							+ ". " + getResourceBundle().getString("msgBilling1");
    				} else if (stop.getStatus() == 2) {
    					errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " "
    							+ getResourceBundle().getString("msgNotAssigned") + " " + getResourceBundle().getString("msgBilling2") + " "
    							+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
    							+ stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
    							+ getResourceBundle().getString("msgBilling3") + " "
    							+ stop.getMoveToStop().getRouteControl().getDrivingDate() + " " + ". "
    							+ getResourceBundle().getString("msgBilling8");
    				}
    			}

    			if (errorMsg != null) {
    				// The first message starts from an empty string and later messages are joined
    				// with newlines.
    				if (errorMsgToShow == null)
    					errorMsgToShow = EMPTY;
    				else
    					errorMsgToShow += "\n";
    				errorMsgToShow += errorMsg;
    				continue;
    			}

    			pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoiceHeader, rc, stop);
    			pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), rc, stop);

    			boolean soilTicketCompleted = false;

    			// When the route control's soil count status is 3, this header's unprocessed soil
    			// tickets are completed right away, and the completion is reported in the result
    			// text.
    			if (rc != null && rc.getSoilcountstatus() == 3) {
    				SelectionCriteria sc = new SelectionCriteria();
    				sc.addCondition("invoiceNumber", 1, Long.valueOf(invoiceHeader.getInvoiceNumber()),
    						9);
    				sc.addCondition("processed", 1, "N", 9);
    				ArrayList soilTickets = pdSoilTicket.getCollection(sc);

    				if (soilTickets != null && soilTickets.size() > 0) {
    					soilTicketCompleted = true;
    				}

    				SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
    				settlementAndSoilCountProcessing.completeSoilTickets(null, soilTickets, rc, false);
    			}
    			if (soilTicketCompleted) {
    				if (errorMsgToShow == null)
						errorMsgToShow = EMPTY;
					else
						errorMsgToShow += "\n";
					errorMsgToShow += getResourceBundle().getString("msgSoil") + " " + invoiceHeader.getInvoiceNumber() + " "
							+ getResourceBundle().getString("msgIsCompleted");
    			}
				try {
					// Assumes a stop was found whenever a special-order packing note exists. Any
					// failure here, including a null stop, is logged only and does not stop the
					// loop.
					if (packingNoteID > 0){
						stop.getRouteControl().setRoute(rc.getRoute()); //update routenumber
						pdPackingNote.updatePackingNoteWithStop(packingNoteID, stop);						
					}
				} catch (Exception erse) {
					ExceptionHandlerServer.handleWithLogOnly(erse, erse.getMessage());
				}
    		}
    		returnInfo.add(errorMsgToShow);
    		returnInfo.add(Boolean.valueOf(END_PROCESS));
    		return returnInfo;
    	}
    
    /**
	 * retrieves all client invoice headers that satisfy the given selection criteria.
	 * 
	 * @param sc
	 *            the given selection criteria
	 * @param orderByColumn
	 *            optional expression to sort the output, can be null
	 * @param filterForRouteControlNotNull
	 *            if true only the client invoice headers with route control != null will be retrieved
	 * @return an ArrayList containing instances of the class ClientInvoiceHeader
	 */
	public ArrayList getAllClientInvoiceHeaders(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull)
			throws ServerArchipelException {
		
		return pdClientInvoiceHeader.getCollection(sc,orderByColumn,filterForRouteControlNotNull);
	}
	
	/**
	 * Two different headers of the same customer belong to one split-up when both carry a
	 * non-empty split-up code, the first header has no parent (parent ID 0 or below), and both
	 * cover the same start and end dates. The check is not symmetric, since the parent condition
	 * applies only to ih.
	 */
	protected boolean isSplitUpInvoice(InvoiceHeader ih, InvoiceHeader ih1) {
		if (ih.getID() != ih1.getID() && ih.getCustomer().getID() == ih1.getCustomer().getID()
				&& ih.getParentInvoiceHeaderID() <= 0L && ih.getSplitUpCode() != null
				&& !ih.getSplitUpCode().isEmpty() && ih1.getSplitUpCode() != null && !ih1.getSplitUpCode().isEmpty()) {
			if (ABSUtil.compareSQLDates(ih.getStartDate(), ih1.getStartDate()) == 0
					&& ABSUtil.compareSQLDates(ih.getEndDate(), ih1.getEndDate()) == 0) {
				return true;
			}
		}
		return false;
	}
}
