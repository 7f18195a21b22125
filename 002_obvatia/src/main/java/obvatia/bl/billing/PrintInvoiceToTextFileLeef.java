package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDProductListPerCustomer;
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
import obvatia.util.SelectionCriteria;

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
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype") 
public class PrintInvoiceToTextFileLeef implements MethodObject {
	
	public final static String ERROR_FILE_NAME = "PrintInvoiceErrorLog.txt";
	public final static String EMPTY = "";
	public final static String CRLF = "\r\n";
	public final static String CR = "\r";
	public final static String LF = "\n";
	
	
	private final static String TAB = "\t";
	private final static String BLANK = " ";
			
	/**
	 * Number of lines allowed to be printed on one page. Once this limit is exceeded, 
	 * the subsequent lines will be printed as the beginning of the new page
	 */
	private static final int TOTAL_LINES_PER_PAGE = 30;

	private ProxyCallbackProgressListenerWithLogger proxyPL;

	private String printFileName;
	
	private File directory = null;
	private Charset asciiCharset;

	/**
	 * The page number currently being printed
	 */
	private int currentPageNumber;

	private Session session = AppServer.getCurrentSession();

	private HelperService helperService;
	private FileOutputStream fos;
	private OutputStreamWriter osw;
	
	/** 
	 * Data access for the INVOICE HEADER table
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	/** 
	 * Data access for the BUSINESS UNIT table
	 */
	private IPDBusinessUnit pdBussinesUnit;
	/** 
	 * Data access for the PLANT table
	 */
	private IPDPlant pdPlant;
	/** 
	 * Data access for the CUSTOMER table
	 */
	private IPDCustomer pdCustomer;
	/** 
	 * Data access for the ADDRESS table
	 */
	private IPDAddress pdAddress;
	/** 
	 * Data access for the INVOICE LINE table
	 */
	private IPDInvoiceLine pdInvoiceLine;
	/** 
	 * Data access for the REASON CODE table
	 */
	private IPDReasonCode pdReasonCode;
	/** 
	 * Data access for the EMPLOYEE table
	 */
	private IPDEmployee pdEmployee;
	/** 
	 * Data access for the PRODUCT LIST PER CUSTOMER table
	 */
	private IPDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * Data access for DAY CODES table
	 */
	private IPDDay pdDay;

	/**
	 * Marks the invoice objects as being initialized
	 */
	private boolean invoiceInitialized;
	private NumberFormat numberFormatPrice;
	private NumberFormat numberFormatAmount;
	private NumberFormat nf0; 

	/**
	 * Route Stop that is supposed to deliver the current invoice
	 */
	private RouteStop invoiceRouteStop;
	/**
	 * Route that should drive the delivery of the current invoice
	 */
	private Route invoiceRoute;
	/**
	 * Depot supposed to deliver the current invoice
	 */
	private Depot invoiceRouteDepot;
	
	/**
	 * Debtor customer for the current invoice
	 */
	private Customer billtoCust;
	/**
	 * Customer that received the products on the current invoice
	 */
	private Customer deltoCust;
	/**
	 * Debtor customer address
	 */
	private Address billtoAddress;
	/**
	 * Customer shipped to address
	 */
	private Address deltoAddress;
	/**
	 * Address of the plant that is issuing this invoice
	 */
	private Address invoicePlantAddress;
	

	/**
	 * Reason code for the invoice adjustment
	 */
	private ReasonCode invoiceAdjustmentReasonCode;
	
	/**
	 * Business Unit that is issuing this invoice
	 */
	private BusinessUnit invoiceBU;
	/**
	 * Plant that is issuing this invoice
	 */
	private Plant invoicePlant;
	
	/**
	 * Accounting (invoice) date 
	 */
	private Date invoiceDate;
	/**
	 * Accounting (invoice) date converted to string
	 */
	private String invoiceDateStr;
	
//	 will become true if the invoice has a 'settled' status
	private boolean invoiceIsSettled;
//	 sum of the cash delay invoice lines
	private double totalCashDelay;
	private String driverName;
	private long prevRouteControlID = -1;

	private long lastCustID = -1;
	private Date currentDate;
//	aging buckets
	private double amt00 = 0;
	private double amt30 = 0;
	private double amt60 = 0;
	private double amt90 = 0;
	private double amtTotal = 0;


	/**
	 * Customer's delivery scheme code(s)
	 */
	private String customerDeliveryScheme = EMPTY;
	/**
	 * Invoice remark
	 */
	private String generalInvoiceRemark;
	/**
	 * Defines character set for the printed document
	 */
	protected String charsetName = "";
	/**
	 * Marks the report being printed as directly called from the Customer
	 *  Statements listing
	 */
	protected boolean isPrintFromStatement = false;

  private InvoiceLineProduct prevPrintedLine = null;
	private ArrayList allDays;

	private String printBatchPath = null;

