/*
 * Writes invoices as direct-debit collection records into a text file of fixed-width lines, 50
 * characters each followed by CRLF, and logs every step and error to a progress listener.
 * initialize loads the export directory, fixed text, test code and sender ID from plant settings.
 * startExport validates these settings, stores the selection filters and passes this object,
 * together with the filters, to the invoice-header data layer. createAndWriteHeaderFile opens the
 * file, writes the four opening records and registers the batch in the database; exportInvoice
 * appends four records per invoice and adds to running totals; writeClosingLines writes the totals
 * and end records and closes the file. The writer, totals and filters are instance state shared by
 * these calls, so createAndWriteHeaderFile must run before the other two, after startExport has
 * stored the dates.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDClieop03Batch;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the running totals and the
 * open writer below belong to a single export run.
 */
@Service
@Scope("prototype")
public class ExportAutomaticCollectionFileClieop03 implements MethodObject {

	/**
	 * Export directory from the EXPDIRCLIEOP03 plant setting; the file is created inside it, and
	 * the path is also stored on the batch row.
	 */
	private String pathName;
	private String fixedText;
	private String testCode;
	private String senderID;
	
	/**
	 * Added to only for invoices whose lines were all written; totalAccountNumber sums the
	 * customer and own account numbers of each counted transaction, and all three feed the batch
	 * closing record.
	 */
	private double totalAmount;
	private long totalAccountNumber;
	private int totalTransactions;
	/**
	 * Once this many transactions have been counted, exportInvoice refuses further invoices; the
	 * count field in the closing record is seven digits wide, so the limit always fits.
	 */
	public static final int TOTALTRANSACTIONS_THRESHOLD = 99999;
	
	private Date processDate;
	private IPDInvoiceHeader pdInvoideHeader;
	private IPDClieop03Batch pdClieop03Batch;
	private ProxyCallbackProgressListenerWithLogger proxyPL;
	private ABSResourceBundle res;
	
	/**
	 * If a setting still equals one of these values, ignoring case, initialValidation refuses to
	 * export.
	 */
	private static final String defaultFixedText = "-";
	private static final String defaultSenderID = "ABS";
	private static final String LINE_SEPARATOR = "\r\n";
	/**
	 * Each record is right-padded with spaces to this width before the CRLF separator is added.
	 */
	private static final int FIXED_LINE_LENGTH = 50;
	
	/**
	 * Opened in createAndWriteHeaderFile and closed in writeClosingLines; exportInvoice writes
	 * through it in between.
	 */
	private OutputStreamWriter osw; //allow to specify file encoding
	/**
	 * startExport reads this flag to report that nothing was exported, and writeClosingLines reads
	 * it to skip closing.
	 */
	private boolean exportedSomething;
	private String filename;
	
	/**
	 * Captured when the instance is built, so the business unit and user come from the session
	 * that is current at that moment.
	 */
	private Session session = AppServer.getCurrentSession();
	private ArrayList selectedBusinessUnits;
	private Date fromInvoiceDate;
	private Date toInvoiceDate;
	private long fromInvoiceNumber;
	private long toInvoiceNumber;
	/**
	 * Integer-digit count passed to ABSUtil.formatDoubleValue whenever an amount is formatted.
	 */
	private static final int intDigits = 15;
	
