/*
 * Turns billing invoices into fixed-width plain-text pages, writes them to one temporary file in
 * the plant's print-jobs folder, renames it and hands it to the ASCII print routine. printInvoices
 * loads the headers and sorts them by route day, route and stop. For each invoice it loads and
 * sorts the lines, then calls printInvoice, which assembles the text from printReportHeader,
 * printInvoiceLine and printReportFooter; the original is written, followed by its duplicates.
 * These builders share instance state: initInvoiceData must first fill the per-invoice customer,
 * plant, date, settled flag and number formats. Tax lines accumulate footer columns that only the
 * final footer prints, and currentPageNumber and needFooter track the page that is open.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance per lookup. This matters because every run
 * keeps its file streams, page counter and per-invoice data in instance fields.
 */
@Service
@Scope("prototype")
public class PrintAmeriPrideInvoiceToTextFile implements MethodObject{

	public static final String ERROR_FILE_NAME = "PrintInvoiceErrorLog.txt";
	public static final String EMPTY = "";
	/**
	 * Every printed line ends with CR LF, and the duplicate-copy substitution in printInvoices
	 * searches for this exact ending.
	 */
	public static final String CRLF = "\r\n";
	private static final String TAB = "\t";
	private static final String BLANK = " ";
	private ProxyCallbackProgressListenerWithLogger proxyPL;
	/**
	 * Sentinel meaning that no type-12 wearer run is open. prevWearer is reset to it for each
	 * invoice and whenever a line of another type is reached.
	 */
	private static final long NOT_EXISTING_WEARER_NUMBER = -11;
	/**
	 * Temporary report name inside the print-jobs folder; after writing, printInvoices swaps its
	 * tilde extension for TXT, and the renamed file is the one sent to print.
	 */
	private String printFileName;
	private File directory = null;
    /**
     * Encoding of the output writer, resolved from the plant's EXPORTCHARSET setting in the
     * constructor.
     */
    private Charset asciiCharset;
    /**
     * Page number within the current invoice, starting at 1. printInvoice resets it to 0 and each
     * printReportHeader call increments it, so the header and footer both see the page being
     * written.
     */
    private int currentPageNumber;

	/**
	 * Captured once when the bean is created; the workstation code, plant and business unit all
	 * come from this session for the life of the instance.
	 */
	private Session session = AppServer.getCurrentSession();

	private FileOutputStream fos;
	private OutputStreamWriter osw;

	/**
	 * Data-access objects. Business objects are passed through their load, loadInfo or loadDetails
	 * calls before their fields are read for printing.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDBusinessUnit pdBussinesUnit;
	private IPDPlant pdPlant;
	private IPDCustomer pdCustomer;
	private IPDAddress pdAddress;
	private IPDRoute pdRoute;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDReasonCode pdReasonCode;
	private IPDEmployee pdEmployee;
	private IPDContactPerson pdContactPerson;

	/**
	 * False until initInvoiceData has run for the current invoice; printReportHeader and
	 * printReportFooter call it themselves if it is still false.
	 */
	private boolean invoiceInitialized;

	/**
	 * Payment term printed in the header: C.O.D. for collection type 1, otherwise CHARGEG, which
	 * the 6-wide header field cuts to CHARGE.
	 */
	private String CHG_COD;
	/**
	 * Indexed by day-of-week value minus one, so a value of 1 prints MON and 7 prints SUN.
	 */
	private static final String[] shortDayDescription = {"MON","TUE","WED","THU","FRI","SAT","SUN"};
	/**
	 * Body lines per page. The counting pass uses this constant, but the page break in
	 * printInvoice and the padding in printExtraEmptyLines use a literal 19, so all three must
	 * change together.
	 */
	private static final int invoiceLinesPerPage = 19;

	/**
	 * Price and amount formats get their fraction digits per invoice from the currency in
	 * initInvoiceData. nf0 prints whole numbers without grouping, e.g. 1234.6 as 1235.
	 */
	private NumberFormat numberFormatPrice;
	private NumberFormat numberFormatAmount; 
	private NumberFormat nf0;

	// set by initInvoiceData

	private RouteStop invoiceRouteStop;
	private Route invoiceRoute;
	private Customer billtoCust;
	private Customer deltoCust;
	private Address  billtoAddress;
	private Address  invoicePlantAddress;
	private ReasonCode invoiceAdjustmentReasonCode;
	private BusinessUnit invoiceBU;
	private Plant invoicePlant;
	private Date invoiceDate;
	private String invoiceDateStr;
	/**
	 * True when the invoice status code is 2. Only then are adjustment columns, extra FORWARD
	 * markers, adjustment totals and the pay-this amount printed.
	 */
	private boolean invoiceIsSettled;


	/**
	 * Per-invoice footer state. driverName comes from the route's driver. taxRate, taxBase,
	 * taxTotal, adjTax and addedTaxColumns are built up by tax lines (type 18) and read only by
	 * the last-page footer.
	 */
	private String driverName = "";
	private String taxRate = "";
	private String taxBase = "";
	private String taxTotal = "";
	private double adjTax = 0.0;
	private int addedTaxColumns = 0;
	/**
	 * Wearer number of the current type-12 run, or the sentinel when no run is open.
	 */
	private long prevWearer =NOT_EXISTING_WEARER_NUMBER;
	private String contacPersonName = "";
	/**
	 * Set by printReportHeader and cleared by printReportFooter, so it is true exactly while a
	 * page has a header without a footer. printInvoice uses it to know whether the last page still
	 * needs closing.
	 */
	private boolean needFooter = false;
	protected String charsetName = EMPTY;
	/**
	 * Batch path handed to the print routine; it stays null if the PRINTBATCHPATH setting cannot
	 * be read.
	 */
	private String printBatchPath = null;


	/**
	 * Prepares the file name and the formatters, and reads two plant settings. A failed setting
	 * lookup is logged and replaced by a default (charset setting 0, batch path null) instead of
	 * stopping construction.
	 */
	public PrintAmeriPrideInvoiceToTextFile() {
		super();
		printFileName ="DIRECTINVOICE";
		// The base name DIRECTINVOICE and the workstation code are combined into the temporary
		// report name.
		printFileName= ABSUtil.getReportFileNameTemp(printFileName,session.getWorkstation().getCode());
		numberFormatPrice = NumberFormat.getInstance();
		numberFormatAmount = NumberFormat.getInstance();
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);

		int chset = 0;

