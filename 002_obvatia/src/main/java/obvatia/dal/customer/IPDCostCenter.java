/*
 * Cost center persistence contract, typed as a child delegate through IPDPOChild. It adds
 * customer-level collections, link create and store, overview and history reads, bulk updates of
 * invoice addresses, contact persons and group links, and special charge checks.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of cost center rows, implemented by PDCostCenter.
 */
public interface IPDCostCenter extends IPDPOChild<CostCenter> {

	/**
	 * The three-argument form adds a loadAddInfo switch and a cost center group ID filter.
	 */
	public ArrayList<CostCenter> getInfoCollection(long customerID) throws ServerArchipelException;

	public ArrayList<CostCenter> getInfoCollection(long customerID, boolean loadAddInfo, long costCenterGroupID) throws ServerArchipelException;

	/**
	 * storeLink and createLink take the whole CostCenter, not an ID.
	 */
	public void storeLink(CostCenter cc) throws ServerArchipelException;

	public void createLink(CostCenter cc) throws ServerArchipelException;

	/**
	 * Keyed by customer number and type, like existsCostCenterOverview.
	 */
	public ArrayList getCostCenterOverview(long customerNumber, int custType) throws ServerArchipelException;

	public boolean existsCostCenterOverview(long customerNumber, int custType) throws ServerArchipelException;

	/**
	 * Keyed by a distribution point link ID and a customer link ID.
	 */
	public ArrayList getHistoryCostCenter(long distPointLinkID, long customerLinkID) throws ServerArchipelException;

	/**
	 * Sets one invoice address for a customer. The group variant below takes the same two IDs in
	 * the same order.
	 */
	public void updateCostCenterInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException;

	public ArrayList<CostCenter> getAllCostCentersForCustomerForWeb(long customerID, long webUserID) throws ServerArchipelException;

	public boolean existsCostCenterWithAddress(long invoiceAddressID) throws ServerArchipelException;

	/**
	 * Takes a ProductListPerCustomer object rather than an ID.
	 */
	public CostCenter getFirstCostCenterForPLPC(ProductListPerCustomer plpc) throws ServerArchipelException;

	/**
	 * Same argument pair as the contract delegate's replaced-person update: the old contact ID
	 * first, then the new one.
	 */
	public void updateCostCenterForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException;

	public boolean customerHasCostCenterSpecificSpecialCharge(long customerID) throws ServerArchipelException;

	public CostCenter getNoSpecificSpecialChargeCostCenter(long customerID) throws ServerArchipelException;

	public void updateCostCenterGroupInvoiceAddressForCustomer(long invoiceAddressID, long customerID) throws ServerArchipelException;

	public void connectUnlinkedCostCentersToCostCenterGroup(long customerID) throws ServerArchipelException;

	/**
	 * Filters one customer's cost centers by group ID.
	 */
	public ArrayList<CostCenter> getAllCostCentersPerCustomerAndCostCenterGroup(long customerID, long costCenterGroupID) throws ServerArchipelException;
}
