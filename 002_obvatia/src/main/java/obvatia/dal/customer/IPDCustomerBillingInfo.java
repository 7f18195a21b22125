package obvatia.dal.customer;

import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence of the billing settings of a customer (one row per debtor, keyed by the customer ID).
 */
public interface IPDCustomerBillingInfo extends IPersistenceDelegate<CustomerBillingInfo> {

	/**
	 * Loads only the columns needed to credit an invoice (payment terms and pay-by customer).
	 */
	public void loadMinimalInfo(CustomerBillingInfo customerBillingInfo) throws ServerArchipelException;

	/**
	 * Pay-by customer type of the debtor, 0 when it has no pay-by customer.
	 */
	public int retrievePayByCustomerType(long debtorID) throws ServerArchipelException;

	/**
	 * Stores the cut-off date of the last statement of the customer.
	 */
	public void updateStatementCutOffDate(long customerID, Date cutOffDate) throws ServerArchipelException;

	/**
	 * Sets or clears the full payment on delivery flag of the customer.
	 */
	public void updateFullPaymentOnDelivery(long customerID, boolean fullPaymentOnDelivery) throws ServerArchipelException;

	/**
	 * True when billing info is stored for the customer.
	 */
	public boolean existsCBIForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Credit history (open balance, last payment) of the debtor.
	 */
	public CustomerCreditHistory getCustomerCreditHistory(long debtorID) throws ServerArchipelException;
}
