/*
 * Exports and e-mails the invoices given to initialize, which must be called before
 * exportAndEmailInvoices. Each invoice is reloaded by ID, keeps an address typed in the app, and
 * is exported to PDF by export, which picks the report by document and invoice type. Its e-mail
 * status is marked, and it is queued as an invoice or a statement. The pd* fields are used only
 * for loading, the status update and the sendAllInvoices calls. A failure while the report service
 * still answers skips that one invoice. If the service is unreachable, the whole run stops before
 * any e-mail is sent.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SendReportsFromServer;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports to PDF and e-mails the invoices and statements that drivers asked to send from the
 * Route Assistant app. Runs in the background after an upload, in its own nested session.
 * Statements (document type 2) and invoices are sent as separate runs of
 * {@link EmailInvoicesProcess#sendAllInvoices}.
 */
@Service
@Scope("prototype")
public class ExportAndSendInvoicesForRA implements MethodObject {

	/**
	 * DOCUMENT_INVOICE is passed as the document type of the invoice run; DOCUMENT_STATEMENT is
	 * also compared with each loaded invoice's type.
	 */
	private static final int DOCUMENT_INVOICE = 1;
	private static final int DOCUMENT_STATEMENT = 2;

	/**
	 * Only the ID and the e-mail address of each given header are used; all other data is
	 * reloaded.
	 */
	private List<InvoiceHeader> invoices;
	private Plant plant;
	private RALogFile raLogFile;

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDEmailSetting pdEmailSetting;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDRouteTransaction pdRouteTransaction;
	private IPDStatementLine pdStatementLine;
	private IPDCustomer pdCustomer;
	private IPDLanguage pdLanguage;

	/**
	 * @param invoices  the invoices to send; each carries the address given in the app, if any
	 * @param plant     the plant of the mobile device
	 * @param raLogFile the log of the upload
	 */
	public void initialize(List<InvoiceHeader> invoices, Plant plant, RALogFile raLogFile) {
		this.invoices = invoices;
		this.plant = plant;
		this.raLogFile = raLogFile;
	}

