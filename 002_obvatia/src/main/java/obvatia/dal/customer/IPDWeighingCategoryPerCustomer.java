/*
 * Extends the WeighingCategoryPerCustomer delegate with customer-scoped queries. They include five
 * getCollectionByBU overloads that narrow by one to three BU ids and optional flags, an EAN
 * uniqueness check, and point lookups as of a date. Two getWCPCToInvoice forms return rows for
 * invoicing, and a bulk deactivation reports through a progress listener. Every method declares
 * ServerArchipelException, so callers must handle it on each call.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of weighing category per customer rows.
 */
public interface IPDWeighingCategoryPerCustomer extends IPersistenceDelegate<WeighingCategoryPerCustomer> {

	/**
	 * This is the widest getCollectionByBU. It takes three BU ids (process, invoice, internal
	 * processing) and three positional booleans. The shorter overloads drop
	 * internalProcessingBU_ID, invoiceBU_id, checkInternalBU or both trailing flags, and how those
	 * are filled in is left to the implementer.
	 */
	public ArrayList getCollectionByBU(long customer_id, long processBU_id, long invoiceBU_id, long internalProcessingBU_ID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException;

	/**
	 * Takes process and invoice BU ids with no flags.
	 */
	public ArrayList getCollectionByBU(long customer_id, long processBU_id, long invoiceBU_id) throws ServerArchipelException;

	/**
	 * Adds callFromWeighingTicketTS and checkInvoiceBU but has no internal-processing BU id.
	 * Adjacent booleans of the same type compile even when swapped.
	 */
	public ArrayList getCollectionByBU(long customer_id, long processBU_id, long invoiceBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException;

	/**
	 * wcpcID is passed alongside customerID, and eanNumber is a long, so any leading zeros cannot
	 * be represented.
	 */
	public boolean isEANNumberUnique(long customerID, long wcpcID, long eanNumber) throws ServerArchipelException;

	/**
	 * The narrowest form: a customer id and a process BU id only.
	 */
	public ArrayList getCollectionByBU(long customer_id, long processBU_id) throws ServerArchipelException;

	/**
	 * Process BU only, plus the same two flags as the five-argument overload.
	 */
	public ArrayList getCollectionByBU(long customer_id, long processBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException;

	/**
	 * Resolves a single row for a customer and weighing category as of deliveryDate.
	 */
	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer(long customerID, long weighingCategoryID, Date deliveryDate) throws ServerArchipelException;

	/**
	 * plantLanguageID is passed with the customer id, and the raw ArrayList result needs casting.
	 */
	public ArrayList getAllWeighingCategoriesForASCIIOrderForm(long customerID, long plantLanguageID) throws ServerArchipelException;

	/**
	 * Returns a typed List, unlike the raw ArrayLists above.
	 */
	public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForWeightClean(long customerId) throws ServerArchipelException;

	/**
	 * Returns WeighingCategory objects, not per-customer rows.
	 */
	public List<WeighingCategory> getWeighingCategorySoilForExchangeCart(long customerId) throws ServerArchipelException;

	/**
	 * Returns a WeighingCategory for a customer as of a date, not a per-customer row.
	 */
	public WeighingCategory getResidentialWeighingCategory(long customerID, Date date) throws ServerArchipelException;

	/**
	 * The single-date invoicing form takes the Customer object and an invoiceDate.
	 */
	public ArrayList getWCPCToInvoice(Customer customer, Date invoiceDate) throws ServerArchipelException;

	/**
	 * Period form over startDate to endDate, restricted by a typed list of CustomerActivities.
	 */
	public ArrayList getWCPCToInvoice(Customer customer, Date startDate, Date endDate, ArrayList<CustomerActivities> activities) throws ServerArchipelException;

	/**
	 * The ProxyCallbackProgressListener comes first, so a caller can pass progress feedback
	 * through the bulk change. It returns nothing.
	 */
	public void setWeighingCategoryPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws ServerArchipelException;
}
