/*
 * Runs the monthly statement jobs for one plant: finance charge generation, statement generation
 * per business unit, and the printing, PDF export or ASCII export of the statements produced. A
 * caller first hands in the plant context through initialize, then starts one of the public jobs.
 * Each job opens a progress listener bound to a fresh callback object and points the shared
 * session at the business unit being handled. It then delegates the database work to a
 * StatementGenerator bean and closes the listener in a finally block. Printing and exporting share
 * the same per-statement parameter building and the same print rule, and can attach the
 * statement's invoices as DirectInvoice reports.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the session, company code and plant
 * context captured in the fields below belong to one job run.
 */
@Service
@Scope("prototype")
public class StatementGeneratorProcess implements MethodObject {
	/**
	 * Report file for statements; both the paper print and the PDF export of a statement are built
	 * from it.
	 */
	public static final String statementRPT = "Statement.rpt";
	/**
	 * Report file used for each invoice attached to a statement.
	 */
	public static final String directInvoiceRPT = "DirectInvoice.rpt";
	private static final String SPACE = " ";
	/**
	 * Source of the localized progress, warning and error texts used by the jobs.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	private IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDFinanceCharge pdFinanceCharge;
	private IPDReportParam pdReportParam;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
	private IPDPlant pdPlant;
	private IPDInvoiceHeader pdInvoiceHeader;

	/**
	 * Taken once when the instance is built; every job later switches this same session to the
	 * business unit it is working on.
	 */
	private Session session = AppServer.getCurrentSession();
	private BillingService billingService;
	private PlantProcess plantProcess;
	/**
	 * Short company code of the running server; the HUE, WMU, SWL, AMM and LEE checks below branch
	 * on it.
	 */
	private String companyName = AppServer.getInstance().getCompanyShortName();
	/**
	 * When true, no statement, extra copy or attached invoice is sent to the printer, whatever the
	 * email-and-print setting says; exports still run.
	 */
	private boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(companyName);

	/*------------------------INITIALIZE------------------------------------------------------------------------------*/
	public void initialize(PlantProcess plantProcess) {
		// Must run before any public job, because each of them reads the plant and the process log
		// job from this object.
		this.plantProcess = plantProcess;
	}

	/**
	 * Replaces any outstanding finance charges and then generates new ones up to the computed
	 * cut-off date for all business units of the plant.
	 */
	public void generateFinanceCharges() throws ServerArchipelException {
		StatementGenerator sg = null;

		CallbackObject callbackObj = prepareNewCallbackObject("FinanceChargesGenerator");
		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "GenerateFinanceCharges", true);
			proxyPL.startProcess();

			// The first business unit of the plant is loaded and set on the session so the
			// finance-charge lookup and removal below run in that context.
			BusinessUnit currentBu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
			pdBusinessUnit.loadInfo(currentBu);
			session.setBusinessUnit(currentBu);

			Date cutOffDateFinance = computeCutOffDate();

			// A non-null result is the earliest cut-off date of charges still outstanding; null
			// means there is nothing to replace.
			Date minCutOffDate = pdFinanceCharge.existOutstandingFinanceChargesForCustomer();

			if (minCutOffDate != null) {
				// The user is warned, with that earliest date, before the existing charges are
				// deleted; the blank warning that follows only separates it from later messages.
				String msg = res.getString("msgDeleteFinanceCharge1") + " " + minCutOffDate + "." + " " + res.getString("msgDeleteFinanceCharge2");
				proxyPL.setWarningMessage(msg);
				proxyPL.setWarningMessage(" ");

				pdFinanceCharge.removeFinanceChargesForCustomer();
			}