	public void exportAndEmailInvoices() throws Exception {
		// With no invoices, the method returns before reading settings or creating the report
		// sender.
		if (invoices == null || invoices.isEmpty()) {
			return;
		}
		String pdfExportPath = null;
		boolean isSettlementActive = false;
		try {
			// Each setting is read on its own, so a failure only logs and leaves a null path or a
			// false settlement flag, and the run goes on.
			pdfExportPath = AppServer.getInstance().getStringSettingValue(plant, "PDFEXPORTPATH");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "PDFEXPORTPATH = " + pdfExportPath);
		}
		try {
			isSettlementActive = AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "SETTLEMENTACTIVE = " + isSettlementActive);
		}

		SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
		sendReportsFromServer.initialize(pdfExportPath, 0);

		ArrayList<InvoiceHeader> invoicesToSend = new ArrayList<InvoiceHeader>();
		ArrayList<InvoiceHeader> statementsToSend = new ArrayList<InvoiceHeader>();
		for (InvoiceHeader given : invoices) {
			// A fresh header is loaded by ID, so stale data in the given object cannot reach the
			// PDF or the e-mail.
			InvoiceHeader ih = new InvoiceHeader(given.getID());
			try {
				pdInvoiceHeader.load(ih);
				// Only a non-empty address from the app replaces the stored one; null or an empty
				// string keeps the loaded address.
				if (given.getEmaiAddress() != null && given.getEmaiAddress().length() > 0) {
					ih.setEmaiAddress(given.getEmaiAddress());
				}
				boolean statement = ih.getDocumentType() == DOCUMENT_STATEMENT;
				String fileName = export(sendReportsFromServer, ih, statement, isSettlementActive);
				if (fileName != null) {
					// EMAILSTATUS is set to 1 as soon as a file exists, before any e-mail is sent.
					pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(1), Types.INTEGER);
					if (statement) {
						statementsToSend.add(ih);
					} else {
						invoicesToSend.add(ih);
					}
					write("Exported " + (statement ? "statement " : "invoice ") + ih.getInvoiceNumber() + " to " + fileName);
				} else {
					write("Nothing exported for invoice " + ih.getInvoiceNumber());
				}
			} catch (Exception e) {
				// testConnection decides whether the error is local to this invoice. If it is not,
				// the throw leaves the method, and even invoices already exported are not sent.
				if (!sendReportsFromServer.testConnection()) {
					// the report service is down: no other invoice can be exported either
					throw e;
				}
				ExceptionHandlerServer.handleWithLogOnly(e, "Error creating the PDF of invoice id " + given.getID());
				write("Error creating the PDF of invoice id " + given.getID() + ": " + e.getMessage());
			}
		}

		// The same session is used for both runs, invoices first, then statements.
		Session session = AppServer.getCurrentSession();
		// An empty list skips its run entirely.
		if (!invoicesToSend.isEmpty()) {
			EmailInvoicesProcess.sendAllInvoices(raLogFile, invoicesToSend, DOCUMENT_INVOICE, true, session, pdInvoiceHeader,
					pdEmailSetting, pdBusinessUnit, pdRouteTransaction, pdStatementLine, pdCustomer);
		}
		if (!statementsToSend.isEmpty()) {
			EmailInvoicesProcess.sendAllInvoices(raLogFile, statementsToSend, DOCUMENT_STATEMENT, true, session, pdInvoiceHeader,
					pdEmailSetting, pdBusinessUnit, pdRouteTransaction, pdStatementLine, pdCustomer);
		}
	}

	/**
	 * Exports one invoice or statement with the report of its kind; returns the file name or null.
	 */
	private String export(SendReportsFromServer srs, InvoiceHeader ih, boolean statement, boolean isSettlementActive)
			throws Exception {
		// This requires the loaded invoice to have a customer; the exception otherwise is handled
		// by the loop's catch.
		Language language = pdLanguage.getLanguageForCustomer(ih.getCustomer().getID());
		String languageCode = language != null ? language.getCode() : null;
		// Report parameters are created from the invoice ID; only the direct US case replaces them
		// below.
		long reportRunID = srs.createReportParamForPeriodicalInvoice(ih.getID(), 0);
		if (statement) {
			return srs.exportStatement(plant, ih, reportRunID, languageCode, null, false);
		}
		// An invoice without a frequency counts as frequency 0 when the invoice type is chosen.
		int frequencyNumber = ih.getInvoiceFrequency() != null ? ih.getInvoiceFrequency().getInvoiceFrequencyNumber() : 0;
		int type = SendReportsFromServer.getInvoiceType(ih.getID(), ih.getParentInvoiceHeaderID(), frequencyNumber, isSettlementActive);
		switch (type) {
		case SendReportsFromServer.TYPE_CONSOLIDATE:
			return srs.exportConsolidatedInvoice(plant, ih, reportRunID, languageCode);
		case SendReportsFromServer.TYPE_DIRECT_EU:
			return srs.exportDirectInvoiceEU(plant, ih, reportRunID, languageCode, false);
		case SendReportsFromServer.TYPE_DIRECT_US:
			// type 3 takes its report parameters from the invoice number
			reportRunID = srs.createReportParamForPeriodicalInvoice(ih.getInvoiceNumber(), 0);
			// Uses the run ID built from the invoice number, not the one made from the ID at the
			// top.
			return srs.exportDirectInvoiceUS(plant, ih, reportRunID, languageCode, false);
		// Any other type value, including an unknown one, gets the periodical invoice report.
		default:
			return srs.exportPeriodicalInvoice(plant, ih, reportRunID, languageCode, false, null);
		}
	}

	private void write(String message) {
		// Without a log file, messages are dropped and the export still goes on.
		if (raLogFile != null) {
			raLogFile.write(message);
		}
	}
}
