/*
 * Collects invoices that still need reporting to the Hungarian tax web service, builds request
 * objects with their lines, tax lines and HUF amounts, sends them in batches and records the
 * outcome per invoice. Two entry points start the work: doProcessForResend uses an explicit list
 * of invoice IDs and reports through a progress listener, while doProcessForScheduler selects
 * invoices for a plant process and writes to a scheduled log file. Both go through the same path:
 * the three process*List methods query and enrich invoices, splitAndProcessRequest batches them,
 * and callManageInvoiceService obtains a token, calls the service, logs and stores the result. The
 * web service client and the plant export settings are prepared once when the bean is created and
 * shared by every later call on that instance.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceHeaderTaxExport;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineTaxExport;
import obvatia.dal.billing.IPDInvoiceLineVariousCurrency;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantTaxExportSettings;
import obvatia.dto.ws.taxhu.DTOInvoiceLineRequest;
import obvatia.dto.ws.taxhu.DTOInvoiceVATSummary;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.ws.taxhu.clientrestws.RestClientTaxHU;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype-scoped, so each lookup gets its own instance with its own session, client and settings
 * captured at creation.
 */
@Service
@Scope("prototype")
public class HungarianTaxExport implements MethodObject {

	/**
	 * Largest number of invoices sent in one service call; splitAndProcessRequest cuts longer
	 * lists into chunks of this size.
	 */
	private static final int EXPORTED_INVOICE_LIST_SIZE = 100;
	/**
	 * Taken when the instance is built; every later plant, language and progress lookup uses this
	 * session.
	 */
	private Session session = AppServer.getCurrentSession();
	private ABSResourceBundle res;
	/**
	 * Stays null when the plant's export settings cannot be loaded, and both entry points then
	 * return without exporting anything.
	 */
	private RestClientTaxHU wsClient;
	private BillingService billingService;

	// DATABASE
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDInvoiceLineTaxExport pdInvoiceLineTaxExport;
	private IPDInvoiceHeaderTaxExport pdInvoiceHeaderTaxExport;
	private IPDCountry pdCountry;
	private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
	private IPDCurrency pdCurrency;
	private IPDPlantTaxExportSettings pdPlantTaxExportSettings;
	private IPDPlant pdPlant;
	private IPDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
	private IPDLanguage pdLanguage;

	/**
	 * Set by initWebServiceClient; its request sequence number is stamped on each stored header
	 * export record.
	 */
	private PlantTaxExportSettings plantTaxExportSettings;

	/**
	 * Runs after injection, so the resource bundle follows the session language and the client
	 * exists before either entry point is called.
	 */
	@PostConstruct
	private void initialize() throws ServerArchipelException {
		res = ABSResourceBundle.getBundle("HungarianTaxExport_Res",
				ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		initWebServiceClient();
	}

	/**
	 * Loads the current plant and its tax export settings, copies the plant code into the settings
	 * and builds the REST client from both. Any ServerArchipelException on the way leaves wsClient
	 * null instead of failing bean creation.
	 */
	public void initWebServiceClient() {
		try {
			Plant plant = session.getCurrentBusinessUnit().getPlant();

			pdPlant.load(plant);
			plantTaxExportSettings = billingService.genericLoad(plant.getID(), PlantTaxExportSettings.class);
			plantTaxExportSettings.setPlantCode(plant.getCode());
			wsClient = new RestClientTaxHU(plantTaxExportSettings, plant);
		} catch (ServerArchipelException e) {
			wsClient = null;
		}
	}

	/**
	 * Runs in its own committed transaction, separate from the caller's.
	 */
	@AbsTransactional(doCommit=true,propagation = AbsPropagation.REQUIRES_NEW)
	public void doProcessForResend(CallbackObject pl, List<Long> invoiceIDsList) throws ServerArchipelException {
		if (wsClient == null)
			return;
		
		ProxyCallbackProgressListener proxyPL = null;
		try {
			proxyPL = new ProxyCallbackProgressListener(pl);
			// The progress bar only gets a process and a unit count when IDs were passed; one unit
			// is added per service call or early stop.
			if (invoiceIDsList != null) {  
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(invoiceIDsList.size());
			}

			// Normal and credit invoices are collected and sent as separate lists, so a chunk
			// never mixes the two kinds.
			List<DTOManageInvoiceRequest> normalInvoiceList = processNormalInvoicesForExport(null, invoiceIDsList);
			List<DTOManageInvoiceRequest> creditInvoiceList = processCreditInvoiceList(null, invoiceIDsList);

			// Nothing matched the IDs: the listener gets one increment and a warning instead of
			// any service call.
			if (normalInvoiceList.isEmpty() && creditInvoiceList.isEmpty()) {
				if (proxyPL != null) {
					proxyPL.incrementBar();
					proxyPL.setWarningMessage(res.getString("msgNoMoreNotExportedInvoices"));
					proxyPL.endProcess(session);
				}
				return;
			}

			splitAndProcessRequest(proxyPL, normalInvoiceList, null, null);
			splitAndProcessRequest(proxyPL, creditInvoiceList, null, null);
		} catch (Exception e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("msgError") + " " + e.getMessage());
			}
			ExceptionHandlerServer.handle(e, res.getString("msgError"));
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}

