/*
 * Writes customer account statements as fixed-width plain text into one print-job file and sends
 * that file to ABSUtil.printAsciiFile. printStatements wraps printStatementsOnTrans, which loads
 * each statement header by number, sorts the statements, and for each one loads and sorts its
 * lines before printStatement lays them out as pages. A page is a header, up to twenty detail rows
 * and a footer, and every row repeats the same data in side-by-side column groups. The
 * per-statement fields must be filled by initStatementData before the header and footer read them.
 * Invoice IDs collected along the way are printed afterwards by a separate
 * PrintInvoiceToTextFileLeef bean.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDChain;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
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
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring prototype scope gives each lookup a new instance. The instance holds per-run state (open
 * streams, file name, collected invoice IDs), so a shared singleton would mix runs.
 */
@Service
@Scope (value="prototype")
public class PrintStatementToTextFileLeef implements MethodObject
{		    
    public static final int 		STATEMENTLINESPERPAGE = 20;
   
    public static final int    LINES_HEADER = 19;
    // Number of detail rows on one page. printStatement starts a new page when this many rows have
    // been written, and printExtraEmptyLines pads a short last page up to it.
    public static final int 	 LINES_DETAILS = 20;
    public static final int 	 LINES_FOOTER = 3;
    		
    // Every printed line ends with CRLF, whatever platform the server runs on.
    public static final String    CRLF = "\r\n";
    public static final String    CR = "\r";
    public static final String    LF = "\n";

    // Wraps the caller's callback for progress and cancellation. It is null when printStatements
    // gets no callback, so every use below is guarded.
    private ProxyCallbackProgressListenerWithLogger        proxyPL;
  
    private File 				                directory = null;
    // Temporary report name built from the workstation code. After writing, its extension is
    // changed to .TXT and the file is renamed to that name.
    private String 							printFileName;
    // Encoding for the output writer, chosen from the plant's EXPORTCHARSET setting in the
    // constructor.
    private Charset					 		asciiCharset;
    protected String 						charsetName = "";
    // Opened in printStatementsOnTrans and closed there after the last statement; printStatements
    // closes them again in its finally block so they are released when an exception cuts the run
    // short.
    private FileOutputStream 				fos;
    private OutputStreamWriter 				osw;

    
    // Captured once when the instance is built; plant, workstation and language all come from this
    // session.
    private Session                            session = AppServer.getCurrentSession();
    
    // Data-access objects used to load headers, lines, plants, addresses, customers, chains,
    // routes, transaction types, billing info and payment terms.
    private IPDInvoiceHeader                   pdInvoiceHeader;
    private IPDStatementLine                   pdStatementLine;
    private IPDPlant                           pdPlant;
    private IPDAddress                         pdAddress;
    private IPDBusinessUnit                    pdBussinesUnit;
    private IPDCustomer                        pdCustomer;
    private IPDChain                           pdChain;
    private IPDRoute                           pdRoute;
    private IPDARTransactionType               pdARTransactionType;
    private IPDCustomerBillingInfo             pdCustomerBillingInfo;
    private IPDPaymentTerms                    pdPaymentTerms;
   

    // Default-locale number format for amounts. initStatementData sets its minimum and maximum
    // fraction digits to the statement currency's invoice decimals before any amount of that
    // statement is formatted.
    private NumberFormat                       numberFormatAmount;  
     
    // Per-statement state filled by initStatementData and read by printStatementHeader. They are
    // overwritten for each statement, so the header must be built right after initStatementData
    // for the same statement.
    private BusinessUnit                       statementBU;
    private Plant                              statementPlant;
    private Address                            statementPlantAddress;
    
    private Address                            billtoAddress;
    private Customer                           billtoCust;
       
    private Date                               statementDate;
    private String                             statementDateStr;
    
    private Chain                              billtoChain;
     
    private Route                              statementRoute;

    // Gives eight-character dates, which match the eight-wide date columns in the header and line
    // layouts.
    SimpleDateFormat               dateFormat = null;
    
    // Invoice IDs gathered from all statements whose invoices are to be attached. Each ID is added
    // at most once, and the list is handed to the invoice printer after the statement file is
    // done.
    ArrayList<Long>                 invoiceIDList = new ArrayList<Long>();
    ArrayList                       invoiceIDListPerStatement = new ArrayList();
    
    // Stays null when the PRINTBATCHPATH setting cannot be read; the value is passed to
    // ABSUtil.printAsciiFile as is.
    private String printBatchPath = null;
    
    private boolean hasPeriodStatement;

    // Reads plant settings through the session's current business unit. A failed setting read is
    // logged and replaced by a default: charset code 0 or a null batch path.
    public PrintStatementToTextFileLeef()
    {
        printFileName = "STATEMENT";
        printFileName = ABSUtil.getReportFileNameTemp("STATEMENT",
			                     						                session.getWorkstation().getCode());	       
        int chset = 0;
        try
        {
        	chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        }
        catch (Exception ex) 
	      {
	        	ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
	        	chset = 0;
	      }
        // The numeric setting is mapped to a charset name; Charset.forName throws if that name is
        // unknown to the JVM.
        charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        asciiCharset = Charset.forName(charsetName);       
        
        dateFormat = new SimpleDateFormat("MM/dd/yy");
        
        numberFormatAmount = NumberFormat.getInstance();
        try
        {
        	printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
        }
        catch (Exception ex) 
	      {
	        	ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
	        	printBatchPath = null;
	      }
    }
      
    // Looks up whether the current plant has the PERIODSTATEMENT module. A lookup failure sets the
    // flag to false instead of throwing.
    private boolean hasPeriodStatement() {
    	if (!hasPeriodStatement)
    		try {
    			hasPeriodStatement = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PERIODSTATEMENT");
    		}
    		catch (Exception ex) {
    			hasPeriodStatement = false;
    		}
    	hasPeriodStatement = true;
    	return hasPeriodStatement;
    }
    
