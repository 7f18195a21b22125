/*
 * Writes a batch of invoices as fixed-width text into a print-jobs file and hands the finished
 * file to the print batch. printInvoices loads each requested invoice header and sorts the headers
 * by driving day, route, stop, debtor and invoice number. For each header it loads and sorts the
 * lines, then appends the text that printInvoice returns. printInvoice first calls
 * initInvoiceData, which fills the per-invoice fields (customers, addresses, route, plant, date,
 * settled flag, number formats) that printReportHeader, printInvoiceLine and printReportFooter all
 * read. It then pages the merged lines thirteen entries at a time between a header and a footer.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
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
 * Prototype scope gives every injection its own instance. That matters because the output streams,
 * the page counter and all the per-invoice fields are instance state, and they are overwritten for
 * every invoice of a run.
 */
@Service
 @Scope("prototype")
public class PrintInvoiceToTextFile implements MethodObject 
{
	public static final String ERROR_FILE_NAME = "PrintInvoiceErrorLog.txt";
	public static final String EMPTY = "";
	/**
	 * Every printed row ends with CRLF. The header, entry and footer layouts are built row by row
	 * from these terminators, so page length is counted in CRLFs.
	 */
	public static final String CRLF = "\r\n";
	private static final String TAB = "\t";
	private static final String BLANK = " ";
	/**
	 * Wraps the caller's callback for progress bars and messages. It is null when printInvoices
	 * receives no callback, which is why every progress call below is guarded by a null check.
	 */
	private ProxyCallbackProgressListenerWithLogger proxyPL;
	/**
	 * Temporary report name built in the constructor from the workstation code. After writing, its
	 * "~~~" extension is replaced with "TXT", and the file is renamed to the result before
	 * printing.
	 */
	private String printFileName; 
	/**
	 * Print-jobs folder of the current plant, set in printInvoices. Both the temporary file and
	 * the renamed file are created in it.
	 */
	private File directory=null;
	/**
	 * Encoding used by the output writer. The constructor resolves it once from the EXPORTCHARSET
	 * plant setting, so every invoice of the run is written with the same charset.
	 */
	private Charset 			asciiCharset;
	/**
	 * Page counter for the invoice being printed. printInvoice resets it to 0 and each
	 * printReportHeader call increments it first, so the first page prints as 1. Header row 8
	 * prints it twice.
	 */
	private int 				currentPageNumber;
	private Session 			session;
	/**
	 * Output streams opened in printInvoices. Every invoice's text is written through osw, and
	 * both streams are closed before the rename and again in the finally block.
	 */
	private FileOutputStream 	fos;
	private OutputStreamWriter 	osw;
			
	/**
	 * Data-access objects used to load headers, lines, customers, addresses, reason codes,
	 * route-stop counts and packing notes. Each call is passed the business object to load or the
	 * ids to look up.
	 */
	private IPDInvoiceHeader 	pdInvoiceHeader;
	private IPDBusinessUnit 	pdBussinesUnit;
	private IPDPlant 		pdPlant;
	private IPDCustomer 		pdCustomer;
	private IPDAddress 			pdAddress;
	private IPDRouteStop 		pdRouteStop;
	private IPDInvoiceLine 		pdInvoiceLine;
	private IPDReasonCode 		pdReasonCode;
	private IPDPackingNote 		pdPackingNote;
	
	/**
	 * When true, header rows 1 and 2 also carry the plant name, phone and address. It is read from
	 * the PLANTINFOATASCIIINVOICE setting at the start of printInvoices and keeps its previous
	 * value if that read fails.
	 */
	private boolean printPlantAddress = false;
	/**
	 * printInvoice sets this false, and initInvoiceData sets it true at its end. printReportHeader
	 * and printReportFooter call initInvoiceData themselves only while the flag is still false.
	 */
	private boolean invoiceInitialized;
	
	/**
	 * Indexed by ABSUtil.getABSDayOfWeek minus one, so a day value of 1 selects "MON" and 7
	 * selects "SUN". Used for the progress message and for three header fields.
	 */
	private final  static String[] shortDayDescription ={"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
	
	/**
	 * Price and amount formatters. initInvoiceData resets their fraction digits for each invoice
	 * from the invoice currency, so they must not be used for an invoice before that call.
	 */
	private NumberFormat numberFormatPrice;
	private NumberFormat numberFormatAmount;
	/**
	 * Integer formatter without grouping. It prints quantities, counts and money shown as whole
	 * cents, that is the amount times 100.
	 */
	private NumberFormat nf0;
	
	/**
	 * Per-invoice context filled by initInvoiceData and read by the header, entry and footer
	 * builders. Each new invoice overwrites these values.
	 */
	private RouteStop 		invoiceRouteStop;
	private Route 			invoiceRoute;
	private Depot 			invoiceRouteDepot;
	private Customer 		billtoCust;
	private Customer 		deltoCust;
	private Address 		billtoAddress;
	private Address 		deltoAddress;
	private Address 		invoicePlantAddress;
	private ReasonCode 		invoiceAdjustmentReasonCode;
	private BusinessUnit 	invoiceBU;
	private Plant 		invoicePlant;
	private Date 			invoiceDate;
	private String 			invoiceDateStr;
	/**
	 * True when the invoice status code is "2". Only then are adjustment blocks, the net
	 * adjustment, cash collected and the pay-this-amount fields filled in.
	 */
	private boolean 		invoiceIsSettled;
	/**
	 * True when a packing note with origin 5 exists for the invoice. The header then prints
	 * "SPECIAL" in header row 6.
	 */
	private boolean 		invoiceIsSpecial;
	/**
	 * Number of soil tickets already printed for the delivery customer at the invoice's route and
	 * stop. It is 0 when the invoice has no route stop or route, and the footer prints at most its
	 * first two digits.
	 */
	private int 			numberOfPrintedSoilTickets;
	private String 			charsetName="";
	/**
	 * Destination handed to ABSUtil.printAsciiFile. It is null when the PRINTBATCHPATH setting
	 * cannot be read.
	 */
	private String 			printBatchPath = null;
	
	public PrintInvoiceToTextFile()
	{	
		// Binds the instance to the current session. The workstation code and current plant read
		// from it drive the file name, the settings and the folder.
		session = AppServer.getCurrentSession();
		this.printFileName = "DIRECTINVOICE";
		// The base name "DIRECTINVOICE" is turned into a workstation-specific temporary name. Its
		// "~~~" extension is later swapped for "TXT" when the file is renamed.
		this.printFileName = ABSUtil.getReportFileNameTemp(printFileName, session.getWorkstation().getCode());
		numberFormatPrice = NumberFormat.getInstance();
		numberFormatAmount = NumberFormat.getInstance();
		nf0 = NumberFormat.getInstance();
		// nf0 prints whole numbers without thousands separators, so fixed-width numeric fields
		// contain only digits and a possible minus sign. Multiplying 234.2 by 100 and formatting
		// it, for example, gives "23420".
		nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);
        int chset = 0 ;
        try
        {
        	// If this lookup fails, the error is only logged and setting value 0 is used. That
        	// value goes through ABSUtil.getCharsetForSystemSetting like any value that was read
        	// successfully.
        	chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        }
        catch (Exception ex)
        {
        	ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
        	chset = 0;
        }
        
        charsetName	= ABSUtil.getCharsetForSystemSetting(chset);
        // Charset.forName throws for an unknown or unsupported name. Such an exception leaves the
        // constructor, so the object is never created.
        asciiCharset = Charset.forName(charsetName);
        
        try
        {
        	// A failed read is logged and leaves the path null. The rest of the run still writes
        	// the file and passes that null on to the print call.
        	printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
        }
        catch(Exception ex)
        {
        	ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
        	printBatchPath = null;
        }
	}

	/**
	 * Writes the listed invoices into one print file and sends it to printing. invoiceIDList must
	 * hold Long values: invoice numbers that are looked up when passIDs is false, or invoice IDs
	 * used directly when it is true. A true sortingType orders stops ascending and false orders
	 * them descending. Cancellation is only logged, and other exceptions go to the progress
	 * listener and ExceptionHandlerServer.handle. The streams are closed and the progress process
	 * is ended on every path.
	 */
	public void printInvoices(CallbackObject pl, ArrayList invoiceIDList, boolean sortingType, boolean passIDs , String dialogCode ) throws ServerArchipelException 
	{
		try
		{
			if (pl !=null)
			{
				// The wrapper is created per run with the dialog code and the "DIRECTINVOICE"
				// name. It is given the session and true, and every later progress call goes
				// through it.
				proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "DIRECTINVOICE", session, true) ;
			}
			else
			{
				proxyPL = null;
			}
			
			if (proxyPL != null)
			{
				// Starts the progress process before any work. The finally block ends it on every
				// path, including cancellation and errors.
				proxyPL.startProcess();
			}
			
			try 
			{
				// A failed read is shown to the user through the listener and passed to the
				// exception handler. printPlantAddress then keeps its earlier value, which is
				// false on a new instance.
				this. printPlantAddress = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "PLANTINFOATASCIIINVOICE");
			}
			catch(Exception ex)
			{
				if (proxyPL != null)
				{
					String errMsg = "Error getting PLANTINFOATASCIIINVOICE system setting.";
					proxyPL.setErrorMessage(errMsg);
				}
				ExceptionHandlerServer.handle(ex,"","Error getting PLANTINFOATASCIIINVOICE system setting!", false, true);
			}
			
			// Files are written into the print-jobs folder of the current plant. The same
			// directory is used for the rename at the end.
			directory = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
			File file = new File(directory, printFileName);
			
			// After createNewFile the file always exists, so the stream opens in append mode.
			// Anything already in a file with the same name stays ahead of this run's output.
			file.createNewFile();
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			// Every invoice's text goes through this writer in the configured charset.
			// OutputStreamWriter replaces characters the charset cannot encode instead of failing.
			osw = new OutputStreamWriter(fos, asciiCharset);
			
			ArrayList invoicesList = new ArrayList();
			int listSize = invoiceIDList.size();
			
			// Loads every requested header first, because the sort below needs route control,
			// route stop, debtor and invoice number for each one. IDs whose lookup returns null
			// are skipped.
			for (int k=0 ; k < listSize ; k++)
			{
				// Each element is unboxed from Long. Any other element type throws
				// ClassCastException, which the general catch below reports.
				long invID = ((Long)invoiceIDList.get(k)).longValue();
				InvoiceHeader ih = null;
				if (!passIDs)
				{
					ih = pdInvoiceHeader.getInvoiceHeaderByNumber(invID);
				}
				else
				{
					ih = new InvoiceHeader(invID);
				}
				
				if (ih != null)
				{
					// Loads the header and its extra information before sorting, because the
					// comparator reads these values. The invoice lines are loaded later, one
					// invoice at a time.
					pdInvoiceHeader.load(ih);
					pdInvoiceHeader.getInvoiceExtraInfo(ih);
	                invoicesList.add(ih);
				}
			}// for
			
			if (invoicesList != null)
			{
	            // The sort puts invoices of the same driving day and route next to each other. The
	            // progress loop relies on this to announce each route once, when its number
	            // changes.
	            Collections.sort(invoicesList, new MyInvoiceComparatorOnStop(sortingType));
			}
			
			
			if (proxyPL != null) 
			{
				// The bar length is the number of headers actually loaded, so IDs that were
				// skipped do not count toward progress.
				proxyPL.setNoOfUnitsBar(invoicesList.size());
			}
            
			Iterator invIterator = invoicesList.iterator();
            int cou =0;
            // prevRouteNr starts at -1 so the first invoice with a route always announces it.
            // firstNotLinked lets the message for invoices without a route appear once per run of
            // such invoices.
            long prevRouteNr = -1, currentRouteNr = 0;
            boolean firstNotLinked = true;
            
            while (invIterator.hasNext())
            {
                InvoiceHeader ih = (InvoiceHeader) invIterator.next();
                
                cou++;
                // Reset for every invoice, so an invoice without a route never reuses the previous
                // invoice's route number.
                currentRouteNr = 0;
                if (proxyPL != null)
                {
                    if ((ih.getRouteStop() != null)&&(ih.getRouteStop().getRoute()!=null))
                    {
                        currentRouteNr = ih.getRouteStop().getRoute().getRouteNumber();
                        if (currentRouteNr != prevRouteNr)
                        {
                            // The message has the route number padded to six characters and the
                            // three-letter driving day from the route control. It is sent only
                            // when the route differs from the previous invoice's route.
                            String msg1 = "Process Route "+
                                               ABSUtil.LeftPad(nf0.format(currentRouteNr),6,' ')+" "+
                                               ","+
                                               " "+
                                               shortDayDescription[ABSUtil.getABSDayOfWeek(ih.getRouteControl().getDrivingDate())-1];
                            proxyPL.setMessage(msg1);
                            prevRouteNr = currentRouteNr;
                            // Re-arming the flag here means a later invoice without a route
                            // announces itself again after a routed group.
                            firstNotLinked = true;
                        }
                    }
                    else
                    {
                        if (firstNotLinked)
                        {
                            String msg1 = "Process invoices not linked to a route";
                            proxyPL.setMessage(msg1);
                            firstNotLinked = false;
                        }
                    }
                    
                    // Sends one message per invoice, with the invoice number padded to twelve
                    // characters after a tab.
                    String msg2 = "\tPrinting invoice: "+ABSUtil.LeftPad(nf0.format(ih.getInvoiceNumber()),12,' ');
                    proxyPL.setMessage(msg2);
                }
                
                // Lines are loaded just before printing and sorted by line number and subtype.
                // printInvoice merges rows only when related rows are adjacent, so this order
                // matters.
                pdInvoiceHeader.loadDetails(ih);
                ArrayList invoiceLines = ih.getInvoiceLines();
                if (invoiceLines != null)
                {
                    Collections.sort(invoiceLines, new MyInvoiceLineComparator());
                }
                // The whole invoice, with all its pages, headers and footers, is built as one
                // string and written in a single call.
                String sbuff = printInvoice(ih, invoiceLines) ;
                osw.write(sbuff);
                
                if (proxyPL != null)
                {
                    proxyPL.incrementBar();
                }
                // Clears the lines and removes the header from the list once written. Processed
                // invoices are not kept in memory for the rest of the run.
                invoiceLines.clear();
                invIterator.remove();
            }//While
    
            // close the output file
            if (osw != null) 
            {
            	// The streams are closed before the rename and the print call, so all written text
            	// is in the file when it is renamed and handed over.
            	osw.close();
            }
            