	/**
	 * Any exception while reading settings goes to ExceptionHandlerServer.handle; if that returns,
	 * settings not yet read stay null, and initialValidation then reports a null directory.
	 */
	public void initialize(ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
		this.proxyPL = proxyPL;
		
		res = ABSResourceBundle.getBundle("ExportAutomaticCollectionFileClieop03_Res");
		
		try {
			Plant pl = session.getCurrentBusinessUnit().getPlant();
			
			pathName = AppServer.getInstance().getStringSettingValue(pl, "EXPDIRCLIEOP03");
			fixedText = AppServer.getInstance().getStringSettingValue(pl, "FIXEDTEXTCLIEOP03");
			testCode = AppServer.getInstance().getStringSettingValue(pl, "TESTCODECLIEOP03");
			senderID = AppServer.getInstance().getStringSettingValue(pl, "SENDERIDCLIEOP03");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, so only one message is reported: a blank
	 * directory, a directory that does not exist, the default fixed text, or the default sender
	 * ID. The test code is not checked.
	 */
	private boolean initialValidation() {
		if ((pathName == null) || (pathName.trim().length() == 0)) {
			proxyPL.setErrorMessage(res.getString("NoExportDirectorySpecified"));
			return false;
		}
		File f = new File(pathName);
		if (!f.exists()) {
			proxyPL.setErrorMessage(res.getString("ExportDirectoryDoesNotExist"));
			return false;
		}
		// equalsIgnoreCase is called on the constant, so a null setting passes this check instead
		// of throwing.
		if (defaultFixedText.equalsIgnoreCase(fixedText)) {
			proxyPL.setErrorMessage(res.getString("NotValidFixedText"));
			return false;
		}
		if (defaultSenderID.equalsIgnoreCase(senderID)) {
			proxyPL.setErrorMessage(res.getString("NotValidSenderID"));
			return false;
		}
		return true;
	}
	
	/**
	 * When validation fails, the process is ended without startProcess ever being called. The
	 * filters are stored before the data-layer call because createAndWriteHeaderFile reads them
	 * when it registers the batch. reSend is only passed through.
	 */
	public void startExport(ArrayList selectedBUs, Date fromInvoiceDate, Date toInvoiceDate, long fromInvoiceNumber, long toInvoiceNumber, Date processDate, boolean reSend) throws ServerArchipelException {
		if (!initialValidation()) {
			proxyPL.endProcess(session);
			return;
		}
		
		this.selectedBusinessUnits = selectedBUs;
		this.fromInvoiceDate = fromInvoiceDate;
		this.toInvoiceDate = toInvoiceDate;
		this.fromInvoiceNumber = fromInvoiceNumber;
		this.toInvoiceNumber = toInvoiceNumber;
		this.processDate = processDate;
		
		proxyPL.startProcess();
		// After this call, the only sign that a file was started is exportedSomething.
		pdInvoideHeader.collectDataAndCallExportClieop03(this, selectedBUs, fromInvoiceDate, toInvoiceDate, fromInvoiceNumber, toInvoiceNumber, reSend);
		if (!exportedSomething) {
			proxyPL.setErrorMessage(res.getString("NothingExported"));
		}
		proxyPL.endProcess(session);
	}
	
	public boolean createAndWriteHeaderFile(DTOExportClieop03 dto) throws ServerArchipelException {
		// Set before the file is opened, so it is true even when opening fails below.
		exportedSomething = true;
		
		DateFormat dfDate = new SimpleDateFormat("ddMMyy");
		DateFormat dfTime = new SimpleDateFormat("HHmmss");
		DateFormat dfDay = new SimpleDateFormat("dd");
		Date now = new Date();
		// The name follows CLIEOP03_ddMMyy_HHmmss.txt, so two headers started within the same
		// second get the same name.
		filename = new StringBuilder("CLIEOP03").append("_").append(dfDate.format(now)).append("_").append(dfTime.format(now)).append(".txt").toString();
		
		try {
			File file = new File(pathName, filename);
			// The second argument opens the file in append mode when it already exists, so a
			// same-second name appends to that file instead of overwriting it.
			FileOutputStream fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
		} catch (FileNotFoundException fnfe) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorCreatingFile1"))).append(" ").append(filename).append(" ").append(res.getString("ErrorCreatingFile2")).append(" ").append(pathName).toString());
			return false;
		}
		
		proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("CreatedFile1"))).append(" ").append(filename).append(" ").append(res.getString("CreatedFile2")).append(" ").append(pathName).toString());
		
		StringBuffer record = new StringBuffer(); //StringBuffer is "thread-safe" and therefore consumes a bit more than StringBuilder
		
		//First start-record (0001)
		record.append("0001A");
		// Start record: "0001A", then the creation date as ddMMyy and the literal CLIEOP03, which
		// makes 19 characters so far.
		record.append(new StringBuilder(dfDate.format(now)).append("CLIEOP03").toString());
		// The sender ID is right-padded with spaces to five characters; a longer value is kept
		// whole and shifts every later field.
		StringBuffer field = new StringBuffer(senderID);
		while (field.length() < 5) field.append(" ");
		record.append(field);
		record.append(dfDay.format(now));
		// The day sequence is left-padded with zeros to two characters and follows the two-digit
		// day of the month.
		field = new StringBuffer(dto.getDaySequenceNo());
		while (field.length() < 2) field = field.insert(0, "0");
		record.append(field);
		record.append("1");
		// With a sender of up to five characters the record is 29 characters long here, so 21
		// spaces bring it to 50.
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		
		record.append(LINE_SEPARATOR);
		try {
			// A failed write is only reported, and the method goes on to the next record.
			osw.write(record.toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorStartRecord1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorStartRecord2")).toString());
		}
		record.delete(0, record.length());
		
		//Bank-account number (0010 - 001)
		if (dto.getLaundryBankAccount() == null) {
			proxyPL.setErrorMessage(res.getString("NoBankAccountNumber"));
			return false;
		}
		// The own account is checked only after the start record has been written, so a false
		// return here leaves that record in the file and the writer open. Eleven-proof is applied
		// only when the DTO flags the institution for it, and more than ten characters is refused
		// because the field is ten wide.
		if (dto.isElevenProofBankInstitution() && !BankInstitution.isElevenProof(dto.getLaundryBankAccount())) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("DoesNotPassElevenProof1"))).append(" ").append(dto.getLaundryBankAccount()).append(" ").append(res.getString("DoesNotPassElevenProof2")).toString());
			return false;
		}
		if (dto.getLaundryBankAccount().length() > 10) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("Exceeds10Digits1"))).append(" ").append(dto.getLaundryBankAccount()).append(" ").append(res.getString("Exceeds10Digits1")).toString());
			return false;
		}
		proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("UseAccount1"))).append(" ").append(dto.getLaundryBankAccount()).append(" ").append(res.getString("UseAccount2")).toString());

		// Batch record: "0010B10", the own account zero-padded to ten digits, the fixed batch
		// number 0001 and the currency code; for example, account 12345 becomes 0000012345.
		record.append("0010B10");
		field = new StringBuffer(dto.getLaundryBankAccount());
		while (field.length() < 10) {
			field = field.insert(0, "0");
		}
		record.append(field);
		record.append("0001"); //Batch number within specified day
		record.append(dto.getCurrencyCode());
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		record.append(LINE_SEPARATOR);
		try {
			osw.write(record.toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorBatchRecord1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorBatchRecord2")).toString());
		}
		record.delete(0, record.length());
		
		//Fixed transaction description (0020 - 002)
		record.append("0020A");
		// fixedText follows the "0020A" code in a 28-character field built by RightPad.
		record.append(ABSUtil.RightPad(fixedText, 28, ' '));
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		record.append(LINE_SEPARATOR);
		try {
			osw.write(record.toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorFixedDescription1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorFixedDescription2")).toString());
		}
		record.delete(0, record.length());
		
		//Originator/value-date/test-code (0030 - 003)
		record.append("0030B1");
		// The value date comes from the processDate stored by startExport; the originator and test
		// code follow without padding.
		record.append(dfDate.format(processDate)); //Desired value date when transaction is settled
		record.append(dto.getOriginator());
		record.append(testCode);
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		record.append(LINE_SEPARATOR);
		try {
			osw.write(record.toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorOriginatorRecord1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorOriginatorRecord2")).toString());
		}
		record.delete(0, record.length());
		
		//Register the started file in the DB
		Clieop03Batch cb = new Clieop03Batch(-1L);
		cb.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
		cb.setSequenceNumber(dto.getDaySequenceNo());
		cb.setBatchNumber("0001");
		cb.setCurrencyCode(dto.getCurrencyCode());
		cb.setBusinessUnitID(session.getCurrentBusinessUnit().getID());
		StringBuilder allBUs = new StringBuilder();
		// The selected business units are joined with semicolons, so units with IDs 3 and 7 give
		// "3;7"; a null or empty selection stores an empty string.
		if ((selectedBusinessUnits != null) && (selectedBusinessUnits.size() > 0)) {
			Iterator i = selectedBusinessUnits.iterator();
			while (i.hasNext()) {
				allBUs.append(((BusinessUnit)i.next()).getID());
				allBUs.append(";");
			}
			// The loop leaves one trailing semicolon, which is removed here.
			if (allBUs.charAt(allBUs.length() - 1) == ';') {
				allBUs.deleteCharAt(allBUs.length() - 1);
			}
		}
		cb.setInvoiceBusinessUnits(allBUs.toString());
		cb.setMinInvoiceNumber(fromInvoiceNumber);
		cb.setMaxInvoiceNumber(toInvoiceNumber);
		// These dates come from startExport; a null date throws NullPointerException here.
		cb.setMinInvoiceDate(new java.sql.Date(fromInvoiceDate.getTime()));
		cb.setMaxInvoiceDate(new java.sql.Date(toInvoiceDate.getTime()));
		cb.setDesiredProcessDate(new java.sql.Date(processDate.getTime()));
		cb.setPathName(pathName);
		cb.setFileName(filename);
		cb.setSenderID(senderID);
		cb.setTestCode(testCode);
		cb.setCreationUser(session.getSysUserProfile().getID());
		cb.setCreationTimeStamp(new Timestamp(System.currentTimeMillis()));
		try {
			// A failed insert goes to the exception handler; if that returns, the method still
			// returns true and the file stays open for invoices.
			pdClieop03Batch.create(cb);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
		return true;
	}
	
	/**
	 * Returns false only when the transaction limit has been reached; every skipped, written or
	 * partly written invoice returns true. The checks run in this order: limit, customer account
	 * present, eleven-proof, length, then numeric parsing of both accounts.
	 */
	public boolean exportInvoice(DTOExportClieop03 dto) {
		if (totalTransactions >= TOTALTRANSACTIONS_THRESHOLD) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("NumberOfTransaction1"))).append(" ").append(dto.getInvoiceNumber()).append(" ").append(res.getString("NumberOfTransaction2")).append(" ").append(TOTALTRANSACTIONS_THRESHOLD).toString());
			return false;
		}
		
		proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("msgInvoiceNumber"))).append(" ").append(dto.getInvoiceNumber()).append(" ").append(dto.isClientInvoice() ? res.getString("msgClientName") : res.getString("msgDebtorName")).append(" ").append(dto.getBillToCustomerName()).append(" ").append(dto.isClientInvoice() ? res.getString("msgBankAccountClient") : res.getString("msgBankAccount")).append(" ").append((dto.getBankAccount() == null) ? res.getString("msgNotFound") : dto.getBankAccount()).toString());
		proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("msgBankAccountLips"))).append(" ").append(dto.getLaundryBankAccount()).append(" ").append(res.getString("msgInvoiceAmount")).append(" ").append(dto.getPayThisAmount()).toString());
		// A missing customer account skips the invoice. If the billing info holds an account,
		// updateBankAccount writes it onto the invoice header, but this invoice is still skipped
		// in this run.
		if ((dto.getBankAccount() == null)) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("NoBankAccountNumber"))).append(" ").append(res.getString("msgInvoiceNumber")).append(" ").append(dto.getInvoiceNumber()).append(" ").append(dto.isClientInvoice() ? res.getString("msgClientName") : res.getString("msgDebtorName")).append(" ").append(dto.getBillToCustomerName()).toString());

			//Extra check: maybe customer's billing-info has an account number, different from the invoice header
			if (dto.getCustomerBillingInfoBankAccount() != null) {
				try {
					pdInvoideHeader.updateBankAccount(dto.getInvoiceHeaderID(), dto.getCustomerBillingInfoBankAccount(), dto.getCustomerBillingInfoBankInstitutionID());
				} catch (ServerArchipelException sae) {
					proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("msgInvoiceHeaderExtraInfo"))).append(" ").append(dto.getInvoiceNumber()).toString());
				}
			}
			
			return true;	//This invoice is skipped, as it has no valid bank-account
		}
		if (dto.isElevenProofCustomerBillInfo() && !BankInstitution.isElevenProof(dto.getBankAccount())) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("CustBillElevenProof1"))).append(" ").append(dto.getInvoiceNumber()).append(" ").append(res.getString("CustBillElevenProof2")).append(" ").append(dto.getBankAccount()).append(res.getString("CustBillElevenProof3")).toString());
			return true;
		}
		// The customer account field is ten wide, so a longer number is skipped rather than cut.
		if (dto.getBankAccount().length() > 10) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("CBExceeds10Digits1"))).append(" ").append(dto.getInvoiceNumber()).append(res.getString("CBExceeds10Digits2")).append(" ").append(dto.getBankAccount()).append(" ").append(res.getString("CBExceeds10Digits3")).toString());
			return true;
		}
		proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("CBUseAccount1"))).append(" ").append(dto.getBankAccount()).append(" ").append(res.getString("CBUseAccount2")).toString());
		
		// Both accounts are parsed to long only so they can be added to totalAccountNumber; a
		// non-numeric value skips the invoice.
		long lBankAcc = 0;
		long lLaundryBankAcc = 0;
		try {
			lBankAcc = Long.parseLong(dto.getBankAccount());
		} catch (NumberFormatException nfe) {
			proxyPL.setErrorMessage(res.getString("CBBankAccountInvalid"));
			return true;
		}
		try {
			// The header step checked the own account only for presence, eleven-proof and length,
			// so a non-numeric own account is caught here and skips the invoice.
			lLaundryBankAcc = Long.parseLong(dto.getLaundryBankAccount());
		} catch (NumberFormatException nfe) {
			proxyPL.setErrorMessage(res.getString("LaundryBankAccountInvalid"));
			return true;
		}
		
		// The invoice number in the description record is eight digits wide when the company short
		// name matches CustomerCode.LTS, ignoring case, and nine digits otherwise.
		boolean isLTS = false;
		if (AppServer.getInstance().getCompanyShortName() != null) {
			isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		}
		int invoiceNumberLength = isLTS ? 8 : 9;
		
		// Becomes true when any of the four record writes fails; lines written earlier stay in the
		// file, but the invoice is neither counted nor marked as exported.
		boolean oneLineNotWritten = false;
		
		StringBuffer record = new StringBuffer();
		// Transaction record: "0100A1001", a 12-digit amount, then the customer account and the
		// own account, each zero-padded to ten; that makes 41 characters followed by 9 spaces.
		record.append("0100A1001");
		// Removing both dots and commas turns the formatted amount into minor units whatever
		// separators are used: if the amount is formatted as "1.234,50" it becomes "123450" and
		// then "000000123450". An amount longer than 12 digits is not cut.
		String strAmount = ABSUtil.formatDoubleValue(dto.getPayThisAmount(), intDigits, dto.getInvoiceAmountDecimals()).replace(".", "").replace(",", "");
		while (strAmount.length() < 12) {
			strAmount = new StringBuilder("0").append(strAmount).toString();
		}
		record.append(strAmount);																				//Amount of the transaction (decimals retrieved from invoice header)
		String field = dto.getBankAccount();
		while (field.length() < 10) field = new StringBuilder("0").append(field).toString();
		record.append(field);																					//Customer bank-account number
		field = dto.getLaundryBankAccount();
		while (field.length() < 10) field = new StringBuilder("0").append(field).toString();
		record.append(field);																					//Laundry bank-account number
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		record.append(LINE_SEPARATOR);
		try {
			osw.write(record.toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorTransactionRecord1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorTransactionRecord2")).toString());
			oneLineNotWritten = true;
		}
		record.delete(0, record.length());
		
		record.append("0110B");
		// The name is cut to its first 35 characters.
		record.append((dto.getBillToCustomerName() != null) && (dto.getBillToCustomerName().length() > 35) ? dto.getBillToCustomerName().substring(0 , 35) : dto.getBillToCustomerName()); //Keep the maximum length of 35 characters
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		record.append(LINE_SEPARATOR);
		try {
			osw.write(record.toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorPayerNameRecord1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorPayerNameRecord2")).toString());
			oneLineNotWritten = true;
		}
		record.delete(0, record.length());
		
		record.append("0113B");
		// The city goes into a 35-character field through rightPadAndTrim.
		record.append(ABSUtil.rightPadAndTrim(dto.getCustomerCity(), 35, ' '));
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		record.append(LINE_SEPARATOR);
		try {
			osw.write(record.toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorPayerAddressRecord1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorPayerAddressRecord2")).toString());
			oneLineNotWritten = true;
		}
		record.delete(0, record.length());
		
		// Description record: with BU code "A", customer 42 and invoice 1234, for a company other
		// than LTS, this gives "Factuur: A -000042-000001234".
		record.append("0160A");
		record.append("Factuur: ");
		field = dto.getInvoiceBUCode();
		StringBuffer sb = new StringBuffer(field);
		while (sb.length() < 2) {
			sb.append(" ");
		}
		// A code shorter than two characters gets spaces first, so substring(0, 2) never fails and
		// a longer code is cut to two.
		record.append(sb.toString().substring(0, 2));
		record.append("-");
		field = String.valueOf(dto.getBillToCustomerNumber());
		sb = new StringBuffer(field);
		while (sb.length() < 6) {
			sb = sb.insert(0, "0");
		}
		record.append(sb);
		record.append("-");
		field = String.valueOf(dto.getInvoiceNumber());
		sb = new StringBuffer(field);
		// Zero-padding only lengthens the number, so an invoice number wider than the field is
		// written whole.
		while (sb.length() < invoiceNumberLength) {
			sb = sb.insert(0, "0");
		}
		record.append(sb);
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		record.append(LINE_SEPARATOR);
		try {
			osw.write(record.toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorDescriptionRecord1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorDescriptionRecord2")).toString());
			oneLineNotWritten = true;
		}
		record.delete(0, record.length());
		
		// Only an invoice whose four lines were all written is added to the totals and marked as
		// exported through updateExportClieop03. If marking fails, the same not-processed message
		// is reported, but the totals already include the invoice.
		if (oneLineNotWritten) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("InvoiceNotProcessed1"))).append(dto.getInvoiceNumber()).append(res.getString("InvoiceNotProcessed2")).toString());
		} else {
			totalAmount += dto.getPayThisAmount();
			totalAccountNumber += (lBankAcc + lLaundryBankAcc);
			totalTransactions++;
		
			try {
				pdInvoideHeader.updateExportClieop03(dto.getInvoiceHeaderID());
				proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("InvoiceProcessed1"))).append(" ").append(dto.getInvoiceNumber()).append(" ").append(res.getString("InvoiceProcessed2")).toString());
			} catch (ServerArchipelException sae) {
				proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("InvoiceNotProcessed1"))).append(dto.getInvoiceNumber()).append(res.getString("InvoiceNotProcessed2")).toString());
			}
		}
		
		// The bar moves for written invoices and for invoices with a failed write, but not for
		// skipped invoices, which returned earlier.
		proxyPL.incrementBar();
		
		return true;
	}
	
	/**
	 * The amount decimals come from the caller here, whereas exportInvoice uses each invoice's own
	 * decimals.
	 */
	public void writeClosingLines(int invoiceAmountDecimals) {
		//Nothing to write if no file has been started
		if (!exportedSomething) {
			return;
		}
		
		StringBuffer record = new StringBuffer();
		//Last batch-closing line (9990)
		record.append("9990A");
		// Batch closing record: "9990A", then the total amount as 18 digits, the account total as
		// 10 and the transaction count as 7, which makes 40 characters before padding.
		String strAux = ABSUtil.formatDoubleValue(totalAmount, intDigits, invoiceAmountDecimals).replace(".", "").replace(",", "");
		while (strAux.length() < 18) strAux = new StringBuilder("0").append(strAux).toString();
		// substring(0, 18) keeps the leftmost 18 characters when the amount is longer.
		strAux = strAux.substring(0, 18);
		record.append(strAux);																				//Total amount of all invoices
		strAux = String.valueOf(totalAccountNumber);
		while (strAux.length() < 10) strAux = new StringBuilder("0").append(strAux).toString();
		// An account total of more than ten digits keeps only its last ten, so 12345678901 becomes
		// 2345678901.
		if (strAux.length() > 10) strAux = strAux.substring(strAux.length() - 10, strAux.length());
		record.append(strAux);																				//Total bank-account numbers
		strAux = String.valueOf(totalTransactions);
		while (strAux.length() < 7) strAux = new StringBuilder("0").append(strAux).toString();
		// With at most 99999 transactions the count fits in seven digits; for example, 250 becomes
		// 0000250.
		strAux = strAux.substring(0, 7);
		record.append(strAux);																				//Total number of auto-collect transactions
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		record.append(LINE_SEPARATOR);
		try
		{
			osw.write(record.toString());
		}
		catch (IOException iox)
		{
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorBatchClosingRecord1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorBatchClosingRecord2")).toString());
		}
		record.delete(0, record.length());
		
		//Last file-closing line (9999)
		record.append("9999A");
		// File closing record: "9999A" padded to 50 characters.
		record.append(ABSUtil.rightPad("", FIXED_LINE_LENGTH-record.length(), ' '));
		record.append(LINE_SEPARATOR);
		try {
			osw.write(record.toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ErrorFileClosingRecord1"))).append(" ").append(record.toString()).append(" ").append(res.getString("ErrorFileClosingRecord2")).toString());
		}
		
		try {
			// The totals and the success message are logged only when flush and close both
			// succeed; if either fails, the file is reported as not closed successfully.
			osw.flush();
			osw.close();
			proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("msgTotalInvAmount"))).append(" ").append(totalAmount).toString());
			proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("msgTotalBankAccounts"))).append(" ").append(totalAccountNumber).toString());
			proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("msgTotalCollected"))).append(" ").append(totalTransactions).toString());
			proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("ClosingTransactionFile"))).append(" ").append(filename).append(" ").append(res.getString("ClosingFileSuccess")).toString());
		} catch (IOException iox) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("ClosingTransactionFile"))).append(" ").append(filename).append(" ").append(res.getString("ClosingFileUnSuccess")).toString());
		}
	}
	
	/**
	 * Exposes the listener stored by initialize.
	 */
	public ProxyCallbackProgressListenerWithLogger getProxyPL() {
		return proxyPL;
	}	
}
