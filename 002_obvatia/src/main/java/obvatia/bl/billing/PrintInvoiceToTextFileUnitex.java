/*
 * Writes a batch of invoices as a fixed-width plain-text print file and hands the file to the
 * plant's print batch. printInvoices loads and sorts the invoice headers. For each one it looks up
 * the youngest active contract and the most frequent delivery scheme, then appends the text from
 * printOneInvoice to a temporary file written in the charset from the EXPORTCHARSET setting.
 * printOneInvoice lays each invoice out as pages: a header, up to 26 detail lines, blank padding
 * and a footer, all built from the column helpers formatString and formatNumber. The nfAmount and
 * nfPrice formats are set per invoice inside printOneInvoice and read by the header, footer and
 * line builders, so those builders depend on being called after it sets them.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance per lookup, so the session, writers and
 * progress listener held in fields belong to one run.
 */
@Service
@Scope("prototype")
public class PrintInvoiceToTextFileUnitex implements MethodObject{

	/**
	 * Static, but reloaded by every constructor for that session's language, so all instances
	 * share the most recently loaded bundle.
	 */
	protected static ABSResourceBundle res;
	/**
	 * CRLF ends every output row; CR and LF are used by getRemarks and removeCrLF to normalise and
	 * strip line breaks in free text.
	 */
	private final static String CRLF = "\r\n";
	private final static String CR = "\r";
	private final static String LF = "\n";
	private final static String SPACE = " ";

	/**
	 * Null when printInvoices gets no callback; every use is guarded by a null check.
	 */
	private ProxyCallbackProgressListenerWithLogger proxyPL;
	private File directory = null;
	private String printFileName;
	/**
	 * Encoding used by the OutputStreamWriter, resolved from the EXPORTCHARSET plant setting in
	 * the constructor.
	 */
	private Charset asciiCharset;
	protected String charsetName = "";
	/**
	 * Batch location passed to ABSUtil.printAsciiFile; stays null when the setting cannot be read.
	 */
	private String printBatchPath = null;
	private FileOutputStream fos;
	private OutputStreamWriter osw;
	/**
	 * Field initialisers run before the constructor body, so the session is already available to
	 * the constructor below.
	 */
	private Session session = AppServer.getCurrentSession();

	/**
	 * Data access used to load invoice headers, detail lines and special charge lines for this
	 * layout.
	 */
	private IPDGenericInvoiceHeaderForExport pdInvoiceHeader;
	private IPDContractsPerCustomer pdContractsPerCustomer;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	private NumberFormat nf0;
	private NumberFormat nf2;
	/**
	 * Replaced in every printOneInvoice call with the invoice currency's decimals; getPageHeader,
	 * getPageFooter and getInvoiceLine read whichever invoice set them last.
	 */
	private NumberFormat nfAmount;
	private NumberFormat nfPrice;

	/**
	 * Produces month abbreviation, two-digit day, slash, two-digit year, intended for the
	 * 8-character date column of the header.
	 */
	private SimpleDateFormat dateFormat;

	/**
	 * printOneInvoice breaks to a new page after this many detail rows, and getEmptyLines pads the
	 * last page up to it.
	 */
	private static final int NUMBER_OF_DETAIL_LINES_PER_PAGE = 26;
	private static final int NUMBER_OL_LINES_PER_PAGE = 51;

	/**
	 * Indexed by ABSUtil.getABSDayOfWeek minus one, so day number 1 prints MO and 7 prints SU; a
	 * value outside 1..7 would throw ArrayIndexOutOfBoundsException.
	 */
	private String[] dayCodes;

	public PrintInvoiceToTextFileUnitex(){
		res = ABSResourceBundle.getBundle("PrintInvoiceToTextFileUnitex_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		// When the setting cannot be read, the error is only logged and 0 is passed to
		// ABSUtil.getCharsetForSystemSetting.
		int chset = 0;
		try{
			chset =AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " +"EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws if the resolved name is unsupported, which makes construction
		// fail.
		asciiCharset = Charset.forName(charsetName);

		try{
			// A failure is only logged; printing then receives a null batch path.
			printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " "+"PRINTBATCHPATH");
			printBatchPath = null;
		}

		dateFormat 				    = new SimpleDateFormat("MMMdd/yy");
		// nf0 prints whole numbers without grouping, so 1234.6 becomes 1235; nf2 always shows two
		// decimals, so 7.5 becomes 7.50, with the default locale's separator.
		nf0 					    = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);

		nf2 					    = NumberFormat.getInstance();
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);
		nf2.setParseIntegerOnly(false);
		nf2.setGroupingUsed(false);



