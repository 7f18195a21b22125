/*
 * Declares the persistence contract for customer activity records as an IPersistenceDelegate typed
 * to CustomerActivities. It adds queries and bulk updates that link a customer to its processing,
 * internal and invoicing business units, cut-off dates and invoice frequency. Most lookups take a
 * customer ID plus product, activity or business unit IDs and return raw lists, IDs, dates or
 * flags. Every method signals failure with ServerArchipelException except
 * createCustomerActivitiesForDestinationPLPC, which throws SQLException.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of the Customer activities records.
 */
public interface IPDCustomerActivities extends IPersistenceDelegate<CustomerActivities> {

	/**
	 * Five overloads share this name, each adding one trailing argument to the one before:
	 * separateInvoices, invoiceHeaderID, frecuencyId, then orderByCutOffDate. The list is raw, so
	 * callers cast its elements.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID) throws ServerArchipelException;

	/**
	 * separateInvoices is a boxed Boolean, so a caller can pass null; what null selects is left to
	 * the implementation.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID , Boolean separateInvoices) throws ServerArchipelException;

	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices , long invoiceHeaderID) throws ServerArchipelException;

	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices , long invoiceHeaderID, long frecuencyId) throws ServerArchipelException;

	/**
	 * The widest overload; orderByCutOffDate is a primitive boolean, unlike separateInvoices, so
	 * it cannot be null.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID, Boolean separateInvoices , long invoiceHeaderID, long frecuencyId, boolean orderByCutOffDate) throws ServerArchipelException;

	public void removeCustomerActivities(long id, long activity_id, long processbusinessunit_id) throws ServerArchipelException;

	public void actionsAfterRemovePO(long id, long processbusinessunit_id) throws ServerArchipelException;

	public CustomerActivities getFirstCustomerActivities(long customerID) throws ServerArchipelException;

	public ArrayList getAllActiveActivitiesPerCustomer(long customerID, long languageID) throws ServerArchipelException;

	/**
	 * Unlike the single-customer variant above, this takes a list of customer IDs and two language
	 * IDs, and returns a typed list of Activity.
	 */
	public ArrayList<Activity> getAllActiveActivitiesPerCustomers(ArrayList<Long> customerIDs, long webUserlanguageId, long plantLanguageId) throws ServerArchipelException;

	public ArrayList getAllCustomerActivities(long customerID) throws ServerArchipelException;

	public ArrayList<Activity> getAllCustomerActivitiesForWeb(ArrayList<Long> customerIDs, long webUserLanguageId) throws ServerArchipelException;

	public ArrayList getAllCustomerActivities(long customerID, long currentBUID) throws ServerArchipelException;

	public ArrayList getAllCustomerActivitiesExtraInfo(long customerID) throws ServerArchipelException;

	/**
	 * Adds an activity ID and a checkDefaultBU flag to the customer-only overload above.
	 */
	public ArrayList getAllCustomerActivitiesExtraInfo(long customerID, long activityID, boolean checkDefaultBU) throws ServerArchipelException;

	public long getProcessBUForProduct(long customerID, long productID) throws ServerArchipelException;

	public long getProcessBUForPWBProduct(long customerID) throws ServerArchipelException;

	public BusinessUnit getInternalBUForProduct(long customerID, long productID) throws ServerArchipelException;

	/**
	 * Same as the two-argument overload except that the caller also passes the processing business
	 * unit ID explicitly.
	 */
	public BusinessUnit getInternalBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException;

	/**
	 * This method and the five that follow form a group keyed by a customer and by business unit
	 * IDs (a source fromBUID, a target toBUID, or both).
	 */
	public ArrayList getActivitiesNotProcessedByNewBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException;

	public ArrayList getActivitiesNotInvoicedYet(long customerID, long fromBUID) throws ServerArchipelException;

	public void updateInvoiceBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException;

	/**
	 * Unlike updateInvoiceBU, which returns nothing, this update hands a raw list back to the
	 * caller.
	 */
	public ArrayList updateProcessBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException;

	public boolean existsInvalidActivityForTransfer(long customerID, long toBUID) throws ServerArchipelException;

	/**
	 * Takes only the target unit, not a source one, plus the hasInternalCalc flag, and reports its
	 * outcome as a boolean.
	 */
	public boolean updateInternalProcessBU(long customerID, long toBUID, boolean hasInternalCalc) throws ServerArchipelException;

	public long getInvoiceBUForProduct(long customerID, long productID) throws ServerArchipelException;

	public ArrayList getAllInvoiceBUForCustomer(long customerID) throws ServerArchipelException;

	public long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException;

	public long getInternalBUForWeighingCategory(long processingBusinessUnitId, long customerID , long weighingCategoryID) throws ServerArchipelException;

	public long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException;

	public long getInvoiceBUForCustomer(long customerID) throws ServerArchipelException;

	public long getProcessBUForPLPC(long plpcID) throws ServerArchipelException;

	/**
	 * The fully qualified java.sql.Date here and the Date of getMaxCutOffDate are the same type,
	 * because Date is imported from java.sql.
	 */
	public java.sql.Date getLastCutOffDate(long customerID, boolean checkOnBU) throws ServerArchipelException;

	public Date getMaxCutOffDate(long customerID) throws ServerArchipelException;

	public boolean sameCutOffDate(long customerID) throws ServerArchipelException;

	public long getInvoiceBUForCustProduct(long customerID, long productID, long buID) throws ServerArchipelException;

	public boolean addNotDefinedCustActiv(long productGroupID, long activID, long prevActivID) throws ServerArchipelException;