	/**
	 * Does nothing for an empty list, so the send and summary code below always gets at least one
	 * invoice.
	 */
	public void splitAndProcessRequest(ProxyCallbackProgressListener proxyPL,
			List<DTOManageInvoiceRequest> invoiceList, ScheduledProcessLogFile logProcessing, PlantProcess plantprocess)
			throws Exception {
		if (invoiceList.size() <= 0) return;
		try {
			if (invoiceList.size() >= EXPORTED_INVOICE_LIST_SIZE) {
				// Ceiling division; for 250 invoices this gives 2 + 1 = 3 calls covering indexes
				// 0-100, 100-200 and 200-250, and for exactly 200 it gives 2.
				int numberOfServiceCalls = (invoiceList.size() / EXPORTED_INVOICE_LIST_SIZE)
						+ (invoiceList.size() % EXPORTED_INVOICE_LIST_SIZE == 0 ? 0 : 1);
	
				for (int i = 0; i < numberOfServiceCalls; i++) {
	
					List<DTOManageInvoiceRequest> invoiceSubList = null;
					// Only the last chunk may be shorter, so it ends at the list size instead of a
					// full step.
					if (i < numberOfServiceCalls - 1) {
						invoiceSubList = invoiceList.subList(i * EXPORTED_INVOICE_LIST_SIZE,
								(i + 1) * EXPORTED_INVOICE_LIST_SIZE);
					} else {
						invoiceSubList = invoiceList.subList(i * EXPORTED_INVOICE_LIST_SIZE,
								invoiceList.size());
					}
	
					// The sublists are views of invoiceList, so the list must not be changed while
					// chunks are sent.
					callManageInvoiceService(plantprocess, logProcessing, invoiceSubList, proxyPL);
				}
				return;
			}
	
			callManageInvoiceService(plantprocess, logProcessing, invoiceList, proxyPL);
		} catch (Exception ex) {
			// In scheduler mode endProcessLog throws its own exception, which replaces the
			// original one; in listener mode the original is rethrown.
			endProcessLog(plantprocess, logProcessing, proxyPL, ex.getMessage());
			throw ex;
		} finally {
			// Runs on success and failure alike, so the request sequence number held in the
			// client's settings is always written back through updatereqSeqNoINDB.
			self(this).updatereqSeqNoINDB(wsClient.getSettings());
		}
	}

