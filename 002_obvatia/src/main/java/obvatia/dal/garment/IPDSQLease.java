package obvatia.dal.garment;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.SQLease;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence contract for SQLease; the methods report database failures as ServerArchipelException.
 */
public interface IPDSQLease extends IPersistenceDelegate<SQLease> {

	public ArrayList getLinesToInvoiceForCustomer(long customerID, long currentBusinessUnitID) throws ServerArchipelException;

	/**
	 * Implementations must accept a null custActivities. The four-argument default passes null to
	 * mean all activities of the customer.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBuId, Date startDate, Date endDate, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException;

	/** The lines to invoice in the period, for all activities of the customer. */
	public default ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBuId, Date startDate, Date endDate) throws ServerArchipelException {
		return getLinesToInvoiceForCustomer(customerID, invoiceBuId, startDate, endDate, null);
	}

	/**
	 * The invoice is passed as the whole header object.
	 */
	public void setLinesToInvoiced(ArrayList sqLeaseItemsLines, InvoiceHeader invoiceHeader) throws ServerArchipelException;
}
