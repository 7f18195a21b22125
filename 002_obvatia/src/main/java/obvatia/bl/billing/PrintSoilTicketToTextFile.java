/*
 * Builds a fixed-width plain-text print file of soil tickets and passes it to a batch print step.
 * printSoilTicket loads each ticket by ID, sorts tickets by number and their lines by invoice line
 * number, and fills related route, depot, plant and customer objects through the pd* fields. For
 * each copy it writes a header from getReportHeader and then data lines from getLine, starting a
 * new header after every DATALINES lines and padding short pages. The constructor must run first:
 * it fixes the temporary file name, charset and print path from plant settings. The file is
 * written under the temporary name, renamed to a .TXT name after closing, and printed only when at
 * least one copy was written.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the container hand out a new instance per request, so per-run fields such
 * as fileName and reportsPrinted are not shared between callers of distinct instances.
 */
@Service
@Scope("prototype")
public class PrintSoilTicketToTextFile implements MethodObject  {
	
    private static final String SP = " ";
    public static final String CRLF = "\r\n", CR = "\r", LF = "\n";
    private static final String TAB = "\t";
    private static final String	BLANK = " ";    
	private ProxyCallbackProgressListenerWithLogger proxyPL;	

	public static final int REPORTLINES = 35;
	public static final int HEADERLINES = 13;
	/**
	 * Page layout arithmetic: the header emits 13 line breaks (HEADERLINES), each data line takes
	 * two, so a full page of 11 lines is 22, and 13 + 22 = 35 (REPORTLINES), followed by one blank
	 * line (FOOTERLINES).
	 */
	public static final int DATALINES = 11;
    public static final int FOOTERLINES = 1;
	/**
	 * Captured when the instance is built; every setting, folder and workstation code below comes
	 * from this session's current business unit.
	 */
	private Session session = AppServer.getCurrentSession();	
	IPDSoilTicket pdSoilTicket;
	IPDProduct pdProduct;
	IPDSizeDefinition pdSizeDefinition ;
	IPDRouteControl pdRouteControl;
	IPDRoute pdRoute;
	IPDRouteStop pdRouteStop;
	IPDBusinessUnit pdBusinessUnit;
	IPDStop pdStop;	
	IPDPlant pdPlant;
	IPDDepot pdDepot;	
	IPDCustomer pdCustomer;
	IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;	
	IPDAddress pdAddress;	
	IPDInvoiceHeader pdInvoiceHeader;
	IPDInvoiceLine pdInvoiceLine;
	IPDDay pdDay;
	
	/**
	 * Replaced in the constructor by a temporary name; after writing, the ".~~~" pattern in it is
	 * replaced with ".TXT" to give the final name.
	 */
	String fileName = "SOILTICKET";
	/**
	 * Counts copies written, not tickets; reset at the start of each run and used to decide
	 * whether anything is sent to print.
	 */
	int reportsPrinted = 0;
	protected String charsetName = "";
	/**
	 * When true, the copy count per ticket comes from the ticket itself; otherwise it comes from
	 * the matching route stop.
	 */
	boolean splitSoilTickets = false;
	/**
	 * Loaded once per run in printSoilTicket and scanned by getDayCode for every header.
	 */
	private ArrayList allDays;
	/**
	 * Left null when the setting lookup fails; passed unchanged to ABSUtil.printAsciiFile.
	 */
	private String printBatchPath = null;
		
	
    public PrintSoilTicketToTextFile() throws ServerArchipelException {
		String ws = null;
		// Falls back to "localhost" so the temporary file name still gets a workstation code when
		// the session has none.
		if( session.getWorkstation() == null){
			ws = "localhost";
		}else{
			ws = session.getWorkstation().getCode();			
		}	    
		fileName = ABSUtil.getReportFileNameTemp(fileName, ws);
		

		int chset = 0;
		
		try{
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;			
		}

		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
				
		// Unlike the two neighbouring lookups this one has no try block, so any exception it
		// raises leaves the constructor.
		splitSoilTickets = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SPLITSOILTICKETS");
		try{			
			printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			printBatchPath = null;
		}

    }	
	