	/**
	 * Like doProcessForResend, this runs in its own committed transaction, here with a log file in
	 * place of a progress listener.
	 */
	@AbsTransactional(doCommit = true,
			propagation = AbsPropagation.REQUIRES_NEW)
	public void doProcessForScheduler(PlantProcess plantprocess) throws ServerArchipelException {
		ScheduledProcessLogFile logProcessing = null;
		try {
			logProcessing = createScheduledProcessLogFile(plantprocess);
			// Without a client the plant is not set up; the message is logged and the exception
			// thrown here is caught below, logged again and passed to the handler.
			if (wsClient == null) {
				if (logProcessing != null) {
					logProcessing.addMessageLinePlusNewLine(
							res.getString("msgErrorPlantNotConfiguredForUsingHUTaxExport"),
							3);
					logProcessing.end();
					throw new ServerArchipelException(
							res.getString("msgErrorPlantNotConfiguredForUsingHUTaxExport"));
				}
				return;
			}

			List<DTOManageInvoiceRequest> invoiceList = processNormalInvoicesForExport(plantprocess, null);
			List<DTOManageInvoiceRequest> creditInvoiceList = processCreditInvoiceList(plantprocess, null);

			// No pending invoices ends the log with a message and makes no service call.
			if (invoiceList.isEmpty() && creditInvoiceList.isEmpty()) {
				logProcessing.addMessageLinePlusNewLine(res.getString("msgNoMoreNotExportedInvoices"),
						2);
				logProcessing.end();
				return;
			}
			splitAndProcessRequest(null, invoiceList, logProcessing, plantprocess);
			splitAndProcessRequest(null, creditInvoiceList, logProcessing, plantprocess);
		} catch (Exception e) {
			if (logProcessing != null) {
				logProcessing.addMessageLinePlusNewLine(res.getString("msgError") + " " + e.getMessage(),
						3);
			}
			ExceptionHandlerServer.handle(e, res.getString("msgError"));
		} finally {
			if (logProcessing != null) {

				logProcessing.end();
			}
		}
	}

	/**
	 * Sends one batch: gets a token, retries while it is expired, calls manageInvoices, reports
	 * the status, stores one header export record per invoice and advances the bar.
	 */
	public void callManageInvoiceService(PlantProcess plantprocess, ScheduledProcessLogFile logProcessing,
			List<DTOManageInvoiceRequest> invoiceList, ProxyCallbackProgressListener proxyPl) throws Exception {

		HuTaxToken token = wsClient.getToken();
		// A token with no decoded value is an error; endProcessLog throws in scheduler mode, and
		// in listener mode this batch is skipped quietly.
		if (token.getDecodedToken() == null) {
			endProcessLog(plantprocess, logProcessing, proxyPl, token.getErrorCode() + " " + token.getMessage());
			return;
		}
		
		// check token
		int it = 0, maxNumberOfTrials = 2;
		// Up to two further tokens are requested, so at most three fetches in total before giving
		// up.
		while (isExpiredToken(token) && it < maxNumberOfTrials) {
			it++;
			token = wsClient.getToken();
		}
		// With neither a log nor a listener an expired token just skips the batch without an
		// exception.
		if (isExpiredToken(token)) {
			if (logProcessing != null) {
				logProcessing.addMessageLinePlusNewLine(res.getString("msgTokenExpired"), 3);
				logProcessing.end();
				throw new ServerArchipelException(res.getString("msgTokenExpired"));
			} else if (proxyPl != null) {
				proxyPl.incrementBar();
				proxyPl.setErrorMessage(res.getString("msgTokenExpired"));
				proxyPl.endProcess(session);
				throw new ServerArchipelException(res.getString("msgTokenExpired"));
			}
			return;
		}

		InvoiceHeaderTaxExport invoiceHeaderTaxExportForAllInvoices = wsClient.manageInvoices(invoiceList, token);

		// With status 2 the scheduler path throws, using the returned error code as the resource
		// key, while the listener path only reports the error and still stores the result records
		// below.
		if (invoiceHeaderTaxExportForAllInvoices.getExportStatus() == 2) {
			if (logProcessing != null) {
				logProcessing.addMessageLinePlusNewLine(
						invoiceHeaderTaxExportForAllInvoices.getErrorCode() + " "
								+ invoiceHeaderTaxExportForAllInvoices.getMessage(),
						3);
				logProcessing.end();
				throw new ServerArchipelException(res.getString(invoiceHeaderTaxExportForAllInvoices.getErrorCode()));
			} else if (proxyPl != null) {
				proxyPl.incrementBar();
				proxyPl.setErrorMessage(invoiceHeaderTaxExportForAllInvoices.getErrorCode() + " "
						+ invoiceHeaderTaxExportForAllInvoices.getMessage());
				proxyPl.endProcess(session);
			}
		}

		// Status 1 adds a warning but still counts as exported in the next block.
		if (invoiceHeaderTaxExportForAllInvoices.getExportStatus() == 1) {
			if (logProcessing != null) {
				logProcessing.addMessageLinePlusNewLine(invoiceHeaderTaxExportForAllInvoices.getMessage(),
						2);
			}
			if (proxyPl != null) {
				proxyPl.setWarningMessage(invoiceHeaderTaxExportForAllInvoices.getMessage());
			}
		}

		if (invoiceHeaderTaxExportForAllInvoices.getExportStatus() != 2) {
			if (logProcessing != null) {
				getDebugLevel(plantprocess);
				// At debug level 6 the log lists every invoice number; at any other level it lists
				// the count and total amount.
				if (getDebugLevel(plantprocess) == 6) {
					logProcessing.addMessageLinePlusNewLine(
							res.getString("msgSuccessfullyExportedInvoices") + " : " + getInvoiceNumbersString(invoiceList),
							1);
				}else{
					logProcessing.addMessageLinePlusNewLine(res.getString("msgSuccessfullyExportedNoOfInvoices") + " : " + invoiceList.size(),
							1);
					logProcessing.addMessageLinePlusNewLine(res.getString("msgTotalAmountExported") + " : " + getTotalAmountExported(invoiceList),
							1);
				}
			}
			if (proxyPl != null) {
				proxyPl.setMessage(res.getString("msgSuccessfullyExportedNoOfInvoices") + " : " + invoiceList.size());
				proxyPl.setMessage(res.getString("msgTotalAmountExported") + " : " + getTotalAmountExported(invoiceList));
			}
		}

		// Runs for every status that did not throw, so failed listener batches are recorded too.
		updateInvoiceHeaderTaxExportForEachInvoice(invoiceList, invoiceHeaderTaxExportForAllInvoices);

		if (proxyPl != null) {
			proxyPl.incrementBar();
		}
	}

