/*
 * Writes chosen invoices to a fixed-width text file, in which each record is a two-letter tag plus
 * fields that add up to 474 characters and a CRLF. It can also mirror a readable summary to a log
 * file and a progress listener. The private exportInvoices drives the run: it reads the output
 * folder, file name and charset from plant settings and fetches the invoices, then writes an A
 * record, groups invoices into envelopes each closed by a T record, and ends with a Z record.
 * Normal invoices go through exportNormalInvoice and, when the customer has appendix data,
 * exportAppendix; consolidated invoices go to one of three layout methods. Every getRecord_
 * builder returns a record and also raises the shared record counters, so callers that build
 * headers ahead of time subtract four and add them back only when those headers are written.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports invoices to rotaform.
 */
@Service
@Scope("prototype")
public class ExportInvoicesToRotaform implements MethodObject {
	/**
	 * Localized texts for log lines and messages, loaded in the constructor for the session's
	 * current language.
	 */
	protected ABSResourceBundle res; 

	/**
	 * Terminator appended to every export record and every log line; CR and LF on their own are
	 * only used by removeCrLF to strip line breaks from field values.
	 */
	public static final String CRLF = "\r\n";
	public static final String CR = "\r";
	public static final String LF = "\n";
	public static final String SPACE = " ";
	public static final char DASH = '-';
	/**
	 * Column widths of the log table; the dash rule gives each column but the last one extra
	 * character for the separating space, so it spans 92 plus 8 separators plus 4, that is 104
	 * characters.
	 */
	public static final int COL1 = 6;
	public static final int COL2 = 6;
	public static final int COL3 = 30;
	public static final int COL4 = 10;
	public static final int COL5 = 12;
	public static final int COL6 = 12;
	public static final int COL7 = 12;
	public static final int COL8 = 4;
	public static final int COL9 = 4;
	public static final int NO_OF_DECIMALS = 2;
	/**
	 * Wraps the caller's callback; it stays null on the invoice-ID entry point, and every message
	 * helper skips it when null.
	 */
	private ProxyCallbackProgressListener proxyPL;
	private File directory = null;
	private String printFileName;
	/**
	 * Charset the export file is written in, resolved in the constructor from the EXPORTCHARSET
	 * plant setting.
	 */
	private Charset asciiCharset;
	protected String charsetName ="";
	/**
	 * Export file streams, opened only after invoices were found, and closed both on the normal
	 * path and again in the finally block.
	 */
	private FileOutputStream fos;
	private OutputStreamWriter osw;
	protected String PROCESSING_FILE_NAME = "ExportInvoicesToRotaform";
	private FileWriter logProcessing = null;
	/**
	 * Taken when the bean is built, so plant, language and user of the export are those of the
	 * session current at that moment.
	 */
	private Session session = AppServer.getCurrentSession();
	
	/**
	 * Data-layer objects for headers, lines, appendix checks and out-of-circulation history; they
	 * are used without null checks, so all four must be set before an export runs.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
	private IPDOutOfCirculationHistory pdOutOfCirculationHistory;
	
	/**
	 * Two fixed decimals and no grouping; the decimal separator follows the JVM default locale, so
	 * 1234.5 prints as 1234.50 or 1234,50.
	 */
	private NumberFormat numberFormatAmount;
	/**
	 * Prints counts, numbers and weeks with no decimals and no grouping; a fraction such as 2.5 is
	 * rounded half-even by the standard NumberFormat and prints as 2.
	 */
	private NumberFormat nf0;
	/**
	 * Day-month-year format used only for log texts; the records use dateFormat2.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat dateFormat2; // Only Year, Month and Day
	/**
	 * Records in the file so far, reported in the Z record and the log footer; each getRecord_
	 * call adds one, which is why callers that may drop pre-built headers subtract them again.
	 */
	private long numberOfRecordsInFile = 0;
	/**
	 * Records since the last T record; written into the T record and reset to zero there.
	 */
	private long numberOfRecordsInEnvelope = 0;
	/**
	 * Taken once in the constructor and used for the file name stamp, the A record date and the
	 * export date stored on every exported invoice.
	 */
	private Date currentDate = null;

	/**
	 * Counts log rows written by writeInvoiceInfo and is shown in the footer as the number of
	 * invoices; it does not grow when neither listener nor log exists.
	 */
	private long cou = 0;
	/**
	 * Rounded pay-this amounts of the top-level invoices and, for layout 1, of the child invoices
	 * as well.
	 */
	private double totalInvoiceAmount = 0;
	private double checkSumAmount = 0;
	/**
	 * Sum of the rounded pay-this amounts of every N3 record built; written to the Z record and
	 * shown as checksum in the log footer.
	 */
	private double n3_invoiceamt = 0;
	/**
	 * True when the company short name equals the CustomerCode.BNL code ignoring case; it switches
	 * payment terms to fixed Dutch texts.
	 */
	private boolean isBNL;
	
	/**
	 * Both flags keep these defaults on the date-range path; the invoice-ID entry point sets them
	 * before delegating.
	 */
	private boolean createLog = true;
	private boolean createPdfFilesForDocuware = false;
	