    /**
     * Expects soilTicketIDList to hold Long values; IDs of zero or less are skipped. Exceptions
     * inside the main block are logged through ExceptionHandlerServer and reported to the progress
     * listener rather than rethrown. pl may be null, in which case no progress is reported.
     */
    public void printSoilTicket(CallbackObject pl, ArrayList soilTicketIDList, long languageID, String dialogCode)
			throws ServerArchipelException {
		if( pl != null){
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl , dialogCode, fileName, session, true);
		}else{
			proxyPL = null;
		}
		if( proxyPL != null){
			proxyPL.startProcess();
		}
		
		// Created before the try block, so an unknown charset name reaches the caller instead of
		// the handler below.
		Charset asciiCharset = Charset.forName(charsetName);			
		Language language = new Language(languageID);
		File dir = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		ArrayList soilTicketList=null;
		
		reportsPrinted = 0;
		
		try {

			File file = new File(dir, fileName);
			// Opened with append false, so any earlier file with the same temporary name is
			// overwritten.
			fos = new FileOutputStream(file.getAbsolutePath(), false);
			osw = new OutputStreamWriter(fos, asciiCharset);
			soilTicketList = new ArrayList();
			
			for( int i=0; i < soilTicketIDList.size() ; i++){
				long soilTicketID = ((Long)soilTicketIDList.get(i)).longValue();
				if( soilTicketID > 0){
					SoilTicket st = new SoilTicket(soilTicketID);
					try{
						pdSoilTicket.load(st);
					}catch( NoDataFoundException e)	{
						ExceptionHandlerServer.addToLogOnly("Soil Ticket " + soilTicketID + " " + "Not Found");
						throw e;
					}
					soilTicketList.add(st);
				}
			}
						
			if( proxyPL != null){
				// One bar unit per loaded ticket; the bar is advanced once per ticket whether it
				// printed zero or many copies.
				proxyPL.setNoOfUnitsBar(soilTicketList.size());
			}			
			
			Collections.sort(soilTicketList, new ComparatorSoilTickets());
			int reportNo;
			int cou = 0;
			// allDays must be loaded before the first header, because getDayCode reads it.
			allDays = pdDay.getCollection(null);
			for( reportNo = 0; reportNo < soilTicketList.size(); reportNo++){
				SoilTicket st = (SoilTicket)soilTicketList.get(reportNo);
				// Counts every ticket processed, including those printed with zero copies, so the
				// closing total is a ticket count.
				cou++;
				if( proxyPL != null){
					proxyPL.setMessage("Printing Soil Ticket: " + ABSUtil.LeftPad(String.valueOf(st.getSoilTicketNumber()), 12, ' '));
				}
				ArrayList soilTicketsLines = st.getAllSoilTicketsLines();
				Collections.sort(soilTicketsLines, new ComparatorSoilTicketsLines());
								
				//set into object relations
				if( st.getRouteControl() != null){
					// loadInfo fills these related objects in place; getReportHeader reads route,
					// depot, plant and customer data from them, so this must precede the copy
					// loop.
					pdRouteControl.loadInfo(st.getRouteControl());
					pdRoute.loadInfo(st.getRouteControl().getRoute());
					if( st.getRouteControl().getRoute().getDepot() != null ){
						pdDepot.loadInfo(st.getRouteControl().getRoute().getDepot());
					}
				}
				if( st.getProcessBusinessUnit() != null){
					pdBusinessUnit.loadInfo(st.getProcessBusinessUnit());
					pdPlant.loadInfo(st.getProcessBusinessUnit().getPlant());
				}
				
				if( st.getCustomer() != null){
					pdCustomer.loadInfo(st.getCustomer());
					pdAddress.loadInfo(st.getCustomer().getVisitAddress());
					// Attaches the customer's delivery schemes so getCustomerDeliveryScheme can
					// choose one for the header.
					st.getCustomer().setAllDeliverySchemes(pdCustomerDeliveryScheme.loadAllInfo(st.getCustomer().getID()));
				}				
				
				int numberOfSoilTickets = 0;
				if( splitSoilTickets){
					numberOfSoilTickets = pdSoilTicket.getNoOfCopiesToPrint(st.getID());
				}else{
					RouteStop rs = null;
					// Looks up the route stop by customer, route and stop number; when no row
					// matches, the ExhaustedResultSetException is swallowed and the count stays 0,
					// so the ticket is skipped.
					if( st.getRouteControl() != null && st.getCustomer() != null){
						long routeStopID = 0;
						try{
							routeStopID = HelperService.getIDByCode("ROUTESTOP", 
							                                         "ROUTESTOP_ID",
																	 "CUSTOMER_ID",
                                                                      Long.valueOf(st.getCustomer().getID()),
                                                                      "ROUTE_ID",
                                                                      Long.valueOf(st.getRouteControl().getRoute().getID()),
                                                                      "STOPNUMBER",
                                                                      Integer.valueOf(st.getRouteStopNumber()));                            
							rs = new RouteStop(routeStopID);
							pdRouteStop.loadInfo(rs);
							numberOfSoilTickets = rs.getSoilTickets();
						}catch(ExhaustedResultSetException e){}						
					}
				}
				// A count of 0 prints nothing for this ticket but still advances the progress bar.
				if( numberOfSoilTickets != 0){
					String routeListInstructions = "";
					if( st.getStop() != null){
						try{
							pdStop.loadInfo(st.getStop());
							if( st.getStop() != null){
								routeListInstructions = st.getStop().getRouteListInstructions();
							}
							if( routeListInstructions == null){
								routeListInstructions = "";
							}
							
						}catch(ExhaustedResultSetException e){}
					}
					// Strips line breaks so the instructions stay on the single instruction line
					// of the header; the patterns contain no regex metacharacters and match
					// literally.
					routeListInstructions =  routeListInstructions.replaceAll( CRLF, "" ) ;
					routeListInstructions =  routeListInstructions.replaceAll( CR  , "" ) ;
					routeListInstructions =  routeListInstructions.replaceAll( LF  , "" ) ;
					
					
					pdInvoiceHeader.getInvoiceHeaderByNumber(st.getInvoiceNumber());
					String customerDeliverySchemeCode = "";
					customerDeliverySchemeCode = getCustomerDeliveryScheme(st.getCustomer());

					String reportHeader = "";
					int soilTicketNoBag = 0;
					// Each copy gets its own header carrying its copy number, e.g. a count of 3
					// yields headers numbered 1, 2 and 3 with identical data lines.
					for ( soilTicketNoBag=1; soilTicketNoBag <= numberOfSoilTickets ; soilTicketNoBag++){
						reportHeader = getReportHeader(st, soilTicketNoBag, routeListInstructions, customerDeliverySchemeCode);
						int linesPrinted = 0;
						Iterator it = soilTicketsLines.iterator();
						while (it.hasNext()) {
							SoilTicketLine sline = (SoilTicketLine) it.next();
							// A header goes before the first line and after every 11 lines.
							// Example with 25 lines: header, 11 lines, blank line plus header, 11
							// lines, blank line plus header, 3 lines, then (11 - 3) * 2 = 16 blank
							// lines of padding.
							if( linesPrinted == DATALINES || linesPrinted == 0){
								//it is time to print the page break and header
								if( linesPrinted == DATALINES){
									osw.write(getEmptyLines(1));
								}
								osw.write(reportHeader);
								linesPrinted = 0;
							}
							
							String prodCode = "";
							String prodDesc = "";
							String sizeCode = "";
							
							if ( sline.getProduct() != null ) {
								pdProduct.loadInfo(sline.getProduct());
								prodCode = sline.getProduct().getCode();
								if ( sline.getProduct().getDescription(language) != null && sline.getProduct().getDescription(language).getDescription() != null ) {
									prodDesc = sline.getProduct().getDescription(language).getDescription().trim();
								}
								if ( sline.getSizeDefinition() != null ) {
									pdSizeDefinition.loadInfo(sline.getSizeDefinition());
									sizeCode = sline.getSizeDefinition().getCode();
								}
							}
							int invLineNr = sline.getInvoiceLineNumber();
							int inventoryQty = sline.getInventory();
							// The delivered quantity is fetched per ticket line from invoice data
							// rather than taken from the ticket line.
							double delQty = pdInvoiceLine.getDeliveryQtyForSoilTicketLine( sline.getID());							
							
							osw.write(getLine(prodCode,  prodDesc,  sizeCode,  inventoryQty,  delQty,  invLineNr));								
							linesPrinted++;
						}
						// The padding is doubled because getLine ends each data line with two
						// CRLFs. A ticket with no lines writes no header at all, only 22 padding
						// lines plus the trailing blank line.
						if( linesPrinted < DATALINES){
							osw.write(getEmptyLines((DATALINES - linesPrinted) * 2));
						}						
						// One blank line closes every copy, matching FOOTERLINES.
						osw.write(getEmptyLines(1
									));
						reportsPrinted++;
					}
					if( proxyPL != null){
						proxyPL.incrementBar();
					}				
				}else{
					if( proxyPL != null){
						proxyPL.incrementBar();
					}	
				}
			}
			// Closed before the rename so all characters are flushed; nulling the references keeps
			// the finally block from closing them again.
			if (osw != null) {
				osw.close();//write to the file
				osw = null;
			}
			if (fos != null) {
				fos.close();// close the file to be used
				fos = null;
			}
			
			if( proxyPL != null){
				String msgTotal = "Total Soil Tickets printed: " + ABSUtil.LeftPad(String.valueOf(cou), 12, ' ');				
				proxyPL.setMessage(msgTotal);
			}
			// The renamed name is the one passed to the print step below.
			fileName = fileName.replaceAll(".~~~",".TXT");
			File fdest = new File(dir, fileName);
			file.renameTo(fdest);
			
			// The file is renamed even when no copy was written, but only sent to print if at
			// least one was.
			if( this.reportsPrinted > 0){
				ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), 
				                       printBatchPath, 
									   session.getWorkstation() == null ? "localhost" : session.getWorkstation().getCode(), 
									   "SOILTICKET", 
									   fileName , 
									   session.getCurrentBusinessUnit().getPlant().getCode());
			}			
			
		} catch (ProcessCancelledException pce) {					
			// A cancellation is only logged; the listener gets no error message.
			ExceptionHandlerServer.handleWithLogOnly(pce, "Printing of Soil Tickets has been canceled by the user!");
		} catch (Exception ex) {
			if( proxyPL != null){
				proxyPL.setErrorMessage("Error " + ex.getMessage());				
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Closes streams left open when an exception skipped the normal close; the listener's
			// process is ended in every case.
			try{
				if( osw != null){
					osw.close();
				}
				if( fos != null){
					fos.close();
				}
			}catch(Exception logex){
				ExceptionHandlerServer.handle(logex);
			}
			if( proxyPL != null){
				proxyPL.endProcess(session);
			}
		}
	}	

	/**
	 * Truncates to strLen first, then trims, then right-pads with spaces, so leading blanks can
	 * move text left, e.g. ("  AB", 3) gives "  A", then "A", then "A  ". Null becomes an
	 * all-blank field.
	 */
	private String formatString(String str, int strLen){
		String hlp = str;
		if (hlp == null)
			hlp = "";

		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		hlp = ABSUtil.rightPad(hlp.trim(), strLen, ' ');
		return hlp;
	}	  

	/**
	 * Negative numbers give an all-blank field. When the digits exceed strLen, truncLeft keeps the
	 * rightmost ones, e.g. 1234567890 in 9 gives "234567890"; otherwise the leftmost are kept. The
	 * result is left-padded with zeros or spaces.
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft){
		String hlp = String.valueOf(nr);
		if (nr < 0)
			hlp = "";

		hlp = hlp.trim();
		if (hlp.length() > strLen) {
			if (truncLeft)
				hlp = hlp.substring(hlp.length() - (strLen),hlp.length());
			else
				hlp = hlp.substring(0, strLen);
		}

		if (leadZero) {
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		} else {
			hlp = ABSUtil.LeftPad(hlp, strLen,' ');
		}
		return hlp;
	}	

	/**
	 * Produces a 57-character record followed by two CRLFs, so every data line takes two physical
	 * lines. Quantities are cast to long, so a delivered 2.7 prints as 2, and negative values
	 * print blank.
	 */
	private String getLine(String prodCode, String prodDesc, String sizeCode, int inventoryQty, double delQty, int invLineNr){
		String returnValue = "";
		String lineHelper = "";
		/*
		0		FORMAT ' '		' ' (1) FIX
		1		PRODUCT CODE	 8 (8)
		9		FORMAT ' '		' ' (1) FIX
		10		PRODUCT DESCR	24 (33)
		34		FORMAT ' '		' ' (1) FIX
		35		SIZE    CODE	6 (40)
		41		FORMAT  ' '		' ' (1) FIX
		42		INVENTORY       5 (46)
		47		FORMAT  ' '		' ' (1) FIX		
        48		DELIVERED       5 (52)
		53		FORMAT  ' '		' ' (1) FIX		
        54		INVOICE LINE    3 (56)		
		*/
		
		returnValue+=formatString("", 1); //FORMAT ' '		' ' (1) FIX
		lineHelper = formatString(prodCode, 8);
		returnValue+=lineHelper;
		
		returnValue+=formatString("", 1); //FORMAT ' '		' ' (1) FIX
		lineHelper =  formatString(prodDesc, 24);
		returnValue+=lineHelper;
		
		returnValue+=formatString("", 1); //FORMAT ' '		' ' (1) FIX
		lineHelper =  formatString(sizeCode, 6);
		returnValue+=lineHelper;
		
		returnValue+=formatString("", 1); //FORMAT ' '		' ' (1) FIX
		lineHelper =  formatNumber((long)inventoryQty, 5, false, false);
		returnValue+=lineHelper;
		
		returnValue+=formatString("", 1); //FORMAT ' '		' ' (1) FIX
		lineHelper =  formatNumber((long)delQty, 5, false, false);
		returnValue+=lineHelper;
		
		returnValue+=formatString("", 1); //FORMAT ' '		' ' (1) FIX
		lineHelper =  formatNumber((long)invLineNr, 3, false, false);
		returnValue+=lineHelper;
		
		returnValue+=CRLF;
		returnValue+=CRLF;
		return returnValue;
	}

	/**
	 * Reads the route, plant, depot and customer objects filled by loadInfo in printSoilTicket.
	 * The layout emits 13 line breaks in total, matching HEADERLINES.
	 */
	private String getReportHeader(SoilTicket st, int copyNr, String routeListInstructions, String customerDeliverySchemeCode){
		/*
		2 x CR/LF
		FORMAT BLANK           1
		ROUTE CODE             4
		FORMAT BLANK           1
		DAY CODE               3  (with a blank on each side)
		FORMAT BLANK           1
		CUSTOMER STOP          4
		FORMAT BLANK           1
		COPY NUMBER            9
		FORMAT BLANK           1
		PLANT CODE             2
		FORMAT BLANK           1
		DEPOT CODE             4
		FORMAT BLANK           1
		DEL. SCHEME            3
		FORMAT BLANK           1
		INVOICE NUMBER         9
		FORMAT BLANK           1
		INVOICE DATE           9
		FORMAT BLANK           1
		CUSTOMER SHIPTO NUMBER 10
		3 x CR/LF
		FORMAT BLANK           1
		CUSTOMER NAME         35
		CR/LF
		FORMAT BLANK           1
		AREA -STREET LINE     30
		CR/LF
		FORMAT BLANK           1
		AREA -DETAILED        30
		BLANK                 18
		SOIL TICKET NUMBER     9
		CR/LF
		FORMAT BLANK           1
		CITY                  18
		BLANK                  1
		STATE                  3
		BLANK                  1
		ZIP                    7
		2 x CR/LF
		ROUTE INSTRUCTIONS    65
		3 x CR/LF
		*/
		String hlp = "";
		String returnValue = "";
		
		
		
		returnValue+=CRLF;
		returnValue+=CRLF;
		returnValue+=formatString("", 1); //FORMAT BLANK 		
		if( st.getRouteControl() != null){
			returnValue+=formatNumber(st.getRouteControl().getRoute().getRouteNumber(), 4, false, false);  //ROUTE CODE (4)
		}else{
			returnValue+=formatString("", 4); //ROUTE CODE (4)
		}
		
		returnValue+=formatString("", 1); //FORMAT BLANK  (1)
		
		//DAY CODE (3)
		returnValue+= SP + formatString(getDayCode(ABSUtil.getABSDayOfWeek(st.getInvoiceDate())), 3) + SP;
		
		returnValue+=formatString("", 1); //FORMAT BLANK  (1)
		returnValue+=formatNumber(st.getRouteStopNumber(), 4, false, false);  //CUSTOMER STOP
		returnValue+=formatString("", 1); //FORMAT BLANK  (1)		
		returnValue+=formatNumber(copyNr, 9, false, false);  //COPY NUMBER
		returnValue+=formatString("", 1); //FORMAT BLANK  (1)
		if( st.getProcessBusinessUnit() != null){		
			returnValue+=formatString(st.getProcessBusinessUnit().getPlant().getCode(), 2);  //PLANT CODE
		}else{
			returnValue+=formatString("", 2); //PLANT CODE
		}
		
		returnValue+=formatString("", 1); //FORMAT BLANK  (1)
		if( st.getRouteControl() != null && st.getRouteControl().getRoute().getDepot() != null){
			returnValue+=formatString(st.getRouteControl().getRoute().getDepot().getCode(), 4);  //DEPOT CODE
		}else{
			returnValue+=formatString("", 4);  //DEPOT CODE
		}
		returnValue+=formatString("", 1); //FORMAT BLANK  (1)
		
		returnValue+=formatString(customerDeliverySchemeCode, 3);  //DEL. SCHEME
		returnValue+=formatString("", 1);  //FORMAT BLANK  (1)		
		// Invoice number, ticket number and customer number truncate from the left, so only their
		// last 9, 9 or 10 digits appear when longer.
		returnValue+=formatNumber(st.getInvoiceNumber(), 9, false, true);  //INVOICE NUMBER
		returnValue+=formatString("", 1);  //FORMAT BLANK  (1)
		
		// "MM/dd/yy" yields 8 characters, so the 9-wide field ends in one space.
		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yy");
		returnValue+=formatString(fmt.format(st.getInvoiceDate()), 9);  //INVOICE DATE
		returnValue+=formatString("", 1); //FORMAT BLANK  (1)
		if( st.getCustomer() != null){
			returnValue+=formatNumber(st.getCustomer().getNumber(), 10, false, true);  //CUSTOMER SHIPTO NUMBER
		}else{
			returnValue+=formatString("", 10);
		}
		returnValue+=CRLF;
		returnValue+=CRLF;
		returnValue+=CRLF;
		
		returnValue+=formatString("", 1);  //FORMAT BLANK  (1)
		if( st.getCustomer() != null){
			returnValue+=formatString(st.getCustomer().getName(), 35);  //CUSTOMER NAME
		}else{
			returnValue+=formatString("", 35);  //CUSTOMER NAME
		}
		
		returnValue+=CRLF;
		returnValue+=formatString("", 1);  //FORMAT BLANK  (1)
		if( st.getCustomer() != null){		
			returnValue+=formatString(st.getCustomer().getVisitAddress().getStreet(), 30);  //STREET 30
		}else{
			returnValue+=formatString("", 30);  //STREET 30
		}
				
		returnValue+=CRLF;
		returnValue+=formatString("", 1);  //FORMAT BLANK  (1)
		
		if( st.getCustomer() != null){		
			returnValue+=formatString(st.getCustomer().getVisitAddress().getStreet2(), 30);  //STREET2 30
		}else{
			returnValue+=formatString("", 30);  
		}
		// The 18-space gap places the soil ticket number after column 1 + 30 + 18 = 49 of this
		// line.
		returnValue+=formatString("", 18);  
		returnValue+=formatNumber(st.getSoilTicketNumber(), 9, false, true);  //SOIL TICKET NUMBER
		returnValue+=CRLF;
		returnValue+=formatString("", 1);  //FORMAT BLANK  (1)		
		
		// Without a customer this line holds only the leading blank.
		hlp = ""; 
		if( st.getCustomer() != null){
			hlp = formatString(st.getCustomer().getVisitAddress().getCity(), 18);
			hlp +=SP;
			hlp +=formatString(st.getCustomer().getVisitAddress().getState(), 3);
			hlp +=SP;
			hlp +=formatString(st.getCustomer().getVisitAddress().getZipCode(), 7);		
		}
		returnValue+=hlp;
		returnValue+=CRLF;
		returnValue+=CRLF;
		// Unlike the other header lines, the instructions get no leading blank and are cut at 65
		// characters.
		returnValue+=formatString(routeListInstructions, 65); 
		returnValue+=CRLF;
		returnValue+=CRLF;
		returnValue+=CRLF;		
		return returnValue;
	}	
	
	/**
	 * Scans for the first Day whose number matches and returns its code description in the
	 * session's current language, while product descriptions use the language passed to
	 * printSoilTicket. Returns "" when no days are loaded, none match, or the match has no code.
	 */
	private String getDayCode(int dayNr){
		if( allDays == null || allDays.size() == 0){
			return "";
		}else{
			Iterator it = allDays.iterator();
			boolean found = false;
			String str = "";
			while (it.hasNext() && !found) {
				Day d = (Day) it.next();
				if( d.getDayNumber() == dayNr){
					if( d.getCode(session.getCurrentLanguage()) != null){
						str = d.getCode(session.getCurrentLanguage()).getDescription();
					}
					found = true;
				}
			}
			return str;
		}
	}
	
	/**
	 * Returns linesNo CRLF pairs; zero or a negative count gives "".
	 */
	public String getEmptyLines(int linesNo) throws Exception {
		StringBuilder returnValue = new StringBuilder("");
		for( int i = 0; i< linesNo; i++){
			returnValue.append(CRLF);
		}
		return returnValue.toString();
	}	

	/**
	 * Orders tickets by ascending ticket number using comparisons instead of subtraction, so large
	 * numbers cannot overflow into a wrong sign.
	 */
	private static class ComparatorSoilTickets implements Comparator {
		public ComparatorSoilTickets() {
		}

		public int compare(Object obj1, Object obj2) {
			SoilTicket st1 = (SoilTicket) obj1;
			SoilTicket st2 = (SoilTicket) obj2;

			if( st1.getSoilTicketNumber() == st2.getSoilTicketNumber()){
				return 0;
			}else{
				if( st1.getSoilTicketNumber() < st2.getSoilTicketNumber()) {
					return -1;
				}else{
					return 1;
				}
			}
		}
	}
	
	/**
	 * Orders ticket lines by ascending invoice line number, the order in which they are printed.
	 */
	private static class ComparatorSoilTicketsLines implements Comparator {
		public ComparatorSoilTicketsLines() {
		}

		public int compare(Object obj1, Object obj2) {
			SoilTicketLine st1 = (SoilTicketLine) obj1;
			SoilTicketLine st2 = (SoilTicketLine) obj2;

			if( st1.getInvoiceLineNumber() == st2.getInvoiceLineNumber()){
				return 0;
			}else{
				if( st1.getInvoiceLineNumber() < st2.getInvoiceLineNumber()) {
					return -1;
				}else{
					return 1;
				}
			}
		}
	}
	
	/**
	 * Picks the code of the scheme with the lowest frequency; ties keep the first one seen, e.g.
	 * frequencies 3, 1, 1 select the second scheme. Returns "" for a null customer, a null or
	 * empty list, or when every frequency is 999999 or more.
	 */
	private String getCustomerDeliveryScheme(Customer c){
		String minDelSchemeCode = "";				
		if( c == null){
			return minDelSchemeCode;
		}
		ArrayList delSchemes = c.getAllDeliverySchemes();	
		if( delSchemes != null){
			int minFreq = 999999;
			Iterator it = delSchemes.iterator();
			while (it.hasNext()) {
				CustomerDeliverySchemePerWeek cds = (CustomerDeliverySchemePerWeek) it.next();
				if( cds.getFrequency() < minFreq){
					minDelSchemeCode = cds.getCode();
					minFreq = cds.getFrequency();
				}
			}
			return minDelSchemeCode;
		}else{
			return minDelSchemeCode;
		}		
	}	

}