		dayCodes = new String [7];
	    dayCodes [0] = "MO";
	    dayCodes [1] = "TU";
	    dayCodes [2] = "WE";
	    dayCodes [3] = "TH";
	    dayCodes [4] = "FR";
	    dayCodes [5] = "SA";
	    dayCodes [6] = "SU";
	}


	/**
	 * invoiceIDNrList and passIDs are forwarded unchanged to the header query, sortingType to the
	 * stop comparator, and dialogCode to the progress listener. Cancellation is only logged; any
	 * other exception is shown on the listener and passed to ExceptionHandlerServer.handle. The
	 * finally block closes the streams and ends the listener in every case.
	 */
	public void printInvoices(CallbackObject pl, ArrayList invoiceIDNrList, boolean sortingType, boolean passIDs, String dialogCode) throws ServerArchipelException{
		try {
			//Start Progress Listener
			if ( pl != null ) {
				proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "DIRECTINVOICE", session, true);
			}
			else {
				proxyPL = null;
			}


			if (proxyPL != null) proxyPL.startProcess();
			int totalPrintedInvoices = 0;
			String msg = null;


			// A null or empty result skips file creation entirely and only reports that no
			// invoices were found.
			ArrayList invoicesList = pdInvoiceHeader.getInvoiceHeadersForUnitexPrinting(invoiceIDNrList, passIDs);

			if (invoicesList != null && invoicesList.size() > 0) {

				directory = new File(ABSFolders.getInstance().getPrintJobsFolder(this.session.getCurrentBusinessUnit().getPlant().getCode()));
				// The file gets a temporary name per workstation; it is renamed only after all
				// invoices are written.
				printFileName = ABSUtil.getReportFileNameTemp("DIRECTINVOICE" , this.session.getWorkstation().getCode());
				File file = new File(directory, printFileName);
				file.createNewFile();

				// The append flag is true whenever the file exists, which holds after
				// createNewFile, so a leftover temp file with the same name is appended to rather
				// than overwritten.
				fos = new FileOutputStream(file.getAbsolutePath(),file.exists());
				osw = new OutputStreamWriter(fos, asciiCharset );

				//Start progressbar: total number of invoices
				if (proxyPL != null) proxyPL.setNoOfUnitsBar(invoicesList.size());

				//Sort list of invoices by stop
				Collections.sort(invoicesList, new PrintInvoiceToTextFile.MyInvoiceComparatorOnStop(sortingType));

				// Iteration follows the order produced by
				// PrintInvoiceToTextFile.MyInvoiceComparatorOnStop for the given sortingType.
				Iterator it = invoicesList.iterator();
				InvoiceHeader ih = null;
				ContractsPerCustomer contractCustomer = null;
				String delSchemeCode = null;
				String sbuff = "";

				while(it.hasNext()) {
					ih = (InvoiceHeader) it.next();
					//Set message in progress listener
					if (proxyPL != null) {
						// truncLeft keeps the rightmost 15 digits of the invoice number.
						msg = res.getString("printingInvoice") + " " + formatNumber(ih.getInvoiceNumber(), 15, false, true);
						proxyPL.setMessage(msg);
					}

					// The contract may be null; getPageHeader then leaves the purchase order
					// column blank.
					contractCustomer = pdContractsPerCustomer.getYoungestAndActiveContract(ih.getCustomer().getID());
					// Used as the fallback delivery scheme code for detail lines that carry none
					// of their own.
					delSchemeCode = pdCustomerDeliveryScheme.getDeliverySchemeCodeWithHighFreq(ih.getCustomer().getID());
					sbuff = printOneInvoice(ih, contractCustomer, delSchemeCode);

					// Flushing after each invoice pushes its text to the file before the next
					// invoice is built.
					osw.write(sbuff);
					osw.flush();

					totalPrintedInvoices++;

					//Progress bar: increment with 1 position because one invoice was printed
					if (proxyPL != null) proxyPL.incrementBar();
				}

				// The streams must be closed before the rename; the finally block closes them
				// again, which has no further effect on closed streams.
				if (osw != null)osw.close();
				if (fos != null)fos.close();

				// Transform the temp (.~~~) file into a .TXT file by renaming it
				printFileName = printFileName.replaceAll(".~~~", ".TXT");
				File fdest= new File(directory,printFileName);
				// printFileName now holds the .TXT name, which is the name handed to
				// printAsciiFile below.
				file.renameTo(fdest);

				//Set final message
				if (proxyPL != null) {
					// The count is printed without decimals, left-padded with spaces to 12
					// characters.
					msg = res.getString("msgTotalInvoicePrinted") + " " + ABSUtil.LeftPad(nf0.format(totalPrintedInvoices), 12, ' ');
					proxyPL.setMessage(msg);
				}

				//Print to printer only if at least one invoice has been printed
				if (totalPrintedInvoices > 0) {
					// Sends the finished .TXT file through the configured print batch for this
					// workstation and plant.
					ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(),
												 printBatchPath,
												 this.session.getWorkstation().getCode(),
												 "DIRECTINVOICE",
												 printFileName,
												 this.session.getCurrentBusinessUnit().getPlant().getCode());
				}



			} else {
				if (proxyPL != null) {
					msg = res.getString("msgNoInvoicesFound");
					proxyPL.setMessage(msg);
				}
			}



		} catch (ProcessCancelledException pce){
			// Cancellation is logged without setting an error message on the listener.
			ExceptionHandlerServer.handleWithLogOnly(pce,res.getString("msgProcessCancelled"));
		} catch (Exception ex){
			// The listener shows the error text before the exception is passed on to the server
			// handler.
			if (proxyPL != null) proxyPL.setErrorMessage(res.getString("Error") + " " + ex.getMessage());
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// Close errors are swallowed so that the listener below is still ended.
				if (osw != null)osw.close();
				if (fos != null)fos.close();
			} catch (Exception e){
				//nothing
			}
			//Stop Progress Listener
			if (proxyPL != null) proxyPL.endProcess(session);
		}
	}

	/**
	 * Sets the per-currency formats, sums the special charge lines, builds the header and one
	 * footer, then emits pages of at most 26 rows. For example, 60 lines give pages of 26, 26 and
	 * 8 rows, with a "continued" footer and a repeated header between pages. The last page is
	 * padded with 18 blank rows and ends with the final footer.
	 */
	private String printOneInvoice(InvoiceHeader ih, ContractsPerCustomer contractCustomer, String delSchemeCode) throws ServerArchipelException{
		StringBuilder sbuff = new StringBuilder("");
		// A null result is treated as no lines, which still yields a header, 26 blank rows and a
		// footer.
		ArrayList invoiceLines = pdInvoiceHeader.getInvoiceLinesForUnitexPrinting(ih.getID(), -18, this.session.getCurrentLanguage().getID());
		if (invoiceLines == null) invoiceLines = new ArrayList();

		// Must run before getPageHeader, which formats the customer's minimum invoice amount with
		// nfAmount.
		nfAmount = NumberFormat.getInstance();
		nfAmount.setMinimumFractionDigits(ih.getCurrency().getInvoiceAmountDecimals());
		nfAmount.setMaximumFractionDigits(ih.getCurrency().getInvoiceAmountDecimals());
		nfAmount.setGroupingUsed(false);

		nfPrice = NumberFormat.getInstance();
		nfPrice.setMinimumFractionDigits(ih.getCurrency().getDecimals());
		nfPrice.setMaximumFractionDigits(ih.getCurrency().getDecimals());
		nfPrice.setGroupingUsed(false);

		// Read from getDummyDouble and printed only on the last page's footer as the tax
		// percentage.
		double maxTaxPercentage = ih.getDummyDouble();


		ArrayList discountPercLines = pdInvoiceHeader.getSpecialChargeInvoiceLinesForUnitexPrinting(ih.getID());
		if (discountPercLines == null) discountPercLines = new ArrayList();
		InvoiceLineVarious ilv = null;
		Iterator tIt = discountPercLines.iterator();
		int numberOfDiscountLines = 0;
		double discountPercentage = 0;
		double discountAmount 	  = 0;

		// The amount is summed over all special charge lines, but the percentage keeps only the
		// last one's value; the footer shows that percentage only when there is exactly one such
		// line and shows **** when there are more.
		while (tIt.hasNext()){
			ilv = (InvoiceLineVarious) tIt.next();
			numberOfDiscountLines++;
			discountPercentage = ilv.getPercentage();
			discountAmount +=ilv.getAmount();
		}

		String pageHeader = getPageHeader(ih,contractCustomer);

		// With 26 lines or fewer the precomputed footer is already the final one and is reused at
		// the end; otherwise it carries the continuation marker and a final footer is built
		// separately.
		boolean onlyOneFooter = (invoiceLines.size() <= NUMBER_OF_DETAIL_LINES_PER_PAGE);

		String pageFooter = getPageFooter(ih,
				onlyOneFooter,
				maxTaxPercentage,
				numberOfDiscountLines,
				discountPercentage,
				discountAmount );

		Iterator it = invoiceLines.iterator();
		InvoiceLine il = null;
		int printedLinesPerPage = 0;

		ABSUtil.concatenateStringsToStringBuilder(sbuff, new String[]{pageHeader});

		// Layout code 3 suppresses both price and amount, code 2 suppresses only the price, and a
		// missing layout or code suppresses nothing.
		boolean suppressAmount = ih.getDebtor().getInvoiceLayout() != null && ih.getDebtor().getInvoiceLayout().getCode() != null ? ih.getDebtor().getInvoiceLayout().getCode().equals("3") : false;
		boolean suppressPrice =  suppressAmount || (ih.getDebtor().getInvoiceLayout() != null && ih.getDebtor().getInvoiceLayout().getCode() != null ? ih.getDebtor().getInvoiceLayout().getCode().equals("2") : false);

		while (it.hasNext()){
			il = (InvoiceLine) it.next();
			// isLineAdjusted reads the header through the line, so the header must be attached
			// before the row is formatted.
			il.setInvoiceHeader(ih);

			// The break is checked before writing, so a page change happens only when another line
			// follows; exactly 26 lines stay on one page with no empty extra page.
			if (printedLinesPerPage == NUMBER_OF_DETAIL_LINES_PER_PAGE){
				ABSUtil.concatenateStringsToStringBuilder(sbuff, new String[]{pageFooter});
				ABSUtil.concatenateStringsToStringBuilder(sbuff,new String[]{pageHeader});
				printedLinesPerPage = 0;
			}

			ABSUtil.concatenateStringsToStringBuilder(sbuff, new String[]{getInvoiceLine(il, delSchemeCode,suppressPrice,suppressAmount)});

			printedLinesPerPage++;
			// Printed lines are removed from invoiceLines, leaving the list empty after the loop.
			it.remove();
		}
		// Fills the remaining rows of the last page so its footer lands in the same position as on
		// full pages.
		ABSUtil.concatenateStringsToStringBuilder(sbuff, new String[]{getEmptyLines(printedLinesPerPage)});
		ABSUtil.concatenateStringsToStringBuilder(sbuff, new String[]{onlyOneFooter ? pageFooter : getPageFooter(ih, true, maxTaxPercentage,numberOfDiscountLines,	discountPercentage,	discountAmount)});

		return sbuff.toString();
	}

	/**
	 * Turns the invoice comment into three header lines of 33 characters. Line breaks are
	 * normalised and trailing ones dropped, then all breaks are removed, so separate lines run
	 * together. An 80-character remark gives parts of 33, 33 and 14 characters; the header cuts
	 * the third part to 33, so text past character 99 is not printed.
	 */
	private ArrayList getRemarks(String remarkIn){
		ArrayList rem = new ArrayList(3);

		String line1  = "";
		String line2 = "";
		String line3 = "";

		String remark = "";

		if (remarkIn != null) {
			//Normalize all line breaks to LF
			remark = remarkIn.replaceAll(CRLF,LF);
			remark = remark.replaceAll(CR,LF);

			//Remove trailing LFs
			while (remark != null && !remark.equals("") && remark.endsWith(LF)){
				remark = remark.substring(0,remark.length()-1);
			}
		}

		// A null or blank remark yields three empty strings.
		if (remark != null && !remark.trim().equals("")){
			String hlp  = removeCrLF(remark);
			if (hlp.length() > 33) {
				line1 = hlp.substring(0, 33);
				if (hlp.length() > 66) {
					line2 = hlp.substring(33, 66);
					line3 = hlp.substring(66, hlp.length());
				} else {
					line2 = hlp.substring(33, hlp.length());
					line3 = "";
				}

			} else {
				line1 = hlp;
				line2 = "";
				line3 = "";
			}
		}

		rem.add(0, line1);
		rem.add(1, line2);
		rem.add(2, line3);
		return rem;
	}

	/**
	 * Emits three blank rows, then fixed-column rows for the plant address, the customer and
	 * invoice data, remarks, the minimum amount, route and stop, and the purchase order. Widths
	 * are fixed, so every value is cut or padded to its column; the first address row comes to 107
	 * characters.
	 */
	private String getPageHeader(InvoiceHeader ih, ContractsPerCustomer contractCustomer){
		String sbuff = "";
	    String hlp = "";
	    ArrayList remarks = getRemarks(ih.getInvoiceComments());

	    sbuff += CRLF ;
	    sbuff += CRLF ;
	    sbuff += CRLF ;

	    //LINE 1
	    sbuff += formatString("", 23);
	    // The plant name is trimmed and joined to the street with one space, then cut to 43
	    // characters.
	    hlp = (ih.getInvoiceBusinessUnit().getPlant().getName().trim() +
	           " " + ih.getInvoiceBusinessUnit().getPlant().getAddress().getStreet());
	    sbuff += formatString(hlp, 43);
	    sbuff += formatString("", 2);
	    sbuff += formatString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getCity(), 11);
	    sbuff += formatString("", 2);
	    sbuff += formatString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getState(), 2);
	    sbuff += formatString("", 1);
	    sbuff += formatString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getZipCode(), 9);
	    sbuff += formatString("", 1);
	    sbuff += formatString(ih.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 13);
	    sbuff += CRLF ;

	    //LINE 2
	    sbuff += CRLF ;
	    sbuff += CRLF ;

	    //LINE 3
	    sbuff += CRLF ;

	    //LINE 4
	    sbuff += formatString("", 26);
	    // Keeps the last 11 digits of the customer number, right-aligned; a negative number prints
	    // as blanks.
	    sbuff += formatNumber(ih.getCustomer().getNumber(), 11, false, true);
	    sbuff += formatString("", 4);
	    sbuff += formatString(ih.getCustomer().getName(), 23);
	    sbuff += formatString("", 1);
	    sbuff += formatString(ih.getCustomer().getInvoiceAddress().getStreet(), 20);
	    sbuff += formatString("", 2);
	    sbuff += formatString(dayCodes[ABSUtil.getABSDayOfWeek(ih.getInvoiceDate()) - 1], 2);
	    sbuff += formatString("", 1);
	    sbuff += formatString(dateFormat.format(ih.getInvoiceDate()), 8);
	    sbuff += formatString("", 1);
	    sbuff += formatNumber(ih.getInvoiceNumber(), 8, false, true);
	    sbuff += CRLF ;

	    //LINE 5
	    sbuff += CRLF ;

	    //LINE 6
	    sbuff += formatString("", 7);
	    sbuff += formatString((String) remarks.get(0), 33);
	    sbuff += CRLF ;

	    //LINE 7
	    sbuff += formatString(nfAmount.format(ih.getCustomer().getMinimumInvoiceAmount()), 6, true);
	    sbuff += formatString("", 1);
	    sbuff += formatString((String) remarks.get(1), 33);
	    sbuff += formatString("", 1);
	    sbuff += formatString(ih.getCustomer().getInvoiceAddress().getStreet2(), 22);
	    sbuff += formatString("", 1);
	    // The zip code is appended after a space only when present.
	    hlp = ih.getCustomer().getInvoiceAddress().getCity() + " " + (ih.getCustomer().getInvoiceAddress().getZipCode() != null ? ih.getCustomer().getInvoiceAddress().getZipCode() : "");
	    sbuff += formatString(hlp, 25);
	    sbuff += formatString("", 1);
	    hlp = "CHAR";
	    // Collection type 1 prints COD; any other value prints CHAR.
	    if (ih.getRealCollectionType() == 1) {
	    	hlp = "COD";
	    }
	    sbuff += formatString(hlp, 4);
	    hlp = "";

	    // Builds route:stop with the stop padded to 2 characters, and the column is 6 characters
	    // in every case. Route 12, stop 3 gives "12:3 ", which is under 6, so after trimming it
	    // prints as " 12:3 ". Route 1234, stop 56 gives 1234:56, which is cut to 1234:5. With no
	    // route and no stop the column is blank.
	    if ((ih.getRouteStop() != null && ih.getRouteStop().getRoute() != null) || ih.getStop() != null) {
	    	hlp = (ih.getRouteStop() != null && ih.getRouteStop().getRoute() != null ? nf0.format(ih.getRouteStop().getRoute().getRouteNumber()) : "");
	    	hlp += ":" + formatString(ih.getStop() != null ? nf0.format(ih.getStop().getStopNumber()) : "", 2);
	    }
	    if (hlp.length() < 6) {
	    	sbuff += " " + formatString(hlp, 5);
	    } else {
	    	sbuff += formatString(hlp, 6);
	    }

	    sbuff += formatString("", 1);
	    hlp = "";

	    // Without a contract the purchase order column is left blank.
	    if (contractCustomer != null) {
	    	hlp = contractCustomer.getPurchaseOrder();
	    }
	    sbuff += formatString(hlp, 6);

	    //LINE 8
	    sbuff += CRLF ;

	    //LINE 9
	    sbuff += formatString("", 7);
	    sbuff += formatString((String) remarks.get(2), 33);
	    sbuff += CRLF ;

	    //LINE 10
	    sbuff += CRLF ;

	    //LINE 11
	    sbuff += CRLF ;

	    //LINE 12
	    sbuff += CRLF ;


		return sbuff;
	}

	/**
	 * The continuation marker appears only on non-last pages. All totals, discount, tax and
	 * adjustment columns are filled only when isLastInvoicePage is true and are otherwise padded
	 * blank to keep positions. The route comes from the route stop, or from the route control when
	 * the stop has none.
	 */
	private String getPageFooter(InvoiceHeader ih,
							     boolean isLastInvoicePage,
							     double maxTaxPercentage,
							 	 int numberOfDiscountLines,
							 	 double discountPercentage,
							 	 double discountAmount) {

		String sbuff = "";
	    String hlp = "";
	    Route route  = null;

	    if (ih.getRouteStop() != null && ih.getRouteStop().getRoute() != null){
	    	route = ih.getRouteStop().getRoute();
	    }
	    if (route == null && ih.getRouteControl() != null && ih.getRouteControl().getRoute() != null) {
	    	route = ih.getRouteControl().getRoute();
	    }

	    sbuff += formatString("", 78);
	    // Non-last pages show the localised continued text in the 9 characters after 78 blanks.
	    hlp = isLastInvoicePage ? "" : res.getString("continued");
	    sbuff += formatString(hlp, 9);

	    //LINE 1
	    sbuff += CRLF ;
	    //LINE 2
	    sbuff += CRLF ;
	    //LINE 3
	    sbuff += CRLF ;

	    hlp = route != null ? nf0.format(route.getRouteNumber()) : "";
	    // The route number is left-aligned and cut to 2 characters.
	    sbuff += formatString(hlp, 2, false);

	    hlp = ih.getStop() != null ? nf0.format(ih.getStop().getStopNumber()) : "";
	    sbuff += formatString(hlp, 3);

	    sbuff += formatString("", 1);

	    // The soil ticket count is right-aligned in 2 characters, blank without a route stop.
	    hlp = ih.getRouteStop() != null ? nf0.format(ih.getRouteStop().getSoilTickets()) : "";
	    sbuff += formatString(hlp, 2, true);

	    sbuff += formatString("", 1);
	    // Route list instructions lose their line breaks so they stay on this row, then are cut to
	    // 21 characters.
	    hlp = ih.getRouteStop() != null ? removeCrLF(ih.getRouteStop().getRoutListInstructions()) : "";
	    sbuff += formatString(hlp, 21);

	    sbuff += formatString("", 9);
	    hlp = "";
	    if (isLastInvoicePage) {
	    	hlp = nfAmount.format(ih.getTotalAmountExclVAT());
	    }
	    sbuff += formatString(hlp, 10, true);

	    sbuff += formatString("", 2);
	    hlp = "";

	    if (isLastInvoicePage) {
	    	// The discount percentage is negated for printing, so a stored -5 prints as 5.00.
	    	if (numberOfDiscountLines >= 1) {
	    		if(numberOfDiscountLines > 1) {
	    		   hlp  = "****";
	    		}
	    		else  {
	    		   hlp = nf2.format(-1 * discountPercentage);
	    		}
	    	}
	    }

	    sbuff += formatString(hlp, 4, true);
	    sbuff += formatString("", 1);
	    hlp = "";

	    if (isLastInvoicePage) {
	    	if (numberOfDiscountLines >= 1) {
	    		// Prints the magnitude of the summed discount, so -12.5 becomes 12.50 with two
	    		// amount decimals.
	    		hlp =  nfAmount.format(discountAmount < 0 ? (-1 * (discountAmount)) : (discountAmount));
	    	}
	    }

	    sbuff += formatString(hlp, 8);
	    sbuff += formatString("", 1);
	    hlp = "";
	    if (isLastInvoicePage) {
	    	hlp = nf2.format(maxTaxPercentage);
	    }

	    sbuff += formatString(hlp, 5, true);
	    sbuff += formatString("", 2);

	    hlp = "";

	    if (isLastInvoicePage) {
	    	// Pre-billed amount minus the total excluding VAT, for example 110 minus 100 prints
	    	// 10.00.
	    	hlp = nfAmount.format((ih.getPreBilledAmount() - ih.getTotalAmountExclVAT()));
	    }

	    sbuff += formatString(hlp, 7, true);
	    sbuff += formatString("", 1);
	    hlp = "";

	    if (isLastInvoicePage) {
	    	hlp = nfAmount.format((ih.getPreBilledAmount()));
	    }

	    sbuff += formatString(hlp, 10, true);
	    sbuff += formatString("", 4);
	    hlp = "";
	    // Only final invoices with a nonzero plus or minus adjustment show the net value, for
	    // example plus 5 and minus 2 prints 3.00.
	    if (isLastInvoicePage && isFinalInvoice(ih) &&
	    		                 (ih.getTotalMinusAdjustment() != 0 ||
	    		                  ih.getTotalPlusAdjustment()  != 0)) {

	    	hlp = nfAmount.format(ih.getTotalPlusAdjustment() - ih.getTotalMinusAdjustment());
	    }

	    sbuff += formatString(hlp, 10, true);
	    //LINE 4
	    sbuff += CRLF ;
	    //LINE 5
	    sbuff += CRLF ;
	    //LINE 6
	    sbuff += CRLF ;
	    //LINE 7
	    sbuff += CRLF ;

	    sbuff += formatString("", 52);
	    // The customer's chain code, blank when there is no customer or chain.
	    hlp = ((ih.getCustomer() != null) && ih.getCustomer().getChain() != null) ?
	    		ih.getCustomer().getChain().getCode() :	"";
	    sbuff += formatString(hlp, 8);

	    //LINE 8
	    sbuff += CRLF ;
	    //LINE 9
	    sbuff += CRLF ;
	    //LINE 10
	    sbuff += CRLF ;
	    //LINE 11
	    sbuff += CRLF ;

        return sbuff;
	}

	/**
	 * Builds one fixed-width detail row: quantities, delivery scheme, code, description, wearer,
	 * size, inventory, billed or minimum quantity, price, amount and the adjustment columns. Only
	 * product lines fill the quantity, wearer and size columns; other line types leave them blank.
	 * A quantity of -999 prints as blank.
	 */
	private String getInvoiceLine(InvoiceLine il, String delSchemeCode,boolean suppressPrice,boolean suppressAmount){

		String sbuff = "";
        String hlp = "";
        InvoiceLineProduct ilp = null;
        if (il instanceof InvoiceLineProduct) ilp = (InvoiceLineProduct) il;

        hlp = ilp != null &&  ilp.getDeliveredQty() != -999 ? nf0.format(ilp.getDeliveredQty()) : "";
        sbuff += formatString(hlp, 5, true);

        hlp = "";
        sbuff += formatString(hlp, 2);
        // Uses the line's own scheme code when non-empty, otherwise the customer's most frequent
        // scheme passed in by printInvoices.
        hlp = ilp != null && ilp.getDeliverySchemeCode() != null && !ilp.getDeliverySchemeCode().equalsIgnoreCase("") ? ilp.getDeliverySchemeCode() : delSchemeCode;
        sbuff += formatString(hlp, 2);

        // The line code is right-aligned and cut to 4 characters.
        sbuff += formatString(il.getCode(), 4,  true);
        // Line type 8 is printed as a replacement
        if (il.getInvoiceLineType().getType() == 8) {
            sbuff += formatString("REPL " + (il.getDescription()), 17);
        } else {
            sbuff += formatString((il.getDescription()), 17);
        }


        sbuff += formatString("", 1);

        // The wearer name is cut to 9 characters; the wearer number keeps its last 5 digits.
        hlp =  ilp != null && ilp.getWearerEmployment() != null ? ilp.getWearerEmployment().getWearer().getFullName(): "";
        sbuff += formatString(hlp, 9);
        hlp = ilp != null && ilp.getWearerEmployment() != null ? formatNumber(ilp.getWearerEmployment().getWearer().getWearerNumber(), 5, false, true) : "";
        sbuff += formatString(hlp, 5, true);


        sbuff += formatString("", 1);
        //Service code
        sbuff += formatString("", 7);

        hlp = ilp != null && ilp.getSizeDefinition() != null ? ilp.getSizeDefinition().getCode() : "";
        sbuff += formatString(hlp, 6);

        sbuff += formatString("", 1);
        hlp = ilp != null && ilp.getInventoryQty() != -999 ? nf0.format(ilp.getInventoryQty()) : "";
        sbuff += formatString(hlp, 5, true);

        sbuff += formatString("", 1);
        hlp = "";
        if (ilp != null ) {
            // Line type 1 without sub type: print the minimum quantity
            if (il.getInvoiceLineType().getType() == 1 && il.getInvoiceLineSubType() == 0) {
                if (ilp.getMinQuantity() != 0) {
                    hlp = nf0.format(ilp.getMinQuantity());
                } else {
                    long qty2 = ABSUtil.roundUp((ilp.getMinPercentage() * ilp.getInventoryQty()) / 100);
                    hlp = qty2 != 0 ? nf0.format(qty2) : "";
                 }

            } else {
                // A billed quantity of 0 prints as blank.
                hlp = il.getBilledQty() != 0 ? nf0.format(il.getBilledQty()) : "";
            }
        }

        sbuff += formatString(hlp, 5, true);

        // Suppressed prices still emit 7 spaces so the later columns keep their positions.
        if (! suppressPrice)
           sbuff += formatString(nfPrice.format(il.getPrice()), 7, true);
        else
           sbuff += formatString("", 7, true);

        sbuff += formatString("", 1);
        // The amount prints only for lines flagged by isExtend and when the layout does not
        // suppress it.
        if (! suppressAmount)
           hlp = il.isExtend() ? nfAmount.format(il.getAmount()) : "";
        else
           hlp = "";

        sbuff += formatString(hlp, 7, true);
        sbuff += formatString("", 3);

        // Adjustment columns fill only for adjusted lines. The sign shows + when the adjustment
        // amount exceeds the line amount and - when it is lower, so amount 40 with adjustment 35
        // shows -; equal values leave the sign blank.
        boolean lineAdjusted = isLineAdjusted(il);

        hlp = "";
        if(lineAdjusted) {
           if (il.getAdjustmentAmount() > il.getAmount()) hlp = "+";
           if (il.getAdjustmentAmount() < il.getAmount()) hlp = "-";
        }
        sbuff += formatString(hlp, 1);

        sbuff += formatString("", 1);
        hlp           = "";
        if(lineAdjusted) hlp = nf0.format(il.getAdjustmentBilledQty());
        sbuff += formatString(hlp, 5, true);

        sbuff += formatString("", 1);
        hlp           = "";
        if(lineAdjusted) hlp = nfAmount.format(il.getAdjustmentAmount());
        sbuff += formatString(hlp, 7, true);

        sbuff += formatString("", 1);
        hlp           = "";
        if(lineAdjusted) hlp = il.getAdjustmentReason() != null ? il.getAdjustmentReason().getCode() : "";
        sbuff += formatString(hlp, 3);

        sbuff += CRLF ;
        return sbuff;
	}

	/**
	 * A final invoice is one whose status has code 2 and status type IN.
	 */
	private boolean isFinalInvoice(InvoiceHeader ih) {
		if((ih.getStatus().getCode().equals("2")) && (ih.getStatus().getStatusType().equals("IN")))
			return true;
			  else
	  	      return false;
	}

	/**
	 * Needs the invoice header attached to the line; true for a final invoice with a nonzero
	 * adjustment amount.
	 */
	private boolean isLineAdjusted(InvoiceLine il) {
		if(isFinalInvoice(il.getInvoiceHeader()) && il.getAdjustmentAmount() != 0)
			return true;
			  else
	  	      return false;
    }

	/**
	 * True for a final invoice that carries an adjustment reason.
	 */
	private boolean isInvoiceAdjusted(InvoiceHeader ih) {
		if(isFinalInvoice(ih) &&  ih.getAdjustmentReason() != null)
			return true;
			  else
	  	      return false;
    }

	/**
	 * Returns one CRLF per missing detail row, so 8 printed rows give 18 blank rows and 26 or more
	 * give none.
	 */
	private String getEmptyLines(int noOfLinesAlreadyPrinted) {
		StringBuilder returnValue = new StringBuilder("");
		for (int k = noOfLinesAlreadyPrinted +1 ;  k <= NUMBER_OF_DETAIL_LINES_PER_PAGE; k++){
			ABSUtil.concatenateStringsToStringBuilder(returnValue, new String[]{CRLF});
		}
		return returnValue.toString();
	}
	private String formatString(String str, int strLen, boolean rightAlign){
    	return formatString(str, strLen, rightAlign, ' ');
    }

    /**
     * Null becomes empty. The value is cut to the width before it is trimmed, so leading spaces
     * use up width: "  abc" at width 4 becomes "  ab", then "ab", then "ab  ". Right alignment
     * pads on the left and left alignment pads on the right.
     */
    private String formatString(String str, int strLen, boolean rightAlign, char filler){
    	String hlp = str;
    	if (hlp == null) hlp = "";

    	if(hlp.length() > strLen){
    		hlp = hlp.substring(0,strLen);
    	}

    	if(rightAlign){
    		hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
    	}else{
    		hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
    	}

    	return hlp;
    }

    private String formatString(String str, int strLen){
    	return formatString(str, strLen, false, ' ');
    }


    private String formatString(String str, int strLen, char filler){
    	return formatString(str, strLen, false, filler);
    }

    /**
     * Negative numbers print as blanks. Over-long values keep their rightmost digits when
     * truncLeft is set (1234567 at width 5 gives 34567) and their leftmost otherwise (12345). The
     * result is left-padded with zeros or spaces.
     */
    private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft ){
    	String hlp = String.valueOf(nr);
    	if (nr < 0) hlp = "";

    	hlp = hlp.trim();
    	if (hlp.length() > strLen) {
    		if(truncLeft){
    			hlp = hlp.substring(hlp.length()-strLen, hlp.length());
    		}else{
    			hlp = hlp.substring(0,strLen);
    		}
    	}

    	if(leadZero){
    		hlp = ABSUtil.LeftPad(hlp,strLen, '0');
    	}else{
    		hlp = ABSUtil.LeftPad(hlp,strLen, ' ');
    	}
    	return hlp;
    }
    /**
     * Same cutting and padding rules applied to String.valueOf of a double, so 3.0 at width 5
     * prints as "  3.0".
     */
    private String formatQuantity(double nr, int strLen, boolean leadZero, boolean truncLeft ){
    	String hlp = String.valueOf(nr);
    	if (nr < 0) hlp = "";

    	hlp = hlp.trim();
    	if (hlp.length() > strLen) {
    		if(truncLeft){
    			hlp = hlp.substring(hlp.length()-strLen, hlp.length());
    		}else{
    			hlp = hlp.substring(0,strLen);
    		}
    	}

    	if(leadZero){
    		hlp = ABSUtil.LeftPad(hlp,strLen, '0');
    	}else{
    		hlp = ABSUtil.LeftPad(hlp,strLen, ' ');
    	}
    	return hlp;
    }

    /**
     * Drops every CR and LF character, so a CR LF between a and b yields ab; null yields an empty
     * string.
     */
    private String removeCrLF( String input){
    	String sbuf = "";
    	if (input == null) return "";
    	sbuf = input.replaceAll(LF, "");
    	sbuf = sbuf.replaceAll(CR, "");
    	sbuf = sbuf.replaceAll(CRLF, "");
    	return sbuf;
    }

}
