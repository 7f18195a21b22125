/*
 * Prints or exports business reports on request from a web-service call. processReportRequest
 * checks the header and request fields, points the shared PrintingEngineManager at the configured
 * report server, and loads the parameter rows stored under the request's report run ID. For each
 * row it picks a plant and hands off to one handler per report type. Each handler builds a
 * ReportEngineNew, sometimes after storing a fresh parameter set of its own, then prints it,
 * exports it, or both. The outcome is written back through the header log rather than returned.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.printreportrequest.PrintReportRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the cached firstPlant is never shared
 * between separately obtained instances.
 */
@Service
@Scope(value = "prototype")
public class InterfaceBOSPrintReport extends InterfaceBOSGenericWebSrv {
	/**
	 * Operation codes, as validated in processReportRequest: 1 prints, 2 exports PDF, 3 prints and
	 * exports PDF, 4 exports CSV.
	 */
	private static final int OPERATION_PRINT_REPORT = 1;
	private static final int OPERATION_CREATE_PDF_FILE = 2;
	private static final int OPERATION_PRINT_AND_CREATE_PDF_FILE = 3;
	private static final int OPERATION_EXPORT_TO_CSV = 4;

	/**
	 * Filled lazily by getFirstPlant and reused for the rest of this instance's life.
	 */
	private Plant firstPlant;

	/**
	 * Used both to read the rows of an incoming run ID and to store new parameter sets whose run
	 * ID is passed to a report.
	 */
	private IPDReportParam pdReportParam;
	/**
	 * Only consulted for delivery notes, to count containers when the plant asks for one note per
	 * container.
	 */
	private IPDPackingNoteContainer pdPackingNoteContainer;