	public void updateInvoiceFrequencyForCustomer(long customerID, long invoiceFrequencyID) throws ServerArchipelException;

	/**
	 * Answers yes or no for one combination of six keys: customer, processing business unit,
	 * activity, invoicing business unit, invoice frequency and cut-off date.
	 */
	public boolean isActivitiyPerCustomerCombinable(long customerID, long processBusinessUnitID, long activityID , long invoiceBUId , long invoiceFrequencyID , java.sql.Date cutOffDate) throws ServerArchipelException;

	/**
	 * The only method here that takes a Connection from the caller, so it can run on a connection
	 * the caller already holds, for example inside the caller's transaction.
	 */
	public InvoiceFrequency getDefaultInvoiceFrequency(Connection conn, long customerID) throws ServerArchipelException;

	public boolean isDefinedCustomerActivityPerPlant(long custId, long activityId, long prBUID, long plantID) throws ServerArchipelException;

	/**
	 * Two five-argument overloads differ only in the last parameter: a boolean checkDefaultBU here
	 * and a long invBUId in the next. A literal true or false therefore selects this one.
	 */
	public boolean isDefinedCustomerActivity(long custId, long activityId, long prBUId, long intBUId, boolean checkDefaultBU) throws ServerArchipelException;

	public boolean isDefinedCustomerActivity(long custId, long activityId, long prBUId, long intBUId, long invBUId) throws ServerArchipelException;

	public boolean isInvoicedIntoOneInvBU(long custId, long activityId, long invBUID, long prBUID) throws ServerArchipelException;

	/**
	 * customersIDs is a raw ArrayList, so the compiler does not check its element type.
	 */
	public void updateCustomerActivities(ArrayList customersIDs, java.sql.Date invoiceDate, long currentBU_ID) throws ServerArchipelException;

	public long getInvoicedBUForPrintQueueResidentialLabels(long customerID, long processBusinessUnitID) throws ServerArchipelException;

	public ArrayList getProcessBUCodeForProduct(long customerID, long productID) throws ServerArchipelException;

	public long getProcessBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException;

	public boolean isInvoicedByDifferentBU(long custId, long invBUID) throws ServerArchipelException;

	public CustomerActivities getCustomerActivityIncludeNotRelated(long customerID) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getInternalAndInvBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException;

	public BusinessUnit getProductProcessingBUforInternal(long customerID, long productID) throws ServerArchipelException;

	public ArrayList getAllInternalRelatedBU(long buID, long customerID) throws ServerArchipelException;

	public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException;

	public ArrayList getAllBUForGeneralPoolItem(long customerID, long productID, long buID) throws ServerArchipelException;

	/**
	 * packingNoteLines is a raw list; the signature does not fix its element type.
	 */
	public Date getMinCutOffDateForPackingNote(ArrayList packingNoteLines, long custID) throws ServerArchipelException;

	public ArrayList getAllProcessingBUForCustomerSoiledPLPC(Date date, long customerID) throws ServerArchipelException;

	public BusinessUnit getProcessingBUFOrWebLabelPrinter(long plantID, long customerID) throws ServerArchipelException;

	public PlantDepartment getCustProductPlantDepartForInternal(long productID, long customerID) throws ServerArchipelException;

	public boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processbusinessunitID, long internalprocessingbuID) throws ServerArchipelException;

	public long getPlantIDForProcessingBUForPLPC(long plpcID) throws ServerArchipelException;

	public long getPlantIDForProcessingBUForCustomer(long customerID) throws ServerArchipelException;

	public boolean doesAllBUinUsedHaveNewActivity(long productGroupID, long newActivityID, long oldActivityID) throws ServerArchipelException;

	public void updateRentBusinessUnit(long newProcessingBU, long customerID, long activityID, long oldProcessingBU) throws ServerArchipelException;

	public long getCustActivityBURentForCustomerAndProduct(long customerID , long productID) throws ServerArchipelException;

	public BusinessUnit getInternalProcessBUForPWBProduct(long customerID) throws ServerArchipelException;

	public java.sql.Date getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getCustomerActivitiesBUsForResidential(long customerID) throws ServerArchipelException;

	/**
	 * Declares SQLException rather than ServerArchipelException, so callers must handle the plain
	 * JDBC exception here.
	 */
	public void createCustomerActivitiesForDestinationPLPC(ProductListPerCustomer destPlpc, long systemUserID) throws SQLException;

	/**
	 * Takes the same two arguments as areThereCustomerActivitiesNotInvoced: this method returns
	 * the records, while that one returns only whether any exist.
	 */
	public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(long buId, java.sql.Date invoicePeriodCloseDate) throws ServerArchipelException;

	public boolean areThereCustomerActivitiesNotInvoced(long buId, java.sql.Date invoicePeriodCloseDate) throws ServerArchipelException;

	public void updateCutOffDateForCustomerActivities(Date date, long buID) throws ServerArchipelException;

	/**
	 * Takes no arguments, so the caller cannot choose the business unit. It returns a long,
	 * whereas the other cut-off getters return a Date.
	 */
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException;

	public CustomerActivities getCustomerActivityForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException;

	public boolean existsCAIncludeNotActivityRelCharges(long customerID) throws ServerArchipelException;

	public void setIncludeNotActivityRelCharges(long customerID, long activityID) throws ServerArchipelException;

	/**
	 * Returns the List interface type, unlike the ArrayList returned by every other list query in
	 * this interface.
	 */
	public List<BusinessUnit> getAllProcessingBUForCustomer(long customerID) throws ServerArchipelException;
}
