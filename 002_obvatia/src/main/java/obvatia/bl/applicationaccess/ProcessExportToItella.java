/*
 * Runs a scheduled export for one plant that, for each invoice it is handed, writes a PDF and an
 * XML letter-bundle description into a configured directory and packs the two into a zip named
 * after the invoice number. initialize must be called before run, because it sets the output
 * charset, the plant and the file list that run and exportInvoice rely on. run opens the process
 * log, reads and checks the export settings, then passes the report sender and this object to the
 * invoice query. It commits when that query reports at least one invoice and rolls back otherwise.
 * The log, the settings, the charset and the file list are instance state shared by run,
 * exportInvoice and the file builders.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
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
import obvatia.util.XMLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

//----------------------------------------------------------------- class --
@Service
@Scope(value = "prototype")
public class ProcessExportToItella implements MethodObject {
	/**
	 * Static, so every instance shares one bundle; each call to initialize replaces it.
	 */
	protected static ABSResourceBundle res;
	private Session session;
	private PlantProcess plantProcess;

	/**
	 * Filled in run from the plant's log-destination setting and passed on to the log file.
	 */
	private int settingLogDestination;
	private String settingExpDirEtella; // directory with invoice generation
										// output files
	private String settingExpItellaCustomerId;
	/**
	 * This and the two settings above are loaded by readSystemSettings and validated by
	 * checkValueOfSystemSettings before any invoice is exported.
	 */
	private String settingExpItellaPassword;

	/**
	 * CRLF ends every log line and every line the XML writer emits.
	 */
	private static final String LN = "\r\n";
	private static final String SPACE = " ";
	private static final String COLON = ":";
	private static final String QUOTE = "\"";

	private Charset theCharset;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDGenericInvoiceHeaderForExport pdInvoiceHeaderForExport;
	private IPDPlant pdPlant;
	private Plant plant;
	private IPDReportParam pdReportParam;
	/**
	 * Raw list holding the PDF and XML paths of the current invoice only; exportInvoice clears it
	 * before each invoice.
	 */
	private ArrayList files; // list of files to be packed to zip

	/**
	 * Fixed when the object is created, so every invoice this instance exports gets the same
	 * export-date stamp.
	 */
	private Date today = new Date(System.currentTimeMillis());
	private ScheduledProcessLogFile log = null;
	/**
	 * The pattern has no zone designator; getISO8601DateTime appends the numeric offset itself.
	 */
	private final SimpleDateFormat ISO8601Local = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * The session is captured at construction and used in initialize to find the plant for the
	 * charset setting.
	 */
	public ProcessExportToItella() {
		session = AppServer.getCurrentSession();
	}

	/**
	 * Resolves the charset from the EXPORTCHARSET setting, takes the plant from the process and
	 * sets the timestamp time zone; call this before run.
	 */
	public void initialize(PlantProcess plantProcess)
			throws ServerArchipelException {
		this.plantProcess = plantProcess;
		res = ABSResourceBundle.getBundle("ProcessExportToItella_Res");
		int chset = 0;
		try {
			chset = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
			// setting not defined
			// we get default
			ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder()
					.append(res.getString("msgErrSystemSetting")).append(SPACE)
					.append("EXPORTCHARSET").toString());
			// A missing or unreadable setting is only logged, and code 0 is then mapped to a
			// charset name like any other value.
			chset = 0;
		}
		String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws if the mapped name is unknown or unsupported, which aborts
		// initialize.
		theCharset = Charset.forName(charsetName);
		plant = plantProcess.getPlant();
		pdPlant.load(plant);
		files = new ArrayList();

		// the timezone is the default one of the application server
		TimeZone timeZone = TimeZone.getDefault();

		// The same zone drives both the formatted local time and the offset suffix added in
		// getISO8601DateTime.
		ISO8601Local.setTimeZone(timeZone);
	}

	public void run() throws Exception {
		// Stays -1 when the process has no job record, and is passed to the log that way.
		long absLogProcessJobID = -1;

		settingLogDestination = ScheduledProcessLogFile
				.getSettingLogDestination(plant);

		try {

			AbsLogProcessJob absLogProcessJob = plantProcess
					.getAbsLogProcessJob();
			if (absLogProcessJob != null) {
				// new AbsLogProcessJob is created - SP case
				absLogProcessJobID = absLogProcessJob.getID();
			}

			log = new ScheduledProcessLogFile(plantProcess.getProcess()
					.getLogFileName(),
					ABSUtil.getTimestampToString(plantProcess.getLastRun()),
					absLogProcessJobID, settingLogDestination);

			log.addMessageLinePlusNewLine("");
			// Settings are read before the header is logged but checked only afterwards, so any
			// settings error appears below the header in the log file.
			readSystemSettings(); // check system settings
			logHeaderOnlyToASCIIfile(); // log the header to ASCII file
			// and to DB only at the end

			checkValueOfSystemSettings();

			SendReportsFromServer sendReports = Main
					.getBean(SendReportsFromServer.class);
			sendReports.initialize(settingExpDirEtella, 1);
			// The returned count decides success; this object is passed along so exportInvoice can
			// be reached with each invoice and the shared sender.
			long count = pdInvoiceHeaderForExport.getInvoicesForItella(
					sendReports, plantProcess.getPlant().getID(), this);
			// Zero invoices is treated as a failure: the empty exception lands in the catch below,
			// which logs the stop message, rolls back and rethrows.
			if (count == 0) {
				log.addMessageLinePlusNewLine(res.getString("msgNoInvoices"),
						3);
				throw new Exception("");
			}

			logTrailer(); // log trailer to file and DB

			Transaction.commit(); // commit all!
		} catch (Exception ex) {
			// log the error message
			log.addMessageLinePlusNewLine(res.getString("msgStopped"),
					3);
			// Any failure in the steps above, including invalid settings, discards the run's
			// uncommitted database work before the exception goes back to the caller.
			Transaction.rollback(); // rollback all!
			throw ex;
		} finally {
			// Ending the log has its own try so that a failure while closing cannot replace the
			// exception being rethrown.
			try {
				// if log not null end it (close logFile)
				if (log != null) {
					log.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// Reached only when no exception escaped, so a failed run leaves the field set.
		log = null;
	}

	/**
	 * Builds the PDF, then the XML, then the zip for one invoice and finally records the export
	 * date. errStr is reset before each stage so that the catch names the stage that failed.
	 * Exceptions are logged with severity 3 and never passed to the caller.
	 */
	public void exportInvoice(SendReportsFromServer sendReports,
			InvoiceHeader ih) {
		// Clearing first keeps an earlier invoice's files out of this zip.
		files.clear();
		String errStr = null;
		try {
			errStr = res.getString("msgPDFNotExp");
			files.add(createPDFFile(sendReports, ih));
			log.addMessageLinePlusNewLine(new StringBuilder().append(
					res.getString("invoiceNumber")).append(SPACE)
					.append(ih.getInvoiceNumber()).append(SPACE)
					.append(res.getString("msgPDFAlmost")).toString());
			errStr = res.getString("msgXMLNotExp");
			files.add(createXMLFile(sendReports, ih));
			log.addMessageLinePlusNewLine(new StringBuilder().append(
					res.getString("invoiceNumber")).append(SPACE)
					.append(ih.getInvoiceNumber()).append(SPACE)
					.append(res.getString("msgXMLAlmost")).toString());

			errStr = res.getString("msgZIPNotExp");
			// The zip path is the export directory plus the invoice number, so an export of the
			// same invoice number replaces the earlier path.
			ABSUtil.packToZip(files, new StringBuilder().append(
					settingExpDirEtella).append("/").append(
					ih.getInvoiceNumber()).append(".zip").toString(),
					true);
			log.addMessageLinePlusNewLine(new StringBuilder().append(
					res.getString("invoiceNumber")).append(SPACE)
					.append(ih.getInvoiceNumber()).append(SPACE)
					.append(res.getString("msgZIPCreated")).toString());
			// The export date is written only after the zip step returned, so an invoice whose
			// stages failed keeps its previous column value.
			pdInvoiceHeader.updateColumn("INVOICEHEADER", "EXPORTITELLA", ih
					.getID(), today);
		} catch (Exception ex) {
			// log the error message
			try {
				// Logging itself can throw ServerArchipelException, hence the nested try.
				log.addMessageLinePlusNewLine(new StringBuilder().append(
						res.getString("invoiceNumber")).append(SPACE).append(
						ih.getInvoiceNumber()).append(SPACE).append(errStr)
						.toString(), 3);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}

	/**
	 * Writes the process title, the plant code and the system user name, each ending in CRLF,
	 * followed by a blank line.
	 */
	public void logHeaderOnlyToASCIIfile() throws Exception {
		// log the header to ASCII file and to DB at the end to make it first
		// line in file
		log.addMessageLineOnlyInASCIIfile(new StringBuilder().append(
				res.getString("msgProcess")).append(LN).toString());
		log.addMessageLineOnlyInASCIIfile(new StringBuilder().append(
				res.getString("msgPlant")).append(COLON).append(SPACE).append(
				plantProcess.getPlant().getCode()).append(LN).toString());
		log.addMessageLineOnlyInASCIIfile(new StringBuilder().append(
				res.getString("msgSystemUser")).append(COLON).append(SPACE)
				.append(
						AppServer.getInstance().getSysUserName(
								plantProcess.getSystemUserID())).append(LN)
				.toString());
		log.addMessageLineOnlyInASCIIfile(LN);
	}

	/**
	 * Writes one empty line through addMessageLine, not the PlusNewLine variant used elsewhere.
	 */
	public void logTrailer() throws Exception {
		// write to log header line
		log.addMessageLine("");
	}

	/**
	 * Only loads values, without checking them; empty or placeholder values are rejected later by
	 * checkValueOfSystemSettings.
	 */
	public void readSystemSettings() throws Exception {
		// reading all system settings and put the value to variables
		settingExpDirEtella = AppServer.getInstance().getStringSettingValue(
				plant, "EXPDIRITELLA");
		settingExpItellaCustomerId = AppServer.getInstance()
				.getStringSettingValue(plant, "EXPITELLACUSTOMERID");
		settingExpItellaPassword = AppServer.getInstance().getStringSettingValue(
				plant, "EXPITELLAPASSWORD");
	}

	/**
	 * The qu overloads produce a double-quoted XML attribute value. Strings and dates pass through
	 * ABSUtil.formatXMLString, and numbers through the XMLHelper formatters.
	 */
	private String qu(Date date) {
		return new StringBuilder(QUOTE).append(
				ABSUtil.formatXMLString(getISO8601DateTime(date))).append(QUOTE)
				.toString();
	}

	private String qu(String text) {
		return new StringBuilder(QUOTE).append(ABSUtil.formatXMLString(text))
				.append(QUOTE).toString();
	}

	private String qu(double value) {
		return new StringBuilder(QUOTE).append(
				XMLHelper.formatDoubleValue(value)).append(QUOTE).toString();
	}

	private String qu(long value) {
		return new StringBuilder(QUOTE).append(
				XMLHelper.formatLongValue(value)).append(QUOTE).toString();
	}

	/**
	 * Appends the zone offset of the given instant as +HH:MM or -HH:MM. For example, an offset of
	 * -19800000 ms flips to 19800000 with sign "-", giving hours 5 and minutes (19800000 -
	 * 18000000) / 60000 = 30, so the suffix is -05:30.
	 */
	public String getISO8601DateTime(Date date) {
		DecimalFormat twoDigi = new DecimalFormat("00");
		int offset = ISO8601Local.getTimeZone().getOffset(date.getTime());

		String sign = "+";
		if (offset < 0) {
			offset = -offset;
			sign = "-";
		}

		// Integer division truncates, so only whole minutes of the offset are kept.
		int hours = offset / (60 * 60 * 1000);
		int minutes = (offset - hours * 60 * 60 * 1000) / (60 * 1000);
		String ISO8601Str = new StringBuilder().append(ISO8601Local.format(date)).append(
				sign).append(twoDigi.format(hours)).append(":").append(
				twoDigi.format(minutes)).toString();
		return ISO8601Str;
	}

	/**
	 * Writes the letter-bundle XML for one invoice to <export dir>/<invoice number>.xml and
	 * returns that path. The sender block uses plant data, and the recipient block uses the
	 * bill-to customer, its invoice address and its billing info.
	 */
	public String createXMLFile(SendReportsFromServer sendReports,
			InvoiceHeader ih) throws Exception {

		String fileName = new StringBuilder().append(settingExpDirEtella)
				.append("/").append(ih.getInvoiceNumber())
				.append(".xml").toString();

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		try {
			// The false flag truncates any existing file of the same name.
			fos = new FileOutputStream(fileName, false);
			// every written string is terminated with a line break
			osw = new OutputStreamWriter(fos, theCharset) {
				@Override
				public void write(String text) throws IOException {
					super.write(new StringBuilder().append(text).append(LN)
							.toString());
				}
			};
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Address pad = plant.getAddress();
			Customer cust = ih.getBillToCustomer();
			Address cad = cust.getInvoiceAddress();
			CustomerBillingInfo cbi = cust.getCustomerBillingInfo();

			// The declared encoding is the name of the same charset the writer encodes with, so
			// the two cannot disagree.
			osw.write(new StringBuilder().append(
					"<?xml version=\"1.0\" encoding=\"").append(
					theCharset.name()).append("\"?>").toString());

			osw.write("<lb:LetterBundle senderFileId=\"\" schemaVersion=\"v0x4\" xsi:schemaLocation=\"urn:itella-letterbundle-v0x4 LetterBundle_V0x4.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:lb=\"urn:itella-letterbundle-v0x4\">");
			osw.write(" <lb:Bundle senderBundleId=\"\">");
			osw.write(new StringBuilder().append(
					"   <lb:BundleCommon creationDate=").append(
					qu(new Date(System.currentTimeMillis())))
					.append(" isTest=\"false\">").toString());
			osw.write(new StringBuilder()
					.append("     <lb:Sender contactPerson=\"Anna Testinen\" ovtID=")
					.append(qu(ih.getInvoiceBusinessUnit().getVatNumber()))
					.append(" email=").append(qu(plant.getEMail())).append(
							" companyName=").append(qu(plant.getName()))
					.append(" phoneNumber=").append(qu(plant.getPhoneNo()))
					.append(" contact=").append(
							qu(new StringBuilder().append(
									ih.getContactPerson().getName()).append(
									", ").append(plant.getEMail()).append(", ")
									.append(plant.getPhoneNo()).toString()))
					.append(">").toString());
			osw.write("       <lb:SenderAddress>");
			// A null zip code becomes an empty attribute; the street and the city are passed as
			// they are.
			osw.write(new StringBuilder().append(
					"         <lb:Eu1 name=").append(qu(plant.getName()))
					.append(" address=").append(qu(pad.getStreet())).append(
							" postalCode=").append(
							qu(pad.getZipCode() != null ? pad.getZipCode() : ""))
					.append(" city=").append(qu(pad.getCity())).append(
							" countryCode=").append(
							qu(cust.getCountry().getCode())).append("/>")
					.toString());
			osw.write("       </lb:SenderAddress>");
			osw.write("     </lb:Sender>");
			osw.write(new StringBuilder()
					.append("     <lb:StdBundleProcessing customerId=").append(
							qu(settingExpItellaCustomerId)).append(" password=")
					.append(qu(settingExpItellaPassword)).append(
							" serviceFunction=\"0\" electronicArchiving=\"T\" letterClass=\"2\" envelope=\"S\" paper=\"0\" fileFormat=\"0\" departmentClassification=\"false\" isDuplex=\"false\"/>")
					.toString());
			osw
					.write("     <lb:DeliveryChannelControl denyElectronicOnlyDelivery=\"false\"/>");
			// Both senderFileId and fileName derive from the invoice number, with fileName
			// formatted by formatLongValue and given a .pdf suffix.
			osw.write(new StringBuilder().append(
					"     <lb:ExternalFile senderFileId=").append(
					qu(ih.getInvoiceNumber())).append(" format=\"PDF\" fileName=")
					.append("\"").append(
							XMLHelper.formatLongValue(ih.getInvoiceNumber()))
					.append(".pdf\"/>").toString());
			osw.write("   </lb:BundleCommon>");
			osw
					.write(new StringBuilder().append("   <lb:Letter senderLetterId=")
							.append(qu(ih.getInvoiceNumber()))
							.append(">").toString());
			osw.write("     <lb:LetterMeta>");
			// The page count is read from the shared report sender; exportInvoice calls
			// createPDFFile before this method.
			osw.write(new StringBuilder()
					.append("       <lb:Location startPage=\"1\" pages=").append(
							qu(sendReports.getPageCount())).append("/>")
					.toString());
			osw.write(new StringBuilder().append(
					"       <lb:Recipient emailAddress=").append(
					qu(ih.getBillToCustomer().getEMail())).append(
					" customerCode=").append(qu(cust.getEMail())).append(
					" ovtID=").append(qu(cust.getExtraname1())).append(
					" IBAN=").append(
					qu(cbi.getIbanno() != null && !cbi.getIbanno().equals("") ? cbi
							.getIbanno()
							: cbi.getBankAccount())).append(" phoneNumber=")
					.append(qu(cust.getPhoneNo())).append(" SSN=").append(
							qu(cust.getVatNumber())).append(">").toString());
		    osw.write("         <lb:Address>");
			osw.write(new StringBuilder().append(
					"           <lb:Eu1 name=").append(qu(cust.getName()))
					.append(" address=").append(qu(cad.getStreet())).append(
							" postalCode=").append(
							qu(cad.getZipCode() != null ? cad.getZipCode() : ""))
					.append(" city=").append(qu(cad.getCity())).append(
							" countryCode=").append(
							qu(cust.getCountry().getCode())).append("/>")
					.toString());
		    osw.write("         </lb:Address>");
		    osw.write(new StringBuilder().append(
					"         <lb:ElectronicAddress address=").append(
					qu(cust.getExtraname2())).append(" channelName=").append(qu(cust.getPaymentType()==4 ? "Netpost"
					: "None")).append(" />").toString());
		    osw.write("       </lb:Recipient>");
			osw.write(new StringBuilder()
					.append("       <lb:Sender ovtID=").append(
							qu(ih.getInvoiceBusinessUnit().getVatNumber()))
					.append(" ").append(" phoneNumber=").append(
							qu(plant.getPhoneNo())).append(" email=").append(
							qu(plant.getEMail())).append(" webSite=").append(
							qu(plant.getWebSite())).append(" />").toString());
			osw.write("       <lb:LetterDetails>");
			// The due date and the issue date use the plain yyyy-MM-dd pattern with no offset,
			// unlike creationDate. totalAmount and totalAmountString both carry the same string
			// conversion of the pay-this amount, and bankBarcode is always empty.
			osw.write(new StringBuilder()
					.append("            <lb:BankTransfer referenceNumber=").append(
							qu(ih.getRequisitionNumber())).append(
							" bankBarcode=").append("\"").append("\"").append(
							" dueDate=").append("\"").append(
							ABSUtil.formatXMLString(dateFormat.format(ih
									.getPaymentTermsDueDate()))).append("\"")
					.append(" issueDate=").append("\"").append(
							ABSUtil.formatXMLString(dateFormat.format(ih
									.getInvoiceDate()))).append("\"").append(
							" totalAmount=").append(
							qu(new StringBuilder().append(ih.getPayThisAmount()).toString())).append(
							" totalAmountString=").append(
							qu(new StringBuilder().append(ih.getPayThisAmount()).toString())).append(
							" currency=").append(
							qu(ih.getCurrency().getCode())).append(
							" type=\"BANKGIRO\" pageInLetter=\"1\"/>")
					.toString());
			osw.write("       </lb:LetterDetails>");
			osw.write("     </lb:LetterMeta>");
			osw.write("   </lb:Letter>");
			osw.write(" </lb:Bundle>");
			osw.write("</lb:LetterBundle>");
		} finally {
			// Closing the writer flushes its buffer into fos first; fos is then closed as well in
			// case the writer was never created.
			if (osw != null) {
				osw.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return fileName;
	}

	/**
	 * Stores a single report parameter row for the invoice ID (with 0 as its second argument) and
	 * returns the new run ID. If that fails, the error is only logged and -1 is returned.
	 */
	private long createReportParamForInvoice(InvoiceHeader ih) {

		try {

			ArrayList<ReportParam> params = new ArrayList<ReportParam>();
			ReportParam rp = new ReportParam(ih.getID(), 0);
			params.add(rp);
			return pdReportParam.createReportParams(params);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return -1;

	}

	/**
	 * Picks the report language from the invoice customer and falls back to the plant's language
	 * when there is no customer. When the plant field is null, the plant comes from the invoice
	 * business unit. The invoice type chooses the export method, and each branch first creates the
	 * report parameters it needs.
	 */
	private String createPDFFile(SendReportsFromServer sendReports,
			InvoiceHeader ih) throws ServerArchipelException {
		Customer cust = ih.getCustomer();
		long reportRunID = -1;
		String languageCode = "";

		if (plant != null) {
			languageCode = (cust == null ? plant.getLanguage().getCode() : cust
					.getLanguage().getCode());
		} else {
			languageCode = (cust == null ? ih.getInvoiceBusinessUnit()
					.getPlant().getLanguage().getCode() : cust.getLanguage()
					.getCode());
		}
		// Type values other than 1, 3 and 4 fall through to the default branch.
		int type = SendReportsFromServer.getInvoiceType(ih.getID(), ih
				.getParentInvoiceHeaderID(), ih.getInvoiceFrequency()
				.getInvoiceFrequencyNumber(), false);
		String fileName = null;

		try {
			switch (type) {
			case 1:
				// consolidated
				reportRunID = createReportParamForInvoice(ih);
				fileName = sendReports.exportConsolidatedInvoice(plant == null ? ih
						.getInvoiceBusinessUnit().getPlant()
						: plant, ih, reportRunID, languageCode);
				break;
			case 4:
				// periodical
				reportRunID = createReportParamForInvoice(ih);
				fileName = sendReports.exportPeriodicalInvoice(plant == null ? ih
						.getInvoiceBusinessUnit().getPlant()
						: plant, ih, reportRunID, languageCode, false);
				break;
			case 3:
				// direct us
				reportRunID = createReportParamForInvoice(ih);
				fileName = sendReports.exportDirectInvoiceUS(plant == null ? ih
						.getInvoiceBusinessUnit().getPlant()
						: plant, ih, reportRunID, languageCode, true);
				break;
			default:
				// direct eu
				reportRunID = createReportParamForInvoice(ih);
				fileName = sendReports.exportDirectInvoiceEU(plant == null ? ih
						.getInvoiceBusinessUnit().getPlant()
						: plant, ih, reportRunID, languageCode, true);
				break;
			}

		} catch (Exception ex) {
			// Unlike the log-only handling elsewhere, this uses the full handler and then returns
			// null in place of a path.
			ExceptionHandlerServer.handle(ex);
			fileName = null;
		}
		return fileName;
	}

	/**
	 * Each check that fails logs a severity-3 message and throws an empty exception, which run
	 * catches to stop and roll back.
	 */
	private void checkValueOfSystemSettings() throws Exception {
		if (settingExpDirEtella == null
				|| settingExpDirEtella.trim().equals("")) {
			log.addMessageLinePlusNewLine(res.getString("msgNoDirectory"),
					3);
			throw new Exception("");
		} else {
			// Only existence is checked; a path that exists as a regular file also passes.
			File directory = new File(new StringBuilder().append(
					settingExpDirEtella).append(File.separator).toString());
			if (!directory.exists()) {
				log.addMessageLinePlusNewLine(res.getString("msgDoesNotExist"),
						3);
				throw new Exception("");
			}
		}
		// "Pnnnnnn" and "mmmm" are the unconfigured default values
		if (settingExpItellaCustomerId == null
				|| settingExpItellaCustomerId.equals("")
				|| settingExpItellaCustomerId.equals("Pnnnnnn")) {
			log.addMessageLinePlusNewLine(res.getString("msgNoCustID"),
					3);
			throw new Exception("");
		}
		if (settingExpItellaPassword == null
				|| settingExpItellaPassword.equals("")
				|| settingExpItellaPassword.equals("mmmm")) {
			log.addMessageLinePlusNewLine(res.getString("msgNoPass"),
					3);
			throw new Exception("");
		}
	}
}
// ----------------------------------------------------- end of class --
// ----------------------------------------------------- end of file --
