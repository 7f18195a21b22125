/*
 * Declares persistence for ContractCustomer as a child object through IPDPOChild, plus lookups and
 * updates that link customers to contracts. Inputs are mostly long IDs for contract, customer,
 * plant, master account or contract product, with java.sql.Date or long-encoded dates. Results are
 * lists of ContractCustomer, Contract or compliancy DTOs, single ContractCustomer objects, flags
 * or a long ID. Every method declares ServerArchipelException. Several methods use raw ArrayList,
 * so their element types are not checked by the compiler and callers must cast.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.dal.IPDPOChild;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDContractCustomer extends IPDPOChild<ContractCustomer>{
	
	/**
	 * Mixes an int fade-out type, a String company ID and two long IDs after the
	 * SelectionCriteria, and returns a raw ArrayList.
	 */
	public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int fadeoutTypeID, String companyId, long ecidContractDef, long ecidRefCustomer )
			throws  ServerArchipelException;
	   
	/**
	 * The boolean decides whether the customer is also ended in the price list, per its parameter
	 * name; it is positional only.
	 */
	public void putEndDateOnCustPriceLists (ContractCustomer oPO, boolean endCustomerInPriceList) 
			throws  ServerArchipelException;	
	
	public ContractCustomer getActiveContractCustomer(long ecidContract, Date date) throws  ServerArchipelException;
	
	/**
	 * Takes a raw ArrayList, so the compiler does not check that its elements are
	 * ContractCustomer.
	 */
	public void storeContractCustomer(long ecidContractDef, ArrayList arrContractCustomers) throws  ServerArchipelException;
			
	/**
	 * The fully qualified java.sql.Date here is the same class as the imported Date. The result is
	 * again a raw ArrayList.
	 */
	public ArrayList setContractsCustomerMasterAcc(ProxyCallbackProgressListener callback, Customer customer, java.sql.Date orderDate) throws  ServerArchipelException; 
	
	public boolean hasCustomerDefinedAnyContract (long ecidMasterAccount) throws  ServerArchipelException;
	
	/**
	 * Same parameter shape as getContractCustomerForContractID further down, but this one returns
	 * a raw ArrayList.
	 */
	public ArrayList loadAll (long ecidContract, boolean bPriceCalculation) throws  ServerArchipelException;
	
	public boolean hasDifferentMasterAccount(long ecidMasterCustomer, long ecidContract) throws  ServerArchipelException;
	
	/**
	 * updatePO and updateContractCustomer have identical signatures taking a ContractCustomer;
	 * only the name selects between them.
	 */
	public void updatePO(ContractCustomer oPO) throws  ServerArchipelException;
	
	public void updateEndDateOnCustContract (ContractCustomer oPO) throws  ServerArchipelException;
	
	public ArrayList<ContractCustomer> getActiveContractCustomerForContractID(long contractID)throws  ServerArchipelException;
		
	public ArrayList<ContractCustomer> getContractCustomerForContractIDAndEndDate(long contractID, long endDateID) throws  ServerArchipelException;

	public ArrayList<ContractCustomer> getContractCustomerForContractIDAndTerminationDate(long contractID, long terminationDateID) throws  ServerArchipelException;

	/**
	 * Three long IDs in order old person, new person, end date; swapping them compiles.
	 */
	public void updateContractCustomersForExtendedContract(long oldPersonID, long newPersonID, long enddateID) throws  ServerArchipelException;
	
	public void updateContractCustomersForTerminatedContract(long contractID, long terminationID) throws  ServerArchipelException ;
	
	public ArrayList<ContractCustomer> getContractCustomerForContractID(long contractID, boolean bPriceCalculation) throws  ServerArchipelException;
	
	/**
	 * Parameter order is customer, plant, contract product, all long.
	 */
	public ArrayList<ContractCustomer> getContractCustomerCollectionForCombo(
		long customerID, long plantID, long contractProductID) throws ServerArchipelException;
	
	/**
	 * The master account ID and contract ID come before a third contract-related long, and all
	 * three are positional longs.
	 */
	public boolean hasCustomerAlreadyBillingOrAllInclusiveContract(long ecidMasterAccount, long ecidContract, long contractID) throws  ServerArchipelException;
	
	public void updateContractCustomer(ContractCustomer oPO) throws  ServerArchipelException;
	
	public ArrayList<ContractCustomer> getAllContractCustomerForProcessing(long plantID) throws ServerArchipelException;

	/**
	 * The contract given by contractID is left out of the search.
	 */
	public ArrayList<Contract> getAllActiveContractAs(long customerID, long ccStartDateLong, long ccEndDateLong, long contractID) throws  ServerArchipelException;
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException;
	
	/**
	 * Returns ArrayList, while the per-contract-product siblings below return List of the same DTO
	 * type.
	 */
	public ArrayList<DTOCustomerContractCompliancy> getCustomerContractCompliancyList(long contractID) throws  ServerArchipelException; 

	/**
	 * Each of these five contract-level queries takes one contract ID and returns
	 * DTOCustomerContractCompliancy lists, so callers can merge them into one list without
	 * conversion.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(long contractID) throws ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID) throws ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID) throws ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long contractID)throws ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long contractID)		
								throws  ServerArchipelException ;

	/**
	 * The contract-product variants mirror the contract-level ones but key on a contract product
	 * ID. The budget-protection one names its key pldpID instead.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractProductID) throws  ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(long contractProductID) throws  ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(long contractProductID) throws  ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(long contractProductID) throws  ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(long pldpID) throws  ServerArchipelException;

	public List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(long contractProductID)
																			throws  ServerArchipelException;
	/**
	 * Has the same parameters as existsAvailableContractCustomersForAddingProduct; one returns the
	 * matching list and the other only a boolean.
	 */
	public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(long contractID, long customerID, boolean bIsPersonalHygiene) throws ServerArchipelException;

	public boolean allowNonContractProductsForSpecificCustomer(long customerID) throws  ServerArchipelException;
	
	public boolean existCustomersLinkedToContract (long contractID) throws ServerArchipelException;
	
	public boolean existContractsLinkedToCustomer (long customerID) throws ServerArchipelException;

	/**
	 * The primary and secondary variants take identical parameters; the customer name is a
	 * string among long keys.
	 */
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber)
			throws ServerArchipelException;

	/**
	 * Returns only the long ID for the same customer-then-contract pair that getContractCustomer
	 * takes. Many other methods here put the contract ID first.
	 */
	public long getContractCustomerID(long customerID, long contractID) throws ServerArchipelException;
	
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToSecondaryContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber)
			throws ServerArchipelException;

	public boolean existsActiveContractCustomerWithoutInstallDate(long customerID) throws ServerArchipelException;

	public void updateInstallDate(long contractCustomerID, long installDateID) throws ServerArchipelException;

	/**
	 * The list type returned here is the one the following update accepts, so a loaded list can be
	 * edited and passed back unchanged in type.
	 */
	public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID) throws ServerArchipelException;

	public void updateContractCustomersForQuantityControl(List<DTOContractCustomerForQuantityControl> contractCustomers) throws ServerArchipelException;

	public ContractCustomer getContractCustomer(long customerID, long contractID) throws ServerArchipelException;

	public boolean existsAvailableContractCustomersForAddingProduct(long contractID, long customerID, boolean bIsPersonalHygiene) throws ServerArchipelException;
}