            if (fos != null) 
            {
            	fos.close();
            }
    
            if (proxyPL != null)
            {
            	String msgTotal = "Total invoices printed: "+ABSUtil.LeftPad(nf0.format(cou),12,' ');
                proxyPL.setMessage(msgTotal);
            }
    
            // replaceAll takes a regular expression. The temporary "~~~" extension becomes "TXT"
            // here, and the renamed file is the one that is printed.
            printFileName = printFileName.replaceAll(".~~~",".TXT");
            File fdest=new File(directory,printFileName);
            // The rename happens even when no invoice was written. Only the print call below
            // depends on the count.
            file.renameTo(fdest);
            
            // cou counts the invoices that were written. An empty run produces a renamed file but
            // sends nothing to the print batch.
            if (cou > 0)
            {
            	ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), printBatchPath, session.getWorkstation().getCode(),  "DIRECTINVOICE", printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
            }	                
		}
		catch (ProcessCancelledException pce)
		{
			// A user cancel is only logged. The finally block still closes the streams and ends
			// the process; the rename and the print are skipped.
			ExceptionHandlerServer.handleWithLogOnly(pce, "Printing of ASCII invoices has been canceled by the user!");
		}
		catch (Exception ex) 
		{
			if (proxyPL != null)
            {
                // Any other failure is shown in the progress dialog with the exception message,
                // and is then passed to the exception handler.
                proxyPL.setErrorMessage("Error "+ex.getMessage());
            }
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			// Closing again covers paths where an exception skipped the closes above. Closing an
			// already closed writer or stream has no effect, and any exception here is ignored so
			// endProcess still runs.
			try
			{
			    if (osw != null) {
                    osw.close();
                }
				
			    if (fos != null) {
                    fos.close();
                }
			}
			catch(Exception ex1){}
			
			if (proxyPL != null)
			{
				// Ends the progress process on every path, matching the startProcess call at the
				// top.
				proxyPL.endProcess(session);
			}
		}
	}//print
	

	
    /**
     * Builds the full text of one invoice: a header, up to 13 printed entries per page, a footer
     * after each full page, and a padded last page. Consecutive lines with the same line number
     * are merged into one entry when they are product lines of the same subtype or various lines.
     * The merged totals reach printInvoiceLine together with the last line of the run, which
     * prints the entry. invLines must be non-null and sorted by MyInvoiceLineComparator.
     */
    private String printInvoice(InvoiceHeader ih, ArrayList invLines) throws ServerArchipelException
    {
        String returnValue = "";
        int k;
        // Clearing the flag and calling initInvoiceData refreshes all per-invoice fields and
        // formatter decimals for this invoice. This happens before anything is printed, and the
        // header and footer will not reload the data.
        invoiceInitialized = false;
        initInvoiceData(ih);
        int totalPrintedLinesPerInvoice = 0;
        int numberOfLines = invLines.size();
        if (numberOfLines != 0)
        {
            // Get the number of invoice lines that will be printed on the paper
            for (k = 0 ; k < numberOfLines-1 ; k++)
            {
                InvoiceLine i1 = (InvoiceLine) invLines.get(k);
                InvoiceLine i2 = (InvoiceLine) invLines.get(k+1);
                if (i1.getLineNumber() == i2.getLineNumber())
                {
                    if (i1 instanceof InvoiceLineProduct)
                    {
                        if (i2 instanceof InvoiceLineProduct)
                        {
                            long t1 = ((InvoiceLineProduct)i1).getInvoiceLineSubType();
                            long t2 = ((InvoiceLineProduct)i2).getInvoiceLineSubType();
                            if (t1 != t2)
                            {
                                totalPrintedLinesPerInvoice += 1;
                            }
                        }
                        else
                        {
                            totalPrintedLinesPerInvoice += 1;
                        }
                    }
                    else
                    {
                        // A non-product row followed by a various row with the same number belongs
                        // to the same group and adds nothing. Any other following row ends the
                        // group.
                        if (i2 instanceof InvoiceLineVarious)
                        {
                                // nothing to do with this case
                        }
                        else
                        {
                            totalPrintedLinesPerInvoice += 1;
                        }
                    }
                }
                else
                {
                    totalPrintedLinesPerInvoice += 1;
                }
            }
            totalPrintedLinesPerInvoice += 1;//the last line
        }
        else
        {
            // An invoice without lines counts as one entry.
            totalPrintedLinesPerInvoice = 1;
        }
        // A count that is not a multiple of 13 is raised by one. For example, 4 becomes 5, while
        // 13 or 26 stays unchanged.
        if (totalPrintedLinesPerInvoice % 13 != 0)
        {
            totalPrintedLinesPerInvoice += 1;
        }
        
        String hlp = "";
        Long qtyColumn = null;
        // Running totals of the group being merged. They are reset to zero after each printed
        // entry, so they only ever hold the rows before the current line in the same group.
        double amountPants = 0;
        double amountShirts= 0;
        String shortDescr = "";
        double sumAmount = 0;
        double sumAdjBilledQty = 0;
        double sumMinusAdj = 0;
        double sumPlusAdj = 0;
        double sumTaxPercentage = 0;
        InvoiceLine currentInvoiceLine; // Current invoice line
        InvoiceLine nextInvoiceLine;
        
        
        // Number of entries printed on the current page. Only lines that print an entry increase
        // it, and it is compared against the 13-entry page limit.
        int totalLinesPrintedPerPage = 0;
        currentPageNumber = 0;
        // The first header sets the page number to 1, and currentPageNumber was reset to 0 just
        // before.
        returnValue += printReportHeader(ih);
        
        int currentLine=0;
        // currentLine is advanced at the bottom of the loop, after the page-limit check has been
        // set up for the step.
        for (currentLine = 0 ; currentLine < numberOfLines ; )
        {
            currentInvoiceLine = (InvoiceLine) invLines.get(currentLine);
            //Check if the next line has the same line number as current line
            if (currentLine != numberOfLines-1)
            {
                nextInvoiceLine = (InvoiceLine) invLines.get(currentLine+1);
                if (currentInvoiceLine.getLineNumber() == nextInvoiceLine.getLineNumber()) // The same invoice line number
                {
                    if (currentInvoiceLine instanceof InvoiceLineProduct)  // The current line is a product
                    {
                        if (nextInvoiceLine instanceof InvoiceLineProduct) // The next line is a product
                        {
                            long t1 = ((InvoiceLineProduct)currentInvoiceLine).getInvoiceLineSubType();
                            long t2 = ((InvoiceLineProduct)nextInvoiceLine).getInvoiceLineSubType();
                            // A different subtype ends the product group. The current line is
                            // printed with the totals collected so far, and the totals are reset.
                            if (t1 != t2)                                 // The lines have 'differerent type'
                            {
                                returnValue += printInvoiceLine(currentInvoiceLine, amountPants, amountShirts, shortDescr, sumAmount, sumAdjBilledQty, sumMinusAdj, sumPlusAdj, sumTaxPercentage);
                                amountPants  = 0;
                                amountShirts = 0;
                                shortDescr   = "";
                                sumAmount    = 0;
                                sumAdjBilledQty = 0;
                                sumMinusAdj  = 0;
                                sumPlusAdj   = 0;
                                sumTaxPercentage = 0;
                                totalLinesPrintedPerPage += 1;
                            }
                            else // The lines have the same invoice line type
                            {
                                // Same subtype: the row is folded into the group. Its product's
                                // short description contributes its first character, and the
                                // characters are joined with "&"; "SHIRT" followed by "PANT" gives
                                // "S&P".
                                if (((InvoiceLineProduct)currentInvoiceLine).getProduct() != null)  // Current line belongs to a garment
                                {
                                    hlp = "";
                                    if (((InvoiceLineProduct)currentInvoiceLine).getProduct().getShortDescription() != null)
                                    {
                                        hlp = ((InvoiceLineProduct)currentInvoiceLine).getProduct().getShortDescription().trim();
                                    }
                                    if (hlp.length()> 1)
                                    {
                                        hlp = hlp.substring(0, 1);
                                    }
                                    if (EMPTY.equals(shortDescr))
                                    {
                                        shortDescr = hlp;
                                    }
                                    else
                                    {
                                        shortDescr += "&"+hlp;
                                    }
                                }
                                
                                // Quantity column 1 adds to the pants count and column 2 to the
                                // shirts count. Any other column adds to neither, but the row's
                                // amounts are still summed.
                                qtyColumn = ((InvoiceLineProduct)currentInvoiceLine).getInvoiceQtyColumn();
                                switch (qtyColumn.intValue())
                                {
                                    case  1: amountPants += currentInvoiceLine.getBilledQty();
                                             break;
                                    case  2: amountShirts+= currentInvoiceLine.getBilledQty();
                                             break;
                                }
                                sumAmount       += currentInvoiceLine.getAmount();
                                sumAdjBilledQty +=  currentInvoiceLine.getAdjustmentBilledQty();
                                // When the adjustment amount is larger than the amount, the
                                // difference goes to the plus total; otherwise it goes to the
                                // minus total. Amount 10.00 with adjustment 12.50 adds 2.50 to
                                // sumPlusAdj, and amount 10.00 with adjustment 8.00 adds 2.00 to
                                // sumMinusAdj.
                                if (currentInvoiceLine.getAmount() < currentInvoiceLine.getAdjustmentAmount())
                                {
                                    sumPlusAdj   += currentInvoiceLine.getAdjustmentAmount()-currentInvoiceLine.getAmount();
                                }
                                else
                                {
                                    sumMinusAdj  += currentInvoiceLine.getAmount()-currentInvoiceLine.getAdjustmentAmount();
                                }
                            }
                        }
                        else // The next line is not a product therefore we print the current one.
                        {
                            // A product followed by a non-product row with the same number ends
                            // the group. The product is printed now.
                            returnValue += printInvoiceLine(currentInvoiceLine, amountPants, amountShirts, shortDescr, sumAmount, sumAdjBilledQty, sumMinusAdj, sumPlusAdj, sumTaxPercentage);
                            amountPants  = 0;
                            amountShirts = 0;
                            shortDescr   = "";
                            sumAmount    = 0;
                            sumAdjBilledQty = 0;
                            sumMinusAdj  = 0;
                            sumPlusAdj   = 0;
                            sumTaxPercentage = 0;
                            totalLinesPrintedPerPage += 1;
                        }
                    }
                    else // The current line is not a product
                    {
                        // A non-product row followed by a various row is merged. Tax percentages,
                        // amounts and adjustments accumulate until the run ends, and the last row
                        // then prints them.
                        if (nextInvoiceLine instanceof InvoiceLineVarious)
                        {
                            // A percentage of -999 is skipped, so it never enters the summed tax
                            // percentage.
                            if (((InvoiceLineVarious)currentInvoiceLine).getPercentage() != -999)
                            {
                                sumTaxPercentage += ((InvoiceLineVarious)currentInvoiceLine).getPercentage();
                            }
                            sumAmount       += currentInvoiceLine.getAmount();
                            sumAdjBilledQty +=  currentInvoiceLine.getAdjustmentBilledQty();
                            
                            if (currentInvoiceLine.getAmount() < currentInvoiceLine.getAdjustmentAmount())
                            {
                                sumPlusAdj   += currentInvoiceLine.getAdjustmentAmount()-currentInvoiceLine.getAmount();
                            }
                            else
                            {
                                sumMinusAdj  += currentInvoiceLine.getAmount()-currentInvoiceLine.getAdjustmentAmount();
                            }
                        }
                        else// Next line is not various. We print the current one
                        {
                            // The next row is not a various row, so the group ends and the current
                            // row prints with its accumulated totals.
                            returnValue += printInvoiceLine(currentInvoiceLine, amountPants, amountShirts, shortDescr, sumAmount, sumAdjBilledQty, sumMinusAdj, sumPlusAdj, sumTaxPercentage);
                            amountPants  = 0;
                            amountShirts = 0;
                            shortDescr   = "";
                            sumAmount    = 0;
                            sumAdjBilledQty = 0;
                            sumMinusAdj  = 0;
                            sumPlusAdj   = 0;
                            sumTaxPercentage = 0;
                            totalLinesPrintedPerPage += 1;
                        }
                    }
                }
                else // The current and next invoice line have differerent number of lines
                {
                    // A change of line number always ends the group.
                    returnValue += printInvoiceLine(currentInvoiceLine, amountPants, amountShirts, shortDescr, sumAmount, sumAdjBilledQty, sumMinusAdj, sumPlusAdj, sumTaxPercentage);
                    amountPants  = 0;
                    amountShirts = 0;
                    shortDescr   = "";
                    sumAmount    = 0;
                    sumAdjBilledQty = 0;
                    sumMinusAdj  = 0;
                    sumPlusAdj   = 0;
                    sumTaxPercentage = 0;
                    totalLinesPrintedPerPage += 1;
                }
            }
            else
            {
                returnValue += printInvoiceLine(currentInvoiceLine, amountPants, amountShirts, shortDescr, sumAmount, sumAdjBilledQty, sumMinusAdj, sumPlusAdj, sumTaxPercentage);
                amountPants  = 0;
                amountShirts = 0;
                shortDescr   = "";
                sumAmount    = 0;
                sumAdjBilledQty = 0;
                sumMinusAdj  = 0;
                sumPlusAdj   = 0;
                sumTaxPercentage = 0;
                totalLinesPrintedPerPage += 1;
            }
            // Advancing first means currentLine equals numberOfLines exactly when the last line
            // has been handled. The footer uses this to decide whether to print the totals.
            currentLine += 1;
            // Check if the limit of the page has been reached - 13 lines for each page
            if (totalLinesPrintedPerPage == 13)
            {
                returnValue += printReportFooter(ih,currentLine==numberOfLines);
                totalLinesPrintedPerPage = 0;
                if (currentLine < numberOfLines)
                {
                    returnValue += printReportHeader(ih);
                }
            }
            
            
        }//for k=0....numberOfLines
        
        // This finishes a partial last page, or the single page of an invoice without lines. For
        // 14 entries, page 2 holds 1 entry and is padded with 12 blank entries before the final
        // footer.
        if ((totalLinesPrintedPerPage > 0)||(numberOfLines==0))
        {
            returnValue += printExtraEmptyLines(totalLinesPrintedPerPage);
            returnValue += printReportFooter(ih,true);
                                 
        }
        
        
        return returnValue;
        
    }
    
    /**
     * Pads a page up to 13 entries, adding two CRLFs for each missing entry to match the two rows
     * most entries take. With 5 entries printed, k runs from 6 to 13 and adds 16 CRLFs. With 13
     * entries the loop does not run.
     */
    private String printExtraEmptyLines(int totalLinesPrintedPerPage)
    {
        StringBuilder returnValue = new StringBuilder(EMPTY);
        for (int k=totalLinesPrintedPerPage+1;k<=13;k++)
        {
            returnValue.append(CRLF).append(CRLF);
        }
        return returnValue.toString();
    }
    
    /**
     * The line number is padded on the left to three characters, so a value of 7 fills the same
     * columns as 123.
     */
    private String printLineNumber(int lineNumber)
    {
        String hlp = "";
        hlp = String.valueOf(lineNumber);
        return  ABSUtil.LeftPad(hlp,3,' ');
    }
    
    /**
     * Formats with the per-invoice amount decimals, trims and left-pads to the width, then cuts
     * anything longer from the right. For example, a formatted "1,234.50" with width 6 becomes
     * "1,234.".
     */
    private String printAmount(double amount,int noOfChars)
    {
        String hlp = numberFormatAmount.format(amount);
        if (hlp.trim().length() < noOfChars)
        {
            hlp = ABSUtil.LeftPad(hlp.trim(),noOfChars,' ');
        }
        if (hlp.length()>noOfChars)
        {
            hlp = hlp.substring(0,noOfChars);
        }
        return  hlp;
        
    }
    
    /**
     * Same padding and cutting as printAmount, but with the price decimals of the invoice
     * currency. Callers use widths of 6 and 4.
     */
    private String printPrice(double price,int noOfChars)
    {
        String hlp = numberFormatPrice.format(price);
        if (hlp.trim().length() < noOfChars)
        {
            hlp = ABSUtil.LeftPad(hlp.trim(),noOfChars,' ');
        }
        if (hlp.length()>noOfChars)
        {
            hlp = hlp.substring(0,noOfChars);
        }
        return  hlp;
    }
    
    /**
     * Returns the 15-character adjustment block. It holds 2 characters of reason code, the
     * adjusted billed quantity in 5, and the minus and plus adjustments as whole cents in 4 each.
     * Unsettled invoices and lines without a reason code get 15 blanks. Code "DMG", quantity 3,
     * minus 0.25 and plus 0 give "DM", "    3", "  25" and "   0". Callers pad the block to 16.
     */
    private String printLineAdjustments(ReasonCode adjReasonCode, double adjBilledQty, double minusAdj, double plusAdj) throws ServerArchipelException
    {
        String returnValue = "";
        String hlp = "";
        String adjCode = "";
        if (adjReasonCode != null)
        {
            // The reason code is loaded before its code is read, so the printed code comes from
            // the loaded object.
            pdReasonCode.loadInfo(adjReasonCode);
        }
        if (adjReasonCode != null)
        {
            adjCode = adjReasonCode.getCode();
        }
        if (invoiceIsSettled)
        {
            if (adjReasonCode != null)
            {
                hlp = adjCode;
                if (hlp.length()>2)
                {
                    hlp = hlp.substring(0,2);
                }
                returnValue += ABSUtil.rightPad(hlp,2,' ');
                hlp = nf0.format(adjBilledQty); // ProdQty
                returnValue += ABSUtil.LeftPad(hlp,5,' ');
                // Money values appear as whole cents: 0.25 becomes "25". A value that needs more
                // than four digits produces a longer block, which pushes later columns of the row
                // to the right.
                hlp = nf0.format(minusAdj * 100);
                returnValue += ABSUtil.LeftPad(hlp,4,' ');
                hlp = nf0.format(plusAdj * 100);
                returnValue += ABSUtil.LeftPad(hlp,4,' ');
            }
            else
            {
                hlp = "";
                returnValue += ABSUtil.LeftPad(hlp,15,' ');
            }
        }
        else
        {
            hlp = "";
            returnValue += ABSUtil.LeftPad(hlp,15,' ');
        }
        return returnValue;
    }
    
    /**
     * Renders one printed entry as fixed-width text. The layout is chosen by line type (1 to 18)
     * and, for type 1, by product subtype (0 to 4); unmatched types or subtypes give an empty
     * string. Most layouts end with the line number, the amount in whole cents when the line is
     * extended, the padded adjustment block, and the line number again. Only type 1 subtype 2 and
     * type 18 use the group totals passed in, combining them with this line; the other layouts
     * print il alone.
     */
    private String printInvoiceLine(InvoiceLine il, double amountPants, double amountShirts, String shortDescr, double sumAmount, double sumAdjBilledQty,double sumMinusAdj,double sumPlusAdj, double  sumTaxPercentage ) throws ServerArchipelException
    {
        String returnValue = "";
        // The line is loaded before any field is read, so every getter below works on the loaded
        // data.
        pdInvoiceLine.load(il);
        // nf1 prints one decimal, used for billed quantities of types 3 and 4. nf2 prints two
        // decimals, used for minimum and tax percentages.
        NumberFormat nf1 = NumberFormat.getInstance();
        nf1.setMaximumFractionDigits(1);
        nf1.setMinimumFractionDigits(1);
        NumberFormat nf2 = NumberFormat.getInstance();
        nf2.setMaximumFractionDigits(2);
        nf2.setMinimumFractionDigits(2);
        
        int lineNumber = il.getLineNumber();
        double plusAdjustment = 0;
        double minusAdjustment = 0;
        // Adjustments are split into plus and minus only for settled invoices; otherwise both stay
        // 0. For example, amount 10.00 with adjustment amount 12.50 gives plus 2.50 and minus 0.
        if (invoiceIsSettled) 
        {
            if (il.getAmount() < il.getAdjustmentAmount())
            {
                plusAdjustment = il.getAdjustmentAmount() - il.getAmount();
                minusAdjustment = 0;
            }
            else
            {
                plusAdjustment = 0;
                minusAdjustment = il.getAmount() - il.getAdjustmentAmount();
            }
        }
        Long subType = null;
        InvoiceLineProduct ilp = null;
        InvoiceLineVarious ilv = null;
        String invoiceLineLockerOrWearerumber4 = "";
        String invoiceLineLockerOrWearerumber6 = "";
        
        String hlp4 = "";
        String hlp6 = "";
        String wearerName = "";
        // For product lines with a wearer employment, builds a 4-character and a 6-character
        // identifier from the locker code, plus the wearer name cut to 14 characters.
        if (il instanceof InvoiceLineProduct)
        {
            
            ilp = (InvoiceLineProduct) il;
            subType = ilp.getInvoiceLineSubType();
            if (ilp.getWearerEmployment() != null)
            {
                // The locker code is cut to each width, so locker "A12345X" gives "A123" and
                // "A12345". Both values are padded on the right.
                if ( (ilp.getWearerEmployment().getLocker() != null)&&(ilp.getWearerEmployment().getLocker().getLocker() != null))
                {
                    hlp4 = ilp.getWearerEmployment().getLocker().getLocker();
                    if (hlp4.length()>4)
                    {
                        hlp4 = hlp4.substring(0,4);
                    }
                    hlp4 = ABSUtil.rightPad(hlp4,4,' ');
                    hlp6 = ilp.getWearerEmployment().getLocker().getLocker();
                    if (hlp6.length()>6)
                    {
                        hlp6 = hlp6.substring(0,6);
                    }
                    hlp6 = ABSUtil.rightPad(hlp6,6,' ');
                }
                // Without a locker, the wearer number is used instead. Wearer 98765 gives "9876"
                // right-aligned in the 4-character field and "98765" left-aligned in the
                // 6-character field.
                if (EMPTY.equals(hlp4.trim()))
                {
                    hlp4 = nf0.format(ilp.getWearerEmployment().getWearer().getWearerNumber());
                    if (hlp4.length()>4)
                    {
                        hlp4 = hlp4.substring(0,4);
                    }
                    hlp4 = ABSUtil.LeftPad(hlp4,4,' ');
                }
                if (EMPTY.equals(hlp6.trim()))
                {
                    hlp6 = nf0.format(ilp.getWearerEmployment().getWearer().getWearerNumber());
                    if (hlp6.length()>6)
                    {
                        hlp6 = hlp6.substring(0,6);
                    }
                    hlp6 = ABSUtil.rightPad(hlp6,6,' ');
                }
                wearerName = ilp.getWearerEmployment().getWearer().getFullName();
                wearerName = wearerName.trim();
                if (wearerName.length()>14)
                {
                    wearerName = wearerName.substring(0,14);
                }
            }
            invoiceLineLockerOrWearerumber4 = hlp4;
            invoiceLineLockerOrWearerumber6 = hlp6;
        }
        
        double percentage = 0;
        // For various lines, a percentage of -999 is treated as 0. Types 13, 16 and 18 then print
        // nothing or add nothing for it.
        if (il instanceof InvoiceLineVarious)
        {
            ilv = (InvoiceLineVarious) il;
            if (ilv.getPercentage() != -999)
            {
                percentage = ilv.getPercentage();
            }
        }
        
        // Type 1 reads subType and ilp, which are set only for product lines, so type 1 expects an
        // InvoiceLineProduct.
        switch(il.getInvoiceLineType().getType())
        {
            case 1:
                switch (subType.intValue())
                {
                    // Subtype 0 prints two rows. The first holds the delivery scheme letter,
                    // billing method digit, minimum, price, finishing code, line code, line
                    // number, description, "R", quantities, amount and adjustments. The second
                    // holds the replacement price, delivered quantity and three soil counters.
                    case 0: 
                    {
                        String hlpStr = "";
                        returnValue     =  ABSUtil.rightPad(hlpStr,3,' ');// B - Job
                        hlpStr = "";
                        if (ilp.getDeliverySchemeCode() != null)
                        {
                            hlpStr = ilp.getDeliverySchemeCode().trim();
                            if (hlpStr.length()>1)
                            {
                                hlpStr = hlpStr.substring(0,1);
                            }
                        }
                        returnValue    +=  ABSUtil.rightPad(hlpStr,1,' ');// C - F (freequency)
                        
                        hlpStr = "";
                        hlpStr         =  String.valueOf(ilp.getBillingMethod()).trim();
                        if (hlpStr.length()>1)
                        {
                            hlpStr = hlpStr.substring(0,1);
                        }
                        returnValue    +=  ABSUtil.rightPad(hlpStr,1,' ');// D - M (Min used)
                        
                        hlpStr = "";
                        // For billing method 2, the minimum column shows the minimum quantity when
                        // it is neither 0 nor -999, and otherwise the minimum percentage with two
                        // decimals. Quantity 0 with percentage 0.5 prints "0.50".
                        if (ilp.getBillingMethod()== 2)
                        {
                            long q=0;
                            double p=0;
                            if ( (ilp.getMinQuantity() != -999)&&(ilp.getMinQuantity() != 0) )
                            {
                                q = ilp.getMinQuantity();
                            }
                            if ( (ilp.getMinPercentage() != -999)&&(ilp.getMinPercentage() != 0) )
                            {
                                p = ilp.getMinPercentage();
                            }
                            
                            if (q != 0)
                            {
                                hlpStr = nf0.format(q);
                            }
                            else
                            {
                                hlpStr = nf2.format(p);
                            }
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,4,' ');// E - Freeq (0.50)
                        
                        hlpStr = "";
                        // A price of -999 leaves the field blank. Otherwise the price is formatted
                        // to 6 characters and padded to 8.
                        if (il.getPrice() != -999)
                        {
                            hlpStr = printPrice(il.getPrice(),6);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,8,' ');// F -  6 Price
                        
                        hlpStr = "";
                        if (ilp.getFinishingMethod() != null)
                        {
                            hlpStr = ilp.getFinishingMethod().getCode();
                        }
                        if (hlpStr.length()>1)
                        {
                            hlpStr = hlpStr.substring(0,1);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,1,' ');// G -  S (Startch)
                        hlpStr = "";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// H - 1234567 xxxxxx
                        hlpStr = il.getCode();
                        if (hlpStr.length()>6)
                        {
                            hlpStr = hlpStr.substring(0,6);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// I - RENT xxxxxx
                        hlpStr = "";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// J -    xxxxxx
                        hlpStr = "";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,7,' ');// K -   xxxxxxx
                        returnValue   +=  printLineNumber(lineNumber);// L+ M - 000
                        hlpStr = il.getDescription();
                        if (hlpStr.length()>22)
                        {
                            hlpStr = hlpStr.substring(0,22);
                        }
                        returnValue    +=  ABSUtil.rightPad(hlpStr,22,' ');// N - xxxxxxxxxxxxxxxxxxxxxx
                        hlpStr = "";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// O -    xxxxxx
                        hlpStr = "R";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,1,' ');// P -  R
                        hlpStr = nf0.format(ilp.getInventoryQty()); // ProdQty
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// Q+ R - 00090
                        // Billing method 2 shows the delivered quantity in the second quantity
                        // column, and every other method shows the billed quantity.
                        if (ilp.getBillingMethod()== 2) // Delivered Qty
                        {
                            hlpStr = nf0.format(ilp.getDeliveredQty()); // ProdQty
                        }
                        else
                        {
                            hlpStr = nf0.format(il.getBilledQty()); // ProdQty
                        }
                        
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// Q+ R - 00090
                        hlpStr = "";
                        // Only extended lines show an amount, printed in whole cents: 234.20
                        // becomes "23420" in a 6-character field.
                        if (il.isExtend())
                        {
                            hlpStr = nf0.format(il.getAmount() * 100);
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');// S+T -  0023420
                        returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');//  (" -001 -000");// U-V - xxx  0023420
                        returnValue   +=  printLineNumber(lineNumber);//000
                        returnValue   +=  CRLF;
                        hlpStr = "";
                        // The second row holds the replacement price in 4 characters and the
                        // delivered quantity. The soil counters follow, each left blank when its
                        // value is -999.
                        if (ilp.getReplacementPrice() != -999)
                        {
                            hlpStr = printPrice(ilp.getReplacementPrice(),4);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,4,' ');//0290
                        hlpStr = nf0.format(ilp.getDeliveredQty()); 
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');//W   -00002
                        hlpStr = "";
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,9,' ');//X+Y
                        hlpStr = "";
                        if (ilp.getSoil2()!= -999)
                        {
                            hlpStr = nf0.format(ilp.getSoil2());
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');//xxxxxx
                        hlpStr = "";                    
                        if (ilp.getSoil1()!= -999)
                        {
                            hlpStr = nf0.format(ilp.getSoil1());
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');//xxxxxx
                        hlpStr = "";
                        if (ilp.getSoilAverage()!= -999)
                        {
                            hlpStr = nf0.format(ilp.getSoilAverage());
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');//xxxxxx
                        returnValue   +=  CRLF;
                    }
                    break;
                    
                    // Subtype 1 prints two rows. The first has billing method, price, size code,
                    // line code, locker or wearer identifier, product short description, wearer
                    // name and quantities. The second has the replacement price and up to 26
                    // characters of product description.
                    case 1: 
                    {
                        String hlpStr = "";
                        returnValue     =  ABSUtil.rightPad(hlpStr,4,' ');// B C - Job ZZ
                        hlpStr = "";
                        hlpStr         =  String.valueOf(ilp.getBillingMethod()).trim();
                        if (hlpStr.length()>1)
                        {
                            hlpStr = hlpStr.substring(0,1);
                        }
                        returnValue    +=  ABSUtil.rightPad(hlpStr,1,' ');// D - M (Min used)
                        
                        hlpStr = "";
                        returnValue    +=  ABSUtil.rightPad(hlpStr,4,' ');// E - Freeq (0.50)
                        hlpStr = "";
                        if (il.getPrice() != -999)
                        {
                            hlpStr = printPrice(il.getPrice(),6);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,9,' ');// F -   9 Price
                        
                        if (ilp.getSizeDefinition() != null)
                        {
                            hlpStr = ilp.getSizeDefinition().getCode();
                        }
                        if (hlpStr.length()>6)
                        {
                            hlpStr = hlpStr.substring(0,6);
                        }
                        returnValue    +=  ABSUtil.rightPad(hlpStr,6,' ');// G/H-  XL -      xxxxxx
                        
                        hlpStr = il.getCode();
                        if (hlpStr.length()>6)
                        {
                            hlpStr = hlpStr.substring(0,6);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// I -   TALL XXXXXX
                        hlpStr = "";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,2,' ');// J -    02
                        
                        // The 4-character identifier appears twice on this row: once in column K
                        // and again before the wearer name.
                        returnValue   +=  ABSUtil.rightPad(invoiceLineLockerOrWearerumber4, 4, ' ');// K
                        hlpStr = "";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,7,' ');// L - 
                        returnValue   +=  printLineNumber(lineNumber);// M+ N - 000
                        hlpStr = "";
                        if ( (ilp.getProduct() != null) && (ilp.getProduct().getShortDescription() != null))
                        {
                            hlpStr = ilp.getProduct().getShortDescription();
                        }
                        if (hlpStr.length()>4)
                        {
                            hlpStr = hlpStr.substring(0,4);
                        }
                        returnValue    +=  ABSUtil.rightPad(hlpStr,4,' ');// O - SHIR
                        returnValue    +=  ABSUtil.rightPad(invoiceLineLockerOrWearerumber4, 4, ' ');// P - 1000 
                        returnValue    +=  ABSUtil.rightPad(wearerName, 14, ' ');// Q+R - wearer name
                        returnValue    +=  ABSUtil.LeftPad(invoiceLineLockerOrWearerumber6,6,' ');// S+T - 000000 1000
                        hlpStr = "R";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,1,' ');// U -  R
                        hlpStr = nf0.format(ilp.getInventoryQty()); // ProdQty
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// V - 00090
                        hlpStr = nf0.format(il.getBilledQty()); // ProdQty
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// W - 00064
                        hlpStr = "";
                        if (il.isExtend())
                        {
                            hlpStr = nf0.format(il.getAmount() * 100);
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');// X+Y -  0023420
                        returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');//  (" -001 -000");// Z - Z - xxx  0023420
                        returnValue   +=  printLineNumber(lineNumber);//000
                        returnValue   +=  CRLF;
                        hlpStr = "";
                        if (ilp.getReplacementPrice() != -999)
                        {
                            returnValue   +=  printPrice(ilp.getReplacementPrice(), 4);
                        }
                        else
                        {
                            returnValue   +=  ABSUtil.rightPad(hlpStr,4,' ');//0290
                        }
                        hlpStr = "";
                        if ( (ilp.getProduct() != null) && (ilp.getProduct().getStrDescription() != null))
                        {
                            hlpStr = ilp.getProduct().getStrDescription().trim();
                        }
                        if (hlpStr.length()>26)
                        {
                            hlpStr = hlpStr.substring(0,26);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,26,' ');//xxxxxxxxxxxxx
                        returnValue   +=  CRLF;
                    }
                    break;
                    // Subtype 2 prints the merged group: pants and shirts counts, product
                    // initials, wearer data, summed amount and summed adjustments, followed by an
                    // empty row. The current line's billed quantity is added to its quantity
                    // column; a group in column 1 with 3 and 2 prints pants "5" and shirts "0".
                    case 2: 
                    {
                        String hlpStr = "";
                        returnValue     =  ABSUtil.rightPad(hlpStr,36,' ');// B - Job
                        Long qtyColumn = ilp.getInvoiceQtyColumn();
                        double sum_amountShirts= 0;
                        double sum_amountPants = 0;
                        switch (qtyColumn.intValue())
                        {
                            case  1: sum_amountPants = amountPants + il.getBilledQty();
                                     break;
                            case  2: sum_amountShirts = amountShirts + il.getBilledQty();
                                     break;
                        }
                        
                        hlpStr = nf0.format(sum_amountPants);
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,4,' ');// C+D - PANT   8
                        hlpStr = nf0.format(sum_amountShirts);
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,3,' ');// C+D - SHIRT   8
                        returnValue   +=  printLineNumber(lineNumber);// E+F - 000
                        
                        hlpStr = "";
                        if (ilp.getProduct()!= null)
                        {
                            if (ilp.getProduct().getShortDescription()!= null)
                            {
                                hlpStr= ilp.getProduct().getShortDescription().trim();
                            }
                            if (hlpStr.length()>1)
                            {
                                hlpStr = hlpStr.substring(0,1);
                            }
                            // The initials collected from earlier rows come before this row's
                            // initial. "S" plus "P" gives "S&P", and the result is cut to four
                            // characters.
                            if (!EMPTY.equals(shortDescr))
                            {
                                hlpStr = shortDescr+"&"+hlpStr;
                            }
                            
                        }
                        hlpStr = hlpStr.trim();
                        if (hlpStr.length()>4)
                        {
                            hlpStr = hlpStr.substring(0,4);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,4,' ');// G - SHIR
                        returnValue   +=  ABSUtil.rightPad(invoiceLineLockerOrWearerumber4, 4, ' ');// H - 1000
                        returnValue   +=  ABSUtil.rightPad(wearerName, 14, ' ');// I - wearer name
                        
                        hlpStr = "";
                        returnValue    +=  ABSUtil.rightPad(hlpStr,17,' ');// J - 3 x xxx xxxxxxxxxxxxxx
                        hlpStr = "";
                        if (il.isExtend())
                        {
                            // The amount covers the whole group: earlier rows totalling 12.00 plus
                            // this row's 8.50 print as "2050".
                            hlpStr = nf0.format((sumAmount + il.getAmount()) * 100);
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');// K+L -  0023420
                        // The adjustment block gets group totals: earlier adjusted quantities plus
                        // this row's billed quantity, and earlier minus and plus amounts plus this
                        // row's.
                        returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), (sumAdjBilledQty + il.getBilledQty()), (sumMinusAdj + minusAdjustment), (sumPlusAdj + plusAdjustment)), 16, ' ');//  (" -001 -000");// Z - Z - xxx  0023420
                        returnValue   +=  printLineNumber(lineNumber);//000
                        returnValue   +=  CRLF;
                        returnValue   +=  CRLF;
                    }
                    break;
                    // Subtype 3 prints only the line number, the locker or wearer identifier, the
                    // wearer name, the amount and the adjustments, followed by an empty row.
                    case 3: 
                    {
                        String hlpStr = "";
                        returnValue     =  ABSUtil.rightPad(hlpStr,43,' ');// B - xxxxxxxxxxxxxxx
                        returnValue   +=  printLineNumber(lineNumber);// E+F - 000
                        
                        hlpStr = "";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,4,' ');// G - SHIR
                        returnValue   +=  ABSUtil.rightPad(invoiceLineLockerOrWearerumber4, 4, ' ');// H - 1000
                        returnValue   +=  ABSUtil.rightPad(wearerName, 14, ' ');// I - wearer name
                        
                        hlpStr = "";
                        returnValue    +=  ABSUtil.rightPad(hlpStr,18,' ');// J - 3 x xxx xxxxxxxxxxxxxx
                        hlpStr = "";
                        if (il.isExtend())
                        {
                            hlpStr = nf0.format(il.getAmount() * 100);
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');// K+L -  0023420
                        returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment),16,' ');//  (" -001 -000");// Z - Z - xxx  0023420
                        returnValue   +=  printLineNumber(lineNumber);//000
                        returnValue   +=  CRLF;
                        returnValue   +=  CRLF;
                    }
                    break;
                    // Subtype 4 prints billing method, line code, a 2-character finishing code,
                    // line number, description and quantities. A second row holds the replacement
                    // price and delivered quantity.
                    case 4: 
                    {
                        String hlpStr = "";
                        returnValue     =  ABSUtil.rightPad(hlpStr,4,' ');// B C - Job ZZ
                        hlpStr = "";
                        hlpStr         =  String.valueOf(ilp.getBillingMethod()).trim();
                        if (hlpStr.length()>1)
                        {
                            hlpStr = hlpStr.substring(0,1);
                        }
                        returnValue    +=  ABSUtil.rightPad(hlpStr,1,' ');// D - M (Min used)
                        
                        hlpStr = "";                    
                        returnValue    +=  ABSUtil.rightPad(hlpStr,4,' ');// E - Freeq (0.50)
                        hlpStr = "";
                        if (il.getPrice() != -999)
                        {
                            hlpStr = printPrice(il.getPrice(),6);
                        }
                        hlpStr = "";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// F -   9 Price
                        
                        hlpStr = il.getCode();
                        if (hlpStr.length()>6)
                        {
                            hlpStr = hlpStr.substring(0,6);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// Code
                        
                        hlpStr = "";
                        if (ilp.getFinishingMethod() != null)
                        {
                            hlpStr = ilp.getFinishingMethod().getCode();
                        }
                        if (hlpStr.length()>2)
                        {
                            hlpStr = hlpStr.substring(0,2);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,2,' ');// Finishing method
                        hlpStr = "";
                        returnValue   +=  ABSUtil.rightPad(hlpStr,11,' ');
                        returnValue   +=  printLineNumber(lineNumber);// 000
                        hlpStr = il.getDescription();
                        if (hlpStr.length()>22)
                        {
                            hlpStr = hlpStr.substring(0,22);
                        }
                        returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// Description
                        hlpStr = "";
                        returnValue     +=  ABSUtil.rightPad(hlpStr,7,' ');
                        hlpStr = nf0.format(ilp.getInventoryQty()); // ProdQty
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// 00090
                        hlpStr = nf0.format(il.getBilledQty()); // ProdQty
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// 00090
                        hlpStr = "";
                        if(il.isExtend())
                        {
                            hlpStr = nf0.format(il.getAmount() * 100);
                            
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');// 0023420
                        returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');
                        returnValue   +=  printLineNumber(lineNumber);//000
                        returnValue   +=  CRLF;
                        hlpStr = "";
                        if (ilp.getReplacementPrice() != -999)
                        {
                            hlpStr = printPrice(ilp.getReplacementPrice(), 4);
                        }
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,4,' ');//0290
                        hlpStr = nf0.format(ilp.getDeliveredQty());
                        returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');//-00002
                        returnValue   +=  CRLF;
                    }
                    break;
                }
                break;
            // Type 2 uses the same two-row layout as the product rows, marked "W". The billing
            // method is read only when the line is a product.
            case 2:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,4,' ');// B C - Job ZZ
                hlpStr = "";
                if (ilp!=null)
                {
                    hlpStr         =  String.valueOf(ilp.getBillingMethod()).trim();
                }
                if (hlpStr.length()>1)
                {
                    hlpStr = hlpStr.substring(0,1);
                }
                returnValue    +=  ABSUtil.rightPad(hlpStr,1,' ');// D - M (Min used)
                
                hlpStr = "";                    
                returnValue    +=  ABSUtil.rightPad(hlpStr,4,' ');// E - Freeq (0.50)
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr =  printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// F -   9 Price
                
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// G/H-  XL -      xxxxxx
                
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// I -   TALL xxxxxx
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,7,' ');// J -    xxxxxxx
                returnValue   +=  printLineNumber(lineNumber);// K+ L - 000
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// M - xxxxxxxx
                hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,6,' ');// N - xxxxxx
                hlpStr = "W";
                returnValue     +=  ABSUtil.rightPad(hlpStr,1,' ');// O -  W
                hlpStr = nf0.format(ilp.getInventoryQty()); // ProdQty
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// P - 00090
                hlpStr = nf0.format(il.getBilledQty()); // ProdQty
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// Q - 00090
                hlpStr = "";
                if(il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                    
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');// RS -  0023420
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');//  (" -001 -000");// T-U - xxx  0023420
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                hlpStr = "";
                if (ilp.getReplacementPrice() != -999)
                {
                    returnValue   +=  printPrice(ilp.getReplacementPrice(), 4);
                }
                else
                {
                    returnValue   +=  ABSUtil.LeftPad(hlpStr,4,' ');//0290
                }
                hlpStr = nf0.format(ilp.getDeliveredQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');//X  -00002
                returnValue   +=  CRLF;
            }
            break;
            // Types 3 and 4 share one layout: price, code, line number, description and the billed
            // quantity with one decimal (2.5 prints "2.5"), then amount and adjustments, followed
            // by an empty row.
            case 3:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,9,' ');// B C - Job ZZ
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr = printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// F -   9 Price
                
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// G/H-  XL -      xxxxxx
                
                
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,13,' ');// J -    xxxxxxx
                returnValue   +=  printLineNumber(lineNumber);// K+ L - 000
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// M - xxxxxxxx
                hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,12,' ');// N - xxxxxx -xxxxx-
                hlpStr = nf1.format(il.getBilledQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// P - 00090
                hlpStr = "";
                if(il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                    
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');// RS -  0023420
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment),16,' ');//  (" -001 -000");// T-U - xxx  0023420
                
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                returnValue   +=  CRLF;
            }
            break;
            case 4:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,9,' ');// B C - Job ZZ
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr =  printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// F -   9 Price
                
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// G/H-  XL -      xxxxxx
                
                
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,13,' ');// J -    xxxxxxx
                returnValue   +=  printLineNumber(lineNumber);// K+ L - 000
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// M - xxxxxxxx
                hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,12,' ');// N - xxxxxx -xxxxx-
                hlpStr = nf1.format(il.getBilledQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// P - 00090
                hlpStr = "";
                if(il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                    
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');// RS -  0023420
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment),16,' ');//  (" -001 -000");// T-U - xxx  0023420
                
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                returnValue   +=  CRLF;
            }
            break;
            // Type 5 is the two-row product layout marked "S", with replacement price and
            // delivered quantity on the second row.
            case 5:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,4,' ');
                hlpStr = "";
                if (ilp!=null)
                {
                    hlpStr         =  String.valueOf(ilp.getBillingMethod()).trim();
                }
                if (hlpStr.length()>1)
                {
                    hlpStr = hlpStr.substring(0,1);
                }
                returnValue    +=  ABSUtil.rightPad(hlpStr,1,' ');// Billing method
                hlpStr = "";
                returnValue    +=  ABSUtil.rightPad(hlpStr,4,' ');
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr = printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// Price
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// Code
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,7,' ');
                returnValue   +=  printLineNumber(lineNumber);// 000
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// Description
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');
                hlpStr = "S";
                returnValue   +=  ABSUtil.rightPad(hlpStr,1,' ');
                hlpStr = nf0.format(ilp.getInventoryQty()); // ProdQty
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = nf0.format(il.getBilledQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = "";
                if (il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                hlpStr = "";
                if (ilp.getReplacementPrice() != -999)
                {
                    hlpStr = printPrice(ilp.getReplacementPrice(), 4);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,4,' ');// Replacement price
                hlpStr = nf0.format(ilp.getDeliveredQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// Delivered qty
                returnValue   +=  CRLF;
            }
            break;
            // Type 6 puts the price in a 34-character field and prints the billed quantity as a
            // whole number. The second row is empty.
            case 6:
            {
                String hlpStr = "";                    
                returnValue     +=  ABSUtil.rightPad(hlpStr,9,' ');
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr = printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,34,' ');// F -  xxxxxxxxxxxxxxxxx
                returnValue   +=  printLineNumber(lineNumber);// I+ J - 000
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// K - Description
                hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,12,' ');// L - xxxxxxxxxxxx
                hlpStr = nf0.format(il.getBilledQty()); // ProdQty
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// M+N+O - 000003333
                hlpStr = "";
                if(il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                    
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');// P+Q -  0023420
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');//S+T (" -001 -000");// -001
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                returnValue   +=  CRLF;
            }
            break;
            // Types 7 and 8 use the same two-row layout marked "L".
            case 7:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,4,' ');
                hlpStr = "";
                if (ilp!=null)
                {
                    hlpStr         =  String.valueOf(ilp.getBillingMethod()).trim();
                }
                if (hlpStr.length()>1)
                {
                    hlpStr = hlpStr.substring(0,1);
                }
                returnValue    +=  ABSUtil.rightPad(hlpStr,1,' ');// Billing method
                hlpStr = "";
                returnValue    +=  ABSUtil.rightPad(hlpStr,4,' ');
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr = printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// Price
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// Code
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,7,' ');
                returnValue   +=  printLineNumber(lineNumber);// 000
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// Description
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');
                hlpStr = "L";
                returnValue   +=  ABSUtil.rightPad(hlpStr,1,' ');
                hlpStr = nf0.format(ilp.getInventoryQty()); // ProdQty
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = nf0.format(il.getBilledQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = "";
                if (il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                hlpStr = "";
                if (ilp.getReplacementPrice() != -999)
                {
                    hlpStr = printPrice(ilp.getReplacementPrice(), 4);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,4,' ');// Replacement price
                hlpStr = nf0.format(ilp.getDeliveredQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// Delivered qty
                returnValue   +=  CRLF;
            }
            break;
            case 8:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,4,' ');
                hlpStr = "";
                if (ilp!=null)
                {
                    hlpStr         =  String.valueOf(ilp.getBillingMethod()).trim();
                }
                if (hlpStr.length()>1)
                {
                    hlpStr = hlpStr.substring(0,1);
                }
                returnValue    +=  ABSUtil.rightPad(hlpStr,1,' ');// Billing method
                hlpStr = "";
                returnValue    +=  ABSUtil.rightPad(hlpStr,4,' ');
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr = printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// Price
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// Code
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,7,' ');
                returnValue   +=  printLineNumber(lineNumber);// 000
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// Description
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');
                hlpStr = "L";
                returnValue   +=  ABSUtil.rightPad(hlpStr,1,' ');
                hlpStr = nf0.format(ilp.getInventoryQty()); // ProdQty
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = nf0.format(il.getBilledQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = "";
                if (il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                hlpStr = "";
                if (ilp.getReplacementPrice() != -999)
                {
                    hlpStr = printPrice(ilp.getReplacementPrice(), 4);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,4,' ');// Replacement price
                hlpStr = nf0.format(ilp.getDeliveredQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// Delivered qty
                returnValue   +=  CRLF;
            }
            break;
            // Type 9 is the "L" layout with three rows. The first shows wearer data when a wearer
            // name exists and "*DUE*" instead of the billed quantity. The second row ends with up
            // to 55 characters of the line remark.
            case 9:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,4,' ');
                hlpStr = "";
                if (ilp!=null)
                {
                    hlpStr         =  String.valueOf(ilp.getBillingMethod()).trim();
                }
                if (hlpStr.length()>1)
                {
                    hlpStr = hlpStr.substring(0,1);
                }
                returnValue    +=  ABSUtil.rightPad(hlpStr,1,' ');// Billing method
                hlpStr = "";
                returnValue    +=  ABSUtil.rightPad(hlpStr,4,' ');
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr = printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// Price
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// Code
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,7,' ');
                returnValue   +=  printLineNumber(lineNumber);// 000
                hlpStr = "";
                // Wearer data when available, otherwise the line description
                if (!wearerName.equals(""))
                {
                    // The wearer block is 8 + 14 + 6 = 28 characters: right-aligned short
                    // identifier, wearer name, and the 6-character identifier. It fits the
                    // 28-character field exactly.
                    hlpStr = ABSUtil.LeftPad(invoiceLineLockerOrWearerumber4, 8, ' ');
                    hlpStr += ABSUtil.rightPad(wearerName, 14, ' ');
                    hlpStr += ABSUtil.LeftPad(invoiceLineLockerOrWearerumber6, 6, ' ');
                }
                else
                {
                    hlpStr = il.getDescription();
                }
                if (hlpStr.length()>28)
                {
                    hlpStr = hlpStr.substring(0,28);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,28,' ');
                hlpStr = "L";
                returnValue   +=  ABSUtil.rightPad(hlpStr,1,' ');
                hlpStr = nf0.format(ilp.getInventoryQty()); // ProdQty
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = "*DUE*";
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = "";
                if (il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                hlpStr = "";
                if (ilp.getReplacementPrice() != -999)
                {
                    hlpStr = printPrice(ilp.getReplacementPrice(), 4);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,4,' ');// Replacement price
                hlpStr = nf0.format(ilp.getDeliveredQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// Delivered qty
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,27,' ');
                hlpStr = "";
                if (il.getRemark() != null)
                {
                    hlpStr = il.getRemark().trim();
                }
                if (hlpStr.length()>55)
                {
                    hlpStr = hlpStr.substring(0,55);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,55,' ');// Remark
                returnValue   +=  CRLF;
            }
            break;
            // Type 10 prints only the line number and the adjustment block, followed by an empty
            // row.
            case 10:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,43,' ');// B C - Job ZZ
                returnValue   +=  printLineNumber(lineNumber);// E+F - 000
                hlpStr = "";
                returnValue    +=  ABSUtil.rightPad(hlpStr,45,' ');// xxxxxxxxxxxxxxxxxxxxxxxx
                returnValue    +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(),il.getAdjustmentBilledQty(),minusAdjustment,plusAdjustment),16,' ');//  (" -001 -000");// U-V - xxx  0023420
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                returnValue   +=  CRLF;
            }
            break;
            // Types 11 and 12 share this layout: price, code, line number, description, whole
            // billed quantity, amount and adjustments, followed by an empty row.
            case 11:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,9,' ');
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr = printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// Price
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// Code
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,13,' ');
                returnValue   +=  printLineNumber(lineNumber);// 000
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// Description
                hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,12,' ');
                hlpStr = nf0.format(il.getBilledQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = "";
                if(il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment),16,' ');
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                returnValue   +=  CRLF;
            }
            break;
            case 12:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,9,' ');
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr = printPrice(il.getPrice(),6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,15,' ');// Price
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,6,' ');// Code
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,13,' ');
                returnValue   +=  printLineNumber(lineNumber);// 000
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// Description
                hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,12,' ');
                hlpStr = nf0.format(il.getBilledQty());
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');
                hlpStr = "";
                if(il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment),16,' ');
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                returnValue   +=  CRLF;
            }
            break;
            // Type 13 prints the percentage with two decimals (blank when 0), 14 characters of
            // description, the over amount with two decimals, then the amount and adjustments.
            case 13:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,43,' ');
                returnValue   +=  printLineNumber(lineNumber);// 000
                hlpStr = "";
                if (percentage != 0)
                {
                    hlpStr = nf2.format(percentage);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,8,' ');// Percentage
                hlpStr = il.getDescription();
                if (hlpStr.length()>14)
                {
                    hlpStr = hlpStr.substring(0,14);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,14,' ');// Description
                hlpStr = nf2.format(ilv.getOverAmount());
                returnValue   +=  ABSUtil.rightPad(ABSUtil.LeftPad(hlpStr,6,' '),17,' ');// Over amount
                hlpStr = "";
                if (il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue   +=  ABSUtil.LeftPad(hlpStr,6,' ');
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                returnValue   +=  CRLF;
            }
            break;
            // Type 14 prints the amount with the currency's invoice decimals instead of whole
            // cents, and prints it whether or not the line is extended.
            case 14:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,43,' ');
                returnValue   +=  printLineNumber(lineNumber);// 000
                hlpStr = il.getCode();
                if (hlpStr.length()>8)
                {
                    hlpStr = hlpStr.substring(0,8);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,8,' ');// Code
                hlpStr = il.getDescription();
                if (hlpStr.length()>14)
                {
                    hlpStr = hlpStr.substring(0,14);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,14,' ');// Description
                hlpStr = "";
                hlpStr = numberFormatAmount.format(il.getAmount());
                returnValue   +=  ABSUtil.rightPad(ABSUtil.LeftPad(hlpStr,6,' '),23,' ');// Amount
                returnValue   +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');
                returnValue   +=  printLineNumber(lineNumber);//000
                returnValue   +=  CRLF;
                returnValue   +=  CRLF;
            }
            break;
            case 15:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,9,' ');//  C D + E F - xxxxxxxx
                hlpStr = "";
                if (il.getPrice() != -999)
                {
                    hlpStr = printPrice(il.getPrice(),6);
                }
                returnValue     +=  ABSUtil.rightPad(hlpStr,34,' ');// G - xxxx
                returnValue   +=  printLineNumber(lineNumber);// H + I - 000
                
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// K - Description
                hlpStr = "";
                returnValue    +=  ABSUtil.rightPad(hlpStr,12,' ');// L - xxxxxxxxxxxx
                hlpStr = nf0.format(il.getBilledQty()); // ProdQty
                returnValue   +=  ABSUtil.LeftPad(hlpStr,5,' ');// M+N+O - 000003333
                hlpStr = "";
                if (il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue    +=  ABSUtil.LeftPad(hlpStr,6,' ');// P+Q -  0023420
                returnValue    +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');//S+T (" -001 -000");// -001
                returnValue    +=  printLineNumber(lineNumber);// R+S - 000
                returnValue    +=  CRLF;
                returnValue    +=  CRLF;
            }
            break;
            // Type 16 starts with the percentage times 100 as a whole number in 4 characters, so
            // 0.05 prints "5". Its line-number columns are left blank.
            case 16:
            {
                String hlpStr = "";
                if (percentage != 0)
                {
                    hlpStr = nf0.format(percentage * 100);
                    hlpStr = ABSUtil.LeftPad(hlpStr, 4, ' ');
                }
                
                returnValue     =  ABSUtil.LeftPad(hlpStr, 4, ' ');// B + C -  001
                
                hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,20,' ');// C D E F G H
                hlpStr = il.getCode();
                if (hlpStr.length()>6)
                {
                    hlpStr = hlpStr.substring(0,6);
                }
                returnValue    +=  ABSUtil.rightPad(hlpStr,6,' ');// I - ABC
                
                hlpStr = "";
                returnValue   +=  ABSUtil.rightPad(hlpStr,13,' ');// J -    xxxxxxx
                returnValue   +=  ABSUtil.LeftPad("", 3, ' ');//K+L+M - 000
                
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// N - xx...x
                hlpStr = "";
                returnValue    +=  ABSUtil.rightPad(ABSUtil.LeftPad(hlpStr,6,' '),17,' ');// O+P+Q+R   -  xxxxxxxx
                
                hlpStr = "";
                if (il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue    +=  ABSUtil.LeftPad(hlpStr, 6, ' ');// S
                returnValue    +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');//  (" -001 -000");// -001
                returnValue    +=  ABSUtil.LeftPad("", 3, ' ');//K+L+M - 000
                returnValue    +=  CRLF;
                returnValue    +=  CRLF;
            }
            break;
            // Type 17 prints the description, amount and adjustments, with blank line-number
            // columns.
            case 17:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,43,' ');
                returnValue    +=  ABSUtil.LeftPad("", 3, ' ');
                hlpStr = il.getDescription();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// Description
                hlpStr = "";
                returnValue    +=  ABSUtil.rightPad(hlpStr,17,' ');
                hlpStr = "";
                if (il.isExtend())
                {
                    hlpStr = nf0.format(il.getAmount() * 100);
                }
                returnValue    +=  ABSUtil.LeftPad(hlpStr,6,' ');
                returnValue    +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), il.getAdjustmentBilledQty(), minusAdjustment, plusAdjustment), 16, ' ');
                returnValue    +=  ABSUtil.LeftPad("", 3, ' ');
                returnValue    +=  CRLF;
                returnValue    +=  CRLF;
            }
            break;
            // Type 18 closes a run of various lines. It shows code and description, the summed
            // percentage with "%", and the summed amount. Earlier percentages 2.5 and 1.25 plus
            // this line's 3 print "6.75%".
            case 18:
            {
                String hlpStr = "";
                returnValue     +=  ABSUtil.rightPad(hlpStr,43,' ');
                returnValue    +=  ABSUtil.LeftPad("", 3, ' ');
                hlpStr = il.getCode() + " " + il.getDescription();
                hlpStr = hlpStr.trim();
                if (hlpStr.length()>22)
                {
                    hlpStr = hlpStr.substring(0,22);
                }
                returnValue   +=  ABSUtil.rightPad(hlpStr,22,' ');// Code + Description
                hlpStr = "";
                hlpStr = nf2.format(sumTaxPercentage + percentage);
                hlpStr = ABSUtil.LeftPad(hlpStr, 5, ' ');
                hlpStr += "%";
                returnValue    +=  ABSUtil.rightPad(ABSUtil.LeftPad(hlpStr, 6 ,' '),17,' ');// Total percentage
                hlpStr = "";
                if (il.isExtend())
                {
                    hlpStr = nf0.format((sumAmount + il.getAmount()) * 100);
                }
                returnValue    +=  ABSUtil.LeftPad(hlpStr,6,' ');// J + K
                // The adjustment block gets only the totals of the earlier rows in the run,
                // without this line's own values.
                returnValue    +=  ABSUtil.rightPad(printLineAdjustments(il.getAdjustmentReason(), sumAdjBilledQty, sumMinusAdj, sumPlusAdj), 16, ' ');//S+T (" -001 -000");// -001
                returnValue    +=  ABSUtil.LeftPad("",3,' ');// R+S - 000
                returnValue    +=  CRLF;
                returnValue    +=  CRLF;
            }
            break;
        }
        
        return returnValue;
    }
    
    /**
     * Returns the code of the delivery customer's scheme with the lowest frequency. On a tie the
     * first scheme in the list wins: frequencies 4, 2, 2 pick the first scheme with 2. The result
     * is empty when there is no customer, no scheme list, or no frequency below 999999.
     */
    private String getCustomerDeliveryScheme()
    {
        String minDelSchemeCode = "";
        if (deltoCust ==null)
        {
            return minDelSchemeCode;
        }
        int minFreq = 999999;
        ArrayList delSchemes = deltoCust.getAllDeliverySchemes();
        
        if (delSchemes != null)
        {
            CustomerDeliveryScheme cds;
            for (Iterator it = delSchemes.iterator(); it.hasNext(); )	
            {
                cds = (CustomerDeliveryScheme) it.next();
                if (cds.getFrequency() < minFreq)
                {
                    minDelSchemeCode = cds.getCode();
                    minFreq = cds.getFrequency();
                }
            }//for all del schemes
        }
        return minDelSchemeCode;
    }
    
    /**
     * Returns seven characters, one per day, holding each delivery day's type at position
     * dayNumber minus 1 and a space elsewhere. Types 'D' on days 1 and 4 give "D  D   ". The
     * result is empty when there is no customer or no list.
     */
    private String getCustomerDeliveryDays() throws ServerArchipelException
    {
        String returnValue = EMPTY;
        char [] custDelDays = {BLANK.charAt(0), BLANK.charAt(0), BLANK.charAt(0), BLANK.charAt(0), BLANK.charAt(0), BLANK.charAt(0), BLANK.charAt(0)};
        if (deltoCust == null)
        {
            return returnValue;
        }
        ArrayList customerDeliveryDays = pdCustomer.getAllDeliveryDays(deltoCust.getID(), 1);
        
        if (customerDeliveryDays != null)
        {
            DeliveryDay delDay;
            for(Iterator it = customerDeliveryDays.iterator(); it.hasNext(); )
            {
                delDay = (DeliveryDay) it.next();
                custDelDays[delDay.getDayNumber() - 1] = delDay.getDeliveryType();	
            }//for al delivery days
            StringBuilder sb = new StringBuilder("");
            for (int k=0; k<7; k++)
            {
                sb.append(custDelDays[k]);
            }
            
            returnValue = sb.toString();
        }
        else
        {
            returnValue = EMPTY;
        }
        return returnValue;
    }
    
    /**
     * Refills every per-invoice field before the first header. Route stop, route, depot and the
     * soil-ticket count are cleared first, so an invoice without a route does not inherit values
     * from the previous invoice.
     */
    private void initInvoiceData(InvoiceHeader ih) throws ServerArchipelException
    {
        invoiceRouteStop = null;
        invoiceRoute = null;
        invoiceRouteDepot = null;
        numberOfPrintedSoilTickets = 0;
        if (ih.getRouteStop() != null)
        {
            invoiceRouteStop = ih.getRouteStop();
            invoiceRoute = ih.getRouteStop().getRoute();
            if (invoiceRoute != null)
            {
                invoiceRouteDepot  = invoiceRoute.getDepot();
            }
        }
        
        // The bill-to customer is a copy of the debtor, loaded and then given the debtor's legal
        // name and number. Because this happens after load, the header prints the legal name. Its
        // invoice address is loaded separately.
        billtoCust = (Customer) ih.getDebtor().makeCopy();
        pdCustomer.load(billtoCust);
        billtoCust.setName(ih.getDebtor().getLegalName());
        billtoCust.setNumber(ih.getDebtor().getNumber());
        billtoAddress = billtoCust.getInvoiceAddress();
        if (billtoAddress != null)
        {
            pdAddress.loadInfo(billtoAddress);
        }
                
        // The deliver-to customer gets the same treatment from the invoice customer. Its address
        // is the address stored on the invoice header, not one read from the customer.
        deltoCust = (Customer) ih.getCustomer().makeCopy();
        if (deltoCust != null)
        {
            pdCustomer.load(deltoCust);
            deltoCust.setName(ih.getCustomer().getLegalName());
            deltoCust.setNumber(ih.getCustomer().getNumber());
            deltoAddress = ih.getAddress();
            if ((invoiceRouteStop != null) && (invoiceRouteStop.getRoute() != null))
            {
                // The soil-ticket count is looked up by customer, route and stop number, and only
                // when both route stop and route are known.
                numberOfPrintedSoilTickets = pdRouteStop.getNumberOfPrintedSoilTickets(deltoCust.getID(), invoiceRouteStop.getRoute().getID(), invoiceRouteStop.getStopNumber());
            }
            else
            {
                numberOfPrintedSoilTickets = 0;
            }
            
        }
        
        invoiceAdjustmentReasonCode = ih.getAdjustmentReason();
        if (invoiceAdjustmentReasonCode != null)
        {
            pdReasonCode.loadDetails(invoiceAdjustmentReasonCode);
        }
        
        // Business unit, plant and plant address are loaded in a chain. A null at any step leaves
        // the following ones null, and printPlantAddress then has no plant to print.
        invoiceBU = ih.getInvoiceBusinessUnit();
        if (invoiceBU != null)
        {
            pdBussinesUnit.loadInfo(invoiceBU);
        }
        invoicePlant = (invoiceBU != null)? invoiceBU.getPlant(): null;
        
        if (invoicePlant != null)
        {
            pdPlant.loadInfo(invoicePlant);
        }
        invoicePlantAddress = (invoicePlant != null) ? invoicePlant.getAddress() : null;
        
        if (invoicePlantAddress != null)
        {
            pdAddress.loadInfo(invoicePlantAddress);
        }
        
        invoiceDate = ih.getInvoiceDate();
        invoiceDateStr = EMPTY;
        // The pattern gives an 8-character month-day-year text, matching the 8-character date
        // fields in header rows 4 and 6.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yy");
        invoiceDateStr = EMPTY;
        invoiceDateStr = df.format(invoiceDate);
        invoiceInitialized = true;
        // The settled flag controls the adjustment blocks in every entry and several footer
        // totals.
        invoiceIsSettled = ih.getStatus().getCode().equals("2");
        invoiceIsSpecial = false;
        if (pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(ih.getID(), 5) > 0)
        {
            invoiceIsSpecial = true;
        } 
        else
        {
            invoiceIsSpecial = false;
        }
        
        // Prices use the currency's decimals, and amounts use its invoice amount decimals. This
        // must run before any entry or footer is formatted.
        numberFormatPrice.setMinimumFractionDigits(ih.getCurrency().getDecimals());
		numberFormatPrice.setMaximumFractionDigits(ih.getCurrency().getDecimals());
        numberFormatAmount.setMinimumFractionDigits(ih.getCurrency().getInvoiceAmountDecimals());
		numberFormatAmount.setMaximumFractionDigits(ih.getCurrency().getInvoiceAmountDecimals());
    }
    
    /**
     * Builds the page header and advances currentPageNumber. It emits eleven CRLFs: the first
     * opens the page with an empty row, the next seven end the data rows, and the last three leave
     * empty rows before the entries. Text is trimmed and cut to its field width and numbers are
     * cut to their width, so every row keeps fixed columns. It reads the fields from
     * initInvoiceData and calls that only if printInvoice has not.
     */
    private String printReportHeader(InvoiceHeader ih) throws ServerArchipelException
    {
        String returnValue = "";
        currentPageNumber += 1;
        if (!invoiceInitialized)
        {
            initInvoiceData(ih);
        }
        returnValue = CRLF; // line 1
        String hlpStr = "";
        if (ih.getDebtor().getLegalName() != null)
        {
            hlpStr = ih.getDebtor().getLegalName();
        }
        if (hlpStr.length()>25)
        {
            hlpStr = hlpStr.substring(0,25);
        }
        
        returnValue    +=  ABSUtil.rightPad(hlpStr, 25, ' ');// A - 25 Name of Debtor
        hlpStr = "";
        returnValue    +=  ABSUtil.rightPad(hlpStr, 39, ' ');// A - 39 xxxxxxxxxxxxxxxx
        
        // When plant info is enabled, the plant name (33 characters) and phone (13) extend row 1.
        // This block and the row 2 address block need invoicePlant and its address to be set.
        if (this.printPlantAddress)
        {
            hlpStr = invoicePlant.getName().trim();
            if (hlpStr.length() > 33)
            {
                hlpStr = hlpStr.substring(0,33);
            }
            returnValue    +=  ABSUtil.rightPad(hlpStr, 33, ' ');// A - 33 Header Field 1  (Plant Name)
            hlpStr = "";
            if (invoicePlant.getPhoneNo() != null)
            {
                hlpStr = invoicePlant.getPhoneNo().trim();
            }
            if (hlpStr.length() > 13)
            {
                hlpStr = hlpStr.substring(0,13);
            }
            returnValue    +=  ABSUtil.rightPad(hlpStr, 13, ' ');// A - 13 Header Field 2  (PhoneNo Plant)
        }
        
        returnValue +=  CRLF; // line2
        hlpStr = "";
        if ( (billtoAddress != null)&&(billtoAddress.getStreet() != null))
        {
            hlpStr = billtoAddress.getStreet().trim();
        }
        
        if (hlpStr.length()>25)
        {
            hlpStr = hlpStr.substring(0,25);
        }
        returnValue    +=  ABSUtil.rightPad(hlpStr, 25, ' ');// A - 25 BillTo - Street
        returnValue    +=  BLANK;
        long hlpNr = 0;
        if (invoiceRoute != null)
        {
            hlpNr = invoiceRoute.getRouteNumber();
        }
        // The route number is cut to its first two characters, so route 123 prints "12". A missing
        // route prints "0".
        hlpStr = String.valueOf(hlpNr).trim();
        if (hlpStr.length()>2)
        {
            hlpStr = hlpStr.substring(0,2);
        }
        returnValue    +=  ABSUtil.LeftPad(hlpStr, 2, ' ');// B - Header Field 3  (2 Route Nr )
        returnValue    +=  "-";
        // The invoice date's day-of-week value is printed as a single digit between the route and
        // the stop number.
        hlpStr = String.valueOf(ABSUtil.getABSDayOfWeek(invoiceDate)).trim();
        if (hlpStr.length()>1)
        {
            hlpStr = hlpStr.substring(0,1);
        }
        returnValue    +=  ABSUtil.rightPad(hlpStr, 1, ' ');// C - Header Field 4 Day of Week
        returnValue    +=  "-";
        hlpNr = 0;
        if (invoiceRouteStop != null)
        {
            hlpNr = invoiceRouteStop.getStopNumber();
        }
        hlpStr = String.valueOf(hlpNr).trim();
        if (hlpStr.length()>4)
        {
            hlpStr = hlpStr.substring(0,4);
        }
        returnValue    +=  ABSUtil.LeftPad(hlpStr, 4, ' ');// D - Header Field 5   (Stop Nr)
        
        hlpStr = "";
        if (this.printPlantAddress)
        {
            
            // Plant address on row 2: 29 blanks, then street and second street joined and cut to
            // 21 characters, city 15, state 2 and zip 5, each followed by a space.
            returnValue    +=  ABSUtil.rightPad(hlpStr, 29, ' ');// D  - xxxxxxxxxxxxxxxxxxxxxxxxxxxxx  (string 29)
            hlpStr = "";
            if (invoicePlantAddress.getStreet() != null)
            {
                hlpStr   = invoicePlantAddress.getStreet().trim();
            }
            if (invoicePlantAddress.getStreet2() != null)
            {
                hlpStr   += invoicePlantAddress.getStreet2().trim();
            }
            if (hlpStr.length() > 21)
            {
                hlpStr = hlpStr.substring(0,21);
            }
            returnValue    +=  ABSUtil.rightPad(hlpStr, 21, ' ');// (21)
            returnValue    +=  BLANK;
            hlpStr = "";
            if (invoicePlantAddress.getCity() != null)
            {
                hlpStr = invoicePlantAddress.getCity().trim();
            }
            if (hlpStr.length() > 15)
            {
                hlpStr = hlpStr.substring(0,15);
            }
            returnValue    +=  ABSUtil.rightPad(hlpStr, 15, ' ');// (15)
            returnValue    +=  BLANK;
            
            hlpStr = "";
            if (invoicePlantAddress.getState() != null)
            {
                hlpStr = invoicePlantAddress.getState().trim();
            }
            if (hlpStr.length() > 2)
            {
                hlpStr = hlpStr.substring(0,2);
            }
            returnValue    +=  ABSUtil.rightPad(hlpStr, 2, ' '); // 2
            returnValue    +=  BLANK;
            hlpStr = "";
            if (invoicePlantAddress.getZipCode() != null)
            {
                hlpStr = invoicePlantAddress.getZipCode().trim();
            }
            if (hlpStr.length() > 5)
            {
                hlpStr = hlpStr.substring(0,5);
            }
            returnValue    +=  ABSUtil.rightPad(hlpStr, 5, ' '); // 5
            returnValue    +=  BLANK;
        }
        
        returnValue +=  CRLF; // line3
        hlpStr = "";
        if ( (billtoAddress != null)&&(billtoAddress.getStreet2() != null))
        {
            hlpStr = billtoAddress.getStreet2().trim();
        }
        
        if (hlpStr.length()>25)
        {
            hlpStr = hlpStr.substring(0,25);
        }
        returnValue    +=  ABSUtil.rightPad(hlpStr, 25, ' ');// A - 25 BillTo - AddressLine2
        hlpStr = "";
        returnValue    +=  ABSUtil.rightPad(hlpStr, 20, ' ');// E  - xxxxxxxxxxxxxxxx
        hlpStr = "";
        // Row 3 carries the bill-to second street line and up to 64 characters of the deliver-to
        // name, which is the legal name set in initInvoiceData.
        if (deltoCust != null)
        {
            hlpStr = deltoCust.getName().trim();
        }
        if (hlpStr.length()>64)
        {
            hlpStr = hlpStr.substring(0,64);
        }
        returnValue    +=  ABSUtil.rightPad(hlpStr, 64, ' ');// F - 64 DelTo - Name
        
        returnValue += CRLF; // line4
        hlpStr = "";
        if (billtoAddress != null)
        {
            if (billtoAddress.getCity() != null)
            {
                hlpStr = billtoAddress.getCity().trim();
            }
        }
        if (hlpStr.length()>16)
        {
            hlpStr = hlpStr.substring(0,16);
        }
        returnValue    +=  ABSUtil.rightPad(hlpStr, 16, ' '); // 16 BillTo - City
        returnValue    +=  BLANK;
        hlpStr = "";
        if (billtoAddress != null)
        {
            if (billtoAddress.getState() != null)
            {
                hlpStr = billtoAddress.getState().trim();
            }
        }
        if (hlpStr.length()>2)
        {
            hlpStr = hlpStr.substring(0,2);
        }
        returnValue    +=  ABSUtil.rightPad(hlpStr, 2, ' ');// 2 BillTo - State
        returnValue    +=  BLANK;
        hlpStr = "";
        if (billtoAddress != null)
        {
            if (billtoAddress.getZipCode() != null)
            {
                hlpStr = billtoAddress.getZipCode().trim();
            }
        }
        if (hlpStr.length()>5)
        {
            hlpStr = hlpStr.substring(0,5);
        }
        returnValue    +=  ABSUtil.rightPad(hlpStr, 5, ' ');// 5 BillTo - ZipCode
        returnValue    +=  BLANK;
        hlpStr = "";
        if ( ih.getCustomerMarkingGarment() != null)
        {
             hlpStr = ih.getCustomerMarkingGarment();
        }
        if (hlpStr.length()>9)
        {
            hlpStr = hlpStr.substring(0,9);
        }
        returnValue    +=  ABSUtil.rightPad(hlpStr, 9, ' '); // 9 xxxxxxxxx
        
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr, 3, ' ');
        hlpStr = "";
        // "YES" is printed when invoice copies are to be attached; otherwise the 3-character field
        // is blank.
        if (ih.isAttachInvoiceCopies())
        {
            hlpStr = "YES";
        }
        returnValue     +=  ABSUtil.rightPad(hlpStr, 3, ' ');  // xxx ATC
        
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr, 4, ' ');
        
        hlpStr = "";
        // The deliver-to street and the later deliver-to address fields are read only when a
        // deliver-to customer exists.
        if (deltoCust!= null)
        {
            if (deltoAddress.getStreet() != null)
            {
                hlpStr = deltoAddress.getStreet().trim();
            }
        }
        if (hlpStr.length()>32)
        {
            hlpStr = hlpStr.substring(0,32);
        }
        returnValue    +=  ABSUtil.rightPad(hlpStr, 32, ' ');// 32 DelTo - Street
        returnValue    +=  BLANK;
        
        // Row 4 repeats the route reference as day abbreviation, route number, first letter of the
        // day and stop number, for example "MON-12-M-  34".
        hlpStr = shortDayDescription[ ABSUtil.getABSDayOfWeek(invoiceDate)-1 ];
        returnValue     +=  ABSUtil.rightPad(hlpStr, 3, ' ');// 3 DayAbrev
        returnValue     +=  "-";
        hlpNr = 0;
        if (invoiceRoute!= null)
        {
        	hlpNr = invoiceRoute.getRouteNumber();	
        }
        hlpStr = String.valueOf(hlpNr).trim();
        if (hlpStr.length()>2)
        {
        	hlpStr = hlpStr.substring(0,2);
        }
        returnValue     +=  ABSUtil.LeftPad(hlpStr,2,' ');// 2 Route Nr
        returnValue     +=  "-";
        hlpStr = shortDayDescription[ ABSUtil.getABSDayOfWeek(invoiceDate)-1 ];
        if (hlpStr.length() > 1)
        {
        	hlpStr = hlpStr.substring(0, 1);
        }
        returnValue     +=  ABSUtil.rightPad(hlpStr,1,' ');//1 Day
        returnValue     +=  "-";
        hlpNr = 0;
        if (invoiceRouteStop!= null)
        {
        	hlpNr = invoiceRouteStop.getStopNumber();	
        }
        hlpStr = String.valueOf(hlpNr).trim();
        if (hlpStr.length()>4)
        {
        	hlpStr = hlpStr.substring(0,4);
        }
        returnValue     +=  ABSUtil.LeftPad(hlpStr,4,' ');// 4 Stop Nr
        returnValue     +=  BLANK;
        hlpStr = "";
        if (deltoCust!= null)
        {
        	hlpNr = deltoCust.getNumber();
        	hlpStr = String.valueOf(hlpNr);
        }
        if (hlpStr.length()>9)
        {
        	hlpStr = hlpStr.substring(0,9);
        }
        returnValue     +=  ABSUtil.LeftPad(hlpStr,9,' ');//9 xxxxxxxxx
        returnValue     +=  BLANK;
        hlpStr = invoiceDateStr;
        returnValue     +=  ABSUtil.rightPad(hlpStr,8,' ');//8 Invoice Date
        
        returnValue     +=  CRLF; // line5
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr,45,' ');// G - xxxxxxxxxxxxxxxxxxxxx
        hlpStr = "";
        if (deltoCust!= null)
        {
            if (deltoAddress.getStreet2() != null)
            {
                hlpStr = deltoAddress.getStreet2().trim();
            }
        }
        if (hlpStr.length()>32)
        {
            hlpStr = hlpStr.substring(0,32);
        }
        returnValue     +=  ABSUtil.rightPad(hlpStr,32,' ');// 32 AddressLine 2
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr,32,' ');
        
        returnValue     +=  CRLF; // line6
        hlpStr = getCustomerDeliveryDays();
        returnValue     +=  ABSUtil.rightPad(hlpStr, 7, ' ');//  7 xxxxxxx
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr, 11, ' ');// G - xxxxxxxxxx
        
        hlpStr = "";
        if (deltoCust!= null)
        {
        	hlpStr = String.valueOf(deltoCust.getNumber());
        }
        hlpStr = hlpStr.trim();
        if (hlpStr.length()>9)
        {
        	hlpStr = hlpStr.substring(0,9);
        }
        returnValue    +=  ABSUtil.LeftPad(hlpStr,9,' ');// 9 CustNr
        
        hlpStr = invoiceDateStr;
        returnValue    +=  ABSUtil.rightPad(hlpStr,8, ' ');// 8 Date
        hlpStr = "";
        returnValue    +=  ABSUtil.rightPad(hlpStr,10,' ');
        
        hlpStr = "";
        if (deltoCust!= null)
        {
            if (deltoAddress.getCity() != null)
            {
                hlpStr = deltoAddress.getCity().trim();
            }
        }
        if (hlpStr.length()>21)
        {
            hlpStr = hlpStr.substring(0,21);
        }
        returnValue += ABSUtil.rightPad(hlpStr,21,' ');// 21 DESTIN.
        returnValue    +=  BLANK;
        
        hlpStr = "";
        if (deltoCust!= null)
        {
            if (deltoAddress.getState() != null)
            {
                hlpStr = deltoAddress.getState().trim();
            }
        }
        if (hlpStr.length()>2)
        {
            hlpStr = hlpStr.substring(0,2);
        }
        returnValue += ABSUtil.rightPad(hlpStr,2,' ');// 2 DESTIN.
        returnValue    +=  BLANK;
        
        hlpStr = "";
        if (deltoCust!= null)
        {
        	if (deltoAddress.getZipCode() != null)
        	{
        		hlpStr = deltoAddress.getZipCode().trim();	
        	}
        }
        if (hlpStr.length()>5)
        {
        	hlpStr = hlpStr.substring(0,5);
        }
        returnValue += ABSUtil.rightPad(hlpStr,5,' ');// 5 DESTIN.
        returnValue += "   ";                         //3 blanks
        
        hlpStr = "";
        if (ih.getPurchaseOrder()!=null)
        {
        	hlpStr = ih.getPurchaseOrder().trim();
        }
        if (hlpStr.length()>17)
        {
        	hlpStr = hlpStr.substring(0,17);
        }
        returnValue += ABSUtil.rightPad(hlpStr,17,' ');// 17 P.O. number
        
        hlpStr = "";
        returnValue += ABSUtil.rightPad(hlpStr,9,' ');// 9 
        
        // Only the last six digits of the invoice number are kept, so 12345678 prints "345678".
        hlpStr = String.valueOf(ih.getInvoiceNumber());
        hlpStr = hlpStr.trim();
        if (hlpStr.length()>6)
        {
        	hlpStr = hlpStr.substring( hlpStr.length()-6, hlpStr.length() );
        }
        returnValue += ABSUtil.LeftPad(hlpStr, 6,' ');// 6 
        
        hlpStr = "";
        // "SPECIAL" is right-aligned in a 10-character field for invoices that initInvoiceData
        // marked as special.
        if (invoiceIsSpecial)
        {
        	hlpStr  = "SPECIAL";
        }
        returnValue += ABSUtil.LeftPad(hlpStr, 10 ,' ');// xxxxxxxxxx
        
        returnValue     +=  CRLF; // line7
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr, 46, ' ');// H - xxxxxxxxxxxxxxxxxx
        
        hlpStr = "";
        if (deltoCust!= null)
        {
        	if (deltoCust.getPhoneNo() != null)
        	{
        		hlpStr = deltoCust.getPhoneNo().trim() ;                                  
        	}
        }
        if (hlpStr.length()>32)
        {
        	hlpStr = hlpStr.substring(0,32);
        }
        returnValue += ABSUtil.rightPad(hlpStr,32,' ');// 32 Tel.
        
        hlpStr = "";
        returnValue += ABSUtil.rightPad(hlpStr, 31,' ');// 31
        
        returnValue     +=  CRLF; //  line8
        
        // Only the first digit of the copy count fits, so 12 copies print "1".
        hlpStr = String.valueOf(billtoCust.getInvoiceCopies());
        hlpStr = hlpStr.trim();
        if (hlpStr.length()>1)
        {
        	hlpStr = hlpStr.substring(0,1);
        }
        returnValue += ABSUtil.LeftPad(hlpStr,1,' ');// 1 # Invoice Copies
        returnValue += BLANK;                   // 1
        
        hlpStr = "";
        // "N-TAX" marks invoices that are not taxable; taxable invoices leave the field blank.
        if (!ih.isTaxable())
        {
        	hlpStr = "N-TAX";
        }
        returnValue += ABSUtil.rightPad(hlpStr,5,' ');// 5 xxxxx
        returnValue += BLANK;
        
        // The lowest-frequency delivery scheme code appears twice on row 8: cut to 5 characters
        // here and to 4 near the end of the row.
        hlpStr = getCustomerDeliveryScheme();
		if (hlpStr.length() > 5)
		{
			hlpStr = hlpStr.substring(0, 5);
		}
        returnValue += ABSUtil.rightPad(hlpStr,5,' ');// 5 DelveryFreq
        
        hlpStr = shortDayDescription[ ABSUtil.getABSDayOfWeek(invoiceDate)-1 ];
        returnValue += ABSUtil.rightPad(hlpStr,3,' ');// 3 DayAbrev
        hlpNr = 0;
        if (invoiceRouteStop != null)
        {
        	hlpNr = invoiceRouteStop.getStopNumber();
        }
        hlpStr = String.valueOf(hlpNr).trim();
        // The stop number is cut to 3 characters on this row, while rows 2 and 4 allow 4.
        if (hlpStr.length()>3)
        {
        	hlpStr = hlpStr.substring(0,3);
        }
        returnValue += ABSUtil.LeftPad(hlpStr,3,' ');// 3 StopNr. 
        
        hlpStr = "";
        if (ih.getSICCode()!= null)
        {
        	hlpStr = ih.getSICCode();
        }
        if (hlpStr.length()>3)
        {
        	hlpStr = hlpStr.substring(0,3);
        }
        returnValue += ABSUtil.rightPad(hlpStr,3,' '); // 3 SIC 
        
        hlpStr = "";
        if (deltoCust!= null)
        {
        	// The two-character code of the deliver-to customer's default business unit.
        	hlpStr = deltoCust.getDefaultBU().getCode();
        }
        if (hlpStr.length()>2)
        {
        	hlpStr = hlpStr.substring(0,2);
        }
        returnValue += ABSUtil.rightPad(hlpStr,2,' ');// 2-CO-
        
        hlpStr = "";
        if (invoiceRouteDepot != null)
        {
        	if (invoiceRouteDepot.getCode() != null)
        	{
        		hlpStr = invoiceRouteDepot.getCode();	
        	}
        }
        if (hlpStr.length()>2)
        {
        	hlpStr = hlpStr.substring(0,2);
        }
        returnValue += ABSUtil.rightPad(hlpStr,2,' ');// 2 Depot code
        
        // The page number is cut to two characters and printed here and again at the end of row 8.
        hlpStr = String.valueOf(currentPageNumber);
        if (hlpStr.length()>2)
        {
        	hlpStr = hlpStr.substring(0,2);
        }
        returnValue += ABSUtil.LeftPad(hlpStr,2,' ');// 2 Page Nr.
        returnValue += BLANK; // 1
        
        hlpStr = String.valueOf(ih.getInvoiceNumber());
        if (hlpStr.length()>6)
        {
        	hlpStr = hlpStr.substring(hlpStr.length()-6, hlpStr.length() );
        }
        returnValue += ABSUtil.LeftPad(hlpStr,6,' ');// 6 InvoiceNumber.(Last Repetition)
        
        hlpStr = "";
        returnValue += ABSUtil.rightPad(hlpStr, 11, ' ');//11 xxxxxxxxxx
        
        hlpStr = "";
        if (ih.getInvoiceComments() != null)
        {
        	hlpStr = ih.getInvoiceComments().trim();                                  
        }
        // Line breaks in the comments become spaces, so the 32-character comment stays on row 8
        // and does not break the fixed layout.
        hlpStr = hlpStr.replaceAll("\n", " ");
        if (hlpStr.length()>32)
        {
        	hlpStr = hlpStr.substring(0, 32);
        }
        returnValue += ABSUtil.rightPad(hlpStr,32,' ');//32 Comments
        
        hlpStr = "";
        returnValue += ABSUtil.rightPad(hlpStr,20,' ');// 20
        
        hlpStr = "";
        // The reason code is printed only for settled invoices that carry an adjustment reason.
        if ( invoiceIsSettled && (invoiceAdjustmentReasonCode != null))
        {
        	hlpStr = invoiceAdjustmentReasonCode.getCode();
        }
        if (hlpStr.length()>5)
        {
        	hlpStr = hlpStr.substring(0,5);
        }
        returnValue += ABSUtil.rightPad(hlpStr,5,' ');//5 Reason Code
        returnValue += BLANK;
        
        hlpStr = getCustomerDeliveryScheme();
        if (hlpStr.length()>4)
        {
        	hlpStr = hlpStr.substring(0,4);
        }
        returnValue += ABSUtil.rightPad(hlpStr,4,' ');//4 Delivery Scheme
        
        hlpStr = String.valueOf( currentPageNumber);
        if (hlpStr.length()>2)
        {
        	hlpStr = hlpStr.substring(0,2);
        }
        returnValue += ABSUtil.LeftPad(hlpStr,2,' ');//2 PageNumber
        
        returnValue     +=  CRLF; // line9
        returnValue     +=  CRLF; // line10
        returnValue     +=  CRLF; // line11
        
        return returnValue;
    }
    
    /**
     * Builds the page footer from seven CRLFs. The pre-billed amount, net adjustment, minus and
     * plus totals, and pay-this-amount appear only when lastPage is true; earlier pages show
     * asterisks of the same width instead. Delivery instructions, collection type, minimum invoice
     * amount and soil tickets print on every page.
     */
    private String printReportFooter(InvoiceHeader ih, boolean lastPage) throws ServerArchipelException
    {
        String returnValue = "";
        if (!invoiceInitialized)
        {
            initInvoiceData(ih);
        }
        returnValue     += CRLF; // line12
        String hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr,83,' ');
        hlpStr = "";
        if (lastPage)
        {
            // Money totals print as whole cents through nf0, so 150.00 becomes "15000" in the
            // 8-character field.
            hlpStr = nf0.format(ih.getPreBilledAmount() * 100);
        }
        else
        {
            hlpStr = "********";
        }
        returnValue     +=  ABSUtil.LeftPad(hlpStr,8,' ');// 8
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr,19,' ');
        
        returnValue     += CRLF; // line13
        // Instructions are split over two 36-character rows: a 50-character text puts characters 0
        // to 35 on row one and 36 to 49 on row two. Anything after 72 characters is not printed.
        String deliveryInstructions = "";
        if ( (invoiceRouteStop != null) && (invoiceRouteStop.getRoutListInstructions() != null))
        {
        	deliveryInstructions = invoiceRouteStop.getRoutListInstructions();
        }
        hlpStr = deliveryInstructions.trim(); 
        if (hlpStr.length()>36)
        {
        	hlpStr = hlpStr.substring(0,36);
        }
        returnValue     +=  ABSUtil.rightPad(hlpStr,36,' ');// 36 Instuctions Line 1
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr,74,' ');// 74 
        
        returnValue     += CRLF; // line14
        hlpStr = "";
        if (deliveryInstructions != null)
        {
            if (deliveryInstructions.trim().length() > 36)
            {
            	if (deliveryInstructions.trim().length() > 72)
            	{
            		hlpStr =  deliveryInstructions.trim().substring(36, 72);	
            	}
            	else
            	{
            		hlpStr = deliveryInstructions.trim().substring(36, deliveryInstructions.trim().length() );
            	}
            }
        }
        
        returnValue     +=  ABSUtil.rightPad(hlpStr,36,' ');// 36 Instuctions Line 2
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr,47,' ');// 47 
        // For settled invoices, the net adjustment is plus minus minus: plus 5.00 and minus 2.00
        // print "300". The fields total 8+7+4+1+4+3 = 27 characters, the same as the 27 blanks
        // used for unsettled invoices, so the following columns stay aligned.
        if (invoiceIsSettled)
        {
            hlpStr = "";
            if (lastPage)
            {
                double hlpDouble =  (ih.getTotalPlusAdjustment() - ih.getTotalMinusAdjustment()) * 100;
                hlpStr = nf0.format(hlpDouble);
            }
            else
            {
                hlpStr = "********";
            }
            returnValue     +=  ABSUtil.LeftPad(hlpStr,8,' ');// 8 Net adjustment
            hlpStr = "";
            returnValue     +=  ABSUtil.rightPad(hlpStr,7,' ');
            if (lastPage)
            {
                hlpStr = nf0.format(ih.getTotalMinusAdjustment() * 100);
            }
            else
            {
                hlpStr = "****";
            }
            returnValue     +=  ABSUtil.LeftPad(hlpStr,4,' ');// -000
            returnValue     +=  BLANK;
            if (lastPage)
            {
                hlpStr = nf0.format(ih.getTotalPlusAdjustment() * 100);
            }
            else
            {
                hlpStr = "****";
            }
            returnValue     +=  ABSUtil.LeftPad(hlpStr,4,' ');// -000
            
            hlpStr = "";
            returnValue     +=  ABSUtil.rightPad(hlpStr,3,' ');// 3 xxx
        }
        else
        {
            hlpStr = "";
            returnValue     +=  ABSUtil.rightPad(hlpStr,27,' ');// xxxxxxxxxxx ...
        }
        
        returnValue     += CRLF; // line15
        returnValue     += CRLF; // line16
        String CHG_COD = "CHG";
        // Collection type 1 prints "COD"; any other value prints "CHG".
        if (ih.getRealCollectionType() == 1)
        {
        	CHG_COD = "COD";
        }
        
        hlpStr = CHG_COD;
        
        returnValue     +=  ABSUtil.rightPad(hlpStr,3,' '); // 3
        
        hlpStr = "";
        if (deltoCust != null)
        {
        	// The delivery customer's minimum invoice amount is printed in whole cents in a
        	// 6-character field, or left blank when there is no such customer.
        	hlpStr = nf0.format( deltoCust.getMinimumInvoiceAmount() * 100 );
        }
        returnValue     +=  ABSUtil.LeftPad(hlpStr,6,' ');// 6 Min Inv.
        
        hlpStr = "";
        returnValue     +=  ABSUtil.LeftPad(hlpStr,3,' ');// 3 xxx
        
        // The soil-ticket count is cut to its first two characters, so 123 prints "12".
        hlpStr = String.valueOf( numberOfPrintedSoilTickets );
        hlpStr = hlpStr.trim();
        if (hlpStr.length() > 2)
        {
        	hlpStr = hlpStr.substring(0, 2);	
        }
        returnValue     +=  ABSUtil.LeftPad(hlpStr,2,' ');// xx
        
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr,52,' ');// xxxxxxxxxxx ...
        
        // Cash collected is printed only for settled invoices, in 7 characters. Unsettled invoices
        // get 7 blanks so the columns keep their positions.
        if (invoiceIsSettled)
        {
            hlpStr = nf0.format( ih.getCashCollected() * 100 );
            returnValue     +=  ABSUtil.LeftPad(hlpStr,7,' ');// 7 xxxx CASH_COL
        }
        else
        {
            hlpStr = "";
            returnValue     +=  ABSUtil.rightPad(hlpStr,7,' ');// xxxxxxx ...
        }
        
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr,10,' '); // 10 blanks
        
        if (invoiceIsSettled)
        {
            if (lastPage)
            {
                hlpStr = nf0.format( ih.getPayThisAmount() * 100 );
            }
            else
            {
                hlpStr = "********";
            }
            returnValue     +=  ABSUtil.LeftPad(hlpStr,8,' ');// 8 Pay this amount
        }
        else
        {
            hlpStr = "";
            returnValue     +=  ABSUtil.LeftPad(hlpStr,8,' ');// xxxxxxxx ...
        }
        
        hlpStr = "";
        returnValue     +=  ABSUtil.rightPad(hlpStr,2,' ');
        returnValue     +=  ABSUtil.rightPad(hlpStr,17,' ');//  17 xxxxxxxxxx
        
        returnValue     +=  CRLF; // line17
        returnValue     +=  CRLF; // line18
        return returnValue;
    }
    
    /**
     * Orders invoice headers by driving day of week, then route number, stop number, debtor number
     * and invoice number. A missing route control, driving date, route stop, route or debtor
     * counts as 0 for its key. Stops are ascending when sortingType is true and descending when it
     * is false; all other keys are ascending.
     */
    public static class MyInvoiceComparatorOnStop implements Comparator 
    {
        boolean sortingType;
        MyInvoiceComparatorOnStop(boolean sortingType) 
        {
            this.sortingType  = sortingType;
        }
        public int compare(Object o1, Object o2)
        {
            InvoiceHeader invoice1=null, invoice2=null;
            invoice1 = (InvoiceHeader)o1;
            invoice2 = (InvoiceHeader)o2;
            long type1 = -1, type2 = -1;
            int compValue = 0;
            
            // Driving day of week
            if (invoice1.getRouteControl() != null)
            {
                if (invoice1.getRouteControl().getDrivingDate() != null)
                {
                    type1 = ABSUtil.getABSDayOfWeek(invoice1.getRouteControl().getDrivingDate());
                }
                else
                {
                    type1 = 0;
                }
            }
            else
            {
                type1 = 0;
            }
            
            if (invoice2.getRouteControl() != null)
            {
                if (invoice2.getRouteControl().getDrivingDate() != null)
                {
                    type2 = ABSUtil.getABSDayOfWeek(invoice2.getRouteControl().getDrivingDate());
                }
                else
                {
                    type2 = 0;
                }
            }
            else
            {
                type2 = 0;
            }
            
            // A difference in driving day decides the order on its own; the route number is
            // compared only when the days are equal.
            compValue  = compareNumbers(type1, type2);
            if (compValue != 0)
            {
                return compValue;
            }
            
            // Route Number
            if (invoice1.getRouteStop() != null)
            {
                if (invoice1.getRouteStop().getRoute() != null)
                {
                    type1 = invoice1.getRouteStop().getRoute().getRouteNumber();
                }
                else
                {
                    type1 = 0;
                }
            }
            else
            {
                type1 = 0;
            }
            
            if (invoice2.getRouteStop() != null)
            {
                if (invoice2.getRouteStop().getRoute() != null)
                {
                    type2 = invoice2.getRouteStop().getRoute().getRouteNumber();
                }
                else
                {
                    type2 = 0;
                }
            }
            else
            {
                type2 = 0;
            }
            
            compValue  = compareNumbers(type1, type2);
            if (compValue != 0)
            {
                return compValue;
            }
            
            // Stop Number
            if (invoice1.getRouteStop() != null)
            {
                type1 = invoice1.getRouteStop().getStopNumber();
            }
            else
            {
                type1 = 0;
            }
            
            if (invoice2.getRouteStop() != null)
            {
                type2 = invoice2.getRouteStop().getStopNumber();
            }
            else
            {
                type2 = 0;
            }
            // sortingType flips only the stop comparison. Within the same day and route, false
            // lists stop 30 before stop 10.
            if (sortingType)
            {
                compValue  = compareNumbers(type1, type2);
            }
            else
            {
                compValue  = compareNumbers(type2, type1);
            }    
            
            if (compValue != 0)
            {
                return compValue;
            }
            
            // Debtor Number
            if (invoice1.getDebtor() != null)
            {
                type1 = invoice1.getDebtor().getNumber();
            }
            else
            {
                type1 = 0;
            }
            
            if (invoice2.getDebtor() != null)
            {
                type2 = invoice2.getDebtor().getNumber();
            }
            else
            {
                type2 = 0;
            }
            compValue  = compareNumbers(type1, type2);
            if (compValue != 0)
            {
                return compValue;
            }
            
            // Invoice Number
            type1 = invoice1.getInvoiceNumber();
            type2 = invoice2.getInvoiceNumber();
            compValue  = compareNumbers(type1, type2);
            return compValue;
        }
        
        /**
         * Returns -1, 0 or 1 by comparing instead of subtracting. This keeps the sign correct for
         * any two long values, where a difference cast to int could overflow.
         */
        private int compareNumbers( long n1, long n2)
        {
            if (n1 == n2)
            {
                return 0;
            }
            return (n1 < n2) ? -1 : 1;
        } 
    }
    
    private static class MyInvoiceLineComparator implements Comparator 
    { 
        public int compare(Object o1, Object o2) 
        { 
          InvoiceLine invoiceLine1=null, invoiceLine2=null; 
          invoiceLine1 = (InvoiceLine)o1; 
          invoiceLine2 = (InvoiceLine)o2; 
          
          long type1 = 0, type2 = 0; 
          int compValue = 0; 

          // Invoice Line Number
          if (invoiceLine1 instanceof InvoiceLineProduct) 
            { 
              // A product row's subtype orders it within its line number, which lets printInvoice
              // see rows of the same subtype side by side.
              type1 = invoiceLine1.getLineNumber() * 100 + ((InvoiceLineProduct)invoiceLine1).getInvoiceLineSubType(); 
            } 
          else 
            {   
              type1 = invoiceLine1.getLineNumber() * 100; 
            } 

          if (invoiceLine2 instanceof InvoiceLineProduct) 
            { 
              type2 = invoiceLine2.getLineNumber() * 100 + ((InvoiceLineProduct)invoiceLine2).getInvoiceLineSubType(); 
            } 
          else 
            { 
              type2 = invoiceLine2.getLineNumber() * 100; 
            } 

          compValue  = compareNumbers(type1, type2); 
          return compValue; 
        } 
      
      /**
       * Same comparison-based helper as in the stop comparator: it returns -1, 0 or 1 without
       * subtracting.
       */
      private int compareNumbers( long n1, long n2)
      {
          if (n1 == n2) 
          {
              return 0; 
          }
          return (n1 < n2) ? -1 : 1; 
      }
      
    }
}//class end