	/**
	 * Builds texts, charset and formatters from the current session and AppServer, so the bean
	 * must be created while a session with language and business unit is current.
	 */
	public ExportInvoicesToRotaform() {
		res = ABSResourceBundle.getBundle("ExportInvoicesToRotaform_Res",
				ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

		// get character set
		int chset=0;
		try {
			// A missing or unreadable EXPORTCHARSET setting is logged and falls back to 0,
			// whichever charset ABSUtil maps that value to.
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrSystemSetting")+" EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws for an unknown or unsupported name, which aborts construction
		// before any export starts.
		asciiCharset = Charset.forName(charsetName);
		
		dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		dateFormat2 = new SimpleDateFormat("yyyyMMdd");
		numberFormatAmount = NumberFormat.getInstance();
		numberFormatAmount.setMinimumFractionDigits(2);
		numberFormatAmount.setMaximumFractionDigits(2);
		numberFormatAmount.setGroupingUsed(false);
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true); // Only integer numbers
		nf0.setGroupingUsed(false);

		// Built from the current millisecond, so the time part is kept and the HHmmss part of the
		// export file name is filled.
		currentDate = new Date(Calendar.getInstance().getTime().getTime());
		isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
	}

	/**
	 * Exports the invoices within the given date range.
	 * @param pl
	 * @param minDate
	 * @param maxDate
	 * @throws ServerArchipelException
	 * @throws IOException
	 */
	public void exportInvoices(CallbackObject pl, Date minDate, Date maxDate) throws ServerArchipelException, IOException {
		// Date-range entry point; it passes a null ID list and keeps the current log and
		// ExportToDocuware flags.
		exportInvoices(pl, minDate, maxDate, null);
	}

	/**
	 * Exports the invoices for the given invoice ids.
	 * @param invoiceIDs
	 * @throws ServerArchipelException
	 * @throws IOException
	 */
	public void exportInvoices(ArrayList invoiceIDs, boolean createLog, boolean createPdfFilesForDocuware) throws ServerArchipelException, IOException {
		// The flags are stored in fields before delegating because the shared export reads them
		// there; no listener and no dates are passed, so progress only reaches the log.
		this.createLog = createLog;
		this.createPdfFilesForDocuware = createPdfFilesForDocuware;
		exportInvoices(null, null, null, invoiceIDs);
	}

	/**
	 * Runs the export: a failed setting read is logged, a missing folder or an empty invoice set
	 * ends the run early, and the finally block always closes the streams, the log and the
	 * listener's process.
	 */
	private void exportInvoices(CallbackObject pl, Date minDate, Date maxDate, ArrayList invoiceIDs)
		throws ServerArchipelException, IOException
	{
		try {
			if (pl != null) {
				proxyPL = new ProxyCallbackProgressListener(pl); 
			}
			else {
				proxyPL = null;
			}
			if (proxyPL!=null) {
				// Started before any message so errors during setup are reported inside the
				// process.
				proxyPL.startProcess();
			}
			// The log is opened before settings are read so that setting errors can be written to
			// it as well.
			if (createLog)
				logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));

			String dirPath="";
			try {
				dirPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRROTAFORM");
			}catch(Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrSystemSetting")+" EXPDIRROTAFORM");
				dirPath = null;
			}
			// A missing or blank folder stops the export, with no fallback unlike the file name;
			// the finally block still closes the log and ends the process.
			if (dirPath == null || "".equals(dirPath.trim())) {
				showErrorMessage(proxyPL, logProcessing, res.getString("msgNoDirectory"));
				return;
			}
			// Creates the export folder if needed before the file is opened in it.
			HelperTools.makeFolder(dirPath);
			
			printFileName = "EXPFILENAMEROTAFORM";
			try {
				printFileName = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPFILENAMEROTAFORM");
			}catch(Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrSystemSetting")+" EXPFILENAMEROTAFORM");
				printFileName = null;
			}
			// A blank file name is reported as an error, but the export goes on with the literal
			// base name.
			if (printFileName == null || printFileName.trim().equals("")) {
				showErrorMessage(proxyPL, logProcessing, res.getString("msgNoFileNameDefined"));
				printFileName = "EXPFILENAMEROTAFORM";
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
			// The stamp goes down to seconds, so a base name BASE gives BASEyyyyMMdd_HHmmss.txt
			// filled with the export time.
			printFileName += sdf.format(currentDate) + ".txt";

			// The log header is written before invoices are fetched, so even a run that finds
			// nothing leaves a header in the log.
			writeHeaderInfo(proxyPL, logProcessing, printFileName, currentDate, session.getSysUserProfile().getName(), minDate, maxDate, dirPath);
			
			ArrayList invoices = new ArrayList();
			// Envelopes only group consecutive invoices of one debtor, so the order of this list
			// decides which invoices share an envelope.
			invoices = pdInvoiceHeader.getInvoiceCollectionForRotaformExport(minDate, maxDate, invoiceIDs);
			
			// With nothing to export, no file is created at all.
			if (invoices == null || invoices.size() == 0) {
				showErrorMessage(proxyPL, logProcessing, res.getString("msgNoInvoicesFound"));
				return;
			}

			directory = new File(dirPath);
			File file = new File(directory, printFileName);
			// createNewFile leaves an existing file untouched; exists() is then true, so the
			// stream opens in append mode and records go after any content already there.
			file.createNewFile();
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			osw = new OutputStreamWriter(fos, asciiCharset);
			InvoiceHeader ih=null;
			
			boolean hasExportToDocuware = false;
			try {
				// Any error while checking the EXPORTDOCUWARE module counts as the module being
				// absent.
				hasExportToDocuware = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"EXPORTDOCUWARE");
			} catch(Exception ex) {
				hasExportToDocuware = false;
			}
			ExportToDocuware docuware = null;
			if (hasExportToDocuware) {
				docuware = Main.getBean(ExportToDocuware.class);
				// The ExportToDocuware bean is set up once per run and then asked per invoice to
				// create its index file.
				docuware.initialize(session.getCurrentBusinessUnit().getPlant(), createPdfFilesForDocuware);
			}
			
			String sbuff="";

			// Header
			sbuff = getRecord_A();
			// The A record opens the file and carries only the export date.
			osw.write(sbuff);

			if (proxyPL != null) {
				// One bar step per entry in the list; entries that match neither branch below
				// still advance the bar.
				proxyPL.setNoOfUnitsBar(invoices.size());
			}

			String type = "";
			int envelopeNr = 0;
			// Starts at -1 and is set back to -1 after each consolidated invoice, so the next
			// normal invoice opens a new envelope.
			long prevDebtorID = -1;
			totalInvoiceAmount = 0;
			// Only top-level pay-this amounts go in here; it is the total shown in the log footer,
			// while totalInvoiceAmount also takes in layout-1 children.
			double realTotalAmount = 0;
			// Sum of the amounts the export methods return for the current envelope; written to
			// its T record and reset when the envelope closes.
			double totalinvoiceAmountPerEnvelope = 0;
			double amt = 0;
			boolean updateForDocuware = false;
			
			// appendix lines list
			ArrayList ochList = null;
			ArrayList additionList = null;
			
			Iterator it = invoices.iterator();
			cou=0;
			while(it.hasNext()) {

				ih = (InvoiceHeader)it.next();

				// Each amount is rounded to two decimals before any sum, so totals agree with the
				// printed values.
				amt = ABSUtil.round(ih.getPayThisAmount(),2);
				realTotalAmount += amt;		// The real total invoice amount.
				totalInvoiceAmount += amt;
				checkSumAmount += amt;
				
				updateForDocuware = false;
				sbuff = "";
				// Parent ID -1 marks a normal invoice; an entry whose parent is another invoice
				// matches neither branch and is only removed and counted on the bar.
				if (ih.getParentInvoiceHeaderID() == -1) {	// Normal invoice

					// Consecutive normal invoices of one debtor share an envelope: for debtors 5,
					// 5, 7 the envelopes are 1, 1, 2, and a T record for envelope 1 is written
					// before envelope 2 opens.
					if (prevDebtorID != ih.getDebtor().getID()) {
						// Print totals of previous envelope, if it exists
						if (envelopeNr != 0) {
							sbuff = getRecord_T(envelopeNr, totalinvoiceAmountPerEnvelope);
							osw.write(sbuff);
							totalinvoiceAmountPerEnvelope = 0;
						}
						envelopeNr++;
						prevDebtorID = ih.getDebtor().getID();
					}
					type = "";
					
					// The returned amount is the sum of the S1 line amounts actually written, not
					// the invoice's pay-this amount, so the T total follows the exported lines.
					amt = exportNormalInvoice(osw, ih, envelopeNr);
					totalinvoiceAmountPerEnvelope += ABSUtil.round(amt,2);
					
					// Check if customer has an invoice appendix
					boolean hasAppendix = pdCustomerInvoiceAppendix.checkAppendixExistsForCustomer(ih.getCustomer().getID(), 19);
					if (hasAppendix) {
						// Check if there are any lines to export
						// A. Residue value definitive retirement
						additionList = pdInvoiceLine.getLinesRotaformExport_Additions(ih.getID());
						ochList = pdOutOfCirculationHistory.getLinesRotaformExport_ResidValue(ih.getID(), ih.getDebtor().getLanguage());
						if (ochList == null)
							ochList = new ArrayList();
						if (additionList == null)
							additionList = new ArrayList();	
						if (ochList.size() > 0 || additionList.size() > 0) {
							amt = exportAppendix(osw, ih, envelopeNr, additionList, ochList);
							totalinvoiceAmountPerEnvelope += ABSUtil.round(amt,2);
							type = "A";
						}
						// Cleared so the next invoice cannot reuse this invoice's appendix lines.
						ochList = null;
						additionList = null;
					}

					// The type column is blank for a plain invoice and A when an appendix was
					// written.
					writeInvoiceInfo(proxyPL, logProcessing, ih, envelopeNr, type);
					if (docuware!=null)
						updateForDocuware = docuware.createIndexFileForInvoicesTrans(null, ih.getID(), false);
					// Stamps the normal invoice ID with the export date; the ExportToDocuware flag
					// is true only when the module exists and the index file was created.
					pdInvoiceHeader.updateInvoicesForRotaFormAndDocuware(ih.getID(), -1, currentDate, updateForDocuware && hasExportToDocuware);
				}
				// A parent ID equal to the invoice's own ID marks a consolidated invoice, which
				// always gets an envelope of its own.
				if (ih.getParentInvoiceHeaderID() == ih.getID()) { // Consolidated invoice

					// Only one invoice here
					if (envelopeNr != 0) {
						sbuff = getRecord_T(envelopeNr, totalinvoiceAmountPerEnvelope);
						osw.write(sbuff);
						totalinvoiceAmountPerEnvelope = 0;
					}
					envelopeNr++;
					prevDebtorID = -1;	// next normal invoice to export must start a new envelope!
					
					// A null code becomes empty, so the type column shows just C and the invoice
					// goes to layout 3; code 2 shows C2.
					String layout= ih.getFormLayoutCode() != null ? ih.getFormLayoutCode().trim() : "";
					type = "C" + layout;
					writeInvoiceInfo(proxyPL, logProcessing, ih, envelopeNr, type);

					if (layout.equals("1"))
						amt = exportConsolidatedInvoice_Layout1(proxyPL, osw, logProcessing, ih, envelopeNr);
					else if (layout.equals("2"))
						amt = exportConsolidatedInvoice_Layout2(osw, ih, envelopeNr);
					else { // Possibilities are 1, 2 and 3, anything else is exported as layout 3
						// Setting the code to 3 makes the N4 records built in layout 3 carry
						// layout 3.
						ih.setFormLayoutCode("3");
						amt = exportConsolidatedInvoice_Layout3(proxyPL, osw, logProcessing, ih, envelopeNr);
					}
					totalinvoiceAmountPerEnvelope += ABSUtil.round(amt,2);
					if (docuware!=null)
						updateForDocuware = docuware.createIndexFileForConsInvoicesTrans(null, ih.getID(), false);
					pdInvoiceHeader.updateInvoicesForRotaFormAndDocuware(-1, ih.getID(), currentDate, updateForDocuware && hasExportToDocuware);
				}
				// Drops each processed header, so the fetched list is empty when the loop ends.
				it.remove();
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}

			}
			// Print totals of previous envelope
			if (envelopeNr != 0) {
				sbuff = getRecord_T(envelopeNr, totalinvoiceAmountPerEnvelope);
				osw.write(sbuff);
				totalinvoiceAmountPerEnvelope = 0;
			}

