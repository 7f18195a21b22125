package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {
	protected DecimalFormat floatFormat1 = new DecimalFormat("#,##0.00");
	protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * export verdichtete Sammelabrechnung
	*/
	private void exportCondensedInvoiceSeeberger(OutputStreamWriter osw, BusinessUnit businessUnit, Customer masterAccount,
			Date toDate, long condensedInvNo, double totalAmountExclVAT, double taxPerc, double totalVATAmount,
			double totalBrutto, ContactPerson contactPerson) throws IOException {
		// Separator rows come from getLine with the same width of 120 as the column blocks, so
		// changing one means changing the other.
		osw.write(getLine('-', 120) + "\r\n");
		osw.write("EAN101PR                               Verdichtete Sammelabrechnung\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		// The header blocks use three columns of 47, 48 and 25 characters, 47 + 48 + 25 = 120;
		// each label row is framed by blank rows in the same widths.
		osw.write(ABSUtil.getFixLengthString(" ", 47)); //Rechnungsersteller
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("Rechnungsersteller", 47));
		osw.write(ABSUtil.getFixLengthString("| Datenlieferant", 48));
		osw.write(ABSUtil.getFixLengthString("| Gesamtanzahl Blatt: 1", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("Name: Beispiel Mietwaesche AG", 47));
		osw.write(ABSUtil.getFixLengthString("| Name: Beispiel Mietwaesche AG", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		// The ILN is written as a 13-digit fixed-length value in both the issuer and data supplier
		// column, since both parties are the same business unit.
		osw.write(ABSUtil.getFixLengthString("ILN: " + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true), 47));
		osw.write(ABSUtil.getFixLengthString("| ILN: " + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true), 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString(" ", 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");

		osw.write(ABSUtil.getFixLengthString(" ", 47)); //Rechnungsempfänger
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("Rechnungsempfänger", 47));
		osw.write(ABSUtil.getFixLengthString("| Übertragungsdatum der DFÜ Datei", 48));
		osw.write(ABSUtil.getFixLengthString("| Fortlaufende Sende-Nr.", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("ILN: " + ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true), 47));
		// The transfer date and the send number of the file are taken from the invoice end date
		// and the condensed invoice number, not from the current time.
		osw.write(ABSUtil.getFixLengthString("| " + dateFormat1.format(toDate), 48));
		osw.write(ABSUtil.getFixLengthString("| der Datei " + condensedInvNo, 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString(masterAccount.getName(), 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		String str = "";
		// Without an invoice address, street and zip code rows stay empty but are still written,
		// so the row count of the block does not change.
		if(masterAccount.getInvoiceAddress() != null)
			str = masterAccount.getInvoiceAddress().getStreet();
		osw.write(ABSUtil.getFixLengthString(str, 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		str = "";
		if(masterAccount.getInvoiceAddress() != null)
			str = masterAccount.getInvoiceAddress().getZipCode();
		osw.write(ABSUtil.getFixLengthString(str, 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(ABSUtil.getFixLengthString(" ", 47));
		osw.write(ABSUtil.getFixLengthString("|", 48));
		osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");

		osw.write("Aufstellung aller Rechnungslisten:\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		// Table columns are 19, 12, 14, 18, 8, 18, 22 and 9 characters, again 120 in total;
		// header, data and filler rows must keep these widths.
		osw.write(ABSUtil.getFixLengthString("ILN -", 19));
		osw.write(ABSUtil.getFixLengthString("| Reli Nr", 12));
		osw.write(ABSUtil.getFixLengthString("| Reli", 14));
		osw.write(ABSUtil.getFixLengthString("| Steuerpflicht.", 18));
		osw.write(ABSUtil.getFixLengthString("| Ust %", 8));
		osw.write(ABSUtil.getFixLengthString("| Ust Betrag", 18));
		osw.write(ABSUtil.getFixLengthString("| Endbetrag", 22));
		osw.write(ABSUtil.getFixLengthString("| WKZ", 9) + "\r\n");
		osw.write(ABSUtil.getFixLengthString("Rechnungsersteller", 19));
		osw.write(ABSUtil.getFixLengthString("|", 12));
		osw.write(ABSUtil.getFixLengthString("| Datum", 14));
		osw.write(ABSUtil.getFixLengthString("| Betrag.", 18));
		osw.write(ABSUtil.getFixLengthString("|", 8));
		osw.write(ABSUtil.getFixLengthString("|", 18));
		osw.write(ABSUtil.getFixLengthString("|", 22));
		osw.write(ABSUtil.getFixLengthString("|", 9) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		
		osw.write(ABSUtil.getFixLengthString("" + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true), 19));
		// The invoice number is left-padded with zeros to 7 digits, e.g. 4711 becomes 0004711.
		osw.write(ABSUtil.getFixLengthString("| " + ABSUtil.LeftPad(String.valueOf(condensedInvNo), 7, '0'), 12));
		osw.write(ABSUtil.getFixLengthString("| " + dateFormat1.format(toDate), 14));
		// Amounts are rounded to 2 decimals before formatting with grouping, e.g. 1234.567 gives
		// 1,234.57 under an English default locale; separators follow the default locale of the
		// DecimalFormat.
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 18));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(taxPerc), 8));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalVATAmount, 2)), 18));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalBrutto, 2)), 22));
		osw.write(ABSUtil.getFixLengthString("| EUR", 9) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		
		// Five empty table rows follow the single filled row, so the page always shows six list
		// rows whatever the data.
		for(int i = 0; i < 5; ++i) {
			osw.write(ABSUtil.getFixLengthString(" ", 19));
			osw.write(ABSUtil.getFixLengthString("| ", 12));
			osw.write(ABSUtil.getFixLengthString("| ", 14));
			osw.write(ABSUtil.getFixLengthString("| ", 18));
			osw.write(ABSUtil.getFixLengthString("| ", 8));
			osw.write(ABSUtil.getFixLengthString("| ", 18));
			osw.write(ABSUtil.getFixLengthString("| ", 22));
			osw.write(ABSUtil.getFixLengthString("| ", 9) + "\r\n");
			osw.write(getLine('-', 120) + "\r\n");
		}
		
		// The totals block uses another split, 32 + 9 + 35 + 35 + 9 = 120.
		osw.write(ABSUtil.getFixLengthString("Steuerflicht. Betrag", 32));
		osw.write(ABSUtil.getFixLengthString("| Ust %", 9));
		osw.write(ABSUtil.getFixLengthString("| Ust Betrag", 35));
		osw.write(ABSUtil.getFixLengthString("| Endbetrag", 35));
		osw.write(ABSUtil.getFixLengthString("| WKZ", 9) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");
		
		osw.write(ABSUtil.getFixLengthString(" ", 32));
		osw.write(ABSUtil.getFixLengthString("|", 9));
		osw.write(ABSUtil.getFixLengthString("|", 35));
		osw.write(ABSUtil.getFixLengthString("|", 35));
		osw.write(ABSUtil.getFixLengthString("|", 9) + "\r\n");

		osw.write(ABSUtil.getFixLengthString("Total:  " + floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 32));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(taxPerc), 9));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalVATAmount, 2)), 35));
		osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalBrutto, 2)), 35));
		osw.write(ABSUtil.getFixLengthString("| EUR", 9) + "\r\n");
		osw.write(getLine('-', 120) + "\r\n");

		osw.write(ABSUtil.getFixLengthString("Ansprechpartner:", 37));
		osw.write(ABSUtil.getFixLengthString("Tel", 26));
		osw.write(ABSUtil.getFixLengthString("Fax", 26));
		osw.write(ABSUtil.getFixLengthString("eMail", 31) + "\r\n");
		// A null contact person leaves the contact row blank instead of failing.
		osw.write(ABSUtil.getFixLengthString((contactPerson == null ? "" : contactPerson.getName()), 37));
		osw.write(ABSUtil.getFixLengthString((contactPerson == null ? "" : contactPerson.getPhone()), 26));
		osw.write(ABSUtil.getFixLengthString((contactPerson == null ? "" : contactPerson.getFax()), 26));
		osw.write(ABSUtil.getFixLengthString((contactPerson == null ? "" : contactPerson.getEMail()), 31) + "\r\n");
	}

	/**
	 * Returns width copies of ch, e.g. getLine('-', 3) gives "---"; width 0 or less gives an empty
	 * string.
	 */
	private String getLine(char ch, int width) {
		StringBuffer buff = new StringBuffer(width);

		for(int i = 0; i < width; ++i) {
			buff.append(ch);
		}
		return buff.toString();
	}
}
