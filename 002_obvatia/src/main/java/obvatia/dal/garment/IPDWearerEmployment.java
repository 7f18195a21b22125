/*
 * Declares the persistence operations for wearer employment records, on top of the generic child
 * persistence inherited from IPDPOChild. The members fall into a few groups: customer or wearer
 * queries returning lists, loaders that fill an object passed in, and a family of
 * createGDTransactions methods that take a WearerEmployment and sometimes one WearerInventory or
 * unique item. A setWearer/getWearer pair puts a Wearer property on the delegate itself. Sequence
 * numbers appear as short, int, long and String across different methods.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPDPOChild;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every method added here except setWearer and getWearer declares ServerArchipelException, so
 * callers handle that checked type on almost every call.
 */
public interface IPDWearerEmployment extends IPDPOChild<WearerEmployment>{

	/**
	 * Like most list queries in this interface it returns a raw ArrayList, so the element type is
	 * not fixed here and callers must cast each entry.
	 */
	public ArrayList getShortWearerEmploymentsForCustomer(long customerId, boolean onlyEmpInWearerTable, SelectionCriteria persistentCriteria) throws ServerArchipelException;
	
	public int getNumberOfEmployments(long idWearer) throws ServerArchipelException;

	public ArrayList getInfoCollection(long customerId) throws ServerArchipelException;

	public ArrayList getCollectionForSearchField(CallbackObject callerObject, SelectionCriteria persistentCriteria) throws ServerArchipelException;
	
	/**
	 * Takes the base PersistentObject rather than WearerEmployment. It is the only method here
	 * that also declares SQLException, so callers must catch or pass on both exceptions.
	 */
	public void loadJustInfo(PersistentObject po1) throws ServerArchipelException, SQLException;
	
	/**
	 * Being void, these loaders can hand back what they load only through the object passed in, so
	 * callers keep using that same reference afterwards.
	 */
	public void loadRelatedInfo(WearerEmployment wearerEmployment) throws ServerArchipelException;
	
	public void loadInfoForPrintQueue(WearerEmployment wearerEmployment) throws ServerArchipelException;
	
	/**
	 * Unlike the void loaders around it, this one returns a WearerEmployment and also needs the
	 * customer id, so callers should use the returned reference.
	 */
	public WearerEmployment loadReplacementInfo(WearerEmployment wearerEmployment, long idCustomer) throws ServerArchipelException;
	
	public void loadWithoutWearerInventories(PersistentObject po1) throws ServerArchipelException;

	public ArrayList loadEveryting(long idEmployment) throws ServerArchipelException;
	
	/**
	 * Together with getWearer this is the only state the interface exposes on the delegate, and
	 * neither method declares a checked exception.
	 */
	public void setWearer(Wearer wearer);
	
	public void createGDTransactionsForChangeWearer(WearerEmployment wearerEmployment) throws ServerArchipelException;
	
	/**
	 * Takes the business unit, the unique item and its target size and quality grade explicitly.
	 * fromReturnUniqueItem tells the call which path it was reached from.
	 */
	public void createGDTransactionForReturnToStockOrRag(BusinessUnit bu, WearerEmployment wearerEmployment, UniqueItem uniqueItem, SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean fromReturnUniqueItem) throws ServerArchipelException;

