/*
 * Persistence for miscellaneous charges. Lines not yet invoiced are fetched for a customer,
 * service type and business unit up to a billing date, then marked invoiced against an
 * InvoiceHeader.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDMiscellaneousCharge extends IPersistenceDelegate<MiscellaneousCharge> 
{
	/**
	 * The shorter overload has no lower date bound; the longer one limits lines to those from
	 * fromDate on.
	 */
	public ArrayList getNotInvoicedLines(long customerID, int serviceType, long businessUnitID, java.sql.Date billingDate) throws ServerArchipelException;

	public ArrayList getNotInvoicedLines(long customerID, int serviceType, long businessUnitID, java.sql.Date fromDate, java.sql.Date billingDate) throws ServerArchipelException;

	/**
	 * Takes the lines to mark and the header. The cancelled-lines variant takes only the header.
	 */
	public void setLinesToInvoiced(ArrayList aDelLines, InvoiceHeader ivh) throws ServerArchipelException;

	public void setCancelledLinesToInvoiced(InvoiceHeader ivh) throws ServerArchipelException;
}