	/**
	 * On any exception the catch blocks roll back explicitly, because the exception is swallowed
	 * and the method returns normally, so the commit would otherwise apply.
	 */
	@AbsTransactional(doCommit = true)
	public String processReportRequest(PrintReportRequest printReportRequest, ABSServiceHeader header) throws ServerArchipelException {
		// The two error fields stay empty on success and are filled by whichever catch block runs,
		// then logged in finally.
		String returnCode = "";
		String codeError = "";
		String codeAdittion = "";
		String response = "";

		try {
			returnCode = "OK";
			initializeWebServiceForUsage(hasWS_REPORT, "WS_REPORT");
			// step1 : check header authorization for action done
			if (!isRetrieveMode(header, -1)) {
				throw new ABSWebServiceException("ABS006"); // not a retrieve header
			}

			// step 2 : see the all parameters are good
			long inputReportRunId = printReportRequest.getReportRunID().longValue();

			// A null name is rejected here; an unknown name is rejected further down, before any
			// parameters are loaded.
			String reportName = printReportRequest.getReportName();
			if (reportName == null) {
				throw new ABSWebServiceException("ABS005", null, "<ReportName>");
			}
			long operation = printReportRequest.getOperation().longValue();
			// Only codes 1 to 4 get past this check. For example, 3 sets both doPrint and doExport
			// below, and 4 exports with exportType "CSV".
			if (operation < 1 || operation > 4)
				throw new ABSWebServiceException("ABS005", null, "<Operation>");
			String languageCode = printReportRequest.getLanguageCode();
			String printerName = null;
			if (printReportRequest.isSetPrinterName()) {
				printerName = printReportRequest.getPrinterName();
			}
			// A printer name is required only when printing (operation 1 or 3); a name that is
			// only whitespace counts as missing.
			if (((printerName == null) || ("".equalsIgnoreCase(printerName.trim()))) && ((operation == 1) || (operation == 3))) {
				throw new ABSWebServiceException("ABS005", null, "<PrinterName>");
			}
			String pdfExportPath = null;
			if (printReportRequest.isSetPDFExportPath()) {
				pdfExportPath = printReportRequest.getPDFExportPath();
			}
			// Every export operation needs a target path, including CSV (operation 4), which
			// reuses the PDF path field.
			if (((pdfExportPath == null) || ("".equalsIgnoreCase(pdfExportPath.trim()))) && ((operation == 2) || (operation == 3) || (operation == 4))) {
				throw new ABSWebServiceException("ABS005", null, "<PDFExportPath>");
			}

			String reportServerHost = ServerMgr.getInstance().getReportServerHost();
			int reportServerRMIPort = ServerMgr.getInstance().getReportServerRMIPort();
			int reportServerHttpPort = ServerMgr.getInstance().getReportServerHttpPort();

			// The report server settings are pushed into the singleton on every request before any
			// handler prints or exports through it.
			PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
			PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
			PrintingEngineManager.getInstance().setReportServerPort(reportServerHttpPort);

			boolean doPrint = (operation == 1) || (operation == 3);
			boolean doExport = (operation == 2) || (operation == 3) || (operation == 4);
			String exportType = null;

			if (doExport) {
				exportType = "PDF";
				if (operation == 4)
					exportType = "CSV";
			}

			// reject unsupported reports before loading any parameters
			switch (reportName) {
			// Matching is exact and case-sensitive, so "deliverynote.rpt" is rejected. The switch
			// cannot see null because of the earlier check.
			case "DeliveryNote.rpt":
			case "ImportDelNoteErrorList.rpt":
			case "CorrectionTicket.rpt":
			case "OrderForm.rpt":
				break;
			default:
				throw new ABSWebServiceException("ABS005", null, "<ReportName>");
			}

			// we should have selectionCriteria In each case
			ArrayList<ReportParam> inputParams = pdReportParam.loadReportParamsForPrintReportWebService(inputReportRunId);
			// If no rows come back for the run ID, nothing is printed and the call still ends with
			// returnCode "OK".
			if (inputParams != null) {
				Iterator<ReportParam> it = inputParams.iterator();
				ReportParam param = null;
				while (it.hasNext()) {
					param = it.next();
					// Each row produces one report. Its stringValue1 chooses the plant whose
					// settings apply, falling back to the first plant when it is blank or unknown.
					String businessUnitCode = param.getStringValue1();
					Plant plant = getPlantForSystemSettings(businessUnitCode);
					switch (reportName) {
					case "DeliveryNote.rpt":
						long packingNoteID = param.getNumberValue();
						// The note is built from its ID alone and then filled in by loadInfo
						// before the handler reads its number and reference.
						PackingNote pn = new PackingNote(packingNoteID);
						pdPackingNote.loadInfo(pn);
						processDeliveryNoteForOneNote(doPrint, doExport, exportType, plant, printerName, pdfExportPath, pn, languageCode);
						break;

					case "ImportDelNoteErrorList.rpt":
						long absLogProcessJobId = param.getNumberValue();
						String reference = param.getStringValue();
						processImportDelNoteErrorList(doPrint, doExport, exportType, plant, printerName, pdfExportPath, absLogProcessJobId, reference, languageCode);
						break;

					case "CorrectionTicket.rpt":
						packingNoteID = param.getNumberValue();
						pn = new PackingNote(packingNoteID);
						pdPackingNote.loadInfo(pn);
						processCorrectionTicketForOneNote(doPrint, doExport, exportType, plant, printerName, pdfExportPath, pn, languageCode);
						break;

					case "OrderForm.rpt":
						packingNoteID = param.getNumberValue();
						// The order form needs a note loaded by a different query, which returns
						// the note object rather than filling one in.
						pn = pdPackingNote.loadInfoForOrderForm(packingNoteID);
						processOrderFormForOneNote(doPrint, doExport, exportType, plant, printerName, pdfExportPath, pn, languageCode);
						break;
					// Unreachable for the names that passed the earlier switch; kept so any future
					// case added only above is still refused.
					default:
						throw new ABSWebServiceException("ABS005", null, "<ReportName>");
					}
				}
			}

		}

		catch (ABSWebServiceException webEx) {
			// Validation failures keep their own code (such as "ABS005") and the detail passed to
			// the exception, for example "<PrinterName>".
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
			Transaction.rollback();
		}

		catch (Exception ex) {
			// Any other failure is reported with the generic code "Error" and the exception text,
			// and is logged with its stack.
			codeError = "Error";
			codeAdittion = " Error in processing " + ex.getMessage();
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
			Transaction.rollback();
		}

		finally {
			// Runs on success and on failure alike. A failure while logging is only logged itself,
			// so it cannot replace the result or escape the method.
			try {
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, null);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

		// Every path returns the empty string; callers learn the outcome from the response written
		// to the header.
		return response;
	}

	/**
	 * Unlike the other handlers, this one stores no parameter set and passes the job ID and
	 * reference straight to the report.
	 */
	private void processImportDelNoteErrorList(boolean doPrint, boolean doExport, String exportType, Plant plant, String printerName, String pdfExportPath,
			long absLogProcessJobId, String reference, String languageCode) throws ServerArchipelException, Exception {

		String fileName = null;
		if (doExport) {
			// The export name is the reference plus "_EF", so reference "R42" gives "R42_EF".
			fileName = reference + "_EF";
		}

		ReportEngineNew ren = new ReportEngineNew("ImportDelNoteErrorList.rpt");
		ren.setParameter("{?PARAM_ABSLOGPROCESSJOB_ID}", String.valueOf(absLogProcessJobId));
		ren.setParameter("{?PARAM_REFERENCE}", String.valueOf(reference));
		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));

