package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Service;

/**
 * Access layer for dealing with the invoicing process
 */

@Service
public class BillingService extends GenericService {
	// The data layer reference
	private IPDRouteControl pdRouteControl;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;
	private IPDPlant pdPlant;
	private IPDCurrency pdCurrency;
	
	/**
	 * Returns null for null input, for the other bookkeeping mode, and when nothing needs
	 * follow-up; otherwise a list of Long IDs, where a 0 entry means selected credits were left
	 * for a later re-export.
	 */
	protected ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		if (transactions == null) return null;
		int bookKeepingSystem = AppServer.getIntSettingValue("BOOKKEEPINGSYSTEM");
		if (bookKeepingSystem == 1) {
			// Select all A/R records to reset exported flag, that need to be reset, after being selected in allow re export window
			// If a credit record is selected, exclude the original invoice record, 
			// else reset the flag of the invoice record. 
			// If for one invoice there exist different credits we test if only 1 credit (= invoice) is selected. 
			// If not, the invoice needs to be reexported (marked as not exported) giving 
			// the credit records to synchronize with the accountancy system
			ArrayList all = new ArrayList();
			ArrayList childs = new ArrayList();
			ArrayList selectedChilds = new ArrayList();
			ArrayList allChilds = new ArrayList();
			Iterator it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction a = (ARTransaction)it.next();
				pdARTransaction.loadInfo(a);
				if (a.getParentARTransaction() != null) {
					// A record whose parent ID equals its own ID is an original listed among
					// credits, not a real credit.
					if (a.getParentARTransaction().getID() == a.getID()) {
						// a is listed in the all transactions folder as a credit invoice, but a is an original transaction and is not a credit
						// the parent transaction can also be deleted in this artransaction folder
						childs = pdARTransaction.getAllChildTransactions(a.getID(), 0);
						if (childs != null && childs.size() > 0) {
							// the original transaction has child credit transactions that all need to be resetted later on
							result.add(Long.valueOf(a.getID()));
							// all childs need to be set as not exported
							// even if not all credits where selected, all childs have in the accountancy software to be set as not exported, 
							// included the childs that where not selected in the all window.
							childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
							if (childs == null) {
								childs = new ArrayList();
							}
							for(Iterator itC = childs.iterator();itC.hasNext();) {
								ARTransaction c = (ARTransaction)itC.next();
								allChilds.add(new ARTransaction(c.getID()));
							}
						} else {
							// no childs -> this is a child that is also parent and needs to be reset
							all.add(a);
							childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
							if (childs == null) {
								childs = new ArrayList();
							}
							for(Iterator itC = childs.iterator();itC.hasNext();) {
								ARTransaction c = (ARTransaction)itC.next();
								all.add(new ARTransaction(c.getID()));
								allChilds.add(new ARTransaction(c.getID()));
							}
						}
					} else {
						// A genuine credit: it is reset only if its original is also in the
						// selection, checked after the loop.
						selectedChilds.add(Long.valueOf(a.getID())); 
					}
				} else {
					// A record without parent is a plain transaction and is reset directly.
					all.add(a);
				}
			}
			// A selected credit already reset as a child of a selected original is dropped here,
			// so only credits whose original was not selected remain. contains() relies on
			// ARTransaction equality by ID.
			for(Iterator it1 = selectedChilds.iterator();it1.hasNext();) {
				long id = ((Long)it1.next()).longValue();
				ARTransaction a = new ARTransaction(id);
				if (allChilds.contains(a)) it1.remove();
			}
			// The 0 entry only flags that unhandled selected credits remain; it is not a
			// transaction ID.
			if (selectedChilds != null && selectedChilds.size() > 0)
				result.add(Long.valueOf(0));
			pdARTransaction.resetExportedFlag(all, false);
		} else {
			// In every other bookkeeping mode the whole selection is reset as given, and the
			// caller gets null.
			pdARTransaction.resetExportedFlag(transactions, true);
			result = null;
		}

		if (result != null && result.size() == 0) {
			result = null;
		}
		return result;
	}


	// Add a message to the specified log file.
	public static void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + "\r\n");		
	}
	
	// Show the message and add it to the log.
	// If proxyPL is null, the message is neither sent to the calling application nor added to the log.
	public static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
		try {
			if (proxyPL == null) return;
			if (error) {
				proxyPL.setErrorMessage(message);
			} else {
				proxyPL.setMessage(message);
			}
			addToLog(fw, message);
		} catch (IOException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to invoice log");
		}
	}
	
	public static void closeLog(FileWriter logProcessing) {
		try {
			if (logProcessing != null) logProcessing.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing log files");
		}
	}
	
	// Create a log file with the name of the calling date time added.
	// The name is defined in the following format "invoice_20050131_09h20.log"
	public static File createLogFile(String fileName) {
		// Format the log file name to append the current date and time.
		Calendar cal = Calendar.getInstance();
		// Minute resolution: two logs with the same base name started in the same minute map to
		// the same file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		fileName += "_" + sdf.format(cal.getTime()) + ".log";
		// Append the path to the log file
		String folder = null;
		// Without a configured log folder, the INVOICE folder is relative to the working
		// directory.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
		} else {
			folder = "INVOICE";	
		}
		HelperTools.makeFolder(folder);
	    // Open the log file
	    return new File(folder, fileName);
	}

	public void printAndExportStatement(CallbackObject pl
			, int sortOn
			, long minCustNo
			, long maxCustNo
			, long frequencyID
			, boolean includeZeroAmount
			, String minChainCode
			, String maxChainCode
			, long layoutID
			, long defaultBUId
			, Date cutOffDate
			, Date statementDate
			, Date printInvoiceDate
			, StatementGenerator sg
			, ProxyCallbackProgressListenerWithLogger proxyPL
			) throws ServerArchipelException {
		boolean exportToASCII = AppServer.getBooleanSettingValue("ASCIIPRINTSTATEMENT");
		int statementEmailAndPrint = AppServer.getIntSettingValue("STATEMENTEMAILANDPRINT");
		String pdfExportPath = AppServer.getStringSettingValue("PDFEXPORTPATH");
		int arAggingMethod = AppServer.getIntSettingValue("ARAGINGMETHOD");
		String reportPath = AppServer.getStringSettingValue("REPORT_PATH");
		StatementGeneratorProcess sgp = Main.getBean(StatementGeneratorProcess.class);
		// Only the processed objects of pl reach the generator; the customer, chain, frequency,
		// layout, business unit and date filters, and sg, are not passed on. The final true is
		// passed as given.
		sgp.printAndExportStatements(proxyPL, statementEmailAndPrint, pdfExportPath, arAggingMethod, reportPath, pl.getProcessedObjects(), exportToASCII, printInvoiceDate, sortOn, true);
	}


	// The new header listing is a list of invoice lines that all have the same invoice header.
	// This method checks if all lines in the list have the same invoiceheaderID.
	public boolean checkInvoiceHeader(ArrayList pnlLines) {
		// An empty or missing list, or a first line without invoice header, is not valid
		if (pnlLines == null || pnlLines.size() == 0) return false;
		Iterator it = pnlLines.iterator();
		// next() is safe here because the empty list was rejected above.
		PackingNoteLine pnlLine = (PackingNoteLine)it.next();
		InvoiceHeader ih = pnlLine.getInvoiceHeader();
		if (ih == null) return false; 
		long prevLineInvoiceID = ih.getID();
		long lineInvoiceID = 0; 
		while (it.hasNext()) {
			pnlLine = (PackingNoteLine)it.next();
			// Later lines are not null-checked; a line without invoice header throws a
			// NullPointerException instead of returning false.
			lineInvoiceID = pnlLine.getInvoiceHeader().getID();
			// If all ID's are not the same then no valid list of lines
			if (prevLineInvoiceID != lineInvoiceID) return false;
		}
		return true;
	}


	//convert the \n in the string into actual new line
	public String formatStringWithNewLine(String s) {
		StringBuilder result = new StringBuilder("");
		// The regex matches a literal backslash followed by n, not a real newline. Example: "a\nb"
		// gives "a\r\nb\r\n", since every piece, the last included, gets CRLF.
		String[] ss = s.split("\\\\n");
		for (String line:ss) {
			ABSUtil.concatenateStringsToStringBuilder(result, new String[] { line, "\r\n" });
		}
		return result.toString();
	}
	


	/**
	 * True only with the UNDERUSE module present and UNDERUSEMETHOD equal to 2.
	 */
	public boolean isUNDERUSEPerWeek() throws ServerArchipelException {
		//Check if there is an UNDERUSE module
		//Check if the underuse method is 2
		//if both are true return true;
		int UNDERUSEmethod = AppServer.getIntSettingValue("UNDERUSEMETHOD");
		boolean hasUNDERUSEModule = AppServer.getInstance().hasModule("UNDERUSE");
		if (hasUNDERUSEModule) {
			if(UNDERUSEmethod == 2) {
				return true;
			}
		}
		return false;
	}

	public Session makeDummySession(BusinessUnit businessUnit) throws ServerArchipelException {
		// The session is built for the unit's plant and then narrowed to the unit itself.
		Session ds = AppServer.getInstance().createDummySession(businessUnit.getPlant());
		ds.setBusinessUnit(businessUnit);
		return ds;
	}

	// Show the message and add it to the log.
	// If proxyPL is null, the message is not send to the calling application.
	// If fw is null, the message is not add to the log
	public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (fw != null) {
			try {
				// Priority 3 marks errors, 2 warnings and 1 plain messages; the two-argument
				// overload passes -1.
				addToLog(fw, message, 3);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	// Show warning message and add it to the log.
	public void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setWarningMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw, message, 2);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}


	// Add a message to the specified log file. Also write it to the logger.
	public void addToLog(ScheduledProcessLogFile fw, String message) throws IOException {
		addToLog(fw, message, -1);
	}	

	// Add a message to the specified log file. Also write it to the logger.
	public void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
		// The logger line is written before the file write and appears even when the file write
		// fails.
		if (logger.isInfoEnabled()) logger.info(message);
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
				
	}	

	// Show the message and add it to the log.
	// If proxyPL is null, the message is not send to the calling application.
	// If fw is null, the message is not add to the log
	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw, message, 1);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}	
	}
	

	// Get a route control record for a route and date - for financial collection
	// Fill in the collections totals in the RouteControl parameter.
	// This is done by adding up all invoice lines that belong to this route control record.
	public RouteControl getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		// The route control is found by route and driving date; loading uses whatever ID this
		// lookup returns.
		long rcID = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID", Long.valueOf(routeID), "DRIVINGDATE", deliveryDate);
		RouteControl routecontrol = new RouteControl(rcID);
		pdRouteControl.load(routecontrol);
		// Plant and default currency are loaded before filling totals, so amounts can be shown in
		// that currency.
		pdPlant.load(routecontrol.getPlant());
		pdCurrency.load(routecontrol.getPlant().getCountry().getDefaultCurrency());

		// The reassignment is kept because the data layer returns the filled object.
		routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routecontrol);
		// Each route control total is copied from the matching sum over the invoice headers, so
		// the totals reflect invoices only.
		routecontrol.setTotalCodPlusAdj(routecontrol.getSumInvoicesTotalCODPlusAdj());
		routecontrol.setTotalCodMinusAdj(routecontrol.getSumInvoicesTotalCODMinusAdj());
		routecontrol.setTotalChargePlusAdj(routecontrol.getSumInvoicesTotalChargePlusAdj());
		routecontrol.setTotalChargeMinusAdj(routecontrol.getSumInvoicesTotalChargeMinusAdj());
		routecontrol.setTotalCodPayThisAmnt(routecontrol.getSumInvoicesCODPayThisAmnt());
		routecontrol.setTotalChargePayThisAmnt(routecontrol.getSumInvoicesChargePayThisAmnt());
		routecontrol.setTotalChargeCollections(routecontrol.getSumInvoicesTotalChargeCollections());
		routecontrol.setTotalCodUndelivered(routecontrol.getSumInvoicesTotalCODUndelivered());
		routecontrol.setTotalChargeUndelivered(routecontrol.getSumInvoicesTotalChargeUndelivered());
		routecontrol.setTotalCodDelayed(routecontrol.getSumInvoicesTotalCODDelayed());

		return routecontrol;
	}
}
