/*
 * Exports invoices to a document archive folder. For each invoice ID it loads the invoice and
 * reads the settings of that invoice's plant (charset, settlement flag, export directory). It then
 * creates the export folder, can render the invoice as a PDF through SendReportsFromServer, and
 * marks the invoice as exported. Progress goes to an optional callback proxy and an optional
 * timestamped log file. initialize must run first, because it sets the resource bundle and number
 * formats. Every public entry point ends in the four-argument createIndexFileForInvoicesTrans, and
 * the run state kept in fields (dirPath, settlementActive, charsetName, proxyPL, logProcessing) is
 * overwritten per run and whenever the plant changes.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so the mutable run state below
 * is not shared between lookups.
 */
@Service
@Scope("prototype")
public class ExportToDocuware implements MethodObject {	
			
	protected ABSResourceBundle res;
	public static final String CRLF = "\r\n";
	public static final String CR = "\r";
	public static final String LF = "\n";
	public static final String SPACE = " ";
	public static final char DASH = '-';
	public static final String COMMA = ","; //dezimaltrennzeichen
	public static final String COMMA_REPLACE = " ";
	public static final String DOT = ".";
	public static final int NO_OF_DECIMALS = 2;
		
	private ProxyCallbackProgressListener proxyPL;
	protected String charsetName = "";
	/**
	 * Export directory from the EXPDIRDOCUWARE setting; it is null when the setting fails or is
	 * blank, and its value at the start of a run is what SendReportsFromServer is initialized
	 * with.
	 */
	private String dirPath;
	protected String PROCESSING_FILE_NAME = "ExportInvoicesToDocuware";
	private FileWriter logProcessing = null;
	/**
	 * Captured when the object is built; it supplies the language for the resource bundle and is
	 * handed to endProcess when a run finishes.
	 */
	private Session session = AppServer.getCurrentSession();
	private Plant plant;
	/**
	 * Set by initialize, but each run replaces it with the result of sendReports.testConnection()
	 * before any invoice is handled.
	 */
	private boolean createPDF;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDReportParam pdReportParam;
	private IPDLanguage pdLanguage;
	
	private NumberFormat numberFormatAmount; 
	private NumberFormat nf0;
	/**
	 * Fixed once in initialize and written as the export date for every invoice marked in later
	 * runs on this instance.
	 */
	private Date currentDate;
	
	private boolean settlementActive;
	
	/**
	 * Amounts always get two decimals and no grouping, so 1234.5 becomes 1234.50, with the default
	 * locale's decimal sign. nf0 prints whole numbers without grouping, so 123456 becomes 123456.
	 */
	public void initialize(Plant plant, boolean createPDF){
		this.plant = plant;
		this.createPDF = createPDF;
		res = ABSResourceBundle.getBundle("ExportInvoicesToRotaform_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		numberFormatAmount = NumberFormat.getInstance();
		numberFormatAmount.setMinimumFractionDigits(2);
		numberFormatAmount.setMaximumFractionDigits(2);
		numberFormatAmount.setGroupingUsed(false);
		
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);	
		nf0.setGroupingUsed(false);
		
		currentDate = new Date(System.currentTimeMillis());
		
		// With no plant given, settings are read during the run from the plant of the first
		// invoice instead.
		if (this.plant != null)
			readSystemSettings(this.plant);
	}

	/**
	 * Each of the three settings is read on its own, and a failure is only logged and falls back:
	 * charset code 0, settlement off, no directory. The charset name is mapped at the end from
	 * whatever code resulted.
	 */
	private void readSystemSettings(Plant plantForSystemSettings) {
		int chset = 0;
		try {			
			chset = AppServer.getInstance().getIntSettingValue(plantForSystemSettings, "EXPORTCHARSET");			
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
			chset = 0;
		}		
		
		settlementActive = false;
		try {
			settlementActive = AppServer.getInstance().getBooleanSettingValue(plantForSystemSettings, "SETTLEMENTACTIVE");			
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "SETTLEMENTACTIVE");
			settlementActive = false;
		}		
		
