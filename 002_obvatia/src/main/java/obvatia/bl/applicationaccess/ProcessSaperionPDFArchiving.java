/*
 * Exports a plant's documents as PDF files through a report server into a PDFARCHIVING
 * subdirectory of the plant's PDF export path, and for keyword file formats 1 and 2 it also writes
 * a text file with the same base name describing each PDF. doExport reads the plant settings,
 * opens the run log and keeps the report numbers 1 to 6 that are enabled for the plant's keyword
 * file format. It stops early if an EXPORT_READY.TXT file is already present, and otherwise runs
 * one batch method per selected report number. Each batch resets the shared log layout fields and
 * passes this instance to a data-access call, and the public per-document methods write
 * comma-separated document numbers into the log. Once all batches finish, EXPORT_READY.TXT is
 * created, so a later run that finds it logs a message and exports nothing.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.PlantPDFExport;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantPDFExport;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup of this bean its own instance, so the per-run fields below are
 * not shared between lookups.
 */
@Service
@Scope(value = "prototype")
public class ProcessSaperionPDFArchiving implements MethodObject {

    /**
     * Number of document identifiers written on one log line before a line break: the 8th, 16th,
     * 24th and later documents each end a line.
     */
    private static final byte NO_OF_DOCUMENTS_PER_LINE = 8;
    /**
     * Resource bundle holding the localized log messages used throughout the export.
     */
    private ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessSaperionPDFArchiving_Res");
	private PlantProcess plantProcess;
	/**
	 * Created at the start of doExport and set back to null when it finishes normally; every
	 * export method below writes to it, so they can only run while doExport is in progress.
	 */
	private ScheduledProcessLogFile log = null;
	/**
	 * True until the first document of the current batch is logged, so that only later entries get
	 * a leading ", ".
	 */
	private boolean firstDocumentInLog = true;
	/**
	 * Counts documents logged in the current batch, for the line-break rule; a byte wraps from 127
	 * to -128, which is still a multiple of 8, so the every-eighth rhythm survives the wrap.
	 */
	private byte documentsPerLine = 0;
	/**
	 * Value of the plant setting PDFEXPORTPATH; a null or blank value stops the run in
	 * checkExportReadySemaphoreFile.
	 */
	private String PDFExportPath;
	/**
	 * Weight unit setting of the plant, passed through only to the invoice appendix export.
	 */
	private String sysSettingWeighingUnit;
	/**
	 * Report numbers selected in doExport; the numbers 1 to 6 each enable one batch.
	 */
	private ArrayList<Long> reportTypesToExport;
	
	/**
	 * Character set used for every keyword text file, derived from the EXPORTCHARSET plant
	 * setting.
	 */
	private Charset exportCharset;
	/**
	 * PDFARCHIVING directory under PDFExportPath; it is set only by checkExportReadySemaphoreFile,
	 * and both the report sender and getOutputWriter rely on it afterwards.
	 */
	private File exportDirectory;
	// following format is used for all export files
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
	
	/**
	 * Data-access objects used by doExport for loading and by the batch methods to select and
	 * export the documents of each type.
	 */
	private IPDPlantPDFExport pdPlantPDFExport;
	private IPDPackingNote pdPackingNote;
	private IPDWeighingTicket pdWeighingCategory;
	private IPDWorkOrder pdWorkOrder;
	private IPDClientDeliveryNote pdClientDeliveryNote;
	private IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private IPDInvoiceAppendix pdInvoiceAppendix;
	private IPDReportParam pdReportParam;
	private IPDLanguage pdLanguage;
	private IPDPlant pdPlant;
	