    // Entry point. A user cancellation (ProcessCancelledException) ends the run quietly; any other
    // exception goes to ExceptionHandlerServer.handle. The finally block closes the streams and
    // ends the progress process in every case.
    public void printStatements(CallbackObject pl, ArrayList statementNumberList, int sortingType, boolean attachInvoices, Date printInvoiceDate, String dialogCode) 
    	throws ServerArchipelException
    {
      try
      {
        // The listener is created and started before any work, so a cancellation raised inside
        // printStatementsOnTrans reaches the catch below.
        if (pl != null)
      	    proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintInvoiceReport", session, true);
        else
            proxyPL = null;
        
        if (proxyPL != null)
      	   proxyPL.startProcess();
                
        invoiceIDList = new ArrayList<Long>();
        
        printStatementsOnTrans(proxyPL, statementNumberList, sortingType, attachInvoices, printInvoiceDate);
        
      }
      catch (ProcessCancelledException e)
      {
         // cancelled by the user, nothing more to do
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex);
      }
      finally
      {
    	  	// Closing errors are ignored here so that endProcess below still runs.
    	  	try {
    		        if (osw != null) osw.close();
                if (fos != null) fos.close();    	  	
    	  	}
    	  	catch (Exception ex) {
    	  		
    	  	}

    	  	if (proxyPL != null) 
        		proxyPL.endProcess(session);
      }
    }
    
    // Does the whole job in order: open the temp file, load and sort the statements, write each
    // statement, close and rename the file, send it to print, then print any collected invoices.
    // The file must be closed before renaming and printing so the buffered text is on disk.
    public void printStatementsOnTrans(ProxyCallbackProgressListenerWithLogger proxyPL, ArrayList statementNumberList, int sortingType, boolean attachInvoices, Date printInvoiceDate) 
    	throws Exception
    {
         ArrayList                         statementsList;
         
         invoiceIDList = new ArrayList<Long>();
         
         // Output goes to the plant's print-jobs folder. createNewFile makes the file if it is
         // absent, and file.exists() is then true, so the stream opens in append mode.
         directory = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
         File file = new File(directory, printFileName);
         file.createNewFile();
         fos = new FileOutputStream(file.getAbsolutePath(),file.exists());
         osw = new OutputStreamWriter(fos, asciiCharset);
         
         statementsList = new ArrayList();
         // Each entry is a Long statement number. Numbers that return no header are skipped, so
         // statementsList can be shorter than the input.
         for (int k = 0, listSize = statementNumberList.size(); k < listSize; k++) 
         {
         	long                 statementNumber; 
          statementNumber = ((Long) statementNumberList.get(k)).longValue();
    	    InvoiceHeader          st;
    	    st = pdInvoiceHeader.getDocumentHeaderByNumber(statementNumber, 2);
    	    
 		  	  pdInvoiceHeader.loadInfo(st);
    	    
    	    if (st != null)
    	    {
    	    	  pdInvoiceHeader.loadInfo(st);
      	    pdInvoiceHeader.getInvoiceExtraInfo(st);
      	    
      	    // The debtor is loaded together with its chain and billing info because the comparator
      	    // and the cut-off date logic below read them. Missing billing info is stored as null
      	    // instead of failing the statement.
      	    if (st.getDebtor() != null)
      	    {
    	          pdCustomer.loadInfo(st.getDebtor());
    	          if (st.getDebtor().getChain() != null)
    	                 pdChain.load(st.getDebtor().getChain());
    	          
    	          CustomerBillingInfo   cbi = new CustomerBillingInfo();
    	          cbi.setID(st.getDebtor().getID());
    	          try
    	          {
    	             pdCustomerBillingInfo.load(cbi);
    	             st.getDebtor().setCustomerBillingInfo(cbi);
    	          }
    	          catch (NoDataFoundException e)
    	          {
    	        	  st.getDebtor().setCustomerBillingInfo(null);
    	          }
      	    }
    		  
   		  	  statementsList.add(st);
    	    }
         }
         	    
	       // With attached invoices the bar has two units, statements then invoices, and each
	       // statement advances a subunit. Without them, each statement is one unit.
	       if (proxyPL != null)
	       {
	        	if (attachInvoices)
	        	{
	        		proxyPL.setNoOfUnitsBar(2);
	        	    proxyPL.setNoOfSubunitsBar(statementsList.size());
	        	}
	        	else
      	      proxyPL.setNoOfUnitsBar(statementsList.size());
	       }
    			
 		     // Sorted by chain code first, then by the caller's sortingType; see
 		     // MyStatementComparator.
 		     if (statementsList != null)
      	    java.util.Collections.sort(statementsList, new MyStatementComparator(sortingType));
         
 		     Iterator    stIterator = statementsList.iterator();
 		     
         ArrayList         statementLines;
         int               cou = 0;
         
    	   while (stIterator.hasNext()) 
    	   {
  		      InvoiceHeader			st = (InvoiceHeader) stIterator.next();
 		  	    cou ++;
 		  	    
 		  	    // Lines are fetched per statement by its header ID, then ordered by transaction
 		  	    // date and reference. A null result becomes an empty list, so the statement still
 		  	    // prints with no rows.
 		  	    statementLines = new ArrayList();
 		  	    
 		        SelectionCriteria 		sc;
  		      sc = new SelectionCriteria();
  		      sc.addCondition("statementHeader", 1, Long.valueOf(st.getID()), 9);
    	      statementLines = pdStatementLine.getCollection(sc);
    	      
    	      if (statementLines != null)
    	    	  java.util.Collections.sort(statementLines, new MyStatementLineComparator());
    	      else
    	    	  statementLines = new ArrayList();
    	      
    	      if (proxyPL != null)
      	   	    proxyPL.setMessage("Printing statement " + st.getInvoiceNumber());

    	      // The module check picks the date that bounds the invoices to attach: the customer's
    	      // statement cut-off date from billing info, or the printInvoiceDate passed by the
    	      // caller.
    	      ArrayList statementCutOddDateList = new ArrayList();
    	      if (hasPeriodStatement()) {
    	    	  statementCutOddDateList.add(st.getDebtor().getCustomerBillingInfo().getStatementCutOffDate());
    	      }
    	      else {
    	    	  statementCutOddDateList.add(printInvoiceDate);	
    	      }
    	      
    	      String			sbuff;
    	      // The whole statement, all pages, is built as one string and written in a single
    	      // call.
    	      sbuff = printStatement(st, statementLines, attachInvoices, statementCutOddDateList);
  		      osw.write(sbuff);

  		      invoiceIDListPerStatement.clear();
 		  	    statementLines.clear();
             
 		  	    // Processed statements are removed from the list as the loop goes, so their data
 		  	    // can be released while later statements print.
 		  	    stIterator.remove();
    	      
    	      if (proxyPL != null)
    	      {
    	    	 if (attachInvoices)
    	    	    proxyPL.incrementSubUnitsBar();
    	    	 else
      	         proxyPL.incrementBar();
    	      }
    	   }
    	   
    	   // Closed here, before the rename and the print call; the later close in printStatements
    	   // then finds the streams already closed.
    	   if (osw != null) osw.close();
         if (fos != null) fos.close();
         
         // The temp extension is switched to .TXT, and the renamed file is what
         // ABSUtil.printAsciiFile receives.
         printFileName = printFileName.replaceAll(".~~~", ".TXT");
         
         File fdest = new File(directory, printFileName);
         file.renameTo(fdest);
         
         ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(),printBatchPath,session.getWorkstation().getCode(),"STATEMENT", 
	        		 				              printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
    	   
    	   // With attached invoices this finishes the statements unit of the two-unit bar.
    	   if (proxyPL != null && attachInvoices) 
	     	 	proxyPL.incrementBar();
    	   
    	   // Invoices are printed only after the statement file has been sent, through a fresh
    	   // prototype bean that shares the progress listener. An error there is handled and
    	   // logged without undoing the statement print.
    	   if (invoiceIDList != null && invoiceIDList.size() > 0) {
    		   if (proxyPL != null) {
    			   proxyPL.setMessage("\r\n");
    			   proxyPL.setMessage("Printing invoices");
    		   }
    		   try {
    				   PrintInvoiceToTextFileLeef                                printInvoiceToTextFileLeef;
         		  		 printInvoiceToTextFileLeef = Main.getBean(PrintInvoiceToTextFileLeef.class);
         		  		 printInvoiceToTextFileLeef.initialize(true, proxyPL);
         		  		 printInvoiceToTextFileLeef.printInvoicesOnTrans(proxyPL, invoiceIDList, false, false);
    		   }
    		   catch (Exception ex) {
    			   ExceptionHandlerServer.handle(ex);
    		   }
    	   }
    	   else if (proxyPL != null && attachInvoices)
    		     proxyPL.incrementBar();
    }
    	
    
    // Builds one statement as text. The header is built once and repeated on every page. When a
    // page already holds LINES_DETAILS rows, a continuation footer and the header again come
    // before the next row. For 45 lines: rows 1 to 20, footer(false), header, rows 21 to 40,
    // footer(false), header, rows 41 to 45, 15 blank lines, footer(true). For 40 lines the second
    // page ends full, so no padding is added before the final footer.
    private String printStatement(InvoiceHeader st, ArrayList stLines, boolean attachInvoices, ArrayList printStatementCutOffDateList) 
    	  throws ServerArchipelException
    {
       // Must run first; it sets the plant, customer, route and number-format state that the
       // header and footer read.
       initStatementData(st);
       	
       String             reportHeader;
       reportHeader = printStatementHeader(st);
    	 StringBuilder 		  sbuf;
       sbuf = new StringBuilder(reportHeader);
      
       Iterator			      it1;	    	  
       StatementLine			stLine;	    
       int				        numberOfLines, totalLinesPrintedPerPage;
       boolean            isAttach = false;
        
       numberOfLines = stLines.size();
    	 totalLinesPrintedPerPage = 0;
   	   
   	   // Invoices are attached only when the customer's billing info asks for copies and the
   	   // caller passed attachInvoices; missing billing info means no attachment.
   	   if (st.getDebtor() != null && st.getDebtor().getCustomerBillingInfo() != null) 
    	{
    		 isAttach = st.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies();
    	}
    	if (!attachInvoices)
    		 isAttach = false;
    	
    	if (isAttach) 
    	{
    		// The lookup takes a list of statement numbers and the cut-off date list; here each
    		// list holds one element.
    		ArrayList              stmts = new ArrayList();
    		stmts.add(Long.valueOf(st.getInvoiceNumber()));
    		ArrayList             invoices = pdStatementLine.getInvoicesToPrintForStatement(stmts, printStatementCutOffDateList);
    		if (invoices != null && invoices.size() > 0) 
    		{
        	// adding invoices for current statement to invoice list to be printed at the end of programs
        	// when all statements were printed.
    			Iterator			iti = invoices.iterator();
    			Long					l = null;
    	    	// contains() keeps an invoice from being printed twice when it appears on more
    	    	// than one statement.
    	    	while (iti.hasNext())
    	    	{
    	    		l = (Long) iti.next();
    	    		if (!invoiceIDList.contains(l)) invoiceIDList.add(l);
    	    	}
    		}
    	}

 	    it1 = stLines.iterator();	    	  
    	while	(it1.hasNext())
    	{
    		stLine = (StatementLine) it1.next();
    		
     	  if (totalLinesPrintedPerPage == LINES_DETAILS)
    	  {	
    	  	sbuf.append(printStatementFooter(st, false));
    	  	totalLinesPrintedPerPage = 0;
    	    sbuf.append(reportHeader);
    	  }
    	  sbuf.append(printStatementLine(stLine, isAttach));
    	  totalLinesPrintedPerPage++;
    	}
    	// A statement with no lines still gets one page: header, LINES_DETAILS blank lines and the
    	// final footer. Otherwise the last, possibly partial, page is padded and closed.
    	if (totalLinesPrintedPerPage > 0 || numberOfLines == 0)
    	{
    		sbuf.append(printExtraEmptyLines(totalLinesPrintedPerPage));
    		sbuf.append(printStatementFooter(st, true));
    	}
    	return sbuf.toString();
    }
    
    // Returns one CRLF for each unused detail row. For 5 rows printed it adds rows 6 to 20, which
    // is 15 blank lines; for 20 it adds none; for 0 it adds 20.
    private String printExtraEmptyLines(int totalLinesPrintedPerPage) 
    {
    	StringBuilder		sb = new StringBuilder("");
    	int               k = totalLinesPrintedPerPage + 1;
    	while (k <= LINES_DETAILS)
    	{
    		ABSUtil.concatenateStringsToStringBuilder(sb, new String[] {CRLF});
    		k++;
    	}
    	return sb.toString();
    }
    
    // Lays out one detail row as three column groups that repeat date, reference and amount. The
    // first two groups also repeat the transaction description. Widths are 52, 52 and 27
    // characters, 131 in all before CRLF.
    private String printStatementLine(StatementLine  sl, boolean isAttach) 
    	throws ServerArchipelException
    {
    	String					sbuf = "";
      pdStatementLine.load(sl);
   	
    	String								hlpStr; 
    	String                transTypeDesc; 
    	double                amtp;
    	
    	transTypeDesc = "";
 	    // The description is taken in the session language and stays empty when there is no
 	    // transaction type or no description in that language.
 	    ARTransactionType	trans = sl.getTransaction();
	    if (trans != null)
	    {
	    	 pdARTransactionType.loadInfo(trans);
	    	 if (trans.getDescription(session.getCurrentLanguage()) != null)
	    		 transTypeDesc = trans.getDescription(session.getCurrentLanguage()).getDescription();
	    }
    	  			    		
    	hlpStr = "";
    	// hlpStr holds the formatted transaction date and is reused for all three groups; it is
    	// blank when the line has no date.
    	if (sl.getTransactionDate() != null)
      	hlpStr = dateFormat.format(sl.getTransactionDate());
    	sbuf += formatString(hlpStr, 8);
    	sbuf += formatString("", 1);
    	sbuf += formatString(sl.getTransactionReference(), 8);
    	sbuf += formatString("", 2);
    	sbuf += formatString(transTypeDesc, 18);
    	sbuf += formatString("", 3);
    	
    	// Debits keep their sign and every other code is negated; a credit stored as 12.50 prints
    	// as -12.50.
    	amtp = (sl.getDebitCredit().equals("D") ? sl.getAmount() : -1.0 * sl.getAmount());
    	sbuf += formatAmount(amtp,9,false);
   
    	sbuf += formatString("",3);
    	  	
    	sbuf += formatString(hlpStr, 8);
    	sbuf += formatString("", 1);
    	sbuf += formatString(sl.getTransactionReference(), 8);
    	sbuf += formatString("", 2);
    	sbuf += formatString(transTypeDesc, 18);
    	sbuf += formatString("", 3);
    	  	
    	sbuf += formatAmount(amtp,9,false);
    	sbuf += formatString("", 3);
    	
    	sbuf += formatString(hlpStr, 8);
    	sbuf += formatString("", 1);
    	sbuf += formatString(sl.getTransactionReference(), 8);
    	
    	sbuf += formatString("", 1);
    	sbuf += formatAmount(amtp,9,false);
    	
    	sbuf += CRLF;
    		  	
    	return sbuf;
    }
    
    // Builds the page header as 20 CRLF-terminated lines: four blank, plant street, plant city
    // line, phone, three comment lines, two blank, account line, blank, name line, two street
    // lines, customer city line, chain code and one blank.
    private String printStatementHeader(InvoiceHeader st) 
    {
    	String				sbuf = "";
     	String					hlpStr, message, cityStateZip, cityStateZip25;
    	StringBuilder     msgLine1, msgLine2, msgLine3;
    	char					cl, cr;
    	
    	message              = st.getInvoiceComments();
    	msgLine1 = new StringBuilder("");
    	msgLine2 = new StringBuilder("");
    	msgLine3 = new StringBuilder("");
    	
    	// Line breaks are removed first so the comment can be cut into 50-character pieces by
    	// position alone.
    	if (message == null) message = "";
    	message = message.replaceAll("\n", "");
    	message = message.replaceAll("\r", "");
    	message = message.replaceAll("\r\n", "");

    	cl = '\n';
    	cr = '\r';
    	// Characters 0 to 49 go to the first line, 50 to 99 to the second, and the rest to the
    	// third. A 180-character comment puts 80 characters in the third piece, and formatString
    	// later cuts that to 50.
    	for (int i = 0; i < message.length(); i++)
    		if (!(message.charAt(i) == cl || message.charAt(i) == cr))
    		{
    			if (i < 50) msgLine1.append(String.valueOf(message.charAt(i)));
    			if (i >= 50 && i < 100) msgLine2.append(String.valueOf(message.charAt(i)));
    			if (i >= 100) msgLine3.append(String.valueOf(message.charAt(i)));
    		}
    		  	
//    Lines 1-4 Blank
    	sbuf += CRLF;
    	sbuf += CRLF;
    	sbuf += CRLF;
    	sbuf += CRLF;
    	
//    	From:
    	sbuf += formatString("", 1);
    	
    	sbuf += formatString(statementPlantAddress.getStreet(), 30);
      sbuf += formatString("", 22);
      sbuf += formatString(statementPlantAddress.getStreet(), 30);
    	sbuf += formatString("", 23);
    	sbuf += formatString(statementPlantAddress.getStreet(), 30);
    	sbuf += CRLF;
    	
    	sbuf += formatString("", 1);
    	// City 20, space, state 3, space, zip 5 makes a 30-wide field. The 25-wide variant
    	// shortens the city to 15 for the narrower third column.
    	cityStateZip = formatString(statementPlantAddress.getCity(), 20) + 
    			           formatString("", 1) + formatString(statementPlantAddress.getState(), 3) + 
    	               formatString("", 1) + formatString(statementPlantAddress.getZipCode(), 5);
    	cityStateZip25 = formatString(statementPlantAddress.getCity(), 15) + 
                formatString("", 1) + formatString(statementPlantAddress.getState(), 3) + 
    			      formatString("", 1) + formatString(statementPlantAddress.getZipCode(), 5); 
    			           
    	sbuf += formatString(cityStateZip, 30);
    	sbuf += formatString("", 22);
    	sbuf += formatString(cityStateZip, 30);
    	sbuf += formatString("", 7);
    	sbuf += formatString(st.getPurchaseOrder(), 12);
    	sbuf += formatString("", 4);
      sbuf += formatString(cityStateZip25, 25);
    	sbuf += CRLF;
    	
    	sbuf += formatString("", 9);
    	// Falls back to blanks when the statement has no plant; the address needs no such check
    	// because initStatementData replaces a missing one with an empty Address.
    	hlpStr = (statementPlant == null ? "" : statementPlant.getPhoneNo());
    	sbuf += formatString(hlpStr, 15);
    	sbuf += formatString("", 37);
    	sbuf += formatString(hlpStr, 15);
    	sbuf += CRLF;
    	
    	sbuf += formatString(msgLine1.toString(), 50);
    	sbuf += formatString("", 2);
    	sbuf += formatString(msgLine1.toString(), 50);
    	sbuf += CRLF;
    	sbuf += formatString(msgLine2.toString(), 50);
    	sbuf += formatString("", 2);
    	sbuf += formatString(msgLine2.toString(), 50);
    	sbuf += CRLF;
    	sbuf += formatString(msgLine3.toString(), 50);
    	sbuf += formatString("", 2);
    	sbuf += formatString(msgLine3.toString(), 50);
    	sbuf += CRLF;
    	
//    	Lines 11-12 Blank
      sbuf += CRLF;
      sbuf += CRLF;
      
//    	Line 13 account, terms and date, line 14 blank
    	sbuf += formatString("", 1);
    	// Account numbers are right-aligned in seven characters; a negative number prints as
    	// blanks, and a longer one keeps its first seven digits.
    	sbuf += formatNumber(billtoCust.getNumber(), 7, false, false);
    	sbuf += formatString("", 9);
    	sbuf += formatString(st.getPaymentTermsDescription(), 18);
    	sbuf += formatString("", 7);
    	sbuf += formatString(statementDateStr, 8);
    	sbuf += formatString("", 3);
    	sbuf += formatNumber(billtoCust.getNumber(), 7, false, false);
    	sbuf += formatString("", 9);
    	sbuf += formatString(st.getPaymentTermsDescription(), 18);
    	sbuf += formatString("", 7);
    	sbuf += formatString(statementDateStr, 8);
    	sbuf += formatString("", 2);
    	sbuf += formatNumber(billtoCust.getNumber(), 7, false, false);
    	sbuf += formatString("", 8);
    	// The route number is two characters wide and right-aligned; without a route, two spaces
    	// keep the following columns in place.
    	if (statementRoute != null)
    	   sbuf += formatNumber(statementRoute.getRouteNumber(), 2, false, false);
    	else
    		 sbuf += formatString("", 2);
    	sbuf += formatString("", 3);
    	sbuf += formatString(statementDateStr, 8);
    	sbuf += CRLF;
    	
    	sbuf += CRLF;
    	
    	if (statementRoute != null)
    	  sbuf += formatNumber(statementRoute.getRouteNumber(), 2, false, false);
    	else
    		 sbuf += formatString("", 2);
    	sbuf += formatString("", 8);
    	sbuf += formatString(billtoCust.getName(), 30);
    	sbuf += formatString("", 12);
    	if (statementRoute != null)
    	  sbuf += formatNumber(statementRoute.getRouteNumber(), 2, false, false);
    	else
    		 sbuf += formatString("", 2);
    	sbuf += formatString("", 8);
    	sbuf += formatString(billtoCust.getName(), 30);
    	sbuf += formatString("", 12);
    	sbuf += formatString(billtoCust.getName(), 27);
    	sbuf += CRLF;
    	
//    	Lines 16-18
    	sbuf += formatString("", 10);
    	sbuf += formatString(billtoAddress.getStreet(), 30);
    	sbuf += formatString("", 22);
    	sbuf += formatString(billtoAddress.getStreet(), 30);
    	sbuf += formatString("", 12);
    	sbuf += formatString(billtoAddress.getStreet(), 27);
    	sbuf += CRLF;
    	sbuf += formatString("", 10);
    	sbuf += formatString(billtoAddress.getStreet2(), 30);
    	sbuf += formatString("", 22);
    	sbuf += formatString(billtoAddress.getStreet2(), 30);
    	sbuf += formatString("", 12);
    	sbuf += formatString(billtoAddress.getStreet2(), 27);
    	sbuf += CRLF;
    	sbuf += formatString("", 10);

    	cityStateZip = formatString(billtoAddress.getCity(), 20) + 
                	   formatString("", 1) + formatString(billtoAddress.getState(), 3) + 
                	   formatString("", 1) + formatString(billtoAddress.getZipCode(), 5);
    	cityStateZip25 = formatString(billtoAddress.getCity(), 15) + 
                		   formatString("", 1) + formatString(billtoAddress.getState(), 3) + 
                		   formatString("", 1) + formatString(billtoAddress.getZipCode(), 5); 

    	sbuf += formatString(cityStateZip, 30);
    	sbuf += formatString("", 22);
    	sbuf += formatString(cityStateZip, 30);
    	sbuf += formatString("", 12);
    	sbuf += formatString(cityStateZip25, 25);
    	sbuf += CRLF;
    	
//    	Line 19 Chain
    	hlpStr = (billtoChain == null ? "" : billtoChain.getCode());
    	sbuf += formatString(hlpStr, 3);
    	sbuf += formatString("", 49);
    	sbuf += formatString(hlpStr, 3);
    	sbuf += CRLF;
    	
//    	Lines 20 blank
    	sbuf += CRLF;
    		
    	return sbuf;
    }
    
    // Builds a three-line footer: a blank line, the amounts line and a PAST DUE line. On the last
    // page the amounts line shows four aging buckets from pdInvoiceHeader, fetched with bound
    // pairs 30/0, 60/30, 90/60 and 999/90, and the pre-billed total. On earlier pages those fields
    // are blank and the total reads CONT'D. The trailing pre-billed amount is printed on every
    // page.
    private String printStatementFooter(InvoiceHeader st, boolean isLastPage) 
    	throws ServerArchipelException
    {
    	String             sbuf = "";
    	String					   hlpStr;

    	sbuf += CRLF;
    	
    	sbuf += formatString("", 1);
    	// The bucket amounts stay 0 on non-last pages, which keeps the PAST DUE tests below false
    	// there.
    	double                amt00 = 0, amt30 = 0, amt60 = 0, amt90 = 0, amtTotal = 0;
    	if (isLastPage) {
    		amt00 = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(), 30, 0);
        // The true flag makes a zero amount print as blanks instead of a zero figure.
        sbuf += formatAmount(amt00,8,true);
    	} else
    		sbuf += formatString("", 8);
    	sbuf += formatString("", 1);
      if (isLastPage) {
    	  amt30 = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(), 60, 30);
        sbuf += formatAmount(amt30,9,true);
      } else
      	sbuf += formatString("", 9);
      sbuf += formatString("", 1);
    	if (isLastPage) {
    		amt60 = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(), 90, 60);
        sbuf += formatAmount(amt60,9,true);
      } else
      	sbuf += formatString("", 9);
    	sbuf += formatString("", 1);
    	if (isLastPage) {
    		amt90 = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(), 999, 90);
        sbuf += formatAmount(amt90,9,true);
    	} else
    		sbuf += formatString("", 9);
    	sbuf += formatString("", 1);
    	if (isLastPage) {
    		amtTotal = st.getPreBilledAmount(); 
        sbuf += formatAmount(amtTotal,9,true);
    	} else
    		sbuf += formatString("CONT'D", 9);
    	sbuf += formatString("", 3);
    	
    	
    	
    	if (isLastPage)
        sbuf += formatAmount(amt00,9,true);
    	else
    		sbuf += formatString("", 9);
      sbuf += formatString("", 1);
    	if (isLastPage)
    	  sbuf += formatAmount(amt30,9,true);
      else
      	sbuf += formatString("", 9);
      sbuf += formatString("", 1);
      if (isLastPage)
        sbuf += formatAmount(amt60,9,true);
      else
      	sbuf += formatString("", 9);
    	sbuf += formatString("", 1);
    	if (isLastPage)
    	  sbuf += formatAmount(amt90,9,true);
    	else
    		sbuf += formatString("", 9);
    	sbuf += formatString("", 1);
    	if (isLastPage)
          sbuf += formatAmount(amtTotal,9,true);
    	else
    	    sbuf += formatString("CONT'D", 9);
    	sbuf += formatString("", 21);
    	sbuf += formatAmount(st.getPreBilledAmount(), 9, true);
    	sbuf += CRLF;
    	
    	sbuf += formatString("", 1);

    	hlpStr = "";
    	sbuf += formatString(hlpStr, 8);
    	sbuf += formatString("", 2);
    	
    	// PAST DUE appears under each of the 30, 60 and 90 buckets that is non-zero on the last
    	// page; the first bucket and the total never get a label.
    	if (amt30 != 0 && isLastPage)
    		 hlpStr  = "PAST DUE";
    	else hlpStr = "";
    	sbuf += formatString(hlpStr, 9);
      sbuf += formatString("", 1);
      if (amt60 != 0 && isLastPage)
    	   hlpStr = "PAST DUE";
      else hlpStr = "";
    	sbuf += formatString(hlpStr, 9);
      sbuf += formatString("", 1);
      if (amt90 != 0 && isLastPage)
    	   hlpStr = "PAST DUE";
      else hlpStr = "";
      sbuf += formatString(hlpStr, 9);
      sbuf += formatString("", 1);
      sbuf += formatString("", 9);
      sbuf += formatString("", 3);
    	
    	hlpStr = "";
    	sbuf += formatString(hlpStr, 9);
      sbuf += formatString("", 1);
      if (amt30 != 0 && isLastPage)
    	   hlpStr = "PAST DUE";
      else hlpStr = "";
      sbuf += formatString(hlpStr, 9);
      sbuf += formatString("", 1);
      if (amt60 != 0 && isLastPage)
    	   hlpStr = "PAST DUE";
      else hlpStr = "";
      sbuf += formatString(hlpStr, 9);
      sbuf += formatString("", 1);
      if (amt90 != 0 && isLastPage)
        hlpStr = "PAST DUE";
      else hlpStr = "";
      sbuf += formatString(hlpStr, 9);
    	sbuf += CRLF;
    	
    	return sbuf;
    }
   
    // Loads everything the header and footer need for one statement into fields. Plant and address
    // may be absent; an empty Address then stands in so the header can read it. Billing info is
    // reloaded and the payment-terms description, in the session language, is stored on the
    // header. When billing info is missing, the customer's billing info is set to null and the
    // description is left untouched.
    private void initStatementData(InvoiceHeader st) 
    	throws ServerArchipelException
    {
    	String         hlpDesc;
    
    	statementBU = st.getInvoiceBusinessUnit();
    	if (statementBU != null)
    		pdBussinesUnit.loadInfo(statementBU);
    	
    	statementPlant = (statementBU != null ? statementBU.getPlant() : null);
    	if (statementPlant != null)
   	    	pdPlant.loadInfo(statementPlant);
 
        statementPlantAddress = (statementPlant != null ? statementPlant.getAddress() : null);
        if (statementPlantAddress != null)
            pdAddress.loadInfo(statementPlantAddress);
        else statementPlantAddress = new Address();
        
        billtoCust = st.getDebtor();
        pdCustomer.loadInfo(billtoCust);
        
        CustomerBillingInfo   cbi = new CustomerBillingInfo();
        cbi.setID(billtoCust.getID());
        try
        {
           pdCustomerBillingInfo.load(cbi);
           pdPaymentTerms.loadInfo(cbi.getPaymentTerms());

           billtoCust.setCustomerBillingInfo(cbi);
           
           hlpDesc = "";
           if (cbi.getPaymentTerms() != null && cbi.getPaymentTerms().getDescription(session.getCurrentLanguage()) != null)
        	   hlpDesc = cbi.getPaymentTerms().getDescription(session.getCurrentLanguage()).getDescription();
           st.setPaymentTermsDescription(hlpDesc);
        }
        catch (NoDataFoundException e)
        {
      	   billtoCust.setCustomerBillingInfo(null);
        }
       
        // The bill-to address is the one on the statement header, not the customer's own.
        billtoAddress = st.getAddress();
       
        billtoChain = billtoCust.getChain();
        if (billtoChain != null) 
        	  pdChain.load(billtoChain);
        
        statementDate = st.getInvoiceDate();
        statementDateStr = dateFormat.format(statementDate);
        
        statementRoute = null;
        if (st.getRouteStop() != null)
        {
        	statementRoute = st.getRouteStop().getRoute();
            if (statementRoute != null) 
           	   pdRoute.loadInfo(statementRoute);
        }
        
        // Without a route from the route stop, the first route number for this customer and
        // invoice date is looked up. A negative result or a failed lookup leaves the route null,
        // and the header prints blanks.
        if (statementRoute == null) 
        {
        	try 
        	{
        		int                   routeNr;
        		routeNr = pdInvoiceHeader.getFirstRouteNumberForDateAndCustomer (billtoCust.getID(), st.getInvoiceDate());
        		if (routeNr >= 0)
        		{
        			statementRoute = new Route();
        			statementRoute.setRouteNumber(routeNr);
        		}
        	}
           catch (Exception ex)
           { 
        	     ExceptionHandlerServer.handleWithLogOnly(ex, "");
           }
        }
        
        // Fraction digits follow the statement currency, so amounts from statements in different
        // currencies are formatted with their own decimals.
        numberFormatAmount.setMinimumFractionDigits(st.getCurrency().getInvoiceAmountDecimals());
        numberFormatAmount.setMaximumFractionDigits(st.getCurrency().getInvoiceAmountDecimals());
    }
    
    // Returns exactly strLen characters: null becomes empty, longer text is cut to its first
    // strLen characters, then trimmed and right-padded with spaces. "ABCDEFG" at width 3 gives
    // "ABC"; " AB" at width 5 gives "AB   ".
    private String formatString(String str, int strLen)
   	{
   		String				hlp;
   		
   		hlp = str;
   		if (hlp == null) hlp = "";
   		if (hlp.length() > strLen) hlp = hlp.substring(0, strLen);
      hlp = ABSUtil.rightPad(hlp.trim(), strLen, ' ');
   		
      return hlp;
   	}
    
    // Right-aligns a number in strLen characters, padded with zeros or spaces. A negative number
    // becomes an empty field. Too many digits are cut from the left or the right by truncLeft:
    // 12345678 at width 7 gives "1234567", or "2345678" with truncLeft.
    private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft)
   	{
   		String				hlp;
   		
   		hlp = String.valueOf(nr);
   		if (nr < 0) hlp = "";
   		
   		hlp = hlp.trim();
   		
   		if (hlp.length() > strLen)
   		{
   			if (truncLeft)
   			{
   			  hlp = hlp.substring(hlp.length() - strLen, hlp.length());	
   			}
   			else
   			{
   			  hlp = hlp.substring(0, strLen);
   			}
   		}
   		
   		if (leadZero)
   			 hlp = ABSUtil.LeftPad(hlp, strLen, '0');
   		else hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
   		
   		return hlp;
   	}
    
    // Right-aligns an amount formatted by numberFormatAmount. With ifZeroReturnSpaces a zero gives
    // noOfChars spaces. Text longer than noOfChars is cut to its first noOfChars characters. With
    // two decimals and comma grouping, 1234.5 at width 9 gives " 1,234.50".
    private String formatAmount(double amount, int noOfChars, boolean ifZeroReturnSpaces) 
       {
    	 String				hlp;
    	 
    	 if (amount == 0 && ifZeroReturnSpaces)
    		 hlp = "";
    	 else hlp = numberFormatAmount.format(amount);
    	 if (hlp.trim().length() < noOfChars) hlp = ABSUtil.LeftPad(hlp.trim(), noOfChars, ' ');
    	 if (hlp.length() > noOfChars) hlp = hlp.substring(0, noOfChars);
    	 return hlp; 
       }
    
     // Orders statements by the debtor's chain code, where a missing chain counts as an empty
     // code, and then by sortingType. Any other sortingType value leaves statements in the same
     // chain equal, so the list sort keeps their loaded order.
     private static class MyStatementComparator implements Comparator
     {
  	           int sortingType;
  	   
  	           MyStatementComparator(int st)
  	           {
  	              this.sortingType = st;	
  	           }

  	           public int compare(Object o1, Object o2)
  	           {
  	        	      InvoiceHeader statement1 = (InvoiceHeader) o1;
  	        	      InvoiceHeader statement2 = (InvoiceHeader) o2;
  	        	   
  	        	      long                type1 = -1, type2 = -1;
  	        	      int                 compValue = 0;
  	        	      String              s1, s2;
  	        	      Chain               c1, c2;
  	        	      Customer            b1, b2;
         	   
  	        	      b1 = statement1.getDebtor();
  	        	      b2 = statement2.getDebtor();
         	   
  	        	      c1 = null; c2 = null;

  	        	      if (b1 != null)
  	        	    	  c1 = b1.getChain(); 
         	   
  	        	      if (b2 != null)
  	        	    	  c2 = b2.getChain(); 
         	   
  	        	      s1 = (c1 != null ? c1.getCode() : "");
         	   
  	        	      s2 = (c2 != null ? c2.getCode() : "");
         	   
  	        	      compValue = compareStrings(s1, s2);
         	   
  	        	      if (compValue != 0) return compValue;
         	   
  	        	      // 1 = account number, 2 = account name, 3 = zip code, 4 = route, weekday and stop number
  	        	      switch (sortingType)
  	        	      {
  	        	         // A missing debtor counts as account number 0, so such statements sort
  	        	         // before numbered accounts in the same chain.
  	        	         case 1 :
  	                           			if (statement1.getDebtor() != null)
  	                           			   type1 = statement1.getDebtor().getNumber();
  	                           			else type1 = 0;
  	                           			if (statement2.getDebtor() != null)
  	                            			   type2 = statement2.getDebtor().getNumber();
  	                            		else type2 = 0;
  	                           			compValue = compareNumbers(type1, type2);
  	                           	        break;
  	                     case 2 :
  	                    		 		if (statement1.getDebtor() != null)
  	                    				    s1 = statement1.getDebtor().getName();
  	                           			else s1 = "";
  	                            		if (statement2.getDebtor() != null)
  	                            	    	s2 = statement2.getDebtor().getName();
  	                            		else s2 = "";
  	                           			compValue = compareStrings(s1, s2);
  	                           		    break;
  	                     case 3 :
  	                            		if (statement1.getAddress() != null)
  	                                		s1 = (statement1.getAddress().getZipCode() != null ? statement1.getAddress().getZipCode() : "");
  	                                	else s1 = "";
  	                               	    if (statement2.getAddress() != null)
  	                                	    s2 = (statement2.getAddress().getZipCode() != null ? statement2.getAddress().getZipCode() : "");
  	                                	else s2 = "";
  	                                    compValue = compareStrings(s1, s2);
  	                               	    break;
  	           	                 // Route number, then the weekday of the invoice date from
  	           	                 // ABSUtil.getABSDayOfWeek, then stop number; a missing route stop
  	           	                 // or route counts as 0 at each level.
  	           	                 case 4 :
  	        	  	                        if (statement1.getRouteStop() != null) 
  	        	  	                        {
  	        	  	                            if (statement1.getRouteStop().getRoute() != null)
  	        	  	                                type1 = statement1.getRouteStop().getRoute().getRouteNumber();
  	        	  	                            else type1 = 0;
  	        	  	                        }
  	        	  	                        else type1 = 0;
  	        	  	                        if (statement2.getRouteStop() != null)
  	        	  	                        {
  	        	  	                            if (statement2.getRouteStop().getRoute() != null)
  	        	  	                                type2 = statement2.getRouteStop().getRoute().getRouteNumber();
  	        	  	                            else type2 = 0;
  	        	  	                        }
  	        	  	                        else type2 = 0;
  	        	  	                        compValue = compareNumbers(type1, type2);
  	        	  	                        if (compValue != 0) return compValue;
  	        	  	                        type1 = ABSUtil.getABSDayOfWeek(statement1.getInvoiceDate());
  	        	  	                        type2 = ABSUtil.getABSDayOfWeek(statement2.getInvoiceDate());
  	        	  	                        compValue = compareNumbers(type1, type2);
  	        	  	                        if (compValue != 0) return compValue;
  	                                        if (statement1.getRouteStop() != null)
  	                                            type1 = statement1.getRouteStop().getStopNumber();
  	                                        else type1 = 0;
  	                                     
  	                                        if (statement2.getRouteStop() != null)
  	                                            type2 = statement2.getRouteStop().getStopNumber();
  	                                        else type2 = 0;
  	                                     
  	        	  	                        compValue = compareNumbers(type1, type2);
  	        	   
  	        	  	                        break;
  	        	      }
  	        	   
  	        	      return compValue;             
  	            }
         
  	            /**
  	             * Compares without subtraction, so large long values cannot overflow into the
  	             * wrong sign.
  	             */
  	            private int compareNumbers(long n1, long n2)
  	            {
  	        	      if (n1 == n2) return 0;
  	        	   
  	        	      return (n1 < n2 ? -1 : 1);
  	            }
  	   
  	            /**
  	             * A null sorts before any string; otherwise String.compareTo gives case-sensitive,
  	             * code-point order.
  	             */
  	            private int compareStrings(String s1, String s2)
  	            {
  	        	      if (s1 == null && s2 == null) return 0;
  	        	      if (s1 == null) return -1;
  	        	      if (s2 == null) return +1;
  	        	   
  	        	   
  	        	      return s1.compareTo(s2); 
  	            }
  	   
     }
     
     // Orders statement lines by transaction date through ABSUtil.compareSQLDates, then by
     // transaction reference, with a null reference treated as empty.
     private static class MyStatementLineComparator implements Comparator
     {
	         public int compare(Object o1, Object o2)
		         {
		        	   StatementLine sl1, sl2;
		        	   Date d1, d2;
         	   
		        	   int    compValue = 0;
		        	   String s1, s2;
         	   
		        	   sl1 = (StatementLine) o1;
		        	   sl2 = (StatementLine) o2;
         	   
		        	   d1 = sl1.getTransactionDate();
		        	   d2 = sl2.getTransactionDate();
         	   
		        	   compValue = ABSUtil.compareSQLDates(d1, d2);
		        	   if (compValue != 0) return compValue;
         	   
		        	   s1 = "";
		        	   s2 = "";
		        	   if (sl1.getTransactionReference() != null)
		        		   s1 = sl1.getTransactionReference();
		        	   if (sl2.getTransactionReference() != null)
		        		   s2 = sl2.getTransactionReference();
		        	   compValue = compareStrings(s1, s2);
         	   
		        	   return compValue;
		         }
         
		         private int compareStrings(String s1, String s2)
		         {
		        	   if (s1 == null && s2 == null) return 0;
		        	   if (s1 == null) return -1;
		        	   if (s2 == null) return +1;
         	   
         	   
		        	   return s1.compareTo(s2); 
		         }
	   
      }
}
