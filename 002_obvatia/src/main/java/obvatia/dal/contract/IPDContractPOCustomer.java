package obvatia.dal.contract;

import obvatia.bl.contract.ContractPOCustomer;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomers;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Links between a contract purchase order and the contract customers that use it, each with
 * its own start and end date. Dates are passed as long values (yyyymmdd).
 */
public interface IPDContractPOCustomer extends IPersistenceDelegate<ContractPOCustomer> {

	/**
	 * All links of the purchase order to contract customers, each with its own start and end date.
	 */
	public ArrayList<ContractPOCustomer> getContractPOCustomerForContractPurchaseOrderID(long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * The same links as DTOs for display, rather than as business objects.
	 */
	public ArrayList<DTOContractPurchaseOrderCustomers> getContractPOCustomerDTOsForContractPurchaseOrderID(long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * Removes only the link of this one customer; the purchase order's other customer links stay.
	 */
	public void removeContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException;

	/**
	 * Moves the customers of the old purchase order to the new one.
	 */
	public void replacePurchaseOrder(long oldContractPurchaseOrderID, ContractPurchaseOrder newContractPurchaseOrder) throws ServerArchipelException;

	/**
	 * Ends the link at the termination date of the contract.
	 */
	public void updateContractPOCustomerForTerminatedContract(ContractPOCustomer contractPOCustomer, long terminationDate) throws ServerArchipelException;

	/**
	 * Removes the link of the customer when it starts after the given end date.
	 */
	public void removeCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(long contractPurchaseOrderID, long contractCustomerID, long endDate) throws ServerArchipelException;

	/**
	 * Ends the link of the customer at the given end date when it ends later.
	 */
	public void updateCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(long contractPurchaseOrderID, long contractCustomerID, long endDate) throws ServerArchipelException;
}