	/**
	 * initialize all input objects with properties before calling printInvoices() 
	 * @param isPrintFromStatement indicate if the method should print invoices 
	 * from the statements listing 
	 * @param proxyPL progress listener
	 */
	public void initialize(boolean isPrintFromStatement, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// This value is replaced on the next line by the workstation-specific temp name.
		printFileName = "DIRECTINVOICE";
		printFileName = ABSUtil.getReportFileNameTemp(
				"DIRECTINVOICE",
				session.getWorkstation().getCode());
		
		this.isPrintFromStatement = isPrintFromStatement;
		this.proxyPL = proxyPL;
		
		numberFormatPrice = NumberFormat.getInstance();
		numberFormatAmount = NumberFormat.getInstance();
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		// no thousands separators on invoice number
		nf0.setGroupingUsed(false);
		currentDate = new Date(System.currentTimeMillis());
		int chset=0;
		// If the setting cannot be read, charset setting 0 is used, so the file can still be
		// written.
		try {
			chset = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly( ex,
					"Error getting system setting EXPORTCHARSET");
			chset=0;
		}
		charsetName=ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);
		try {
			printBatchPath = AppServer.getInstance().getStringSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"PRINTBATCHPATH");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, 
				"Error getting system setting PRINTBATCHPATH");
			printBatchPath = null;
		}

	}
	
	/**
	 * Method entry point
	 * @param pl progress listener current dialog shows
	 * @param invoiceIDList list with the invoice ids selected
	 * @param sortingType gives the soring ascending or descending on Stop Nr
	 * @param passIDs true to indicate that the invoice id list are actual 
	 * ids of invoices and not invoice numbers
	 * @param dialogCode code of the current dialog process is running for
	 * @exception ServerArchipelException thrown when an error occurs
	 */
	public void printInvoices(
		CallbackObject pl, 
		ArrayList invoiceIDList, 
		boolean sortingType, 
		boolean passIDs,
		String dialogCode) 
		throws ServerArchipelException {
		try {
			// Without a dialog (pl null) and outside statement printing, progress is turned off.
			// From the statements listing, the listener supplied to initialize is kept, and
			// starting and ending the process is left to the caller.
			if (isPrintFromStatement || pl == null) {
				if (!isPrintFromStatement) {
					proxyPL = null;
				}
			} else {
				if (!isPrintFromStatement) {
					proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, 
							dialogCode, "DIRECTINVOICE", session, true);
				}
			}
			if ((proxyPL != null) && (!isPrintFromStatement)) {
				proxyPL.startProcess();
			}
			printInvoicesOnTrans(proxyPL, 
					invoiceIDList, sortingType, passIDs);
		} catch (ProcessCancelledException pce) {
				ExceptionHandlerServer.handleWithLogOnly( pce, 
						"Printing of ASCII invoices has been canceled by the user!");
			return;
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage("Error " + ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			// Streams are closed here as well because an exception can leave them open before
			// printInvoicesOnTrans closes them. A close that fails during cleanup is ignored.
			try {
				if (osw != null) osw.close();
				if (fos != null) fos.close();
			}
			catch (Exception e){}
			if ((proxyPL != null) && (!isPrintFromStatement)) {
				proxyPL.endProcess(session);
			}
		}
	}

	/**
	 * Worker method that writes the invoices to the print file.
	 * <br><br>
	 * Steps this method executes:
	 * <li> Load each invoice header with its extra info
	 * <li> Sort the invoice headers on driving day, route and stop
	 * (not when printing from the statements listing)
	 * <li> Load the lines of each invoice, print it and send the file to the printer
	 * 
	 * @param proxyPL progress listener
	 * @param invoiceIDList list with the invoice ids or numbers
	 * @param sortingType sorting ascending or descending on Stop Nr
	 * @param passIDs true if the list contains invoice ids
	 * @throws Exception
	 */
	public void printInvoicesOnTrans(
			ProxyCallbackProgressListenerWithLogger proxyPL, 
			ArrayList invoiceIDList, 
			boolean sortingType, 
			boolean passIDs) throws Exception {

		directory = new File(ABSFolders.getInstance().getPrintJobsFolder(
				session.getCurrentBusinessUnit().getPlant().getCode()));
		File file = new File(directory, printFileName);
		file.createNewFile();
		// createNewFile does nothing if the file exists, so the append flag is always true. Output
		// is added to any leftover temp file of the same name.
		fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
		osw = new OutputStreamWriter(fos, asciiCharset);
		
		//init invoice headers list
		ArrayList invoicesList = new ArrayList();
		int listSize = invoiceIDList.size();
//		initialize all the invoice headers
		for(int k = 0; k < listSize; k++) {
			long invID = ((Long) invoiceIDList.get(k)).longValue();
			InvoiceHeader ih = null;
			if (!passIDs) {
				ih = pdInvoiceHeader.getInvoiceHeaderByNumber(invID);
			} else {
				ih = new InvoiceHeader(invID);
			}
			if (ih != null) {
				pdInvoiceHeader.load(ih);
				pdInvoiceHeader.getInvoiceExtraInfo(ih);
				invoicesList.add(ih);
			}
		}
		// invoicesList is never null here. Statement printing keeps the caller's order.
		if ((invoicesList != null) && (!isPrintFromStatement)) {
			Collections.sort(invoicesList,
				new MyInvoiceComparatorOnStop(sortingType));
		}

		if (proxyPL != null) {
			if (!isPrintFromStatement) {
				proxyPL.setNoOfUnitsBar(invoicesList.size());
			} else {
				proxyPL.setNoOfSubunitsBar(invoicesList.size());
			}
		}

		// Day codes are loaded once per run and used by getDayCode for both progress messages and
		// headers.
		allDays = pdDay.getCollection(null);
		Iterator invIterator = invoicesList.iterator();
		int totalInvoices = invoicesList.size();
		int cou = 0;
		long prevRouteNr = -1;
		boolean firstNotLinked = true;
		long currentRouteNr;
		while (invIterator.hasNext()) {
			InvoiceHeader ih = (InvoiceHeader) invIterator.next();
			cou++;
			currentRouteNr = 0;
//			Notify the dialog of the current invoice
			if (proxyPL != null) {
				if ((ih.getRouteStop() != null) 
					&& (ih.getRouteStop().getRoute() != null)) {
					currentRouteNr 
						= ih.getRouteStop().getRoute().getRouteNumber();
					// The route message is posted only when the route number changes. The "not
					// linked" message is posted once, and again after each route change.
					if (currentRouteNr != prevRouteNr) {
						String msg1 = "Process Route " 
							+ ABSUtil.LeftPad(nf0.format(currentRouteNr), 6, ' ');
						if (ih.getRouteControl() != null) {
								msg1 += " " + "," + " " + getDayCode(
									ABSUtil.getABSDayOfWeek(
										ih.getRouteControl().getDrivingDate()));
						}
						proxyPL.setMessage(msg1);
						prevRouteNr = currentRouteNr;
						firstNotLinked = true;
					}
				} else {
					if (firstNotLinked) {
						String msg1 = "Process invoices not linked to a route";
						proxyPL.setMessage(msg1);
						firstNotLinked = false;
					}
				}
				String msg2 = "\tPrinting invoice: " 
					+ ABSUtil.LeftPad(nf0.format(ih.getInvoiceNumber()), 20, ' ');
				proxyPL.setMessage(msg2);
			}
			
			// load invoice application details
			pdInvoiceHeader.loadDetails(ih);

			// sort the invoiceLines properly
			ArrayList invoiceLines = ih.getInvoiceLines();
			if (invoiceLines != null) {
         Collections.sort(
        		 invoiceLines, new MyInvoiceLineComparator());
			}
			String sbuff = printInvoice(ih, invoiceLines);

			osw.write(sbuff);
			if (proxyPL != null) {
				if (!isPrintFromStatement) {
					proxyPL.incrementBar();
				} else {
					proxyPL.incrementSubUnitsBar();
				}
			}
			if (invoiceLines != null) {
				invoiceLines.clear();
			}
			//remove the invoice from the list no need to keep/process it anymore
			invIterator.remove();
		}
		if (osw != null) {
			osw.close();
		}
		if (fos != null) {
			fos.close();
		}

		if (proxyPL != null) {
			String msgTotal = "Total invoices printed: "
					+ ABSUtil.LeftPad(nf0.format(cou), 12, ' ');
			proxyPL.setMessage(msgTotal);
		}
		
		// The temp name's ".~~~" suffix becomes ".TXT" once writing is complete. replaceAll reads
		// its argument as a regex, so "." matches any character. The rename result is not checked.
		printFileName = printFileName.replaceAll(
				".~~~", ".TXT");
		File fdest = new File(directory, printFileName);
		file.renameTo(fdest);

		// send the file to the printer if any invoice was printed
		if (cou > 0) {
			ABSUtil.printAsciiFile(
					ExceptionHandlerServer.getErrorLog(), printBatchPath, 
					session.getWorkstation().getCode(),"DIRECTINVOICE",
					printFileName, session.getCurrentBusinessUnit().getPlant().getCode());		
		}
	}

	
	/**
	 * Builds the invoice to a string that is ready to be written to the file
	 * @param ih invoice header object
	 * @param invLines list of invoice lines (invoice application details)
	 * @return string containing the formatted invoice
	 * @throws ServerArchipelException thrown when an error occurs duing data retrieval
	 */
	private String printInvoice(InvoiceHeader ih, ArrayList invLines) throws ServerArchipelException {
		String sbuf = "";

		invoiceInitialized = false;
		initInvoiceData(ih);

		// init from here
		int totalPrintedLinesPerInvoice = 0;
		// get the biggest checkout delay amount (abs value)
		double maxCashDelayAmount = 0.0;
		totalCashDelay = 0.0; // takes the sum for all cash delays

		//get the tax-lines, and build one only taxline
		ArrayList taxLines = new ArrayList();
		String stateCode = "";// this is the code of the tax line with the highest number
		int maxLineNr = -1;
		double sumTaxAmounts = 0.0;
		double sumBilledQty = 0.0;
		InvoiceLine taxInvoiceLine = null;
		Iterator itt = invLines.iterator();
		
		while (itt.hasNext()) {
			InvoiceLine ilt = (InvoiceLine) itt.next();
			// tax line
			if (ilt.getInvoiceLineType().getType() == 18) {
				taxLines.add(ilt);
				if (maxLineNr < ilt.getLineNumber()) {
					stateCode = ilt.getCode();
					maxLineNr = ilt.getLineNumber();
				}
				if (ilt.isExtend()) {
					sumTaxAmounts += ilt.getAmount();
				}
				sumBilledQty += ilt.getBilledQty();
				// Removing through the iterator changes invLines itself, so the counting and
				// printing below never see the individual tax lines.
				itt.remove();
			}
		}
		if (taxLines.size() > 0) {
			itt = taxLines.iterator();
			boolean hasLocalTaxes = false;
			while (itt.hasNext() && !hasLocalTaxes) {
				InvoiceLine ilt = (InvoiceLine) itt.next();
				// Any tax code other than the selected state code adds "+ LOCAL TAX" to the
				// description of the combined line.
				if (!ilt.getCode().equals(stateCode)) {
					hasLocalTaxes = true;
				}
			}
			taxInvoiceLine = new InvoiceLineVarious();
			taxInvoiceLine.setCode(stateCode);
			String hlpStr = stateCode + " STATE TAX " 
				+ (hasLocalTaxes ? "+ LOCAL TAX" : "");
			taxInvoiceLine.setDescription(hlpStr);
			taxInvoiceLine.setAmount(sumTaxAmounts);
			taxInvoiceLine.setBilledQty(sumBilledQty);
		}

		int numberOfLines = invLines.size();
		if (numberOfLines != 0) {
			// First pass counts how many printed rows the lines will take, using the same grouping
			// rules as the print loop below. Consecutive lines sharing a line number merge into
			// one row when both are products of the same sub type or both are various lines. The
			// last line always counts as a row, which is why the loop stops at numberOfLines - 1.
			for (int k = 0; k < numberOfLines - 1; k++) {
				InvoiceLine line1 = (InvoiceLine) invLines.get(k);
				InvoiceLine line2 = (InvoiceLine) invLines.get(k + 1);
				if (line1.getLineNumber() == line2.getLineNumber()) {
					if (line1 instanceof InvoiceLineProduct) {
						if (line2 instanceof InvoiceLineProduct) {
							long subType1 = ((InvoiceLineProduct) line1).getInvoiceLineSubType();
							long subType2 = ((InvoiceLineProduct) line2).getInvoiceLineSubType();
							if (subType1 != subType2) {
								totalPrintedLinesPerInvoice++;
							}
						} else {
							totalPrintedLinesPerInvoice++;
						}
					} else {
						if (line2 instanceof InvoiceLineVarious) {
							// skip this line
						} else {
							totalPrintedLinesPerInvoice++;
						}
					}
				} else {
					totalPrintedLinesPerInvoice++;
				}

				// check is there is a cash delay line to be printed
				if (line1.getInvoiceLineType().getType() == 14) {
					totalCashDelay += line1.getAmount();
					if (line1.getAmount() > 0) {
						if (maxCashDelayAmount < line1.getAmount()) {
							maxCashDelayAmount = line1.getAmount();
						}
					} else {
						if (maxCashDelayAmount < -1 * line1.getAmount()) {
							maxCashDelayAmount = -1 * line1.getAmount();
						}
					}
				}
			}

			totalPrintedLinesPerInvoice++; //last one

			// The last line is never reached as line1 in the loop above, so its cash delay amount
			// is added here.
			InvoiceLine i2 = (InvoiceLine) invLines.get(numberOfLines - 1);
			if (i2.getInvoiceLineType().getType() == 14) {
				totalCashDelay += i2.getAmount();
				if (i2.getAmount() > 0) {
					if (maxCashDelayAmount < i2.getAmount()) {
						maxCashDelayAmount = i2.getAmount();
					}
				} else {
					if (maxCashDelayAmount < -1 * i2.getAmount()) {
						maxCashDelayAmount = -1 * i2.getAmount();
					}
				}
			}
		} else {
			totalPrintedLinesPerInvoice = 1;
		}

		if (taxLines.size() > 0) {
			totalPrintedLinesPerInvoice++;
		}

		// totalPrintedLinesPerInvoice is only added to here and is not read afterwards; paging
		// below uses totalLinesPrintedPerPage.
		if ((totalPrintedLinesPerInvoice % TOTAL_LINES_PER_PAGE) != 0) {
			totalPrintedLinesPerInvoice++;
		}

		String hlp = "";
		Long qtyColumn = null;
		double sumAmount = 0.0;
		double sumAdjBilledQty = 0.0;
		double sumMinusAdj = 0.0;
		double sumPlusAdj = 0.0;
		double sumTaxPercentage = 0.0;
		int totalLinesPrintedPerPage = 0;

		currentPageNumber = 0;

		sbuf += printReportHeader(ih);

		int currentLine = 0;
		// Print loop. Lines that merge into the next one only add their amount, adjustment
		// quantity and plus/minus adjustment into the running sums. The line that closes the group
		// is printed with those sums, and the sums then go back to zero. Only printed rows count
		// toward the page limit.
		while (currentLine < numberOfLines) {
			InvoiceLine currentInvoiceLine = (InvoiceLine) invLines.get(currentLine);
			if (currentLine == numberOfLines - 1) {	//last
				sbuf += printInvoiceLine(currentInvoiceLine, sumAmount, sumAdjBilledQty, 
						sumMinusAdj, sumPlusAdj, sumTaxPercentage, ih.isTaxable(), 
						maxCashDelayAmount);
				sumAmount = 0;
				sumAdjBilledQty = 0;
				sumMinusAdj = 0;
				sumPlusAdj = 0;
				sumTaxPercentage = 0;
				totalLinesPrintedPerPage++;
			} else {
				InvoiceLine nextInvoiceLine = (InvoiceLine) invLines.get(currentLine + 1);
				if (currentInvoiceLine.getLineNumber() == nextInvoiceLine.getLineNumber()) {
					if (currentInvoiceLine instanceof InvoiceLineProduct) {
						if (nextInvoiceLine instanceof InvoiceLineProduct) {
							long subType1 = ((InvoiceLineProduct) currentInvoiceLine).getInvoiceLineSubType();
							long subType2 = ((InvoiceLineProduct) nextInvoiceLine).getInvoiceLineSubType();
							if (subType1 != subType2) {
								sbuf += printInvoiceLine(currentInvoiceLine, sumAmount, sumAdjBilledQty, 
										sumMinusAdj, sumPlusAdj, sumTaxPercentage, ih.isTaxable(), 
										maxCashDelayAmount);
								sumAmount = 0;
								sumAdjBilledQty = 0;
								sumMinusAdj = 0;
								sumPlusAdj = 0;
								sumTaxPercentage = 0;
								totalLinesPrintedPerPage++;
							} else {
								sumAmount += currentInvoiceLine.getAmount();
								sumAdjBilledQty += currentInvoiceLine.getAdjustmentBilledQty();
								// Amount below adjustment amount counts as a plus adjustment of
								// the difference, otherwise as a minus adjustment. Amount 10 with
								// adjustment 12 gives plus 2; amount 10 with adjustment 7 gives
								// minus 3.
								if (currentInvoiceLine.getAmount() < currentInvoiceLine.getAdjustmentAmount()) {
									sumPlusAdj += currentInvoiceLine.getAdjustmentAmount() 
											- currentInvoiceLine.getAmount();
								} else {
									sumMinusAdj += currentInvoiceLine.getAmount() 
											- currentInvoiceLine.getAdjustmentAmount();
								}
							}
						} else {
							sbuf += printInvoiceLine(currentInvoiceLine, sumAmount, sumAdjBilledQty, 
									sumMinusAdj, sumPlusAdj, sumTaxPercentage, ih.isTaxable(), 
									maxCashDelayAmount);
							sumAmount = 0;
							sumAdjBilledQty = 0;
							sumMinusAdj = 0;
							sumPlusAdj = 0;
							sumTaxPercentage = 0;
							totalLinesPrintedPerPage++;
						}
					} else {
						if (nextInvoiceLine instanceof InvoiceLineVarious) {
							// -999.0 marks a percentage with no value, so it is left out of the
							// summed tax percentage.
							if (((InvoiceLineVarious) currentInvoiceLine).getPercentage() 
									!= -999.0) {
								sumTaxPercentage +=
										((InvoiceLineVarious) currentInvoiceLine).getPercentage();
							}
							sumAmount += currentInvoiceLine.getAmount();
							sumAdjBilledQty += currentInvoiceLine.getAdjustmentBilledQty();
							if (currentInvoiceLine.getAmount() < currentInvoiceLine.getAdjustmentAmount()) {
								sumPlusAdj += currentInvoiceLine.getAdjustmentAmount() 
										- currentInvoiceLine.getAmount();
							} else {
								sumMinusAdj += currentInvoiceLine.getAmount() 
										- currentInvoiceLine.getAdjustmentAmount();
							}
						} else {
							sbuf += printInvoiceLine(currentInvoiceLine, sumAmount, sumAdjBilledQty, 
									sumMinusAdj, sumPlusAdj, sumTaxPercentage, ih.isTaxable(), 
									maxCashDelayAmount);
							sumAmount = 0;
							sumAdjBilledQty = 0;
							sumMinusAdj = 0;
							sumPlusAdj = 0;
							sumTaxPercentage = 0;
							totalLinesPrintedPerPage++;
						}
					}
				} else {
					sbuf += printInvoiceLine(currentInvoiceLine, sumAmount, sumAdjBilledQty, 
							sumMinusAdj, sumPlusAdj, sumTaxPercentage, ih.isTaxable(), 
							maxCashDelayAmount);
					sumAmount = 0;
					sumAdjBilledQty = 0;
					sumMinusAdj = 0;
					sumPlusAdj = 0;
					sumTaxPercentage = 0;
					totalLinesPrintedPerPage++;
				}
			}
			currentLine++;

			// At exactly 30 printed rows the page gets a footer and, if anything is left, a new
			// header. Each header increments currentPageNumber.
			if (totalLinesPrintedPerPage == TOTAL_LINES_PER_PAGE) {
				if (taxLines.size() > 0) {
					// When tax lines exist, currentLine can never equal numberOfLines + 1 inside
					// this loop, so a full page here always gets a non-last footer with asterisks
					// instead of totals. The tax line then goes on a following page.
					sbuf += printReportFooter(ih, (currentLine == numberOfLines + 1));
				} else {
					sbuf += printReportFooter(ih, (currentLine == numberOfLines));
				}
				totalLinesPrintedPerPage = 0;
				// A new header is started when product lines remain, or when the lines are done
				// but the combined tax line still has to be printed.
				if ((currentLine < numberOfLines) || 
						((currentLine == numberOfLines) && (taxLines.size() > 0))) {
					sbuf += printReportHeader(ih);
				}
			}
		}

		// The combined tax line is always printed after all other lines. It counts toward the
		// current page, and because the page was cleared above, this page is never full.
		if (taxLines.size() > 0) {
			sbuf += printTaxLine(taxInvoiceLine, ih.isTaxable());
			totalLinesPrintedPerPage++;
		}

		// The last page is padded to 30 rows and gets the last-page footer. With no lines at all,
		// an empty page with header and footer is still printed. A count of exactly 0 after a full
		// page means that page already got its footer.
		if (totalLinesPrintedPerPage > 0 || numberOfLines == 0) {
			sbuf += printExtraEmptyLines(totalLinesPrintedPerPage);
			sbuf += printReportFooter(ih, true);
		}

		return sbuf;
	}

	/**
	 * Fills the page with empty lines till the end of the page
	 * @param totalLinesPrintedPerPage
	 */
	private String printExtraEmptyLines(int totalLinesPrintedPerPage) {
		StringBuilder returnValue = new StringBuilder(EMPTY);
		
		for (int k = totalLinesPrintedPerPage + 1; k <= TOTAL_LINES_PER_PAGE; k++ ) {
			ABSUtil.concatenateStringsToStringBuilder(returnValue,  new String[] {CRLF});
		}
		
		return returnValue.toString();
	}

	/**
	 * Formats the adjustment columns of an invoice line.
	 * @param adjReasonCode reason code of the adjustment
	 * @param adjBilledQty adjusted billed quantity
	 * @param minusAdj minus adjustment amount
	 * @param plusAdj plus adjustment amount
	 * @return string containing the formatted adjustment columns
	 * @throws ServerArchipelException
	 */
	private String printLineAdjustments(
			ReasonCode adjReasonCode,
			double adjBilledQty,
			double minusAdj,
			double plusAdj) 
			throws ServerArchipelException {
		
		String hlp = EMPTY;
		String returnValue = EMPTY;
		String adjCode = "";

		if (adjReasonCode != null) {
			pdReasonCode.loadInfo(adjReasonCode);
		}
		
		if (adjReasonCode != null) {
			adjCode = adjReasonCode.getCode();
		}

		// The adjustment block is exactly 29 characters either way (1+4+1+3+1+8+1+8+2), so the
		// columns after it stay aligned whether or not it is printed.
		if (invoiceIsSettled && (adjReasonCode != null)) {
				returnValue = formatString(EMPTY, 1);
				returnValue += formatNumber(
						Double.valueOf(adjBilledQty).longValue(), 4, false, false);
				returnValue += formatString(EMPTY, 1);
				returnValue += formatString(adjCode, 3);
				returnValue += formatString(EMPTY, 1);
				returnValue += formatAmount(minusAdj, 8, true);
				returnValue += formatString(EMPTY, 1);
				returnValue += formatAmount(plusAdj, 8, true);
				returnValue += formatString(EMPTY, 2);
			return returnValue;
		}
		
		return formatString(EMPTY, 29);
	}

	private String printTaxLine(InvoiceLine il, boolean headerIsTaxable) {
		String returnValue = EMPTY;

		if (isPrintFromStatement) {
			returnValue = formatString(EMPTY, 35);
		} else {
			returnValue = formatString(EMPTY, 29);
			returnValue += formatString(il.getCode(), 6);
		}

		returnValue += formatString(EMPTY, 21);
		returnValue += formatString(il.getDescription(), 41);
		returnValue += formatString(EMPTY, 7);
		returnValue += formatNumber(
				Double.valueOf(il.getBilledQty()).longValue(), 5, false, false);
		returnValue += formatString(EMPTY, 10);
		returnValue += formatAmount(il.getAmount(), 9, true);
		returnValue += formatString(EMPTY, 1);
		returnValue += formatString("N", 1); //taxable is always N
		returnValue += formatString(EMPTY, 33);
		returnValue += CRLF;
		
		return returnValue;
	}

	/**
	 * Builds the invoice lines content to be printed on the report
	 * @param il the invoice line object to be printed
	 * @param sumAmount the summed amount of the related invoice line split lines
	 * @param sumAdjBilledQty the summed adjusted billed qty of the related invoice line split lines
	 * @param sumMinusAdj the summed minus adjustments for the related invoice line split lines
	 * @param sumPlusAdj the summed plus adjustments for the related invoice line split lines
	 * @param sumTaxPercentage the summed tax percentages for the related invoice line split lines
	 * @param headerIsTaxable indicates if the related invoice header is taxable or not
	 * @param maxCashDelayAmount the maximum cash delay amount on the related invoice header
	 * @return string containing one invoice line 
	 * @throws ServerArchipelException
	 */
	private String printInvoiceLine(InvoiceLine il, double sumAmount,
			double sumAdjBilledQty,
			double sumMinusAdj, 
			double sumPlusAdj, 
			double sumTaxPercentage, 
			boolean headerIsTaxable, 
			double maxCashDelayAmount) throws ServerArchipelException {
		
		String returnValue = EMPTY;

		pdInvoiceLine.load(il);
		NumberFormat nf2 = NumberFormat.getInstance();
		nf2.setMaximumFractionDigits(2);
		nf2.setMinimumFractionDigits(2);
		NumberFormat nf1 = NumberFormat.getInstance();
		nf1.setMaximumFractionDigits(1);
		nf1.setMinimumFractionDigits(1);

		int lineNumber = il.getLineNumber();
		double plusAdjustment = 0.0;
		double minusAdjustment = 0.0;
		// Adjustments are shown only on settled invoices, meaning status code "2"; otherwise both
		// stay 0.
		if (invoiceIsSettled) {
			if (il.getAmount() < il.getAdjustmentAmount()) {
				plusAdjustment = il.getAdjustmentAmount() - il.getAmount();
				minusAdjustment = 0.0;
			} else {
				plusAdjustment = 0.0;
				minusAdjustment = il.getAmount() - il.getAdjustmentAmount();
			}
		}

		InvoiceLineProduct ilp = null;
		InvoiceLineVarious ilv = null;
		ProductListPerCustomer plpc = null;
		boolean hasWearer = false;
		String wearerName = "";
		long wearerNumber = 0;

		if (il instanceof InvoiceLineProduct) {
			ilp = (InvoiceLineProduct) il;

			if ((ilp.getProduct() != null) && (ilp.getSizeDefinition() != null)) {
				long finMethID = (ilp.getFinishingMethod() == null) ? -1
						: ilp.getFinishingMethod().getID();
				plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceDate,
						deltoCust.getID(), 
						ilp.getProduct().getID(),
						ilp.getSizeDefinition().getID(), 
						finMethID);
			}
			if (ilp.getWearerEmployment() != null) {
				hasWearer = true;
				wearerName = ilp.getWearerEmployment().getWearer().getFullName().trim();
				wearerNumber = ilp.getWearerEmployment().getWearer().getWearerNumber();
			}
		}

		double percentage = 0.0;
		if (il instanceof InvoiceLineVarious) {
			ilv = (InvoiceLineVarious) il;
			if (ilv.getPercentage() != -999.0) {
				percentage = ilv.getPercentage();
			}
			// A various line of type 18 also adds the percentages summed from the lines merged
			// into it.
			if (il.getInvoiceLineType().getType() == 18) {
				percentage += sumTaxPercentage;
			}
		}

		double lineAmount = il.getAmount();
		// For type 1, sub type 2 lines, the summed amounts of the merged split lines are added to
		// this line's own amount before printing.
		if ((il.getInvoiceLineType().getType() == 1)
				&& (il.getInvoiceLineSubType() == 2L)) {
				lineAmount += sumAmount;
		}
		boolean printInvetory = true;
		
		// inventory is printed only when it differs from the previous product line
		if (((il.getInvoiceLineType().getType() == 1)) 
			&& (ilp != null)
			&& (ilp.getProduct() != null)
			&& (ilp.getSizeDefinition() != null))
		{
			// Inventory quantity is shown only when product, size or inventory quantity differ
			// from the previous product line. Split lines of the same product therefore show the
			// inventory once. prevPrintedLine lives across invoices and is cleared only by a
			// non-product line, so the first line of an invoice can be compared with the last line
			// of the one before.
			if (prevPrintedLine != null) {
				printInvetory = (
					(ilp.getProduct().getID() == prevPrintedLine.getProduct().getID())
					&& (ilp.getSizeDefinition().getID() 
						== prevPrintedLine.getSizeDefinition().getID())
					&& (ilp.getInventoryQty() == prevPrintedLine.getInventoryQty()));
					printInvetory = !printInvetory;
			}
			prevPrintedLine = (InvoiceLineProduct) ilp.makeCopy();
		} else { 
//			Different type of invoice line
			prevPrintedLine = null;
		}
		if (isPrintFromStatement) {
			returnValue = formatString(EMPTY, 35);
		} else {
			returnValue = formatString(EMPTY, 2);
			if (ilp != null) {
				returnValue += formatString(ilp.getDeliverySchemeCode(), 2);
			} else {
				returnValue += formatString(EMPTY, 2);
			}

			returnValue += formatString(EMPTY, 1);
			if ((ilp != null) && (ilp.getMinPercentage() != -999.0)
				&& (ilp.getMinPercentage() > 0))
			{
					returnValue += formatString(ABSUtil.LeftPad(
							nf1.format(ilp.getMinPercentage()), 4, ' '), 4);
			} else {
				returnValue += formatString(EMPTY, 4);
			}
			returnValue += formatString(EMPTY, 1);
			String text = EMPTY;
			if (plpc != null) {
				if ((plpc.getSrcMethod() == 2)
						&& (plpc.getSrcPercentageInventory() > 0)) {
					text = nf1.format(plpc.getSrcPercentageInventory());
				}
				if ((plpc.getSrcMethod() == 1)
						&& (plpc.getSrcPercentageSoilCount() > 0)) {
					text = nf1.format(plpc.getSrcPercentageSoilCount());
				}
			}
			returnValue += formatString(ABSUtil.LeftPad(text, 4, ' '), 4);
			returnValue += formatString(EMPTY, 1);

			if ((ilp != null) && (ilp.getSoil1() != -999L)) {
					returnValue += formatNumber(
							Double.valueOf(ilp.getSoil1()).longValue(), 5, false, false);
			} else {
				returnValue += formatString(EMPTY, 5);
			}

			// the average soilings
			returnValue += formatString(EMPTY, 1);

			if ((ilp != null) && (ilp.getSoilAverage() != -999.0)) {
					returnValue += formatNumber(
							Double.valueOf(ilp.getSoilAverage()).longValue(), 5, false, false);
			} else {
				returnValue += formatString(EMPTY, 5);
			}

			// billing method
			returnValue += formatString(EMPTY, 1);
			if (plpc != null) {
				returnValue += formatNumber(plpc.getBillingMethod(), 1, false, false);
			} else {
				returnValue += formatString(EMPTY, 1);
			}
			returnValue += formatString(EMPTY, 1);
			// line code
			returnValue += formatString(il.getCode(), 6);
		}

		returnValue += formatString(EMPTY, 1);
		if ((ilp != null) && (ilp.getSizeDefinition() != null)) {
			returnValue += formatString(ilp.getSizeDefinition().getCode(), 8);
		} else {
			returnValue += formatString(EMPTY, 8);
		}

		returnValue += formatString(EMPTY, 1);

		if (hasWearer) {
			returnValue += formatNumber(wearerNumber, 4, false, false);
		} else {
			returnValue += formatString(EMPTY, 4);
		}

		returnValue += formatString(EMPTY, 1);
		if ((ilp != null) && (ilp.getDeliveredQty() != -999.0)) {
			returnValue += formatNumber(
					Double.valueOf(ilp.getDeliveredQty()).longValue(), 5, false, false);
		} else {
			returnValue += formatString(EMPTY, 5);
		}

		returnValue += formatString(EMPTY, 1);

		String desc = il.getDescription();
		if (il.getInvoiceLineType().getType() == 9) {
			desc = "LOSS: " + desc;
		} else
		if (il.getInvoiceLineType().getType() == 8) {
			desc = "REPL: " + desc;
		}

		// cash delay line: append the amount to the description
		if (il.getInvoiceLineType().getType() == 14) {
			if (desc == null) {
				desc = "";
			}
			desc = desc.trim();

			// amtStr is computed and not used. The amount is padded to the width of the formatted
			// maximum cash delay plus one, so all cash delay amounts on the invoice line up. With
			// a maximum of "12.50" the width is 6.
			String amtStr = formatAmount(lineAmount, 20).trim();
			String amtMaxStr = formatAmount(maxCashDelayAmount, 20).trim();

			desc += formatString(EMPTY, 2);
			desc += formatAmount(lineAmount, amtMaxStr.length() + 1);
		}

		if (hasWearer) {
			returnValue += formatString(desc, 25);
			returnValue += formatString(EMPTY, 1);
			returnValue += formatString(wearerName, 15);
		} else {
			returnValue += formatString(desc, 41);
		}

		returnValue += formatString(EMPTY, 1);

		if ((ilp != null) && printInvetory) {
			returnValue += formatNumber(
					Double.valueOf(ilp.getInventoryQty()).longValue(), 5, false, false);
		} else {
			returnValue += formatString(EMPTY, 5);
		}

		returnValue += formatString(EMPTY, 1);
		returnValue += formatNumber(
				Double.valueOf(il.getBilledQty()).longValue(), 5, false, false);

		returnValue += formatString(EMPTY, 1);
		returnValue += formatPrice(il.getPrice(), 8);
		returnValue += formatString(EMPTY, 1);
		
		if (il.isExtend()) {
			returnValue += formatAmount(lineAmount, 9);
		} else {
			returnValue += formatString(EMPTY, 9);
		}

		returnValue += formatString(EMPTY, 1);

		String text = "N";
		// Y only when the invoice header is taxable and the line has a tax group; otherwise N.
		if (headerIsTaxable && (il.getTaxGroup() != null)) {
			text = "Y";
		}
		returnValue += formatString(text, 1);
		returnValue += printLineAdjustments(
				il.getAdjustmentReason(),
				il.getAdjustmentBilledQty(),
				minusAdjustment, 
				plusAdjustment);
		
		// Line types 16 to 18 print blanks in the line number column.
		if (((il.getInvoiceLineType().getType() >= 16)
			&& (il.getInvoiceLineType().getType() <= 18))) 
		{
			// no line number for line types 16 to 18
			returnValue += formatString(EMPTY, 4);
		} else {
			returnValue += formatNumber(lineNumber, 4, false, false);
		}
		
		returnValue  += CRLF;
		
		return returnValue;
	}

	/**
	 * Method retrieves the delivery scheme code with the lowest frequency for the current invoice customer
	 * @return the delivery scheme code with the lowest frequency
	 */
	private String getCustomerDeliveryScheme() {
		String minDelSchemeCode = EMPTY;
		if (deltoCust == null) {
			return minDelSchemeCode;
		}
		ArrayList delSchemes = deltoCust.getAllDeliverySchemes();
		if (delSchemes != null) {
			int minFreq = 999999;
			Iterator it = delSchemes.iterator();
			while (it.hasNext()) {
				CustomerDeliveryScheme cds = ((CustomerDeliveryScheme) it.next());
				// Picks the scheme with the lowest frequency; on equal frequencies the first one
				// in the list wins. With no schemes the result is empty.
				if (cds.getFrequency() < minFreq) {
					minDelSchemeCode = cds.getCode();
					minFreq = cds.getFrequency();
				}
			}
			return minDelSchemeCode;
		}
		return minDelSchemeCode;
	}
	
	
	/**
	 * Retrieves the delivery days defined by the current's invoice customer 
	 * @return a formatted string containing the delivery days for the customer 
	 * @throws ServerArchipelException
	 */
	private String getCustomerDeliveryDays() throws ServerArchipelException {
		StringBuilder returnValue = new StringBuilder(EMPTY);
		char[] custDelDays = new char[] { ' ', ' ', ' ', ' ', ' ', ' ', ' ' };

		if (deltoCust == null) {
			return formatString(EMPTY, 20);
		}
		ArrayList customerDeliveryDays = pdCustomer.getAllDeliveryDays(
				deltoCust.getID(),
				1);

		if ((customerDeliveryDays == null) || (customerDeliveryDays.size() <= 0)) {
			return formatString(EMPTY, 20);
		}
		Iterator it = customerDeliveryDays.iterator();
		while (it.hasNext()) {
			DeliveryDay delDay = (DeliveryDay) it.next();
			// Day numbers must be 1 to 7 or the array index fails. Only the first five days (k <
			// 5) are printed, 4 characters each, giving the 20-character width that the empty
			// cases return.
			custDelDays[delDay.getDayNumber() - 1] = delDay.getDeliveryType();
		}

		returnValue = new StringBuilder(EMPTY);

		for (int k = 0; k < 5; k++) {
			ABSUtil.concatenateStringsToStringBuilder(
					returnValue,
					new String[] {
					formatString(EMPTY, 3) + formatString(String.valueOf(custDelDays[k]), 1)
					});
		}
		
		return returnValue.toString();
	}

	/**
	 * This method should be called once for each new invoice.<br>
	 * It is loading various data about the current invoice and reset some variables
	 * 
	 * @param ih
	 * @throws ServerArchipelException
	 */
	private void initInvoiceData(InvoiceHeader ih) throws ServerArchipelException {
		if (ih.getRouteControl() != null) {
			// The driver is looked up again only when the route control changes from the previous
			// invoice. Invoices sorted by route therefore reuse the cached driverName.
			if(prevRouteControlID != ih.getRouteControl().getID()) {
				Employee driver = pdEmployee.getRCDriver(
					ih.getRouteControl().getID());
				if (driver != null) {
					driverName = driver.getName();
				} else {
					driverName = "";
				}
			}
			prevRouteControlID = ih.getRouteControl().getID();
		} else {
			prevRouteControlID = -1;
			driverName  = "";
		}

		invoiceRouteStop = null;
		invoiceRoute = null;
		invoiceRouteDepot = null;
		if (ih.getRouteStop() != null) {
			invoiceRouteStop = ih.getRouteStop();
			invoiceRoute = ih.getRouteStop().getRoute();
			if (invoiceRoute != null) {
				invoiceRouteDepot = invoiceRoute.getDepot();
			}
		}
		// select debtor info
		billtoCust = (Customer) ih.getDebtor().makeCopy();
		pdCustomer.load(billtoCust);
		// take these data from InvoiceHeader
		billtoCust.setName(ih.getDebtor().getLegalName());
		billtoCust.setNumber(ih.getDebtor().getNumber());

		billtoAddress = ih.getAddress();
		if (billtoAddress == null) {
			billtoAddress = new Address();
		}
		deltoCust = (Customer) ih.getCustomer().makeCopy();
		// deltoCust is dereferenced by makeCopy before this check, so the check only guards
		// against makeCopy returning null.
		if (deltoCust != null) {
			pdCustomer.load(deltoCust);
			deltoCust.setName(ih.getCustomer().getLegalName());
			deltoCust.setNumber(ih.getCustomer().getNumber());

			deltoAddress = ih.getDeliveryAddress();
			if (deltoAddress == null) {
				deltoAddress = new Address();
			}
			customerDeliveryScheme = getCustomerDeliveryScheme();
		} else {
			deltoAddress = new Address();			
			customerDeliveryScheme = EMPTY;			
		}
		invoiceAdjustmentReasonCode = ih.getAdjustmentReason();
		if (invoiceAdjustmentReasonCode != null) {
			pdReasonCode.loadInfo(invoiceAdjustmentReasonCode);
		}

		invoiceBU = ih.getInvoiceBusinessUnit();
		if (invoiceBU != null) {
			pdBussinesUnit.loadInfo(invoiceBU);
		}
		invoicePlant = (invoiceBU != null) ? invoiceBU.getPlant() : null;
		if (invoicePlant != null) {
			pdPlant.loadInfo(invoicePlant);
		}
		invoicePlantAddress = (invoicePlant != null) ? invoicePlant.getAddress() : null;
		if (invoicePlantAddress != null) {
			pdAddress.loadInfo(invoicePlantAddress);
		}
		invoiceDate = ih.getInvoiceDate();
		invoiceDateStr = EMPTY;
		SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
		invoiceDateStr = EMPTY;
		invoiceDateStr = df.format(invoiceDate);

		invoiceInitialized = true;
		// invoiceIsSettled drives all adjustment columns and the pay-this-amount line.
		invoiceIsSettled = (ih.getStatus().getCode()
				.equals("2"));
		// set proper currency decimals
		numberFormatPrice.setMinimumFractionDigits(
				ih.getCurrency().getDecimals());
		numberFormatPrice.setMinimumFractionDigits(
				ih.getCurrency().getDecimals());

		numberFormatAmount.setMinimumFractionDigits(
				ih.getCurrency().getInvoiceAmountDecimals());
		numberFormatAmount.setMaximumFractionDigits(
				ih.getCurrency().getInvoiceAmountDecimals());
		// invoice remark
		generalInvoiceRemark = EMPTY;
		// An invoice's own comment takes precedence. Otherwise the general remark is used when the
		// plant has no start date, or when the invoice date lies within start to end inclusive. A
		// start date with a null end date is passed to compareSQLDates as is.
		if ((ih.getInvoiceComments() != null) && (!ih.getInvoiceComments().trim().equals(EMPTY))) {
			generalInvoiceRemark = ih.getInvoiceComments();
		
		} else if (invoicePlant != null) {
			if ((invoicePlant.getInvoiceRemarkStartDate() == null) 
				|| ((invoicePlant.getInvoiceRemarkStartDate() != null)
						&& (ABSUtil.compareSQLDates(ih.getInvoiceDate(),
							invoicePlant.getInvoiceRemarkStartDate()) >= 0)
						&& (ABSUtil.compareSQLDates(invoicePlant.getInvoiceRemarkEndDate(),
							ih.getInvoiceDate()) >= 0)))
			{
				generalInvoiceRemark = pdInvoiceHeader.getGeneralInvoiceRemark(ih.getID());
			}
		}

		// Aging is computed once per debtor. Consecutive invoices for the same debtor, which the
		// sort groups together, reuse the buckets. If the query fails, the buckets stay 0.
		if (lastCustID != ih.getDebtor().getID()) {
			lastCustID = ih.getDebtor().getID();				
//				compute aging amounts
				amt00 = 0; amt30 = 0; amt60 = 0; amt90 = 0;
				SelectionCriteria criteria = new SelectionCriteria();
				criteria.addCondition("open", 1, "null", 9);
				criteria.addCondition("customer", 1, 
						Long.valueOf(ih.getDebtor().getID()), 9);
				criteria.addCondition("not_child_consolid", 
						1, "null", 9);
				ArrayList data = null;
				try {
					data = helperService.genericGetAll(criteria, ARTransaction.class);
				} catch (Exception ex) {
					ExceptionHandlerServer.handle( ex, true);
				}	
				if ((data != null) && (data.size() > 0)) {
					double am_current = 0;
					double am_30days = 0;
					double am_60days = 0;
					double am_90days = 0;
					double am_120days = 0;
					double am_unapplied = 0;
					Iterator it = data.iterator();
					while (it.hasNext()) {				
						ARTransaction arTransaction = (ARTransaction) it.next();
						double amount = arTransaction.getAmount();
						// age in days
						long age = ((currentDate.getTime() - arTransaction.getArtransactionDate().getTime()) / 86400000L);

						if (arTransaction.getDebitCredit().equals("D"))
						{
							amt00 += (age < 30) ? amount : 0;
							amt30 += ((age >= 30) && (age < 60)) ? amount : 0;
							amt60 += ((age >= 60) && (age < 90)) ? amount : 0;
							amt90 += (age >= 90) ? amount : 0;
						}
					}
					}
				amtTotal = amt00 + amt30 + amt60 + amt90;	
		}
	}

	/**
	 * Format the header section of the invoice
	 * @param ih invoice header for which will be created the header section
	 * @return string containing the formatted header section
	 * @throws ServerArchipelException thrown when data are missing
	 */
	private String printReportHeader(InvoiceHeader ih) throws ServerArchipelException {
		String returnValue = "";
		String text;
		long nr;

		String CHG_COD = " CHG ";
		if (ih.getRealCollectionType() == 1) {
			CHG_COD = " COD ";
		}

		// The page number counts up from 0 per invoice, since printInvoice resets it before the
		// first header.
		currentPageNumber++;
		if (!invoiceInitialized) {
			initInvoiceData(ih);
		}

		// The header is built as fixed-width columns for a preprinted form, so every field is
		// padded or cut to its exact width. Changing a width moves every field after it on that
		// row.
		returnValue  += CRLF; //first lines empty
		returnValue  += CRLF;
		returnValue  += CRLF;
		returnValue  += CRLF;

		returnValue += formatString(EMPTY, 25);
		// invoicePlant, invoicePlantAddress and invoiceBU are used without null checks, even
		// though initInvoiceData can leave them null.
		returnValue += formatString(invoicePlant.getName(), 30);
		returnValue += formatString(EMPTY, 18);
		text =  (deltoCust == null) ? EMPTY : deltoCust.getName();
		returnValue += formatString(text, 35);
		returnValue += formatString(EMPTY, 19);
		returnValue += formatString(ih.getDebtor().getLegalName(), 35);
		returnValue += CRLF;

		returnValue += formatString(EMPTY, 25);
		returnValue += formatString(invoicePlantAddress.getStreet(), 30);
		returnValue += formatString(EMPTY, 18);
		returnValue += formatString(deltoAddress.getStreet(), 30);
		returnValue += formatString(EMPTY, 24);
		returnValue += formatString(billtoAddress.getStreet(), 30);
		returnValue  += CRLF;

		returnValue += formatString(EMPTY, 25);
		returnValue += formatString(invoicePlantAddress.getStreet2(), 30);
		returnValue += formatString(EMPTY, 6);
		nr = (deltoCust == null) ? -1 : deltoCust.getNumber();
		returnValue += formatNumber(nr, 10, false, true);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatString(deltoAddress.getStreet2(), 30);
		returnValue += formatString(EMPTY, 12);
		returnValue += formatNumber(billtoCust.getNumber(), 10, false, true);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatString(billtoAddress.getStreet2(), 30);
		returnValue += CRLF;

		returnValue += formatString(EMPTY, 25);
		text = formatString(invoicePlantAddress.getCity(), 18) + " "
			+ formatString(invoicePlantAddress.getState(), 3) + " "
			+ formatString(invoicePlantAddress.getZipCode(), 7);
		returnValue += formatString(text, 30);
		returnValue += formatString(EMPTY, 18);
		text = formatString(deltoAddress.getCity(), 20) + " "
			+ formatString(deltoAddress.getState(), 3) + " "
			+ formatString(deltoAddress.getZipCode(), 5);
		returnValue += formatString(text, 30);
		returnValue += formatString(EMPTY, 24);
		text = formatString(billtoAddress.getCity(), 20) + " "
			+ formatString(billtoAddress.getState(), 3) + " "
			+ formatString(billtoAddress.getZipCode(), 5);
		returnValue += formatString(text, 30);
		returnValue  += CRLF;

		returnValue  += CRLF;
		returnValue  += CRLF;
		returnValue  += CRLF;

		returnValue += formatString(EMPTY, 2);
		returnValue += formatString(ih.getPurchaseOrder(), 12);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatString(invoiceBU.getCode(), 2);
		returnValue += formatString(EMPTY, 2);
		text = (invoiceRouteDepot == null) ? EMPTY :
				invoiceRouteDepot.getCode();
		returnValue += formatString(text, 2);
		returnValue += formatString(EMPTY, 2);
		nr = (invoiceRoute == null) ? -1 : invoiceRoute.getRouteNumber();
		returnValue += formatNumber(nr, 2, false, true);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatString(
				getDayCode(ABSUtil.getABSDayOfWeek(invoiceDate)), 2);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatString(CHG_COD, 5);
		returnValue += getCustomerDeliveryDays();
		returnValue += formatString(EMPTY, 2);
		nr = (invoiceRouteStop == null) ? -1 : invoiceRouteStop.getStopNumber();
		returnValue += formatNumber(nr, 5, false, true);
		returnValue += formatString(EMPTY, 2);
		text =  (ih.getContactPerson() == null) ? EMPTY : ih.getContactPerson().getName();
		returnValue += formatString(text, 15);
		returnValue += formatString(EMPTY, 2);
		text =  (deltoCust == null) ? EMPTY : deltoCust.getPhoneNo();
		returnValue += formatString(text, 10);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatAmount(totalCashDelay, 6);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatString(driverName, 15);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatString(invoiceDateStr, 10);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatString(customerDeliveryScheme, 3);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatNumber(currentPageNumber, 6, false, true);
		returnValue += formatString(EMPTY, 2);
		returnValue += formatNumber(ih.getInvoiceNumber(), 10, false, true);
		returnValue  += CRLF;

		returnValue  += CRLF;
		returnValue  += CRLF;
		returnValue  += CRLF;

		return returnValue;
	}
	
	/**
	 * Method retrieves the day code for the current session language
	 * @return the day code description, or an empty string if not found
	 */
	private String getDayCode(int dayNr) {
		if ((allDays == null) || (allDays.size() == 0)) {
			return "";
		}
		Iterator it = allDays.iterator();
		boolean found = false;
		String dayCode = "";
		while (it.hasNext() && !found) {
			Day day = (Day) it.next();
			if (day.getDayNumber() == dayNr) {
				// The day code is looked up in the session language; when no code exists in that
				// language, an empty string is returned.
				if (day.getCode(session.getCurrentLanguage()) != null)
				dayCode = day.getCode(session.getCurrentLanguage()).getDescription();
				found = true;
			}
		}
		return dayCode;
	}

	/**
	 * Format page footer
	 * @param ih invoice that is being formatted
	 * @param lastPage indicates if it used for a last page of the current invoice report
	 * @return formatted string containing the footer section
	 * @throws ServerArchipelException
	 */
	private String printReportFooter(InvoiceHeader ih, boolean lastPage) 
			throws ServerArchipelException {
		
		String returnValue = "";

		if (!invoiceInitialized) {
			initInvoiceData(ih);
		}
		
		String message = generalInvoiceRemark;
		
		if (message == null) {
			message = "";
		}
		String msgLine1 = EMPTY;
		String msgLine2 = EMPTY;

		char lineFeed = 0x0a;
		char carriageReturn = 0x0d;

//			split the remark into two lines
		StringTokenizer tokenizer = new StringTokenizer(message, CRLF, false);
		if (tokenizer.hasMoreTokens()) {
//			get the first line
			msgLine1 = tokenizer.nextToken();
			if (tokenizer.hasMoreTokens()) {
				msgLine2 = tokenizer.nextToken();
			}
		} else {
//			check how does this text behave with just CR
			tokenizer = new StringTokenizer(message, carriageReturn + EMPTY, false);
			if (tokenizer.hasMoreTokens()) {
//				get the first line
				msgLine1 = tokenizer.nextToken();
				if (tokenizer.hasMoreTokens()) {
					msgLine2 = tokenizer.nextToken();
				}
			} else {
//				check how does this text behave with just LF
				tokenizer = new StringTokenizer(message, lineFeed + EMPTY, false);
				if (tokenizer.hasMoreTokens()) {
//					get the first line
					msgLine1 = tokenizer.nextToken();
					if (tokenizer.hasMoreTokens()) {
						msgLine2 = tokenizer.nextToken();
					}
				} else {
//					no line breaks: split the text after 30 characters
					String msg3 = message;
					msg3 = msg3.replaceAll(CRLF, EMPTY);
					msg3 = msg3.replaceAll(CR, EMPTY);
					msg3 = msg3.replaceAll(LF, EMPTY);
					StringBuilder msgLine1Sb = new StringBuilder(msgLine1);
					StringBuilder msgLine2Sb = new StringBuilder(msgLine2);
					for (int i = 0; i < msg3.length(); i++) {
						if ((msg3.charAt(i) != lineFeed) && (msg3.charAt(i) != carriageReturn)) {
							if (i < 30) {
								ABSUtil.concatenateStringsToStringBuilder(msgLine1Sb, 	new String[] {String.valueOf(msg3.charAt(i))});
							}
							if (i >= 30) {
								ABSUtil.concatenateStringsToStringBuilder(msgLine2Sb, 	new String[] {String.valueOf(msg3.charAt(i))});
							}
						}
					}
					msgLine2 = msgLine2Sb.toString();
					msgLine1 = msgLine1Sb.toString();
				}
			}
		}

		// A single remark line longer than 30 characters is cut into two lines. substring(31)
		// drops nothing but starts line 2 at index 31, while line 1 keeps 31 characters and is
		// then cut to 29 by formatString. A 40-character remark prints characters 0-28 on line 1
		// and 31-39 on line 2.
		if (((msgLine2 == null) || (msgLine2.equals(EMPTY))) && (msgLine1.length() > 30)) {
			msgLine2 = msgLine1.substring(31, msgLine1.length());
			msgLine1 = msgLine1.substring(0, 31);
		}

		returnValue = CRLF;
		returnValue += formatString(EMPTY, 67);
		returnValue += formatString(msgLine1, 29);
		returnValue += formatString(EMPTY, 19);

		// Non-last pages show asterisks instead of totals, so only the last page of an invoice
		// carries amounts. Adjustment asterisks appear only when the corresponding total is
		// non-zero.
		if (lastPage) {
			returnValue += formatAmount(ih.getPreBilledAmount(), 13);
		} else {
			returnValue += formatString("*************", 13);
		}

		if (invoiceIsSettled) {
			returnValue += formatString(EMPTY, 12);
			if (lastPage) {
				returnValue += formatAmount(ih.getTotalMinusAdjustment(), 8, true);
				returnValue += formatString(EMPTY, 1);
				returnValue += formatAmount(ih.getTotalPlusAdjustment(), 8, true);
			} else {
				if (ih.getTotalMinusAdjustment() != 0) {
					returnValue += formatString("********", 8);
				} else {
					returnValue += formatString(EMPTY, 8);
				}
				returnValue += formatString(EMPTY, 1);
				if (ih.getTotalPlusAdjustment() != 0) {
					returnValue += formatString("********", 8);
				} else {
					returnValue += formatString(EMPTY, 8);
				}
			}
		}
		returnValue  += CRLF;
		returnValue += formatString(EMPTY, 67);
		returnValue += formatString(msgLine2, 29);

		if (invoiceIsSettled) {
			returnValue += formatString(EMPTY, 19);

			if (lastPage) {
				returnValue += formatAmount(
						ih.getTotalPlusAdjustment() - ih.getTotalMinusAdjustment(), 13, true);
			} else {
				if ((ih.getTotalPlusAdjustment() - ih.getTotalMinusAdjustment()) != 0) {
					returnValue += formatString("*************", 13);
				} else {
					returnValue += formatString(EMPTY, 13);
				}
			}
			returnValue += formatString(EMPTY, 23);
			if (lastPage) {
				returnValue += formatAmount(
						ih.getTotalPlusAdjustment() - ih.getTotalMinusAdjustment(), 6, true);
			} else {
				if ((ih.getTotalPlusAdjustment() - ih.getTotalMinusAdjustment()) != 0) {
					returnValue += formatString("******", 6);
				} else {
					returnValue += formatString(EMPTY, 6);
				}
			}
		}

		returnValue  += CRLF;
		if (invoiceIsSettled) {
			returnValue += formatString(EMPTY, 115);
			returnValue += formatAmount(ih.getPayThisAmount(), 13);
		}
		returnValue  += CRLF;

		returnValue += formatString(EMPTY, 146);

		// Column 146 carries the delivery customer's minimum invoice amount, printed as blanks
		// when zero.
		returnValue += (deltoCust != null) 
			? formatAmount(deltoCust.getMinimumInvoiceAmount(), 11, true)
			: formatString(EMPTY, 11);

		returnValue  += CRLF;
		returnValue  += CRLF;
		returnValue += formatString(EMPTY, 18);

		// The aging row prints the debtor-level buckets computed in initInvoiceData, so every
		// invoice of one debtor shows the same figures.
		returnValue += formatAmount(amtTotal, 12, true);
		returnValue += formatString(EMPTY, 7);
		returnValue += formatAmount(amt00, 10, true);
		returnValue += formatString(EMPTY, 7);
		returnValue += formatAmount(amt30, 10, true);
		returnValue += formatString(EMPTY, 7);
		returnValue += formatAmount(amt60, 10, true);
		returnValue += formatString(EMPTY, 7);
		returnValue += formatAmount(amt90, 11, true);

		returnValue  += CRLF;
		returnValue  += CRLF;

		return returnValue;
	}

	/**
	 * Formats the string to strLen character limit. It will cut or extend the string to
	 * the defined limit
	 * @param str string to be formatted
	 * @param strLen the length the string is forced to have
	 * @return formatted string that is strLen long
	 */
	private String formatString(String str, int strLen) {
		String value = str;

		if (value == null) {
			value = EMPTY;
		}

		if (value.length() > strLen) {
			value = value.substring(0, strLen);
		}

		// The value is cut to strLen before trimming, then padded on the right. Leading spaces are
		// lost, and a long value cut at a space can come out shorter than the original cut before
		// the padding restores its width. Null is treated as empty.
		value = ABSUtil.rightPad(value.trim(), strLen, ' ');
		return value;
	}

	
	/**
	 * Formats a number to strLen characters; negative numbers are printed as blanks
	 * @param nr number to be formatted
	 * @param strLen the length the string is forced to have
	 * @param leadZero indicates if the prefix character used to fill the string should be ' ' or '0'
	 * @param truncLeft indicates if should truncate on the left or right
	 * @return formatted string that is strLen long
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft) {
		String value = String.valueOf(nr);
		// Negative numbers print as blanks, which is how callers pass -1 for "no route", "no stop"
		// or "no customer".
		if (nr < 0) {
			value = EMPTY;
		}
		value = value.trim();

		// truncLeft keeps the rightmost digits: 1234567 at width 5 gives 34567, and without
		// truncLeft gives 12345.
		if (value.length() > strLen) {
			if (truncLeft) {
				//truncate from the left to a lenght of strLen
				value = value.substring(value.length() - strLen, value.length());
			} else {
				value = value.substring(0, strLen);
			}
		}

		if (leadZero) {
			value = ABSUtil.LeftPad(value, strLen, '0');
		} else {
			value = ABSUtil.LeftPad(value, strLen, ' ');
		}

		return value;
	}

	
	/**
	 * Formats the string to noOfCharas character limit. It will cut or 
	 * extend the string to the defined limit
	 * @param price number to be formatted
	 * @param noOfChars the length the string is forced to have
	 * @return formatted string that is strLen long
	 */
	private String formatPrice(double price, int noOfChars) {
		String value = numberFormatPrice.format(price);
		
		// The formatted value is cut on the right when too wide, so large amounts lose trailing
		// digits instead of raising an error.
		if (value.trim().length() < noOfChars) {
			value = ABSUtil.LeftPad(value.trim(), noOfChars, ' ');			
		}
		
		if (value.length() > noOfChars) {
			value = value.substring(0, noOfChars);			
		}
		return value;
	}

	/**
	 * Formats the string to noOfCharas character limit. It will cut or extend the string
	 * to the defined limit
	 * @param amount amount to be formatted
	 * @param noOfChars the length the string is forced to have
	 * @return formatted string that is strLen long
	 */
	private String formatAmount(double amount, int noOfChars) {
		return formatAmount(amount, noOfChars, false);
	}
	
	/**
	 * Formats the string to noOfCharas character limit. It will cut or extend the string
	 * to the defined limit
	 * @param amount amount to be formatted
	 * @param noOfChars the length the string is forced to have
	 * @param ifZeroReturnSpaces print blanks when the amount is zero
	 * @return formatted string that is strLen long
	 */
	private String formatAmount(double amount, int noOfChars, boolean ifZeroReturnSpaces) {
		String value;
		
		// Only an exact 0.0 prints as blanks; tiny non-zero amounts still go through the
		// formatter.
		if ((amount == 0) && (ifZeroReturnSpaces)) {
			value = EMPTY;
		} else {
			value = numberFormatAmount.format(amount);				
		}
		
		if (value.trim().length() < noOfChars) {
			value = ABSUtil.LeftPad(value.trim(), noOfChars, ' ');			
		}
		
		if (value.length() > noOfChars) {
			value = value.substring(0, noOfChars);			
		}
		return value;
	}

	/**
	 * Comparator used to sort invoices on Route Stop sort order
	 */
	private static class MyInvoiceComparatorOnStop implements Comparator {
		boolean sortingType;
		
		MyInvoiceComparatorOnStop(boolean sortingType) {
			super();
			this.sortingType = sortingType;
		}

		/**
		 * Method compares two invoices based on their driving day, route nr, stop nr 
		 * and then on debtor and invoice nr 
		 */
		@Override
		public int compare(Object o1, Object o2) {
			InvoiceHeader invoice1 = (InvoiceHeader) o1;
			InvoiceHeader invoice2 = (InvoiceHeader) o2;

			// Sort order is driving weekday, then route number, then stop number (ascending when
			// sortingType is true, descending otherwise), then debtor number, then invoice number.
			// Invoices without a route stop, route, route control or driving date use 0 and sort
			// first.
			long type1 = -1;
			long type2 = -1;

			// compare driving days
			if((invoice1.getRouteStop() != null) 
					&& (invoice1.getRouteStop().getRoute() != null)
					&& (invoice1.getRouteControl() != null)
					&& (invoice1.getRouteControl().getDrivingDate() != null)) 
			{
				type1 = ABSUtil.getABSDayOfWeek(
						invoice1.getRouteControl().getDrivingDate());
			} else {
				type1 = 0;
			}

			if((invoice2.getRouteStop() != null) 
					&& (invoice2.getRouteStop().getRoute() != null)
					&& (invoice2.getRouteControl() != null)
					&& (invoice2.getRouteControl().getDrivingDate() != null)) 
			{
				type2 = ABSUtil.getABSDayOfWeek(
						invoice2.getRouteControl().getDrivingDate());
			} else {
				type2 = 0;
			}
			
			int compValue = compareNumbers(type1, type2);
			
			if (compValue != 0) {
				return compValue;
			}
			
			// compare route numbers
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
			
			compValue = compareNumbers(type1, type2);
			
			if (compValue != 0) {
				return compValue;
			}
			
			// compare stop nr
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
			if (sortingType) {
				compValue = compareNumbers(type1, type2);
			} else {
				compValue = compareNumbers(type2, type1);
			}
			if (compValue != 0) {
				return compValue;
			}

			// compare debtor nrs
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
			compValue = compareNumbers(type1, type2);
			if (compValue != 0) {
				return compValue;
			}

			// compare invoice numbers
			type1 = invoice1.getInvoiceNumber();
			type2 = invoice2.getInvoiceNumber();
			compValue = compareNumbers(type1, type2);
			return compValue;
		}

		private int compareNumbers(long n1, long n2) {
			if (n1 == n2) {
				return 0;
			} else if (n1 < n2) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Sorts invoice lines on line number and, for product lines, 
	 * on the invoice line sub type.
	 */
	private static class MyInvoiceLineComparator implements Comparator {
		/**
		 * Method compare InvoiceLine on InvoiceLine number and in case of 
		 * invoice product lines type to 2 decimal places.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			InvoiceLine invoiceLine1 = (InvoiceLine) o1;
			InvoiceLine invoiceLine2 = (InvoiceLine) o2;
			long type1 = -1;
			long type2 = -1;

			if (invoiceLine1 instanceof InvoiceLineProduct) {
				type1 = (invoiceLine1.getLineNumber() * 100)
					+ ((InvoiceLineProduct) invoiceLine1).getInvoiceLineSubType();
			} else {
				type1 = invoiceLine1.getLineNumber() * 100;
			}
			
			if (invoiceLine2 instanceof InvoiceLineProduct) {
				type2 = (invoiceLine2.getLineNumber() * 100)
					+ ((InvoiceLineProduct) invoiceLine2).getInvoiceLineSubType();
			} else {
				type2 = invoiceLine2.getLineNumber() * 100;
			}
			
			int compValue = compareNumbers(type1, type2);
			
			return compValue;
		}

		private int compareNumbers(long n1, long n2) {
			if (n1 == n2) {
				return 0;
			} else if (n1 < n2) {
				return -1;
			} else {
				return 1;
			}
		}
	}

}
