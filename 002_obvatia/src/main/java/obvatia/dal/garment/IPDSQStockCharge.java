/*
 * Handles invoicing of stock charges. It fetches the lines and quantities to invoice for a
 * customer and business unit, then records the lines as invoiced against an invoice header. The
 * four-argument default forwards to the activity-aware overload with a null list, so both calls
 * share one implementation path.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.SQStockCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Persistence contract for SQStockCharge; the methods report database failures as ServerArchipelException.
 */
public interface IPDSQStockCharge extends IPersistenceDelegate<SQStockCharge> {

	/**
	 * Implementations must accept a null custActivities, because the default overload below passes
	 * null.
	 */
	public ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBuId, Date startDate, Date endDate, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException;

	/** The lines to invoice in the period, for all activities of the customer. */
	public default ArrayList getLinesToInvoiceForCustomer(long customerID, long invoiceBuId, Date startDate, Date endDate) throws ServerArchipelException {
		return getLinesToInvoiceForCustomer(customerID, invoiceBuId, startDate, endDate, null);
	}

	/**
	 * Takes no arguments, so the quantity it returns depends only on the implementation's own
	 * selection.
	 */
	public double getQuantityToInvoice() throws ServerArchipelException;

	/**
	 * Returns a raw Hashtable, so this contract fixes neither key nor value types.
	 */
	public Hashtable getQuantityToInvoiceForCustomer(long customerID, long currentBusinessUnitID) throws ServerArchipelException;

	/**
	 * Links the customer's lines for the business unit to the invoice header ID without date
	 * bounds.
	 */
	public void setLinesToInvoiced(long customerID, long currentBusinessUnitID, long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Same as the three-argument overload but limited to the start and end dates, so only lines of
	 * that period are linked to the header.
	 */
	public void setLinesToInvoiced(long customerID, long invoiceBusinessUnitID, long invoiceHeaderID, Date startDate, Date endDate) throws ServerArchipelException;
}