		if ((printerName != null) && (!("".equalsIgnoreCase(printerName.trim())))) {
			ren.setPrinterName(printerName);
		}

		if (doPrint) {
			ren.setPrinterName(printerName);
			PrintingEngineManager.getInstance().print(ren);
		}
		if (doExport) {
			ren.setFileNameForExport(fileName);
			ren.setPdfExportPath(pdfExportPath);
			ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1L, 4, 1L));
			// The report server connection is opened just before each export; printing alone does
			// not open it here.
			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), exportType, null, 2);
		}

	}

	/**
	 * Stores a one-row parameter set holding the note number and hands its run ID to the report,
	 * which reads the note through it.
	 */
	private void processCorrectionTicketForOneNote(boolean doPrint, boolean doExport, String exportType, Plant plant, String printerName, String pdfExportPath,
			PackingNote packingNote, String languageCode) throws ServerArchipelException, Exception {

		boolean reprint = false;
		boolean filterOnCustomerLanguage = false;
		String fileName = null;
		if (doExport) {
			fileName = getExportFileName(packingNote);
		}

		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = new ReportParam(packingNote.getNoteNumber());
		parameters.add(rp);

		// The returned run ID is what ties the stored rows to this report run.
		long reportRunID = pdReportParam.createReportParams(parameters);
		ReportEngineNew ren = new ReportEngineNew("CorrectionTicket.rpt");

		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?REPRINT}", String.valueOf(false));
		ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(false));
		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));

		if ((printerName != null) && (!("".equalsIgnoreCase(printerName.trim())))) {
			ren.setPrinterName(printerName);
		}

		if (doPrint) {
			PrintingEngineManager.getInstance().print(ren);
		}
		if (doExport) {
			ren.setFileNameForExport(fileName);
			ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1L, 4, 1L));
			ren.setPdfExportPath(pdfExportPath);
			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), exportType, null, 2);
		}

	}

	/**
	 * Stores one row describing the note's customer, date, route and business unit. It then
	 * restricts the report to the note's department and distribution point by giving each the same
	 * minimum and maximum.
	 */
	private void processOrderFormForOneNote(boolean doPrint, boolean doExport, String exportType, Plant plant, String printerName, String pdfExportPath,
			PackingNote packingNote, String languageCode) throws ServerArchipelException, Exception {

		ReportEngineNew ren = new ReportEngineNew("OrderForm.rpt");

		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = new ReportParam(packingNote.getCustomer().getID());
		rp.setDateValue1(packingNote.getDeliveryDate());
		// With a route stop, number1 holds the stop ID, number2 its route ID and number4 the
		// delivery point ID (0 when there is none). Without one, number2 and number4 are set to 0
		// and number1 is left as the constructor set it.
		if (packingNote.getStop() != null && packingNote.getStop().getRouteStop() != null) {
			rp.setNumber1Value(packingNote.getStop().getRouteStop().getID()); // see if there is an effective point
			rp.setNumber2Value(packingNote.getStop().getRouteStop().getRoute().getID());
			rp.setNumber4Value(packingNote.getDeliveryPoint() != null ? packingNote.getDeliveryPoint().getID() : 0);
		} else {
			rp.setNumber2Value(0);
			rp.setNumber4Value(0);
		}
		if (packingNote.getRoute() != null) {
			// A route with number "12" and description "North" is stored as "12 North"; with no
			// route the value is null.
			rp.setStringValue2(packingNote.getRoute().getRouteNumber() + " " + packingNote.getRoute().getDescription());
		} else {
			rp.setStringValue2(null);
		}

		rp.setNumber5Value(packingNote.getProcessBU().getID());
		parameters.add(rp);

		long reportRunID = pdReportParam.createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(packingNote.getDepartment().getNumber()));
		ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(packingNote.getDepartment().getNumber()));
		ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String.valueOf(packingNote.getDistributionPoint().getDistributionPointNumber()));
		ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String.valueOf(packingNote.getDistributionPoint().getDistributionPointNumber()));
		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?PARAM_DISTRIBUTIONPOINT_ID}", String.valueOf(String.valueOf(packingNote.getDistributionPoint().getID())));
		ren.setParameter("{?PARAM_PLANT}", plant.getName());
		// A plant without an address sends empty strings for every address field instead of
		// failing on a null address.
		ren.setParameter("{?PARAM_PLANT_CITY}", plant.getAddress() == null ? "" : plant.getAddress().getCity());
		ren.setParameter("{?PARAM_PLANT_ZIPCODE}",
				plant.getAddress() == null ? "" : (plant.getAddress().getZipCode() != null ? plant.getAddress().getZipCode() : ""));
		ren.setParameter("{?PARAM_PLANT_STATE}", plant.getAddress() == null ? "" : plant.getAddress().getState());
		ren.setParameter("{?PARAM_PLANT_ADDRESS}",
				plant.getAddress() == null ? "" : (plant.getAddress().getStreet() != null ? plant.getAddress().getStreet() : ""));
		ren.setParameter("{?PARAM_PLANT_PHONE}", plant.getPhoneNo() != null ? plant.getPhoneNo() : "");
		ren.setParameter("{?PARAM_PLANT_FAX}", plant.getFaxNo() != null ? plant.getFaxNo() : "");
		ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}", String.valueOf(false));
		String fileName = null;

		if (doExport) {
			String fn = getExportFileName(packingNote);
			// Order forms add "_OF" to the shared delivery-note name, so "R7_DN_1001" becomes
			// "R7_DN_1001_OF".
			fileName = fn + "_OF";
		}

		if ((printerName != null) && (!("".equalsIgnoreCase(printerName.trim())))) {
			ren.setPrinterName(printerName);
		}

		if (doPrint) {
			PrintingEngineManager.getInstance().print(ren);
		}

		if (doExport) {
			ren.setFileNameForExport(fileName);
			ren.setPdfExportPath(pdfExportPath);
			ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1L, 4, 1L));
			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), exportType, null, 2);
		}
	}

	/**
	 * Stores one parameter row per container when the plant setting asks for one note per
	 * container and the note has more than one container; otherwise it stores a single row.
	 */
	private void processDeliveryNoteForOneNote(boolean doPrint, boolean doExport, String exportType, Plant plant, String printerName, String pdfExportPath,
			PackingNote packingNote, String languageCode) throws ServerArchipelException, Exception {

		boolean mentionReprint = false;
		boolean filterOnCustomerLanguage = false;
		int sortOrder = 0;
		boolean printOneContainerPerDelNote = AppServer.getInstance().getBooleanSettingValue(plant, "PRINTDELNOTEPERCONTAINER");
		boolean hasPointOfSaleModule = AppServer.getInstance().hasModule(plant.getCode(), "POINTOFSALE");
		String fileName = null;
		if (doExport) {
			fileName = getExportFileName(packingNote);
		}

		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp;

		int noOfContainers = 0;
		// The container count is queried only when the setting is on, so with it off
		// noOfContainers stays 0 and one row is written.
		if (printOneContainerPerDelNote) {
			noOfContainers = pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(packingNote.getID());
		}

		if (noOfContainers > 1) {
			// With 3 containers this writes rows with container index 1, 2 and 3 under the same
			// note number; a count of 0 or 1 takes the else branch with index 1.
			for (int k = 1; k <= noOfContainers; k++) {
				rp = new ReportParam(packingNote.getNoteNumber(), k, languageCode);
				// Tells the report whether the plant has the point-of-sale module, as "Y" or "N".
				rp.setStringValue1(hasPointOfSaleModule ? ("Y") : ("N"));
				rp.setNumber1Value(0);
				parameters.add(rp);
			}
		} else {
			rp = new ReportParam(packingNote.getNoteNumber(), 1, languageCode);
			rp.setStringValue1(hasPointOfSaleModule ? ("Y") : ("N"));
			rp.setNumber1Value(0);
			parameters.add(rp);
		}

		long reportRunID = pdReportParam.createReportParams(parameters);
		ReportEngineNew ren = new ReportEngineNew("DeliveryNote.rpt");
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?REPRINT}", String.valueOf(false));
		ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(false));

		if ((printerName != null) && (!("".equalsIgnoreCase(printerName.trim())))) {
			ren.setPrinterName(printerName);
		}

		if (doPrint) {
			PrintingEngineManager.getInstance().print(ren);
		}
		if (doExport) {
			ren.setFileNameForExport(fileName);
			ren.setPdfExportPath(pdfExportPath);
			ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(1L, 7, 1L));
			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, Locale.getDefault(), exportType, null, 2);
		}

	}

	/**
	 * Prefers "<reference>_DN_<note number>" when the note has a non-blank reference and the
	 * result is a valid file name. Otherwise it uses "DN_<note number>", so reference "R7" on note
	 * 1001 gives "R7_DN_1001", and a blank reference gives "DN_1001".
	 */
	private String getExportFileName(PackingNote packingNote) {
		String refNr = packingNote.getReferenceNumber();
		String refFileName = null;
		if ((refNr != null) && (!("".equalsIgnoreCase(refNr.trim())))) {
			refFileName = refNr + "_DN_" + packingNote.getNoteNumber();
		}

		String fileName = null;
		// The reference comes from note data, so it is checked before being used as a file name; a
		// reference containing "/" falls back to the plain form.
		if ((refFileName != null) && (fileNameIsOk(refFileName))) {
			fileName = refFileName;
		} else {
			fileName = "DN_" + packingNote.getNoteNumber();
		}

		return fileName;

	}

	private boolean fileNameIsOk(String name) {
		return isValidFileName(name);

	}

	/**
	 * Compiled with COMMENTS, so the whitespace and "#" notes inside the pattern are ignored. It
	 * rejects device names such as "CON" or "LPT1.txt", characters like <>:"/\|?* and control
	 * codes, and names ending in a space or dot. An empty string fails because the last character
	 * is required.
	 */
	private boolean isValidFileName(String text) {
		Pattern pattern = Pattern.compile("# Match a valid Windows filename (unspecified file system).          \n" + "^                                # Anchor to start of string.        \n"
				+ "(?!                              # Assert filename is not: CON, PRN, \n" + "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n"
				+ "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n" + "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n"
				+ "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n" + "  (?:\\.[^.]*)?                  # followed by optional extension    \n"
				+ "  $                              # and end of string                 \n" + ")                                # End negative lookahead assertion. \n"
				+ "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n"
				+ "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n" + "$                                # Anchor to end of string.            ",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);
		Matcher matcher = pattern.matcher(text);
		boolean isMatch = matcher.matches();
		return isMatch;
	}

	/**
	 * Loaded at most once per instance while the lookup returns a plant; a null result would be
	 * looked up again on the next call.
	 */
	private Plant getFirstPlant() throws ServerArchipelException {
		if (firstPlant == null) {
			firstPlant = pdPlant.getFirstPlant(true);
		}
		return firstPlant;
	}

	/**
	 * Falls back to the first plant both for a blank code and for a code that no plant matches, so
	 * handlers always get a plant unless that fallback finds none.
	 */
	private Plant getPlantForSystemSettings(String businessUnitCode) throws ServerArchipelException {
		if (businessUnitCode == null || "".equalsIgnoreCase(businessUnitCode.trim())) {
			return getFirstPlant();
		} else {
			Plant p = pdPlant.getPlantForBusinessUnitCode(businessUnitCode, true);
			if (p == null) {
				p = getFirstPlant();
			}
			return p;
		}
	}

}
