package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUserCustomer;
import obvatia.bl.customer.WEBUserDepartment;
import obvatia.dal.IPDPOChild;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.dto.id.ItemDispenseCustomerDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for WEBUserCustomer records, which are children of a parent object; also
 * serves the customer lists used by the user's search and combo screens.
 */
public interface IPDWEBUserCustomer extends IPDPOChild<WEBUserCustomer> {

	/**
	 * Removes the connection between the WEBUser and the Department
	 */
	void removeDepartment(long webUserCustomerID, long departmentID) throws ServerArchipelException;

	/**
	 * Removes all connections between a specific WEBUser and Departments.
	 */
	void removeAllDepartments(long webUserCustomerID) throws ServerArchipelException;

	/**
	 * Tells whether the given WEBUser has any department links under the given WEBUserCustomer.
	 */
	boolean hasWEBUserDepartments(long webUserID, long webUserCustomerID) throws ServerArchipelException;

	/**
	 * Checks if a given customer will be search through the Default Invoice
	 * by a certain Business Unit.
	 * @param webUserCustomerID 
	 * @param businessUnitID
	 * @throws ServerArchipelException
	 */
	boolean isWebUserCustDefaultInvoicedProcessedbyBU(long webUserCustomerID, long businessUnitID) throws ServerArchipelException;

	/**
	 * This method is responsible for populating the fastSearching List for Labour Activity 
	 * @param webUserID
	 * @return an ArrayList of the customers
	 * @throws ServerArchipelException
	 */
	public ArrayList<LACustomerDTO> getWebUserCustomersForLA(long webUserID)throws ServerArchipelException;
	
	/**
	 * Populates the Customer combo with all the Customers given a WEBUser
	 * @param webUserID - the id of the WEBUser
	 * @return a List of Customers
	 * @throws ServerArchipelException
	 */
	public ArrayList<Customer> getAllCustomersRelated(
			long webUserID, long operationalUnitID, boolean comboHasAllCustomers)throws ServerArchipelException;

	/**
	 * This method is responsible for populating the fastSearching List for Goods Activity  
	 * @param webUserID
	 * @return an ArrayList of the customers
	 * @throws ServerArchipelException
	 */
	public ArrayList<GACustomerDTO> getWebUserCustomersForGA(long webUserID)throws ServerArchipelException;
	/**
	 * This method is responsible for populating the fastSearching List for Retails 
	 * @param webUserID
	 * @return an ArrayList of the customers
	 * @throws ServerArchipelException
	 */
	List<ItemDispenseCustomerDTO> getWebUserCustomersForItemDispense(
			long webUserID)throws ServerArchipelException;

	/**
	 * Tells whether work orders of the given WEBUser for the given customer need approval
	 * first.
	 */
	boolean isWorkorderApprovalRequired(long customerID, long webUserID)throws ServerArchipelException;

	/**
	 * Return all the departments related to a WebUser
	 * @param webUserID - the web user id
	 * @return a list with all the WEBUserDepartments
	 * @throws ServerArchipelException
	 */
	List<WEBUserDepartment> getAllDepartments(long webUserID) throws ServerArchipelException;
}