		dirPath = null;	
		try {
			dirPath = AppServer.getInstance().getStringSettingValue(plantForSystemSettings, "EXPDIRDOCUWARE");			
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPDIRDOCUWARE");
			dirPath = null;
		}		
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
	}

	/**
	 * Runs without a progress callback but with a log, over all invoices the data layer returns as
	 * due for export.
	 */
	public void createIndexAndPDFFilesForProcess() throws ServerArchipelException{
		//invoices for special export process
		ArrayList invoices = pdInvoiceHeader.getAllInvoicesForDocuwareExport();	
		createIndexFileForInvoicesTrans(null, invoices, true);
														
	}
	
	
	/**
	 * Wraps one ID in a list; the Rotaform flag passed on is false.
	 */
	public boolean createIndexFileForInvoicesTrans(CallbackObject pl, long invoiceID, boolean createLog) throws ServerArchipelException {
		ArrayList<Long> invoices = new ArrayList<Long>();
		invoices.add(invoiceID);
		return createIndexFileForInvoicesTrans(pl, invoices, createLog);
	}
	
	/**
	 * The parent ID comes first and its child invoices follow, null entries being skipped. The
	 * Rotaform flag true is forwarded to the update of each invoice.
	 */
	public boolean createIndexFileForConsInvoicesTrans(CallbackObject pl, long parentInvoiceID, boolean createLog) throws ServerArchipelException {
		ArrayList<Long> invoices = new ArrayList<Long>();
		invoices.add(parentInvoiceID);
		
		ArrayList childs = pdInvoiceHeader.getChildInvoicesRotaformExport(parentInvoiceID);
		if (childs != null && childs.size() >0){
			InvoiceHeader cih = null;
			for (Iterator it = childs.iterator(); it.hasNext();){
				cih = (InvoiceHeader) it.next();
				if (cih != null)
					invoices.add(cih.getID());
			}
		}
		return createIndexFileForInvoicesTrans(pl, invoices, createLog, true);
	}

	/**
	 * A non-blank dirPath is created as a folder and gives true. A blank one is normalized to
	 * null, reported as an error, and gives false.
	 */
	private boolean makeFolderForDocuware(boolean createLog,
			ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) {
		//make folder if not exist for the plant
		if (dirPath != null && !dirPath.trim().equals("")){
			HelperTools.makeFolder(dirPath);
			if (createLog){
				showMessage(proxyPL, logProcessing, res.getString("msgExportPathDocuware") + " " + dirPath);
				showMessage(proxyPL, logProcessing, " ");			
			}
			return true;
		}
		else{
			dirPath = null;
			showErrorMessage(proxyPL, logProcessing, res.getString("msgNoDirectory"));			 
			return false;
		}		
	}
	
	public boolean createIndexFileForInvoicesTrans(CallbackObject pl, ArrayList invoiceHeaderIDs, boolean createLog) throws ServerArchipelException {
		return createIndexFileForInvoicesTrans(pl, invoiceHeaderIDs, createLog, false);
	}

	/**
	 * The ID list is consumed: handled, invalid and failed IDs are removed as they go, so
	 * afterwards the caller's list holds only IDs not reached because of cancellation or an
	 * exception, plus those skipped because their plant's folder could not be made. The result is
	 * true once any invoice was marked, false on empty input, a missing folder or any other
	 * exception. A cancellation keeps the result reached so far.
	 */
	public boolean createIndexFileForInvoicesTrans(CallbackObject pl, ArrayList invoiceHeaderIDs, boolean createLog, boolean hasExportToRotaform) throws ServerArchipelException {
		SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);
		sendReports.initialize(dirPath,1);
		createPDF = sendReports.testConnection();
				
		boolean fileExported = false;
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		
		try {
			if (pl != null) {//not for special process while creation of invoice
				proxyPL = new ProxyCallbackProgressListener(pl);
				proxyPL.startProcess();
			}else{
				proxyPL = null;
			}
					
			// Each run with createLog opens a fresh log file; without it, messages reach only the
			// progress proxy, if there is one.
			logProcessing = null;
			if (createLog){
				logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));
				String logMask = sdf.format(cal.getTime());
				showMessage(proxyPL, logProcessing, res.getString("msgDocuwareProcessStarted") + " " + logMask);
			}
			if (invoiceHeaderIDs == null || invoiceHeaderIDs.size() == 0){
				showErrorMessage(proxyPL, logProcessing, res.getString("msgNoInvoicesFound"));
				return false;
			}
											
			// -1 stands for no plant settings loaded yet. When a plant was given it stays -1, so
			// the first invoice rereads settings for its own plant, unless some plant ID equals
			// -1.
			long prevPlantID = -1;
			
			if ( plant == null){
				// A null first ID, or a first invoice that cannot be found, throws here and ends
				// the run through the generic handler with false.
				long id0 = (Long)invoiceHeaderIDs.get(0);
				//find out the charset for plant according the first invoice header in list
				InvoiceHeader ih0 = pdInvoiceHeader.getInvoiceInfoForDocuware(id0);
				readSystemSettings(ih0.getInvoiceBusinessUnit().getPlant());
				prevPlantID = ih0.getInvoiceBusinessUnit().getPlant().getID();
			}
			// Checked once before the loop so a plant without a directory stops the run before any
			// invoice is touched.
			boolean b = makeFolderForDocuware(createLog, proxyPL, logProcessing);
			if (!b) return false;
						
			InvoiceHeader ih = null;
			Long idL = null;
			long id = -1;
			String hlp = "";
			// The bar counts the list size before any removal; every handled or rejected invoice
			// increments it once.
			if (proxyPL != null) proxyPL.setNoOfUnitsBar(invoiceHeaderIDs.size());
			
			if (plant != null){
				pdLanguage.loadInfo(plant.getLanguage());
			}
					
			//read invoice infos and create files for invoices			
			for (Iterator it= invoiceHeaderIDs.iterator(); it.hasNext();){
				idL = (Long)it.next();
				if (idL != null){
					 id = idL.longValue();
					 ih = pdInvoiceHeader.getInvoiceInfoForDocuware(id);				 
					 
					if (ih == null){
						 hlp =  nf0.format(id);
						 showErrorMessage(proxyPL, logProcessing, res.getString("msgInvalidInvoiceID") + " " + hlp);
						it.remove();	
						if (proxyPL != null) proxyPL.incrementBar();
						continue;
					}
					 
					// On a plant change, settings and folder are read again. If the folder fails,
					// the invoice is skipped without removal or bar step and prevPlantID is kept,
					// so the next invoice of that plant retries.
					if (prevPlantID != ih.getInvoiceBusinessUnit().getPlant().getID()){
						readSystemSettings(ih.getInvoiceBusinessUnit().getPlant());
						b = makeFolderForDocuware(createLog, proxyPL, logProcessing);
						if (!b) continue;						
						prevPlantID = ih.getInvoiceBusinessUnit().getPlant().getID();						
					}			
			
					String pdfFile = null;		
					hlp =  nf0.format(ih.getInvoiceNumber());
					// -999 means no parent, and a parent ID equal to the invoice's own ID marks
					// the consolidated parent. For example, ID 11 with parent 10 is a child, and
					// ID 10 with parent 10 is not. Children get no PDF but are still marked.
					boolean isChildInvoice = (ih.getParentInvoiceHeaderID() != -999 && ih.getParentInvoiceHeaderID() != ih.getID());		
					
					if (createPDF && !isChildInvoice){
						pdfFile = createPDFFile(ih, sendReports);
						// A failed PDF leaves the invoice unmarked but drops it from the list, so
						// a retry needs a new call.
						if (pdfFile == null){
							showErrorMessage(proxyPL, logProcessing, res.getString("msgCannotCreatePDFFileForInvoice") + " " + hlp);
							it.remove();	
							if (proxyPL != null) proxyPL.incrementBar();
							continue;
						}
					}
					
					// Records currentDate for the invoice and forwards the Rotaform flag; the last
					// argument is always true from this method.
					pdInvoiceHeader.updateInvoicesForRotaFormAndDocuware(ih.getID(), -1, currentDate, hasExportToRotaform, true);
					
					hlp =  nf0.format(ih.getInvoiceNumber());
					showMessage(proxyPL, logProcessing, res.getString("msgInvoice") + " " + hlp + ":" +
							" " + (createPDF  ? res.getString("msgIndexPDFFileCreated") : "") +
							" " + (createPDF  ? pdfFile + " / " : ""));
					
					it.remove();
					if (proxyPL != null) proxyPL.incrementBar();
					fileExported = true;
						 
				}else{
					 showErrorMessage(proxyPL, logProcessing, res.getString("msgInvalidInvoiceID") + " " + "NULL");
					 it.remove();	
					 if (proxyPL != null) proxyPL.incrementBar();
				}			
			}		

		} catch (ProcessCancelledException e) {
			// cancelled: report whatever was exported so far
		}catch (Exception ex) {
			// Any other failure is handled here and forces false, even when earlier invoices in
			// this run were already marked.
			ExceptionHandlerServer.handle(ex);
			fileExported = false;
		}finally{
			// The finally block also runs on the early returns above, so the end line is logged,
			// the log closed and the progress ended on every exit.
			if (createLog){
				String logMask = sdf.format(cal.getTime());
				showErrorMessage(proxyPL, logProcessing, res.getString("msgDocuwareProcessEnded") + " " + logMask);
			}
			closeLogAndEndPL(proxyPL, logProcessing);
	
		}			
						
		return fileExported;
	}
	
	/**
	 * Language comes from the customer when one is found, else from the given plant or the
	 * invoice's plant. The invoice type picks the report: 1 consolidated, 3 direct US with
	 * parameters keyed by invoice number, 4 periodical, anything else direct EU. Any exception
	 * gives null, which the caller treats as a failed PDF.
	 */
	private String createPDFFile(InvoiceHeader ih, SendReportsFromServer sendReports) {
		Customer cust = null;
		try{
			cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(ih);
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			cust = null;
		}
		
		long reportRunID = -1;
		String languageCode = "";
		if (plant != null){
			languageCode = (cust == null ? plant.getLanguage().getCode() : cust.getLanguage().getCode());
		}else{
			languageCode = (cust == null ? ih.getInvoiceBusinessUnit().getPlant().getLanguage().getCode() : cust.getLanguage().getCode());
		}		
		
		int type = SendReportsFromServer.getInvoiceType(ih.getID(), ih.getParentInvoiceHeaderID(), ih.getInvoiceFrequency().getInvoiceFrequencyNumber(), settlementActive);
		
		String fileName = null;
		try{
		switch(type){
			case 1:
				reportRunID = createReportParamForNormalAndConsolidatedInvoice(ih);
				fileName = sendReports.exportConsolidatedInvoice(plant != null ? plant : ih.getInvoiceBusinessUnit().getPlant(), ih, reportRunID, languageCode);
				break;
			case 3:
				reportRunID = createReportParamForDirectInvoice(ih);
				fileName = sendReports.exportDirectInvoiceUS(plant != null ? plant : ih.getInvoiceBusinessUnit().getPlant(), ih, reportRunID, languageCode, true);
				break;
			case 4:
				reportRunID = createReportParamForNormalAndConsolidatedInvoice(ih);
				fileName = sendReports.exportPeriodicalInvoice(plant != null ? plant : ih.getInvoiceBusinessUnit().getPlant(), ih, reportRunID, languageCode, false);
				break;
			default:
				reportRunID = createReportParamForNormalAndConsolidatedInvoice(ih);
				fileName = sendReports.exportDirectInvoiceEU(plant != null ? plant : ih.getInvoiceBusinessUnit().getPlant(), ih, reportRunID, languageCode, true);
				break;
		}
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			fileName = null;
		}
		return fileName;	
	}

	/**
	 * Stores one report parameter keyed by the invoice ID and returns the run ID the data layer
	 * assigns, or -1 after a logged failure. The -1 is still passed to the export call.
	 */
	private long createReportParamForNormalAndConsolidatedInvoice(InvoiceHeader ih){
		try{
		ArrayList<ReportParam> params = new ArrayList<ReportParam>();
		ReportParam rp = new ReportParam(ih.getID(), 0);
		params.add(rp);			
		return pdReportParam.createReportParams(params);		
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");	
			return -1;
		}		
	
	}
	
	
	/**
	 * Same as above but keyed by the invoice number instead of the ID.
	 */
	private long createReportParamForDirectInvoice(InvoiceHeader ih){
		try{
		ArrayList<ReportParam> params = new ArrayList<ReportParam>();
		ReportParam rp = new ReportParam(ih.getInvoiceNumber(), 0);
		params.add(rp);			
		return pdReportParam.createReportParams(params);		
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");	
			return -1;
		}		
	
	}


	private String formatString(String str, int strLen, boolean rightAlign){
		return formatString(str, strLen, rightAlign, ' ');
	}
	
	/**
	 * The cut happens before the trim, so for "  abcdef" with width 4 the text becomes "  ab",
	 * then "ab", then "ab  " when left-aligned. Null is treated as an empty string and padded to
	 * the full width.
	 */
	private String formatString(String str, int strLen, boolean rightAlign, char filler){
		String hlp = str;
		if (hlp == null) hlp = "";
		if (hlp.length() > strLen) hlp = hlp.substring(0, strLen);
		if (rightAlign){
			hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
		}else{
			hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);	
		}
		return hlp;
	}
	
	private String formatString(String str, int strLen){	
		return formatString(str, strLen, false, ' ');
	}
	
	private String formatString(String str, int strLen,  char filler){
		return formatString(str, strLen, false, filler);
	}
	
	/**
	 * Right-aligns the number to strLen characters, padded with zeros or spaces;
	 * negative numbers give blanks, too long numbers are cut left or right.
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft){
		// 123456 at width 4 gives 3456 with truncLeft and 1234 without, and 42 with leading zeros
		// at width 4 gives 0042. With leadZero set, a negative number comes out as zeros, so -5 at
		// width 3 gives 000.
		String hlp = String.valueOf(nr);
		if (nr < 0){
			hlp = "";			
		}
		hlp = hlp.trim();
		if (hlp.length() > strLen) {
			if (truncLeft){
				hlp = hlp.substring(hlp.length()-strLen, hlp.length()); 
			}else{
				hlp = hlp.substring(0, strLen);
			}
		}
		if (leadZero) hlp = ABSUtil.LeftPad(hlp, strLen, '0');	
		else hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
		return hlp;		
	}
	

	/**
	 * Right-aligns the amount with two decimals to noOfChars characters,
	 * padded with spaces; a zero amount may be returned as blanks.
	 */
	private String formatAmount(double amount, int noOfChars, boolean ifZeroReturnSpaces){
		// The cut keeps the left part, so 1234.5 at width 6 is formatted as 1234.50 and cut to
		// 1234.5, while 12.5 at width 8 gives three spaces then 12.50.
		String hlp;
		if (amount == 0d && ifZeroReturnSpaces){
			hlp = "";
		}else{
			hlp = numberFormatAmount.format(amount);
		}
		if (hlp.trim().length() < noOfChars) hlp = ABSUtil.LeftPad(hlp.trim(), noOfChars, ' ');
		if (hlp.length() > noOfChars) hlp = hlp.substring(0, noOfChars);
		return hlp;
	}
	
	/**
	 * Removing LF and then CR strips every line break, CRLF pairs included; the patterns contain
	 * no regex metacharacters, and null gives an empty string.
	 */
	private String removeCrLF(String input){
		String sbuf = "";
		if(input == null)
			return "";

		sbuf = input.replaceAll(LF, "");
		sbuf = sbuf.replaceAll(CR, "");
		sbuf = sbuf.replaceAll(CRLF, "");
		return sbuf;
	}
	
	/**
	 * The three message methods differ only in the proxy channel they use. A failed log write is
	 * logged and swallowed, so a broken log never stops the export.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		if (proxyPL != null)
			proxyPL.setMessage(message);
		if (fw != null){
			try{
				addToLog(fw, message);			
			}catch(IOException ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		if (proxyPL != null)
			proxyPL.setErrorMessage(message);
		if (fw != null){
			try{
				addToLog(fw, message);		
			}catch(IOException ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}
	
	protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		if (proxyPL != null)
			proxyPL.setWarningMessage(message);
		if (fw != null){
			try{
				addToLog(fw, message);				
			}catch(IOException ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}
	
	/**
	 * The flush after each line keeps the log current even when a run ends through an exception.
	 */
	protected void addToLog(FileWriter fw, String message) throws IOException{		
		fw.write(message + CRLF);	
		fw.flush();
	}
		
	protected File createLogFile(String fileName) {
		return createLogFile("INVOICE", fileName);
	}
	
	/**
	 * The name is the given prefix plus a yyyyMMdd_HHhmm stamp and .txt. Without a configured log
	 * folder, a relative folder named EXPORTDIRDOCUWARE is created and used.
	 */
	protected File createLogFile(String directory, String fileName) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");		
		String logMask = sdf.format(cal.getTime());		
		fileName = fileName + "_" + logMask + ".txt";
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0)
			folder = ABSFolders.getInstance().getLogFolder();
		else
			folder = "EXPORTDIRDOCUWARE";
		HelperTools.makeFolder(folder);
	    return new File(folder, fileName);
	}

	/**
	 * Progress ends with the session before the log is closed, and a close failure is only logged.
	 */
	private void closeLogAndEndPL(ProxyCallbackProgressListener proxyPL, FileWriter fw) {
		if (proxyPL != null)
			proxyPL.endProcess(session);
		try {
			if (fw != null)
				fw.close();				
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expInvToDocuware"));		
		}
	}
}
