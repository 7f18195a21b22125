/*
 * Persistence contract for ContractPurchaseOrder records. It covers combo and selection lists
 * filtered by customer and SelectionCriteria, PO number replacement, invoiced-amount updates,
 * termination handling, usage and monitoring DTOs, and invoice-linked PO queries. Amounts are
 * doubles and IDs longs, and every method can raise ServerArchipelException.
 */
package obvatia.dal.contract;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.contract.DTOContractPOMonitor;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDContractPurchaseOrder extends IPersistenceDelegate<ContractPurchaseOrder> {

	public ArrayList<ContractPurchaseOrder> getAllContractPurchaseOrdersForCombo(long customerID,
			SelectionCriteria pattern) throws ServerArchipelException;

	/**
	 * Returns an ArrayList of unspecified element type, so callers must cast its elements
	 * according to the keyvalue flag they passed.
	 */
	public ArrayList<?> getCollection(SelectionCriteria sc, boolean keyvalue) throws ServerArchipelException;

	/**
	 * Takes the customer plus the old and new PO IDs as longs.
	 */
	public void replacePONumber(long customerID, long oldPO_ID, long newPO_ID) throws ServerArchipelException;

	public boolean existDifferentDefBUForCustLinkedToPO(long POID) throws ServerArchipelException;

	/**
	 * The new invoiced amount is a double.
	 */
	public void updateInvoicedAmount(long POID, double newInvoicedAmount) throws ServerArchipelException;

	public ArrayList<ContractPurchaseOrder> getAllContractPurchaseOrdersForComboForInvoice(long customerID,
			SelectionCriteria pattern) throws ServerArchipelException;

	public ArrayList<ContractPurchaseOrder> getContractPurchaseOrderForContractIDAndTerminationDate(long contractID,
			long terminationID) throws ServerArchipelException;

	/**
	 * Takes the purchase order object itself plus a long postxt value.
	 */
	public void updateContractPurchaseOrderForTerminatedContract(ContractPurchaseOrder po, long postxt)
			throws ServerArchipelException;

	/**
	 * The date range arrives as java.sql.Date values, alongside a List of longs named
	 * tillFromDate.
	 */
	public ArrayList<ContractPurchaseOrder> getAvailableContractPurchaseOrders(long customerID, java.sql.Date endDate,
			java.sql.Date httodat, List<Long> tillFromDate) throws ServerArchipelException;

	public ArrayList<ContractPurchaseOrder> getContractPurchaseOrdersForPurchaseOrderToCustomerCombo(ContractCustomer detail) throws ServerArchipelException;

	public ArrayList<ContractPurchaseOrder> getAllCPOForContractIDAndEndDate(long contractCustID, long endDate)
			throws ServerArchipelException;

	public ArrayList<ContractPurchaseOrder> getAllContractPurchaseOrdersForContractProductMisc(long customerID,
			SelectionCriteria pattern) throws ServerArchipelException;

	/**
	 * Overrides the inherited dynamicGetCollection with a narrower return type, so implementations
	 * must return an ArrayList of DTOContractPOMonitor.
	 */
	@Override
	public ArrayList<DTOContractPOMonitor> dynamicGetCollection(SelectionCriteria objCondition)
			throws ServerArchipelException;

	public ArrayList<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long pks) throws ServerArchipelException;
	
	public int getEstimatedWeeksRemaining(long pks) throws ServerArchipelException;

	/**
	 * These methods carry no public modifier but are public as interface members.
	 */
	ArrayList<DTOContractPONumber> getAllCPOsLinkedToInvoice(long invID) throws ServerArchipelException;

	String getPurchaseOrderForInvoice(long invID) throws ServerArchipelException;

	/**
	 * The cpo flag is a boolean passed alongside the target PO ID and the invoice amount.
	 */
	void updateInvoicedAmountAfterChangePO(long newInvoicedPOID, double invAmount, boolean cpo)
			throws ServerArchipelException;

	/**
	 * Takes a customer ID, a document date and a total amount.
	 */
	ArrayList<DTOContractPONumber> getAllCPOsAvailableForChanging(long customerID,
			java.sql.Date documentDate, double totalAmount) throws ServerArchipelException;

	ArrayList<InvoiceLineType> getAllCPOInvoiceLineTypes(long key)
			throws ServerArchipelException;
}