	/**
	 * Reports a fatal message: in scheduler mode it logs, ends the log and throws; in listener
	 * mode it shows the error and ends the process without throwing.
	 */
	private void endProcessLog(PlantProcess plantprocess, ScheduledProcessLogFile logProcessing,
			ProxyCallbackProgressListener proxyPl, String message) throws ServerArchipelException {
		if (logProcessing != null) {
			logProcessing.addMessageLinePlusNewLine(message, 3);
			logProcessing.end();
			throw new ServerArchipelException(message);
		} else if (proxyPl != null) {
			proxyPl.incrementBar();
			proxyPl.setErrorMessage(message);
			proxyPl.endProcess(session);
		}
	}

	/**
	 * Reads the DEBUG_LEVEL setting of the process plant, or of the session plant when no process
	 * is given; any lookup failure is logged and yields 0.
	 */
	public int getDebugLevel(PlantProcess plantprocess){
		Plant p;
		if (plantprocess == null) {
			p = session.getCurrentBusinessUnit().getPlant();
		}else {
			p  = plantprocess.getPlant();
		}
		int debugLevel = 0;
		try {
			debugLevel = AppServer.getInstance().getIntSettingValue(p, "DEBUG_LEVEL");
		}catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Could not get debug Level");
		}

		return debugLevel;
	}
	
	/**
	 * The list is never empty here, since splitAndProcessRequest returns on empty input. Deleting
	 * the character at length-2 drops the final comma, so "A, B, " becomes "A, B ".
	 */
	public String getInvoiceNumbersString (List<DTOManageInvoiceRequest> invoiceList){
		StringBuilder sbl = new StringBuilder("");
		for (DTOManageInvoiceRequest invoice: invoiceList) {
			sbl.append(invoice.getInvoiceNumber()+", ");
		}
		sbl.deleteCharAt(sbl.length()-2);
		return sbl.toString();
	}
	
	/**
	 * Sums payThisAmount as a double and returns its default string form, e.g. 100.5 and 200 give
	 * "300.5".
	 */
	public String getTotalAmountExported(List<DTOManageInvoiceRequest> invoiceList){
		double totalAmountExported = 0;
		for (DTOManageInvoiceRequest invoice: invoiceList) {
			totalAmountExported += invoice.getPayThisAmount();
		}
		return String.valueOf(totalAmountExported);
	}

	/**
	 * One response object is reused for all invoices: each pass overwrites its ID and request
	 * number before it is stored or created, so every record carries the same status and message.
	 */
	public void updateInvoiceHeaderTaxExportForEachInvoice(List<DTOManageInvoiceRequest> invoiceList,
			InvoiceHeaderTaxExport invoiceHeaderTaxExportForAllInvoices) throws ServerArchipelException {
		for (DTOManageInvoiceRequest invoice : invoiceList) {
			InvoiceHeaderTaxExport invoiceHeaderTaxExport = invoiceHeaderTaxExportForAllInvoices;
			invoiceHeaderTaxExport.setID(invoice.getInvoiceHeaderID());
			invoiceHeaderTaxExport
					.setRequestNumber(plantTaxExportSettings.getRequestSequenceNR() + "");
			// Updates an existing record for the invoice header, so a resend overwrites the
			// earlier result instead of adding a row.
			if (pdInvoiceHeaderTaxExport.existsRecord(invoiceHeaderTaxExport.getID())) {
				pdInvoiceHeaderTaxExport.store(invoiceHeaderTaxExport);
			} else {
				pdInvoiceHeaderTaxExport.create(invoiceHeaderTaxExport);
			}
		}
	}

	/**
	 * A token counts as expired once its validity end is not after the current time, so a token
	 * ending exactly now is expired.
	 */
	public boolean isExpiredToken(HuTaxToken token) {
		java.util.Date currentDate = new java.util.Date(System.currentTimeMillis());
		return !token.getTokenValidityTo().after(currentDate);
	}

	/**
	 * Regular invoices come first, then consolidated ones, in one new list.
	 */
	public List<DTOManageInvoiceRequest> processNormalInvoicesForExport(PlantProcess plantprocess, List<Long> invoiceIDsList)
			throws ServerArchipelException {
		List<DTOManageInvoiceRequest> regularInvoiceList = processRegularInvoice(plantprocess, invoiceIDsList);
		List<DTOManageInvoiceRequest> consolidatedInvoiceList = processConsolidatedInvoiceList(plantprocess, invoiceIDsList);
		
		List<DTOManageInvoiceRequest> totalList = new ArrayList<>();
		totalList.addAll(regularInvoiceList);
		totalList.addAll(consolidatedInvoiceList);


		return totalList;
	}

	/**
	 * Selects invoices by passing 3 to the header queries, by plant process in scheduler mode or
	 * by the ID list otherwise, then adds tax lines, HUF amounts and lines.
	 */
	public List<DTOManageInvoiceRequest> processCreditInvoiceList(PlantProcess plantprocess, List<Long> invoiceIDsList) throws ServerArchipelException {

		List<DTOManageInvoiceRequest> creditedInvoiceList = null;
		
		if(plantprocess != null )
			creditedInvoiceList = pdInvoiceHeader.getInvoicesForSchedulerHUTaxExport(plantprocess,
					3);
		else creditedInvoiceList = pdInvoiceHeader.getInvoicesForResendHUTaxExport(3, invoiceIDsList);

		Language hungarianLanguage = pdLanguage.getLanguageForCode("HU_HU");

		for (DTOManageInvoiceRequest ih : creditedInvoiceList) {

			ih.setInvoiceTaxLines(pdInvoiceLine.getAllTaxLinesforHUTaxExport(ih.getInvoiceHeaderID()));
			processPaymentCurrency(plantprocess, ih);

			// Lines are read using both the credit invoice's header ID and the ID of the invoice
			// it credits, in the language with code HU_HU.
			List<DTOInvoiceLineRequest> creditedInvLines = pdInvoiceLine.getAllLinesForCreditedInvoicesHUTaxExport(
					ih.getInvoiceHeaderID(), ih.getCreditedInvoiceInfo().getInvoiceHeaderID(), hungarianLanguage.getID());
			ih.setInvoiceLines(creditedInvLines);

			// Line export records are created while the requests are built, before any service
			// call is made.
			createLineTaxExport(ih.getInvoiceHeaderID(), creditedInvLines);
		}

		return creditedInvoiceList;
	}

	/**
	 * Same pattern with selector 2, reading lines via the consolidated line query.
	 */
	public List<DTOManageInvoiceRequest> processConsolidatedInvoiceList(PlantProcess plantprocess, List<Long> invoiceIDsList) throws ServerArchipelException {

		List<DTOManageInvoiceRequest> consolidatedInvoiceList = null;

		if(plantprocess != null )
			consolidatedInvoiceList = pdInvoiceHeader.getInvoicesForSchedulerHUTaxExport(plantprocess,
					2);
		else consolidatedInvoiceList = pdInvoiceHeader.getInvoicesForResendHUTaxExport(2, invoiceIDsList);

		Language hungarianLanguage = pdLanguage.getLanguageForCode("HU_HU");

		for (DTOManageInvoiceRequest ih : consolidatedInvoiceList) {

			ih.setInvoiceTaxLines(pdInvoiceLine.getAllTaxLinesforHUTaxExport(ih.getInvoiceHeaderID()));
			processPaymentCurrency(plantprocess, ih);
			ih.setInvoiceLines(pdInvoiceLine.getAllLinesForConsolidatedHUTaxExport(ih.getInvoiceHeaderID(), hungarianLanguage.getID()));

			createLineTaxExport(ih.getInvoiceHeaderID(), ih.getInvoiceLines());
		}

		return consolidatedInvoiceList;
	}

	/**
	 * Same pattern with selector 1, reading lines via the regular line query.
	 */
	public List<DTOManageInvoiceRequest> processRegularInvoice(PlantProcess plantprocess, List<Long> invoiceIDsList) throws ServerArchipelException {

		List<DTOManageInvoiceRequest> regularInvoiceList = null;

		if(plantprocess != null )
			regularInvoiceList = pdInvoiceHeader.getInvoicesForSchedulerHUTaxExport(plantprocess,
					1);
		else regularInvoiceList = pdInvoiceHeader.getInvoicesForResendHUTaxExport(1, invoiceIDsList);

		Language hungarianLanguage = pdLanguage.getLanguageForCode("HU_HU");

		for (DTOManageInvoiceRequest ih : regularInvoiceList) {

			ih.setInvoiceTaxLines(pdInvoiceLine.getAllTaxLinesforHUTaxExport(ih.getInvoiceHeaderID()));
			processPaymentCurrency(plantprocess, ih);
			ih.setInvoiceLines(pdInvoiceLine.getAllLinesForRegularInvoicesHUTaxExport(ih.getInvoiceHeaderID(), hungarianLanguage.getID()));

			createLineTaxExport(ih.getInvoiceHeaderID(), ih.getInvoiceLines());
		}
		return regularInvoiceList;
	}

	/**
	 * For invoices not in HUF, fills the HUF VAT amount and decimals from the header record in the
	 * plant country's currency, and the HUF VAT of each tax line from its line record.
	 */
	protected void processPaymentCurrency(PlantProcess plantprocess, final DTOManageInvoiceRequest ih) throws ServerArchipelException {
		if (!"HUF".equals(ih.getCurrencyCode())) {
			long countryID;
			if (plantprocess == null ) {
				// The plant country comes from the session plant in resend mode and from the
				// process plant in scheduler mode.
				countryID = session.getCurrentBusinessUnit().getPlant().getCountry().getID();
			} else 
				countryID = plantprocess.getPlant().getCountry().getID();
			InvoiceHeaderCurrency invoiceHeaderCurrency = getInvoiceHeaderCurrency(ih.getInvoiceHeaderID(),countryID);
			if (invoiceHeaderCurrency != null) {

				// Header VAT is the amount to pay minus rounding minus the amount excluding VAT,
				// e.g. 1270 - 0.4 - 1000 = 269.6.
				ih.setInvoiceVatAmountHUF(invoiceHeaderCurrency.getPayThisAmount() - invoiceHeaderCurrency.getRoundingAmount() - invoiceHeaderCurrency.getTotalAmountExclVAT());
				ih.setActualCurrencyDecimals(pdCurrency.getCurrencyDecimals(invoiceHeaderCurrency.getCurrency().getID()));
				for (DTOInvoiceVATSummary taxLine : ih.getInvoiceTaxLines())	{
					final InvoiceLineVariousCurrency invoiceLineVariousCurrency = getInvoiceLineVariousCurrency(taxLine.getInvoiceLineID(), countryID);
					// Tax lines without a matching line currency record keep their existing HUF
					// VAT value.
					if (invoiceLineVariousCurrency != null) {
						taxLine.setVatAmountHUF(invoiceLineVariousCurrency.getVatAmount());
					}
				}

			}
		}
	}

	/**
	 * Creates a line export record only for lines that have none, so running the selection again
	 * does not duplicate them.
	 */
	public void createLineTaxExport(Long invoiceHeaderID, List<DTOInvoiceLineRequest> creditedInvLines)
			throws ServerArchipelException {
		for (DTOInvoiceLineRequest invoiceLineRequest : creditedInvLines) {
			InvoiceLineTaxExport lineExport = new InvoiceLineTaxExport(invoiceLineRequest.getInvoiceLineID());
			if (!pdInvoiceLineTaxExport.existsInvoiceLineTaxExport(invoiceLineRequest.getInvoiceLineID())) {
				lineExport.setLineNumber(invoiceLineRequest.getLineNumber());
				lineExport.setInvoiceHeaderID(invoiceHeaderID);
				pdInvoiceLineTaxExport.create(lineExport);
			}
		}
	}

	/**
	 * Looks up the header amounts in the plant country's currency with currency type 2; a missing
	 * row yields null instead of an exception.
	 */
	protected InvoiceHeaderCurrency getInvoiceHeaderCurrency(long invocieHeaderID, long plantCountryID) throws ServerArchipelException {
		long plantCurrencyID = pdCountry.getCurrencyIdForCountry(plantCountryID);
		InvoiceHeaderCurrency invoiceHeaderCurrency = new InvoiceHeaderCurrency(invocieHeaderID);
		invoiceHeaderCurrency.setCurrency(new Currency(plantCurrencyID));
		invoiceHeaderCurrency.setInvoiceCurrencyType(2);
		try {
			pdInvoiceHeaderCurrency.load(invoiceHeaderCurrency);
			return invoiceHeaderCurrency;
		} catch (NoDataFoundException e) {
		}

		return null;
	}

	/**
	 * Same lookup for a single invoice line, returning null when no row exists.
	 */
	protected InvoiceLineVariousCurrency getInvoiceLineVariousCurrency(long invoiceLineID, long plantCountryID) throws ServerArchipelException {
		long plantCurrencyID = pdCountry.getCurrencyIdForCountry(plantCountryID);
		InvoiceLineVariousCurrency invoiceLineVariousCurrency = new InvoiceLineVariousCurrency(invoiceLineID);
		invoiceLineVariousCurrency.setCurrency(new Currency(plantCurrencyID));
		invoiceLineVariousCurrency.setInvoiceCurrencyType(2);
		try {
			pdInvoiceLineVariousCurrency.load(invoiceLineVariousCurrency);
			return invoiceLineVariousCurrency;
		} catch (NoDataFoundException e) {
		}

		return null;
	}

	/**
	 * Builds the log file for a scheduled run; the job ID stays -1 unless the log destination is
	 * above -1, is not 1 and the process has a job.
	 */
	public ScheduledProcessLogFile createScheduledProcessLogFile(PlantProcess plantprocess) throws ServerArchipelException {
		long absLogProcessJobID = -1;
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());

		if (settingLogDestination > -1) {
			if (settingLogDestination != 1) {
				AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
				if (absLogProcessJob != null)
					absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantprocess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
		// Writes an empty line so this run's output is set apart in the log.
		logProcessing.addMessageLinePlusNewLine(""); // break line
		return logProcessing;
	}

	/**
	 * Commits the request sequence number in its own transaction, so it survives when the
	 * surrounding export fails.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updatereqSeqNoINDB(PlantTaxExportSettings plantTaxExportSettings) throws ServerArchipelException {
		pdPlantTaxExportSettings.updateReqSeqNo(plantTaxExportSettings.getRequestSequenceNR(),
				plantTaxExportSettings.getID());
	}

}
