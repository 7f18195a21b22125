/*
 * Extends the IPDPOChild contract for DistributionPoint with lookups by customer, department,
 * route control, stop and stock count schedule. It also has loaders that fill related data into an
 * existing DistributionPoint or DistributionPointLink. Several queries come in overloaded pairs
 * that add active or counted flags, and some return only an ID as a long rather than a loaded
 * object. Dates are java.sql.Date, so callers holding a java.util.Date must convert first.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPDPOChild;
import obvatia.dto.la.LAConsumptionPointDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of distribution point rows.
 */
public interface IPDDistributionPoint extends IPDPOChild<DistributionPoint> {

	/**
	 * After the customer ID come four min/max pairs, in this order: department ID, department
	 * code, distribution point ID and distribution point code.
	 */
	public ArrayList<DistributionPoint> getAllActiveDistrbutionPointsForSelection(long customerID, long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode) throws ServerArchipelException;

	public ArrayList<DepartmentStockForWeb> getDistribPointsForWebStockCount(long stockCountScheduleID, long customerID, long webUserID, Date dateForCount) throws ServerArchipelException;

	public long getDistributionPointForPDA(long stopID, long departmentNumber, long distributionPointNumber) throws ServerArchipelException;

	public ArrayList getAllDistrPontsForCustomerAndDepartment(long customerID, long departmentID) throws ServerArchipelException;

	public ArrayList<DistributionPoint> getAllActiveDistrPointsForRouteControl(long routeControlID, long stopID) throws ServerArchipelException;

	public ArrayList<LAConsumptionPointDTO> getDepartmentsForLA(long customerID) throws ServerArchipelException;

	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Returns only an ID as a long, unlike getFirstDistributionPointOfCustomer, which returns a
	 * DistributionPoint object.
	 */
	public long getFirstDistributionPointOfDepartment(long departmentID, boolean allowInactive) throws ServerArchipelException;

	public ArrayList<DistributionPoint> loadAll(long depID, boolean onlyActive) throws ServerArchipelException;

	public int getNoDistrPointsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException;

	public DistributionPoint getFirstActiveDistrbutionPoints(long customerID) throws ServerArchipelException;

	public long getCustomerOfDistributionPoint(long distributionPointID) throws ServerArchipelException;

	/**
	 * Takes the customer number as a boxed Long, so the signature admits null where a primitive
	 * parameter would not.
	 */
	public ArrayList<DistributionPoint> getAllLinkDistributionPointsForDepartment(Long customerNumber, long number) throws ServerArchipelException;

	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean onlyActive, int departmentNumber, boolean onlyCounted) throws ServerArchipelException;

	/**
	 * Overload of loadAll above with an extra onlyCounted flag after onlyActive.
	 */
	public ArrayList<DistributionPoint> loadAll(long departmentID, boolean onlyActive, boolean onlyCounted) throws ServerArchipelException;

	public ArrayList getAllConsumptionPointProductsForRA(List<Long> customerIDs, Date date) throws ServerArchipelException;

	public ArrayList getAllDistrPointsForPLPC(ProductListPerCustomer plpc) throws ServerArchipelException;

	public List<DistributionPoint> getAllDistributionPointsForCustomer(Long customerID) throws ServerArchipelException;

	public List<DistributionPoint> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns nothing: results go into the passed object, so the caller keeps using its own
	 * reference. The same holds for loadRelatedInfo and loadRelatedInfoLink.
	 */
	public void loadDepartmentInfo(DistributionPoint distributionPoint) throws ServerArchipelException;

	public void loadRelatedInfo(DistributionPoint dp) throws ServerArchipelException;

	public int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException;

	public void loadRelatedInfoLink(DistributionPointLink distributionPointLink) throws ServerArchipelException;
}