			sg = Main.getBean(StatementGenerator.class);
			List<BusinessUnit> bus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID());
			sg.generateFinanceChargesOnTrans(proxyPL, cutOffDateFinance, bus);

		} catch (ServerArchipelException e) {
			// The error is reported to the listener and then rethrown, so the caller still sees
			// the failure after the finally block closes the listener.
			proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
			throw e;
		} finally {
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Keeps today when today equals the date ABSUtil.getLastMonthDate returns for it; otherwise
	 * the cut-off is the day before the first of the current month. For example, on the 15th of
	 * March the first of March minus one day gives the last day of February.
	 */
	public Date computeCutOffDate() {
		Date sysDate = new Date(System.currentTimeMillis());
		Date cutOffDate = ABSUtil.getLastMonthDate(sysDate);

		if (ABSUtil.compareSQLDates(sysDate, cutOffDate) != 0) {
			cutOffDate = ABSUtil.getDateFirstDayOfMonth(sysDate);
			cutOffDate = ABSUtil.getDatePlusDays(cutOffDate, -1);
		}
		return cutOffDate;
	}

	/***
	 * Generates the statements for every business unit of the plant, then prints and exports them.
	 * 
	 * @param calledFromProcess
	 * @throws Exception
	 */
	public void generatePrintAndExportStatements(int calledFromProcess) throws Exception {
		// Same flow as generateStatements, but after each business unit the statements it produced
		// are printed or exported at once, using the plant's sorting, ASCII, email-and-print, PDF
		// path, aging and report path settings.
		StatementGenerator sg = null;

		CallbackObject callbackObj = prepareNewCallbackObject("StatementGenerator");
		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "GenerateStatement", true);
			proxyPL.startProcess();

			proxyPL.setMessage(res.getString("msgGenStatementsPlant") + " " + plantProcess.getPlant().getCode());

			int sortOn = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "STATEMENTSORTING");
			boolean exportToASCII = AppServer.getInstance().getBooleanSettingValue(plantProcess.getPlant(), "ASCIIPRINTSTATEMENT");
			int statementEmailAndPrint = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "STATEMENTEMAILANDPRINT");
			String pdfExportPath = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "PDFEXPORTPATH");
			int arAggingMethod = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "ARAGINGMETHOD");
			String reportPath = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "REPORT_PATH");

			// monthly frequency --> value '2'
			InvoiceFrequency monthlyFrequency = null;
			// Statements are generated only for the plant's monthly invoice frequency; without
			// one, the job stops with an error before any business unit is touched.
			monthlyFrequency = pdPlantInvoiceFrequency.getMonthlyInvoiceFrequencyForStatementGenerationProcess(plantProcess.getPlant().getID(), 2);

			if (monthlyFrequency == null) {
				String msg = res.getString("msgGenStatementsNoMonthlyInvoice1") + " " + 110 + " "
						+ res.getString("msgGenStatementsNoMonthlyInvoice2") + " " + plantProcess.getPlant().getCode() + "!";
				// Thrown inside the try, so it is also written to the listener as an error and
				// rethrown.
				throw new ServerArchipelException(msg);
			}

			pdPlant.load(plantProcess.getPlant());

			Date cutOffDate = computeCutOffDate();

			// statement date is the cut off date
			Date statementDate = cutOffDate;

			// because statementDate is end month date
			Date printInvoiceDate = ABSUtil.getDateFirstDayOfMonth(cutOffDate);

			// Together with maxCustNo this spans customer numbers from 0 to 9999999999999, so no
			// customer is filtered out by number.
			long minCustNo = 0;
			long maxCustNo = 9999999999999L;

			long frequencyID = monthlyFrequency.getID();

			// statements with zero amount are not included
			boolean includeZeroAmount = false;

			// Null chain codes and a layout of -1 are passed on unchanged to the generator as the
			// open choice for those filters.
			String minChainCode = null;
			String maxChainCode = null;
			long layoutID = -1;

			long defaultBUId = -1;

			ArrayList allBus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID());

			// With no business units the job only logs a message and returns; the finally block
			// still closes the listener.
			if (allBus == null || allBus.size() == 0) {
				proxyPL.setMessage(res.getString("msgGenStatementsNoBU") + " " + plantProcess.getPlant().getCode());
				return;
			}

			BusinessUnit currentBu = null;
			Iterator it = allBus.iterator();
			while (it.hasNext()) {
				currentBu = (BusinessUnit) it.next();
				proxyPL.setMessage(" ");
				proxyPL.setMessage(res.getString("msgGenStatementsProcBu") + ":" + SPACE + currentBu.getCode() + SPACE + currentBu.getDescription());

				pdBusinessUnit.loadInfo(currentBu);
				currentBu.setPlant(plantProcess.getPlant());
				// Each business unit is loaded, tied to the plant and set on the session before
				// its generator runs, so the generator works in that unit's context.
				session.setBusinessUnit(currentBu);

				// A new generator bean is taken for each business unit rather than reusing one
				// across units.
				sg = Main.getBean(StatementGenerator.class);
				defaultBUId = currentBu.getID();
				sg.generateStatementsOnTrans(proxyPL, sortOn, cutOffDate, statementDate, minCustNo, maxCustNo, frequencyID, includeZeroAmount, minChainCode,
						maxChainCode, layoutID, defaultBUId, calledFromProcess);

				// The callback object's processed objects hold the statement numbers the generator
				// just produced; the print step removes each entry from the list it is given as it
				// handles it.
				printAndExportStatements(proxyPL, statementEmailAndPrint, pdfExportPath, arAggingMethod, reportPath,
						callbackObj.getProcessedObjects(), exportToASCII, printInvoiceDate, sortOn, true);
				// Clearing here keeps statements of this unit from being printed again with the
				// next unit.
				callbackObj.resetProcessedObjects();
				// Removes the finished unit from the list returned by the business unit lookup.
				it.remove();
			}
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
			throw e;
		} finally {
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Exports one statement to PDF for the run recorded in raLog and, when the customer wants
	 * invoice copies, attaches its invoices. Any failure other than one while attaching is
	 * rethrown.
	 */
	public void exportStatementsToPDFForRA(RALogFile raLog, int statementEmailAndPrint, String pdfExportPath, int arAggingMethod, InvoiceHeader statement,
			int sortingType) throws ServerArchipelException {
		int sortOn = sortingType;
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();

		String remitt = "";
		double lastAmt = 0;
		Date lastARDate = null;

		try {

			// The printing engine is told which server host and port the job runs on before any
			// report is built.
			PrintingEngineManager.getInstance().setWorkstationServerDescription(
					AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber());
			ReportEngineNew ren = new ReportEngineNew(statementRPT);

			// Replaces the passed header with the one loaded with the debtor and billing details
			// the export needs.
			statement = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(statement);

			int copies = statement.getDebtor().getCustomerBillingInfo().getStatementCopies();
			boolean attachInvoices = statement.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies();
			copies = (copies < 1 ? 1 : copies);

			// Only HUE and WMU put the last collected payment on the statement; for other
			// companies the amount stays 0, the remittance text empty and the date null.
			if (CustomerCode.HUE.getCode().equalsIgnoreCase(companyName) || CustomerCode.WMU.getCode().equalsIgnoreCase(companyName)) {
				ArrayList finData = getLastPaymentInfo(statement.getDebtor().getID());
				if (finData != null && finData.size() == 3) {
					lastAmt = ((Double) finData.get(0)).doubleValue();
					remitt = (String) finData.get(1);
					lastARDate = (Date) finData.get(2);
				}
			}
			parameters.clear();
			// A single parameter row with copy number 0 is written; its run id is what the report
			// reads through PARAM_REPORT_RUN_ID.
			prepareStatementReportParameters(arAggingMethod, parameters, statement.getInvoiceNumber(), statement, remitt, lastAmt, lastARDate, 0);

			long reportRunID = pdReportParam.createReportParams(parameters);

			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));
			ren.setPdfExportPath(pdfExportPath);
			// Type code 2 is used for statements here, while attached invoices use 1.
			ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(statement.getInvoiceNumber(), 2, statement.getDebtor().getNumber()));

			PrintingEngineManager.getInstance().connectReportServer();
			String exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);

			if (exportedFileName != null) {
				// Only a successful export marks the header's EMAILSTATUS as 1.
				pdReportParam.updateColumn("INVOICEHEADER", "EMAILSTATUS", statement.getID(), Integer.valueOf(1), 4);
				raLog.write("Export statement " + statement.getInvoiceNumber() + " to " + pdfExportPath);
			} else {
				raLog.write("Statement " + statement.getInvoiceNumber() + " has not been exported...");
			}

			if (attachInvoices) {
				try {
					// Attached invoices are always treated as emailed and never as faxed here,
					// with no report path and no PDF merge. With the email-and-print setting at 0
					// or 1 they may still be printed unless the company is AMM.
					this.attachAndPrintInvoices(statement.getInvoiceNumber(), pdfExportPath, null, true, false, statementEmailAndPrint, false);
				} catch (Exception e) {
					String msg = "Error attaching invoices for statement " + statement.getInvoiceNumber() + ": " + e.getMessage();
					ExceptionHandlerServer.handleWithLogOnly(e, msg);
					// A failed attachment is logged and written to the run log at level 3, and the
					// statement export still counts as done.
					raLog.write(msg, 3);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and failure so the workstation code set for the printing engine does
			// not carry over into the next job.
			PrintingEngineManager.getInstance().setWorkstationCode(null);
		}
	}

	/***
	 * For the ASCII export the statements are written to text files without the printing engine.
	 * 
	 * @param proxyPL
	 * @param statementEmailAndPrint
	 * @param pdfExportPath
	 * @param arAggingMethod
	 * @param reportPath
	 * @param statementNumberList
	 * @param exportToASCII
	 * @param printInvoiceDate
	 * @param sortingType
	 * @param attachInvoicesForAscii
	 * @throws ServerArchipelException
	 */
	public void printAndExportStatements(ProxyCallbackProgressListenerWithLogger proxyPL, int statementEmailAndPrint, String pdfExportPath, int arAggingMethod,
			String reportPath, ArrayList<Long> statementNumberList, boolean exportToASCII, Date printInvoiceDate, int sortingType, boolean attachInvoicesForAscii)
			throws ServerArchipelException {

		// A null or empty list is a normal case, for instance a business unit that produced no
		// statement.
		if (statementNumberList == null || statementNumberList.size() == 0) {
			// nothing to generate
			return;
		}

		if (exportToASCII) {
			try {
				// The exact code LEE, compared case-sensitively, selects the variant that also
				// takes the attach flag and the print invoice date.
				if (companyName.equals("LEE")) {
					PrintStatementToTextFileLeef st = Main.getBean(PrintStatementToTextFileLeef.class);
					st.printStatementsOnTrans(proxyPL, statementNumberList, sortingType, attachInvoicesForAscii, printInvoiceDate);
				} else {
					PrintStatementToTextFile st = Main.getBean(PrintStatementToTextFile.class);
					st.printStatementsOnTrans(proxyPL, statementNumberList, sortingType);
				}
			} catch (Exception e) {
				// ASCII export errors are handled here and not rethrown, so the calling job
				// carries on with its next business unit.
				ExceptionHandlerServer.handle(e);
			}
			return;
		}

		// PDF
		try {
			PrintingEngineManager.getInstance().setWorkstationServerDescription(
					AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber());

			ArrayList statements = statementNumberList;
			int sortOn = sortingType;

			ArrayList parameters = new ArrayList<>();
			ReportParam rp = null;
			Iterator it = statements.iterator();
			ReportEngineNew ren = null;

			// Every statement is taken off the list once handled, whether it succeeded or was
			// skipped after an error. If no exception escapes the loop, the caller's list is empty
			// on return.
			while (it.hasNext()) {
				Long statementNo = (Long) it.next();

				ren = new ReportEngineNew(statementRPT);
				InvoiceHeader ih = (InvoiceHeader) pdInvoiceHeader.getStatementInfoForExport(statementNo);

				boolean sendPDFByEmail = ih.getDebtor().getCustomerBillingInfo().isSendStatementByEMail();
				boolean sendPDFByFax = ih.getDebtor().getCustomerBillingInfo().isSendStatementByFax();
				// Email or fax is what makes a statement a PDF export candidate; only then are the
				// export path and invoice info set on the report engine.
				boolean exportToPDF = sendPDFByEmail || sendPDFByFax;
				boolean attachInvoices = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies();
				boolean isMergePDF = ih.getDebtor().getCustomerBillingInfo().isMergePDF();
				int copies = ih.getDebtor().getCustomerBillingInfo().getStatementCopies();
				copies = (copies < 1 ? 1 : copies);
				String remitt = "";
				double lastAmt = 0;
				Date lastARDate = null;
				if (companyName.equalsIgnoreCase("HUE") || companyName.equalsIgnoreCase("WMU")) {
					ArrayList finData = getLastPaymentInfo(ih.getDebtor().getID());
					if (finData != null && finData.size() == 3) {
						lastAmt = ((Double) finData.get(0)).doubleValue();
						remitt = (String) finData.get(1);
						lastARDate = (Date) finData.get(2);
					}
				}
				parameters.clear();
				prepareStatementReportParameters(arAggingMethod, parameters, statementNo, ih, remitt, lastAmt, lastARDate, 0);

				long reportRunID = pdReportParam.createReportParams(parameters);
				ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
				ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));

				if (exportToPDF) {
					ren.setPdfExportPath(pdfExportPath);
					ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 2, ih.getDebtor().getNumber()));
				}
				// if parameters is 0-Print&Email, 1-Print only or (2-Only by Email and(the statement cannot be sent by Email))
				if (!isAMM && (statementEmailAndPrint == 0 || statementEmailAndPrint == 1 || (statementEmailAndPrint == 2 && !sendPDFByEmail))) {
					try {
						PrintingEngineManager.getInstance().print(ren);
					} catch (Exception e) {
						String msg = "Error printing statement " + statementNo + ": " + e.getMessage();
						ExceptionHandlerServer.handleWithLogOnly(e, msg);
						if (proxyPL != null) {
							proxyPL.setErrorMessage(msg);
							proxyPL.incrementBar();
						}
						// A statement that fails to print gets no export, extra copies,
						// attachments or status update; the progress bar still advances for it.
						it.remove(); // continue with the rest of statements
						continue;
					}
				}

				String exportedFileName = null;
				// The export call depends only on a configured PDF path; the email and fax status
				// updates further down also need exportToPDF.
				if (pdfExportPath != null) {
					// export to PDF file
					PrintingEngineManager.getInstance().connectReportServer();
					exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
				}

				// Extra copies go out as one report run holding copies - 1 parameter rows. For
				// example, 3 copies give rows with copy numbers 0 and 1 printed by one print call,
				// beside the original printed above.
				if (copies > 1) {
					ren = new ReportEngineNew(statementRPT);
					parameters.clear();
					// The loop runs copies - 1 times, since the first copy was already handled
					// above.
					for (int i = 0; i < copies - 1; i++) {
						prepareStatementReportParameters(arAggingMethod, parameters, statementNo, ih, remitt, lastAmt, lastARDate, i);
					}

					reportRunID = pdReportParam.createReportParams(parameters);
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
					ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));

					// As with the first print above, the extra copies are not printed for the AMM
					// company code.
					if (!isAMM && (statementEmailAndPrint == 0 || statementEmailAndPrint == 1 || (statementEmailAndPrint == 2 && !sendPDFByEmail))) {
						try {
							PrintingEngineManager.getInstance().print(ren);
						} catch (Exception e) {
							String msg = "Error printing " + (copies - 1) + " copies for statement " + statementNo + ": " + e.getMessage();
							ExceptionHandlerServer.handleWithLogOnly(e, msg);
							if (proxyPL != null) {
								proxyPL.setErrorMessage(msg);
								proxyPL.incrementBar();
							}
							it.remove(); // continue with the rest of statements
							continue;
						}
					}
				}
				if (attachInvoices) {
					try {
						this.attachAndPrintInvoices(statementNo, pdfExportPath, reportPath, sendPDFByEmail, sendPDFByFax, statementEmailAndPrint, isMergePDF);
					} catch (Exception e) {
						String msg = "Error attaching invoices for statement " + statementNo + ": " + e.getMessage();
						ExceptionHandlerServer.handleWithLogOnly(e, msg);
						if (proxyPL != null) {
							proxyPL.setErrorMessage(msg);
							proxyPL.incrementBar();
						}
						it.remove(); // continue with the rest of statements
						continue;
					}
				}

				// A statement counts as exported only when the customer wanted email or fax and
				// the engine returned a file name; each wanted channel then gets status 1.
				if (exportToPDF && exportedFileName != null) {
					if (sendPDFByEmail) {
						pdReportParam.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(1), 4);
					}
					if (sendPDFByFax) {
						pdReportParam.updateColumn("INVOICEHEADER", "FAXSTATUS", ih.getID(), Integer.valueOf(1), 4);
					}
					if (proxyPL != null) {
						proxyPL.setMessage("Export statement " + statementNo + " to " + pdfExportPath);
					}
				} else {
					if (proxyPL != null) {
						proxyPL.setMessage("Statement " + statementNo + " has not been exported...");
					}
				}
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
				// Successful statements are removed here, matching the removals in the error
				// branches above.
				it.remove();
			}
		} finally {
			// No catch in the PDF branch, so an export or database error leaves the method after
			// the workstation code is cleared.
			PrintingEngineManager.getInstance().setWorkstationCode(null);
		}
	}

	/**
	 * Builds one report parameter row for a statement and appends it to parameters. The aging
	 * method picks the source of the aging dates: 1 uses an empty row, 2 uses dates from the
	 * invoice date, and any other value uses the due date from the billing service.
	 */
	private void prepareStatementReportParameters(int arAggingMethod, ArrayList parameters, Long statementNo, InvoiceHeader ih, String remitt, double lastAmt,
			Date lastARDate, int copyNumber) throws ServerArchipelException {
		ReportParam rp;
		if (arAggingMethod == 1) {
			rp = new ReportParam();
		} else if (arAggingMethod == 2) {
			rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(ih.getInvoiceDate(), arAggingMethod, true);
		} else {
			Date dueDate = billingService.getARAgingDueDate(ih.getID());
			rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(dueDate, arAggingMethod, true);
		}
		// Statement number, copy number and the last payment fields are set on every row,
		// whichever aging branch built it.
		rp.setNumberValue(statementNo);
		rp.setCopyNumber(copyNumber);

		rp.setNumber3Value(lastAmt);
		rp.setStringValue(remitt);
		rp.setDateValue5(lastARDate);

		parameters.add(rp);
	}

	/***
	 * attach the Invoices for the current Statement number
	 * 
	 * @param statementNr
	 * @param pdfExportPath
	 * @param sendPDFByEmail
	 * @param sendPDFByFax
	 * @param statementEmailAndPrint
	 * @throws Exception
	 */
	private void attachAndPrintInvoices(long statementNr, String pdfExportPath, String reportPath, boolean sendPDFByEmail, boolean sendPDFByFax,
			int statementEmailAndPrint, boolean isMergePDF) throws Exception {
		// Prints or exports, one after another, the invoices that belong to one statement.
		InvoiceHeader h;
		Iterator it;
		// The billing service takes a list of statement numbers, so the single number is wrapped
		// in a one-entry list.
		ArrayList nr = new ArrayList<>();
		nr.add(statementNr);

		Object invoices = billingService.getInvoicesToPrintForStatement(nr, null);
		// Returns without work when the statement has no invoices to print.
		if (invoices == null || ((ArrayList) invoices).size() <= 0)
			return;

		it = ((ArrayList) invoices).iterator();
		while (it.hasNext()) {
			h = (InvoiceHeader) it.next();
			// An exception from any invoice stops the loop and reaches the caller, so later
			// invoices of the statement are skipped.
			this.printDirectInvoiceRptForStatement(h, pdfExportPath, reportPath, sendPDFByEmail, sendPDFByFax, statementEmailAndPrint, isMergePDF);
		}
	}

	/**
	 * Prints and optionally exports one attached invoice as a DirectInvoice report in the
	 * customer's language, under the same print rule as the statement.
	 */
	private void printDirectInvoiceRptForStatement(InvoiceHeader ih, String pdfExportPath, String reportPath, boolean sendPDFByEmail, boolean sendPDFByFax,
			int statementEmailAndPrint, boolean isMergePDF) throws Exception {
		ReportEngineNew ren = new ReportEngineNew(directInvoiceRPT);

		ArrayList parameters = new ArrayList<>();
		ReportParam rp = null;
		// Without plant context the language comes from the plant of the session's current
		// business unit, so a caller of exportStatementsToPDFForRA needs that unit set on the
		// session.
		String languageCode = plantProcess != null ? plantProcess.getPlant().getLanguage().getCode()
				: session.getCurrentBusinessUnit().getPlant().getLanguage().getCode();
		if (ih != null) {
			rp = new ReportParam(ih.getInvoiceNumber());
			// search for the correct language
			Customer cust = (Customer) pdInvoiceHeader.getCustomerInfoForPrint(ih);
			if (cust != null) {
				// A customer's own language replaces the plant language when the customer can be
				// loaded.
				languageCode = cust.getLanguage().getCode();
			}
			if ((companyName.equalsIgnoreCase("HUE") || companyName.equalsIgnoreCase("SWL")
					|| companyName.equalsIgnoreCase("WMU") || companyName.equalsIgnoreCase("AMM")) && cust != null) {
				// For these four companies the customer's aging buckets are added to the row: 30
				// days to number 3, 60 days to number 5, 90 plus to number 6 and current to number
				// 7.
				ArrayList amnts = getFinancialAmounts(cust.getID());
				double amt00 = ((Double) amnts.get(0)).doubleValue();
				double amt30 = ((Double) amnts.get(1)).doubleValue();
				double amt60 = ((Double) amnts.get(2)).doubleValue();
				double amt90 = ((Double) amnts.get(3)).doubleValue();
				rp.setNumber3Value(amt30);
				rp.setNumber5Value(amt60);
				rp.setNumber6Value(amt90);
				rp.setNumber7Value(amt00);
			}
			parameters.add(rp);
		}

		long reportRunID = pdReportParam.createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(true));
		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

		// if parameters is 0-Print&Email, 1-Print only or (2-Only by Email and(the statement cannot be sent by Email))
		if (!isAMM && (statementEmailAndPrint == 0 || statementEmailAndPrint == 1 || (statementEmailAndPrint == 2 && !sendPDFByEmail))) {
			PrintingEngineManager.getInstance().print(ren);
		}

		if (pdfExportPath != null) {
			ren.setPdfExportPath(pdfExportPath);
			// Type code 1 marks the export as an invoice, unlike the 2 used for statements.
			ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 1, ih.getDebtor().getNumber()));
			PrintingEngineManager.getInstance().connectReportServer();
			String exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
			if (exportedFileName != null && isMergePDF) {
				Path source = Paths.get(exportedFileName);
				// Adds an underscore and the invoice date's text to the base name, so an export
				// named A.pdf becomes A_ plus the date plus .pdf. A name not ending in .pdf keeps
				// its whole text and gets the suffix added.
				Path target = Paths.get(exportedFileName.replaceFirst("\\.pdf$", "_" + ih.getInvoiceDate()) + ".pdf");
				// REPLACE_EXISTING overwrites an earlier file of the same name, such as one from a
				// rerun.
				Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/***
	 * Returns the current, 30, 60 and 90+ days AR aging amounts of the debtor
	 **/

	private ArrayList getFinancialAmounts(long debtorID) {
		// Entries are current, 30, 60, and the sum of 90 and 120 days, at indexes 0 to 3 in that
		// order.
		ArrayList arr = new ArrayList(4);
		ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
		try {
			SelectionCriteria sc1 = new SelectionCriteria();
			// Only open items that are not consolidation children are counted.
			sc1.addCondition("open", 1, "null", 9);
			sc1.addCondition("not_child_consolid", 1, "null", 9);

			int payByCustomerType = pdCustomerBillingInfo.retrievePayByCustomerType(debtorID);
			// A pay-by type of 0 filters on the customer itself; any other type matches items
			// where it is the debtor or paying customer.
			if (payByCustomerType == 0) {
				sc1.addCondition("customer", 1, Long.valueOf(debtorID), 9);
			} else {
				sc1.addCondition("debtorOrPayByCust", 1, Long.valueOf(debtorID), 9);
			}
			arAgingControlDTO = billingService.getFinancialAggingInformation(sc1);
		} catch (Exception ex) {
			// A failed lookup is only logged, and the amounts then come from the default-built DTO
			// created above.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error retrieveing Financial Amounts when Printing Direct Invoice");
		}
		arr.add(0, Double.valueOf(arAgingControlDTO.getAmountCurrent()));
		arr.add(1, Double.valueOf(arAgingControlDTO.getAmount30()));
		arr.add(2, Double.valueOf(arAgingControlDTO.getAmount60()));
		// The 90 and 120 day buckets are added together, since callers read only one bucket for 90
		// days and over.
		arr.add(3, Double.valueOf(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));

		return arr;
	}

	/**
	 * Returns the last collected payment as [amount, remittance text, transaction date], or null
	 * when there is none or the lookup fails; callers use it only when it holds all three entries.
	 */
	private ArrayList getLastPaymentInfo(long custID) {
		ArrayList result = null;
		try {
			// The second argument is true only for the WMU company code.
			ARTransaction lastPayment = billingService.getLastCollectedARTransaction(custID, "WMU".equalsIgnoreCase(companyName));
			if (lastPayment != null) {
				result = new ArrayList();
				result.add(Double.valueOf(lastPayment.getAmount()));
				result.add(lastPayment.getRemitIdentification());
				result.add(lastPayment.getArtransactionDate());
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return result;
	}

	/**
	 * Generates the monthly statements for every business unit of the plant without printing or
	 * exporting them. It uses the same monthly frequency check, cut-off date and customer range as
	 * generatePrintAndExportStatements.
	 */
	public void generateStatements(int calledFromProcess) throws Exception {
		StatementGenerator sg = null;

		CallbackObject callbackObj = prepareNewCallbackObject("StatementGenerator");
		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "GenerateStatement", true);
			proxyPL.startProcess();

			proxyPL.setMessage(res.getString("msgGenStatementsPlant") + " " + plantProcess.getPlant().getCode());

			int sortOn = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "STATEMENTSORTING");

			// monthly frequency --> value '2'
			InvoiceFrequency monthlyFrequency = null;
			monthlyFrequency = pdPlantInvoiceFrequency.getMonthlyInvoiceFrequencyForStatementGenerationProcess(plantProcess.getPlant().getID(), 2);

			if (monthlyFrequency == null) {
				String msg = res.getString("msgGenStatementsNoMonthlyInvoice1") + " " + 110 + " "
						+ res.getString("msgGenStatementsNoMonthlyInvoice2") + " " + plantProcess.getPlant().getCode() + "!";
				throw new ServerArchipelException(msg);
			}

			pdPlant.load(plantProcess.getPlant());

			Date cutOffDate = computeCutOffDate();

			// statement date is the cut off date
			Date statementDate = cutOffDate;

			long minCustNo = 0;
			long maxCustNo = 9999999999999L;

			long frequencyID = monthlyFrequency.getID();

			// statements with zero amount are not included
			boolean includeZeroAmount = false;

			String minChainCode = null;
			String maxChainCode = null;
			long layoutID = -1;

			long defaultBUId = -1;

			ArrayList allBus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID());

			if (allBus == null || allBus.size() == 0) {
				proxyPL.setMessage(res.getString("msgGenStatementsNoBU") + " " + plantProcess.getPlant().getCode());
				return;
			}

			BusinessUnit currentBu = null;
			Iterator it = allBus.iterator();
			while (it.hasNext()) {
				currentBu = (BusinessUnit) it.next();
				proxyPL.setMessage(" ");
				proxyPL.setMessage(res.getString("msgGenStatementsProcBu") + ":" + SPACE + currentBu.getCode() + SPACE + currentBu.getDescription());

				pdBusinessUnit.loadInfo(currentBu);
				currentBu.setPlant(plantProcess.getPlant());
				session.setBusinessUnit(currentBu);

				sg = Main.getBean(StatementGenerator.class);
				defaultBUId = currentBu.getID();
				sg.generateStatementsOnTrans(proxyPL, sortOn, cutOffDate, statementDate, minCustNo, maxCustNo, frequencyID, includeZeroAmount, minChainCode,
						maxChainCode, layoutID, defaultBUId, calledFromProcess);
				// Clears the statement numbers gathered for this unit, because nothing here
				// consumes them before the next unit starts.
				callbackObj.resetProcessedObjects();
				it.remove();
			}
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
			throw e;
		} finally {
			proxyPL.endProcess(session);
		}
	}

	private CallbackObject prepareNewCallbackObject(String identifier) {
		// The instance hash code is added to the identifier so callback objects from different
		// instances of this service get different names.
		CallbackObject callbackObj = new CallbackObject(identifier + hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false,
				ServerMgr.getInstance().getCallbackManager());
		// The callback thread is started before the object is returned, so progress sent through
		// the listener has a running server to go to.
		callbackThreadServer.start();
		return callbackObj;
	}
}
