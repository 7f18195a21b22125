/*
 * Declares the persistence operations for Contract objects: contract-specific queries, checks and
 * bulk updates added on top of the generic IPersistenceDelegate typed to Contract. Inputs are
 * mostly plain long IDs, java.sql.Date values, a PlantProcess, a SelectionCriteria or a whole
 * Contract instance. Results are booleans, ints, Strings, Contract or ContractDTO objects, or
 * lists of DTOs. Every method declares ServerArchipelException, so each caller must catch or
 * rethrow it. Many methods take several long IDs in a row, and the compiler cannot catch a swap
 * between them, so argument order must follow each signature exactly.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.plant.DTOEmployee;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * The inherited generic methods of IPersistenceDelegate work on Contract here, because of the type
 * argument.
 */
public interface IPDContract extends IPersistenceDelegate<Contract> {
	/**
	 * Returns a raw ArrayList, so the signature fixes no element type and callers must cast each
	 * element they read.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject callback,
			SelectionCriteria sc) throws ServerArchipelException;

	public void updateContractPrices(PlantProcess oPlProc)
			throws ServerArchipelException;

	public void automaticExtendContracts(PlantProcess oPlProc)
			throws ServerArchipelException;

	public void loadEmployeeData(PersistentObject oPers)
			throws ServerArchipelException;

	public Contract loadContractForSearchField(String companyId)
			throws ServerArchipelException;

	/**
	 * Also returns a raw ArrayList. It takes java.sql.Date rather than java.util.Date, so a caller
	 * holding a java.util.Date must convert it first, for example through its getTime()
	 * milliseconds.
	 */
	public ArrayList getContractsForCommissionExtension(
			long oldEmployeePersonID, Date distributionDate)
			throws ServerArchipelException;

	public void updateContractForReplacedPerson(long oldECID_Person,
			long newECID_Person) throws ServerArchipelException;

	/**
	 * Both existence checks take the end-date ID first and the contract ID second. Passing them
	 * the other way round still compiles, because both are long.
	 */
	public boolean existsContractsWithOldScheduledEndDate(long oldEndDateID,
			long contractID) throws ServerArchipelException;

	public boolean existsActiveContractsWithOldScheduledEndDate(
			long oldEndDateID, long contractID) throws ServerArchipelException;

	/**
	 * The new end date comes before the old one; both are java.sql.Date, so swapping them is not
	 * caught at compile time.
	 */
	public void updateContractsWithNewScheduledEndDate(long contractID,
			Date newEndDate, Date oldEndDate) throws ServerArchipelException;

	public ArrayList<Contract> getCollectionForMasterAgreement(SelectionCriteria sc)
			throws ServerArchipelException;

	/**
	 * Five positional IDs; plantID is an int and the rest are long, and an int passed into a long
	 * slot widens silently, so a misplaced argument compiles.
	 */
	public void updateExtendedContract(long ecidOldEmplID, long ecidNewEmplID,
			int plantID, long enddateID, long investmentID)
			throws ServerArchipelException;

	/**
	 * Five long IDs in a row, contract ID first; only the order tells them apart.
	 */
	public void updateTerminatedContract(long contractID, long contractStatusID, long terminationID, long startdateID, long enddateID)
			throws ServerArchipelException;

	public boolean isSystemUserInMaintenanceGroup(long ecidPerson,
			long ecidUserGroup) throws ServerArchipelException;

	/**
	 * Returns a whole Contract object, not a numeric ID.
	 */
	public Contract getActiveBillingOrAllInclusiveContractIDForCustomer(
			long customerID) throws ServerArchipelException;

	public void updateContractForComponentsProducts(long contractID,
			boolean toComponentsProducts) throws ServerArchipelException;

	/**
	 * Shares its shape with the method below: a list of Long product categories, a java.sql.Date
	 * and a final long that is a contract ID here and a plant ID there.
	 */
	public List<RSContractsDTO> getAllRSContractsForRA(List<Long> productCategories,
												       Date selectedDate,
												       long contractId) throws ServerArchipelException;
	
