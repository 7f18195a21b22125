package obvatia.bl.scan;

import obvatia.bl.billing.InvoiceHeader;

/**
 * A line of the garment charges appendix of the invoice report: every line knows its invoice,
 * the year and week it belongs to, and the department and wearer it is charged for.
 */
public interface IGarmentChargesAppxRptStralfors {

	InvoiceHeader getInvoiceHeader();

	/**
	 * Year and week belong together; a week number alone repeats every year.
	 */
	int getYear();

	int getWeek();

	int getDepartmentNumber();

	String getDepartmentDesc();

	int getWearerNumber();
}