	/**
	 * Needs a plantProcess that has a plant and a process; the plant supplies every setting, the
	 * language and the keyword file format for the whole run.
	 */
	public void doExport(PlantProcess plantProcess) throws Exception{

		this.plantProcess = plantProcess;
		
		// The settings are read before the log exists, so a failure here propagates to the caller
		// without any log entry.
		sysSettingWeighingUnit = AppServer.getInstance().getStringSettingValue(this.plantProcess.getPlant(), "WEIGHTUNIT");
		PDFExportPath = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "PDFEXPORTPATH");
		int chset = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "EXPORTCHARSET");
		// The numeric setting is turned into a charset name by ABSUtil; Charset.forName throws if
		// that name is unknown or unsupported.
		exportCharset = Charset.forName(ABSUtil.getCharsetForSystemSetting(chset));
		
		// Stays -1 when the plant process has no job record, and is passed to the log as it is.
		long absLogProcessJobID = -1;
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
		AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
		if(absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
		}
		// The log is named after the process and headed with the plant process's last run time.
		this.log = new ScheduledProcessLogFile(this.plantProcess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(this.plantProcess.getLastRun()), absLogProcessJobID, settingLogDestination);

		// Retrieve data
		ArrayList<PlantPDFExport> plantPDFExports = pdPlantPDFExport.loadAll(plantProcess.getPlant().getID());
		// Plant and language details are loaded outside the try block, so a failure here reaches
		// the caller without a "stopped" message.
		pdPlant.loadInfo(plantProcess.getPlant());
		pdLanguage.loadInfo(plantProcess.getPlant().getLanguage());
		
		reportTypesToExport = new ArrayList<Long>();
		// Keeps a report number only if its export flag is set and its keyword file format equals
		// the plant's. Example: the plant uses format 1, and the rows are report 3 with format 1
		// and report 4 with format 2; only 3 is kept, so only invoices are exported.
		for(PlantPDFExport oneExport : plantPDFExports){
			// Check if the filetype is corresponding with the filetype for the plant
			if(oneExport.isExportPDF() && oneExport.getKeywordFileFormat() == plantProcess.getPlant().getKeywordFileFormat()) {
				reportTypesToExport.add(oneExport.getReportNumber());
			}
		}
		
		try { 
			// False means EXPORT_READY.TXT already exists; the method returns here, but the
			// finally block still ends the log.
			if(!checkExportReadySemaphoreFile()) {
				return;
			}
			SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
			// The report sender is pointed at the export directory, so this call has to follow the
			// semaphore check that sets exportDirectory.
			sendReportsFromServer.initialize(exportDirectory.getAbsolutePath(), 2);
			if(!sendReportsFromServer.testConnection()) {
				log.addMessageLinePlusNewLine(res.getString("msgConnotConnectToReportServer"), 3);
				// This plain Exception is not one of the rethrown types, so it ends in the general
				// catch below and doExport returns normally after logging.
				throw new Exception("");
			}
			// With no selected report number, nothing is exported, no semaphore file is created
			// and no finish message is logged.
			if((reportTypesToExport != null) && (reportTypesToExport.size() > 0)) {
				// Batches run in the fixed order 1 to 6, whatever order the settings rows were
				// loaded in.
				if(reportTypesToExport.contains(1L)) {
					doExportDeliveryNotes(sendReportsFromServer);
				}
				if(reportTypesToExport.contains(2L)) {
					doExportWeighingTickets(sendReportsFromServer);
				}
				if(reportTypesToExport.contains(3L)) {
					doExportInvoices(sendReportsFromServer);
				}
				if(reportTypesToExport.contains(4L)) {
					doExportInvoiceAppendices(sendReportsFromServer);
				}
				if(reportTypesToExport.contains(5L)) {
					doExportSaleNotes(sendReportsFromServer);
				}
				if(reportTypesToExport.contains(6L)) {
					doExportClientDeliveryNotes(sendReportsFromServer);
				} 
				// Create EXPORT_READY.TXT file
				createExportReadySemaphoreFile();
				// Logged only after the semaphore file step, which does not throw when creation
				// merely returns false.
				this.log.addMessageLinePlusNewLine(res.getString("msgDocumentsExportFinish"));
			}
		}
		catch(ServerArchipelException | IOException ex) {
			this.log.addMessageLinePlusNewLine(res.getString("msgStopped"), 3);
			throw ex;
		}				
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// A failure while ending the log is only logged, so it cannot replace an exception
			// already on its way out.
			try {
				if(this.log != null) {
					this.log.end();
				}
			}
			catch(Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// Only reached when no exception escapes; the early return above skips this line.
		this.log = null;
	}
	
	
	/* ************************************************************************
	 * Export Packing notes
	 * ***********************************************************************/
	public void doExportDeliveryNotes(SendReportsFromServer sendReportsFromServer) throws ServerArchipelException {
		// Resets the log layout fields and then hands this instance, the sender and the plant ID
		// to the packing note data access; the closing empty line ends the last, partly filled log
		// line.
		this.log.addMessageLinePlusNewLine(res.getString("DeliveryNotes"));
		firstDocumentInLog = true;
		documentsPerLine = 0;
		pdPackingNote.exportToSaperionPDFArchiving(sendReportsFromServer, plantProcess.getPlant().getID(), this);
		this.log.addMessageLineWithNoTimestamp("", -1, true);
	}	
	/**
	 * The PDF and its keyword file share one base name. Example: note 1234, process unit code A1,
	 * invoice unit code B2 gives DELIVERYNOTE_1234_A1_B2.
	 */
	public void exportDeliveryNote(SendReportsFromServer sendReportsFromServer, PackingNote packingNote) throws Exception {
		String filename = "DELIVERYNOTE_" + packingNote.getNoteNumber() + "_" + packingNote.getProcessBU().getCode() + "_" + packingNote.getInvoiceBU().getCode();
		sendReportsFromServer.exportDeliveryNote(plantProcess.getPlant(), packingNote, filename);
		
		// Format 1 keyword line: customer number, note number, process unit code, invoice unit
		// code, department number, distribution point number, delivery date.
		if(plantProcess.getPlant().getKeywordFileFormat() == 1) {
			// Create text file containing details of .PDF file
			OutputStreamWriter osw = getOutputWriter(filename+".txt");
			
			StringBuilder line = new StringBuilder();
			line.append(packingNote.getDistributionPoint().getDepartment().getCustomer().getNumber());
			line.append(",");
			line.append(packingNote.getNoteNumber());
			line.append(",");
			line.append(packingNote.getProcessBU().getCode());
			line.append(",");
			line.append(packingNote.getInvoiceBU().getCode());
			line.append(",");
			line.append(packingNote.getDistributionPoint().getDepartment().getNumber());
			line.append(",");
			line.append(packingNote.getDistributionPoint().getDistributionPointNumber());
			line.append(",");
			// The delivery date is written as two-digit day, two-digit month and four-digit year
			// with no separators.
			line.append(dateFormat.format(packingNote.getDeliveryDate()));

			osw.write(line.toString());
			osw.flush();
			// Closing the writer also closes the file stream opened in getOutputWriter.
			osw.close();
		} 
		// The first document of a batch is logged bare and every later one gets a ", " prefix, so
		// the numbers form one comma-separated list.
		if(!firstDocumentInLog) {
			this.log.addMessageLineWithNoTimestamp(", " + packingNote.getNoteNumber(), -1, false);
		}
		else {
			this.log.addMessageLineWithNoTimestamp(String.valueOf(packingNote.getNoteNumber()), -1, false);
		}
		documentsPerLine++;
		// After every eighth document a line break is added; the batch method adds one more at the
		// end.
		if(documentsPerLine % NO_OF_DOCUMENTS_PER_LINE == 0) {				
			this.log.addMessageLineWithNoTimestamp("", -1, true);
		}
		firstDocumentInLog = false;
	}
	
	
	/* ************************************************************************
	 * Export Weighing Tickets 
	 * ***********************************************************************/
	private void doExportWeighingTickets(SendReportsFromServer sendReportsFromServer) throws ServerArchipelException {
		// Same flow as the delivery notes, using the weighing ticket data access held in
		// pdWeighingCategory.
		this.log.addMessageLinePlusNewLine(res.getString("WeighingTickets"));
		firstDocumentInLog = true;
		documentsPerLine = 0;
		pdWeighingCategory.exportToSaperionPDFArchiving(sendReportsFromServer, plantProcess.getPlant().getID(), this);
		this.log.addMessageLineWithNoTimestamp("", -1, true);
	}
	
	/**
	 * File name WEIGHINGTICKET_<ticket number>_<process unit code>_<invoice unit code>, and a
	 * format 1 keyword line of customer number, ticket number, both unit codes and weighing date.
	 */
	public void exportWeighingTicket(SendReportsFromServer sendReportsFromServer, WeighingTicket weighingTicket) throws Exception {
		String filename = "WEIGHINGTICKET_" + weighingTicket.getTicketNumber() + "_" + weighingTicket.getProcessBU().getCode() + "_" + weighingTicket.getInvoiceBU().getCode();
		sendReportsFromServer.exportWeighingTicket(plantProcess.getPlant(), weighingTicket, filename);
		
		if(plantProcess.getPlant().getKeywordFileFormat() == 1) {
			// Create text file containing details of .PDF file
			OutputStreamWriter osw = getOutputWriter(filename+".txt");

			StringBuilder line = new StringBuilder();
			line.append(weighingTicket.getCustomer().getNumber());
			line.append(",");
			line.append(weighingTicket.getTicketNumber());
			line.append(",");
			line.append(weighingTicket.getProcessBU().getCode());
			line.append(",");
			line.append(weighingTicket.getInvoiceBU().getCode());
			line.append(",");
			line.append(dateFormat.format(weighingTicket.getWeighingDate()));
			
			osw.write(line.toString());
			osw.flush();
			osw.close();
		}  
		if(!firstDocumentInLog) {
			this.log.addMessageLineWithNoTimestamp(", " + weighingTicket.getTicketNumber(), -1, false);
		}
		else {
			this.log.addMessageLineWithNoTimestamp(String.valueOf(weighingTicket.getTicketNumber()), -1, false);
		}
		documentsPerLine++;
		if(documentsPerLine % NO_OF_DOCUMENTS_PER_LINE == 0) {				
			this.log.addMessageLineWithNoTimestamp("", -1, true);
		}
		firstDocumentInLog = false;
	}
	
	
	/* ************************************************************************
	 * Export Invoices
	 * ***********************************************************************/
	private void doExportInvoices(SendReportsFromServer sendReportsFromServer) throws ServerArchipelException {
		// Unlike the other batches, the data access returns the invoices, and this loop exports
		// them one at a time so that one failing invoice does not stop the rest.
		this.log.addMessageLinePlusNewLine(res.getString("Invoices"));
		firstDocumentInLog = true;
		ArrayList<InvoiceHeader> ihList = pdGenericInvoiceHeaderForExport.exportToSaperionPDFArchiving(sendReportsFromServer, plantProcess.getPlant());
		for(InvoiceHeader ih : ihList) {
			exportSingleInvoice(sendReportsFromServer, ih);
		}
		// The line counter is reset after the loop here, not before it.
		documentsPerLine = 0;
		this.log.addMessageLineWithNoTimestamp("", -1, true);
	}
	
	/**
	 * The archived flag is set to Y only after the PDF and keyword file are written; any exception
	 * is written to the server log and the run log with the invoice number, and then the loop goes
	 * on with the flag left unset.
	 */
	@AbsTransactional(doCommit = true)
	public void exportSingleInvoice(SendReportsFromServer sendReportsFromServer, InvoiceHeader ih) throws ServerArchipelException {
		try {
			exportInvoice(sendReportsFromServer, ih);
			pdGenericInvoiceHeaderForExport.updateColumn("invoiceheader", "pdfarchived", ih.getID(), "Y");
		}
		catch(Exception e) {
			ExceptionHandlerServer.addToLog("Invoice " + ih.getInvoiceNumber() + " not exported, reason: " + e.getMessage());
			this.log.addMessageLineWithNoTimestamp("Invoice " + ih.getInvoiceNumber() + " not exported, reason: " + e.getMessage(), -1, true);
		}
	}
	
	/**
	 * The file name depends on the keyword format. A split child is an invoice whose parent ID is
	 * positive and differs from its own ID; other formats leave the name null, and it is passed on
	 * as it is.
	 */
	public void exportInvoice(SendReportsFromServer sendReportsFromServer, InvoiceHeader invoice) throws Exception {
		String filename = null;
		if(plantProcess.getPlant().getKeywordFileFormat() == 1) {
			if(invoice.getParentInvoiceHeaderID() > 0 && invoice.getParentInvoiceHeaderID() != invoice.getID() ) {
				String sInvoicenumber = String.valueOf(invoice.getInvoiceNumber());
				// Keeps the last three digits of the invoice number, e.g. 1234567 becomes 567; the
				// number 0 or any number shorter than three digits becomes "0", e.g. 42 becomes 0.
				sInvoicenumber = !"0".equals(sInvoicenumber) && sInvoicenumber.length() >= 3 ? sInvoicenumber.substring(sInvoicenumber.length() - 3, sInvoicenumber.length()) : "0";
				filename = "IN_" + invoice.getParentInvoiceHeaderNumber() + "_" + invoice.getInvoiceBusinessUnit().getCode() + "_" + sInvoicenumber;
			}
			else {
				filename = "INVOICE_" + invoice.getInvoiceNumber() + "_" + invoice.getInvoiceBusinessUnit().getCode();
			}
		}
		else if(plantProcess.getPlant().getKeywordFileFormat() == 2) {
			// In format 2 a split child produces no PDF, no keyword file and no log entry.
			if(invoice.getParentInvoiceHeaderID() > 0 && invoice.getParentInvoiceHeaderID() != invoice.getID() ) { // Only export for head invoice
				return;
			}
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyy");
			String invoiceDate = simpleDateFormat.format(invoice.getInvoiceDate());
			SimpleDateFormat formatter = new SimpleDateFormat("HHmmssSSS");
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			// HHmmssSSS always yields nine digits, so the cut to eight drops the last millisecond
			// digit, e.g. 14:03:07.891 gives 14030789.
			String creationTimestamp = formatter.format(timestamp);
			if(creationTimestamp.length() > 8) {
				creationTimestamp = creationTimestamp.substring(0, 8);
			}
			
			// Example: unit code B2 and a creation time of 14:03:07.891 give Rech, then B2, then
			// an underscore, then the six-digit invoice date, then 14030789. The time part makes
			// names differ between runs.
			filename = "Rech" + invoice.getInvoiceBusinessUnit().getCode() + "_" + invoiceDate +	creationTimestamp;
		}
		
		// The PDF is created before the keyword file, and a failure here prevents the keyword file
		// and the log entry.
		createInvoicePDFFile(sendReportsFromServer, invoice, filename);
		
		// Used only by the format 2 keyword file.
		SimpleDateFormat dateWithDots = new SimpleDateFormat("dd.MM.yyyy");
		// Format 1 line: invoice number, unit code, customer number, bill-to number, date,
		// split-up code, and parent number; a missing split-up code gives an empty field.
		if(plantProcess.getPlant().getKeywordFileFormat() == 1) {
			// Create text file containing details of .PDF file
			OutputStreamWriter osw = getOutputWriter(filename+".txt");
			
			StringBuilder line = new StringBuilder();
			line.append(invoice.getInvoiceNumber());
			line.append(",");
			line.append(invoice.getInvoiceBusinessUnit().getCode());
			line.append(",");
			line.append(invoice.getCustomer().getNumber());
			line.append(",");
			line.append(invoice.getBillToCustomer().getNumber());
			line.append(",");
			line.append(dateFormat.format(invoice.getInvoiceDate()));
			line.append(",");
			line.append(invoice.getSplitUpCode() != null ? invoice.getSplitUpCode() : "");
			line.append(",");
			// Only split children carry the parent invoice number; for any other invoice the line
			// ends with an empty field after the last comma.
			if(invoice.getParentInvoiceHeaderID() > 0 && invoice.getParentInvoiceHeaderID() != invoice.getID() ) { 
				// Only export identification of head invoice if split invoices exist
				line.append(invoice.getParentInvoiceHeaderNumber());
			}
			else {
				line.append("");
			}
			osw.write(line.toString());

			osw.flush();
			osw.close();
		}
		else if(plantProcess.getPlant().getKeywordFileFormat() == 2) {
			// Format 2 writes one value per line with the platform line separator: unit code, two
			// name lines, zip code, city, bill-to number, invoice number, date with dots, end
			// year, and the legal entity code or 9999 when the unit has none.
			OutputStreamWriter osw = getOutputWriter(filename+".txt");
			
			StringBuilder line = new StringBuilder();
			line.append(invoice.getInvoiceBusinessUnit().getCode());
			line.append(System.lineSeparator());
			// Split level 0 uses the bill-to name and extra name 1; a split invoice uses its
			// split-up description and the contact person's name, each empty when null.
			if(invoice.getSplitLevel() == 0) {
				line.append(invoice.getBillToCustomer().getName());
				line.append(System.lineSeparator());
				line.append(invoice.getExtraName1());
			}
			else {
				// If split invoice, send Name1 = Print Descr, Name 2 = Contact person of splitinvoice
				line.append(invoice.getSplitUpDesc() != null ? invoice.getSplitUpDesc() : "");
				line.append(System.lineSeparator());
				line.append(invoice.getContactPerson() != null && invoice.getContactPerson().getName() != null ? invoice.getContactPerson().getName() : "");
			}
			line.append(System.lineSeparator());
			line.append(invoice.getZipCode());
			line.append(System.lineSeparator());
			line.append(invoice.getCity());
			line.append(System.lineSeparator());
			line.append(invoice.getBillToCustomer().getNumber());
			line.append(System.lineSeparator());
			line.append(invoice.getInvoiceNumber());
			line.append(System.lineSeparator());
			line.append(dateWithDots.format(invoice.getInvoiceDate()));
			line.append(System.lineSeparator());
			line.append(invoice.getEndYear());
			line.append(System.lineSeparator());
			line.append(invoice.getInvoiceBusinessUnit().getLegalEntity() != null ? invoice.getInvoiceBusinessUnit().getLegalEntity().getCode() : "9999");
			
			osw.write(line.toString());
			osw.flush();
			osw.close();
		}
		if(!firstDocumentInLog) {
			this.log.addMessageLineWithNoTimestamp(", " + invoice.getInvoiceNumber(), -1, false);
		}
		else {
			this.log.addMessageLineWithNoTimestamp(String.valueOf(invoice.getInvoiceNumber()), -1, false);
		}
		documentsPerLine++;
		if(documentsPerLine % NO_OF_DOCUMENTS_PER_LINE == 0) {				
			this.log.addMessageLineWithNoTimestamp("", -1, true);
		}
		firstDocumentInLog = false;
	}
	
	/**
	 * The language code comes from the invoice customer, or from the plant when there is no
	 * customer, and stays empty if the plant is null. The invoice type picks the report: 1 is
	 * consolidated, 3 is direct US, 4 is periodical, and any other value is direct EU.
	 */
	private String createInvoicePDFFile(SendReportsFromServer sendReportsFromServer, InvoiceHeader ih, String filename ) throws ServerArchipelException {
		Customer cust = ih.getCustomer();
		long reportRunID = -1;
		String languageCode = "";
		if(plantProcess.getPlant() != null) {
			languageCode = cust == null ? plantProcess.getPlant().getLanguage().getCode() : cust.getLanguage().getCode();
		}
		int type = SendReportsFromServer.getInvoiceType(ih.getID(), ih.getParentInvoiceHeaderID(), ih.getInvoiceFrequency().getInvoiceFrequencyNumber(), false);
		String fileName = null;
		try {
			// Every branch first creates the report parameters, so the report run ID passed to the
			// sender belongs to this invoice.
			switch(type) {
				case 1:
					reportRunID = createReportParamForInvoice(ih);
					fileName = sendReportsFromServer.exportConsolidatedInvoice(plantProcess.getPlant(), ih, reportRunID, languageCode, filename);
					break;
				case 3:
					reportRunID = createReportParamForInvoice(ih);
					fileName = sendReportsFromServer.exportDirectInvoiceUS(plantProcess.getPlant(), ih, reportRunID, languageCode, true, filename);
					break;
				case 4:
					reportRunID = createReportParamForInvoice(ih);
					fileName =  sendReportsFromServer.exportPeriodicalInvoice(plantProcess.getPlant(), ih, reportRunID, languageCode, false, filename);
					break;
				default:
					reportRunID = createReportParamForInvoice(ih);
					fileName = sendReportsFromServer.exportDirectInvoiceEU(plantProcess.getPlant(), ih, reportRunID, languageCode, true, filename);
			}
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// The handled exception is rethrown with its message, which exportSingleInvoice then
			// writes to the run log.
			throw new ServerArchipelException(ex.getMessage());
		}
		return fileName;
	}
	
	/**
	 * Stores one ReportParam built from the invoice ID and 0, and returns the long produced by
	 * createReportParams; on failure it logs and returns -1, which the caller still passes to the
	 * report sender.
	 */
	private long createReportParamForInvoice(InvoiceHeader ih) {
		try {
			ArrayList<ReportParam> params = new ArrayList<ReportParam>();
			ReportParam rp = new ReportParam(ih.getID(), 0);
			params.add(rp);
			return pdReportParam.createReportParams(params);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return -1;
		}
	}
	
	/* ************************************************************************
	 * Export Invoice Appendices
	 * ***********************************************************************/
	private void doExportInvoiceAppendices(SendReportsFromServer sendReportsFromServer) throws ServerArchipelException {
		// The appendix data access receives the whole plant and this instance; the line counter is
		// reset only after it returns.
		this.log.addMessageLinePlusNewLine(res.getString("InvoiceAppendices"));
		firstDocumentInLog = true;
		pdInvoiceAppendix.exportToSaperionPDFArchiving(sendReportsFromServer, plantProcess.getPlant(), this);
		documentsPerLine = 0;
		this.log.addMessageLineWithNoTimestamp("", -1, true);
	}
	
	/**
	 * File name APPENDIX_<invoice number>_<appendix code>. The customer's language is used, with
	 * filtering on it, when that language translates descriptions; otherwise the plant language is
	 * used without that filter.
	 */
	public void exportInvoiceAppendix(SendReportsFromServer sendReportsFromServer, InvoiceHeader invoice, InvoiceAppendix appendix) throws Exception {
		String filename = "APPENDIX_" + invoice.getInvoiceNumber() + "_" + appendix.getCode();
		boolean filterOnCustomerLanguage = false;
		Language language = null;
		if(invoice.getCustomer() != null && invoice.getCustomer().getLanguage() != null && invoice.getCustomer().getLanguage().isTranslateDescription()) {
			// Try linked language to customer first
			language = invoice.getCustomer().getLanguage();
			filterOnCustomerLanguage = true;
		}
		else {
			// Try linked language to plantfirst
			language = plantProcess.getPlant().getLanguage();
			filterOnCustomerLanguage = false;
		}
		String result = sendReportsFromServer.exportInvoiceAppendix(plantProcess.getPlant(), invoice, appendix, language, filterOnCustomerLanguage, invoice.getBillToCustomer().getNumber(), sysSettingWeighingUnit, filename);
		// Appendices get a keyword file only for format 1 and only when a PDF was produced; the
		// log entry below is written in every case.
		if(plantProcess.getPlant().getKeywordFileFormat() == 1) {
			if(result != null) {
				// result is null when no PDF file was created above
				// Create text file containing details of .PDF file
				OutputStreamWriter osw = getOutputWriter(filename+".txt");
				
				StringBuilder line = new StringBuilder();
				line.append(invoice.getInvoiceNumber());
				line.append(",");
				line.append(appendix.getCode());
				line.append(",");
				line.append(invoice.getInvoiceBusinessUnit().getCode());
				line.append(",");
				// Line fields: invoice number, appendix code, unit code, customer and bill-to
				// numbers, date, split-up code and, for split children only, the parent invoice
				// number.
				line.append(invoice.getCustomer().getNumber());
				line.append(",");
				line.append(invoice.getBillToCustomer().getNumber());
				line.append(",");
				line.append(dateFormat.format(invoice.getInvoiceDate()));
				line.append(",");
				line.append(invoice.getSplitUpCode() != null ? invoice.getSplitUpCode() : "");
				line.append(",");
				if(invoice.getParentInvoiceHeaderID() > 0 && invoice.getParentInvoiceHeaderID() != invoice.getID() ) {
					// Only export identification of head invoice if split invoices exist
					line.append(invoice.getParentInvoiceHeaderNumber());
				}
				else {
					line.append("");
				}
	
				osw.write(line.toString());
				osw.flush();
				osw.close();
			}
		} 
		// Appendices are logged by appendix code, not by invoice number.
		if(!firstDocumentInLog) {
			this.log.addMessageLineWithNoTimestamp(", " + appendix.getCode(), -1, false);
		}
		else {
			this.log.addMessageLineWithNoTimestamp(appendix.getCode(), -1, false);
		}
		documentsPerLine++;
		if(documentsPerLine % NO_OF_DOCUMENTS_PER_LINE == 0) {				
			this.log.addMessageLineWithNoTimestamp("", -1, true);
		}
		firstDocumentInLog = false;
	}	
	
	/* ************************************************************************
	 * Export Sales Notes
	 * ***********************************************************************/
	private void doExportSaleNotes(SendReportsFromServer sendReportsFromServer) throws ServerArchipelException {
		// Same flow as the delivery notes, using the work order data access.
		this.log.addMessageLinePlusNewLine(res.getString("SalesNotes"));
		firstDocumentInLog = true;
		documentsPerLine = 0;
		pdWorkOrder.exportToSaperionPDFArchiving(sendReportsFromServer, plantProcess.getPlant().getID(), this);
		this.log.addMessageLineWithNoTimestamp("", -1, true);
	}	
	
	/**
	 * File name SALESNOTE_<work order number>_<unit code>_<invoice unit code>; the format 1 line
	 * also holds customer, department and distribution point numbers, and both request and
	 * confirmation dates.
	 */
	public void exportSalesNote(SendReportsFromServer sendReportsFromServer, WorkOrder workOrder) throws Exception {
		String filename = "SALESNOTE_" + workOrder.getWorkOrderNumber() + "_" + workOrder.getBusinessUnit().getCode() + "_" + workOrder.getInvoiceBusinessUnit().getCode();
		sendReportsFromServer.exportSalesNote(plantProcess.getPlant(), workOrder, filename);

		if(plantProcess.getPlant().getKeywordFileFormat() == 1) {
			// Create text file containing details of .PDF file
			OutputStreamWriter osw = getOutputWriter(filename+".txt");
			
			StringBuilder line = new StringBuilder();
			line.append(workOrder.getWorkOrderNumber());
			line.append(",");
			line.append(workOrder.getBusinessUnit().getCode());
			line.append(",");
			line.append(workOrder.getInvoiceBusinessUnit().getCode());
			line.append(",");
			line.append(workOrder.getDistributionPoint().getDepartment().getCustomer().getNumber());
			line.append(",");
			line.append(workOrder.getDistributionPoint().getDepartment().getNumber());
			line.append(",");
			line.append(workOrder.getDistributionPoint().getDistributionPointNumber());
			line.append(",");
			line.append(dateFormat.format(workOrder.getRequestDate()));
			line.append(",");
			line.append(dateFormat.format(workOrder.getConfirmationDate()));
			
			osw.write(line.toString());
			osw.flush();
			osw.close();
		}
		if(!firstDocumentInLog) {
			this.log.addMessageLineWithNoTimestamp(", " + workOrder.getWorkOrderNumber(), -1, false);
		}
		else {
			this.log.addMessageLineWithNoTimestamp(String.valueOf(workOrder.getWorkOrderNumber()), -1, false);
		}
		documentsPerLine++;
		if(documentsPerLine % NO_OF_DOCUMENTS_PER_LINE == 0) {				
			this.log.addMessageLineWithNoTimestamp("", -1, true);
		}
		firstDocumentInLog = false;
	}
	
	
	/* ************************************************************************
	 * Export Client Delivery Notes
	 * ***********************************************************************/
	private void doExportClientDeliveryNotes(SendReportsFromServer sendReportsFromServer) throws ServerArchipelException {
		// Same flow as the delivery notes, using the client delivery note data access.
		this.log.addMessageLinePlusNewLine(res.getString("ClientDeliveryNotes"));
		firstDocumentInLog = true;
		documentsPerLine = 0;
		pdClientDeliveryNote.exportToSaperionPDFArchiving(sendReportsFromServer, plantProcess.getPlant().getID(), this);
		this.log.addMessageLineWithNoTimestamp("", -1, true);
	}	

	public void exportClientDeliveryNote(SendReportsFromServer sendReportsFromServer, ClientDeliveryNote note) throws Exception {
		// The invoice unit is optional: note 77 with process unit P1 and no invoice unit gives
		// CLIENTDELIVERYNOTE_77_P1, and its keyword field is left empty.
		String filename = "CLIENTDELIVERYNOTE_" + note.getNoteNumber() + "_" + note.getProcessBU().getCode() + (note.getInvoiceBU() != null ? "_" + note.getInvoiceBU().getCode() : "");
		sendReportsFromServer.exportClientDeliveryNote(plantProcess.getPlant(), note, filename);
		
		if(plantProcess.getPlant().getKeywordFileFormat() == 1) {
			// Create text file containing details of .PDF file
			OutputStreamWriter osw = getOutputWriter(filename+".txt");
			
			StringBuilder line = new StringBuilder();
			// Format 1 line: customer number, note number, process unit code, invoice unit code or
			// empty, client number, delivery date.
			line.append(note.getCustomer().getNumber());
			line.append(",");
			line.append(note.getNoteNumber());
			line.append(",");
			line.append(note.getProcessBU().getCode());
			line.append(",");
			line.append(note.getInvoiceBU() != null ? note.getInvoiceBU().getCode() : "");
			line.append(",");
			line.append(note.getClient().getClientNumber());
			line.append(",");
			line.append(dateFormat.format(note.getDeliveryDate()));

			osw.write(line.toString());
			osw.flush();
			osw.close();
		} 
		if(!firstDocumentInLog) {
			this.log.addMessageLineWithNoTimestamp(", " + note.getNoteNumber(), -1, false);
		}
		else {
			this.log.addMessageLineWithNoTimestamp(String.valueOf(note.getNoteNumber()), -1, false);
		}
		documentsPerLine++;
		if(documentsPerLine % NO_OF_DOCUMENTS_PER_LINE == 0) {				
			this.log.addMessageLineWithNoTimestamp("", -1, true);
		}
		firstDocumentInLog = false;
	}
	
	
	/* Helper methods */
	private OutputStreamWriter getOutputWriter(String filename) throws Exception {
		// Requires exportDirectory to be set; the caller owns the returned writer and must close
		// it.
		File file = new File(exportDirectory, filename);
		// Append is false, so an existing file with the same name is overwritten.
		FileOutputStream fos = new FileOutputStream(file.getAbsolutePath(), Boolean.FALSE);
		OutputStreamWriter osw = new OutputStreamWriter(fos, exportCharset);	
		return osw;
	}
	
	/**
	 * Sets exportDirectory as a side effect and returns whether an export may run. A blank path
	 * throws ServerArchipelException, which doExport logs as stopped and rethrows; a path that
	 * does not exist throws a plain Exception, which doExport only hands to the exception handler.
	 */
	private boolean checkExportReadySemaphoreFile() throws Exception {
		if(PDFExportPath == null || PDFExportPath.trim().equals("")) {
			this.log.addMessageLinePlusNewLine(res.getString("msgNoDirectorySpecifiedInPDFExportPath"), 3);
			throw new ServerArchipelException("");
		}
		File directory = new File(PDFExportPath + File.separator);
		if(directory.exists()) {
			exportDirectory = new File(PDFExportPath + File.separator + "PDFARCHIVING");
			if(!exportDirectory.exists()){
				// mkdir creates only the PDFARCHIVING level, which is enough because its parent is
				// known to exist here.
				boolean createOK = exportDirectory.mkdir();
				if(!createOK){
					this.log.addMessageLinePlusNewLine(res.getString("msgCouldNotCreateDirectoryForExport"), 3);
					throw new ServerArchipelException("");
				}
			}
			// Check if EXPORT_READY file already exists
			File exportReadyFile = new File(exportDirectory, "EXPORT_READY.TXT");
			// Finding the file means an earlier run already exported; this is logged and false is
			// returned, so doExport skips all exports.
			if(exportReadyFile.exists()) {
				this.log.addMessageLinePlusNewLine(res.getString("msgDocumentsAlreadyExported"), 1);
				return false;
			}
			// If not, report can be executed
			return true;
		}
		else {
			this.log.addMessageLinePlusNewLine(res.getString("msgExportPDFPathDoesNotExist"), 3);
			throw new Exception("");
		}
	}
	
	private void createExportReadySemaphoreFile() throws ServerArchipelException, IOException {
		// Builds the same location as exportDirectory from PDFExportPath again, so both must point
		// at the same directory.
		File file = new File(PDFExportPath + File.separator + "PDFARCHIVING", "EXPORT_READY.TXT");
		if(!file.exists()){
			boolean createOK = file.createNewFile();
			// A false result is only logged and the run still reports success; an IOException from
			// createNewFile goes on to doExport's stopped branch.
			if(!createOK){
				this.log.addMessageLinePlusNewLine(res.getString("msgCouldNotCreateExportReadyFile"), 3);
			}
		}
	}

}
