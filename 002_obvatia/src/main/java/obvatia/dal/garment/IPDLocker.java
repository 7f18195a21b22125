/*
 * Declares the data-access contract for Locker records, extending the generic persistence delegate
 * typed on Locker. Most lookups return raw ArrayLists, filtered by combinations of customer, bank
 * id or code, delivery point, plant and locker type. getLocker instead returns a PersistentObject,
 * which callers must cast. A few methods return typed lists of LockerDTO, GALockerDTO, Locker or
 * Long, and the release, reset and update methods return nothing. Every method reports failure
 * through the checked ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dto.ga.GALockerDTO;
import obvatia.dto.ra.LockerDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

public interface IPDLocker extends obvatia.dal.IPersistenceDelegate<obvatia.bl.garment.Locker>
{
	public ArrayList getCollectionForCombo(SelectionCriteria oSelectionCriteria) throws ServerArchipelException;
	/**
	 * First of three getAllLockersForBankAndCustomer overloads, taking the valuePickingList flag.
	 * The other two take an externalTransport flag with an employee company id, and the last also
	 * adds includeMainDeliveryPoint.
	 */
	public ArrayList getAllLockersForBankAndCustomer(long bankId, String bankCode, boolean valuePickingList, long customerId) throws ServerArchipelException;
	/**
	 * getAllBanksForCustomer has four overloads: customer id alone; customer, operating section,
	 * valuePickingList and plant; the same plus withExtTransport; or customer with an
	 * externalTransport flag and employee company id.
	 */
	public ArrayList getAllBanksForCustomer(long customerId) throws ServerArchipelException;
	public ArrayList getAllBanksForCustomer(long customerId, long operatingSectionId, boolean valuePickingList, long plantId) throws ServerArchipelException;
	public ArrayList getAllBanksForCustomer(long customerId, long operatingSectionId, boolean valuePickingList, long plantId, boolean withExtTransport) throws ServerArchipelException;
	public ArrayList getAllBanksForCustomer(long customerId, boolean externalTransport, long employeeCompanyId) throws ServerArchipelException;
	public ArrayList getAllLockersForBankAndCustomer(long bankId, String bankCode, long customerId, boolean externalTransport, long employeeCompanyId) throws ServerArchipelException;
	public ArrayList getAllLockersForBankAndCustomer(long bankId, String bankCode, long customerId, boolean externalTransport, long employeeCompanyId, boolean includeMainDeliveryPoint) throws ServerArchipelException;
	public PersistentObject getLocker(String bankCode, String lockerCode, long customerId, long deliveryPointId) throws ServerArchipelException;
	public long getBankDeliveryPoint(String bankCode, long customerId) throws ServerArchipelException;
	public boolean hasLockersInUseForMainCustomerDeliveryPoint(long mainCustomerId, long deliveryPointId, long plantId) throws ServerArchipelException;
	public obvatia.bl.garment.WearerEmployment getConnectedWearerEmp(long lockerId) throws ServerArchipelException;
	public int getNoOfConnectedEmployments(long lockerId) throws ServerArchipelException;
	public ArrayList getAllLockers(long customerId, long plantId) throws ServerArchipelException;
	public ArrayList getAllLockersForDeliveryPointAndCustomer(long customerId, long deliveryPointId) throws ServerArchipelException;
	public ArrayList getAllLockersForDeliveryPointAndCustomer(long customerId, long deliveryPointId, int lockerType) throws ServerArchipelException;
	public ArrayList getAllEmploymentID(long locker) throws ServerArchipelException;
	public void releaseLockerForWS(long wearerId) throws ServerArchipelException;
	/**
	 * The locker id here is a String, while the other methods take locker ids as long.
	 */
	public void updateLockerSortGroup(long companyId, String lockerId, long lockerSortGroup) throws ServerArchipelException;
	public ArrayList getAllLockersForCustomer(long plantId) throws ServerArchipelException;
	public ArrayList getAllExternalLockersForDeliveryPointAndCustomer(long deliveryPointId, long plantId, int lockerType) throws ServerArchipelException;
	public void resetExternalLocker(long lockerId) throws ServerArchipelException;
	/**
	 * Returns boxed Long ids in a typed list, unlike the raw lists above.
	 */
	public ArrayList<Long> getAllLockersForExternalLocker(long externalLockerId) throws ServerArchipelException;
	public long getLockerForCustomerDelPointBanckLocker(long customerId, String deliveryPointCode, String lockerCode, long plantId)throws ServerArchipelException;	
	/**
	 * wearerIds is passed as a single String rather than a list, together with a
	 * SelectionCriteria.
	 */
	public ArrayList getWearersFromIds(String wearerIds, SelectionCriteria oSelectionCriteria) throws ServerArchipelException;
	/**
	 * Typed overload of the method above. It adds bank id and customer id and returns Locker
	 * elements.
	 */
	public ArrayList<obvatia.bl.garment.Locker> getAllExternalLockersForDeliveryPointAndCustomer(long deliveryPointId, long plantId, long bankId, int lockerType, long customerId) throws ServerArchipelException;
	public List<LockerDTO> getAllLockersForRA(List<Long> oRALockerId) throws ServerArchipelException;
	public long getLockerToReleaseForWearer(long wearerId) throws ServerArchipelException;
	public void releaseLockerOnWearerEmployment(long wearerId, long terminatedWearerEmploymentId) throws ServerArchipelException;
	public List<GALockerDTO> getLockerDataForGA(long customerID) throws ServerArchipelException;
	
	/**
	 * Redeclares the parent interface's method with an ArrayList return type, and the annotation
	 * keeps that link checked at compile time.
	 */
	@Override
	public ArrayList dynamicGetCollection( SelectionCriteria selCriteria ) throws ServerArchipelException;
}