			// write file footer
			sbuff = getRecord_Z();
			osw.write(sbuff);

			// Closed here so the file is complete before the footer is logged; the finally block
			// closes again for runs that return or throw earlier.
			if (osw != null ) { osw.close(); }
			if (fos != null ) { fos.close(); }

			// The footer shows the logged row count, the top-level total and n3_invoiceamt as
			// checksum.
			writeFooterInfo(proxyPL,  logProcessing, cou, realTotalAmount, n3_invoiceamt);
	
		} finally {
			// make sure osw and fos have been closed
			try{
				if (osw!=null) osw.close();
				if (fos!=null) fos.close();
			}catch(Exception ex){}
			closeLogAndEndPL(proxyPL, logProcessing);
		}
	}

	/**
	 * Appendix of a normal invoice, whose N4 carries sequence number 0.
	 */
	private double exportAppendix(OutputStreamWriter osw, InvoiceHeader ih, int envelopeNr,	ArrayList additionList, ArrayList ochList) throws IOException, ServerArchipelException {
		return exportAppendix(osw, ih, envelopeNr, additionList, ochList, 0);
	}

	private double exportAppendix(OutputStreamWriter osw, InvoiceHeader ih, int envelopeNr, ArrayList additionList, ArrayList ochList, int subInvoiceSeqNr)
			throws IOException, ServerArchipelException {
		return exportAppendix(osw, ih, envelopeNr, additionList, ochList, subInvoiceSeqNr, false);
	}

	/**
	 * Writes appendix records for addition lines (S3) and out-of-circulation history (S4) under
	 * their own N1–N4 headers, which are written once before the first detail record, and returns
	 * the summed amount of the written lines.
	 */
	private double exportAppendix(OutputStreamWriter osw, InvoiceHeader ih, int envelopeNr, ArrayList additionList, ArrayList ochList, int subInvoiceSeqNr, boolean isConsLayout3)
			throws IOException, ServerArchipelException {
		boolean noData=false;
		
		// noData ends up true only when both lists are null or empty; if either holds entries the
		// method goes on.
		if (additionList == null || additionList.size() == 0)
			noData = true;
		else
			noData = false;
		if (noData && (ochList == null || ochList.size() == 0))
			noData = true;
		else
			noData = false;
		
		if (noData) // nothing to show
			return 0;
		
		double amt = 0;
		String sbuff="";
		// The appendix flag gives N4 record type 4, unless isConsLayout3 forces type 2.
		String nbuff = 	getRecord_N1(ih, envelopeNr)+ 
						getRecord_N2(ih, envelopeNr)+
						getRecord_N3(ih, envelopeNr)+
						getRecord_N4(ih, envelopeNr, subInvoiceSeqNr, true, isConsLayout3); // true means it is appendix
		// remove the number of records above, because we only do this when we find a line to export
		numberOfRecordsInFile -= 4;
		numberOfRecordsInEnvelope -= 4;

		double price = 0;
		double amount = 0;

		Iterator it = null;
		InvoiceLineAddition ila;
		
		// Residue definitive retirement
		if (additionList != null) {
			it = additionList.iterator();
			while (it.hasNext()) {
				ila = (InvoiceLineAddition)it.next();
				// Price rounded to 2 decimals times quantity rounded to whole units times distinct
				// weeks, rounded again: price 2.50, quantity 3 and 2 weeks give 15.00.
				amount = ABSUtil.round(ABSUtil.round(ila.getInvoiceLine().getPrice(), 2) * ABSUtil.round(ila.getQuantity(), 0)
						* ila.getNumberOfDistinctWeeks(), 2);
				// addition
				if (ila.getInvoiceLine().getInvoiceLineType().getType() != 18) {
					if (ila.isExtended()) {
						if (ila.getPlantSuppressPrinting() == 0) { // 0=suppress zero amount, 1=suppress zero amount and zero qty, other=do not suppress
							// Under rule 0 an addition of 0.00 is dropped even when it has a
							// quantity.
							if (amount != 0) {
								sbuff = getRecord_S3(ila, envelopeNr);
								// Headers go out before the first written S3 only, and the four
								// records subtracted above are counted back at the same time.
								if (!nbuff.equals("")) {
									osw.write(nbuff);
									numberOfRecordsInFile += 4;
									numberOfRecordsInEnvelope += 4;
									nbuff = "";
								}
								osw.write(sbuff);
								amt += amount;
							}
						} else if (ila.getPlantSuppressPrinting() == 1) {
							// Rule 1 keeps a line when its amount or rounded quantity is non-zero,
							// so only lines with both at zero are dropped.
							if (amount != 0 || ABSUtil.round(ila.getQuantity(), 0) != 0) {
								sbuff = getRecord_S3(ila, envelopeNr);
								if (!nbuff.equals("")) {
									osw.write(nbuff);
									numberOfRecordsInFile += 4;
									numberOfRecordsInEnvelope += 4;
									nbuff = "";
								}
								osw.write(sbuff);
								amt += amount;
							}
						} else {
							// Any other rule value writes the line whatever its amount and
							// quantity.
							sbuff = getRecord_S3(ila, envelopeNr);
							if (!nbuff.equals("")) {
								osw.write(nbuff);
								numberOfRecordsInFile += 4;
								numberOfRecordsInEnvelope += 4;
								nbuff = "";
							}
							osw.write(sbuff);
							amt += amount;
						}
					}
				}
			}
		}

		OutOfCirculationHistory och;
		// Remaining value
		if (ochList != null) {
			if (!nbuff.equals("")) { // write the header records cached up to now
				osw.write(nbuff);
				numberOfRecordsInFile += 4;
				numberOfRecordsInEnvelope += 4;
				nbuff = "";
			}

			it = ochList.iterator();
			while (it.hasNext()) {
				och = (OutOfCirculationHistory)it.next();
				// S4 texts use the debtor's language.
				sbuff = getRecord_S4(envelopeNr, och, ih.getDebtor().getLanguage());
			
				osw.write(sbuff);
				price = och.getAmount();
				// Quantity times price rounded to 2 decimals, the same product getRecord_S4
				// prints: 2 × 7.50 gives 15.00.
				amount = och.getQuantity() * ABSUtil.round(price, 2);
				amt += amount;
			}
			
			return amt;
		}

		return amt;
	}

	/**
	 * Consolidated layout 1: writes the consolidated N1–N4, an S2 summary per child, then each
	 * child as a normal invoice with its sequence number; returns the children's pay-this amounts
	 * plus their written line amounts.
	 */
	private double exportConsolidatedInvoice_Layout1(ProxyCallbackProgressListener proxyPL, OutputStreamWriter osw, FileWriter fw, InvoiceHeader ih, int envelopeNr)
			throws IOException, ServerArchipelException {
		
		double amt = 0;
		String sbuff="";
		InvoiceHeader cih;
		ArrayList childs =null;
		
		// Written at once, so these four records stay counted and no subtraction follows.
		sbuff = getRecord_N1(ih, envelopeNr)+ 
				getRecord_N2(ih, envelopeNr) +
				getRecord_N3(ih, envelopeNr) + 
				getRecord_N4(ih, envelopeNr, 0, false);
		osw.write(sbuff);

		// S2 lines
		childs = pdInvoiceHeader.getChildInvoicesRotaformExport(ih.getID());			
		if (childs == null)
			childs = new ArrayList();

		sbuff = "";
		Iterator itLines = childs.iterator();
		StringBuilder sbuffSB = new StringBuilder();
		while (itLines.hasNext()) {
			cih = (InvoiceHeader)itLines.next();
			sbuffSB.append(getRecord_S2(cih, envelopeNr));
			amt += ABSUtil.round(cih.getPayThisAmount(),2);
			// Children are added to the running total here because the main loop only sums the
			// consolidated header.
			totalInvoiceAmount += ABSUtil.round(cih.getPayThisAmount(),2);			
		}
		sbuff += sbuffSB.toString();
		
		osw.write(sbuff);

		String type = "";
		int cihIt = 1;
		
		// appendix lines list
		ArrayList ochList = null;
		ArrayList additionList = null;
		
		// Second pass over the same children; the first pass only wrote their S2 summaries.
		itLines = childs.iterator();
		while (itLines.hasNext()) {
			cih = (InvoiceHeader)itLines.next();

			// cihIt numbers the children from 1; as each child is record type 3, its N4 shows this
			// as its sequence number.
			amt += exportNormalInvoice(osw, cih, envelopeNr, cihIt);
			checkSumAmount += ABSUtil.round(cih.getPayThisAmount(),2);
			
			// Check if customer has an invoice appendix
			boolean hasAppendix = pdCustomerInvoiceAppendix.checkAppendixExistsForCustomer(cih.getCustomer().getID(), 19);
			if (hasAppendix) {
				// Check if there are any lines to export
				// A. Residue value definitive retirement
				additionList = pdInvoiceLine.getLinesRotaformExport_Additions(ih.getID());
				ochList = pdOutOfCirculationHistory.getLinesRotaformExport_ResidValue(ih.getID(), ih.getDebtor().getLanguage());
				if (ochList == null)
					ochList = new ArrayList();
				if (additionList == null)
					additionList = new ArrayList();	
				if (ochList.size() > 0 || additionList.size() > 0) {
					amt += exportAppendix(osw, ih, envelopeNr, additionList, ochList, cihIt);
					type = "A";
				}
				ochList = null;
				additionList = null;
			}

			// Each child gets its own log row, with a blank amount column because it has a parent.
			writeInvoiceInfo(proxyPL, fw, cih, envelopeNr, type);
			cihIt++;
			
			itLines.remove();
		}
		
		childs.clear();
		return amt;
	}

	/**
	 * Consolidated layout 2: writes the consolidated invoice's own lines as S1 records under one
	 * set of N1–N4 headers and returns the sum of the written line amounts.
	 */
	private double exportConsolidatedInvoice_Layout2(OutputStreamWriter osw, InvoiceHeader ih, int envelopeNr)	throws IOException, ServerArchipelException {
		double amt = 0;
		InvoiceLine il = null;
		String sbuff="";
		ArrayList invoiceLines = null;
		String nbuff = 	getRecord_N1(ih, envelopeNr)+ 
						getRecord_N2(ih, envelopeNr)+
						getRecord_N3(ih, envelopeNr)+
						getRecord_N4(ih, envelopeNr, 0, false);
		// Headers are built and counted, then uncounted; they count again only when at least one
		// S1 is written.
		numberOfRecordsInFile -= 4;
		numberOfRecordsInEnvelope -= 4;

		invoiceLines = pdInvoiceLine.getLinesRotaformExport_ConsInvoice(ih.getID(), ih.getDebtor().getLanguage());
		if (invoiceLines == null) {
			invoiceLines = new ArrayList();
		}

		sbuff = "";
		StringBuilder sbuffSB = new StringBuilder();
		Iterator itLines = invoiceLines.iterator();
		while (itLines.hasNext()) {
			il = (InvoiceLine)itLines.next();
			
			double amount = ABSUtil.round(il.getAmount(),2);
			
			// Addition
			if (il.getInvoiceLineType().getType() != 18) {
				if (il.isExtend()) {
					if (il.getService() == 0) { // 0=suppress zero amount, 1=suppress zero amount and zero qty, other=do not suppress
						if (amount != 0) {
							sbuffSB.append(getRecord_S1(il, envelopeNr, ih.getDebtor().getLanguage()));
							amt += ABSUtil.round(il.getAmount(),2);	// the total extended amount
						}
					} else if (il.getService() == 1) {
						if (amount != 0 || ABSUtil.round(il.getBilledQty(), 0) != 0) {
							sbuffSB.append(getRecord_S1(il, envelopeNr, ih.getDebtor().getLanguage()));
							amt += ABSUtil.round(il.getAmount(),2); // the total extended amount
						}
					} else {
						sbuffSB.append(getRecord_S1(il, envelopeNr, ih.getDebtor().getLanguage()));
						amt += ABSUtil.round(il.getAmount(),2); // the total extended amount
					}
				}
			}
			itLines.remove();
		}
		sbuff += sbuffSB.toString();

		// A consolidated invoice without exportable lines leaves only the caller's T record in its
		// envelope.
		if (!sbuff.equals("")) {
			osw.write(nbuff);
			numberOfRecordsInFile += 4;
			numberOfRecordsInEnvelope += 4;
		}
		osw.write(sbuff);
		invoiceLines.clear();
		return amt;		
	}

	/**
	 * Consolidated layout 3: per child, writes the consolidated N1, the child's N2, an N3 with
	 * child data but consolidated date, terms and amounts, and a type-2 N4 with the child's
	 * sequence number, then its S1 lines and any appendix; returns all written line amounts.
	 */
	private double exportConsolidatedInvoice_Layout3(ProxyCallbackProgressListener proxyPL, OutputStreamWriter osw, FileWriter fw, InvoiceHeader ih, int envelopeNr)
			throws IOException, ServerArchipelException {
		double amt = 0;
		InvoiceLine il = null;
		String sbuff="";
		String sbuffH="";
		ArrayList invoiceLines = null;
		
		// N1 is built once from the consolidated header and reused for every child, so it is
		// counted only here.
		sbuffH = getRecord_N1(ih, envelopeNr);
		
		InvoiceHeader cih;
		ArrayList childs = new ArrayList();
		childs = pdInvoiceHeader.getChildInvoicesRotaformExport(ih.getID());
		if (childs == null)
			childs = new ArrayList();

		// appendix lines list
		ArrayList ochList = null;
		ArrayList additionList = null;
		
		String type = "";
		int cihIt = 1;
		Iterator it = childs.iterator();
		while (it.hasNext()) {
			cih = (InvoiceHeader)it.next(); // cih 1.. n (all children!)

			String nbuff = 	sbuffH +
							getRecord_N2(cih, envelopeNr)+
							getRecord_N3(cih, envelopeNr, ih)+
							getRecord_N4(ih, envelopeNr, cihIt, false, true); // Children in consolidated invoice
			// Per child N2, N3 and N4 add 3 and the line below takes 4, a net of -1; the first
			// child is balanced by the N1 counted above, later ones by this +1, and writing the
			// headers adds 4 again.
			if (cihIt > 1) {
				// The N1 record is reused and counted only once, so we cater for that here
				numberOfRecordsInFile += 1;
				numberOfRecordsInEnvelope += 1;
			}
			numberOfRecordsInFile -= 4;
			numberOfRecordsInEnvelope -= 4;
	
			// Lines are fetched per child but in the consolidated debtor's language.
			invoiceLines = pdInvoiceLine.getLinesRotaformExport_ConsInvoiceLayout3(cih.getID(), ih.getDebtor().getLanguage());
			if (invoiceLines == null) {
				invoiceLines = new ArrayList();
			}
	
			sbuff = "";
			StringBuilder sbuffSB = new StringBuilder();
			Iterator itLines = invoiceLines.iterator();
			while (itLines.hasNext()) {
				il = (InvoiceLine)itLines.next();
				
				double amount = ABSUtil.round(il.getAmount(),2);

				// Addition
				if (il.getInvoiceLineType().getType() != 18) {
					if (il.isExtend()) {
						if (il.getService() == 0) { // 0=suppress zero amount, 1=suppress zero amount and zero qty, other=do not suppress
							if (amount != 0) {
								sbuffSB.append(getRecord_S1(il, envelopeNr, ih.getDebtor().getLanguage()));
								amt += ABSUtil.round(il.getAmount(),2);	// the total extended amount
							}
						} else if (il.getService() == 1) {
							if (amount != 0 || ABSUtil.round(il.getBilledQty(), 0) != 0) {
								sbuffSB.append(getRecord_S1(il, envelopeNr, ih.getDebtor().getLanguage()));
								amt += ABSUtil.round(il.getAmount(),2); // the total extended amount
							}
						} else {
							sbuffSB.append(getRecord_S1(il, envelopeNr, ih.getDebtor().getLanguage()));
							amt += ABSUtil.round(il.getAmount(),2); // the total extended amount
						}
					}
				}
				itLines.remove();
			}
			sbuff += sbuffSB.toString();
			// Headers go out only for a child with at least one exportable line; a child without
			// lines still gets a log row below.
			if (!sbuff.equals("")) {
				osw.write(nbuff);
				numberOfRecordsInFile += 4;
				numberOfRecordsInEnvelope += 4;
			}
			osw.write(sbuff);
			invoiceLines.clear();

			// Reset per child, so the A marker only shows for a child that had an appendix.
			type = "";
			
			// Check if customer has an invoice appendix
			boolean hasAppendix = pdCustomerInvoiceAppendix.checkAppendixExistsForCustomer(cih.getCustomer().getID(), 19);
			if (hasAppendix) {
				// Check if there are any lines to export
				// A. Residue value definitive retirement
				additionList = pdInvoiceLine.getLinesRotaformExport_Additions(ih.getID());
				ochList = pdOutOfCirculationHistory.getLinesRotaformExport_ResidValue(ih.getID(), ih.getDebtor().getLanguage());
				if (ochList == null)
					ochList = new ArrayList();
				if (additionList == null)
					additionList = new ArrayList();	
				if (ochList.size() > 0 || additionList.size() > 0) {
					// Appendix data is looked up by the consolidated invoice's ID; the true flag
					// gives its N4 type 2 and the child's sequence number.
					amt += exportAppendix(osw, ih, envelopeNr,  additionList, ochList, cihIt, true);
					type = "A";
				}
				ochList = null;
				additionList = null;
			}
	
			writeInvoiceInfo(proxyPL, fw, cih, envelopeNr, type);
			cihIt++;
			it.remove();
			
		}
		return amt;
	}

	private double exportNormalInvoice(OutputStreamWriter osw, InvoiceHeader ih, int envelopeNr) throws IOException, ServerArchipelException {
		return exportNormalInvoice(osw, ih, envelopeNr, 0);
	}
	
	/**
	 * Writes one invoice's S1 lines under its N1–N4 headers and returns the sum of the written
	 * line amounts; with no exportable lines nothing is written. subInvoiceSeqNr reaches N4 only
	 * when the invoice is a child of a consolidated invoice.
	 */
	private double exportNormalInvoice(OutputStreamWriter osw, InvoiceHeader ih, int envelopeNr, int subInvoiceSeqNr) throws IOException, ServerArchipelException {
		double amt = 0;
		InvoiceLine il = null;
		String sbuff="";
		ArrayList invoiceLines = null;
		String nbuff = 	getRecord_N1(ih, envelopeNr)+ 
						getRecord_N2(ih, envelopeNr)+
						getRecord_N3(ih, envelopeNr)+
						getRecord_N4(ih, envelopeNr, subInvoiceSeqNr, false);
		numberOfRecordsInFile -= 4;
		numberOfRecordsInEnvelope -= 4;

		invoiceLines = pdInvoiceLine.getLinesRotaformExport_NormalInvoice(ih.getID(), ih.getDebtor().getLanguage());
		if (invoiceLines == null) {
			invoiceLines = new ArrayList();
		}

		sbuff = "";
		Iterator itLines = invoiceLines.iterator();
		StringBuilder sbuffSB = new StringBuilder();
		while (itLines.hasNext()) {
			il = (InvoiceLine)itLines.next();
			il.setInvoiceHeader(ih); // We have got the object here already, so set it, we save PD search

			double amount = ABSUtil.round(il.getAmount(),2);
			// Addition
			if (il.getInvoiceLineType().getType() != 18) {
				if (il.isExtend()) {
					if (il.getService() == 0) { // 0=suppress zero amount, 1=suppress zero amount and zero qty, other=do not suppress
						if (amount != 0) {
							sbuffSB.append(getRecord_S1(il, envelopeNr, ih.getDebtor().getLanguage()));
							amt += ABSUtil.round(il.getAmount(),2);	// the total extended amount
						}
					} else if (il.getService() == 1) {
						if (amount != 0 || ABSUtil.round(il.getBilledQty(), 0) != 0) {
							sbuffSB.append(getRecord_S1(il, envelopeNr, ih.getDebtor().getLanguage()));
							amt += ABSUtil.round(il.getAmount(),2); // the total extended amount
						}
					} else {
						sbuffSB.append(getRecord_S1(il, envelopeNr, ih.getDebtor().getLanguage()));
						amt += ABSUtil.round(il.getAmount(),2); // the total extended amount
					}
				}
			}
			itLines.remove();
		}
		sbuff += sbuffSB.toString();
		// Headers go first only when there is at least one S1, which also restores the four
		// records uncounted above.
		if (!sbuff.equals("")) {
			osw.write(nbuff);
			numberOfRecordsInFile += 4;
			numberOfRecordsInEnvelope += 4;
		}
		osw.write(sbuff);
		invoiceLines.clear();
		return amt;		
	}

	/**
	 * Writes the run's intro to listener and log: export date, user, the date range when both
	 * dates are set, target path, a blank line and the two-line column heading with its dash rule.
	 */
	private void writeHeaderInfo(ProxyCallbackProgressListener proxyPL,  FileWriter fw, String printFileName, Date currentDate, String userName, Date minDate,
			Date maxDate, String dirPath) {
		if (proxyPL == null && fw == null) {
			return;
		}
		String hlp="";
		hlp = res.getString("exportDate")+ " "+dateFormat.format(currentDate);
		showMessage(proxyPL, fw, hlp);
		hlp = res.getString("user")+ " "+userName;
		showMessage(proxyPL, fw,hlp);
		if (minDate != null && maxDate != null) {
			hlp = res.getString("from")+" "+dateFormat.format(minDate)+" "+res.getString("to")+" "+dateFormat.format(maxDate);
			showMessage(proxyPL, fw, hlp);				
		}
		hlp = res.getString("filename")+" "+dirPath+File.separator+printFileName;
		showMessage(proxyPL, fw, hlp);				
		hlp = " ";
		showMessage(proxyPL, fw, hlp);				
		
		// Number and amount headings are right-aligned to match writeInvoiceInfo; the date column
		// has no heading on this first line.
		hlp = formatString(res.getString("plant1"), COL1) + SPACE +formatString(res.getString("bu1"), COL2)+SPACE+formatString(res.getString("invNr1"), COL3)+ SPACE +
			formatString("", COL4) + SPACE +
			formatString(res.getString("billto1"), COL5, true) + SPACE+ formatString(res.getString("delto1"), COL6, true) +SPACE+formatString(res.getString("invAmt1"), COL7, true) +SPACE+
			formatString(res.getString("Env1"), COL8, true) +SPACE+formatString(res.getString("type"), COL9);
		showMessage(proxyPL, fw, hlp);				
		hlp = formatString(res.getString("plant2"), COL1) + SPACE +formatString(res.getString("bu2"), COL2)+SPACE+formatString(res.getString("invNr2"), COL3)+ SPACE +
			formatString(res.getString("date"),COL4) + SPACE +
			formatString(res.getString("billto2"), COL5, true) + SPACE+ formatString(res.getString("delto2"), COL6, true) +SPACE+formatString(res.getString("invAmt2"), COL7, true) +SPACE+
			formatString(res.getString("Env2"), COL8, true) +SPACE+formatString("", COL9);
		showMessage(proxyPL, fw, hlp);				
		// each dash column also covers the separating space
        hlp = 	formatString("", COL1 + 1, DASH) + formatString("", COL2 + 1, DASH)+
				formatString("", COL3 + 1, DASH)+formatString("", COL4 + 1, DASH)+
				formatString("", COL5 + 1, DASH)+ formatString("", COL6 + 1, DASH) +
				formatString("", COL7 + 1, DASH) + formatString("", COL8 + 1, DASH) +
				formatString("", COL9, DASH); 
        showMessage(proxyPL, fw, hlp);				
	}

	/**
	 * Writes one log row per exported invoice or child and counts it in cou; it returns before
	 * counting when neither output exists.
	 */
	private void writeInvoiceInfo(ProxyCallbackProgressListener proxyPL, FileWriter fw, InvoiceHeader ih, int envelopeNr, String type) {
		if (proxyPL == null && fw == null) {
			return;
		}
		String hlp="";
		
		hlp = formatString(ih.getInvoiceBusinessUnit().getPlant().getCode(), COL1) + SPACE +
			formatString(ih.getInvoiceBusinessUnit().getCode(), COL2)+SPACE+
			formatString(nf0.format(ih.getInvoiceNumber()), COL3)+SPACE+
			formatString(dateFormat.format(ih.getInvoiceDate()), COL4) + SPACE +
			formatString(nf0.format(ih.getDebtor().getNumber()), COL5, true) + SPACE+
			formatString(nf0.format(ih.getCustomer().getNumber()), COL6, true) +SPACE+
			(ih.getParentInvoiceHeaderID() != -1
				&& ih.getParentInvoiceHeaderID() != ih.getID()
				? formatString(" ",COL7)
			     : formatString(numberFormatAmount.format(ABSUtil.round(ih.getPayThisAmount(),2)),COL7, true)) +" "+
			formatString(nf0.format(envelopeNr), COL8, true) +SPACE+formatString(type, COL9);
			
		showMessage(proxyPL, fw, hlp);				
		cou++;
	}
	
	/**
	 * Closes the log with a dash rule and the summary figures; the record count read here is final
	 * because the Z record has already been built.
	 */
	private void writeFooterInfo(ProxyCallbackProgressListener proxyPL, FileWriter fw, long numberOfExportedInvoices, double totalInvoiceAmount, double checkSumAmount) {
		if (proxyPL == null && fw == null) {
			return;
		}
		String hlp="";
		hlp =   formatString("", COL1 + 1, DASH) + formatString("", COL2 + 1, DASH)+
				formatString("", COL3 + 1, DASH)+formatString("", COL4 + 1, DASH)+
				formatString("", COL5 + 1, DASH)+ formatString("", COL6 + 1, DASH) +
				formatString("", COL7 + 1, DASH) + formatString("", COL8 + 1, DASH) +
				formatString("", COL9, DASH); 
        showMessage(proxyPL, fw, hlp);				

		hlp = res.getString("nrOfinvoices")+" "+nf0.format(numberOfExportedInvoices);
		showMessage(proxyPL, fw, hlp);				
		hlp = res.getString("totInvAmt")+" "+numberFormatAmount.format(totalInvoiceAmount);
		showMessage(proxyPL, fw, hlp);				
		hlp = res.getString("checksumAmt")+" "+numberFormatAmount.format(checkSumAmount);
		showMessage(proxyPL, fw, hlp);				
		hlp = res.getString("totNrOfRecords")+" "+nf0.format(numberOfRecordsInFile);
		showMessage(proxyPL, fw, hlp);				
	}
	
	/**
	 * The A record is tag A1, the export date as yyyyMMdd and 464 spaces, 474 characters before
	 * CRLF like every record in this file.
	 */
	private String getRecord_A() {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1;
		String sbuf="A1";
		sbuf += dateFormat2.format(currentDate); // AAAAMMDD
		sbuf += formatString(" ",464);
		sbuf += CRLF;
		return sbuf;
	}
	
	/**
	 * N1 record: zero-padded envelope and invoice number, debtor name, contact person and
	 * invoicing address; a house number of 0 or less is written as five spaces instead of 00000.
	 */
	private String getRecord_N1(InvoiceHeader ih, int envelopeNr) {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1;
		String sbuf="N1";
		sbuf += formatString(nf0.format(envelopeNr), 6, true, '0');
		sbuf += formatString(nf0.format(ih.getInvoiceNumber()), 12, true, '0');
		sbuf += formatString(ih.getDebtor().getName(), 80);
		sbuf += formatString(ih.getContactPerson().getName(), 40);
		sbuf += formatString(ih.getAddress().getStreet(), 30);
		sbuf += ih.getHouseNumber() > 0 ? formatString(nf0.format(ih.getHouseNumber()), 5, true, '0') : formatString("", 5, true, ' ');
		sbuf += formatString(ih.getHouseNumberExt(), 6);
		sbuf += formatString(ih.getAddress().getZipCode(), 15);
		sbuf += formatString(ih.getAddress().getCity(), 30);
		sbuf += formatString(" ",248);
		sbuf += CRLF;
		return sbuf;
	}	

	/**
	 * N2 record: customer name and visit address; the contact person is filled only when debtor
	 * and customer have the same ID, else 40 spaces.
	 */
	private String getRecord_N2(InvoiceHeader ih, int envelopeNr) {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1;
		String sbuf="N2";
		sbuf += formatString(nf0.format(envelopeNr), 6, true, '0');
		sbuf += formatString(ih.getCustomer().getName(), 80);
		if (ih.getDebtor().getID() == ih.getCustomer().getID())
			sbuf += formatString(ih.getContactPerson().getName(), 40);
		else
			sbuf += formatString(" ", 40);
		sbuf += formatString(ih.getCustomer().getVisitAddress().getStreet(),30);
		sbuf += formatString(" ",5);
		sbuf += formatString(" ",5);
		sbuf += formatString(ih.getCustomer().getVisitAddress().getZipCode(),15);
		sbuf += formatString(ih.getCustomer().getVisitAddress().getCity(),30);
		sbuf += formatString(" ",261);
		sbuf += CRLF;
		return sbuf;
	}	

	private String getRecord_N3(InvoiceHeader ih, int envelopeNr) {
		return getRecord_N3(ih, envelopeNr, null);
	}

	/**
	 * N3 record with order number, collection responsible, VAT number, payment terms, debtor
	 * number and amounts; when consInvoice is given, date, terms and amounts come from it and the
	 * rest from ih.
	 */
	private String getRecord_N3(InvoiceHeader ih, int envelopeNr, InvoiceHeader consInvoice) {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1;
		String sbuf="N3";
		sbuf += formatString(nf0.format(envelopeNr), 6, true, '0');
		sbuf += formatString(ih.getPurchaseOrder(), 30);
		sbuf += formatString(ih.getDebtor().getCustomerBillingInfo().getCollectionResponsible().getName(), 40);
		sbuf += formatString(ih.getDeltoCustVATNumber(), 15, true, '0');
		if (consInvoice != null) // We have a consolidated invoice here...
			sbuf += formatString(removeCrLF(getPaymentTermsDescription(consInvoice)), 40);
		else
			sbuf += formatString(removeCrLF(getPaymentTermsDescription(ih)), 40);
		sbuf += formatString(nf0.format(ih.getDebtor().getNumber()), 12, true, '0');
		// Check if it is a consolidated invoice (or not)
		if (consInvoice != null) { // We have a consolidated invoice here...
			sbuf += dateFormat2.format(consInvoice.getInvoiceDate());
			sbuf += formatString(numberFormatAmount.format(ABSUtil.round(consInvoice.getTotalAmountExclVAT(),2)),9,true, '0');
			// VAT is pay-this minus amount excluding VAT, each rounded first: 121.00 minus 100.00
			// gives 21.00, written as 000021.00 with a point as separator.
			sbuf += formatString(numberFormatAmount.format(ABSUtil.round(consInvoice.getPayThisAmount(),2)-ABSUtil.round(consInvoice.getTotalAmountExclVAT(),2)),9,true, '0');
			sbuf += formatString(numberFormatAmount.format(ABSUtil.round(consInvoice.getPayThisAmount(),2)),9,true, '0');
			// Each N3 built adds its rounded pay-this amount to the Z record total.
			n3_invoiceamt += ABSUtil.round(consInvoice.getPayThisAmount(),2);
		} else {
			sbuf += dateFormat2.format(ih.getInvoiceDate());
			sbuf += formatString(numberFormatAmount.format(ABSUtil.round(ih.getTotalAmountExclVAT(),2)),9,true, '0');
			sbuf += formatString(numberFormatAmount.format(ABSUtil.round(ih.getPayThisAmount(),2)-ABSUtil.round(ih.getTotalAmountExclVAT(),2)),9,true, '0');
			sbuf += formatString(numberFormatAmount.format(ABSUtil.round(ih.getPayThisAmount(),2)),9,true, '0');
			n3_invoiceamt += ABSUtil.round(ih.getPayThisAmount(),2);
		}
		// Comments are flattened to one line so they cannot break the single-line record layout.
		sbuf += formatString(removeCrLF(ih.getInvoiceComments()),294);
		sbuf += CRLF;
		return sbuf;
	}	

	/**
	 * For BNL and terms type 1 or 6, returns a fixed Dutch text with the net days right-aligned in
	 * two places: 30 days gives exactly 40 characters, 7 days a space before the 7. Otherwise the
	 * invoice's own description is used.
	 */
	private String getPaymentTermsDescription(InvoiceHeader ih) {
		String ret = ih.getPaymentTermsDescription();
		if (isBNL) {
			int days = ih.getNetPaymentDays();
			switch (ih.getPaymentTermsType()) {
				case 1:
					return "Betaling binnen "+formatString(String.valueOf(days), 2, true, ' ')+" "+"dagen na factuurdatum";
				case 6:
					return "Autom. incasso "+formatString(String.valueOf(days), 2, true, ' ')+" "+"dagen na factuurdatum";
			}
		}
		return ret;
	}

	private String getRecord_N4(InvoiceHeader ih, int envelopeNr, int subInvoiceSeqNr, boolean fromInvoiceAppendix) {
		return getRecord_N4(ih, envelopeNr, subInvoiceSeqNr, fromInvoiceAppendix, false);
	}
	
	/**
	 * N4 record with layout code, record type, sequence number and the plant's name, address,
	 * phone and fax. Type is 4 for an appendix, else 1, 2 or 3; isConsLayout3 forces 2 and prints
	 * the sequence number, otherwise only type 3 prints it and the rest print 000.
	 */
	private String getRecord_N4(InvoiceHeader ih, int envelopeNr, int subInvoiceSeqNr, boolean fromInvoiceAppendix, boolean isConsLayout3) {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1;
		String sbuf="N4";
		sbuf += formatString(nf0.format(envelopeNr), 6, true, '0');
		sbuf += formatString(ih.getFormLayoutCode(), 6);
		int type = 4;
		if (!fromInvoiceAppendix) {
			if (ih.getParentInvoiceHeaderID() == -1){ // Normal invoice
				type = 1;
			}
			if (ih.getParentInvoiceHeaderID() == ih.getID()) {
				type = 2; // Consolidated
			}
			if (ih.getParentInvoiceHeaderID() != ih.getID()
					&& ih.getParentInvoiceHeaderID() != -1) { // Child of consolidated invoice
				type = 3;
			}
		}
		if (isConsLayout3) {
			type = 2;
			sbuf += formatString(nf0.format(type), 1, true, '0');
			sbuf += formatString(nf0.format(subInvoiceSeqNr), 3, true, '0'); // Seq nr for layout 3 consolidated invoices
		} else {
			sbuf += formatString(nf0.format(type), 1, true, '0');
			sbuf += formatString(nf0.format(type==3?subInvoiceSeqNr:0), 3, true, '0');
		}
		sbuf += formatString(ih.getInvoiceBusinessUnit().getPlant().getName(), 60);
		sbuf += formatString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getStreet(),30);
		sbuf += formatString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getZipCode(),15);
		sbuf += formatString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getCity(),30);
		sbuf += formatString(ih.getInvoiceBusinessUnit().getPlant().getPhoneNo(),15);
		sbuf += formatString(ih.getInvoiceBusinessUnit().getPlant().getFaxNo(),15);
		sbuf += formatString(" ", 291);
		sbuf += CRLF;
		return sbuf;
	}
	
	/**
	 * An invoice counts as billed in advance when it has a next-period start date.
	 */
	private boolean isInvoiceInAdvance(InvoiceHeader ih) {
		if (ih.getNextPeriodStartDate() != null)
			return true;
		else
			return false;
	}
	
    /**
     * A line is in advance only when its header is and it has type 1 and subtype 7; the line's
     * header must be set, which exportNormalInvoice does.
     */
    private boolean isLineInAdvance(InvoiceLine il) {
		if (isInvoiceInAdvance(il.getInvoiceHeader())
				&& il.getInvoiceLineType().getType() == 1
				&& il.getInvoiceLineSubType() == 7)
			return true;
		else
			return false;
	}

	/**
	 * S1 record for one invoice line: line number, type and subtype, a label, code, description,
	 * weeks, quantity, price, discount, amount and price factor.
	 */
	private String getRecord_S1(InvoiceLine il, int envelopeNr, Language language) {
		numberOfRecordsInFile ++;
		numberOfRecordsInEnvelope += 1;

		String sbuf="S1";
		sbuf += formatString(nf0.format(envelopeNr), 6, true, '0');
		sbuf += formatString(nf0.format(il.getLineNumber()), 3, true, '0');
		sbuf += formatString(nf0.format(il.getInvoiceLineType().getType()), 2, true, '0');
		sbuf += formatString(nf0.format(il.getInvoiceLineSubType()), 2, true, '0');
		
		String hlp="";
        // Fixed Dutch labels replace the localized type text for type 1 subtype 8 and for every
        // type 10 line.
        if (il.getInvoiceLineType().getType()==1 && il.getInvoiceLineSubType()==8) {
        	hlp = "Naberekeningen";
        } else if (il.getInvoiceLineType().getType()==10 && il.getInvoiceLineSubType()==26) {
        	hlp = "Omzetting";
        } else if (il.getInvoiceLineType().getType()==10 && il.getInvoiceLineSubType()==27) {
        	hlp = "Vervang";
        } else if (il.getInvoiceLineType().getType()==10 && il.getInvoiceLineSubType()==28) {
        	hlp = "Inhouding";
        } else if (il.getInvoiceLineType().getType()==10) {
        	hlp = "Restwaarde";
        } else {
			hlp = il.getInvoiceLineType().getDescription(language).getDescription();
        }
		sbuf += formatString(hlp, 40);
		
		hlp="";
		// Types 10, 12 and 16 leave the code field blank.
		if (il.getInvoiceLineType().getType()!=10
				&& il.getInvoiceLineType().getType()!=12
				&& il.getInvoiceLineType().getType()!=16 ) {
			hlp = il.getCode();
		} else {
			hlp = "";
		}
		sbuf += formatString(hlp, 12);
			
		sbuf += formatString(il.getDescription(), 40);

		int startWeek = 0;
		int endWeek = 0;
		int noOfWeeks = 0;
		boolean isLineInAdvance = isLineInAdvance(il);
		double billedQty = ABSUtil.round(il.getBilledQty(),0);
		double price = ABSUtil.round(il.getPrice(),2);
		
		// Types 24 and 25 carry no weeks, so all three week fields print 00.
		if (il.getInvoiceLineType().getType()!=24
				&& il.getInvoiceLineType().getType()!=25) {
			if (isLineInAdvance) {
				// start and end week belong to advance period
				startWeek = il.getInvoiceHeader().getNextPeriodStartWeek();
				endWeek = il.getInvoiceHeader().getNextPeriodEndWeek();
				noOfWeeks = il.getInvoiceHeader().getNextPeriodNoWeeks();
			} else {
				// start and end week belong to normal invoice period
				startWeek = il.getInvoiceHeader().getStartWeek();
				endWeek = il.getInvoiceHeader().getEndWeek();
			}
		}
		// noOfWeeks is only filled for lines billed in advance; other lines print 00 there.
		sbuf += formatString(nf0.format(startWeek), 2, true, '0');
		sbuf += formatString(nf0.format(endWeek), 2, true, '0');
		sbuf += formatString(nf0.format(noOfWeeks), 2, true, '0');

		// quantity per week for lines billed in advance
		if (il.getInvoiceLineType().getType()!=24
				&& il.getInvoiceLineType().getType()!=25
				&& isLineInAdvance
				&& noOfWeeks != 0) {
			// Advance lines show quantity per week: 10 billed over 4 weeks gives 2.5, printed as 2
			// by half-even rounding; the zero check avoids dividing by 0.
			billedQty = billedQty / noOfWeeks;
		}
		sbuf += formatString(nf0.format(billedQty), 6, true, '0');

		// residual value lines are exported without price
		if (il.getInvoiceLineType().getType()==10)
			price = 0;
		
		sbuf += formatString(numberFormatAmount.format(price),9,true, '0');
		// The discount gets five places, so 5 becomes 05.00 with a point as separator.
		sbuf += formatString(numberFormatAmount.format(il.getDiscountPercentage()),5,true, '0');
		double amount = ABSUtil.round(il.getAmount(),2);
		sbuf += formatString(numberFormatAmount.format(amount),9,true, '0');
		
		if (il instanceof InvoiceLineProduct) {
			// -999 marks an unset price factor and gives four spaces; lines that are not products
			// get spaces too.
			if(((InvoiceLineProduct)il).getPriceFactor() != -999) {
				int pf = ((InvoiceLineProduct)il).getPriceFactor();
				sbuf += formatString(nf0.format(pf), 4, true, '0');
			}
			else {
				sbuf += formatString(" ", 4);
			}
		}
		else {
			sbuf += formatString(" ", 4);
		}
		
		sbuf += formatString(" ", 328);
		sbuf += CRLF;
		return sbuf;
	}
	
	/**
	 * S2 record summarizing one layout-1 child: invoice number, customer number and name, and
	 * rounded pay-this amount.
	 */
	private String getRecord_S2(InvoiceHeader childInvoice, int envelopeNr) {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1;
		String sbuf="S2";
		sbuf += formatString(nf0.format(envelopeNr), 6, true, '0');
		sbuf += formatString(nf0.format(childInvoice.getInvoiceNumber()), 12, true, '0');
		sbuf += formatString(nf0.format(childInvoice.getCustomer().getNumber()), 12, true, '0');
		sbuf += formatString(childInvoice.getCustomer().getName(), 80);
		sbuf += formatString(numberFormatAmount.format(ABSUtil.round(childInvoice.getPayThisAmount(),2)),9,true, '0');
		sbuf += formatString(" ",353);
		sbuf += CRLF;
		return sbuf;
	}	

	/**
	 * S3 record for one addition: line number, wearer name, product code and text, week, distinct
	 * weeks, quantity, price and an amount computed as in exportAppendix.
	 */
	private String getRecord_S3(InvoiceLineAddition ila, int envelopeNr) {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1;
		String sbuf="S3";
		sbuf += formatString(nf0.format(envelopeNr), 6, true, '0');
		sbuf += formatString(nf0.format(ila.getInvoiceLine().getLineNumber()), 3, true, '0');
		sbuf += formatString(ila.getWearerEmployment().getWearer().getFullName(), 40);
		sbuf += formatString(ila.getInvoiceLine().getCode(), 12);
		sbuf += formatString(ila.getInvoiceLine().getDescription(),40);
	    sbuf += formatString(nf0.format(ila.getWeek()), 2, true, '0');
	    sbuf += formatString(nf0.format(ila.getNumberOfDistinctWeeks()), 2, true, '0');
		sbuf += formatString(nf0.format(ABSUtil.round(ila.getQuantity(),0)), 6, true, '0');
		sbuf += formatString(numberFormatAmount.format(ABSUtil.round(ila.getInvoiceLine().getPrice(),2)),9,true, '0');
		double amt = ABSUtil.round(ABSUtil.round(ila.getInvoiceLine().getPrice(),2) * ABSUtil.round(ila.getQuantity(),0) * ila.getNumberOfDistinctWeeks(),2);		
		sbuf += formatString(numberFormatAmount.format(amt),9,true, '0');
		sbuf += formatString(" ",343);
		sbuf += CRLF;
		return sbuf;
	}
	
	/**
	 * S4 record for an out-of-circulation entry; its line-number field is always 000 and its texts
	 * use the given language.
	 */
	private String getRecord_S4(int envelopeNr, OutOfCirculationHistory och, Language language) {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1;
		String sbuf="S4";
		sbuf += formatString(nf0.format(envelopeNr), 6, true, '0');
		sbuf += formatString(nf0.format(0), 3, true, '0');
		sbuf += formatString(och.getReasonCode().getDescription(language).getDescription(), 40);
		sbuf += formatString(och.getWearerEmployment().getWearer().getFullName(), 40);
		sbuf += formatString(och.getProduct().getCode(), 12);
		sbuf += formatString(och.getProduct().getDescription(language).getDescription(), 40);
		sbuf += formatString(nf0.format(och.getOutOfCircWeek()), 2, true, '0');				
		sbuf += formatString(nf0.format(och.getQuantity()), 6, true, '0');
		double price = och.getAmount();
		double amount = och.getQuantity() * ABSUtil.round(price, 2);
		sbuf += formatString(numberFormatAmount.format(ABSUtil.round(price,2)),9,true, '0');
		sbuf += formatString(numberFormatAmount.format(ABSUtil.round(amount,2)),9,true, '0');		
		sbuf += formatString(" ",305);
		sbuf += CRLF;
		return sbuf;
	}

	/**
	 * T record closing an envelope; its count includes the T itself because the counter is raised
	 * first, so N1–N4, three S1 and the T report 000008, and the counter then restarts.
	 */
	private String getRecord_T(int envelopeNr, double totalInvoiceAmountPerEnvelope) {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1;
		String sbuf="T1";
		sbuf += formatString(nf0.format(envelopeNr), 6, true, '0');
		sbuf += formatString(nf0.format(numberOfRecordsInEnvelope), 6, true, '0');
		sbuf += formatString(numberFormatAmount.format(totalInvoiceAmountPerEnvelope), 9,true, '0'); 
		sbuf += formatString(" ",451);
		sbuf += CRLF;
		
		numberOfRecordsInEnvelope = 0;
		
		return sbuf;
	}
	
	/**
	 * Z record with the file's record count, itself included, and the N3 amount total in 12
	 * places.
	 */
	private String getRecord_Z() {
		numberOfRecordsInFile++;
		numberOfRecordsInEnvelope += 1; 
		String sbuf="Z1";
		sbuf += formatString(nf0.format(numberOfRecordsInFile), 6, true, '0');
		sbuf += formatString(numberFormatAmount.format(n3_invoiceamt), 12,true, '0'); 
		sbuf += formatString(" ",454);
		sbuf += CRLF;
		return sbuf;
	}

	private String getInvoiceHeader(InvoiceHeader ih)	{
		String sbuf = "";
		return 	sbuf;
	}

	private String formatString(String str, int strLen, boolean rightAlign) {
		return formatString(str, strLen, rightAlign, ' ');
	}
	
	/**
	 * Truncates to strLen, then trims and pads with filler on the left when rightAlign, else on
	 * the right; null counts as empty. Truncation comes before trimming, so "  AB" at width 3
	 * becomes "A" padded to "A  ".
	 */
	private String formatString(String str, int strLen, boolean rightAlign, char filler) {
		String hlp=str;
		if (hlp==null)
			hlp="";
		if (hlp.length()>strLen) {
			hlp = hlp.substring(0, strLen);
		}			
		if (rightAlign) {
			hlp=ABSUtil.LeftPad(hlp.trim(),strLen, filler);
		} else {
			hlp=ABSUtil.rightPad(hlp.trim(),strLen, filler);			
		}
		return hlp;
	}

	private String formatString(String str, int strLen) {
		return formatString(str, strLen, false, ' ');
	}
	
	private String formatString(String str, int strLen, char filler) {
		return formatString(str, strLen, false, filler);
	}
	
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft) {
		String hlp = String.valueOf(nr);
		if (nr<0)
			hlp = "";
		hlp=hlp.trim();
		if (hlp.length()>strLen) {
			if (truncLeft) {
				hlp = hlp.substring(hlp.length()-strLen,hlp.length());
			} else {
				hlp = hlp.substring(0, strLen);				
			}
		}
		if (leadZero)
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		else
			hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
		return hlp;
	}

	private String formatAmount(double amount, int noOfChars, boolean ifZeroReturnSpaces) {
		String hlp;
		
		if (amount==0 && ifZeroReturnSpaces) {
			hlp = "";
		} else {
			hlp = numberFormatAmount.format(amount);
		}

		if (hlp.trim().length()<noOfChars) {
			hlp = ABSUtil.LeftPad(hlp.trim(), noOfChars, ' ');
		}
		if (hlp.length()>noOfChars) {
			hlp = hlp.substring(0,noOfChars);	
		}
		return hlp;
	}

	/**
	 * Strips CR and LF characters from a value; null gives an empty string.
	 */
	private String removeCrLF(String input) {
		String sbuf="";
		if (input == null)
			return "";
		sbuf = input.replaceAll(LF,"");
		sbuf = sbuf.replaceAll(CR,"");
		sbuf = sbuf.replaceAll(CRLF,"");
		return sbuf;
	}
	
	/**
	 * Shows an information message on the progress listener and on the log.
	 *
	 * @param message the message to show.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL,
			FileWriter fw,
			String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (fw != null) {
			try {
				// A failed log write is only reported, so a broken log never stops the export.
				addToLog(fw, message);
			}catch(IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Shows an error message on the progress listener and on the log.
	 *
	 * @param message the message to show.
	 */
	protected void showErrorMessage(ProxyCallbackProgressListener proxyPL,
			FileWriter fw,
			String message) {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw, message);
			}catch(IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Shows a warning message on the progress listener and on the log.
	 *
	 * @param message the message to show.
	 */
	protected void showWarningMessage(ProxyCallbackProgressListener proxyPL,
			FileWriter fw,
			String message) {
		if (proxyPL != null) {
			proxyPL.setWarningMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw,message);
			}catch(IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}
	
	/**
	 * Each log line ends in CRLF, like the export records.
	 */
	protected void addToLog(FileWriter fw, final String message) throws IOException {
		fw.write(message + CRLF);
	}

	
	/**
	 * The log name is the given base plus a yyyyMMdd_HHhmm stamp, so two runs in the same minute
	 * get the same log name.
	 */
	protected File createLogFile(String fileName) {
		return createLogFile("INVOICE", 
				fileName); }


	protected File createLogFile(String directory, String fileName) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm"); // time on 24 hour clock
		String logMask = sdf.format(cal.getTime());
		fileName += "_"+logMask+".txt";
			
		String  folder = null;
		// Uses the configured log folder, or a relative ROTAFORMEXPORT folder when none is set,
		// and creates it if needed.
		if ( ABSFolders.getInstance().getLogFolder().length() > 0 ) {
			folder = ABSFolders.getInstance().getLogFolder();
		} else {
			folder = "ROTAFORMEXPORT";
		}

		HelperTools.makeFolder(folder);

		return new File(folder, fileName);
	}

	/**
	 * End the process and close the log.
	 *
	 * @param fw the log file.
	 */
	private void closeLogAndEndPL(ProxyCallbackProgressListener proxyPL, FileWriter fw) {
		if (proxyPL != null) {
			// The listener's process is ended with the session captured at construction, before
			// the log is closed.
			proxyPL.endProcess(session);
		}
		try {
			if (fw != null) {
				fw.close();
			}
		}
		catch (Exception ex) {
			// A failure while closing the log is only reported, so it cannot hide an exception
			// from the export itself.
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expInvToRotaform"));
		}
	}	

}
