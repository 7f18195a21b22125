/*
 * Exports a plant's open invoices for external printing. For each business unit it renders the
 * invoices through SendReportsFromServer, including optional cover pages, extra copies and
 * appendixes. It writes a comma-separated index file named after a per-unit sequence number, packs
 * the index and the rendered files into a ZIP, and moves the loose files into a Save subfolder.
 * initialize must run first, because it stores the PlantProcess and loads the debug flag, charset
 * and number and date formats that exportInvoices and the write* log helpers read. The run commits
 * one Transaction at the end, or rolls it back when an exception escapes the business-unit loop.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This process generates periodical invoices for external printing and ZIP file
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"}) 
@Service
@Scope("prototype")
public class ProcessExportInvoicesSMG implements IProcessExportInvoicesSMG, MethodObject {
	
	// CRLF_ ends every index file line; CR_ and LF_ are also stripped out of log messages so each
	// message stays on one table row.
	private final static String SPACE = " ";
	private final static String CR_ = "\r";  
	private final static String LF_ = "\n";  		
	private final static String CRLF_ 			= CR_+LF_;
	
	// Subfolder of the export path that receives the index and rendered files once they have been
	// packed into the ZIP.
	private final static String SUBFOLDER_          = "Save";
	
	// Used both as the last part of a cover page file name and as the document type column of its
	// index line.
	private final static String INVOICE_COVER_PAGE_SUFFIX_ = "DB";
	
	// Indexes 0 to 4 hold invoice number, ship-to customer, bill-to customer, amount and pages;
	// the message text follows unpadded after a space.
	private final static int[] COLS_ = {20, 13, 13, 16, 8};	// column widths of the log table
	// With the widths above, a dotted line is 21+14+14+17 characters for the first four columns
	// (width plus separator) plus 8+20 for the last, 94 in all.
	private final static int EXPAND_LAST_COL = 20;			// extra width of the last column in dotted lines
	
	// Source of every user-visible text; the catch blocks in initialize reload it if it is null.
	private ABSResourceBundle res  = ABSResourceBundle.getBundle("ProcessExportInvoicesSMG_Res");		
	// Captured when the instance is built; its locale drives the status lookup and the amount
	// format, and exportInvoices switches its business unit and ends the process with it.
	private Session session 	   = AppServer.getCurrentSession();
		
	// Set by initialize; supplies the plant, the plant-level settings and the job log used by the
	// progress listener.
	private PlantProcess plantProcess;		
	
	// --- caricati nella initialise
	private boolean debug;
	// Passed unchanged to every appendix export; empty when the WEIGHTUNIT setting cannot be read.
	private String sysSettingWeighingUnit;
	// Charset of the index file writer, chosen from the EXPORTCHARSET setting.
	private Charset asciiCharset;
	// Shared amount formatter; its fraction digits are reset before each invoice row and before
	// each footer, so the last value set decides how the next amount prints.
	private NumberFormat nfAmt;
	// Used only to stamp the ZIP file name.
	private SimpleDateFormat dateFormat;
	//
	
	private IPDBusinessUnit pdBusinessUnit;	   
	// Supplies the invoices awaiting export for a business unit and status, and stamps each
	// exported invoice with the run's sequence number.
	private IPDGenericInvoiceHeaderForExport pdInvoiceHeaderForExport;		
	// Supplies the per-business-unit sequence numbers and the appendix lists of an invoice.
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDPlant pdPlant;
	private IPDLanguage pdLanguage;
	
	// One-entry cache for retrieveInvoiceAppendixes, keyed by previousInvoiceId; the start value
	// -1 makes the first call query.
	private ArrayList cachedInvoiceAppendixes = null;
	private long previousInvoiceId = -1;
	
	public ProcessExportInvoicesSMG(){
		super();
	}
	
	/**
	 * ------ initialize ------
	 */
	
	public void initialize(PlantProcess plantProcess) {		
		// Everything set here is read by exportInvoices, so this must be called before it on the
		// same instance.
		this.plantProcess = plantProcess;		
				
		// debug level
		int debugLevel = 0;
		// Debug output is enabled only when DEBUG_LEVEL is exactly 6; a failed lookup is logged
		// and leaves it off.
		try{
			debugLevel = AppServer.getInstance().getIntSettingValue(this.plantProcess.getPlant(), "DEBUG_LEVEL");
		}catch(Exception e){
			if(res == null) res = ABSResourceBundle.getBundle("ProcessExportInvoicesSMG_Res");	
			ExceptionHandlerServer.handleWithLogOnly(e, (res.getString("errorGettingSysSetting") + SPACE + "DEBUG_LEVEL"));
			debugLevel = 0;
		}
		this.debug = (debugLevel == 6);	
		//
		
		// WEIGHTUNIT
		try{
			// A failed lookup stores an empty unit, which is still passed on to the appendix
			// exports.
			sysSettingWeighingUnit = AppServer.getInstance().getStringSettingValue(this.plantProcess.getPlant(), "WEIGHTUNIT");
		}catch(Exception e){
			sysSettingWeighingUnit = "";
			if(res == null) res = ABSResourceBundle.getBundle("ProcessExportInvoicesSMG_Res");		
			ExceptionHandlerServer.handleWithLogOnly(e, (res.getString("errorGettingSysSetting") + SPACE + "WEIGHTUNIT"));
		}
		//		
		
		// charset
		int chset = 0;
		// A failed lookup falls back to 0, which ABSUtil maps to a charset name; Charset.forName
		// throws if that name is not supported, so initialize would not finish.
		try{
			chset= AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "EXPORTCHARSET");		
		}catch(Exception ex){								
			ExceptionHandlerServer.handleWithLogOnly(ex, (res.getString("errorGettingSysSetting") + SPACE + "EXPORTCHARSET"));
			chset = 0;
		}
		String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);	
		//
		
		// nf dates
		nfAmt = NumberFormat.getInstance(session.getLocale());	
				
		// Without grouping, amounts in the log table carry no thousands separators; fraction
		// digits are set later per currency.
		nfAmt.setGroupingUsed(false);	
	
		// ddMMyyyy yields eight digits with no separators, used in the ZIP name.
		dateFormat = new SimpleDateFormat("ddMMyyyy");
		//
	}
	
	/**
	 * ---- exportInvoices
	 */
	public void exportInvoices() throws ServerArchipelException {
	
		// Stays null until the listener is built below; the catch and finally blocks use it.
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		try {		
			// privato delle informazioni necessarie alla callback
			CallbackObject callbackObj = new CallbackObject("ExportInvoicesExternalPrint" + this.hashCode());
			// The callback name is made unique per instance by its hash code, and the thread is
			// started before the listener that reports through it.
			CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), 
																			     callbackObj, 
																				 false, 
																				 ServerMgr.getInstance().getCallbackManager());
			callbackThreadServer.start();
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "ExportInvoicesExternalPrint", true);
			// Every exit, including the early returns below, reaches endProcess in the finally
			// block, but only a run through all business units reaches the commit.
			proxyPL.startProcess();		
			//	
			proxyPL.setMessage(res.getString("titleProcess"));		
			proxyPL.setMessage(res.getString("msgProcessStartedForPlant") + SPACE + plantProcess.getPlant().getCode());			
						
			// With no business units the run stops with a warning and without commit.
			ArrayList allBus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID());
			if(allBus == null || allBus.size() == 0){
				proxyPL.setWarningMessage(res.getString("msgNoBusinessUnits") + SPACE + plantProcess.getPlant().getCode());
				return;
			}
			
			// If the lookup throws and the handler returns, statusId stays -1 and is passed to the
			// invoice query as it is.
			long statusId = -1;
			try{
				statusId = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());
			}catch(Exception ex){									
				ExceptionHandlerServer.handle(ex);
			}	
			
			// recuper la stringa contenente il path dove saranno salvati i risultati dell'export		
			String exportPath = null;
			// A null or blank EXPDIREXTINVOICE stops the run with an error before any file is
			// touched.
			try{
				exportPath = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "EXPDIREXTINVOICE");			
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, (res.getString("errorGettingSysSetting") + SPACE + "EXPDIREXTINVOICE"));
				exportPath = null;
			}								
			if(exportPath == null || "".equalsIgnoreCase(exportPath.trim())){
				proxyPL.setErrorMessage("EXPDIREXTINVOICE" + SPACE + res.getString("msgEmptySysSettingForPlant") + SPACE + plantProcess.getPlant().getCode());
				return;
			}				
							
			// A failed connection test is raised as FileNotFoundException so that the outer catch
			// shows its localized text without the generic prefix.
			SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
			sendReportsFromServer.initialize(exportPath, 2);
			boolean connectionOk = sendReportsFromServer.testConnection();
			if (!connectionOk) {
				throw new FileNotFoundException(res.getString("msgErrorConnectingReportServer"));
			}
			
			// export the appendixes with every invoice copy
			boolean useAppendixCopies = false;
			// Decides whether appendixes are rendered with every copy of an invoice or once after
			// all copies; a read failure means once.
			try{														
				useAppendixCopies = AppServer.getInstance().getBooleanSettingValue(plantProcess.getPlant(), "USECOPIESFORAPPENDIX");	
			}catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e, (res.getString("errorGettingSysSetting") + SPACE + "USECOPIESFORAPPENDIX"));								
				useAppendixCopies = false;
			}
			//
			
			boolean folderExists = true;
			// A missing export folder is created; if mkdirs fails, the run aborts through
			// FileNotFoundException.
			File f = new File(exportPath);
			if (!f.exists()) {
				folderExists = false;
				f = new File(exportPath.endsWith(File.separatorChar + "") ? exportPath : exportPath + File.separatorChar);
				if (!f.isDirectory())
					folderExists = f.mkdirs() ;
			}
			if (!folderExists)
				throw new FileNotFoundException(exportPath + SPACE + res.getString("folderNotFoundAndCannotBeCreated"));
						
			Plant plant = plantProcess.getPlant();
			// Plant and language details are loaded here because the per-invoice logic reads the
			// plant country and language.
			pdPlant.loadInfo(plant);
			pdLanguage.loadInfo(plant.getLanguage());
			
			proxyPL.setMessage(res.getString("msgExportLocation") + SPACE + exportPath);			

			// --- total for all BU
			proxyPL.setNoOfUnitsBar(allBus.size());
			BusinessUnit currentBu = null;		
						
			ArrayList<InvoiceHeader> invoices = null;
			InvoiceHeader ih = null;
			
			ArrayList<Long> delToCustomers = null;
			
			// The per-unit counters below are reset for each business unit that has invoices; the
			// total* counters accumulate across units for the grand total footer.
			String idxLine = "";
			double invoiceAmounts = 0d;
			int decimals = 0;
			int maxNumberOfDecimals = 0;
			int noOfPages  = 0;
			int totalNoOfPages  = 0;
			int noOfInvoices  = 0;
			int totalNoOfInvoices  = 0;
			int noOfDelToCustomers = 0;
			int totalNoOfDelToCustomers = 0;
			
			// Holds the index file and every rendered file of one business unit; the same list is
			// the ZIP content and the set of files moved to Save.
			ArrayList<String> pdfFiles;
			
			for (Iterator it = allBus.iterator(); it.hasNext();){
												
				currentBu = (BusinessUnit)it.next();							
				proxyPL.setMessage(" ");
				pdfFiles = new ArrayList<String>();
				
				//		
				pdBusinessUnit.loadInfo(currentBu);
				currentBu.setPlant(plant);
				
				// set the BU onto current Session
				session.setBusinessUnit(currentBu);	
				
				// Units without an external invoice number prefix are skipped with a warning; they
				// stay in the list and the bar is not advanced.
				if(currentBu.getExtInvoicesNumberPrefix() == null || "".equalsIgnoreCase(currentBu.getExtInvoicesNumberPrefix())){
					proxyPL.setWarningMessage(res.getString("msgErrorProcessingBu1") + ":" + SPACE + currentBu.getCode() + "." + SPACE + res.getString("msgErrorProcessingBu2"));
					continue;
				}
				
				proxyPL.setMessage(res.getString("msgProcessingBu") + ":" + SPACE + currentBu.getCode()+ SPACE + currentBu.getDescription());
								
				// When there are no invoices, no sequence number is drawn and no index file is
				// made; the bar advances and the unit is removed.
				invoices = pdInvoiceHeaderForExport.getCollectionForProcessExportInvoicesSmg(currentBu.getID(), statusId);																
				if(invoices == null || invoices.size() == 0){
					proxyPL.setMessage(res.getString("msgNoInvoicesFound"));	
					proxyPL.incrementBar();
					callbackObj.resetProcessedObjects();
					it.remove();					
					continue;
				}
				
				// reset totals
				maxNumberOfDecimals = 0;
				invoiceAmounts = 0d;
				noOfPages  = 0;
				noOfInvoices  = 0;
				noOfDelToCustomers = 0;
				delToCustomers = new ArrayList<Long>();
								
				boolean firstInvoice = true;
				// Each unit has its own sequence, for example SEQ_EXTPRINTINVOICES_01 for unit
				// code 01; the value names the index and ZIP files and is stamped on the invoices,
				// and it is consumed even if no invoice exports.
				long sequenceNumber  = pdInvoiceHeader.getSequenceNextVal("SEQ_EXTPRINTINVOICES_"+ currentBu.getCode());
				proxyPL.setMessage(res.getString("msgExportRunNumber") + SPACE + sequenceNumber);		
				proxyPL.setMessage(" "); // --- riga vuota
			
				FileOutputStream fos = null;
		    	OutputStreamWriter osw = null;
								
				// index file
				// nome del file 
				String idxFileName = exportPath+ File.separatorChar+ sequenceNumber + ".txt";
		    	// For sequence 17 the index file is 17.txt in the export folder; it is added first
		    	// so it goes into the ZIP and to Save, and it is deleted again if no invoice
		    	// exports.
		    	File idxFile = new File(idxFileName);
				idxFile.createNewFile();
				pdfFiles.add(idxFileName);
				//
				
		    	try{	    		
		    		// apro l'indice
		    		fos = new FileOutputStream(idxFile.getAbsolutePath(), false);	
		    		// The index is opened in overwrite mode with the configured charset; the
		    		// finally block below closes it.
		    		osw = new OutputStreamWriter(fos, asciiCharset);			
					
		    		// log table header
		    		writeHeader(proxyPL);		    		
		    		
			    	// The sub-bar is sized to this unit's invoice count and advanced once per
			    	// invoice, whether it succeeds or fails.
			    	proxyPL.setNoOfSubunitsBar(invoices.size());	    						    					    	
					for(Iterator<InvoiceHeader> itIh = invoices.iterator(); itIh.hasNext();){											
						
						ih = itIh.next();	
						
						// firstInvoice is still true here on every pass, so in debug mode a dashed
						// separator goes to the debug log before each invoice.
						if(debug && firstInvoice) writeDottedLine(proxyPL,'-', true);						
						
						// Values below 1 become 1, so the original is always rendered once; a
						// value of 3 renders passes j=0, 1 and 2.
						int invoiceCopies = ih.getContainResidentialService();						
						if(invoiceCopies < 1) invoiceCopies = 1;						
						
						try{																			
							// default
							boolean filterOnCustomerLanguage = false;					
							// The plant language is the default; a customer whose language has
							// translateDescription set gets its own language, and the flag is then
							// passed to the appendix export.
							Language language = plantProcess.getPlant().getLanguage();	
							
							// filter on customer language
							if(ih.getCustomer().getLanguage().isTranslateDescription()){
								language = ih.getCustomer().getLanguage();
								filterOnCustomerLanguage = true;
							}
							
							String reportname = "";
							StringBuffer reportNameSB;						
							
							// verifico se il debitore è nazionale o estero
							// (with cover page the market segment decides, otherwise the country)
							boolean internalCustomer = false;
							// The bill-to customer decides the A/I prefix unless the ship-to
							// customer's sendInvoiceTo is 0. With a cover page, the customer
							// counts as internal unless a market segment is set whose ID differs
							// from the plant country ID. Without one, its country ID must equal
							// the plant's.
							Customer internalOrExternalCust = ih.getBillToCustomer();
							if(ih.getCustomer().getSendInvoiceTo() == 0) internalOrExternalCust = ih.getCustomer();
							if(internalOrExternalCust.isUseCoverPage()){
								internalCustomer = !(internalOrExternalCust.getMarketSegment() != null
										&& internalOrExternalCust.getMarketSegment().getID() != plant.getCountry().getID());
							}else{
								internalCustomer = internalOrExternalCust.getCountry().getID() == plant.getCountry().getID();
							}
							boolean isNotAustrianDebtor = !internalCustomer;
							//							
							
							// --- copies								
							for(int j = 0; j < invoiceCopies; j++){										
								
								// esporto per primo il cover
								if(j == 0 && ih.getCustomer().isUseCoverPage()){									
										
									// compone il nome del file report
									reportNameSB = new StringBuffer();
									// The cover page is rendered only on the first pass and only
									// when the ship-to customer uses cover pages; I, bill-to 4711
									// and invoice 900123 give I_4711_900123_DB.
									reportNameSB.append(isNotAustrianDebtor ? "A" : "I").append("_");
									reportNameSB.append(ih.getBillToCustomer().getNumber());
									reportNameSB.append("_").append(ih.getInvoiceNumber());
									reportNameSB.append("_").append(INVOICE_COVER_PAGE_SUFFIX_);
									reportname = reportNameSB.toString();
									
									// filter on customer language									
									if(ih.getCustomer().getLanguage().isTranslateDescription()){										
										language = ih.getCustomer().getLanguage();
										filterOnCustomerLanguage = true;
									}
									//																	
									
									if(debug) writeDebugMessageLine(proxyPL, "...calling report server for exporting invoice cover page ihID=" + ih.getID() + ", languageCode=" + language.getCode() + ", fileNameForExport=" + reportname);
									
									// getPageCount is read right after the export because it
									// reports on the last export made by the sender.
									String pdfInvoiceFileName = sendReportsFromServer.exportInvoiceCoverPage(plant,
										   									  				  				  ih.getID(), 
										   															  ih.getInvoiceNumber(), 
										   															  ih.getBillToCustomer().getNumber(), 																														  
										   															  language.getCode(), 
										   															  reportname);		
									pdfFiles.add(pdfInvoiceFileName);
									int invPages = sendReportsFromServer.getPageCount();
									int totalInvPages = invPages;																		
									noOfPages += invPages;
							    	
							    	if(debug) writeDebugMessageLine(proxyPL, "...invoice cover page report exported to " + pdfInvoiceFileName);						    	
								    
							    	// --- writos idx 	
									idxLine =          String.valueOf(ih.getCustomer().getNumber());
									// Index line format is shipTo,billTo,invoiceNumber,type,pages
									// followed by CRLF; each line is flushed at once.
									idxLine = idxLine +  "," + ih.getBillToCustomer().getNumber();
									idxLine = idxLine +  "," + ih.getInvoiceNumber();
									idxLine = idxLine +  "," + INVOICE_COVER_PAGE_SUFFIX_;									
									idxLine = idxLine +  "," + invPages + CRLF_;																	
									osw.write(idxLine);
									osw.flush();
								}
								
								// export fatture			    	
								long reportRunID  = sendReportsFromServer.createReportParamForPeriodicalInvoice(ih.getID(), j);
								
								// compone il nome del file report
								reportNameSB = new StringBuffer();
								// A report run is created per copy pass with j; the original has
								// no suffix, and the pass j=2 becomes, for example,
								// A_4711_900123_2.
								reportNameSB.append(isNotAustrianDebtor ? "A" : "I").append("_");
								reportNameSB.append(ih.getBillToCustomer().getNumber());
								reportNameSB.append("_").append(ih.getInvoiceNumber());
																
								if(j > 0) reportNameSB.append("_").append(j);				
								reportname = reportNameSB.toString();				
								
								if(debug) writeDebugMessageLine(proxyPL, "...calling report server for exporting invoice reportRunID=" + reportRunID + ", languageCode=" + language.getCode() + ", fileNameForExport=" + reportname);
								
								String pdfInvoiceFileName;
								
								// A parent ID of 0 or below (other than -999), or equal to the
								// invoice's own ID, selects the consolidated report; -999 or
								// another invoice's ID selects the periodical one.
								if(ih.getParentInvoiceHeaderID() != -999L
					   					&& ( ih.getParentInvoiceHeaderID() <= 0 || ih.getParentInvoiceHeaderID() == ih.getID() ) ) { 
									
									pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(plantProcess.getPlant(),
												 				  					 ih,
												 				  					 reportRunID,							 
												 				  					 language.getCode(),
								 							  						 reportname);									
								}else{		
									pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(plantProcess.getPlant(),
												 				  					 ih,
												 				  					 reportRunID,							 
												 				  					 language.getCode(),
								 							  						 false,
								 							  						 reportname);					
								}		
								pdfFiles.add(pdfInvoiceFileName);								
								
								if(debug) writeDebugMessageLine(proxyPL, "...invoice report exported to " + pdfInvoiceFileName);															
								 			
								// These are the invoice report's pages only; cover pages were
								// added to noOfPages separately, and totalInvPages goes to the log
								// row and the BILL index line.
								int invPages = sendReportsFromServer.getPageCount();
								int totalInvPages = invPages;								
								
								noOfPages += invPages;							
								// ---								
								
								decimals = ih.getCurrency().getInvoiceAmountDecimals();
								// Each amount is rounded to its currency's invoice decimals before
								// summing; this runs on each copy pass.
								invoiceAmounts += ABSUtil.round(ih.getPreBilledAmount(), decimals);	
								
								// Counts distinct ship-to customer numbers within the current
								// unit; the list is rebuilt per unit.
								if(!delToCustomers.contains(ih.getCustomer().getNumber())){
									delToCustomers.add(Long.valueOf(ih.getCustomer().getNumber()));
									noOfDelToCustomers++;									
								}		
								
								// The formatter is fixed to this currency's decimals before the
								// row is written; the largest value seen is kept for the footer.
								nfAmt.setMinimumFractionDigits(decimals);
								nfAmt.setMaximumFractionDigits(decimals);								
								
								if(decimals > maxNumberOfDecimals) 	maxNumberOfDecimals = decimals;											
								
								//
								writeInvoiceLine(proxyPL, ih, null, totalInvPages, pdfInvoiceFileName);
								
								// --- update invoice header record for export 
								pdInvoiceHeaderForExport.updateInvoiceForSmgExport(ih.getID(), sequenceNumber);
								
								// This runs on each copy pass, so an invoice with two copies adds
								// 2 here and is stamped on both passes; a non-zero count later
								// decides whether the ZIP is built.
								noOfInvoices++;											
								
								// --- writos idx 	
								idxLine =          String.valueOf(ih.getCustomer().getNumber());
								// The main invoice document is listed in the index with the type
								// BILL.
								idxLine = idxLine +  "," + ih.getBillToCustomer().getNumber();
								idxLine = idxLine +  "," + ih.getInvoiceNumber();
								idxLine = idxLine +  ","+ "BILL";								
								idxLine = idxLine +  "," + totalInvPages + CRLF_;									
								osw.write(idxLine);										
								osw.flush();							
								// ---							
								
								// Coppie appendici
				    		
								if(useAppendixCopies){
										
									// Passing the copy number j lets the appendix export skip type
									// 18 on copies and suffix file names with the copy number.
									ArrayList returnedData = exportInvoiceAppendixes(proxyPL, 
																				   sendReportsFromServer, 
																				   osw,  
																				   ih, 
																				   language, 
																				   filterOnCustomerLanguage,
																				   isNotAustrianDebtor,
																				   j);
									//
									int totalPagesAppendixes = returnedData.get(0) != null ? (Integer)returnedData.get(0) : 0;
									ArrayList<String> aFiles = returnedData.get(1) != null ? (ArrayList<String>)returnedData.get(1) : null;
									noOfPages += totalPagesAppendixes;
									if(aFiles != null && aFiles.size() > 0) pdfFiles.addAll(aFiles);								
								}
								
							}		
							
							// appendixes once per invoice, after all copies
							if(!useAppendixCopies){
																	
								// Called once with copy number 0, so type 18 is included and no
								// copy suffix is added.
								ArrayList returnedData = exportInvoiceAppendixes(proxyPL, 
																		   sendReportsFromServer, 
																		   osw,  
																		   ih, 
																		   language, 
																		   filterOnCustomerLanguage,
																		   isNotAustrianDebtor,
																		   0);
																
								//
								int totalPagesAppendixes = (Integer)returnedData.get(0);
								ArrayList<String> aFiles = (ArrayList<String>)returnedData.get(1);
								noOfPages += totalPagesAppendixes;
								if(aFiles != null && aFiles.size() > 0) pdfFiles.addAll(aFiles);								
							}
						}catch(Exception e){	
							//
							writeInvoiceLine(proxyPL, ih, e, 0, "");
							// A failure in one invoice becomes an error row with 0 pages and the
							// loop moves on; files already rendered and index lines already
							// written for it remain.
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						}	
					
						// --- 
							
						proxyPL.incrementSubUnitsBar();
						// The processed invoice is dropped from the list once its sub-bar step is
						// done.
						itIh.remove();
							
						// --- 
						
				    }
					
					// --- clear delToCustomers
					delToCustomers.clear();
					
					// Per-unit counts feed the grand totals written after all units.
					totalNoOfInvoices += noOfInvoices;
					totalNoOfDelToCustomers += noOfDelToCustomers;
					totalNoOfPages += noOfPages;
					
					// The footer amount uses the most decimals seen; a unit with 0- and 2-decimal
					// currencies prints its total with 2.
					nfAmt.setMinimumFractionDigits(maxNumberOfDecimals);
					nfAmt.setMaximumFractionDigits(maxNumberOfDecimals);							
					
					writeFooter(proxyPL, invoiceAmounts, noOfPages, noOfInvoices, noOfDelToCustomers);								
					
					// --- no of Invoices
					if(noOfInvoices > 0){
						
						// Trailer lines close the index with the ship-to customer, invoice and
						// page counts, written only when at least one invoice exported.
						idxLine =          "ANZKUND:" + noOfDelToCustomers + CRLF_;													
						osw.write(idxLine);										
						osw.flush();					
						
						idxLine =          "ANZFAKT:" + noOfInvoices + CRLF_;													
						osw.write(idxLine);										
						osw.flush();															
						
						idxLine =          "ANZSEIT:" + noOfPages + CRLF_;													
						osw.write(idxLine);										
						osw.flush();
					}
						
				} finally{
					// Writer, then stream, are closed even when an exception leaves the block;
					// that exception still reaches the outer catch and aborts the whole run.
					if(osw != null) osw.close();
					if(fos != null) fos.close();
				}	
				
				// The ZIP and the move happen only when at least one invoice exported; otherwise
				// the index file is deleted.
				if(noOfInvoices != 0){
				
					// --- compone il nome con il quale salvare il file Zippato
					String zipFileName = sequenceNumber + "_" + dateFormat.format(new Date(System.currentTimeMillis())) + ".ZIP";
					// Sequence 17 gives 17_ followed by today's ddMMyyyy and .ZIP, written in the
					// export folder.
					String destZipFileName = exportPath+ File.separatorChar+ zipFileName;					
					if(debug) writeDebugMessageLine(proxyPL, "...adding " + pdfFiles.size() + " " + "files to zip file" + SPACE + destZipFileName);
					// Packs the index plus every rendered file listed for this unit.
					ABSUtil.packToZip(pdfFiles, destZipFileName, false);
					
					// --- sposto gli output generati nella sottocartella SUBFOLDER_
					folderExists = true;
					// A missing Save subfolder is created; if that fails, the run aborts through
					// FileNotFoundException.
					String saveSubFolder = exportPath + File.separatorChar + SUBFOLDER_;
					f = new File(saveSubFolder);
					if (!f.exists() || !f.isDirectory()) {
						if(debug) writeDebugMessageLine(proxyPL, "...folder " + saveSubFolder + SPACE +"does not exists, trying to create it!");
						folderExists = false;
						f = new File(saveSubFolder + File.separatorChar);
						if (!f.isDirectory())
							folderExists = f.mkdirs() ;
					}
					if (!folderExists){
						throw new FileNotFoundException(saveSubFolder + SPACE + res.getString("folderNotFoundAndCannotBeCreated"));
					}
					
					if(debug) {
						writeDebugMessageLine(proxyPL, " ");
						writeDebugMessageLine(proxyPL, "... moving generated txt/pdf files into folder " + saveSubFolder);
					}
				    File f1;
				    File f2;
				    
					String fName = null;	    				    
				    for (Iterator<String> fIt = pdfFiles.iterator(); fIt.hasNext();) {
				    	
				       // Each listed file is moved by renaming into Save, and a file of the same
				       // name already there is deleted first; the ZIP is not listed, so it stays
				       // in the export folder.
				       fName = fIt.next();
				       f1 = new File(fName);
				       f2 = new File(saveSubFolder, f1.getName());
				       if(f2.exists()) {
				    	   if(debug) writeDebugMessageLine(proxyPL, "...File " + f2.getAbsolutePath() + SPACE + "already exists. File will be deleted!");
				    	   f2.delete();
				       }
				       // writeDebugMessageLine returns at once when debug is off, so this line is
				       // logged only in debug mode.
				       writeDebugMessageLine(proxyPL, "...Moving File " + f1.getAbsolutePath() + SPACE + "to" + SPACE + f2.getAbsolutePath());	       
				       f1.renameTo(f2);				       
				    }
				    
				}else{
					// The error row is written without a page number.
					writeMessageLine(proxyPL, res.getString("msgNoInvocieExportedCorrectly"), true, false);
							
					// cancellazione del file indice in quanto c'è stato un errore
			    	idxFile.delete();
				}											
				// The unit is finished: the bar advances, the callback's processed objects are
				// reset and the unit is removed from the list.
				proxyPL.incrementBar();								
								
				// clear del sottoprocesso																			
				callbackObj.resetProcessedObjects();								
				it.remove();		
				//
				firstInvoice = false;
			}		
			
			if(debug) {
				writeDebugMessageLine(proxyPL, " ");
				writeDebugMessageLine(proxyPL, "Process ended!");
			}
			
			// The grand totals are written once, after all units.
			writeGrandTotalFooter(proxyPL, totalNoOfPages, totalNoOfInvoices, totalNoOfDelToCustomers);		
		
			// Reached only when no exception escaped any unit, so all stamping done in this run is
			// committed together.
			Transaction.commit();
		} catch(Exception e) {
			// FileNotFoundException carries a complete localized text and is shown as it is; other
			// exceptions get the generic prefix before the rollback.
			if(e instanceof FileNotFoundException){
				proxyPL.setErrorMessage(e.getMessage());
			}else{
				proxyPL.setErrorMessage(res.getString("msgErrorWhileProcessing") + SPACE + e.getMessage());
			}
			Transaction.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			// Ends the listener's process on every path, including the early returns.
			proxyPL.endProcess(session);
		}
	}
	
	// private
		
	private void writeDebugMessageLine(ProxyCallbackProgressListenerWithLogger proxyPl, String message){
		// Debug messages are suppressed unless DEBUG_LEVEL was 6.
		if(!debug) return;	
		proxyPl.setDebugMessage(message);
	}	
	
	// Writes an ordinary message row with no page number.
	private void writeMessageLine(ProxyCallbackProgressListenerWithLogger proxyPl, String message){
		writeMessageLine(proxyPl, message, false, false);
	}		
	
	private void writeMessageLine(ProxyCallbackProgressListenerWithLogger proxyPl, String message, boolean error, boolean warning){
		writeMessageLine(proxyPl, message, error, warning, -1);
	}
	
	// Builds a table row with blank columns and the message in the message column. The page count
	// shows only when it is 0 or more, which is why the shorter overload passes -1. A null or
	// blank message writes nothing, and CR and LF are stripped so the message stays one row.
	private void writeMessageLine(ProxyCallbackProgressListenerWithLogger proxyPl, String message, boolean error, boolean warning, int pages){
		if(message == null || "".equalsIgnoreCase(message.trim())) return;
		
		String line = "";
		
		line = ABSUtil.LeftPad("", COLS_[0], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad("", COLS_[1], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad("", COLS_[2], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad("", COLS_[3], ' ', true);
		line = line + SPACE + (pages >= 0 ? ABSUtil.LeftPad(pages + "", COLS_[4], ' ') : ABSUtil.LeftPad("", COLS_[4], ' '));
		
		// rewrite di message
		String msg = message.replaceAll(CR_, "");
		msg = msg.replaceAll(LF_, "");
		
		line = line + SPACE + msg;
		
		if(error) {
			proxyPl.setErrorMessage(line);
		}else if(warning) {
			proxyPl.setWarningMessage(line);
		}else {
			proxyPl.setMessage(line);
		}
	}	
	
	// Writes one log row per invoice; with an exception the message is appended and the row goes
	// out as an error, otherwise the file name is appended only in debug mode.
	private void writeInvoiceLine(ProxyCallbackProgressListenerWithLogger proxyPl, 
								   InvoiceHeader ih, Exception ex, int pages, 
								   String fileName){
		String line = "";

		// --- Invoice	Ship To	Bill To	Billed amount	Pages messages
		line = ABSUtil.LeftPad(ih.getInvoiceNumber() + "", COLS_[0], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(ih.getCustomer().getNumber() + "", COLS_[1], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(ih.getBillToCustomer().getNumber() + "", COLS_[2], ' ', true);
		// The amount uses nfAmt as it is currently set, which the caller fixes to the invoice
		// currency's decimals.
		line = line + SPACE + ABSUtil.LeftPad(nfAmt.format(ih.getPayThisAmount()), COLS_[3], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(pages + "", COLS_[4], ' ');
		
		// --- meesage/filename
		if(ex != null){
			line = line + SPACE + ex.getMessage();
			proxyPl.setErrorMessage(line);
			return;
		}
		
		line = line + (debug ? (SPACE + fileName) : "");
		
		proxyPl.setMessage(line);
	}	
	
	// Writes two heading rows, with column 4 made of colInvoice over colAmount, followed by an =
	// line.
	private void writeHeader(ProxyCallbackProgressListenerWithLogger proxyPl){
		String line = "";
		//
		line = ABSUtil.LeftPad(res.getString("colInvoice"), COLS_[0], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(res.getString("colDelTo"), COLS_[1], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(res.getString("colBillTo"), COLS_[2], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(res.getString("colInvoice"), COLS_[3], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(res.getString("colPages"), COLS_[4], ' ', true);
		line = line + SPACE + res.getString("colMessages");  // Messages								
		proxyPl.setMessage(line);
		//		
		line = ABSUtil.LeftPad(res.getString("colNumber"), COLS_[0], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(res.getString("colCustomer"), COLS_[1], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(res.getString("colCustomer"), COLS_[2], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(res.getString("colAmount"), COLS_[3], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad("", COLS_[4], ' ', true);						
		proxyPl.setMessage(line);
		writeDottedLine(proxyPl);
	}
	
	private void writeDottedLine(ProxyCallbackProgressListenerWithLogger proxyPl){
		writeDottedLine(proxyPl, '=');
	}
	
	private void writeDottedLine(ProxyCallbackProgressListenerWithLogger proxyPl, char ch){
		writeDottedLine(proxyPl, ch, false);
	}		
	
	// Each of the first four columns gets its width plus one for the separating space, and the
	// last gets 8 plus EXPAND_LAST_COL, so the rule matches the table layout.
	private void writeDottedLine(ProxyCallbackProgressListenerWithLogger proxyPl, char ch, boolean debugLine){
		String line = "";
		line = ABSUtil.RightPad("", COLS_[0] + 1, ch);
		line = line + ABSUtil.RightPad("", COLS_[1] + 1, ch);
		line = line + ABSUtil.RightPad("", COLS_[2] + 1, ch);
		line = line + ABSUtil.RightPad("", COLS_[3] + 1, ch);
		line = line + ABSUtil.RightPad("", COLS_[4] + EXPAND_LAST_COL, ch);
		
		if(debugLine){
			proxyPl.setDebugMessage(line);
		}else{	
			proxyPl.setMessage(line);
		}
	}		
	
	// Frames the run's three grand totals with blank lines.
	private void writeGrandTotalFooter(ProxyCallbackProgressListenerWithLogger proxyPl, 
			                            int totalPages,
			                            int totalInvocies,
			                            int totalDelToCustomers){
		String line = " ";		
		proxyPl.setMessage(line);		
		//		
		line = res.getString("grandTotalDelToCustomers") + SPACE + totalDelToCustomers;				
		proxyPl.setMessage(line);		
		//
		line = res.getString("grandTotalInvoices") + SPACE + totalInvocies;
		proxyPl.setMessage(line);		
		//
		line = res.getString("grandTotalPages") + SPACE + totalPages;
		proxyPl.setMessage(line);
		//
		line = " ";		
		proxyPl.setMessage(line);
	}
	
	// Closes a unit's table with an = line, a total row carrying amount and pages in their
	// columns, and the ship-to customer and invoice counts.
	private void writeFooter(ProxyCallbackProgressListenerWithLogger proxyPl, 
							  double totalInvoiceAmount,
							  int totalPages,
							  int totalInvocies,
							  int totalDelToCustomers){
		
		writeDottedLine(proxyPl);
		
		String line = "";		
		// --- Invoice	Ship To	Bill To	Billed amount	Pages
		line =      ABSUtil.RightPad(res.getString("total"), COLS_[0], ' ', true);
		line = line + SPACE + ABSUtil.RightPad("", COLS_[1], ' ', true);
		line = line + SPACE + ABSUtil.RightPad("", COLS_[2], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(nfAmt.format(totalInvoiceAmount), COLS_[3], ' ', true);
		line = line + SPACE + ABSUtil.LeftPad(totalPages + "", COLS_[4], ' ', true);					
		proxyPl.setMessage(line);		
		//
		line = res.getString("totalDelToCustomers") + SPACE + totalDelToCustomers;				
		proxyPl.setMessage(line);		
		//
		line = res.getString("totalInvoices") + SPACE + totalInvocies;
		proxyPl.setMessage(line);
	}	
	
	// Queries only when the invoice ID differs from the last one; repeated calls for the copies of
	// one invoice reuse the list. A failing query leaves previousInvoiceId unchanged, so the next
	// call queries again.
	private ArrayList retrieveInvoiceAppendixes(long invoiceId) throws ServerArchipelException {
		if (previousInvoiceId != invoiceId ) {
			SelectionCriteria sc = new SelectionCriteria();
			// The selection condition is passed to the appendix query exactly as written.
			sc.addCondition("reporttype", 2, Integer.valueOf(2), 9);
			cachedInvoiceAppendixes = pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceId, sc, true, false, false);	
			previousInvoiceId = invoiceId;
		}
		return cachedInvoiceAppendixes;
	}
	
	// Renders the appendixes of one invoice and appends an index line for each appendix exported.
	// It returns a two-element list: element 0 is the Integer page total and element 1 is the list
	// of file names. Copy numbers above 0 skip type 18 and suffix file names.
	private ArrayList exportInvoiceAppendixes(ProxyCallbackProgressListenerWithLogger proxyPL, 
			   SendReportsFromServer sendReportsFromServer, 
			   OutputStreamWriter osw, 
			   InvoiceHeader ih,   
			   Language language, 
			   boolean filterOnCustomerLanguage,
			   boolean isNotAustrianDebtor,
			   int copyNumber)
	{
		// Both elements are always added, so callers can read get(0) and get(1); a failed
		// retrieval yields 0 and an empty list.
		ArrayList returnedData = new ArrayList(2);
		int totalPages = 0;
		ArrayList<String> allPdfFiles = new ArrayList<String>();
		
		ArrayList appendixes = null;
		InvoiceAppendix invoiceAppendix = null;
		
		// A retrieval failure is logged and written as an error row, and the invoice then has no
		// appendixes.
		try{
			appendixes = retrieveInvoiceAppendixes(ih.getID());				
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			writeMessageLine(proxyPL, res.getString("msgErrorRetreiveingInvoiceAppendixes") + SPACE + e.getMessage(), true, false);
			appendixes = null;
		}		
		
		if(debug && (appendixes == null || appendixes.size() == 0)) writeDebugMessageLine(proxyPL, "No invoice appendixes were found!");
		
		if(!(appendixes == null || appendixes.size() == 0)){	
			
			for(Iterator itIa = appendixes.iterator(); itIa.hasNext();){
				
				invoiceAppendix = (InvoiceAppendix)itIa.next();
				
				// appendix type 18 is exported with the original only, never with the copies
				if(invoiceAppendix.getInvoiceAppendixType() == 18 && copyNumber > 0){
					if(debug) writeDebugMessageLine(proxyPL, "Skipping appendix type " + invoiceAppendix.getInvoiceAppendixType() + " for invoice copy " + copyNumber);
					continue;
				}
				
				// With a parent above 0, an invoice that is its own parent keeps only type 18, and
				// one with another parent drops type 18. For example, ID 100 with parent 100
				// exports only type 18, and ID 101 with parent 100 exports all other types. A
				// parent of 0 or below excludes nothing here.
				boolean excludeDebacFromAppendixes = 
					(invoiceAppendix.getInvoiceAppendixType() == 18
					&& ih.getParentInvoiceHeaderID() > 0
					&& ih.getParentInvoiceHeaderID() != ih.getID()
					|| (invoiceAppendix.getInvoiceAppendixType() != 18
					&& ih.getParentInvoiceHeaderID() > 0
					&& ih.getParentInvoiceHeaderID() == ih.getID()
					));
										
				if(excludeDebacFromAppendixes) continue;
				
				try{
					// compone il nome del file report
			    	StringBuffer reportNameSB = new StringBuffer();
					// B, bill-to 4711, invoice 900123, code X and copy 1 give A_4711_900123_X_1,
					// with no copy suffix for copy 0.
					reportNameSB.append(isNotAustrianDebtor ? "A" : "I").append("_");
					reportNameSB.append(ih.getBillToCustomer().getNumber());
					reportNameSB.append("_").append(ih.getInvoiceNumber());
					reportNameSB.append("_").append(invoiceAppendix.getCode());
					if(copyNumber > 0) reportNameSB.append("_").append(copyNumber);
					String reportname = reportNameSB.toString();
					
					if(debug) writeDebugMessageLine(proxyPL, "...calling report server for exporting invoice appendix ih=" + ih.getID() + ", invoiceAppendix=" + invoiceAppendix.getID() + ", languageCode=" + language.getCode() + ", fileNameForExport=" + reportname);
					
					String aFileName = sendReportsFromServer.exportInvoiceAppendix(plantProcess.getPlant(), 
																		 ih,
																		 invoiceAppendix,							 
																		 language,
																		 filterOnCustomerLanguage,
																		 ih.getBillToCustomer().getNumber(),
																		 sysSettingWeighingUnit,							 
																		 reportname);
					if(debug) {
						if(aFileName == null){
							writeDebugMessageLine(proxyPL, "...invoice appendix " + invoiceAppendix.getCode() + SPACE + "wasn't exported...  no data was found!");												
						}else{	
							writeDebugMessageLine(proxyPL, "...invoice appendix report exported to " + aFileName);													
						}							
					}
					
					// A null or blank file name adds no pages, file or index line.
					if(aFileName == null || "".equalsIgnoreCase(aFileName.trim())) continue;
					
					// Read right after this export, since the sender reports the pages of the last
					// document it exported.
					int aPages = sendReportsFromServer.getPageCount();
					totalPages += aPages;		
					allPdfFiles.add(aFileName);					
					
					if(debug) writeMessageLine(proxyPL, aFileName, false, false, aPages);
					
			    	// The appendix code takes the type column of the index line.
			    	String idxLine =          String.valueOf(ih.getCustomer().getNumber());
					idxLine = idxLine +  "," + ih.getBillToCustomer().getNumber();
					idxLine = idxLine +  "," + ih.getInvoiceNumber();
					idxLine = idxLine +  "," + invoiceAppendix.getCode();									
					idxLine = idxLine +  "," + aPages + CRLF_;																	
					osw.write(idxLine);
					osw.flush();					
					
				}catch(Exception e){								
					// A failure on one appendix is logged and written as an error row, and the
					// remaining appendixes are still exported.
					ExceptionHandlerServer.handleWithLogOnly(e, "");
					writeMessageLine(proxyPL, res.getString("msgErrorExportingInvoiceAppendix") + SPACE + invoiceAppendix.getCode() + " : " + e.getMessage(), true, false);
				}						
			}			
		}	
		
		// Pages are autoboxed as an Integer at index 0, and the file list sits at index 1.
		returnedData.add(0, totalPages);
		returnedData.add(1, allPdfFiles);
		return returnedData;
	}		
}