		try {
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"EXPORTCHARSET");
		}
		catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}
		this.charsetName= ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws if the mapped name is unknown, and construction would then fail.
		asciiCharset = Charset.forName(charsetName);
		try {
			printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),"PRINTBATCHPATH");
		}
		catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
			printBatchPath = null;
		}
	}

	/**
	 * Writes every invoice in invoiceIDList to one text file and then prints it. With passIDs
	 * false, the list holds invoice numbers that are looked up, and numbers with no header are
	 * skipped; with passIDs true, each entry becomes a new header built from that ID. Entries must
	 * be Long. sortingType true sorts stops ascending, false descending. pl may be null, which
	 * turns off all progress messages.
	 */
	public void printInvoices(CallbackObject pl, ArrayList invoiceIDList, boolean sortingType, boolean passIDs, String dialogCode)
	throws ServerArchipelException {

		try {

			if (pl != null) {
				proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "DIRECTINVOICE", session, true);
			} else {
				proxyPL = null;
			}

			if (proxyPL != null) {
				proxyPL.startProcess();
			}	

			// Output goes to the print-jobs folder of the session's current plant.
			directory = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));


			File file = new File(directory, printFileName);

			file.createNewFile();

			// createNewFile ran just before, so file.exists() is true here and the stream opens in
			// append mode; any content already in a file of that name is kept.
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			osw =  new OutputStreamWriter(fos,asciiCharset);

			// build the list of invoices to print
			InvoiceHeader ih;
			ArrayList invoicesList = new ArrayList();
			if (proxyPL != null) {
				// The progress bar has one unit per requested entry, even when a number is not
				// found, and it advances once per printed invoice.
				proxyPL.setNoOfUnitsBar(invoiceIDList.size());
			}	
			int listSize = invoiceIDList.size();

			for (int k=0;k<listSize; k++) {
				long invID = (Long) invoiceIDList.get(k);
				ih = null;
				if (passIDs == false) {
					ih = pdInvoiceHeader.getInvoiceHeaderByNumber(invID);
				} else {
					ih = new InvoiceHeader(invID);
				}
				if (ih != null) {	
					// The header is loaded whether it was looked up or built from an ID.
					pdInvoiceHeader.load(ih);
					invoicesList.add(ih);
				}	
			}

			// Order is driving day of week, then route, stop (direction from sortingType), debtor
			// number and invoice number.
			if (invoicesList != null) {Collections.sort(invoicesList,new MyInvoiceComparatorOnStop(sortingType));}

			// go through list and start generating the report
			Iterator invIterator = invoicesList.iterator();

			String msg1,msg2,msgTotal;
			int k,cou=0;
			// prevRouteNr starts at -1, so the first routed invoice always emits a route message.
			// firstNotLinked limits the not-linked message to once per stretch of unrouted
			// invoices and is re-armed whenever a new route begins.
			long prevRouteNr = -1,currentRouteNr;
			boolean firstNotLinked = true;
			while (invIterator.hasNext())
			{
				ih = (InvoiceHeader)invIterator.next();
				cou++;
				currentRouteNr = 0;
				if (proxyPL != null) {
					if ((ih.getRouteStop() != null) && (ih.getRouteStop().getRoute() != null)) {
						currentRouteNr = ih .getRouteStop().getRoute().getRouteNumber();
						if (currentRouteNr != prevRouteNr) {
							// Example: route 12 with a day value of 3 gives 'Process Route     12
							// , WED'.
							msg1 = new StringBuilder()
							.append("Process Route ")
							.append(ABSUtil.LeftPad(nf0.format(currentRouteNr),6,' ')).append(" ").append(",").append(" ")
							.append(shortDayDescription[ABSUtil.getABSDayOfWeek(ih.getRouteControl().getDrivingDate()) - 1])
							.toString();
							proxyPL.setMessage(msg1);
							prevRouteNr = currentRouteNr;
							firstNotLinked = true;
						}	
					} else {
						if (firstNotLinked) {
							msg1 = "Process invoices not linked to a route";
							proxyPL.setMessage(msg1);
							firstNotLinked = false;
						}	
					}	
					// Each invoice also logs its own number, right-aligned in 12 characters.
					msg2 = new StringBuilder()
					.append("\tPrinting invoice: ")
					.append(ABSUtil.LeftPad(nf0.format(ih.getInvoiceNumber()),12,' '))
					.toString();
					proxyPL.setMessage(msg2);
				}	

				// Lines are loaded one invoice at a time, then sorted by line number and subtype
				// so that lines printInvoice groups together sit next to each other.
				pdInvoiceHeader.loadDetails(ih);
				ArrayList invoiceLines = ih.getInvoiceLines();
				if (invoiceLines!= null) Collections.sort(invoiceLines,new MyInvoiceLineComparator());

				// Wearer run state must not carry over from the previous invoice.
				prevWearer = NOT_EXISTING_WEARER_NUMBER;
				boolean isOriginal = true;
				Customer cust = (Customer) pdInvoiceHeader.getCustomerInfoForPrint(ih);
				// Copies come from the customer info. A value of 1 prints the original only, and 3
				// prints the original and two duplicates. A value of 0 or less still prints the
				// original once.
				int copies = cust.getInvoiceCopies();
				String sbuff = this.printInvoice(ih, invoiceLines,isOriginal);
				// let's print the original
				osw.write(sbuff);
				// Duplicates are the same text, with the right-aligned ' ORIGINAL' marker that
				// ends the first header line of every page swapped for DUPLICATE, so each page of
				// a copy is marked.
				String sbuffCopy = sbuff.replaceAll(" ORIGINAL\r\n", "DUPLICATE\r\n");
				for (k=1;k<copies; k++) {
					osw.write(sbuffCopy);
				}
				// One bar step per invoice, not per copy.
				if (proxyPL != null) proxyPL.incrementBar();
				// Clearing the lines and removing the header once the invoice is written lets the
				// list shrink as the run proceeds.
				if (invoiceLines != null) invoiceLines.clear();
				invIterator.remove();
			}
			// Streams are closed before the rename so that all text has been flushed to the
			// temporary file.
			if (osw != null) osw.close();
			if (fos != null) fos.close();
			if (proxyPL != null)	{
				msgTotal = new StringBuilder()
				.append("Total invoices printed: ")
				.append(ABSUtil.LeftPad(nf0.format(cou),12,' '))
				.toString();
				proxyPL.setMessage(msgTotal);
			}
			// The pattern is a regular expression, so its leading dot matches any character before
			// the three tildes.
			printFileName = printFileName.replaceAll(".~~~", ".TXT");
			File fdest = new File(directory,printFileName);
			file.renameTo(fdest);
			// Printing is requested only when at least one invoice was written; cou counts
			// invoices, not copies.
			if (cou > 0) {
				ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(),
						printBatchPath, session.getWorkstation().getCode(),"DIRECTINVOICE",printFileName,
						session.getCurrentBusinessUnit().getPlant().getCode());
			}
		} catch (ProcessCancelledException pce) {
            // A cancellation anywhere in the run is only logged; it is not shown as an error on
            // the dialog.
            ExceptionHandlerServer.handleWithLogOnly(pce,"Printing of ASCII invoices has been canceled by the user!");
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(new StringBuilder()
				.append("Error ")
				.append(ex.getMessage())
				.toString());
			}
			// Other failures are shown on the progress dialog, when there is one, and then passed
			// to the server exception handler.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// close the files
			try {if (osw != null) osw.close();if (fos != null) fos.close();} catch (Exception e) {;}
			if (proxyPL != null) {
                // endProcess is reached on success, on cancel and on failure alike.
                proxyPL.endProcess(session);
			}
		}
	}

	/**
	 * Returns true only when both lines are type-1, subtype-1 product lines whose wearer
	 * employments and wearers are present and whose wearer numbers match. printInvoice uses this
	 * to keep adding to a wearer subtotal and to print the total only on that wearer's last line.
	 */
	private boolean nextWearerEqualCurrentWearer(InvoiceLine c_line,InvoiceLine n_line) {
		// true when both lines are wearer product lines of the same wearer
		boolean result = false;
		if(	(c_line instanceof InvoiceLineProduct) 
				&& (n_line instanceof InvoiceLineProduct)
				&& (c_line.getInvoiceLineType().getType() == 1)
				&& (n_line.getInvoiceLineType().getType() == 1)) {
			long t1 = ((InvoiceLineProduct) c_line).getInvoiceLineSubType();
			long t2 = ((InvoiceLineProduct) n_line).getInvoiceLineSubType();
			if ((t1 == 1L) 
					&& (t2 == 1L)
					&& (((InvoiceLineProduct) c_line).getWearerEmployment() != null)
					&& (((InvoiceLineProduct) n_line).getWearerEmployment() != null) 
					&& (((InvoiceLineProduct) c_line).getWearerEmployment().getWearer() != null)
					&& (((InvoiceLineProduct) n_line).getWearerEmployment().getWearer() != null)) {
				long w1 = ((InvoiceLineProduct)c_line).getWearerEmployment().getWearer().getWearerNumber();
				long w2 = ((InvoiceLineProduct)n_line).getWearerEmployment().getWearer().getWearerNumber();
				result = (w1 == w2);
			}
		}	
		return result;
	}	

	/* print an invoice to a formatted string */
	private String printInvoice(InvoiceHeader ih, ArrayList invLines, boolean isOriginal) throws ServerArchipelException
	{
		// Builds the complete text of one invoice. A first pass over the sorted lines predicts how
		// many body lines will print. The main loop then merges lines that share a line number,
		// prints them and breaks pages every 19 body lines. Finally the last page is padded and
		// closed with the totals footer.
		String  sbuf = EMPTY;
		// Forces a fresh initInvoiceData for this invoice; that call sets the flag back to true.
		invoiceInitialized = false;
		initInvoiceData(ih);
		int totalPagesPerInvoice = 0;
		int totalPrintedLinesPerInvoice = 0;
		int current_line_number,next_line_number;
		InvoiceLine i1,i2;
		int numberOfLines = invLines.size();
		int k;
		if (numberOfLines != 0) {
			boolean lastLineIsTax = false;
			long t1,t2;
			for (k=0;k<numberOfLines-1;k++) {
				i1 = (InvoiceLine) invLines.get(k);
				i2 = (InvoiceLine) invLines.get(k+1);
				current_line_number = i1.getLineNumber();
				next_line_number = i2.getLineNumber();
				if (current_line_number == next_line_number) {
					if (i1 instanceof InvoiceLineProduct) {
						if (i2 instanceof InvoiceLineProduct) {
							t1 = ((InvoiceLineProduct)i1).getInvoiceLineSubType();
							t2 = ((InvoiceLineProduct)i2).getInvoiceLineSubType();
							if ((t1 != t2) && (i1.getInvoiceLineType().getType() != 18)) {
								totalPrintedLinesPerInvoice++;
							}
						} else {
							if (i1.getInvoiceLineType().getType() != 18) {
								totalPrintedLinesPerInvoice++;
							}
						}
					} else {
						if (!(i2 instanceof InvoiceLineVarious) && (i1.getInvoiceLineType().getType() != 18)) {
							totalPrintedLinesPerInvoice++;
						}
					}
				} else {
					if (i1.getInvoiceLineType().getType() != 18) {
						totalPrintedLinesPerInvoice++;
					}
				}	
				lastLineIsTax = (i2.getInvoiceLineType().getType() == 18);
			}	
			// The last line has no successor to compare with, so it counts unless it is a tax
			// line.
			if (!lastLineIsTax) {
				totalPrintedLinesPerInvoice++;	
			}
		} else {
			// An invoice without lines is still counted as one line.
			totalPrintedLinesPerInvoice = 1;
		}	
		// the invoice comment takes one more line
		if ((ih.getInvoiceComments() != null) && (numberOfLines != 0)) { 
			totalPrintedLinesPerInvoice++;
		}	
		// Counts full pages only. With 45 counted lines, 45 % 19 = 7 and (45 - 7) / 19.0 = 2.0, so
		// the result is 2.
		totalPagesPerInvoice = (int)ABSUtil.round(((totalPrintedLinesPerInvoice - (totalPrintedLinesPerInvoice % invoiceLinesPerPage))/(1.0*invoiceLinesPerPage)),0);
		// A partial final page adds one to the counted lines, e.g. 45 becomes 46, while 38 stays
		// 38.
		if ((totalPrintedLinesPerInvoice % invoiceLinesPerPage) != 0) {
			totalPrintedLinesPerInvoice++;
		}

		// Running sums for a group of lines that share a line number. They are handed to
		// printInvoiceLine together with the group's last line, then reset to zero.
		double sumAmount=0.0;
		double sumAdjBilledQty=0.0;
		double sumMinusAdj=0.0;
		double sumPlusAdj=0.0;
		String shortDescr = EMPTY;
		double amountPants=0,amountShirts=0,sumTaxPercentage=0,sumOverAmount=0;
		// Body lines on the current page, compared with 19 after each invoice line to trigger a
		// page break.
		int totalLinesPrintedPerPage = 0;
		int currentLine=0,totalLinesPerInvoice;
		totalLinesPerInvoice= invLines.size();
		// Page numbering restarts for every invoice.
		currentPageNumber = 0;
		Long qtyColumn=null;
		String hlp = EMPTY;

		sbuf += printReportHeader(ih,isOriginal);
		// the invoice comment is printed on the first page
		if (ih.getInvoiceComments() != null) {
			// The comment row counts as a body line, so the first page holds one invoice line
			// fewer.
			totalLinesPrintedPerPage++;		
		}	
		// Wearer subtotal state. totalWearerAmount and isTaxable accumulate over consecutive
		// subtype-1 lines of one wearer and are cleared once that wearer's run ends.
		boolean nextWearerEqualCurrentWearer = false;
		double totalWearerAmount = 0.0;
		boolean isTaxable = false;

		while (currentLine < totalLinesPerInvoice) {
			InvoiceLine currentInvoiceLine = (InvoiceLine) invLines.get(currentLine);
			// Any line other than type 12 closes the current type-12 wearer run, so the next
			// type-12 line prints INIT DELIV again.
			if (currentInvoiceLine.getInvoiceLineType().getType() != 12) {
				prevWearer = NOT_EXISTING_WEARER_NUMBER;
			}	
			// On every line but the last, the next line decides whether the current one prints now
			// or is folded into the running sums.
			if (currentLine != totalLinesPerInvoice-1) {
				InvoiceLine nextInvoiceLine = (InvoiceLine) invLines.get(currentLine+1);
				nextWearerEqualCurrentWearer = this.nextWearerEqualCurrentWearer(currentInvoiceLine,nextInvoiceLine);			
				if (nextWearerEqualCurrentWearer) {
					// Only extended amounts join the wearer subtotal, while any taxed line marks
					// the whole wearer total with T.
					if (currentInvoiceLine.isExtend())  {
						totalWearerAmount += currentInvoiceLine.getAmount();
					}
					isTaxable = isTaxable || (currentInvoiceLine.getTaxGroup() != null);
				}	
				// Lines with equal line numbers form a group, and the sort by
				// MyInvoiceLineComparator puts the members of a group next to each other.
				if (currentInvoiceLine.getLineNumber() == nextInvoiceLine.getLineNumber()) {
					if (currentInvoiceLine instanceof InvoiceLineProduct) {
						if (nextInvoiceLine instanceof InvoiceLineProduct) {
							long t1 = ((InvoiceLineProduct) currentInvoiceLine).getInvoiceLineSubType();
							long t2 = ((InvoiceLineProduct) nextInvoiceLine).getInvoiceLineSubType();
							// A change of product subtype ends the sub-group. The current line
							// prints carrying the sums of the earlier lines with its subtype, and
							// all sums restart.
							if (t1 != t2) {
								sbuf += printInvoiceLine(currentInvoiceLine,amountPants,amountShirts,shortDescr,sumAmount,sumAdjBilledQty,sumMinusAdj,sumPlusAdj, sumTaxPercentage, sumOverAmount,!nextWearerEqualCurrentWearer,totalWearerAmount,isTaxable);
								amountPants = 0;
								amountShirts = 0;
								shortDescr = EMPTY;
								sumAmount = 0;
								sumAdjBilledQty = 0;
								sumMinusAdj = 0;
								sumPlusAdj = 0;
								sumTaxPercentage = 0;
								sumOverAmount = 0;
								// Tax lines print nothing into the body, so they do not use up a
								// page line.
								if (currentInvoiceLine.getInvoiceLineType().getType() != 18) {
									totalLinesPrintedPerPage++;
								}	
							} else {
								// With the same subtype again, the line is not printed but folded
								// in. The first character of each product short description is
								// joined with &, e.g. PANTS and SHIRT give P&S.
								if (((InvoiceLineProduct)currentInvoiceLine).getProduct() != null) {
									hlp = EMPTY;
									if (((InvoiceLineProduct)currentInvoiceLine).getProduct().getShortDescription() != null) {
										hlp = ((InvoiceLineProduct)currentInvoiceLine).getProduct().getShortDescription().trim();
									}
									if (hlp.length() > 1) hlp = hlp.substring(0,1);
									if ("".equals(shortDescr)) {
										 shortDescr = hlp;
									} else {
										 shortDescr = shortDescr + "&" + hlp;
									}	 
								}
								// Quantity column 1 adds to the pants total and 2 to the shirts
								// total; any other value adds to neither.
								qtyColumn = ((InvoiceLineProduct)currentInvoiceLine).getInvoiceQtyColumn();
								switch (qtyColumn.intValue()) {
								case 1:
									amountPants += currentInvoiceLine.getBilledQty();
									break;
								case 2:
									amountShirts += currentInvoiceLine.getBilledQty();
									break;
								default:
									break;
								}	
								sumAmount += currentInvoiceLine.getAmount();
								sumAdjBilledQty += currentInvoiceLine.getAdjustmentBilledQty();
								// Adjustments are split by sign. An adjustment amount above the
								// amount adds the difference to the plus sum; otherwise the
								// shortfall adds to the minus sum. Example: amount 10 with
								// adjustment 12 adds 2 to plus, and amount 10 with adjustment 8
								// adds 2 to minus.
								if (currentInvoiceLine.getAmount() < currentInvoiceLine.getAdjustmentAmount()) {
									sumPlusAdj += currentInvoiceLine.getAdjustmentAmount() - currentInvoiceLine.getAmount();
								} else {
									sumMinusAdj += currentInvoiceLine.getAmount() - currentInvoiceLine.getAdjustmentAmount();
								}
							}
						} else {
							// A product line followed by a non-product line with the same number
							// prints at once, with the sums gathered so far.
							sbuf += printInvoiceLine(currentInvoiceLine,amountPants,amountShirts,shortDescr,sumAmount,sumAdjBilledQty,sumMinusAdj, sumPlusAdj,sumTaxPercentage, sumOverAmount,!nextWearerEqualCurrentWearer,totalWearerAmount,isTaxable);
							amountPants = 0;
							amountShirts = 0;
							shortDescr = EMPTY;
							sumAmount = 0;
							sumAdjBilledQty = 0;
							sumMinusAdj = 0;
							sumPlusAdj = 0;
							sumTaxPercentage = 0;
							sumOverAmount = 0;
							if (currentInvoiceLine.getInvoiceLineType().getType() != 18) {
								totalLinesPrintedPerPage++;
							}	
						}	
					} else {
						// Consecutive various lines with the same number are summed. A tax line
						// that ends such a group therefore reports the combined rate, base and
						// amount, e.g. rates 5.00 and 2.50 print as 7.50.
						if (nextInvoiceLine instanceof InvoiceLineVarious) {
							// -999 marks an undefined percentage
							if (((InvoiceLineVarious)currentInvoiceLine).getPercentage() != -999.0) sumTaxPercentage += ((InvoiceLineVarious)currentInvoiceLine).getPercentage();
							sumOverAmount += ((InvoiceLineVarious)currentInvoiceLine).getOverAmount();
							sumAmount += currentInvoiceLine.getAmount();
							sumAdjBilledQty += currentInvoiceLine.getAdjustmentBilledQty();
							if (currentInvoiceLine.getAmount() < currentInvoiceLine.getAdjustmentAmount()) {
								sumPlusAdj += currentInvoiceLine.getAdjustmentAmount() - currentInvoiceLine.getAmount();
							} else {
								sumMinusAdj += currentInvoiceLine.getAmount() - currentInvoiceLine.getAdjustmentAmount();
							}
						} else {
							// The next line with this number is not a various line, so the current
							// line prints on its own.
							sbuf += printInvoiceLine(currentInvoiceLine,amountPants,amountShirts,shortDescr,sumAmount,sumAdjBilledQty,sumMinusAdj, sumPlusAdj,sumTaxPercentage, sumOverAmount,!nextWearerEqualCurrentWearer,totalWearerAmount,isTaxable);
							amountPants = 0;
							amountShirts = 0;
							shortDescr = EMPTY;
							sumAmount = 0;
							sumAdjBilledQty = 0;
							sumMinusAdj = 0;
							sumPlusAdj = 0;
							sumTaxPercentage = 0;
							sumOverAmount = 0;
							if (currentInvoiceLine.getInvoiceLineType().getType() != 18) {
								totalLinesPrintedPerPage++;
							}	
						}	
					}	
				} else {
					// A new line number follows, so the current line closes its group and prints.
					sbuf += printInvoiceLine(currentInvoiceLine,amountPants,amountShirts,shortDescr,sumAmount,sumAdjBilledQty,sumMinusAdj, sumPlusAdj,sumTaxPercentage, sumOverAmount,!nextWearerEqualCurrentWearer,totalWearerAmount,isTaxable);
					amountPants = 0;
					amountShirts = 0;
					shortDescr = EMPTY;
					sumAmount = 0;
					sumAdjBilledQty = 0;
					sumMinusAdj = 0;
					sumPlusAdj = 0;
					sumTaxPercentage = 0;
					sumOverAmount = 0;
					if (currentInvoiceLine.getInvoiceLineType().getType() != 18) {
						totalLinesPrintedPerPage++;
					}	
				}	
			} else { 
				// last line of the invoice
				isTaxable = isTaxable || (currentInvoiceLine.getTaxGroup() != null);
				// The last line always prints with printWearerTotal true, so a wearer run that
				// reaches the end of the invoice still shows its total.
				sbuf += printInvoiceLine(currentInvoiceLine,amountPants,amountShirts,shortDescr,sumAmount,sumAdjBilledQty,sumMinusAdj, sumPlusAdj,sumTaxPercentage, sumOverAmount,true,totalWearerAmount,isTaxable);
				amountPants = 0;
				amountShirts = 0;
				shortDescr = EMPTY;
				sumAmount = 0;
				sumAdjBilledQty = 0;
				sumMinusAdj = 0;
				sumPlusAdj = 0;
				sumTaxPercentage = 0;
				sumOverAmount = 0;
				if (currentInvoiceLine.getInvoiceLineType().getType() != 18) {
					totalLinesPrintedPerPage++;
				}	
			}
			// The subtotal survives only while the next line belongs to the same wearer.
			if (!nextWearerEqualCurrentWearer) {
				totalWearerAmount = 0.0;
				isTaxable = false;
			}	
			currentLine++;
			// page is full: print footer and start a new page
			if (totalLinesPrintedPerPage == 19) {
				// The footer is the final one only if this break came after the invoice's last
				// line. Otherwise a FORWARD footer prints and a new header follows.
				sbuf += printReportFooter(ih,currentLine == totalLinesPerInvoice);
				totalLinesPrintedPerPage = 0;
				if (currentLine < totalLinesPerInvoice) {
					sbuf += printReportHeader(ih,isOriginal);
				}
			}

		}

		// print the report footer
		if (needFooter) {
			if (driverName.equals(EMPTY)) {
				sbuf += printExtraEmptyLines(totalLinesPrintedPerPage);
			} else {
				sbuf += printExtraEmptyLines(totalLinesPrintedPerPage+1);
				sbuf += printDriverName();
			}
			sbuf += printReportFooter(ih,true);
		}
		return sbuf;
	}

	/**
	 * Builds the single ROUTE CONTACT row: the label right-aligned in 21 characters, a blank, then
	 * the driver name cut or padded to 40.
	 */
	private String printDriverName() 
	{
		String returnValue = EMPTY;

		returnValue += formatString("ROUTE CONTACT:",false, 21);
		returnValue += BLANK;
		returnValue += formatString(driverName,true, 40);

		returnValue += CRLF;

		return returnValue;
	}	


	/**
	 * Returns one CRLF per unused body line. With 12 lines already printed it yields 7, as k runs
	 * from 13 to 19. With 19 or more it returns an empty string.
	 */
	private String printExtraEmptyLines (int totalLinesPrintedPerPage) 
	{
		StringBuilder returnValue = new StringBuilder(EMPTY);

		int k;

		// fill the rest of the page with empty lines
		for (k=totalLinesPrintedPerPage+1;k<=19;k++) {
			ABSUtil.concatenateStringsToStringBuilder(returnValue, CRLF);
		}
		return returnValue.toString();
	}

	/**
	 * Right-aligns a line number in 3 characters. Numbers of 800 and above print as three blanks,
	 * e.g. 42 gives ' 42' and 812 gives '   '.
	 */
	private String printLineNumber(int lineNumber)
	{
		String hlp = EMPTY;
		if (lineNumber < 800) {
			hlp = String.valueOf(lineNumber);
		}
		return ABSUtil.LeftPad(hlp,3,' ');
	}	



	/**
	 * Formats an amount with the invoice's amount format and fits it to noOfChars. Shorter text is
	 * trimmed and left-padded; longer text keeps its leftmost characters, e.g. at width 6, 1234.57
	 * becomes 1234.5.
	 */
	private String printAmount (double amount, int noOfChars)
	{
		String hlp = this.numberFormatAmount.format(amount);
		if (hlp.trim().length() < noOfChars) {
			hlp = ABSUtil.LeftPad(hlp.trim(),noOfChars,' ');
		}
		if (hlp.length()>noOfChars) {
			hlp = hlp.substring(0,noOfChars);
		}
		return hlp;
	}	

	/**
	 * Same fitting rule as printAmount, but with the price format, whose minimum fraction digits
	 * follow the currency.
	 */
	private String printPrice (double price, int noOfChars)
	{
		String hlp = this.numberFormatPrice.format(price);
		if (hlp.trim().length() < noOfChars) {
			hlp = ABSUtil.LeftPad(hlp.trim(),noOfChars,' ');
		}
		if (hlp.length()>noOfChars) {
			hlp = hlp.substring(0,noOfChars);
		}
		return hlp;
	}

	/**
	 * Builds the adjustment block. It is 17 blanks when the invoice is not settled or the line has
	 * no reason code. Otherwise it is the reason code cut to 4 and left-aligned, the adjusted
	 * quantity right-aligned in 4 without decimals, and a blank. Then comes the minus adjustment,
	 * negated, when it is non-zero, or else the plus adjustment, right-aligned in at least 7.
	 * Example with two amount decimals: code DAMAGED, quantity 2, minus 1.25 gives 'DAMA   2
	 * -1.25'.
	 */
	private String printLineAdjustments (ReasonCode adjReasonCode,double adjBilledQty,double minusAdj,double plusAdj) throws ServerArchipelException
	{
		/* Code,Qty Adj,Minus Adj,Plus Adj */
		String hlp = EMPTY;
		String returnValue = EMPTY;
		String adjCode = EMPTY;
		if (!invoiceIsSettled) {
			hlp = EMPTY;
			returnValue += ABSUtil.LeftPad(hlp,17,' '); 
			return returnValue;
		} else {
			if (adjReasonCode == null) {
				hlp = EMPTY;
				returnValue += ABSUtil.LeftPad(hlp,17,' ');
				return returnValue;
			}
		}		
		this.pdReasonCode.loadInfo(adjReasonCode);
		adjCode = adjReasonCode.getCode();

		hlp = adjCode;
		if (hlp.length() > 4) hlp = hlp.substring(0,4);
		returnValue +=ABSUtil.rightPad(hlp,4,' ');
		// adjusted billed quantity is printed without decimals
		hlp = nf0.format(adjBilledQty);
		returnValue += ABSUtil.LeftPad(hlp,4,' ');
		// minus or plus adjustment takes 8 positions => one leading blank
		returnValue += BLANK;
		if (minusAdj != 0.0) {
			hlp = this.numberFormatAmount.format(-1.0 * minusAdj);
			returnValue += ABSUtil.LeftPad(hlp,7,' ');
		} else {
			hlp = this.numberFormatAmount.format(plusAdj);
			returnValue += ABSUtil.LeftPad(hlp,7,' ');
		}
		return returnValue;
	}

	/**
	 * Renders one invoice line as a fixed-width row chosen by line type, and for type 1 by subtype
	 * and billing method. The sum arguments carry values of earlier lines in the same group;
	 * printWearerTotal and totalWearer control the wearer subtotal. Tax lines (type 18) return an
	 * empty string and instead prepend a column to the footer's tax strings. Most rows share one
	 * grid: quantity 6, description 39, code 7, inventory 6, billed 6, price 9, amount 9 and tax
	 * flag, separated by blanks, followed by the adjustment block.
	 */
	private String printInvoiceLine(InvoiceLine il, double amountPants,double amountShirts,String shortDescr, double sumAmount,double sumAdjBilledQty,double sumMinusAdj,double sumPlusAdj,double sumTaxPercentage, double sumOverAmount,boolean printWearerTotal, double totalWearer,boolean isTaxable) throws ServerArchipelException
	{
		String returnValue = EMPTY;
		this.pdInvoiceLine.load(il);

		// nf1 prints billed quantities of types 3 and 4 with one decimal; nf2 prints percentages
		// and tax rates with two.
		NumberFormat nf1 = NumberFormat.getInstance();
		nf1.setMaximumFractionDigits(1);
		nf1.setMinimumFractionDigits(1);
		NumberFormat nf2 = NumberFormat.getInstance();
		nf2.setMaximumFractionDigits(2);
		nf2.setMinimumFractionDigits(2);
		il.getLineNumber();
		double plusAdjustment = 0;
		double minusAdjustment = 0;
		// Per-line adjustments are computed only for settled invoices; otherwise both stay 0.
		// Example: amount 10.00 with adjustment 12.50 gives plus 2.50, and with 8.00 gives minus
		// 2.00.
		if (invoiceIsSettled) {
			if (il.getAmount() < il.getAdjustmentAmount()) {
				plusAdjustment = il.getAdjustmentAmount() - il.getAmount();
				minusAdjustment = 0;
			} else {
				plusAdjustment = 0;
				minusAdjustment = il.getAmount() - il.getAdjustmentAmount();
			}
		}	
		Long subType = null;
		InvoiceLineProduct ilp = null;
		InvoiceLineVarious ilv = null;
		String invoiceLineLockerOrWearerumber4 = EMPTY;
		String invoiceLineLockerOrWearerumber6 = EMPTY;
		String hlp4 = EMPTY;
		String hlp6 = EMPTY;		
		String wearerName = EMPTY;
		// determine locker or wearer number and wearer name
		if (il instanceof InvoiceLineProduct) { 
			// The locker code is preferred, cut to 4 and to 6 characters and left-aligned. When it
			// is missing or blank, the wearer number takes its place, right-aligned in the 4-wide
			// version and left-aligned in the 6-wide one, e.g. wearer 1234567 gives '1234' and
			// '123456'.
			ilp = (InvoiceLineProduct) il;
			subType = ((InvoiceLineProduct)il).getInvoiceLineSubType();
			if (ilp.getWearerEmployment() != null) {
				if (ilp.getWearerEmployment().getLocker() != null) {
					if(ilp.getWearerEmployment().getLocker().getLocker() != null) {
						hlp4 = ilp.getWearerEmployment().getLocker().getLocker();
						if (hlp4.length() > 4) hlp4 = hlp4.substring(0,4);
						hlp4 = ABSUtil.rightPad(hlp4, 4, ' ');
						hlp6 = ilp.getWearerEmployment().getLocker().getLocker();
						if (hlp6.length() > 6) hlp6 = hlp6.substring(0,6);
						hlp6 = ABSUtil.rightPad(hlp6, 6, ' ');
					}	
				}
				if ("".equals(hlp4.trim())) {
					hlp4 = this.nf0.format(ilp.getWearerEmployment().getWearer().getWearerNumber());
					if (hlp4.length() > 4) hlp4 = hlp4.substring(0,4);
					hlp4 = ABSUtil.LeftPad(hlp4, 4, ' ');
				}	
				if ("".equals(hlp6.trim())) {
					hlp6 = this.nf0.format(ilp.getWearerEmployment().getWearer().getWearerNumber());
					if (hlp6.length() > 6) hlp6 = hlp6.substring(0,6);
					hlp6 = ABSUtil.rightPad(hlp6, 6, ' ');
				}
				// Once a wearer employment exists, its wearer is read directly. The name is
				// trimmed and cut to 14 characters, which fits the 15-wide name column of subtype
				// 1.
				wearerName = ilp.getWearerEmployment().getWearer().getFullName();
				wearerName = wearerName.trim();
				if (wearerName.length() >14) wearerName = wearerName.substring(0,14);
			}
			invoiceLineLockerOrWearerumber4 = hlp4;
			invoiceLineLockerOrWearerumber6 = hlp6;
		}	
		double percentage=0;
		double overAmount=0.0;
		if (il instanceof InvoiceLineVarious) { 
			ilv = (InvoiceLineVarious) il;
			// -999 marks an undefined percentage
			if (ilv.getPercentage() != -999.0) percentage =  ilv.getPercentage();
			// Tax lines print the summed over-amounts in the TAX BASE row.
			overAmount = ilv.getOverAmount();
		}	
		String hlpStr = EMPTY;
		// the layout of the printed line depends on the invoice line type
		switch(il.getInvoiceLineType().getType()) {

		// Type 1 needs a product line, since subType and ilp are set only for InvoiceLineProduct;
		// types 2, 5, 7, 8 and 9 read ilp as well.
		case 1:	
			switch((int)subType.longValue()) {

			case 0:
				switch (ilp.getBillingMethod()) {
				// Billing method 1 prints the literal EVEXCH in the quantity column. Method 2
				// shows delivered quantity and puts MIN USE after a 31-wide description, keeping
				// the 39-wide field. Any other method shows delivered quantity in both the first
				// column and the billed column.
				case 1:
					returnValue = formatString("EVEXCH",false, 6);
					returnValue += BLANK;
					returnValue += formatString(il.getDescription(),true,39);
					returnValue += BLANK;
					returnValue += formatString(il.getCode(),true,7);
					returnValue += BLANK;
					hlpStr = EMPTY;
					if (ilp.getInventoryQty() != 0.0) hlpStr = nf0.format(ilp.getInventoryQty());
					returnValue += formatString(hlpStr,false, 6);
					returnValue += BLANK;
					hlpStr = EMPTY;
					hlpStr = nf0.format(il.getBilledQty());
					returnValue += formatString(hlpStr,false, 6);
					returnValue += BLANK;
					hlpStr = EMPTY;
					// A price of -999.0 leaves the price column blank; the other layouts follow
					// the same rule.
					if (il.getPrice() != -999.0) hlpStr = this.numberFormatPrice.format(il.getPrice());
					returnValue += formatString(hlpStr,false, 9);
					returnValue += BLANK;
					hlpStr = EMPTY;
					// Non-extended lines leave the amount column blank, and a T follows the amount
					// when the line has a tax group.
					if (il.isExtend())  {
						hlpStr = this.numberFormatAmount.format(il.getAmount());
					}	
					returnValue += formatString(hlpStr,false, 9);
					if (il.getTaxGroup() != null) {
						returnValue += "T";
					} else {
						returnValue += BLANK;
					}	
					returnValue += BLANK;
					break;
				case 2:
					hlpStr = EMPTY;
					if (ilp.getDeliveredQty() != 0.0) hlpStr = nf0.format(ilp.getDeliveredQty());
					returnValue = formatString(hlpStr,false, 6);
					returnValue += BLANK;
					returnValue += formatString(il.getDescription(),true,31);
					returnValue += " MIN USE ";
					returnValue +=formatString(il.getCode(),true,7);
					returnValue += BLANK;
					hlpStr = EMPTY;
					if (ilp.getInventoryQty() != 0.0) hlpStr = nf0.format(ilp.getInventoryQty());
					returnValue += formatString(hlpStr,false, 6);
					returnValue += BLANK;
					hlpStr = EMPTY;
					hlpStr = nf0.format(il.getBilledQty());
					returnValue += formatString(hlpStr,false, 6);
					returnValue += BLANK;
					hlpStr = EMPTY;
					if (il.getPrice() != -999.0) hlpStr = this.numberFormatPrice.format(il.getPrice());
					returnValue += formatString(hlpStr,false, 9);
					returnValue += BLANK;
					hlpStr = EMPTY;
					if (il.isExtend())  {
						hlpStr = this.numberFormatAmount.format(il.getAmount());
					}	
					returnValue += formatString(hlpStr,false, 9);
					if (il.getTaxGroup() != null) {
						returnValue += "T";
					} else {
						returnValue += BLANK;
					}	
					returnValue += BLANK;
					break;
				default:
					hlpStr = EMPTY;
					if (ilp.getDeliveredQty() != 0.0) hlpStr = nf0.format(ilp.getDeliveredQty());
					returnValue = formatString(hlpStr,false, 6);
					returnValue += BLANK;
					returnValue += formatString(il.getDescription(),true,39);
					returnValue += BLANK;
					returnValue += formatString(il.getCode(),true,7);
					returnValue += BLANK;
					hlpStr = EMPTY;
					if (ilp.getInventoryQty() != 0.0) hlpStr = nf0.format(ilp.getInventoryQty());
					returnValue += formatString(hlpStr,false, 6);
					returnValue += BLANK;
					hlpStr = EMPTY;
					if (ilp.getDeliveredQty() != 0.0) hlpStr = nf0.format(ilp.getDeliveredQty());
					returnValue += formatString(hlpStr,false, 6);
					returnValue += BLANK;
					hlpStr = EMPTY;
					if (il.getPrice() != -999.0) hlpStr = this.numberFormatPrice.format(il.getPrice());
					returnValue += formatString(hlpStr,false, 9);
					returnValue += BLANK;
					hlpStr = EMPTY;
					if (il.isExtend())  {
						hlpStr = this.numberFormatAmount.format(il.getAmount());
					}	
					returnValue += formatString(hlpStr,false, 9);
					if (il.getTaxGroup() != null) {
						returnValue += "T";
					} else {
						returnValue += BLANK;
					}	
					returnValue += BLANK;
					break;
				}	
				returnValue += printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);	
				returnValue += CRLF;
				break;	

			// Wearer detail row: description 12, wearer name 15, size 5 and locker or wearer
			// number 4, with separating blanks, exactly fill the 39-wide description field of the
			// other layouts.
			case 1:
				hlpStr = EMPTY;
				if (ilp.getDeliveredQty() != 0.0) hlpStr = nf0.format(ilp.getDeliveredQty());
				returnValue = formatString(hlpStr,false, 6);
				returnValue += BLANK;
				returnValue += formatString(il.getDescription(),true, 12);
				returnValue += BLANK;
				returnValue += formatString(wearerName,true,15);
				returnValue += BLANK;
				hlpStr = EMPTY;
				if (ilp.getSizeDefinition() != null) hlpStr = ilp.getSizeDefinition().getCode(); 
				returnValue += formatString(hlpStr,true,5);
				returnValue += BLANK;
				returnValue += formatString(invoiceLineLockerOrWearerumber4,false,4);
				returnValue += BLANK;
				returnValue += formatString(il.getCode(),true,7);
				returnValue += BLANK;
				hlpStr = EMPTY;
				if (ilp.getInventoryQty() != 0.0) hlpStr = nf0.format(ilp.getInventoryQty());
				returnValue += formatString(hlpStr,false, 6);
				returnValue += BLANK;
				hlpStr = EMPTY;
				hlpStr = nf0.format(il.getBilledQty());
				returnValue += formatString(hlpStr,false, 6);
				returnValue += BLANK;
				hlpStr = EMPTY;
				if (il.getPrice() != -999.0) hlpStr = this.numberFormatPrice.format(il.getPrice());
				returnValue += formatString(hlpStr,false, 9);
				returnValue += BLANK;
				// the wearer total is printed on the last line of the wearer
				if (printWearerTotal) {
					// The subtotal arrives without this line's amount, which is added here whether
					// or not the line is extended. Example: earlier lines of 2.00 and 3.00 plus
					// this line's 1.50 print 6.50. The T shows if any line of the wearer had a tax
					// group.
					totalWearer += il.getAmount();
					hlpStr = this.numberFormatAmount.format(totalWearer);
					returnValue += formatString(hlpStr,false, 9);
					if (isTaxable || (il.getTaxGroup() != null)) {
						returnValue += "T";
					} else {
						returnValue += BLANK;
					}	
					returnValue += BLANK;
				} else {
					hlpStr = EMPTY;
					// Lines inside a wearer run leave the amount and flag blank, so only the
					// wearer's last row carries the total.
					returnValue +=ABSUtil.LeftPad(hlpStr,10,' ');				
				}	
				returnValue += printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
				returnValue += CRLF;
				break;	

			// Subtype 2 prints a summary row. Its amount and adjustments add the group's earlier
			// sums to its own, e.g. earlier lines of 20.00 and this line's 5.00 print 25.00. The
			// quantity passed on adds the earlier adjusted quantities to its own billed quantity.
			case 2:
				returnValue = formatString(BLANK,false, 6);
				returnValue += BLANK;
				returnValue += formatString(il.getDescription(),true,39);
				returnValue += BLANK;
				hlpStr = EMPTY;
				returnValue += formatString(hlpStr,false, 7);
				returnValue += BLANK;
				hlpStr = EMPTY;
				returnValue += formatString(hlpStr,false, 6);
				returnValue += BLANK;
				hlpStr = EMPTY;
				returnValue += formatString(hlpStr,false, 6);
				returnValue += BLANK;
				hlpStr = EMPTY;
				returnValue += formatString(hlpStr,false, 9);
				returnValue += BLANK;
				hlpStr = EMPTY;
				if (il.isExtend())  {
					hlpStr = this.numberFormatAmount.format(sumAmount + il.getAmount());
				}	
				returnValue += formatString(hlpStr,false, 9);
				if (il.getTaxGroup() != null) {
					returnValue += "T";
				} else {
					returnValue += BLANK;
				}	
				returnValue += BLANK;
				returnValue += printLineAdjustments(il.getAdjustmentReason(),sumAdjBilledQty + il.getBilledQty(),sumMinusAdj + minusAdjustment,sumPlusAdj + plusAdjustment);
				returnValue += CRLF;
				break;

			// Subtype 3 shows the wearer name in the description field, with no quantities or
			// price.
			case 3:
				returnValue = returnValue + formatString(BLANK,false, 6); 
				returnValue = returnValue +BLANK;
				returnValue = returnValue +formatString(wearerName,true,39);
				returnValue = returnValue +BLANK;
				returnValue = returnValue +formatString(BLANK,true, 7);
				returnValue = returnValue +BLANK;
				returnValue = returnValue +formatString(BLANK,false, 6);
				returnValue = returnValue +BLANK;
				returnValue = returnValue +formatString(BLANK,false, 6);
				returnValue = returnValue +BLANK;
				hlpStr = "";
				returnValue = returnValue +formatString(hlpStr,false, 9);
				returnValue = returnValue +BLANK;
				hlpStr = "";
				if (il.isExtend())  {
					hlpStr = this.numberFormatAmount.format(il.getAmount());
				}	
				returnValue = returnValue +formatString(hlpStr,false, 9);
				if (il.getTaxGroup() != null) {
					returnValue = returnValue + "T";
				} else {
					returnValue = returnValue + BLANK;
				}	
				returnValue = returnValue +BLANK;
				returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
				returnValue = returnValue +CRLF;
				break;	

			// Subtype 4 uses the standard grid with delivered, inventory and billed quantities.
			case 4:
				hlpStr = EMPTY;
				if (ilp.getDeliveredQty() != 0.0) hlpStr = nf0.format(ilp.getDeliveredQty());
				returnValue = formatString(hlpStr,false, 6);
				returnValue += BLANK;
				returnValue += formatString(il.getDescription(),true,39);
				returnValue += BLANK;
				returnValue += formatString(il.getCode(),true,7);
				returnValue += BLANK;
				hlpStr = EMPTY;
				if (ilp.getInventoryQty() != 0.0) hlpStr = nf0.format(ilp.getInventoryQty());
				returnValue += formatString(hlpStr,false, 6);
				returnValue += BLANK;
				hlpStr = EMPTY;
				hlpStr = nf0.format(il.getBilledQty());
				returnValue += formatString(hlpStr,false, 6);
				returnValue += BLANK;
				hlpStr = EMPTY;
				if (il.getPrice() != -999.0) hlpStr = this.numberFormatPrice.format(il.getPrice());
				returnValue += formatString(hlpStr,false, 9);
				returnValue += BLANK;
				hlpStr = EMPTY;
				if (il.isExtend())  {
					hlpStr = this.numberFormatAmount.format(il.getAmount());
				}	
				returnValue += formatString(hlpStr,false, 9);
				if (il.getTaxGroup() != null) {
					returnValue += "T";
				} else {
					returnValue += BLANK;
				}	
				returnValue += BLANK;
				returnValue += printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
				returnValue += CRLF;
				break;

			// Subtype 5 shows only the description, billed quantity and amount.
			case 5:
				returnValue = formatString(BLANK,false, 6);
				returnValue += BLANK;
				returnValue += formatString(il.getDescription(),true,39);
				returnValue += BLANK;
				returnValue += formatString(BLANK,true, 7);
				returnValue += BLANK;
				returnValue += formatString(BLANK,false, 6);
				returnValue += BLANK;
				hlpStr = EMPTY;
				hlpStr = nf0.format(il.getBilledQty());
				returnValue += formatString(hlpStr,false, 6);
				returnValue += BLANK;
				hlpStr = EMPTY;
				returnValue += formatString(hlpStr,false, 9);
				returnValue += BLANK;
				hlpStr = EMPTY;
				if (il.isExtend())  {
					hlpStr = this.numberFormatAmount.format(il.getAmount());
				}	
				returnValue += formatString(hlpStr,false, 9);
				if (il.getTaxGroup() != null) {
					returnValue += "T";
				} else {
					returnValue += BLANK;
				}	
				returnValue += BLANK;
				returnValue += printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
				returnValue += CRLF;
				break;

			// Unknown subtypes print nothing.
			default:
				break;	
			}
			break;

		case 2:
			hlpStr = "";
			if (ilp.getDeliveredQty() != 0.0) hlpStr = nf0.format(ilp.getDeliveredQty());
			returnValue = formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getCode(),true,7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (ilp.getInventoryQty() != 0.0) hlpStr = nf0.format(ilp.getInventoryQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		// Types 3 and 4 show billed quantity with one decimal, e.g. 2.5, instead of a whole
		// number.
		case 3:
		case 4:
			returnValue = formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getCode(),true,7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf1.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		// Type 5 shows billed quantity in both the first column and the billed column.
		case 5:
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = formatString(hlpStr,false, 6);
			returnValue = returnValue + BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getCode(),true,7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (ilp.getInventoryQty() != 0.0) hlpStr = nf0.format(ilp.getInventoryQty());
			returnValue += formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		case 6:
			returnValue = formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(BLANK,true, 7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		// Types 7 and 8 add INV MAINT after a 29-wide description, keeping the 39-wide field; type
		// 7 also shows billed quantity in the first column.
		case 7:
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,29);
			returnValue = returnValue +" INV MAINT";
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getCode(),true,7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (ilp.getInventoryQty() != 0.0) hlpStr = nf0.format(ilp.getInventoryQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		case 8:
			returnValue = formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,29);
			returnValue = returnValue +" INV MAINT";
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getCode(),true,7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (ilp.getInventoryQty() != 0.0)
				hlpStr = nf0.format(ilp.getInventoryQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		// When the line has a wearer, type 9 replaces the description with the wearer name (28)
		// and the locker or wearer number (10); otherwise the full description prints.
		case 9:
			hlpStr = "";
			if (ilp.getDeliveredQty() != 0.0) hlpStr = nf0.format(ilp.getDeliveredQty());
			returnValue = formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			if (!wearerName.equals("")) {
				returnValue = returnValue +formatString(wearerName,true,28);
				returnValue = returnValue +BLANK;
				returnValue = returnValue +formatString(invoiceLineLockerOrWearerumber6,true, 10);
			} else {
				returnValue = returnValue +formatString(il.getDescription(),true,39);
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getCode(),true,7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (ilp.getInventoryQty() != 0.0) hlpStr = nf0.format(ilp.getInventoryQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		// The fixed label RESIDUAL VALUE replaces the line description.
		case 10:
			returnValue = formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString("RESIDUAL VALUE",true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(BLANK,true, 7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(BLANK,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		case 11:
			returnValue = formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getCode(),true,7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		case 12:
			returnValue = returnValue + formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			if (!wearerName.equals("")) {
				// only the first line of a wearer gets the name + INIT DELIV
				if (this.prevWearer == NOT_EXISTING_WEARER_NUMBER) {
					// 17 characters of name plus ' INIT DELIV' (11) fill the same 28 positions as
					// the plain name.
					returnValue = returnValue + formatString(wearerName,true,17);
					returnValue = returnValue +" INIT DELIV";
					// Storing the wearer number ends the opening row of the run. Later type-12
					// lines print the name in the full 28 width until a line of another type or a
					// new invoice resets prevWearer.
					this.prevWearer = ilp.getWearerEmployment().getWearer().getWearerNumber();
				} else {
					returnValue = returnValue + formatString(wearerName,true,28);
				}
				returnValue = returnValue + BLANK;
				returnValue = returnValue +formatString(invoiceLineLockerOrWearerumber6,true, 10);
			} else {
				returnValue = returnValue +formatString(il.getDescription(),true,39);
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getCode(),true,7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		// Percentage lines print the rate with two decimals in the quantity column, and hide the
		// price when it is 0 as well as when it is -999.
		case 13:
			hlpStr = "";
			if (percentage != 0.0) hlpStr = nf2.format(percentage);
			returnValue = formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(BLANK,true, 7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0 && il.getPrice() != 0.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		// Type 14 shows only the description, code and amount.
		case 14:
			returnValue = formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getCode(),true,7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		case 15:
			returnValue = formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(BLANK,true, 7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			hlpStr = nf0.format(il.getBilledQty());
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.getPrice() != -999.0) {
				hlpStr = this.numberFormatPrice.format(il.getPrice());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		// Type 16 puts the two-decimal percentage in a 9-wide field after a 29-wide description.
		case 16:
			returnValue = formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(il.getDescription(),true,29);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (percentage != 0.0) hlpStr = nf2.format(percentage);
			returnValue = returnValue +formatString(hlpStr,true, 9);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(BLANK,true, 7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;	

		case 17:
			returnValue = returnValue +formatString(BLANK,false, 6); 
			returnValue = returnValue +BLANK;
			// The fixed label DELIVERY MINIMUM replaces the line description.
			returnValue = returnValue +formatString("DELIVERY MINIMUM",true,39);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(BLANK,true, 7);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			returnValue = returnValue +formatString(hlpStr,false, 6);
			returnValue = returnValue +BLANK;
			returnValue = returnValue +formatString(BLANK,false, 9);
			returnValue = returnValue +BLANK;
			hlpStr = "";
			if (il.isExtend())  {
				hlpStr = this.numberFormatAmount.format(il.getAmount());
			}	
			returnValue = returnValue +formatString(hlpStr,false, 9);
			if (il.getTaxGroup() != null) {
				returnValue = returnValue + "T";
			} else {
				returnValue = returnValue + BLANK;
			}	
			returnValue = returnValue +BLANK;
			returnValue = returnValue +printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment);
			returnValue = returnValue +CRLF;
			break;

		case 18:
			// tax lines are collected into the footer columns; values of grouped lines are summed
			hlpStr = nf2.format(sumTaxPercentage+percentage);
			hlpStr = formatString(hlpStr,false,7);
			// Each tax line prepends a 10-character column: a blank, a 2-character code and the
			// rate right-aligned in 7. The most recent tax line is therefore leftmost, e.g. code
			// ST at 6.25 then code CT at 1.00 gives ' CT   1.00 ST   6.25'.
			taxRate = BLANK + formatString(il.getCode(),true,2)
			+ hlpStr +taxRate;

			hlpStr = this.numberFormatAmount.format (sumOverAmount+overAmount);
			hlpStr = formatString(hlpStr,false,10);
			// Base and total columns are prepended the same way, 10 characters each, so the three
			// footer rows stay aligned column by column.
			taxBase = hlpStr + taxBase;
			hlpStr = this.numberFormatAmount.format(sumAmount+il.getAmount());
			hlpStr = formatString(hlpStr,false,10);
			taxTotal = hlpStr + taxTotal;

			if (invoiceIsSettled) {
				// Net tax adjustment (plus minus minus), printed in the footer of settled
				// invoices.
				adjTax += plusAdjustment - minusAdjustment;
			}
			// Counts tax columns; the footer keeps at most 5.
			addedTaxColumns++;
			break;	

		default:
			break;
		}
		return returnValue;
	}	

	/**
	 * Returns the code of the delivered-to customer's delivery scheme with the lowest frequency.
	 * Ties keep the first scheme met, e.g. frequencies 4, 2, 2 pick the first scheme with 2. No
	 * customer or no schemes yields an empty string.
	 */
	private String getCustomerDeliveryScheme()
	{
		String minDelSchemeCode = "";
		if (deltoCust == null) {
			return minDelSchemeCode;
		}	
		int freq;
		int minFreq = 999999;
		CustomerDeliveryScheme cds;
		ArrayList delSchemes = deltoCust.getAllDeliverySchemes();
		if (delSchemes != null) {
			for (Iterator it = delSchemes.iterator(); it.hasNext(); ) {
				cds = (CustomerDeliveryScheme) it.next();
				freq = cds.getFrequency();
				if (freq < minFreq) {
					minDelSchemeCode = cds.getCode();
					minFreq = freq;
				}	
			}	

		}	
		return minDelSchemeCode;
	}	

	/**
	 * Builds a 7-character string with one position per day. Each position holds the delivery type
	 * of the delivered-to customer's delivery day for that day, or a blank when there is none. Day
	 * numbers must be 1 to 7, e.g. day 1 type D and day 4 type D give 'D  D   '. No customer or no
	 * list gives an empty string.
	 */
	private String getCustomerDeliveryDays() throws ServerArchipelException {
		StringBuilder returnValue = new StringBuilder("");
		int k;
		char[] custDelDays  = {' ',' ',' ',' ',' ',' ',' '};
		if (deltoCust == null) {
			return returnValue.toString();
		}	

		DeliveryDay delDay;
		ArrayList customerDeliveryDays = pdCustomer.getAllDeliveryDays(deltoCust.getID(),1);
		if (customerDeliveryDays != null) {
			for (Iterator it = customerDeliveryDays.iterator(); it.hasNext(); ) {
				delDay = (DeliveryDay) it.next();
				custDelDays[delDay.getDayNumber()-1] = delDay.getDeliveryType();
			}	
			returnValue = new StringBuilder("");
			for (k=0;k<7;k++) {
				ABSUtil.concatenateStringsToStringBuilder(returnValue, String.valueOf(custDelDays[k]));
			}
		} else {
			returnValue = new StringBuilder("");
		}
		return  returnValue.toString();
	}	

	/**
	 * Name of the customer's invoice contact person as returned by pdContactPerson, or an empty
	 * string when the customer is null or has none.
	 */
	private String getContactPersonWithICOFunction(Customer cust) throws ServerArchipelException {
		String returnValue = EMPTY;
		if (cust != null) {
			ContactPerson c = pdContactPerson.getInvoiceContactPerson(cust.getID());
			if (c != null) {
				returnValue = c.getName();
			}
		}	
		return returnValue;
	}	

	/**
	 * Fills the per-invoice fields read by the header, line and footer builders. It first clears
	 * the tax column strings and the driver name, because tax lines prepend to those strings. It
	 * then loads the route and driver, both customers, the reason code, business unit, plant and
	 * plant address. Last it sets the date text, payment term, settled flag and the currency-based
	 * decimals of the price and amount formats.
	 */
	private void initInvoiceData(InvoiceHeader ih) throws ServerArchipelException {
		taxRate = EMPTY;
		taxBase = EMPTY;
		taxTotal = EMPTY;
		adjTax = 0;
		addedTaxColumns = 0;
		invoiceRouteStop = null;
		invoiceRoute = null;
		driverName = EMPTY;

		if (ih.getRouteStop()!= null) {
			invoiceRouteStop = ih.getRouteStop();
			invoiceRoute = ih.getRouteStop().getRoute();
			if (invoiceRoute != null) {
				invoiceRoute.getDepot();
				this.pdRoute.loadInfo(invoiceRoute);
				if (invoiceRoute.getDriver() != null) {
					this.pdEmployee.loadInfo(invoiceRoute.getDriver());
					// The trimmed driver name later decides whether the last page gets a ROUTE
					// CONTACT row.
					driverName = invoiceRoute.getDriver().getName().trim();
				}	
			}
		}
		// The printed bill-to name and number are the debtor's legal name and number, set on the
		// copy after the load call.
		billtoCust = (Customer)ih.getDebtor().makeCopy(); 
		this.pdCustomer.load(billtoCust);

		billtoCust.setName(ih.getDebtor().getLegalName());
		billtoCust.setNumber(ih.getDebtor().getNumber());
		billtoAddress = ih.getAddress();
		billtoCust.getCustomerBillingInfo();    

		// The delivered-to customer gets the same legal-name treatment. Its delivery schemes and
		// invoice contact person are the ones printed in the header.
		deltoCust = (Customer)ih.getCustomer().makeCopy(); 
		if (deltoCust != null) {
			this.pdCustomer.load(deltoCust);
			deltoCust.setName(ih.getCustomer().getLegalName());
			deltoCust.setNumber(ih.getCustomer().getNumber());
			ih.getAddress();
		}
		// The invoice-level reason code has its details loaded here; line reason codes are loaded
		// as needed in printLineAdjustments.
		invoiceAdjustmentReasonCode = ih.getAdjustmentReason();
		if (invoiceAdjustmentReasonCode != null) {
			this.pdReasonCode.loadDetails(invoiceAdjustmentReasonCode);
		}

		invoiceBU = ih.getInvoiceBusinessUnit();
		if (invoiceBU != null) {  
			this.pdBussinesUnit.loadInfo(invoiceBU);
		}	
		// Plant and plant address stay null without a business unit. printReportHeader reads both
		// directly, so a printed invoice needs a business unit whose plant has an address.
		invoicePlant = invoiceBU != null ? invoiceBU.getPlant() : null;
		if (invoicePlant != null) {
			this.pdPlant.loadInfo(invoicePlant);
		}	
		invoicePlantAddress = invoicePlant != null ? invoicePlant.getAddress() : null;
		if (invoicePlantAddress != null) {
			this.pdAddress.loadInfo(invoicePlantAddress);
		}	
		invoiceDate = ih.getInvoiceDate();
		// The date prints as month/day/four-digit year, e.g. month 3 and day 7 give 03/07 followed
		// by the year.
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		invoiceDateStr = EMPTY;
		invoiceDateStr = df.format(invoiceDate);

		CHG_COD = "CHARGEG";
		if (ih.getRealCollectionType() == 1) {
			CHG_COD = "C.O.D.";
		}	
		// The contact person comes from the delivered-to customer, not the bill-to customer.
		contacPersonName = EMPTY;
		contacPersonName = getContactPersonWithICOFunction(deltoCust);
		invoiceInitialized = true;
		// Status code 2 marks a settled invoice.
		invoiceIsSettled = ih.getStatus().getCode().equals("2");
		// Decimals come from the invoice currency: prices use its decimals and amounts use its
		// invoice-amount decimals. Both print without thousands separators.
		numberFormatPrice.setMinimumFractionDigits(ih.getCurrency().getDecimals());
		numberFormatPrice.setMinimumFractionDigits(ih.getCurrency().getDecimals());
		numberFormatPrice.setGroupingUsed(false);
		numberFormatAmount.setMinimumFractionDigits(ih.getCurrency().getInvoiceAmountDecimals());
		numberFormatAmount.setMaximumFractionDigits(ih.getCurrency().getInvoiceAmountDecimals());
		numberFormatAmount.setGroupingUsed(false);		
	}	

	/**
	 * Shorthand for formatString that keeps the leftmost characters when the text is too long.
	 */
	private String formatString(String hlp,boolean leftAlign, int positions)
	{
		return formatString(hlp, leftAlign, positions, false);

	}	
	/**
	 * Trims the text (null becomes empty) and cuts it to positions characters, keeping the right
	 * end when trimRight is set and the left end otherwise. It then pads: leftAlign pads on the
	 * right, otherwise on the left. Example: '123456789012' at 9 with trimRight gives '456789012',
	 * and 'ABC' at 5 right-aligned gives '  ABC'.
	 */
	private String formatString(String hlp,boolean leftAlign, int positions, boolean trimRight)
	{
		String hlpStr = "";
		if (hlp != null) hlpStr = hlp.trim();
		if (hlpStr.length() > positions) {
			if (trimRight) {
				hlpStr = hlpStr.substring(hlpStr.length()-positions,hlpStr.length());
			} else {	
				hlpStr = hlpStr.substring(0,positions);
			}	
		}	
		if (leftAlign) {
			hlpStr = ABSUtil.rightPad(hlpStr,positions,' ');
		} else {
			hlpStr = ABSUtil.LeftPad(hlpStr,positions,' ');
		}	
		return hlpStr;
	}	
	/* print the report header part of the Report */
	private String printReportHeader(InvoiceHeader ih,boolean isOriginal) throws ServerArchipelException
	{
		// Each header opens a new page. The counter advances first, so page 1 is the first header
		// of an invoice, and only that page gets the invoice comment row. The header reads
		// invoicePlantAddress, invoicePlant, billtoCust and billtoAddress, which initInvoiceData
		// sets.
		String returnValue = EMPTY;
		currentPageNumber++;
		if (!invoiceInitialized) {
			initInvoiceData(ih);
		}
		returnValue += ABSUtil.rightPad(BLANK,25,' ');
		returnValue += formatString(invoicePlantAddress.getStreet(),true, 29);
		if (isOriginal) {
			returnValue += formatString(BLANK,true, 26);
			// ' ORIGINAL' is trimmed and right-aligned back to 9 characters. This exact text
			// before CRLF is what printInvoices replaces with DUPLICATE for copies.
			returnValue += formatString(" ORIGINAL",false, 9);
		} else {	
			returnValue += formatString(BLANK,true, 26);
			returnValue += formatString("DUPLICATE",false, 9);
		}	
		returnValue += CRLF;
		returnValue += formatString(BLANK,true, 25);
		returnValue += formatString(invoicePlantAddress.getCity(),true,19);
		returnValue += ", ";
		returnValue +=formatString(invoicePlantAddress.getState(),true,2);		
		returnValue += BLANK;
		returnValue +=formatString(invoicePlantAddress.getZipCode(),true,5);		
		returnValue +=formatString(BLANK,true,9);
		String hlpStr = getCustomerDeliveryScheme();
		returnValue += formatString(hlpStr,true, 5);
		// Collection type 1 adds a PAY YOUR RTE PERSON note to the second header line.
		if (ih.getRealCollectionType() == 1) {
			returnValue +=formatString("PAY YOUR RTE PERSON",true, 22);
		}	
		returnValue += CRLF;
		returnValue += formatString(BLANK,true, 25);
		// Plant phone and fax follow PH and FX labels, each in 12 characters.
		returnValue +=  "PH" + formatString(invoicePlant.getPhoneNo(),true,12);

		returnValue += BLANK;
		returnValue +=  "FX" + formatString(invoicePlant.getFaxNo(),true,12);
		returnValue += formatString(BLANK,true, 2);
		long hlpNr = 0;
		if (invoiceRoute != null) hlpNr = invoiceRoute.getRouteNumber();
		hlpStr = String.valueOf(hlpNr).trim();
		// The route number keeps its last 6 digits when it is longer, and 0 prints when there is
		// no route.
		returnValue += formatString(hlpStr,true,6,true);
		returnValue += BLANK;
		// The day of week here comes from the invoice date, not from the route driving date used
		// in the progress messages.
		hlpStr = shortDayDescription[ABSUtil.getABSDayOfWeek(invoiceDate) - 1];
		returnValue +=  formatString(hlpStr,true,3);

		returnValue += CRLF;
		returnValue +=formatString(billtoCust.getName(),true, 24);
		returnValue +=  "  ";

		returnValue += formatString(this.contacPersonName,true,27);
		returnValue += formatString(BLANK,true,17);
		hlpStr = String.valueOf(billtoCust.getNumber()).trim();
		// Customer and invoice numbers are right-aligned in 9, keeping the last 9 digits when
		// longer.
		returnValue += formatString(hlpStr,false, 9,true);
		returnValue += BLANK;

		hlpStr = String.valueOf(ih.getInvoiceNumber());
		returnValue += formatString(hlpStr,false, 9,true);

		returnValue += CRLF;
		returnValue += formatString(billtoAddress.getStreet(),true,24);

		returnValue +=formatString(BLANK,true, 2);
		// The purchase order appears only when one exists, cut or padded to 20.
		if (ih.getPurchaseOrder() != null) {
			returnValue += "ORDER #: ";
			returnValue += formatString(ih.getPurchaseOrder(),true, 20);
		}
		returnValue += CRLF;
		returnValue += formatString(billtoAddress.getCity(),true, 15);
		returnValue += BLANK;
		returnValue += formatString(billtoAddress.getState(),true, 3);
		returnValue += BLANK;
		returnValue += formatString(billtoAddress.getZipCode(),true, 5);
		returnValue += BLANK;
		returnValue += "PH" + formatString(billtoCust.getPhoneNo(),true, 12);
		returnValue += formatString(BLANK,true, 31);
		// CHG_COD is cut to 6, so CHARGEG prints as CHARGE while C.O.D. fits exactly.
		returnValue += formatString(this.CHG_COD,true, 6);
		returnValue += formatString(BLANK,true, 2);
		returnValue += formatString(this.invoiceDateStr,true, 10);

		returnValue += CRLF;
		// UNIT PRC occupies positions 70 to 77, ending where the 9-wide price column of the body
		// rows ends.
		returnValue += formatString(BLANK,true,70);
		returnValue += "UNIT PRC";

		returnValue += (CRLF);
		// the invoice comment is printed on the first page only
		if (currentPageNumber == 1) {
			if (ih.getInvoiceComments() != null) {
				returnValue +=  formatString(BLANK,true,7);
				// replace line feeds with blanks
				hlpStr = ih.getInvoiceComments();
				// Line feeds become blanks so the comment stays on one row of at most 82
				// characters.
				hlpStr = hlpStr.replaceAll("\n", " ");
				returnValue += formatString(hlpStr,true,82);
				returnValue +=(CRLF);
			}
		}	
		// Marks the page open until printReportFooter closes it.
		needFooter = true;
		return returnValue;
	}	

	/* print the report footer part of the Report */
	private String printReportFooter(InvoiceHeader ih,boolean lastPage) throws ServerArchipelException
	{
		// Closing the page first lets printInvoice know that no final footer is owed.
		needFooter = false;
		String returnValue = EMPTY;
		// Pages before the last carry only FORWARD markers and the page number; settled invoices
		// also show FORWARD in the adjustment columns.
		if (!lastPage) {
			if (invoiceIsSettled) {
				returnValue += formatString(BLANK,true, 99);
				returnValue += "FORWARD";
			}
			returnValue +=(CRLF);
			returnValue +=(CRLF);
			returnValue +=(CRLF);
			returnValue += formatString(BLANK,true, 80);
			returnValue += "FORWARD";
			if (invoiceIsSettled) { 
				returnValue +=  formatString(BLANK,true, 12);
				returnValue += "FORWARD";
			}
			returnValue += CRLF;
			returnValue += CRLF;
			returnValue += formatString(BLANK,true, 63);
			returnValue += "PAGE";
			String hlpStr = String.valueOf(currentPageNumber);
			returnValue += formatString(hlpStr,false, 4);
			if (invoiceIsSettled) {
				returnValue +=  formatString(BLANK,true, 28);
				returnValue += "FORWARD";
			}	
			returnValue +=  (CRLF);
			returnValue += (CRLF);
			return returnValue;
		}	
		if (!invoiceInitialized) {
			initInvoiceData(ih);
		}	
		// at most 5 tax columns are printed
		if (addedTaxColumns > 0) {
			// Each column is 10 characters wide, so cutting every row to 50 keeps the five
			// leftmost columns, which are the last five tax lines processed.
			if (addedTaxColumns > 5) {
				taxRate = taxRate.substring(0,50);
				taxBase = taxBase.substring(0,50);
				taxTotal = taxTotal.substring(0,50);
				addedTaxColumns = 5;
			}	
			// Row labels are 9 characters long, so two columns make taxRate 9 + 20 = 29 long.
			taxRate = "TAX RATE " + taxRate;
			taxBase = "TAX BASE " + taxBase;
			taxTotal = "TAX      " + taxTotal;
		}
		// Delivery instructions share each of the three rows with a tax row. Their width is 68
		// minus (tax row length + 1), e.g. 67 with no tax lines and 38 with two columns. Longer
		// instructions continue on the next two rows, and anything past three widths is dropped.
		int lengthTaxLine = taxRate.length()+1;		
		String deliveryInstructions = "";
		// Instructions come from the route stop's route-list text; no stop or no text leaves them
		// empty.
		if (invoiceRouteStop != null) {
			if (invoiceRouteStop.getRoutListInstructions() != null) {
				deliveryInstructions = invoiceRouteStop.getRoutListInstructions();
			}	
		}	
		String hlpStr = deliveryInstructions.trim();
		if (hlpStr.length() > (68-lengthTaxLine)) hlpStr = hlpStr.substring(0,68-lengthTaxLine);
		returnValue +=formatString(hlpStr, true, 68-lengthTaxLine);
		returnValue +=" ";
		returnValue +=formatString(taxRate, true, lengthTaxLine);

		returnValue += formatString(" ",false, 30);
		if (invoiceIsSettled) {
			// Settled invoices repeat the pre-billed amount at the end of the first row.
			hlpStr = this.numberFormatAmount.format(ih.getPreBilledAmount());
			returnValue += formatString(hlpStr,false, 7);
		}	
		returnValue += CRLF;
		hlpStr = "";
		if (deliveryInstructions != null) {
			if (deliveryInstructions.trim().length() > (68-lengthTaxLine)) {
				if (deliveryInstructions.trim().length() > (2*(68-lengthTaxLine))) {
					hlpStr = deliveryInstructions.trim().substring(68-lengthTaxLine,2*(68-lengthTaxLine));
				} else {
					hlpStr = deliveryInstructions.trim().substring(68-lengthTaxLine,deliveryInstructions.trim().length());
				}
			}	
		}	
		returnValue += formatString(hlpStr,true, 68-lengthTaxLine);
		returnValue += " ";
		returnValue += formatString(taxBase,true, lengthTaxLine);
		// SUBTOTAL is the amount excluding VAT, and TOTAL TAX is the pre-billed amount minus that
		// subtotal, e.g. 107.00 and 100.00 give 7.00.
		if (addedTaxColumns > 0) {
			hlpStr = "SUBTOTAL ";
			returnValue += hlpStr;
			hlpStr = this.numberFormatAmount.format(ih.getTotalAmountExclVAT());
			returnValue += formatString(hlpStr,false, 10);
		}
		returnValue +=  CRLF;
		hlpStr = "";
		if (deliveryInstructions != null) {
			if (deliveryInstructions.trim().length() > (2*(68-lengthTaxLine))){
				if (deliveryInstructions.trim().length() > (3*(68-lengthTaxLine))) {
					hlpStr = deliveryInstructions.trim().substring(2*(68-lengthTaxLine),3*(68-lengthTaxLine));
				} else {
					hlpStr = deliveryInstructions.trim().substring(2*(68-lengthTaxLine),deliveryInstructions.trim().length());
				}	
			}	
		}	
		returnValue += formatString(hlpStr,true, 68-lengthTaxLine);
		returnValue += " ";
		returnValue += formatString(taxTotal,true, lengthTaxLine);
		if (addedTaxColumns> 0) {
			hlpStr = "TOTAL TAX";
			returnValue += hlpStr;
			hlpStr = this.numberFormatAmount.format(ih.getPreBilledAmount() - ih.getTotalAmountExclVAT());
			returnValue += formatString(hlpStr,false, 10);
		}	
		returnValue +=(CRLF);
		returnValue +=  formatString(BLANK,false, 10);
		// 10 blanks plus a 78-wide field make the pre-billed amount end in position 87, the same
		// column where the body amounts end.
		hlpStr = this.numberFormatAmount.format(ih.getPreBilledAmount());
		returnValue += formatString(hlpStr,false, 78);
		if (invoiceIsSettled) {
			returnValue +=  formatString(BLANK,false, 11);
			double hlpDouble;
			hlpStr = "";
			// Net invoice adjustment (plus minus minus), left blank when it is zero.
			hlpDouble = ih.getTotalPlusAdjustment() - ih.getTotalMinusAdjustment();
			if (hlpDouble != 0.0) {
				hlpStr = this.numberFormatAmount.format(hlpDouble);
			}	
			returnValue += formatString(hlpStr,false, 7);
		}	
		returnValue += (CRLF);
		// Settled invoices add the net tax adjustment collected from tax lines, right-aligned in
		// 106.
		if (invoiceIsSettled) {
			hlpStr = "";
			if (adjTax != 0) {
				hlpStr = this.numberFormatAmount.format(adjTax);
			}			
			returnValue += formatString(hlpStr,false, 106);
		}	
		returnValue += (CRLF);
		returnValue += formatString(BLANK,true, 63);
		// Single-page invoices omit PAGE but keep 8 blanks, so END stays in the same place.
		if (currentPageNumber > 1) {
			returnValue += "PAGE";
			hlpStr = String.valueOf(currentPageNumber);
			returnValue += formatString(hlpStr,false, 4);
		} else {
			returnValue +=  formatString(BLANK,false, 8);
		}	
		// END marks the last page of every invoice.
		returnValue += " END";
		returnValue += formatString(BLANK, false, 11);	
		if (invoiceIsSettled) {
			hlpStr = "";
			// The amount to pay, printed only for settled invoices.
			hlpStr = this.numberFormatAmount.format(ih.getPayThisAmount());
			returnValue += formatString(hlpStr, false, 20);
		}	
		returnValue +=(CRLF);
		returnValue += (CRLF);
		return returnValue;
	}	

	/**
	 * Orders invoices by the driving day of week of their route control, then route number, stop
	 * number (ascending when sortingType is true, descending otherwise), debtor number and invoice
	 * number. A missing route control, driving date, route stop, route or debtor counts as 0,
	 * which sorts first except under a descending stop key.
	 */
	private static class MyInvoiceComparatorOnStop implements Comparator {

		boolean sortingType;

		MyInvoiceComparatorOnStop(boolean sorting_type) {
			sortingType = sorting_type;
		}	

		public int compare(Object o1, Object o2) {

			InvoiceHeader invoice1 = (InvoiceHeader) o1;
			InvoiceHeader invoice2 = (InvoiceHeader) o2;

			// -1 is only an initial value; every branch below assigns 0 or a day value before the
			// comparison.
			long type1 = -1;
			long type2 = -1;
			if (invoice1.getRouteControl() != null) {
				if (invoice1.getRouteControl().getDrivingDate() != null) {
					type1 = ABSUtil.getABSDayOfWeek(invoice1.getRouteControl().getDrivingDate());
				} else {
					type1 = 0;
				}
			} else {
				type1 = 0;
			}	
			if (invoice2.getRouteControl() != null) {
				if (invoice2.getRouteControl().getDrivingDate() != null) {
					type2 = ABSUtil.getABSDayOfWeek(invoice2.getRouteControl().getDrivingDate());
				} else {
					type2 = 0;
				}
			} else {
				type2 = 0;
			}	
			int compValue = compareNumbers(type1,type2);
			if (compValue != 0) {
				return compValue;
			}	

			if (invoice1.getRouteStop() != null) {
				if (invoice1.getRouteStop().getRoute() != null) {
					type1 = invoice1.getRouteStop().getRoute().getRouteNumber();
				} else {
					type1 = 0;
				}	
			} else {
				type1 = 0;
			}		

			if (invoice2.getRouteStop() != null) {
				if (invoice2.getRouteStop().getRoute() != null) {
					type2 = invoice2.getRouteStop().getRoute().getRouteNumber();
				} else {
					type2 = 0;
				}
			} else {
				type2 = 0;
			}			
			compValue = compareNumbers(type1,type2);
			if (compValue != 0) {
				return compValue;
			}

			// Invoices without a route stop count as stop 0.
			if (invoice1.getRouteStop() != null) {
				type1 = invoice1.getRouteStop().getStopNumber();
			} else {
				type1 = 0;
			}
			if (invoice2.getRouteStop() != null) {
				type2 = invoice2.getRouteStop().getStopNumber();
			} else {
				type2 = 0;
			}	
			// Only the stop key honours sortingType, by swapping the arguments.
			if (sortingType) {
				compValue = compareNumbers(type1,type2);
			} else {
				compValue = compareNumbers(type2,type1);
			}	
			if (compValue != 0) {
				return compValue;
			}		

			if (invoice1.getDebtor() != null) {
				type1 = invoice1.getDebtor().getNumber();
			} else {
				type1 = 0;
			}
			if (invoice2.getDebtor() != null) {
				type2 = invoice2.getDebtor().getNumber();
			} else {
				type2 = 0;
			}
			compValue = compareNumbers(type1,type2);
			if (compValue != 0) {
				return compValue;
			}

			// The invoice number is the final tie-breaker.
			type1 = invoice1.getInvoiceNumber();
			type2 = invoice2.getInvoiceNumber();

			compValue = compareNumbers(type1,type2);
			return compValue;
		}	

		/**
		 * Three-way comparison of two longs, giving -1, 0 or 1.
		 */
		private int compareNumbers (long n1, long n2) {
			if (n1 == n2) {
				return 0;
			}	

			if (n1 < n2) {
				return -1;
			}	
			return 1;
		}
	}

	private static class MyInvoiceLineComparator implements Comparator {

		public int compare(Object o1, Object o2) {

			long type1;
			long type2;
			InvoiceLine invoiceLine1 = (InvoiceLine) o1;
			InvoiceLine invoiceLine2 = (InvoiceLine) o2;
			if (invoiceLine1 instanceof InvoiceLineProduct) {
				type1 = invoiceLine1.getLineNumber()*100+((InvoiceLineProduct)invoiceLine1).getInvoiceLineSubType();
			} else {
				type1 = invoiceLine1.getLineNumber()*100;
			}	
			if (invoiceLine2 instanceof InvoiceLineProduct) {
				type2 = invoiceLine2.getLineNumber()*100+((InvoiceLineProduct)invoiceLine2).getInvoiceLineSubType();
			} else {
				type2 = invoiceLine2.getLineNumber()*100;
			}	

			int compValue = compareNumbers(type1,type2);
			return compValue;
		}	

		private int compareNumbers (long n1, long n2) {
			if (n1 == n2) {
				return 0;
			}	

			if (n1 < n2) {
				return -1;
			}	
			return 1;
		}
	}
}
