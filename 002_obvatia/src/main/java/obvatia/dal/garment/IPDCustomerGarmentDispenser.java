package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * business model: CustomerGarmentDispenser
 */
public interface IPDCustomerGarmentDispenser extends IPersistenceDelegate<CustomerGarmentDispenser> {

	/**
	 * below method is used to insert and load the databaseID to the object to mimic autoincrement id
	 * 
	 * @param po
	 */
	public void loadWithInsert(PersistentObject po) throws ServerArchipelException;

	/**
	 * Selects all customers to export
	 */
	public ArrayList getCustomersToExport(long customerID, int initialUpload, int logInterval) throws ServerArchipelException;
	
	/**
	 * return all customers with no garment dispenser ids, that have valid Info for Garment Dispenser
	 */
	public ArrayList getCustomersForImportingGarmentDispenser() throws ServerArchipelException;

	/**
	 * True when the customer has any garment dispenser record.
	 */
	public boolean existsGarmentDispenserForCustomer(long customerID) throws ServerArchipelException;
	
	/**
	 * checks if the CGD is/haves to be exported to ICG
	 * a pool CGD is related to a customer if the pool has assigned wearers of this customer (test on GarmentDispentACCOUNT.poolID)
	 */
	public boolean isRelatedPoolCustomerGarmentDispenser(long customerGarmentDispenserID) throws ServerArchipelException;
	
	/**
	 * a pool CGD is related to general pool instead of a specific customer pool, so wearers of multiple customers are in this pool
	 * the rule is, that this CGD contains a customer ID = a randomly selected ID from the wearers of this pool
	 * @param customerGarmentDispenserID
	 * @throws ServerArchipelException
	 */
	public boolean isGeneralPoolCustomerGarmentDispenser(long customerGarmentDispenserID) throws ServerArchipelException;

	/**
	 * checks if a customer has a garmentdispenser of a certain GD interface type eg shared, network; pool ....
	 * @param customerID
	 * @param garmentDispenserInterfaceType
	 * @throws ServerArchipelException
	 */
	public boolean existsCGDForCustomer(long customerID, int garmentDispenserInterfaceType) throws ServerArchipelException;
	
	/**
	 * gets the CGDinterface type for a customerGD eg which controls the way of exporting to ICG
	 * @param customerGarmentDispenserID
	 * @throws ServerArchipelException
	 */
	public int getCGDInterfaceType(long customerGarmentDispenserID) throws ServerArchipelException;

	/**
	 * Departments and distribution points of the customer that still await export are returned in
	 * two lists.
	 */
	public ArrayList<Department> getDepartmentsNotExported(long customerID) throws ServerArchipelException;
	public ArrayList<DistributionPoint> getDistributionPointsNotExported(long customerID) throws ServerArchipelException;

	/**
	 * CHECKS CERTAIN conditions on the general CGD record of a customer
	 * wearer using this is skipped till a record with type general CGD record is found
	 * @throws ServerArchipelException
	 */
	public boolean isNoRegularOutscan(long customerID) throws ServerArchipelException;
	/**
	 * Pool variant of the outscan check, limited to one wearer pool.
	 */
	public boolean isNoRegularOutscanPool(long customerID, long wearerPoolID) throws ServerArchipelException;
	/**
	 * Tells whether the pool garments tab is shown for this customer.
	 */
	public boolean isPoolGarmentsTabVisible(long customerID) throws ServerArchipelException;
}
