/*
 * Runs a list of payment transactions through an invoice-header data-access object one record at a
 * time, with logging set up around the batch. Both entry points may first create a log job, which
 * happens only when the plant's log destination setting is 0 or above and not 1. They then open a
 * log file, pass its job-part ID, the remark and the user ID to every record, and close the file
 * in finally. processPaymentTransaction also reports to a client progress listener with header
 * lines, one line per transaction and a bar sized to the list. processOpenCredit does the same
 * work without any progress output.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDGenericInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class PaymentTransactionProcedures {
	private Session session;
	
	// Setting for logging destination
	private int settingLogDestination = -1;
	protected ABSResourceBundle res;
	
	private static final String TAB = "\t";
	private static final String BLANK = " ";
	
	public PaymentTransactionProcedures(Session session) throws ServerArchipelException {
		this.session = session;
		// The setting is read once per instance from the current business unit's plant, so a later
		// change in that setting needs a new instance to take effect.
		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
		res = ABSResourceBundle.getBundle("PaymentTransactions_Res");
	}

	public void processPaymentTransaction(CallbackObject pl,
			ArrayList paymentTransactions,
			String remark,
			IPDGenericInvoiceHeader pdInvoiceHeader) throws ServerArchipelException {
		long absLogProcessJobPartID = -1;
		long absLogProcessJobID = -1;
		ScheduledProcessLogFile logProcessing = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
    	Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

		try {
			proxyPL.startProcess();
			
			// Any other setting leaves absLogProcessJobID at -1, and that value is handed to the
			// log file unchanged.
			if (settingLogDestination > -1 && settingLogDestination != 1) {
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("PaymentTransactions");
				AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				if (absLogProcessJob != null)
					absLogProcessJobID = absLogProcessJob.getID();
			}
			
			// To start file logging
			logProcessing = createLogFileForInvoice(res.getString("msgManualProcess"), absLogProcessJobID);
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
			
			proxyPL.setMessage(res.getString("msgManualProcess"));
			proxyPL.setMessage(res.getString("msgProcessDate") + " " + DateFormat.getDateTimeInstance().format(startTimestamp));
			// With no user profile in the session, the name falls back to an empty string and the
			// user ID to -1.
			proxyPL.setMessage(res.getString("msgProcessedBy")  + " " + ((session.getSysUserProfile() != null) ? session.getSysUserProfile().getFullName() : ""));
			proxyPL.setMessage(res.getString("colCustomer") + TAB 
					+ res.getString("lblPaymentDate") + TAB 
					+ res.getString("colReference") + TAB 
					+ res.getString("colAmount") + TAB 
					+ res.getString("msgResult"));
			proxyPL.setMessage(ABSUtil.rightPad("", 75, '-'));
			
			long systemUser_id = (session.getSysUserProfile() != null) ? session.getSysUserProfile().getID() : -1;
			
			// The bar has one unit per transaction and advances after each record has been
			// processed.
			proxyPL.setNoOfUnitsBar(paymentTransactions.size());
			// Process all payment transactions
			Iterator itPaymentTransactions = paymentTransactions.iterator();
			while (itPaymentTransactions.hasNext()) {
				PaymentTransaction pt = (PaymentTransaction)itPaymentTransactions.next();
				String message = "";
				if (pt.getCustomerLink() != null)
					message = message + pt.getCustomerLink().getCustomerNumber() + pt.getCustomerLink().getName() + TAB;
				// Each line is printed before its record is processed. The result text comes from
				// the message number the transaction already carries, not from the processing call
				// below it.
				message = message + pt.getPaymentDate() + setBlank(2) + TAB + pt.getReference() + TAB + pt.getAmount() + TAB + getMessageText(pt.getMessageNumber());
				proxyPL.setMessage(message);
				pdInvoiceHeader.processPaymentTransaction(pt, absLogProcessJobPartID, remark, systemUser_id);				
				proxyPL.incrementBar();
			}
		} catch (Exception e) {
			// An exception from any record ends the loop for the remaining ones. The finally block
			// still closes the log file and ends the progress process.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			if (logProcessing != null)
				logProcessing.end();
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Uses the same per-record flow as processPaymentTransaction but calls processOpenCredit
	 * instead, and it sends nothing to a progress listener.
	 */
	public void processOpenCredit(CallbackObject pl,
			ArrayList paymentTransactions,
			String remark,
			IPDGenericInvoiceHeader pdInvoiceHeader) throws ServerArchipelException {
		long absLogProcessJobID = -1;
		ScheduledProcessLogFile logProcessing = null;
		long absLogProcessJobPartID = -1;
		try {
			if (settingLogDestination > -1 && settingLogDestination != 1) {
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("PaymentTransactions");
				AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				if (absLogProcessJob != null)
					absLogProcessJobID = absLogProcessJob.getID();
			}
			
			// To start file logging
			logProcessing = createLogFileForInvoice(res.getString("msgManualProcess"), absLogProcessJobID);
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
			
			long systemUser_id = (session.getSysUserProfile() != null) ? session.getSysUserProfile().getID() : -1;
			
			// Process all payment transactions
			Iterator itPaymentTransactions = paymentTransactions.iterator();
			while (itPaymentTransactions.hasNext()) {
				PaymentTransaction pt = (PaymentTransaction)itPaymentTransactions.next();
				pdInvoiceHeader.processOpenCredit(pt, absLogProcessJobPartID, remark, systemUser_id);				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			if (logProcessing != null)
				logProcessing.end();
		}
	}

    /*---------------------------------------------------------------------------------------------
     Purpose: To create log file.
     ---------------------------------------------------------------------------------------------*/
    protected synchronized ScheduledProcessLogFile createLogFileForInvoice (String fileName, long absLogProcessJobID) {
    	// Places the log under the INVOICE directory.
    	return createLogFileForInvoice("INVOICE", fileName, absLogProcessJobID);
    }
    
    
    /*---------------------------------------------------------------------------------------------
     Purpose: To create log file.
     ---------------------------------------------------------------------------------------------*/
    protected synchronized ScheduledProcessLogFile createLogFileForInvoice (String directory, String fileName, long absLogProcessJobID) {
        String folder = null; // Folder Name
                
        // The directory is appended straight onto the configured log folder string, so a folder of
        // "logs/" gives "logs/INVOICE". When no log folder is configured, the bare name "INVOICE"
        // is used whatever directory was passed.
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = ABSFolders.getInstance().getLogFolder()+directory;
        else
            folder = "INVOICE";

        String subFileName = fileName; // Log File Name
        try {
        // The given name serves as both file name and sub-file name. A ServerArchipelException is
        // only logged, and null is returned.
        return new ScheduledProcessLogFile(fileName,
        		null,
        		null,
        		0,
        		absLogProcessJobID,
        		settingLogDestination,
        		folder,
        		subFileName);
        } catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return null;
		}
    }
    
    /**
     * Maps message numbers 0 to 4 to resource-bundle texts, and any other number yields an empty
     * string.
     */
    public String getMessageText(int messageNumber) {
		switch(messageNumber) {
			case 0:
				return res.getString("rbMessageNumberOk");	
			case 1:
				return res.getString("rbMessageNumberNotFound");	
			case 2:
				return res.getString("rbMessageNumberCust");	
			case 3:
				return res.getString("rbMessageNumberDetails");	
			case 4:
				return res.getString("rbMessageNumberSum");	
			default:
				return "";
		}
	}    

	/**
	 * Builds a string of the given number of spaces; 0 or a negative count gives an empty string.
	 */
	public String setBlank(int no) {
		StringBuffer txt = new StringBuffer("");
			
		for (int i = 1; i <= no; i++) {
			txt.append(BLANK);
		}
		return txt.toString();
	}

}
