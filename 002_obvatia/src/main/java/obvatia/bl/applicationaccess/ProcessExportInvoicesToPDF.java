/*
 * Exports invoices of one plant as PDF files into a directory set per plant, as a scheduled plant
 * process. initialize must run before run, because run and the export steps use the stored
 * process, plant and resource bundle. run opens the process log, checks the export directory and
 * the report server connection, then passes the report sender and itself to the invoice export
 * query. exportInvoice handles one invoice: it renders the file through createPDFFile and then
 * stamps the invoice with the export date. A failure on one invoice is only logged, while a
 * failure of the run rolls back the transaction and is rethrown.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ProcessExportInvoicesToPDF implements MethodObject {

	private final static String SPACE = " ";
	/**
	 * Static, so every instance shares the bundle that the latest initialize call loaded.
	 */
	protected static ABSResourceBundle res;
	private PlantProcess plantProcess;
	private int settingLogDestination;
	private String settingExpDir;

	private IPDInvoiceHeader pdInvoiceHeader;

	private IPDGenericInvoiceHeaderForExport pdInvoiceHeaderForExport;

	private IPDPlant pdPlant;

	private Plant plant;

	private IPDReportParam pdReportParam;

	/**
	 * Fixed when the instance is created, so every invoice exported by this instance gets the same
	 * date.
	 */
	private Date today = new Date(System.currentTimeMillis());

	/**
	 * Created in run and cleared after a successful run, so exportInvoice and
	 * checkValueOfSystemSettings work only while run is in progress.
	 */
	private ScheduledProcessLogFile log = null;

	// Invoice export to PDF

	public void initialize(PlantProcess process) throws ServerArchipelException {
		this.plantProcess = process;
		res = ABSResourceBundle.getBundle("ProcessExportInvoicesToPDF_Res");
		plant = process.getPlant();
		pdPlant.load(plant);
	}

	public void readSystemSettings() throws Exception {
		// read system settings
		settingExpDir = AppServer.getInstance().getStringSettingValue(plant, "PDFEXPORTPATH");
	}

	/**
	 * Both a blank or missing path and a path that does not exist abort the run, and the log line
	 * carries the reason because the thrown exception has an empty message.
	 */
	private void checkValueOfSystemSettings() throws Exception {
		File dir;
		if (settingExpDir != null && !settingExpDir.trim().equals("")) {
			dir = new File(settingExpDir + File.separator);
			if (!dir.exists()) {
				log.addMessageLinePlusNewLine(res.getString("msgDoesNotExist"), 3);
				throw new Exception("");
			}
		} else {
			log.addMessageLinePlusNewLine(res.getString("msgNoDirectory"), 3);
			throw new Exception("");
		}
	}

	public void run() throws Exception {
		long size;
		long absLogProcessJobID = -1;

		// This is read outside the try, so a failure here skips the stopped message and the
		// rollback.
		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);

		try {
			AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
			// With no job, the log gets the job ID -1.
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}

			log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
					ABSUtil.getTimestampToString(plantProcess.getLastRun()), absLogProcessJobID, settingLogDestination);

			// Kontrolle Diverses
			readSystemSettings();

			// prüfe ob das Exportverzeichnis existiert
			checkValueOfSystemSettings();

			// Test der connection zum Report Server
			SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);
			sendReports.initialize(settingExpDir, 1);

			// A failed test aborts the run before any invoice is queried.
			if (!sendReports.testConnection()) {
				log.addMessageLinePlusNewLine(res.getString("msgErrorConnectingReportServer"), 3);
				throw new Exception("");
			}

			size = pdInvoiceHeaderForExport.getInvoicesForExportToPDF(sendReports, plantProcess.getPlant().getID(), this);

			// If no invoices were exported, the run counts as failed, which also rolls back.
			if (size == 0) {
				log.addMessageLinePlusNewLine(res.getString("msgNoInvoices"), 3);
				throw new Exception("");
			}

			Transaction.commit();
		} catch (Exception ex) {
			// This is reached by every failure above, including the empty-message exceptions that
			// were raised only to stop the run.
			log.addMessageLinePlusNewLine(res.getString("msgStopped"), 3);
			Transaction.rollback();
			throw ex;
		} finally {
			try {
				if (log != null) {
					log.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// This is reached only on success, since the catch rethrows.
		log = null;
	}

	public void exportInvoice(SendReportsFromServer sendReports, InvoiceHeader ih) {
		String message;
		String errStr = null;

		try {
			// Set first, so the catch has the failure text for any later step.
			errStr = res.getString("msgPDFNotExp");
			// A null file name is turned into an exception, so the invoice is not stamped and only
			// the failure line is logged.
			if (createPDFFile(sendReports, ih) == null) {
				throw new Exception("");
			}
			// Marks the invoice as exported with today's date, but only after createPDFFile has
			// returned a file name.
			pdInvoiceHeader.updateColumn("INVOICEHEADER", "EXPORTITELLA", ih.getID(), today);

			message = res.getString("InvoiceNumber") + SPACE + ih.getInvoiceNumber() + SPACE
					+ res.getString("msgPDFCreated");
			log.addMessageLinePlusNewLine(message);
		} catch (Exception ex) {
			try {
				log.addMessageLinePlusNewLine(
						res.getString("InvoiceNumber") + SPACE + ih.getInvoiceNumber() + SPACE + errStr, 3);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}

	/**
	 * Returns the ID that createReportParams gives for a single parameter holding the invoice ID,
	 * or -1 if that fails; -1 is still passed on to the export.
	 */
	private long createReportParamForInvoice(InvoiceHeader ih) {
		try {
			ArrayList<ReportParam> params = new ArrayList<ReportParam>();
			ReportParam rp = new ReportParam(ih.getID(), 0);
			params.add(rp);
			return pdReportParam.createReportParams(params);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return -1;
		}
	}

	private String createPDFFile(SendReportsFromServer sendReports, InvoiceHeader ih) throws ServerArchipelException {
		Customer cust = ih.getCustomer();
		long reportRunID = -1;
		String languageCode = "";

		if (plant != null) {
			// The customer's language wins, and the plant's language is used only when the invoice
			// has no customer. Without a plant, the plant comes from the invoice's business unit.
			languageCode = (cust == null) ? plant.getLanguage().getCode() : cust.getLanguage().getCode();
		} else {
			languageCode = (cust == null) ? ih.getInvoiceBusinessUnit().getPlant().getLanguage().getCode()
					: cust.getLanguage().getCode();
		}

		// Type 1 is a consolidated invoice, 3 the US direct layout, 4 a periodical invoice, and
		// any other value the EU direct layout.
		int type = SendReportsFromServer.getInvoiceType(ih.getID(), ih.getParentInvoiceHeaderID(),
				ih.getInvoiceFrequency().getInvoiceFrequencyNumber(), false);
		String fileName = null;

		try {
			switch (type) {
			default: {
				reportRunID = createReportParamForInvoice(ih);

				fileName = sendReports.exportDirectInvoiceEU(
						(plant == null) ? ih.getInvoiceBusinessUnit().getPlant() : plant, ih, reportRunID, languageCode,
						true);
				break;
			}

			case 3: {
				reportRunID = createReportParamForInvoice(ih);
				fileName = sendReports.exportDirectInvoiceUS(
						(plant == null) ? ih.getInvoiceBusinessUnit().getPlant() : plant, ih, reportRunID, languageCode,
						true);
				break;
			}

			case 4: {
				reportRunID = createReportParamForInvoice(ih);
				fileName = sendReports.exportPeriodicalInvoice(
						(plant == null) ? ih.getInvoiceBusinessUnit().getPlant() : plant, ih, reportRunID, languageCode,
						false);
				break;
			}

			case 1: {
				reportRunID = createReportParamForInvoice(ih);
				fileName = sendReports.exportConsolidatedInvoice(
						(plant == null) ? ih.getInvoiceBusinessUnit().getPlant() : plant, ih, reportRunID, languageCode);
				break;
			}
			}

		} catch (Exception ex) {
			// just in case that something has drastically gone wrong
			ExceptionHandlerServer.handle(ex);
			// Any failure yields null, which exportInvoice reports as a PDF that was not exported.
			fileName = null;
		}

		return fileName;
	}
}
