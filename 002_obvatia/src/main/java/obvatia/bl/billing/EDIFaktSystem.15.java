package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports invoices as fixed-width EDIFakt records and logs the invoices and
 * lines that cannot be exported.
 */
@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {
	private ABSResourceBundle res1;
	/**
	 * The session is taken once, when the object is created, and its user name goes into every
	 * record written by this instance.
	 */
	protected Session session = AppServer.getCurrentSession();
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLine pdInvoiceLine;
	protected IPDContractsPerCustomer pdContractsPerCustomer;
	/**
	 * SimpleDateFormat is not thread-safe. The prototype scope gives each injection its own
	 * instance, so these formatters are not shared between exports.
	 */
	protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
	protected String laundryGroupVATNo;

	/**
	 * Exportiert alle Rechnungen des Master Accounts im angegebenen Zeitraum
	 * im EDIFakt Format. Pro Rechnungszeile mit gültiger EAN wird ein Satz
	 * geschrieben.
	 *
	 * @throws ServerArchipelException
	 * @throws IOException
	 */
	public void exportToEDIFaktRipplinger(ProxyCallbackProgressListener pl,
										  OutputStreamWriter exportFile,
										  OutputStreamWriter logFile,
										  Customer masterAccount,
										  java.sql.Date fromDate, java.sql.Date toDate)
			throws ServerArchipelException, IOException {

		ArrayList invoices = pdInvoiceHeader.getInvoicesForEDIFaktRipplinger(masterAccount.getID(), fromDate, toDate);

		// With no invoices, only a log entry is made and nothing is written to the export file.
		if (invoices == null || invoices.size() == 0) {
			showErrorMessage(pl, logFile, res1.getString("No_invoice_found_to"));
			return;
		}

		pl.setNoOfUnitsBar(invoices.size());
		Iterator itInvoices = invoices.iterator();
		while (itInvoices.hasNext()) {
			InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
			// The business unit, debtor and customer ILN numbers are checked in that order. Only
			// the first missing one is logged, and the invoice is skipped completely.
			if (ih.getInvoiceBusinessUnit().getILNNumber() == 0) {
				showErrorMessage(pl, logFile,
						res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
								res1.getString("buNotExported") + ' ' + ih.getInvoiceBusinessUnit().getCode() + ' ' +
								ih.getInvoiceBusinessUnit().getDescription() + ' ' + res1.getString("not_defined"));
				// The bar is advanced before skipping so that it still reaches the invoice count
				// set above.
				pl.incrementBar();
				continue;
			}
			if (ih.getDebtor().getIlnNumber() == 0) {
				showErrorMessage(pl, logFile,
						res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
								res1.getString("msgDebtor") + ' ' + ih.getDebtor().getNumber() + ' ' +
								ih.getDebtor().getName() + ' ' + res1.getString("not_defined"));
				pl.incrementBar();
				continue;
			}
			if (ih.getCustomer().getIlnNumber() == 0) {
				showErrorMessage(pl, logFile,
						res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
								res1.getString("msgCustomer") + ' ' + ih.getCustomer().getNumber() + ' ' +
								ih.getCustomer().getName() + ' ' + res1.getString("not_defined"));
				pl.incrementBar();
				continue;
			}

			ArrayList invoiceLines = pdInvoiceLine.getLinesForEDIFaktRipplinger(ih);
			if (invoiceLines == null || invoiceLines.size() == 0) {
				showErrorMessage(pl, logFile,
						res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' + res1.getString("noLines"));
			} else {
				// The sub-bar is reset for each invoice, to that invoice's line count.
				pl.setNoOfSubunitsBar(invoiceLines.size());

				int seqNr = 1;
				// The header parts are built once per invoice and reused for every line. DA_EF
				// holds the export time, so all records of one invoice carry the same timestamp.
				String part_A_G = getInvoiceRipplingerAsStringFields_A_G(ih);
				String part_I_BU = getInvoiceRipplingerAsStringFields_I_BU(ih, masterAccount);
				String part_DA_EF = getInvoiceRipplingerAsStringFields_DA_EF(ih);
				int linesOK = 0;
				ih.setInvoiceLines(invoiceLines);
				Iterator itLines = invoiceLines.iterator();
				while (itLines.hasNext()) {
					InvoiceLine il = (InvoiceLine) itLines.next();
					String ean = "";
					// the EAN is the part before the '|' separator
					String eanNr = getEANNumberAndNANNumber(il.getInvoiceHeader(), il);
					// The value has the form "EAN|NAN". Only a value longer than one character is
					// split; anything else leaves the EAN empty.
					if (!eanNr.isEmpty() && eanNr.length() > 1) {
						ean = eanNr.substring(0, eanNr.indexOf("|"));
					}
					// An empty EAN or "0" counts as not defined. The line is logged and gets no
					// record, but it still advances the progress bar and the sequence number.
					if (ean == null || ean.isEmpty() || ean.equals("0")) {
						showErrorMessage(pl, logFile,
								"\t" + res1.getString("InvoiceLine") + ' ' + il.getLineNumber() + ' ' +
										res1.getString("msgProduct") + ' ' + il.getCode() + ' ' +
										res1.getString("not_defined"));
					} else {
						// One record is A_G, then a 7-digit sequence number, then I_BU, BV_CZ and
						// DA_EF. Only BV_CZ and the sequence number change from line to line.
						String line = part_A_G + ABSUtil.getFixLengthLong(seqNr, 7, true) +
								part_I_BU + getInvoiceRipplingerAsStringFields_BV_CZ(il, Long.parseLong(ean)) +
								part_DA_EF;
						exportFile.write(line);
						linesOK++;
					}
					pl.incrementSubUnitsBar();
					// This increments for skipped lines too, so the sequence number keeps the
					// line's position in the invoice. Skipping the second of three lines writes
					// numbers 1 and 3.
					seqNr++;
				}
				// An invoice counts as exported if at least one of its lines was written.
				if (linesOK > 0) {
					showMessage(pl, logFile,
							res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
									res1.getString("successfully_exported"));
				} else {
					showErrorMessage(pl, logFile,
							res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' + res1.getString("not_exported_") +
									' ' + res1.getString("msgNoValidLines"));
				}
			}
			// This is reached for invoices with no lines and for processed invoices; the ILN skips
			// advance the bar themselves.
			pl.incrementBar();
		}
	}

	/*
	 * Record start (fields A to G): invoice number, debtor number and
	 * contract number, each zero-padded, separated by zero fillers.
	 */
	private String getInvoiceRipplingerAsStringFields_A_G(InvoiceHeader ih) throws ServerArchipelException {
		// The capacity matches the fixed length 3+7+6+7+3+7+4 = 37.
		StringBuffer sbuf = new StringBuffer(37);
		sbuf.append("000");
		// Only the last 7 digits of the invoice number are kept and then zero-padded, so "123"
		// becomes "0000123".
		String invNrStr = getLast7Digits(ih.getInvoiceNumber()).trim();
		String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		sbuf.append(strHelp);
		sbuf.append("000000");
		sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getNumber(), 7, true));
		sbuf.append("000");
		long nr = 0;
		// A contract code that is not numeric, or is null, leaves nr at 0 and is written as
		// "0000000".
		try {
			nr = Long.parseLong(ih.getContractCode());
		} catch (Exception e) { }
		sbuf.append(ABSUtil.getFixLengthLong(nr, 7, true));
		sbuf.append("0000");
		return sbuf.toString();
	}

	/*
	 * Header fields I to BU: master account and contract, ILN numbers,
	 * invoice date, debtor and customer data and payment terms.
	 */
	private String getInvoiceRipplingerAsStringFields_I_BU(InvoiceHeader ih, Customer masterAccount) throws ServerArchipelException {
		StringBuffer sbuf = new StringBuffer(715);
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append("AL");
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append("00000");
		sbuf.append("00000");
		sbuf.append(ABSUtil.getFixLengthString(masterAccount.getSearchName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		String hlpStr = "";
		// This is the master account's contract active on the invoice date. If there is none, the
		// field is 12 blanks.
		ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(masterAccount.getID(), ih.getInvoiceDate());
		if( maContract != null ){
			hlpStr = maContract.getCode();
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 12));

		sbuf.append(ABSUtil.getFixLengthLong(ih.getInvoiceBusinessUnit().getILNNumber(), 13, true));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getIlnNumber(), 13, true));
		// dd.MM.yyyy always gives 10 characters, for example "05.03.2021".
		sbuf.append(dateFormat1.format(ih.getInvoiceDate()));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthLong(ABSUtil.getYearNumber(ih.getInvoiceDate()), 4, true));
		sbuf.append(ABSUtil.getFixLengthLong(ABSUtil.getMonthNumber(ih.getInvoiceDate()), 2, true));
		Calendar cal = Calendar.getInstance();
		cal.setTime(ih.getInvoiceDate());

		// The day of the month is zero-padded to two digits, so 5 becomes "05".
		sbuf.append(ABSUtil.getFixLengthLong(Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)).longValue() , 2, true));
		sbuf.append(ABSUtil.getFixLengthLong(ABSUtil.getABSDayOfWeek(ih.getInvoiceDate()), 1, true));
		sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getLegalName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getStreet(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getCountry().getCode(), 3));
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getZipCode(), 5));
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getCity(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getPhoneNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getFaxNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString(ih.getContactPerson().getName(), 20));
		sbuf.append(ABSUtil.getFixLengthString(" ", 10));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getPaymentType(), 1, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode(), 2));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getNetPaymentDays(), 3, true));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays(), 2, true));
		// The percentage is scaled by 100 and truncated, so 2.5 becomes 250 and is written as
		// "00250".
		sbuf.append(ABSUtil.getFixLengthLong((long) (100 * ih.getCreditLimitPerc()), 5, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 2, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 5, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getVatNumber(), 15));
		sbuf.append(ABSUtil.getFixLengthLong(ih.getCustomer().getIlnNumber(), 13, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getLegalName(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getInvoiceAddress().getStreet(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getCountry().getCode(), 3));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getInvoiceAddress().getZipCode(), 5));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getInvoiceAddress().getCity(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getPhoneNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getFaxNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 20));
		sbuf.append(ABSUtil.getFixLengthString(" ", 10));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString("EUR", 3));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 6, true));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 6, true));
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getMarketSegment().getCode(), 5));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 7, true));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 1, true));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 3, true));
		sbuf.append(ABSUtil.getFixLengthLong(0L, 4, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 5));
		sbuf.append(ABSUtil.getFixLengthString(" ", 5));
		return sbuf.toString();
	}

	/*
	 * Line fields BV to CZ: cost center, wearer, article code, EAN,
	 * description, quantities, price and amount.
	 */
	private String getInvoiceRipplingerAsStringFields_BV_CZ(InvoiceLine il, long eanNr) throws ServerArchipelException {
		StringBuffer sbuf = new StringBuffer(282);
		ArrayList cil = il.getAllCostCenterInvoiceLines();
		String hlpStr = "";
		if (cil != null && cil.size() > 0) {
			// Only the first cost center line gives the cost center code. Without any, the field
			// is 15 blanks.
			CostCenterInvoiceLine ccl = (CostCenterInvoiceLine) cil.get(0);
			hlpStr = ccl.getCostCenter().getCode();
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		if (il instanceof InvoiceLineProduct) {
			// Only product lines carry a wearer. All other line types write wearer number 0 and a
			// blank name.
			sbuf.append(ABSUtil.getFixLengthLong(((InvoiceLineProduct) il).getWearerEmployment().getWearer().getWearerNumber(), 5, true));
		} else {
			sbuf.append(ABSUtil.getFixLengthLong(0, 5, true)); // no wearer
		}
		if(il instanceof InvoiceLineProduct) {
			sbuf.append(ABSUtil.getFixLengthString(((InvoiceLineProduct) il).getWearerEmployment().getWearer().getFullName(), 30));
		} else{
			sbuf.append(ABSUtil.getFixLengthString(" ", 30)); // no wearer
		}
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthLong(0, 2, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthLong(0, 13, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 7, true));
		sbuf.append(ABSUtil.getFixLengthString(il.getCode(), 20));
		sbuf.append(ABSUtil.getFixLengthLong(eanNr, 13, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(il.getDescription(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		if (il instanceof InvoiceLineProduct) {
			// The cast drops any fraction, so 3.7 is written as "00000003".
			sbuf.append(ABSUtil.getFixLengthLong((long) ((InvoiceLineProduct) il).getInventoryQty(), 8, true));
		} else {
			sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		}
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		// The billed quantity is also truncated to a whole number.
		sbuf.append(ABSUtil.getFixLengthLong((long)il.getBilledQty(), 8, true));
		// Price and amount are written in hundredths, truncated: 12.345 becomes 1234, written as
		// "000001234".
		sbuf.append(ABSUtil.getFixLengthLong((long)(100 * il.getPrice()), 9, true));
		sbuf.append(ABSUtil.getFixLengthLong((long)(100 * il.getAmount()), 9, true));
		return sbuf.toString();
	}


	/*
	 * Record end (fields DA to EF): business unit and plant data, user name,
	 * export date and time, followed by CR/LF.
	 */
	private String getInvoiceRipplingerAsStringFields_DA_EF(InvoiceHeader ih) throws ServerArchipelException {
		StringBuffer sbuf = new StringBuffer(343);
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2));
		String hlpStr = ih.getInvoiceBusinessUnit().getInvoiceNumberPrefix();
		// A one-character prefix is zero-padded, so "7" becomes "07". A longer prefix is cut to 2
		// characters by the next call.
		if(hlpStr.length() < 2){
			hlpStr = ABSUtil.LeftPad(hlpStr, 2, '0');
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 2));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getDescription(), 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getStreet(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getCountry().getCode(), 3));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getZipCode(), 5));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getAddress().getCity(), 30));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getPlant().getFaxNo(), 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 20));
		sbuf.append(ABSUtil.getFixLengthString(" ", 10));
		sbuf.append(ABSUtil.getFixLengthString(ih.getInvoiceBusinessUnit().getVatNumber(), 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		// The export date and time are read at the moment this part is built, not at the moment
		// the record is written.
		sbuf.append(ABSUtil.getFixLengthString(session.getSysUserProfile().getName(), 10));
		sbuf.append(ABSUtil.getFixLengthString(dateFormat1.format(Calendar.getInstance().getTime()), 10));
		sbuf.append(ABSUtil.getFixLengthString(timeFormat.format(Calendar.getInstance().getTime()), 6));
		// Every record ends with CR/LF because this part is always last in the line.
		sbuf.append("\r\n");
		return sbuf.toString();
	}

	/**
	 * Entfernt aus dem String alle führenden und folgenden Leerzeichen.
	 *
	 * @param str
	 *            der String, der getrimmt werden soll
	 * @return der getrimmte String, bei null ein leerer String
	 */
	private String trimString(String str) {
		if (str == null)
			return "";
		return str.trim();
	}

	/**
	 * Kürzt den String auf die gewünschte Länge, entfernt die Leerzeichen am
	 * Anfang und Ende und füllt den String mit Leerzeichen bis die gewünschte
	 * Länge erreicht ist
	 *
	 * @param str
	 *            der String, der verarbeitet werden soll
	 * @param strLen
	 *            die Länge, die der entstehende String haben soll
	 * @param rightAlign
	 *            wenn true wird der String rechts ausgerichtet
	 * @return der getrimmte und aufgefüllte String
	 */
	private String formatString(String str, int strLen, boolean rightAlign) {
		return formatString(str, strLen, rightAlign, ' ');
	}

	/**
	 * Kürzt den String auf die gewünschte Länge, entfernt die Leerzeichen am
	 * Anfang und Ende und füllt den String mit dem angegebenen Zeichen bis die
	 * gewünschte Länge erreicht ist
	 *
	 * @param str
	 *            der String, der verarbeitet werden soll
	 * @param strLen
	 *            die Länge, die der entstehende String haben soll
	 * @param rightAlign
	 *            wenn true wird der String rechts ausgerichtet
	 * @param filler
	 *            das Zeichen, mit dem aufgefüllt wird
	 * @return der getrimmte und aufgefüllte String
	 */
	private String formatString(String str, int strLen, boolean rightAlign,
								char filler) {
		String hlp = str;
		if (hlp == null) {
			hlp = "";
		}
		// The value is cut before it is trimmed. Leading blanks therefore count against the
		// length: "  abcd" with length 3 is cut to "  a", trimmed to "a", and padded to "a  ".
		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}

		if (rightAlign) {
			// With rightAlign the filler goes on the left, for example "7" with length 3 and '0'
			// gives "007".
			hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
		} else {
			hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		}

		return hlp;
	}

	/**
	 * Kürzt den String auf die gewünschte Länge, entfernt die Leerzeichen am
	 * Anfang und Ende und füllt den String mit Leerzeichen bis die gewünschte
	 * Länge erreicht ist. Der String wird linksbündig ausgerichtet.
	 *
	 * @param str
	 *            der String, der verarbeitet werden soll
	 * @param strLen
	 *            die Länge, die der entstehende String haben soll
	 * @return der getrimmte und aufgefüllte String
	 */
	private String formatString(String str, int strLen) {
		return formatString(str, strLen, false, ' ');
	}

	/**
	 * Kürzt den String auf die gewünschte Länge, entfernt die Leerzeichen am
	 * Anfang und Ende und füllt den String mit dem angegebenen Zeichen bis die
	 * gewünschte Länge erreicht ist. Der String wird linksbündig ausgerichtet.
	 *
	 * @param str
	 *            der String, der verarbeitet werden soll
	 * @param strLen
	 *            die Länge, die der entstehende String haben soll
	 * @param filler
	 *            das Zeichen, mit dem die rechte Seite aufgefüllt wird
	 * @return der getrimmte und aufgefüllte String
	 */
	private String formatString(String str, int strLen, char filler) {
		return formatString(str, strLen, false, filler);
	}

	/**
	 * Löscht alle \\n, \\r und \\r\\n aus dem String.
	 *
	 * @param input
	 *            der String, der verarbeitet werden soll
	 * @return der String ohne Zeilenumbrüche, bei null ein leerer String
	 */
	private String removeCrLF(String input) {
		String sbuf = "";
		if (input == null) {
			return "";
		}
		sbuf = input.replaceAll("\n", "");
		sbuf = sbuf.replaceAll("\r", "");
		sbuf = sbuf.replaceAll("\r\n", "");
		return sbuf;
	}

	/**
	 * Entfernt Punkte und Kommas aus dem String
	 *
	 * @param s
	 *            der String, der verarbeitet werden soll
	 * @return der String ohne Punkte und Kommas
	 */
	private String removeDot(String s) {
		// The dot is escaped because replaceAll treats its first argument as a regular expression.
		String DOT = "\\.";
		String COMMA = ",";
		s = s.replaceAll(DOT, "");
		s = s.replaceAll(COMMA, "");
		return s;
	}
}
