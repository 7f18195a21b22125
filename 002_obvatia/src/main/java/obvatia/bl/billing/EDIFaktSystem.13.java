package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each export its own instance, because the formatters, DAO state and
 * counters are mutable and not shared.
 */
@Service
@Scope(value = "prototype")
public class EDIFaktSystem implements MethodObject {
	private ABSResourceBundle res1;
	protected Session session = AppServer.getCurrentSession();
	protected IPDContactPerson pdContactPerson;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLine pdInvoiceLine;
	protected IPDContractsPerCustomer pdContractsPerCustomer;
	protected IPDBankInstitution pdBankInstitution;
	protected IPDAddress pdAddress;
	protected IPDCountry pdCountry;
	protected IPDEmployee pdEmployee;
	protected SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MM-yyyy");
	protected SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyMMdd");
	protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");
	protected SimpleDateFormat timeFormat2 = new SimpleDateFormat("HHmm");

	private NumberFormat nf0;
	private int volvoNumberOfRows = 0;

	protected long ediGeneralInvNo;


	public void exportToEDIFaktVolvo(ProxyCallbackProgressListener pl, OutputStreamWriter exportFile, OutputStreamWriter logFile, BusinessUnit bu, Customer masterAccount, Date fromDate, Date toDate, String module) throws ServerArchipelException, IOException {

		// write export title
		this.showMessage(pl, logFile, " ");
		this.showMessage(pl, logFile, " ");

		Date cDate = new Date(System.currentTimeMillis());

		if (module.equals("EDIFAKTVOLVO"))
			this.showMessage(pl, logFile, res1.getString("titleVolvo"));
		else if (module.equals("EDIFAKTSTD"))
			this.showMessage(pl, logFile, res1.getString("titleStd"));

		this.showMessage(pl, logFile, res1.getString("user") + ' ' + session.getSysUserProfile().getName());
		this.showMessage(pl, logFile, res1.getString("date-time") + ' ' + dateTimeFormat1.format(cDate));
		this.showMessage(pl, logFile, " ");

		// selection criteria
		this.showMessage(pl, logFile, res1.getString("selection"));
		this.showMessage(pl, logFile, res1.getString("masterAccount") + ": " + masterAccount.getNumber() + ' ' + masterAccount.getName());
		this.showMessage(pl, logFile, res1.getString("fromInvDate") + ' ' + dateFormat3.format(fromDate) + ' ' + res1.getString("to") + ' ' + dateFormat3.format(toDate));
		this.showMessage(pl, logFile, " ");

		ArrayList invoices = pdInvoiceHeader.getInvoicesForEDIFaktVolvo(masterAccount.getID(), fromDate, toDate, module);

		// When nothing matches the selection, no file content is written at all, not even UNA/UNB.
		if (invoices == null || invoices.size() == 0) {
			this.showErrorMessage(pl, logFile, res1.getString("No_invoice_found_to"));
			return;
		}

		// A missing supplier-address setting does not stop the export. A warning is logged and the
		// UNB sender is written with an empty address.
		String supplierAddress = "";
		try {
			supplierAddress = AppServer.getInstance().getStringSettingValue(bu.getPlant(), "EDISUPPLIERADDRESS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res1.getString("msgErrSystemSetting") + ' ' + "EDISUPPLIERADDRESS");
			this.showWarningMessage(pl, logFile, res1.getString("msgErrSystemSetting") + ' ' + "EDISUPPLIERADDRESS");
			supplierAddress = "";
		}

		// Draws a new value for each run. That value is both the interchange reference in UNB/UNZ
		// and the reference shown in the log.
		ediGeneralInvNo = AppServer.getInstance().getSSNextVal(bu.getPlant(), "EDIGENERALINVNO", session.getLocale());

		this.showMessage(pl, logFile, res1.getString("refNr") + ' ' + ediGeneralInvNo);
		this.showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");
		this.showMessage(pl, logFile, formatString(res1.getString("Invoice"), 12) + ' ' + formatString(res1.getString("Invoice"), 10) + ' ' + formatString(res1.getString("billToCustomer"), 43) + ' ' + formatString(res1.getString("Invoice"), 14, true));
		this.showMessage(pl, logFile, formatString(res1.getString("invNumber"), 20) + ' ' + formatString(res1.getString("invDate"), 10) + ' ' + formatString("", 43) + ' ' + formatString(res1.getString("invAmt"), 14, true));
		this.showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");
		pl.setNoOfUnitsBar(invoices.size()); //invoices


		double totalAmount = 0.0;
		double amt = 0.0;
		int noOfSegments = 0;

		NumberFormat numberFormatAmount = NumberFormat.getInstance();
		numberFormatAmount.setMinimumFractionDigits(0);
		numberFormatAmount.setMaximumFractionDigits(0);
		numberFormatAmount.setGroupingUsed(false);

		NumberFormat numberFormatPrice = NumberFormat.getInstance();
		numberFormatPrice.setMinimumFractionDigits(0);
		numberFormatPrice.setMaximumFractionDigits(0);
		numberFormatPrice.setGroupingUsed(false);

		ContactPerson cp = null;
		ContractsPerCustomer cc = null;
		ContractsPerCustomer mcc = null;


		mcc = pdContractsPerCustomer.getYoungestAndActiveContract(masterAccount.getID());

		// plant address and country
		pdAddress.loadInfo(bu.getPlant().getAddress());
		pdCountry.loadInfo(bu.getPlant().getCountry());

		int invSeqNr = 0;
		ArrayList taxLines = null;

		// When no default bank can be resolved or loaded, the bank is null and the invoice builder
		// receives null.
		BankInstitution defaultLaundryBank = null;
		try {
			long idBank = HelperService.getIDByCode("BANKINSTITUTION", "DEFAULTLAUNDRYBANK", "BANKINSTITUTION_ID", "Y");
			defaultLaundryBank = new BankInstitution(idBank);
			pdBankInstitution.loadInfo(defaultLaundryBank);
		} catch (Exception e) {
			defaultLaundryBank = null;
		}

		// file header
		String sbuf = "";
		sbuf = getVolvoFileHeader(bu, masterAccount, mcc, supplierAddress, cDate, ediGeneralInvNo, module, numberFormatAmount);

		//export to directory
		exportFile.write(sbuf);
		// Each part is flushed as soon as it is written, so a failure partway through still leaves
		// the header and finished invoices in the file.
		exportFile.flush();

		long prevDebtor = -1;
		int amtDecimals = 0;
		int priceDecimals = 0;
		int maxDecimals = -1;
		for (Iterator itInvoices = invoices.iterator(); itInvoices.hasNext();) {

			InvoiceHeader ih = (InvoiceHeader) itInvoices.next();

			invSeqNr++;
			// Amount decimals are capped at 2 whatever the currency allows; a currency with 3
			// invoice decimals is still exported with 2.
			amtDecimals = ((ih.getCurrency().getInvoiceAmountDecimals() > 2) ? 2 : ih.getCurrency().getInvoiceAmountDecimals());
			priceDecimals = ((ih.getCurrency().getDecimals() > 2) ? 2 : ih.getCurrency().getDecimals());

			// Tracks the widest amount precision seen, so the closing total uses it even when
			// currencies differ between invoices. If the list were empty this would stay -1, but
			// the early return above prevents that.
			if (amtDecimals > maxDecimals) {
				maxDecimals = amtDecimals;
			}

			// The shared formatters are reset for every invoice because each invoice can carry its
			// own currency and precision.
			numberFormatAmount.setMinimumFractionDigits(amtDecimals);
			numberFormatAmount.setMaximumFractionDigits(amtDecimals);

			numberFormatPrice.setMinimumFractionDigits(priceDecimals);
			numberFormatPrice.setMaximumFractionDigits(priceDecimals);

			// The amount is rounded before it is added to the total, so the total matches the sum
			// of the logged per-invoice amounts.
			amt = ABSUtil.round(ih.getPayThisAmount(), amtDecimals);
			totalAmount += amt;

			// contact person
			// contract
			if (prevDebtor != ih.getDebtor().getID()) {
				//contact person
				cp = pdContactPerson.getInvoiceContactPerson(ih.getDebtor().getID());
				cc = pdContractsPerCustomer.getYoungestAndActiveContract(ih.getDebtor().getID());
				//salesPerson
				if (cc != null && cc.getSalesPerson() != null) pdEmployee.loadInfo(cc.getSalesPerson());
				prevDebtor = ih.getDebtor().getID();
			}

			// invoice lines
			if (ih.getID() == ih.getParentInvoiceHeaderID()) //Only for Consolidate
				ih.setInvoiceLines(pdInvoiceLine.getAllLinesForConsolidatedVolvoExport(ih.getID()));
			else
				ih.setInvoiceLines(pdInvoiceLine.getAllLinesForVolvoExport(ih.getID()));

			//tax lines
			taxLines = pdInvoiceLine.getAllTaxLinesForVolvoExport(ih.getID());


			// log the invoice
			this.showMessage(pl, logFile,
				formatString(nf0.format(ih.getInvoiceNumber()), 12) + ' ' +
				formatString(dateFormat3.format(ih.getInvoiceDate()), 10) + ' ' +
				formatString(nf0.format(ih.getDebtor().getNumber()), 12, true) + ' ' +
				formatString(ih.getDebtor().getName(), 30) + ' ' +
				formatString(numberFormatAmount.format(amt), 14, true));

			// build the invoice segments
			sbuf = getVolvoInvoice(bu, ih, taxLines, ediGeneralInvNo, invSeqNr, cc, cp, defaultLaundryBank, numberFormatAmount, numberFormatPrice, module);

			//export to directory
			exportFile.write(sbuf);
			exportFile.flush();

			pl.incrementBar(); //for each invoice on screen
		}

		// file trailer
		sbuf = getVolvoFileTrailer(invoices.size(), ediGeneralInvNo);

		//export to directory
		exportFile.write(sbuf);
		exportFile.flush();

		// export end
		numberFormatAmount.setMinimumFractionDigits(maxDecimals);
		numberFormatAmount.setMaximumFractionDigits(maxDecimals);

		this.showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");
		this.showMessage(pl, logFile, formatString(res1.getString("TotalInvoices"), 23) + ' ' + formatString(invoices.size() + "", 12, true) + ' ' + formatString(res1.getString("TotalInvoiceAmount"), 30, true) + ' ' + formatString(numberFormatAmount.format(totalAmount), 14, true));
		this.showMessage(pl, logFile, formatString(res1.getString("NumberOfSegments"), 23) + ' ' + formatString(noOfSegments + "", 12, true));
	}


	private String getVolvoFileHeader(BusinessUnit bu, Customer masterAccount, ContractsPerCustomer cc, String supplierAddress, Date currentDate, long ediGeneralInvNo, String module, NumberFormat numberFormatAmount) {
		String sbuf = "";

		// The UNA service string sets the EDIFACT separators in this order: component ':', data
		// element '+', decimal mark, release '?', a reserved space, and the segment terminator
		// '''. The first module always uses '.' as the decimal mark.
		if (module.equals("EDIFAKTVOLVO"))
			sbuf = sbuf + "UNA:+.? '";
		else if (module.equals("EDIFAKTSTD")) {

			// The second module writes the locale's decimal separator into UNA, so the receiver
			// reads amounts written by this same formatter. The cast works because
			// NumberFormat.getInstance() returns a DecimalFormat for standard locales. Setting
			// HALF_UP here changes the shared formatter for every amount that follows.
			DecimalFormat format = (DecimalFormat) numberFormatAmount;
			format.setRoundingMode(RoundingMode.HALF_UP);
			DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
			char decSeparator = symbols.getDecimalSeparator(); //to be used in EDIFakt Std
			sbuf = sbuf + "UNA:+" + decSeparator + "? '";
		}
		// Each segment is followed by CRLF so the file stays readable line by line; the segment
		// terminator is still the apostrophe.
		sbuf = sbuf + "\r\n";
		// UNB sender is supplier address:plant name, and recipient is contract purchase
		// order:legacy customer number. It falls back to an empty purchase order when no active
		// contract exists. The interchange reference is the sequence value that UNZ must repeat.
		sbuf = sbuf + "UNB+UNOC:1+" + trimString(supplierAddress) + ":" + trimString(bu.getPlant().getName()) + "+" + (cc != null ? trimString(cc.getPurchaseOrder()) : "") + ":" + trimString(masterAccount.getLegacyCustomerNumber()) + "+" + trimString(dateFormat4.format(currentDate)) + ":" + trimString(timeFormat2.format(currentDate)) + "+" + trimString(nf0.format(ediGeneralInvNo)) + "'";
		sbuf = sbuf + "\r\n";

		return sbuf;

	}


	private String getVolvoFileTrailer(int noOfInvoicesInTheFile, long ediGeneralInvNo) {
		String sbuf = "UNZ+";
		// UNZ carries the number of invoices written and the same interchange reference as UNB;
		// the two must match for the receiver to accept the file.
		sbuf = sbuf + trimString(nf0.format(noOfInvoicesInTheFile)) + "+" + trimString(nf0.format(ediGeneralInvNo)) + "'";
		sbuf = sbuf + "\r\n";

		return sbuf;

	}

	private String getVolvoInvoice(BusinessUnit bu, InvoiceHeader ih, ArrayList taxLines, long ediGeneralInvNo, int invSeqNr, ContractsPerCustomer cc, ContactPerson cp, BankInstitution defaultLaundryBank, NumberFormat numberFormatAmount, NumberFormat numberFormatPrice, String module) throws ServerArchipelException {


		InvoiceLine il = null;
		Iterator it = null;
		// The row counter is instance state and is reset for each invoice before its segments are
		// built; this object is prototype-scoped, so runs do not share it.
		volvoNumberOfRows = 0;

		//// INVOICE HEADER
		StringBuffer sb = new StringBuffer(getVolvoInvocieHeader(bu, ih, ediGeneralInvNo, invSeqNr, cp, cc, defaultLaundryBank, module));

		// invoice lines
		if (ih.getInvoiceLines() != null && ih.getInvoiceLines().size() > 0) {
			int seqInvLine = 0;
			il = null;
			for (it = ih.getInvoiceLines().iterator(); it.hasNext();) {
				il = (InvoiceLine) it.next();
				seqInvLine++;
				// The back-reference is set before each line is formatted, which lets the line
				// builder reach header data such as the currency.
				il.setInvoiceHeader(ih);
				sb.append(getVolvoInvoiceLine(il, seqInvLine, cc, numberFormatAmount, numberFormatPrice, taxLines));
			}
		} //// End of INVOICE LINE


		//// INVOICE TOTAL
		sb.append(getVolvoInvoiceTotal(ih, numberFormatAmount));

		/// TAX SUMMARY
		if (taxLines != null && taxLines.size() > 0) {
			InvoiceLineVarious ilv = null;
			for (it = taxLines.iterator(); it.hasNext();) {
				ilv = (InvoiceLineVarious) it.next();
				ilv.setInvoiceHeader(ih);
				sb.append(getVolvoTaxLine(ilv, numberFormatAmount));
			}
		} /// END OF TAX SUMMARY

		/// INVOICE TRAILER
		sb.append(getVolvoInvoiceTrailer(ih, ediGeneralInvNo, invSeqNr));


		return sb.toString();
	}

}