	public List<RSContractsDTO> getRSContractsFromPlantForRA(List<Long> productCategories,
															   Date selectedDate,
															   long plantId) throws ServerArchipelException;

	/**
	 * Both description lookups take one long and return a String; only the method name tells which
	 * kind of key the caller must pass.
	 */
	public String getContractDescriptionFromProductContractID (long contractProductId)  throws ServerArchipelException;
	public String getContractDescriptionFromProductPLPC_ID (long contractProductId)  throws ServerArchipelException;
	/**
	 * The three editable-value methods return lists of Boolean objects rather than primitives, so
	 * an element can be null, and auto-unboxing a null element throws NullPointerException.
	 */
	public ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contractID) throws ServerArchipelException;
	
	public ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long contractProductID) throws ServerArchipelException;
	public ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long contractProductID) throws ServerArchipelException;
	public boolean isContractAllowNotContractProductsForPLPC(long contractProductID) throws ServerArchipelException;
	
	public int getContractCategory(long contractID) throws ServerArchipelException;
	
	public ContractDTO getContractMinimalInfo(long contractId) throws ServerArchipelException;
	
	/**
	 * The four end-methods and the general-price-list update take the whole Contract object rather
	 * than its ID.
	 */
	public void endContractPriceList(Contract oPO) throws ServerArchipelException;

	public void updateGeneralPriceListWhenContractPriceListEnded(Contract oPO) throws ServerArchipelException;

	public void endContractCustomers(Contract oPO) throws ServerArchipelException;

	public void endContractAmendments(Contract oPO) throws ServerArchipelException;

	public void endPriceListPerCustomers(Contract oPO) throws ServerArchipelException;
	
	/**
	 * The returned ArrayList<DTOEmployee> also satisfies the List<DTOEmployee> parameter of
	 * addSalesLeads, so a loaded list can be passed straight back.
	 */
	public ArrayList<DTOEmployee> getSalesLeadsForContract(long contractId) throws ServerArchipelException;
	
	public void deleteSalesLeads(long contractId) throws ServerArchipelException;

	public void addSalesLeads(long contractId, List<DTOEmployee> salesLeads) throws ServerArchipelException;

	public int getPurchaseOrderTypeForCustomer(long customerId) throws ServerArchipelException;
	
	public boolean isContractUsingSurchargePricing(long contractId) throws ServerArchipelException;	

	public boolean isContractAllowNonContractProducts(long contractId) throws ServerArchipelException;
	public boolean isContractNotAllowNonContractEmbTemp(long contractId) throws ServerArchipelException;
	
	/**
	 * The boolean is positional. Passing the negation of what the method name describes inverts
	 * the stored setting without any compile error.
	 */
	public void updateContractForEmblemTemplate(long contractId, boolean allowNonContractEmbTemp) throws ServerArchipelException;

	public int getCompliancyAttributeRuleForContractEmblemTemplate(long contractId) throws ServerArchipelException;

	public boolean isContractNotAllowNonContractWearerFunc(long contractId) throws ServerArchipelException;
	public int getCompliancyAttributeRuleForContractWearerFunction(long contractId) throws ServerArchipelException;

	public void updateContractForWearerFunctions(long contractId, boolean allowNonContractWearerFunctions) throws ServerArchipelException;

	public boolean isInvoiceCommentFromContractAndIsEnforced(long invoiceCommentId) throws ServerArchipelException;

	public boolean isStatementCommentFromContractAndIsEnforced(long statementCommentId) throws ServerArchipelException;

	public boolean hasOtherCustomersWithInstallDate(long contractId, long customerId) throws ServerArchipelException;

	/**
	 * Two boolean flags follow the ContractDTO and customer ID; they are distinguished only by
	 * position, insert-install-date first.
	 */
	public void updateContractDates(ContractDTO contractDTO, long customerId, boolean insertInstallDate, boolean insertLeaveDate) throws ServerArchipelException;

	public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException;

}