	/**
	 * The two-argument form of a family that is overloaded further down, where a WearerInventory
	 * and a UniqueItemNonPool can be added.
	 */
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment wearerEmployment, boolean forInactiveEmployment) throws ServerArchipelException ;

	public void createGDTransactionsProductWearerInventory(WearerEmployment wearerEmployment, boolean forInactiveEmployment) throws ServerArchipelException;
	
	public void createGDTransactionsForDeleteOrDisconnect(WearerEmployment wearerEmployment, boolean geminiTrigger) throws ServerArchipelException ;

	public void createGDTransactionsForInsert(WearerEmployment wearerEmployment, boolean fromDualIssue) throws ServerArchipelException ;

	public void createGDTransactionsIssueUniqueItems(WearerEmployment wearerEmployment) throws ServerArchipelException ;

	public ArrayList getEmploymentsWithGarmentDispenser(long  idWearer, String costCenterCodeFrom, String costCenterCodeTo) throws ServerArchipelException;

	/**
	 * The five-argument form bounds the range by fromLocker and toLocker. The six-argument
	 * overload below names its bounds fromCode and toCode and adds excludeAppropriatedGarments.
	 */
	public ArrayList getGarmentsInCirculation(long idWearer, String fromLocker, String toLocker, Date fromDate, Date toDate) throws ServerArchipelException;
	
	public ArrayList getGarmentsInCirculation(long idWearer, String fromCode, String toCode, Date fromDate, Date toDate, boolean excludeAppropriatedGarments) throws ServerArchipelException;

	public long getWearerEmploymentIDWithGD(long idWearer) throws ServerArchipelException;
	
	public boolean existsEmploymentsWithGarmentDispenser(long idCustomer) throws ServerArchipelException;
	
	/**
	 * This method and the next take the same three arguments. One yields a cost center code as a
	 * String, the other a distribution point number as a long.
	 */
	public String getCostCenterCodeForInitialUpload(long idWearer, String perNoExport, long idC) throws ServerArchipelException;
	
	public long getDistributionPointNumberForExportToGD(long idWearer, String perNoExport, long idC) throws ServerArchipelException;

	public void connectNotConnectedWearers(long idCustomer, long idWearer) throws ServerArchipelException;
	
	public ArrayList getCollectionForWEB(long idCustomer) throws ServerArchipelException;
	
	/**
	 * Takes the first sequence number as a short, while getFirstAvailableSequence returns an int
	 * and getFirstSequenceNumberWearerEmploymentForWearer a long. Values passed between them need
	 * a range check before narrowing.
	 */
	public void renumberEmployments(long identity, short firstSequenceNumber) throws ServerArchipelException;
	
	/**
	 * Both locker-release updates take only the employment id. One handles the external locker and
	 * the next one handles the locker.
	 */
	public void updateInfoForSetExternalLockerToFree(long idEmployment) throws ServerArchipelException;
	
	public void updateInfoForSetLockerToFree(long idEmployment) throws ServerArchipelException;

	public boolean isAllInvetoryLinesWithPersonalizedGarments(long wearerEmploymentId, long customerId)
			throws ServerArchipelException;
	
	public Date getWearerDateInactive(long idWearerEmployment) throws ServerArchipelException;
	
	public void removeLink(long idEmployment) throws ServerArchipelException;
	
	public ArrayList getWearerAdminSearch(String searchText, long idc, SelectionCriteria persistentCriteria) throws ServerArchipelException;
	
	/**
	 * A single boolean decides which end of the wearer's employments is returned, so one method
	 * serves both lookups.
	 */
	public WearerEmployment getMinOrMaxWearerEmployment(long idw, boolean min) throws ServerArchipelException ;
	
	/**
	 * Three overloads, each adding one boolean flag for the CSV export variants.
	 */
	public ArrayList getAllWearersForExtendedSearch(SelectionCriteria persistentCriteria) throws ServerArchipelException;

	public ArrayList getAllWearersForExtendedSearch(SelectionCriteria persistentCriteria, boolean isCsvExport)throws ServerArchipelException;

	public ArrayList getAllWearersForExtendedSearch(SelectionCriteria persistentCriteria, boolean isCsvExport, boolean idisCsvExportCN) throws ServerArchipelException;
	
	/**
	 * Returns a bare long array over the date range. The meaning of each position is not fixed by
	 * the interface, so callers must agree on it with the implementation.
	 */
	public long[]	getWearerActualBudget(long wearerID, Date start, Date end) throws ServerArchipelException ;

	public Wearer getWearer();
	
	public WearerEmployment getWearerEmploymentForMovingUniqueItems(long wearerID) throws ServerArchipelException;
	
	/**
	 * These overloads add one WearerInventory, and optionally a UniqueItemNonPool, to the
	 * employment-wide forms declared above.
	 */
	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment wearerEmployment, WearerInventory wearerInventory, boolean forInactiveEmployment) throws ServerArchipelException ;

	public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment wearerEmployment, WearerInventory wearerInventory, boolean forInactiveEmployment, UniqueItemNonPool realUniqueItem) throws ServerArchipelException;

	public void createGDTransactionsProductWearerInventory(WearerEmployment wearerEmployment, WearerInventory wearerInventory, boolean forInactiveEmployment) throws ServerArchipelException;

	public void createGDTransactionsIssueUniqueItems(WearerEmployment wearerEmployment, WearerInventory wearerInventory) throws ServerArchipelException ;

	public void createGDTransactionsIssueUniqueItems(WearerEmployment wearerEmployment, WearerInventory wearerInventory, UniqueItemNonPool realUniqueItem) throws ServerArchipelException;
	
	public int getFirstAvailableSequence(long idw) throws ServerArchipelException ;
	
	public void removeWearerEmploymentFlag(long idWearerEmployment) throws ServerArchipelException;
	
	public Wearer loadWearerAndEmployments(long idWearer) throws ServerArchipelException;
	
	public ArrayList checkForEmbroideryLettering(ArrayList wearerEmployments) throws ServerArchipelException;
	
	/**
	 * Both methods report their outcome as a boolean and take the sequence number as a String. The
	 * create variant needs both the Wearer object and its id.
	 */
	public boolean updateWearerEmploymentForLctTransaction(long customerId, long wearerId, long wearerEmploymentId, Date effectiveDate, String seqNo)throws ServerArchipelException;
	
	public boolean createWearerEmploymentForLctTransaction(long customerId, Wearer wearer, long wearerId, Date effectiveDate, String seqNo) throws ServerArchipelException;
	
	/**
	 * Differs from storeGarmentBudgetTransaction only by the extra reasonId.
	 */
	public void storeGarmentBudgetTransactionForQuitWearer(WearerEmployment wearerEmployment, long reasonId) throws ServerArchipelException;
	
	public WearerEmployment loadWEBudgetInfo(long wearerEmploymentID) throws ServerArchipelException;
	
	public void storeGarmentBudgetTransaction(WearerEmployment wearerEmployment) throws ServerArchipelException ;
	
	public long getMainCustomerDeliveryPointID(long customerId) throws ServerArchipelException;
	
	public ArrayList getWEForABSStandardInitialUpload(long idCustomer, String costCenterFrom, String costCenterTo) throws ServerArchipelException;
	
	public ArrayList getPoolItemForExportGarments(long idCustomer, String costCenterFrom, String costCenterTo, Date fromDate, Date toDate) throws ServerArchipelException;			
	
	public ArrayList getGarmentsInCirculationForABSStandardInitExport(long idWearer, String fromLocker, String toLocker, Date fromDate, Date toDate, boolean excludeAppropriatedGarments) throws ServerArchipelException;

	/**
	 * Three getInfoCollection overloads: customer id alone, with fromAdmin, or with fromAdmin and
	 * the Customer object.
	 */
	public ArrayList getInfoCollection(long customerId, boolean fromAdmin, Customer customer) throws ServerArchipelException;

	public ArrayList getInfoCollection(long customerId, boolean fromAdmin) throws ServerArchipelException;

	public int getOnlyRentOrSalesItemForDepartment(ArrayList wearerInventories) throws ServerArchipelException;
	
	public WearerEmployment getFirstWearerEmploymentForWearer(long wearerId) throws ServerArchipelException;
	
	public long getFirstSequenceNumberWearerEmploymentForWearer(long wearerId) throws ServerArchipelException;

	/**
	 * Returns a list of id sets built from the web user and the wearer ids, not a list of domain
	 * objects.
	 */
	public List<Set<Long>> fillWearerEmplAndInvData(ItemDispenseWebUserDTO webUser,List<Long> wearerIds) throws ServerArchipelException;
	
	/**
	 * This check covers unique items and the next one covers non-unique items. Callers needing
	 * both must make two calls.
	 */
	public boolean existChargedLossUniqueItems(long idWearer) throws ServerArchipelException;
	
	public boolean existChargedLossNonUniqueItems(long idWearer) throws ServerArchipelException;
	
	public ArrayList dynamicGetCollectionForSearchField(SelectionCriteria localCriteria) throws ServerArchipelException;
	
	public ArrayList getWearerEmploymentsForWearerFunction(long wearerFunctionId, long customerId) throws ServerArchipelException;
	
	/**
	 * One of the few queries with a typed result, a List of DTOCodeDouble keyed by locker and
	 * product sort group codes.
	 */
	public List<DTOCodeDouble> getWearerEmploymentsForLockerAndProductSortGroup(long idCustomerCale, String lockerCode, String productSortGroupCode) throws ServerArchipelException;
	
	public WearerEmployment getWearerDetailsForTemporaryAssignPoolGarments(long wearerId) throws ServerArchipelException;
	
	public long getCustomerIdForWearerEmployment(long idWearerEmployment) throws ServerArchipelException;
}
