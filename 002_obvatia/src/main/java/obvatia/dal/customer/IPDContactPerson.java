/*
 * Contact person persistence contract, typed as a child delegate through IPDPOChild. It adds
 * lookups by customer, supplier, number, name or function code, checks and bulk updates of contact
 * links, and a DTO list. Most of its collection results are raw ArrayLists, so callers cast the
 * elements themselves.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContactPerson;
import obvatia.dal.IPDPOChild;
import obvatia.dto.ra.ContactPersonDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of contact person rows, implemented by PDContactPerson.
 */
public interface IPDContactPerson extends IPDPOChild<ContactPerson> {

	/**
	 * The three-argument forms of this method and getInfoCollection add a showActiveOnly switch to
	 * the customer and supplier pair.
	 */
	public ArrayList getInfoCollectionCache(long customerID, long supplierID) throws ServerArchipelException;

	public ArrayList getInfoCollectionCache(long customerID, long supplierID, boolean showActiveOnly) throws ServerArchipelException;

	public ArrayList getInfoCollection(long customerID, long supplierID) throws ServerArchipelException;

	public ArrayList getInfoCollection(long customerID, long supplierID, boolean showActiveOnly) throws ServerArchipelException;

	/**
	 * Each single-person lookup here returns a ContactPerson object for the given customer ID.
	 */
	public ContactPerson getInvoiceContactPerson(long customerID) throws ServerArchipelException;

	public ContactPerson getFirstContactPersonForFunctionCode(long customerID, String functionCode) throws ServerArchipelException;

	/**
	 * Keyed by supplier alone, with no customer ID.
	 */
	public ArrayList loadAllForSupplier(long supplierID) throws ServerArchipelException;

	public ContactPerson getFirstContactPersonForCustomer(long customerID) throws ServerArchipelException;

	public ContactPerson getLastContactPersonForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Keyed by customer number and type rather than by ID, the same pair
	 * existsContactPersonOverview takes.
	 */
	public ArrayList getContactPersonOverview(long customerNumber, int custType) throws ServerArchipelException;

	public boolean existsContactPersonOverview(long customerNumber, int custType) throws ServerArchipelException;

	public ContactPerson getContactPersonForPHSFibuExport(long customerID) throws ServerArchipelException;

	public boolean canInactivateContactPerson(long contactPersonID) throws ServerArchipelException;

	/**
	 * Both this method and updateAllContactPersons take a contact person ID and a customer ID, in
	 * opposite order.
	 */
	public void updateInvoiceContactPerson(long contactpersonID, long customerID) throws ServerArchipelException;

	/**
	 * The contact number here is an int, while the lookup below takes long numbers and a customer
	 * number instead of an ID.
	 */
	public ContactPerson loadContactPersonByNumber(int contactNumber, long customerID) throws ServerArchipelException;

	public ContactPerson getContactPersonForContactPersonNumberAndCustomerNumber(long contactPersonNumber, long customerNumber) throws ServerArchipelException;

	public void updateAllContactPersons(long customerID, long contactPersonID) throws ServerArchipelException;

	/**
	 * A long cannot be null, so isContactPersonNumberSet says whether contactPersonNumber carries
	 * a value.
	 */
	public ContactPerson getContactPersonForCPNumberOrCPNameAndCustomerNumber(long contactPersonNumber, String contactPersonName, boolean isContactPersonNumberSet, long customerNumber) throws ServerArchipelException;

	/**
	 * Takes many customer IDs at once and returns DTOs, not ContactPerson objects.
	 */
	public List<ContactPersonDTO> getContactPersonsForRA(List<Long> customerIDList) throws ServerArchipelException;
}
